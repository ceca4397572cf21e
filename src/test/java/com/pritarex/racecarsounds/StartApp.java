package com.pritarex.racecarsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Starts the app under Robolectric as Android would, doing the host's part only: it launches the
 * manifest's launcher activity, binds the app's own services (Robolectric hands a null binder
 * otherwise), delivers every started-service intent to the app's service (the bound instance
 * where there is one) until none is left, runs background tasks as they are posted, and stands
 * in for the device's audio decoder, which knows every source as a 3 second sound. Saves
 * target/screen.png and prints the rows on the screen. The tests start the app the same way.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final int DURATION_MILLIS = 3000;
    /**
     * The running plain services, by class.
     */
    static final Map<Class<?>, Service> services = new HashMap<>();

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> launch() throws Exception {
        Application app = app();
        services.clear();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MILLIS, 0));
        AudioService audio = Robolectric.buildService(AudioService.class).create().get();
        bind(audio, "com.pritarex.racecarsounds.audio.action.START", audio.playAction());
        bind(Robolectric.buildService(AudioCacheService.class).create().get(), AudioCacheService.ACTION_START);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<T> activity = (Class<T>) Class.forName(launcher.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(activity, launcher).setup();
        deliver();
        return controller;
    }

    /**
     * Hands the service's own binder to whoever binds it with one of the actions the app binds
     * it with.
     */
    private static void bind(Service service, String... actions) {
        services.put(service.getClass(), service);
        ComponentName name = new ComponentName(app(), service.getClass());
        for (String action : actions) {
            Intent intent = new Intent(action).setComponent(name);
            shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, name, service.onBind(intent));
        }
    }

    /**
     * Runs the main looper and hands each started-service intent to its service until there is
     * nothing left to do.
     */
    @SuppressWarnings("unchecked")
    static void deliver() throws Exception {
        Application app = app();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                Service service = services.get(type);
                if (service == null) {
                    service = Robolectric.buildService(type, intent).create().get();
                    services.put(type, service);
                }
                service.onStartCommand(intent, 0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void start() throws Exception {
        Activity activity = launch().get();
        View root = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: " + activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("  " + ((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText());
        }
    }
}
