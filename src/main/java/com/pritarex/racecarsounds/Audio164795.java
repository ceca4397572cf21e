/*
 * Runs a screen that lists audio tracks and controls their playback, downloads, sharing and use as
 * ringtone, notification or alarm sound. The playlist is either built from resource arrays or
 * requested from Audio164795_PlaylistManager, whose load, expand and save results come back as
 * broadcasts. Each new playlist is merged with AudioService's state by syncPlaylistWithService and
 * shown by refreshAdapter. onStart binds AudioService and AudioCacheService and registers four
 * receivers, and onStop undoes all of them. Commands go to the service as intents, and its state
 * broadcasts drive the seek bar, buttons, title and rows; shuffle and repeat modes persist in
 * shared preferences.
 */
package com.pritarex.racecarsounds;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pritarex.racecarsounds.AudioService.PlaybackState;
import com.pritarex.racecarsounds.Playlist.RepeatMode;
import com.pritarex.racecarsounds.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as click listener for the control buttons and as the adapter's callback target.
 * PlaylistAdapter reports row taps through onTrackSelected and long-press menus through
 * onTrackContextMenu, both keyed by track index into the playlist field.
 */
public class Audio164795 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.TrackSelectListener, PlaylistAdapter.ContextMenuListener {
    /**
     * The three sound-type codes serve twice. They are context-menu group ids, added in
     * onTrackContextMenu and switched on in onContextItemSelected, and they are request codes for
     * the storage permission, matched again in onRequestPermissionsResult and
     * requestWriteAndSetSound. They must stay distinct from the other group ids, 4, 6 and 11 to
     * 19.
     */
    private static final int RINGTONE_PERMISSION_CODE = 1;
    private static final int NOTIFICATION_PERMISSION_CODE = 2;
    private static final int ALARM_PERMISSION_CODE = 3;
    /**
     * Ids for the managed dialogs shown with showDialog and dropped with removeDialog;
     * onCreateDialog builds them and onPrepareDialog fills them or starts their work.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static boolean autoPlayEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from info-task callbacks run where dialogs and views may be touched.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Position of this class name in the activity_000_classes array, found in onCreate. It stays
     * -1 when the name is absent and feeds AudioLabels.getLabel for the fallback share text.
     */
    int activityIndex = -1;
    /**
     * Item whose info dialog is being prepared. It is kept across recreation under the
     * GettingTrackInfo key, so onCreate can force a fresh playlist load and onPrepareDialog can
     * restart the fetch.
     */
    AudioItem pendingTrackItem;
    /**
     * Running metadata fetch; cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared by showTrackInfo once results arrive.
     */
    InfoTask trackInfoTask;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and restored after layout
     * in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * True while the info dialog is meant to be open; cleared by its OK and cancel handlers and
     * saved so the state survives recreation.
     */
    boolean showingTrackInfo;
    /**
     * Sound request parked while a permission prompt or the system settings screen is open. A
     * value of -1 in both fields means nothing is pending, and every result path resets them to
     * -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * The playlist shown in the list. After onServiceConnected it may be the very object the
     * service plays, so changes to it then reach the service too.
     */
    private Playlist playlist;
    /**
     * Single reused toast, so a new message replaces the one on screen instead of queueing behind
     * it.
     */
    private Toast toast = null;
    /**
     * Refresh action from the options menu. It is null until the menu is built, or when the
     * refresh action was removed; showRefreshProgress falls back to a flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Feature switches read when building the context menu and again when handling its items;
     * shareMenuOption separately controls the share action in the toolbar menu.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareMenuOption = true;
    private int lastRotation = -1;

    /**
     * Bound playback service, set in onServiceConnected and nulled in onDestroy.
     */
    private AudioService audioService;
    /**
     * Connection for AudioService; its callbacks run when a bind from onStart or playTrackAt
     * completes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object, so the activity calls its
            // methods directly rather than through intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Now that the service exists, bring the seek bar, times and buttons in line with what
            // it is already doing.
            updateSeekBar();
            // A paused service shows a blinking current time, the same cue the Paused broadcast
            // gives.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconcile the two playlists. The service gets ours if it has none, and it keeps an
            // unrelated one untouched. When both match by isSameAs, the activity switches to the
            // service's instance so both share current index and state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // No playlist for service, so set the service playlist
                    audioService.setPlaylist(playlist);
                    // Playback must not begin by itself here; a start index of 0 with auto-start
                    // off leaves the service ready but silent.
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    // Playlists are the same, use the service's one
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    // Point the list at the adopted instance so row highlighting follows the
                    // service's current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A deferred auto-play request runs once from the first track, and the flag is
                // cleared so a later reconnection does not replay it.
                if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }

            // Indicators reflect the saved preference values, because both getters read
            // preferences before anything else.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Bound cache service tracking download state per track URI; null until cacheConnection
     * connects.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the playback service: the service object is taken from the
            // binder's reference.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;

            // Make the cache service work from this screen's cache file. It is loaded when nothing
            // is loaded yet. When another file is loaded, this one is recorded as pending and the
            // current one is saved first, and equal names need no work.
            String defaultPlaylistFilename = "Audio164795_cache.dat";
            if (defaultPlaylistFilename.length() > 0) {
                // A null or empty loadedFile means the cache service has loaded nothing. Otherwise
                // a different name is queued in pendingLoadFile and the loaded file is saved
                // before the switch, while an equal name resets pendingLoadFile to the empty
                // string.
                if (audioCacheService.loadedFile == null || audioCacheService.loadedFile.length() == 0) {
                    // Not loaded anything, so load default file
                    audioCacheService.startLoading(defaultPlaylistFilename);
                } else {
                    // Something already loaded, but it may not be the same as what's needed
                    if (!defaultPlaylistFilename.equals(audioCacheService.loadedFile)) {
                        // Not the same, keep the file being asked for
                        audioCacheService.pendingLoadFile = defaultPlaylistFilename;
                        // save what's loaded, then switch to using new file
                        audioCacheService.startSaving(audioCacheService.loadedFile);
                    } else {
                        // It's the same file, nothing pending
                        audioCacheService.pendingLoadFile = "";
                    }
                }
            }
            // Re-check cache entries against the playlist now that the cache service is reachable;
            // startCacheRefresh does nothing without a playlist.
            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
        }
    };

    /**
     * Listens for the set-ringtone result actions registered in onStart; kept in a field so onStop
     * can unregister it.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Receives the cache service's LOADED, DOWNLOADED and ALREADY_IN_CACHE broadcasts registered
     * in onStart. LOADED re-runs the cache refresh. Any other action plays a track only when it
     * carries the auto-play extra, as requested by the download-and-play menu entry.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.pritarex.racecarsounds.AudioCache.broadcast.LOADED".equals(intent.getAction())) {
                startCacheRefresh();
            } else if (playlist != null && intent.getBooleanExtra(AudioCacheService.EXTRA_AUTO_PLAY, false)) {
                // A download asked to play, now downloaded or found in the cache
                String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                // Linear search by exact URI string; only the first matching track plays, and with
                // no match nothing happens.
                for (int i = 0; i < playlist.size(); i++) {
                    if (playlist.getUri(i).equals(uri)) {
                        playTrackAt(i);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Registered for the RINGTONE_SET and ERROR actions of SetRingtoneService; neither branch
     * changes any state here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.pritarex.racecarsounds.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // done
            } else if ("com.pritarex.racecarsounds.SetRingtoneService.ERROR".equals(action)) {
                // error
            }
        }
    }

    /**
     * Each run flips the current-time view between visible and hidden, driven by BlinkHandler's
     * handler at its interval; paused playback shows up as this blink.
     */
    private BlinkHandler blinkHelper = new BlinkHandler(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // blinkOn holds the state for the next run, so it is toggled after the current one
                // is applied.
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Starts false, so the first blink run hides the time.
     */
    private boolean blinkOn = false;

    /**
     * Posts the first blink after one interval; the running flag keeps a second call from posting
     * another copy of the runnable.
     */
    private void startBlinking() {
        if (blinkHelper != null) {
            BlinkHandler blink = blinkHelper;
            if (!blink.running) {
                blink.handler.postDelayed(blink.runnable, blink.intervalMillis);
                blink.running = true;
            }
        }
    }

    /**
     * Removes any queued blink and forces the time visible, so it is not left hidden when playback
     * resumes. Does nothing until currentTimeView has been looked up.
     */
    private void stopBlinking() {
        if (blinkHelper != null && currentTimeView != null) {
            BlinkHandler blink = blinkHelper;
            blink.handler.removeCallbacks(blink.runnable);
            blink.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receiver for playlist-manager results, registered in onStart and unregistered in onStop.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Applies the results of load, expand and save requests sent to Audio164795_PlaylistManager.
     * Loaded and expanded playlists are read from the manager's static slot, given the saved
     * shuffle and repeat modes, merged with the service and shown. A failed load falls back to
     * expanding from resources.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Computed before the playlist field is replaced, so it tells whether the service had
            // no playlist or was playing the list shown until now. Only then is the new playlist
            // pushed to it below.
            boolean isSameAsService = (audioService != null &&
                    (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

            if ("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // load what's cached
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                // The manager hands playlists over through a static slot; null means nothing is
                // available and the broadcast changes nothing.
                Playlist newPlaylist = Audio164795_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Carries over the service's current track and playback state, then installs
                    // the list in the service.
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Writes the loaded playlist back with the preference modes applied.
                    savePlaylist();
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    // Refresh playback views and resume the paused blink if the service is playing
                    // this list.
                    updateSeekBar();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // load failed, expand the base playlist
                expandPlaylist();
            } else if ("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without saving, because expandPlaylist asked the manager
                // to save after expanding.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio164795_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (isSameAsService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The refresh spinner started by expandPlaylist is hidden whether or not a
                // playlist arrived.
                hideRefreshProgress();
            } else if ("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // save complete, nothing to do
            } else if ("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant exactly, since valueOf
                // throws otherwise. Only ERROR_EXPANDING needs handling, to stop the refresh
                // spinner.
                String statusString = intent.getStringExtra("com.pritarex.racecarsounds.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Views are looked up lazily and cached; onStop clears titleView and seekBar so they are found
     * again after a restart.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Last text put in the title view, kept even when the view is missing so it can be saved and
     * restored across recreation.
     */
    private String statusText;
    /**
     * Moves the seek bar and current time to the service position once per second while playing.
     * It reposts itself only when isPlaying is true, so pausing or stopping ends the loop. A
     * position of -1 means the service has none, and the text shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Receiver for playback broadcasts, registered in onStart.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Turns AudioService broadcasts into view updates, but only when this screen's playlist is the
     * one the service plays. Broadcasts for another playlist are dropped whole, errors included.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist()) {
                if ("com.pritarex.racecarsounds.broadcast.STATE_CHANGED".equals(action)) {
                    String stateString = intent.getStringExtra("com.pritarex.racecarsounds.extra.STATE");

                    // The state extra must be present and match a PlaybackState name, or valueOf
                    // throws.
                    PlaybackState playbackState = PlaybackState.valueOf(stateString);

                    switch (playbackState) {
                        // Preparing counts as playing for the buttons, so pause shows at once, and
                        // the time resets for the new track.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitleText(audioService.getTitle());
                            }

                            updatePlayPauseButtons(true);

                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            break;

                        case Stopped:

                            // onStop clears seekBar, so it may need finding again before it can be
                            // reset.
                            if (seekBar == null) {
                                seekBar = findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayPauseButtons(false);

                            stopBlinking();

                            // The title is blanked after a stop unless it already shows the
                            // no-track placeholder.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitleText("");
                            }

                            break;

                        case Playing:
                            // updateSeekBar also restarts the once-per-second progress loop.
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            stopBlinking();
                            break;

                        case Paused:
                            // Paused shows the play button and blinks the time until play resumes.
                            updatePlayPauseButtons(false);

                            startBlinking();

                            break;

                        default:
                            break;
                    }

                    // update the recycler view
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    // Rows are redrawn after every state change so the playing marker and status
                    // follow the service.
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }

                } else if ("com.pritarex.racecarsounds.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // Jumps straight to the reported position, or to 0 if the extra is
                        // missing.
                        int seekPosition = intent.getIntExtra("com.pritarex.racecarsounds.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }

                } else if ("com.pritarex.racecarsounds.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlaying = intent.getStringExtra("com.pritarex.racecarsounds.extra.NOW_PLAYING_TEXT");
                    // Empty text shows the no-track placeholder. While stopped, any other text is
                    // blanked instead, matching the Stopped case.
                    if (nowPlaying == null || nowPlaying.length() == 0) {
                        nowPlaying = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }
                        }
                    }
                    setTrackTitleText(nowPlaying);

                } else if ("com.pritarex.racecarsounds.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.pritarex.racecarsounds.broadcast.ERROR".equals(action)) {
                    // Service errors replace the title text; a missing message leaves it
                    // unchanged.
                    String message = intent.getStringExtra("com.pritarex.racecarsounds.extra.ERROR_MESSAGE");
                    if (message != null) {
                        setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for messages. Only RINGTONE, NOTIFICATION
     * and ALARM are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Stores the first fully visible row, plus playback state and current track index, in this
     * activity's preferences; refreshAdapter reads listIndex back to restore the scroll. Nothing
     * is saved before layoutManager exists, and commit writes synchronously.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                // else use top item even if clipped off the top
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor e = prefs.edit();
                if (e != null) {
                    // save list position
                    e.putInt("listIndex", position);

                    // Player state and track are saved only when a playlist exists; the list index
                    // is written regardless.
                    if (playlist != null) {
                        // save player state
                        e.putString("playerState", playlist.playbackState.name());

                        // save current track
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // save everything
                    e.commit();
                }
            }
        }
    }

    /**
     * Requests an asynchronous load of the saved playlist file, passing the file name and
     * maxAgeMillis to the manager. The outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver. onCreate passes 0 when track info must be restored and 86400000,
     * one day, otherwise.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Ask the PlaylistManager to load from file
        Intent loadIntent = new Intent(
                "com.pritarex.racecarsounds.Audio164795.PlaylistManager.action.LOAD",
                null, Audio164795.this, Audio164795_PlaylistManager.class);
        loadIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.FILENAME", "Audio164795_playlist.json");
        loadIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Places the current playlist in the manager's static slot before starting the SAVE request,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        // Ask the PlaylistManager to save to file.
        Intent saveIntent = new Intent(
                "com.pritarex.racecarsounds.Audio164795.PlaylistManager.action.SAVE",
                null, Audio164795.this, Audio164795_PlaylistManager.class);
        saveIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.FILENAME", "Audio164795_playlist.json");
        Audio164795_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Merges the service's state into a playlist that has just replaced the shown one, then hands
     * it to the service. When the service holds a matching list, its current track and playback
     * state are carried over. A differing list returns early and leaves the service untouched, and
     * with no service playlist ours is simply installed.
     */
    private void syncPlaylistWithService(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.beginComparison();
                // the playlist shown here may already be the service's one
                Playlist current = this.playlist;
                boolean unchanged;
                // Same object: no track search is needed, though the playback state is still
                // copied below.
                if (current == servicePlaylist) {
                    unchanged = true;
                } else if (current != null) {
                    // Null-aware field-by-field equality, including both item orders; any
                    // difference means the current track must be located again.
                    unchanged = ObjectUtils.equal(servicePlaylist.key, current.key)
                            && ObjectUtils.equal(servicePlaylist.title, current.title)
                            && ObjectUtils.equal(servicePlaylist.className, current.className)
                            && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.source, current.source)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.currentIndex, current.currentIndex)
                            && ObjectUtils.equal(servicePlaylist.items, current.items)
                            && ObjectUtils.equal(servicePlaylist.shuffledItems, current.shuffledItems);
                } else {
                    unchanged = false;
                }
                if (!unchanged) {
                    // A list that isSameAs does not recognise belongs to another playlist, so the
                    // method returns here and skips both the state copy and setPlaylist.
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only while it still points at the
                    // service's current item. For example, if the service reports index 4 but item
                    // 4 is no longer its current item, the search below may find that item at
                    // index 2, which then becomes current.
                    if (index == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (playlist.items != null) {
                                int size = playlist.items.size();
                                for (int k = 0; k < size; k++) {
                                    if (currentItem.equals(playlist.items.get(k))) {
                                        index = k;
                                        break;
                                    }
                                }
                            }
                            // Fallback when no item is equal: match on URI ignoring case; index
                            // stays -1 if nothing matches.
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (playlist.items != null && uri != null) {
                                    int size = playlist.items.size();
                                    for (int k = 0; k < size; k++) {
                                        if (uri.equalsIgnoreCase(playlist.items.get(k).uri)) {
                                            index = k;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1 or one out of range leaves the new playlist's own current
                    // index unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so rows show playing or paused
                // correctly.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Reached whenever the service exists and the early return did not fire; startIndex is
            // reset to 0 each time the service gets a playlist.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the playlist field in the list. The adapter is created once and afterwards only given
     * the new playlist; the saved scroll row is restored, a pending auto-play is honoured, and
     * cache states are refreshed. Nothing happens before onCreate sets recyclerView.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(Audio164795.this, Audio164795.this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // restore the list position if we have it
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                // Defaults to the first row when no position was saved; the value comes from
                // savePlaylistState.
                final int pos = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(pos);
                }
            }
            // Auto-play starts from the first track only if the service is idle or paused on
            // another playlist, so it never interrupts playback of this list. The flag is cleared
            // either way.
            if (pendingAutoPlay && playlist != null && audioService != null) {
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isIdle()
                        || (audioService.isPaused() && !isSamePlaylist)) {
                    // start/restart playing from the beginning
                    playTrackAt(0);
                }
                pendingAutoPlay = false;
            }
            // Cache states are re-checked for the newly shown list.
            startCacheRefresh();
        }
    }

    /**
     * Starts a background reconciliation of cache entries, at most one at a time. A call while a
     * task is pending or running is ignored, and a finished task is replaced; both the cache
     * service and a playlist are required.
     */
    private void startCacheRefresh() {
        if (audioCacheService != null && playlist != null
                && (cacheRefreshTask == null || cacheRefreshTask.getStatus() == AsyncTask.Status.FINISHED)) {
            cacheRefreshTask = new CacheRefreshTask();
            // The task reads the playlist and services through this reference rather than through
            // captured copies.
            cacheRefreshTask.activity = this;
            cacheRefreshTask.execute();
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the track resource arrays. The base playlist
     * carries key, source, current modes and class name and goes into the static slot, while the
     * intent adds the four array ids, the file name and a save-after flag. The spinner then runs
     * until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        // ask PlaylistManager to expand from the xml array resources
        // this will save the new expanded playlist on the PlaylistManager side, no need to on this side
        Intent expandIntent = new Intent(
                "com.pritarex.racecarsounds.Audio164795.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio164795_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same key string as the playlist built from resources in onCreate.
        builder.key = "Audio164795/playlist_636701_548695_164795";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.defaultShuffleMode = getShuffleMode();
        builder.defaultRepeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Playlist basePlaylist = builder.build();
        Audio164795_PlaylistManager.setLoadedPlaylist(basePlaylist);
        expandIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.FILES_RES_ID", R.array.Audio164795_track_files);
        expandIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio164795_track_titles);
        expandIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio164795_track_descriptions);
        expandIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio164795_track_types);
        expandIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.FILENAME", "Audio164795_playlist.json");
        expandIntent.putExtra("com.pritarex.racecarsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshProgress();
    }

    /**
     * Reads the repeat mode name from the shared audio preferences, with OFF when nothing is
     * stored; a stored name that is no enum constant makes valueOf throw. The playlist, service
     * and OFF fallbacks below apply only when getSharedPreferences returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pritarex.racecarsounds.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Shows the mode through icon and tint. OFF uses the plain repeat icon in the toolbar icon
     * colour, ONE_TRACK the repeat-one icon in the accent colour, and ALL_TRACKS the plain icon in
     * the accent colour.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies a repeat mode everywhere it is held: the service, the shown playlist, the indicator
     * and the preferences read by getRepeatMode. The toast appears only for a non-empty message,
     * so options-menu changes, which pass null, stay silent.
     */
    private void setRepeatMode(RepeatMode repeatMode, String changeMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getSharedPreferences("com.pritarex.racecarsounds.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (changeMessage != null && changeMessage.length() > 0) {
            showToast(changeMessage);
        }
    }

    /**
     * Same pattern as getRepeatMode for the PLAYLIST_MODE key, with SEQUENTIAL as the default and
     * the same valueOf rule for stored names.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.pritarex.racecarsounds.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the icon colour; SHUFFLE only changes the tint to the
     * accent colour and keeps the current drawable.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Switches shuffle on both the shown and the service playlist. Turning it on reshuffles the
     * shown list, then gives the service a copy of that order when sizes agree, so both play the
     * same sequence; otherwise the service shuffles on its own. The mode is then stored for
     * getShuffleMode.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String changeMessage) {
        Playlist servicePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                // keep the same shuffle items if have them
                boolean shuffledItemsCopied = false;
                if (playlist != null) {
                    if (playlist.shuffledItems != null) {
                        // Copy only when the shuffled order has exactly as many entries as the
                        // service's items, or the service has none. For example, 10 shuffled
                        // entries fit a 10-item service list, while a 12-item service list is
                        // reshuffled on its own.
                        if (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                                || playlist.shuffledItems.size() == servicePlaylist.items.size()) {
                            // need to have same number as items
                            servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                            shuffledItemsCopied = true;
                        }
                    }
                }
                if (!shuffledItemsCopied) {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getSharedPreferences("com.pritarex.racecarsounds.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (changeMessage != null && changeMessage.length() > 0) {
            showToast(changeMessage);
        }
    }

    /**
     * Ignores null or empty text; the toast is created on first use and afterwards only given new
     * text.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True when both the service and a playlist exist and the service's playlist is the same list
     * by isSameAs; playback views and broadcast handling depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * The caller's playing flag counts only for this screen's playlist, so another list's playback
     * shows play here. Exactly one of the two buttons is visible afterwards when both exist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Re-reads the seek bar. If the service plays this playlist, the bar's range becomes the track
     * duration, it moves to the current position, both time texts are filled, the progress loop
     * starts when playing and the drag listener is installed. Otherwise the bar is disabled, and
     * with no track the thumb sits at 0.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // titleView is null after playTrackAt or onStop, which signals that the title
                    // must be refreshed from the service; setTrackTitleText then caches the view
                    // again.
                    if (titleView == null) {
                        setTrackTitleText(audioService.getTitle());
                    }

                    int curTime = audioService.getPosition();
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTimeText(TimeFormatter.format(curTime));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        setTotalTimeText(TimeFormatter.format(totalTime));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    // Starts the progress loop; progressUpdater keeps reposting itself while the
                    // service reports playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags act: they seek the service when it plays this playlist,
                        // and update the time text whenever the service exists.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Buttons follow the service's actual playing state once the bar is set up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Looks up the total-time view on first use and does nothing if the layout lacks it.
     */
    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    /**
     * Looks up the current-time view on first use; blinking and progress updates rely on this
     * cached view.
     */
    private void setCurrentTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the value is saved even when no
     * title view exists.
     */
    private void setTrackTitleText(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    /**
     * On API 23 and later, writing system settings needs a grant checked with
     * Settings.System.canWrite; earlier versions grant it at installation.
     */
    private boolean canWriteSettings() {
        // Assume permission granted before SDK 23
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Parks the request and asks the user to allow writing system settings. OK opens this app's
     * system settings page with request code 50, which onActivityResult checks in order to retry.
     * Cancel, back or any other button clears the parked request.
     */
    private void requestWriteSettingsAndSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case AlertDialog.BUTTON_POSITIVE:
                        // start system settings activity to change for this app
                        Intent writePermissionSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app's entry rather than
                        // the general list.
                        writePermissionSettings.setData(Uri.parse("package:com.pritarex.racecarsounds"));
                        startActivityForResult(writePermissionSettings, 50);

                        break;
                    case AlertDialog.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Sets a track as a system sound once external storage may be written. Without the permission,
     * it either explains first and requests on OK, or requests at once, and the result arrives in
     * onRequestPermissionsResult. With the permission already held, it calls setTrackAsSound for
     * the type matching the code and clears the parked request.
     */
    private void requestWriteAndSetSound(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user, then request the permission if accepted
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case AlertDialog.BUTTON_POSITIVE:
                                // pendingRequestCode equals the requestCode parked above, so the
                                // grant result comes back under the same code.
                                ActivityCompat.requestPermissions(Audio164795.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);

                                break;
                            case AlertDialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);

                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                // Codes other than the three sound codes set nothing but still clear the parked
                // request.
                case RINGTONE_PERMISSION_CODE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_PERMISSION_CODE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_PERMISSION_CODE:
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and for
     * ringtones a phone radio. Each failure shows a long toast naming the problem. On success
     * SetRingtoneService receives the item, the playlist folder and the type, and reports back by
     * broadcast.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.stream.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only
                        // ringtones are refused there.
                        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.pritarex.racecarsounds.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.pritarex.racecarsounds.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.pritarex.racecarsounds.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Makes trackIndex current. If the adapter's playlist has an item there and the service
     * exists, the service gets this playlist and a play intent with the index. The same intent
     * binds the service when it is not bound yet; otherwise the seek bar is refreshed at once. An
     * index with no item stops after setCurrentIndex.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // get the item from the adapter
        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.playlist != null ? adapter.playlist.getItem(trackIndex) : null;
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                // The play action and the component both come from the service itself, and the
                // index extra tells it which track to start.
                Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                intent.putExtra("com.pritarex.racecarsounds.extra.TRACK_INDEX", trackIndex);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar pull the new title from the
                // service.
                titleView = null;
                // serviceStartRequested keeps onStart from binding a second time while this bind
                // is in flight.
                if (!serviceBound) {
                    serviceStartRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void showRefreshProgress() {
        // Show a progress indicator in place of the refresh action, or remember to once the menu is ready
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
            // Once the spinner is shown, the deferred flag is cleared so onCreateOptionsMenu does
            // not start it again.
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Removes the spinner from the refresh action, if any, and drops the deferred flag so a menu
     * rebuilt later does not restart it.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Texts for the info dialog, set by showTrackInfo, read by onPrepareDialog and saved across
     * recreation; an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Content view of the info dialog, inflated in onCreateDialog and used to fill sections and
     * read the scroll offset.
     */
    private View trackInfoView;
    /**
     * Toolbar swatch colour, applied as the controls bar background by onToolbarSwatchReady.
     */
    private int swatchColor;
    /**
     * Tints for the controls and indicators; applyToolbarColors replaces both from the theme or
     * the toolbar background.
     */
    private int accentColor = 0xDFFFFFFF;
    private int toolbarIconColor = 0xDFFFFFFF;

    /**
     * Derives two colours and tints the controls. A value of -1 asks for the toolbar theme's
     * primary colour as accent, and the old accent stays if no theme is set; any other value is
     * the accent itself. The icon colour starts as the accent and is adjusted by
     * ThemeUtils.getIconColor when the theme exists. Text and transport buttons take the accent,
     * and the shuffle and repeat indicators take the icon colour.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int theme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (theme != 0) {
                Context wrappedContext = ThemeUtils.getThemedContext(this, theme);
                accentColor = ThemeUtils.getPrimaryColor(wrappedContext);
            }
        } else {
            accentColor = color;
        }
        toolbarIconColor = accentColor;

        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            Context themeContext = ThemeUtils.getThemedContext(this, themeResId);
            toolbarIconColor = ThemeUtils.getIconColor(themeContext, accentColor);
        }

        ImageView imageView;

        imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            indicator.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * A URI for which stream info should not be fetched again; restored from saved state under the
     * LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * True for any non-null string other than lastBadHtml; null counts as not new.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service maps a non-empty URI to a path that exists on disk; called
     * from the background cache refresh.
     */
    private boolean isCachedFileOnDisk(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Fills the info-dialog texts from the item and stream stats and opens the dialog on the
     * handler's thread. The task fields are cleared first, so a later cancel of the progress
     * dialog finds nothing to cancel. The progress dialog is then removed, so the next request
     * builds a fresh one.
     */
    private void showTrackInfo(final AudioItem item, final StreamStats stats) {
        trackInfoTask = null;
        pendingTrackItem = null;
        // Post to the UI thread to show the dialog
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String nl = System.getProperty("line.separator");
                    // Without real stats only the item title shows. Otherwise the stream name
                    // follows the title after a blank line, and a block lists status, listeners,
                    // peak, maximum and bitrate.
                    if (stats == null || stats == StreamStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        if (stats.getName().length() > 0) {
                            trackInfoTitle = item.title + nl + nl + stats.getName();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Any nonzero online value reads as online.
                        trackInfoShoutcast = ((stats.online != 0)
                                ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + nl
                                + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                                + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                                + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                                + getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    // Artist, album and year are set blank here, so onPrepareDialog hides those
                    // sections for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog starts at the top; showingTrackInfo makes onPrepareDialog fill
                    // it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Handles the return from the system write-settings page, request code 50. If the permission
     * now holds, the parked request is retried through requestWriteAndSetSound, which next checks
     * the storage permission; if not, the request is dropped. Other codes go only to the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            // System setting back from WRITE_SETTINGS permission page, check if the app is actually granted
            if (canWriteSettings()) {

                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // retry it, since check will pass now
                    requestWriteAndSetSound(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // still not able to write settings, do nothing
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    /**
     * Routes the toolbar controls. Play, pause and stop go to the service as intents. Prev and
     * next go to the service only while it plays this list, and otherwise move the shown list's
     * current track. The indicators toggle shuffle and cycle repeat.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play reinstalls this playlist and starts from its current index, or from 0
                    // without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.playAction(), null, this, audioService.getClass());
                    intent.putExtra("com.pritarex.racecarsounds.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.pritarex.racecarsounds.extra.PLAYER_TYPE", 0);
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    // The currently playing playlist is this one, tell the service to prev
                    startService(new Intent(audioService.previousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // Not playing this list: move its current index locally and redraw so the
                    // highlight moves.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // The currently playing playlist is this one, tell the service to advance
                    startService(new Intent(audioService.nextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    // A manual advance through the playlist's own logic, which applies its shuffle
                    // order to pick the next track.
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between its two modes, with a toast naming the new state.
                ShuffleMode currentMode = getShuffleMode();
                if (currentMode == ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                RepeatMode currentMode = getRepeatMode();
                switch (currentMode) {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Negative indices from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int trackIndex) {
        if (trackIndex >= 0) {
            playTrackAt(trackIndex);
        }
    }

    /**
     * Builds a row's long-press menu. Each entry's group id names the action and its item id is
     * the track index, which onContextItemSelected decodes. Group ids: 6 info, 11 download and
     * play, 12 download, 13 cancel download, 14 play, 15 resume, 16 pause, 17 stop, 18 play from
     * start, 19 delete download, 1 to 3 sound types, 4 share.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
                // Download, playback and delete entries, each where its handler can act
                if (item.isDownloadable()) {
                    // Download entries depend on the cache: a running download offers cancel, a
                    // finished one offers delete, and otherwise both download choices appear.
                    if (audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
                    } else if (audioCacheService != null && audioCacheService.isDownloaded(item.uri)) {
                        menu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, trackIndex, 0, R.string.audio_context_menu_download_and_play);
                        menu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                // The row is current when this list is playing and the row's item is the service's
                // current item; that picks pause, resume or play.
                boolean isCurrent = isPlayingThisPlaylist() && AudioItem.isSameItem(item, audioService.getCurrentItem());
                if (isCurrent && audioService.isPlaying()) {
                    menu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
                } else if (isCurrent && audioService.isPaused()) {
                    menu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
                } else {
                    menu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
                }
                // Stop and restart apply only to the current track while the service is not idle.
                if (isCurrent && !audioService.isIdle()) {
                    menu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
                    menu.add(18, trackIndex, 0, R.string.audio_context_menu_play_from_start);
                }
            } else {
                // A missing item still gets the sound and share entries below, under a generic
                // header.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone needs a phone radio; the notification and alarm entries depend only on
            // their switches.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(RINGTONE_PERMISSION_CODE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(NOTIFICATION_PERMISSION_CODE, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(ALARM_PERMISSION_CODE, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void setContentView() {
        // Layout for the base class's content view.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the material style name.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchColor, int backgroundColor) {
        // A swatch of -1 means none, and the controls bar keeps its background; the background
        // colour is passed on, where -1 selects the theme colour.
        if (toolbarSwatchColor != -1) {
            swatchColor = toolbarSwatchColor;
            LinearLayout controlsBar = findViewById(R.id.music_controls);
            if (controlsBar != null) {
                controlsBar.setBackgroundColor(swatchColor);
            }
        }
        applyToolbarColors(backgroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Decodes the group id as the action and the item id as the track index set by
     * onTrackContextMenu. An item id of -1 or an unknown group goes to the superclass. Every known
     * group reports handled, even when its checks end up doing nothing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int groupId = item.getGroupId();
        int menuId = item.getItemId();
        boolean handled;
        if (menuId != -1) {
            switch (groupId) {
                // Pause acts only when the service plays this list and the index is playable.
                case 16: {
                    // Pause this track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(menuId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.pauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Restarting seeks to 0 and resets the cached progress when this list plays;
                // otherwise only the cached progress is reset, and only if the cache service
                // exists. Rows are redrawn whenever something was reset.
                case 18: {
                    // Start from the beginning of this track
                    if (audioService != null && playlist != null) {
                        boolean resetPosition;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(menuId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(menuId), 0);
                            }
                            resetPosition = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(menuId), 0);
                            resetPosition = true;
                        } else {
                            resetPosition = false;
                        }
                        if (resetPosition) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                // Stop follows the same guard as pause: this list must be the one playing and the
                // index playable.
                case 17: {
                    // Stop this track
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canPlayIndex(menuId)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;
                }
                // Play and resume both go through playTrackAt, so the service receives a play
                // intent either way.
                case 14: {
                    playTrackAt(menuId);
                    break;
                }
                case 15: {
                    playTrackAt(menuId);
                    break;
                }
                // Delete goes straight to the bound cache service, or as a DELETE intent when it
                // is unbound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            // if we have an audio cache service, ask it to delete the file, otherwise ask this via a new service
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.pritarex.racecarsounds.AudioCache.action.DELETE",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.racecarsounds.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Plain download without playback; live streams and non-downloadable items are
                // skipped.
                case 12: {
                    // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            // if we have an audio cache service, ask it to start the ad-hoc download
                            // otherwise request it via intent
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.pritarex.racecarsounds.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.racecarsounds.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pritarex.racecarsounds.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Same as download, but with the play flag set; a cache broadcast carrying the
                // auto-play extra is handled by AudioCacheServiceReceiver, which plays the
                // matching track.
                case 11: {
                    // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.stream.isLive()) {
                            // if we have an audio cache service, ask it to start the ad-hoc download
                            // otherwise request it via intent
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.pritarex.racecarsounds.AudioCache.action.DOWNLOAD",
                                        null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.pritarex.racecarsounds.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.pritarex.racecarsounds.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // cancel a running download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // The status is re-read from the cache map because the menu may be
                            // stale; the cancel goes to FileDownloader only while the download is
                            // still running.
                            if (audioCacheService.cacheMap != null && uri != null && uri.length() > 0) {
                                CacheItem.Status status = audioCacheService.cacheMap.getStatus(uri);
                                if (status == CacheItem.Status.DOWNLOADING) {
                                    Intent intent = new Intent("com.pritarex.racecarsounds.FileDownloader.action.CANCEL",
                                            null, audioCacheService.getApplicationContext(), FileDownloader.class);
                                    intent.putExtra("com.pritarex.racecarsounds.extra.FROM_URI", uri);
                                    audioCacheService.startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                case 6: {
                    // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuId);
                        if (audioItem != null) {
                            // The item is parked and the progress dialog shown; onPrepareDialog
                            // then starts the fetch.
                            pendingTrackItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                }
                // Sound entries first need permission to write system settings: with it the
                // storage check follows, and without it the settings page opens. The menu switch
                // is checked again here.
                case RINGTONE_PERMISSION_CODE: {
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(RINGTONE_PERMISSION_CODE, menuId);
                        } else {
                            requestWriteSettingsAndSet(RINGTONE_PERMISSION_CODE, menuId);
                        }
                    }
                    break;
                }
                case NOTIFICATION_PERMISSION_CODE: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(NOTIFICATION_PERMISSION_CODE, menuId);
                        } else {
                            requestWriteSettingsAndSet(NOTIFICATION_PERMISSION_CODE, menuId);
                        }
                    }
                    break;
                }
                case ALARM_PERMISSION_CODE: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestWriteAndSetSound(ALARM_PERMISSION_CODE, menuId);
                        } else {
                            requestWriteSettingsAndSet(ALARM_PERMISSION_CODE, menuId);
                        }
                    }
                    break;
                }
                // Shares the track label as plain text, falling back to a label for this screen
                // when formatTrackLabel gives empty text.
                case 4: {
                    if (shareMenuEnabled) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuId);
                            if (audioItem != null) {
                                String nowPlaying = formatTrackLabel(audioItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AudioLabels.getLabel(this, activityIndex));
                                }

                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets up the toolbar controls and list, restores saved dialog and refresh state, then obtains
     * the playlist. When the manager is idle, a saved playlist file is requested, or a playlist is
     * built from the resource arrays and shown at once; when it is busy, its broadcast will
     * deliver the result. Ads, volume stream, rotation and colours come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio164795_activity_title);

        // add the music controls to the right side of the toolbar
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View mediaView = stub.inflate();
            if (mediaView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button;
        button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button  = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // cause the playlist to be loaded and displayed
        recyclerView = findViewById(R.id.recycler);
        // Changes in row count do not resize the list view itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this class among the configured activity names, each stored without the package
        // prefix; the first match wins.
        if (activityIndex == -1) {
            String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String packagePrefix = getPackageName() + ".";
            for (int i = 0; i < activityClassNames.length; i++) {
                String s = activityClassNames[i];
                if (className.equals(packagePrefix + s)) {
                    activityIndex = i;
                    break;
                }
            }
        }

        boolean needTrackInfoTask = false;
        // Restores dialog, title and refresh state written by onSaveInstanceState; each key here
        // must match the one written there.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo", false);
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch interrupted by recreation forces a playlist load with no maximum age below.
            if (pendingTrackItem != null) {
                needTrackInfoTask = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        // Build the basic playlist unless the PlaylistManager is already loading one
		pendingAutoPlay = false;
		// Only an idle manager gets a new request; otherwise this instance waits for the broadcast
		// of the request already running.
		if (!Audio164795_PlaylistManager.isLoadingOrExpanding(this)) {

            // Whether a saved playlist file exists decides between loading it and building from
            // resources.
            playlistIsExpandable = Playlist.isSavedPlaylist(this);
            if (playlistIsExpandable) {

				// Saved playlists get the refresh action; the load uses a maximum age of 0 while
				// track info is involved, and one day otherwise.
				needRefreshAction = true;

                // Ask the PlaylistManager to load from file
                loadPlaylist(showingTrackInfo || needTrackInfoTask ? 0 : 86400000L);
            } else {
                // With no saved file, the playlist comes straight from the four parallel resource
                // arrays and is shown immediately, without the manager.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.key = "Audio164795/playlist_636701_548695_164795";
                builder.sourceType = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES;

                Resources r = getResources();
                builder.setTracks(
                        r.getStringArray(R.array.Audio164795_track_files),
                        r.getStringArray(R.array.Audio164795_track_titles),
                        r.getStringArray(R.array.Audio164795_track_descriptions),
                        r.getStringArray(R.array.Audio164795_track_types)
                );

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.defaultShuffleMode = getShuffleMode();
                builder.defaultRepeatMode = getRepeatMode();
                builder.className = getClass().getName();

                playlist = builder.build();
                refreshAdapter();
            }
        } else {
			// Playlist is loading
			if (savedInstanceState == null) {
				// On a fresh start the flags are derived here; after recreation they came from the
				// bundle.
				playlistIsExpandable = Playlist.isSavedPlaylist(this);
				needRefreshAction = playlistIsExpandable;
			}
			// show the refresh progress again while the playlist is expanding
			if (Audio164795_PlaylistManager.isExpanding(this)) {
				// An expansion in progress shows the spinner again, or defers it until the menu
				// exists.
				showRefreshProgress();
			}
		}

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout containerLayout = findViewById(R.id.contentAdLayout);
        // load any ads, pass in the layout
        AdHelper.attachBanner(this, containerLayout);

        // Current rotation recorded for this instance.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tints the controls from the toolbar theme until onToolbarSwatchReady supplies a
        // colour.
        applyToolbarColors(-1);
    }

    /**
     * Builds the managed dialogs once per id; they are reused until removeDialog, and
     * onPrepareDialog runs before each showing.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        switch (id) {

            case DIALOG_TRACK_INFO:
                // The content view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                builder.setView(trackInfoView);
                dialog = builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Closing by OK or by cancel ends the info display, so recreation does not
                        // reopen it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and drops the dialog so the next request builds a new
                // one; without a task, cancel only dismisses.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the info dialog from the stored texts, or for the progress dialog starts the matching
     * info task. Live streams use StreamInfoTask unless their URI is lastBadHtml, assets use an
     * AssetInfoTask on an opened asset descriptor, and other files use a FileInfoTask. Results
     * arrive through showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            // Sections are filled only while the dialog is meant to be shown and its view exists;
            // an empty title shows the no-title text.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                TextView textView;
                View headingView, lineView;
                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text share one visibility, shown with text
                // and gone without; the same pattern repeats for album, year, stream stats and
                // description.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        // Restores trackInfoScrollY, which is 0 for a new dialog or the saved
                        // offset after recreation.
                        if (scrollView != null) {
                            // restore the scroll position once the view is laid out
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                // Live streams fetch stream stats, but a URI equal to lastBadHtml skips the fetch
                // and shows basic info from empty stats.
                if (item.stream.isLive()) {
                    // item is a stream
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackItem = item;
                        InfoTask.Listener streamListener = new InfoTask.Listener() {
                            @Override
                            public final void onInfoReady(StreamStats stats) {
                                // Good. Now show the metadata retrieved.
                                showTrackInfo(item, stats);
                            }
                        };
                        // The stream task works from the item URI, and its listener passes the
                        // stats on to showTrackInfo.
                        trackInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask.execute(item.uri);
                    } else {
                        // already failed on this html, so just show the basic info
                        showTrackInfo(item, StreamStats.empty());
                    }
                } else {
                    // we just need to get the file stats instead
                    pendingTrackItem = item;
                    InfoTask.Listener fileListener = new InfoTask.Listener() {
                        @Override
                        public final void onInfoReady(StreamStats stats) {
                            // Good. Now show the metadata retrieved.
                            showTrackInfo(item, stats);
                        }
                    };
                    // need a separate path for an asset
                    if (item.isAsset()) {
                        trackInfoTask = new AssetInfoTask(fileListener);
                        try {
                            String filename = item.uri;
                            String folder = playlist.folder;
                            // Assets live under the playlist folder: folder sounds and uri a.mp3
                            // open sounds/a.mp3, while a null or empty folder uses the uri alone.
                            if (folder != null && !"".equals(folder)) {
                                filename = folder + "/" + filename;
                            }
                            ((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(filename));
                        } catch (IOException e) {
                            // An unreadable asset clears the pending fetch and, on the handler's
                            // thread, removes the progress dialog and names the file in a toast.
                            e.printStackTrace();

                            // not what we wanted to show, so clear it out
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        String msg = getString(R.string.error_could_not_read_file, item.uri);
                                        Toast.makeText(Audio164795.this, msg, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        // Non-asset files are examined from their URI by the file info task.
                        trackInfoTask = new FileInfoTask(fileListener);
                        trackInfoTask.execute(item.uri);
                    }
                }
            } else {
                // A null parked item means the selected item was lost, so the dialog is removed
                // with an error toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            String msg = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(Audio164795.this, msg, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }}

    /**
     * Inflates the options menu. Share is pinned as an always-visible icon or removed, and refresh
     * is kept only for saved playlists, showing a deferred spinner now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any info fetch and drops references; unbinding and receiver removal already happen
     * in onStop.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
    }

    /**
     * Handles the options menu. Refresh saves the list position and re-expands the playlist, and
     * share builds text from the service's current track or the shown list's. Shuffle entries
     * leave handled false, so the superclass also sees them; repeat entries count as handled only
     * with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {

            case R.id.goto_current_track:

                // No lookup is attempted; this entry only shows the no-current-track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is stored first so the list returns to it when the expanded
                // playlist is shown.
                savePlaylistState();

                handled = true;
                expandPlaylist();
                break;

            case R.id.stop:

                if (audioService != null) {
                    startService(new Intent(audioService.stopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.shuffle_mode_on:

                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:

                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                break;

            case R.id.repeat_mode_single:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                break;

            case R.id.repeat_mode_all:
                handled = playlist != null;
                if (handled) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                break;

            case R.id.share:
            {

                String nowPlaying = "";
                // With a track in the service, the text is its title, unless that is the no-track
                // placeholder, plus the URI for remote items. Otherwise the shown list's current
                // item is formatted, and an empty result falls back to this screen's label.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTitle();
                    boolean haveTitle = (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)));
                    if (haveTitle) {
                        nowPlaying = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += audioItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    nowPlaying = formatTrackLabel(audioItem);
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AudioLabels.getLabel(this, activityIndex));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                startActivity(shareIntent);

                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Builds share text: the title with artist, album and year in brackets where present, then the
     * URI for remote items; without a title, just the URI. For example, title Engine, artist A, no
     * album and year 1999 give Engine (A, 1999). The result passes through the listening_to format
     * string.
     */
    private String formatTrackLabel(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                nowPlaying = title;
                String author = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveAuthor = (author != null && author.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAuthor || haveAlbum || haveYear) {
                    nowPlaying += " (";

                    if (haveAuthor) {
                        nowPlaying += author;

                        if (haveAlbum) {
                            nowPlaying += ", " + album;
                        }

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveAlbum) {
                        nowPlaying += album;

                        if (haveYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (haveYear) {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Checks the submenu entries matching the current shuffle and repeat modes, read from
     * preferences as getShuffleMode and getRepeatMode do.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                ShuffleMode currentMode = getShuffleMode();
                int id = currentMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode currentMode = getRepeatMode();
                int id;
                switch (currentMode) {
                    // Unknown modes fall through to the OFF entry.
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Only a first grant result of PERMISSION_GRANTED sets the parked track; empty results from a
     * dismissed prompt set nothing. The parked request is cleared whatever the code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case RINGTONE_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);

                }
                break;
            }

            case NOTIFICATION_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);

                }
                break;
            }

            case ALARM_PERMISSION_CODE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);

                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // reset the vars
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for saved playlists: resumes ads and, by the manager's last status, re-expands
        // after EXPANDED or reloads with a one-day maximum age after SAVED; other statuses need
        // nothing.
        if (playlistIsExpandable) {
            // do appropriate notification for the current state
            AdHelper.resume();
            PlaylistStatus status = Audio164795_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private boolean configurationRetained;

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate.
     */
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";
    /**
     * refreshInProgress defers the spinner until the menu exists; needRefreshAction and
     * playlistIsExpandable mark a saved playlist; pendingAutoPlay requests playback from the first
     * track; serviceStartRequested and serviceBound keep AudioService from being bound twice.
     */
    private boolean refreshInProgress;
    private boolean needRefreshAction;
    private boolean playlistIsExpandable;
    private boolean pendingAutoPlay;
    private boolean serviceStartRequested = false;
    private boolean serviceBound = false;

    /**
     * Saves dialog, title and refresh state; the info dialog's scroll offset is read from its view
     * only while it is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistIsExpandable);
        savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
    }

    /**
     * Binds both services and registers the four receivers, each guarded by its flag or null
     * field, so a repeated onStart without onStop adds nothing twice; onStop undoes every step.
     * The seek bar is refreshed last.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getPlayMode(this);

        // Not bound and no bind pending: bind with player type 0, and onServiceConnected finishes
        // the setup.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent intent = new Intent("com.pritarex.racecarsounds.audio.action.START", null, Audio164795.this, AudioService.class);
            intent.putExtra("com.pritarex.racecarsounds.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(AudioCacheService.ACTION_START, null, Audio164795.this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.racecarsounds.AudioCache.broadcast.LOADED");
            filter.addAction("com.pritarex.racecarsounds.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.pritarex.racecarsounds.AudioCache.broadcast.ALREADY_IN_CACHE");
            // Each filter adds the default category alongside its actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.racecarsounds.broadcast.STATE_CHANGED");
            filter.addAction("com.pritarex.racecarsounds.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.pritarex.racecarsounds.broadcast.POSITION_CHANGED");
            filter.addAction("com.pritarex.racecarsounds.broadcast.TRACK_CHANGED");
            filter.addAction("com.pritarex.racecarsounds.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.racecarsounds.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.pritarex.racecarsounds.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves a saved-type playlist unless the manager is busy with it, cancels the cache refresh,
     * unbinds both services and unregisters all receivers. Cached views are dropped so the next
     * start looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistIsExpandable && !Audio164795_PlaylistManager.isSavingOrExpanding(Audio164795.this)) {
            savePlaylist();
        }

        // The refresh task reads the cache service, which is unbound just below.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            // Clearing the request flag lets the next onStart bind again.
            serviceStartRequested = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }
        if (audioCacheServiceReceiver != null) {
            unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are found again after a restart, so stale references are not reused.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The scroll position is saved on every pause so refreshAdapter can restore it.
        savePlaylistState();

        configurationRetained = false;
    }

    /**
     * Treats a missing TelephonyManager as present; only a phone type of NONE means no telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Current cache refresh task; null after onStop cancels it.
     */
    private CacheRefreshTask cacheRefreshTask;

    /**
     * Reconciles cache entries with the playlist off the main thread and reports whether anything
     * changed, so onPostExecute can redraw. Downloaded flags whose file is gone or unreadable are
     * cleared. With the service bound, queued downloads are started when the network allows, and
     * PLAYING, STREAMING or PAUSED statuses are made to match the service's current track.
     */
    final class CacheRefreshTask extends AsyncTask {
        /**
         * Set by startCacheRefresh before execute; all state is read through it.
         */
        Audio164795 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();

                // Read-only mounts still count as available, since cached files only need reading.
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
                boolean allowDownloadOnCurrentNetwork = NetworkUtils.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSameAsService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // compare with the current item being played and update the state
                    // so the item items match the cache items
                    AudioItem playingItem = isSameAsService ? activity.audioService.getCurrentItem() : AudioItem.emptyItem();
                    boolean playingThis = isSameAsService;
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // URIs are compared after normalizeUri and ignoring case.
                            boolean sameUri = (playingItem != null && item.uri != null && playingItem.uri != null) && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(playingItem.uri));
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only if storage is mounted and
                                    // the cached file exists.
                                    if (!externalStorageAvailable || !activity.isCachedFileOnDisk(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }

                                // Queued entries may start downloading, while a row marked playing
                                // or streaming that is not the service's current track is set to
                                // STOPPED.
                                CacheItem.Status status = cacheItem.status;

                                // Queued downloads start only on a network where downloading is
                                // allowed, and never for live or non-downloadable items.
                                if (allowDownloadOnCurrentNetwork && status == CacheItem.Status.QUEUED) {
                                    // start the queued download
                                    if (item.isDownloadable() && !item.stream.isLive()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
                                    // are they the same item, other-wise stop it
                                    if (!(playingThis && sameUri)) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused; other states leave it as it is.
                            if (playingThis && sameUri) {
                                // set the cache status the same as the service player state
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                        changed = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the playback service, only the downloaded flags are checked.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!externalStorageAvailable || !activity.isCachedFileOnDisk(uri)) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object o) {
            // The Boolean from doInBackground; a cancelled task skips the redraw.
            Boolean changed = (Boolean) o;
            if (!isCancelled()) {
                if (changed) {
                    // just refresh the list
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
