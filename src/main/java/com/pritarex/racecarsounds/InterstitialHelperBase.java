/*
 * Runs a caller's action around an interstitial ad and, separately, captures the playing audio
 * item from a playback-state broadcast. show stores the action and asks the subclass to display
 * the ad. It then either runs the action at once or leaves it for onPaused or onResumed, which
 * subclasses call as the ad flow advances. The static fields are shared by every instance and by
 * the receiver. registerStateReceiver installs that receiver at most once until
 * unregisterStateReceiver clears it.
 */
package com.pritarex.racecarsounds;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

@SuppressWarnings({"unused", "UnusedReturnValue"})
public abstract class InterstitialHelperBase {

    // Held from show until a failed display or an ad callback runs it; cleared after running so a
    // later callback does not repeat it.
    private Runnable pendingAction; // Required to store action when the ad is shown.
    static boolean flagReady;
    // While true, the next Paused broadcast copies its item into currentItem and resets this flag.
    static boolean awaitingItem;
    static AudioItem currentItem;
    static Context appContext;
    boolean enabled = true;

    static void registerStateReceiver(Context context) {
        // The null check keeps repeated calls from registering a second receiver.
        if (stateReceiver == null) {
            IntentFilter stateFilter = new IntentFilter("com.pritarex.racecarsounds.broadcast.STATE_CHANGED");
            stateFilter.addCategory("android.intent.category.DEFAULT");
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, stateFilter);
        }
    }

    static void unregisterStateReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            }
            catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            stateReceiver = null;
        }
    }

    static private AudioServiceReceiver stateReceiver;

    @SuppressWarnings("UnusedParameters")
    public static class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.pritarex.racecarsounds.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.pritarex.racecarsounds.extra.STATE");
                    //noinspection EnumSwitchStatementWhichMissesCases
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        case Paused:
                            if (InterstitialHelperBase.awaitingItem) {
                                InterstitialHelperBase.currentItem = intent.getParcelableExtra("com.pritarex.racecarsounds.extra.CURRENT_ITEM");
                                InterstitialHelperBase.awaitingItem = false;
                            }
                            break;
                    }
                }
            }
        }
    }

    // Returns what showAd reported, or false when no ad is available. The action is kept until
    // the ad flow ends or nothing can be shown.
    public final boolean show(Activity activity, Runnable action) {
        pendingAction = action;
        if (getState() == AdDisplayState.UNAVAILABLE) {
            runPendingAction();
            AdHelper.onInterstitialFinished();
            return false;
        }

        boolean shown = showAd(activity);
        // A failed display or an immediate SHOWN state runs the action now; otherwise it waits for
        // onPaused or onResumed.
        if (!shown || getState() == AdDisplayState.SHOWN)
        {
            runPendingAction();
            AdHelper.onInterstitialFinished();
        }

        return shown;
    }

    // Returns one of the AdDisplayState values.
    protected abstract int getState();

    protected abstract boolean canShow(Activity activity);

    protected abstract boolean isLoaded();

    protected abstract boolean showAd(Activity activity);

    protected void onShown(Activity activity) {
    }

    protected final void onPaused() {
        // Only LOADED or CLOSED run the action here, but the finish notice is sent in every state.
        if (getState() == AdDisplayState.LOADED || getState() == AdDisplayState.CLOSED) {
            runPendingAction();
        }

        AdHelper.onInterstitialFinished();
    }

    protected final void onResumed() {
        if (getState() == AdDisplayState.CLOSED) {
            runPendingAction();
        }

        AdHelper.onInterstitialFinished();
    }

    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

}
