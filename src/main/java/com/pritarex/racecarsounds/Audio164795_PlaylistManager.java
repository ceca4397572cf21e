/*
 * Runs playlist work in the background, one queued intent at a time: loading a playlist from an
 * app-private file, expanding the loaded playlist with track data from string-array resources,
 * saving it back, and cancelling. Each outcome is announced by a broadcast that carries a
 * filename, playlist id or status extra. Every status change is stored in a field and also
 * committed to a shared-preferences file, so other components can check progress through the
 * static helpers without a service instance. The playlist in use sits in a static field: expand
 * and save read it, and successful loads and expansions replace it.
 */
package com.pritarex.racecarsounds;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * As an IntentService, it runs onHandleIntent on a single worker thread, while onStartCommand and
 * onDestroy run on the main thread; the volatile fields below are shared between these threads.
 */
public class Audio164795_PlaylistManager extends IntentService {
    /**
     * onHandleIntent chooses its branch by these actions; CANCEL takes effect in onStartCommand,
     * and its own branch in onHandleIntent does nothing.
     */
    public static final String ACTION_LOAD = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.action.CANCEL";

    /**
     * PLAYLIST_LOADED and PLAYLIST_SAVED carry EXTRA_FILENAME, PLAYLIST_NOT_LOADED carries
     * EXTRA_STATUS and EXTRA_FILENAME, PLAYLIST_EXPANDED carries EXTRA_PLAYLIST_ID, and ERROR
     * carries EXTRA_STATUS plus whichever of filename or playlist id is non-null.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.pritarex.racecarsounds.Audio164795.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a different prefix from the action strings, so senders and receivers must use
     * these constants rather than rebuilding the strings.
     */
    public static final String EXTRA_STATUS = "com.pritarex.racecarsounds.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.pritarex.racecarsounds.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "com.pritarex.racecarsounds.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.pritarex.racecarsounds.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.pritarex.racecarsounds.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.pritarex.racecarsounds.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.pritarex.racecarsounds.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.pritarex.racecarsounds.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.pritarex.racecarsounds.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * The status enum's name() is stored under PREF_STATUS in this preferences file, and
     * readStatus parses it back.
     */
    public static final String FILE_PREFS_NAME = "com.pritarex.racecarsounds.Audio164795.PlaylistManager";
    public static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives any one service instance; it stays null until a load or expansion
     * succeeds.
     */
    private static Playlist loadedPlaylist;

    /**
     * Written only through setStatus, so the field and the persisted preference stay in step.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent; the load and expand branches check it before reporting success.
     */
    private volatile boolean cancelled;
    /**
     * Held in fields so that onStartCommand and onDestroy can mark the operation in progress as
     * cancelled from the main thread.
     */
    private volatile Playlist.Store playlistStore;
    private volatile Playlist.Expander expander;

    public Audio164795_PlaylistManager() {
        super("Audio164795_PlaylistManager");
    }

    /**
     * Returns whatever playlist the last successful load or expansion published, or null.
     */
    static Playlist getLoadedPlaylist() { return Audio164795_PlaylistManager.loadedPlaylist; }

    /**
     * Returns a playlist only when the store read succeeded, was not cancelled or failed, and is
     * fresh enough; otherwise it returns null and leaves the reason in status as ERROR_LOADING,
     * STALE or NOT_FOUND.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        playlistStore = new Playlist.Store();
        if (playlistStore != null) {
            try {
                long start = System.currentTimeMillis();

                playlistStore.load(this, filename);
                // The status becomes ERROR_LOADING, which goes out with PLAYLIST_NOT_LOADED; the
                // caller then reports a cancelled store as CANCELLED_LOADING.
                if (playlistStore.isCancelled() || playlistStore.state == Playlist.Store.State.FAILED) { playlist = null; setStatus(PlaylistStatus.ERROR_LOADING); }
                else {
                    // Age of the saved data in milliseconds, e.g. start 10,000,000 and timestamp
                    // 9,000,000 give 1,000,000, well under the one-day default of 86,400,000, so
                    // the playlist counts as FRESH.
                    final long timeDiff = start - playlistStore.timestamp;

                    // A maxAgeMillis of zero or less turns the age check off; a negative timeDiff
                    // means the timestamp lies in the future and is treated as stale.
                    if (maxAgeMillis > 0 && (timeDiff < 0 || timeDiff > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        playlist = null;
                    }
                    else {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (final FileNotFoundException e) {
                // no file has yet been saved at that filename
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                // Any other read error ends as ERROR_LOADING, which onHandleIntent broadcasts as
                // PLAYLIST_NOT_LOADED.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any ContextWrapper; it
     * gives UNKNOWN when the preferences or the key are absent.
     */
    static PlaylistStatus readStatus(final ContextWrapper cw) {
        PlaylistStatus newStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(FILE_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            final String str = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            newStatus = PlaylistStatus.valueOf(str);
        }
        return newStatus;
    }

    /**
     * Publishes the playlist that the static helpers and later EXPAND or SAVE intents will use.
     */
    static void setLoadedPlaylist(Playlist playlist) { Audio164795_PlaylistManager.loadedPlaylist = playlist; }

    /**
     * Writes the playlist through a Store into an app-private file, replacing any earlier file of
     * that name; on success it sets SAVED and broadcasts, and any rejected input or IOException
     * ends in ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !""
                .equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.Store(playlist);
            DataOutputStream dataOutputStream = null;
            try {
                if (playlistStore != null)
                {
                    // The store state moves from RUNNING to FINISHED, or to FAILED on a write
                    // error, so onDestroy and cancel can tell whether it is still active.
                    playlistStore.state = Playlist.Store.State.RUNNING;
                    try {
                        dataOutputStream = new DataOutputStream(new BufferedOutputStream(
                                openFileOutput(filename, MODE_PRIVATE)));
                        playlistStore.write(dataOutputStream);
                        playlistStore.state = Playlist.Store.State.FINISHED;
                    } catch (final IOException e) {
                        playlistStore.state = Playlist.Store.State.FAILED;
                        // Rethrown so that the finally block closes the stream first and the outer
                        // catch then turns the failure into ERROR_SAVING.
                        throw e;
                    } finally {
                        // flush and close can throw IOException too, which the outer catch also
                        // handles, so the SAVED broadcast is skipped.
                        if (dataOutputStream != null) {
                            dataOutputStream.flush();
                            dataOutputStream.close();
                        }
                    }

                    // Reached only once the write, flush and close have all succeeded.
                    setStatus(PlaylistStatus.SAVED);
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                    return;
                }
                return;
            } catch (final IOException e) { e.printStackTrace(); }
        }

        // Reached for a null playlist, a null or empty filename, or any IOException caught above.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus elsewhere sees the new
     * value as soon as this returns.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(FILE_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_STATUS, newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * Sends whatever status is current, so callers set the failing status before calling this.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * These helpers read the persisted status, which survives after the service stops.
     */
    static boolean isExpanding(final ContextWrapper cw) { return readStatus(cw) == PlaylistStatus.EXPANDING; }

    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = readStatus(cw);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() { super.onCreate(); }

    /**
     * A store being written for a save is left alone, so shutdown does not cancel a save; any
     * other pending or running store or expander is cancelled.
     */
    @Override
    public void onDestroy() {
        // Clean up
        if (status != PlaylistStatus.SAVING) {
            if (playlistStore != null && (playlistStore.state == Playlist.Store.State.PENDING
                    || playlistStore.state == Playlist.Store.State.RUNNING)) {
                playlistStore.state = Playlist.Store.State.CANCELLED;
            }
        }
        if (expander != null && (expander.state == Playlist.Expander.State.PENDING
                || expander.state == Playlist.Expander.State.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // Each branch sets a working status first, then sets a final status and broadcasts the
        // result.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before any work begins, so isLoadingOrExpanding reports true for the
                // whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day, that is 86,400,000 ms, when the extra is absent.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        TimeUnit.MILLISECONDS.convert(1, TimeUnit.DAYS));
                if (filename != null && !""
                        .equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any one of the three cancel signals takes priority over the load result, so
                    // a cancelled load is never reported as loaded.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) ||
                            (expander != null && expander.isCancelled())
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            // Broadcast that a playlist has been loaded successfully
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast goes out, so a receiver calling
                            // getLoadedPlaylist sees the new playlist.
                            setLoadedPlaylist(playlist);
                            broadcastIntent.putExtra(EXTRA_FILENAME,
                                    filename);
                            sendBroadcast(broadcastIntent);
                        }
                        else {
                            // No playlist could be loaded; broadcast the status that says why
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                            // loadPlaylist.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                }
                else {
                    // A missing or empty filename fails without touching the file system.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist expansion = null;

                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works from the same source playlist even if
                // the static field changes.
                final Playlist playlist = loadedPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;
                    // All four extras must name string-array resources, because each id is passed
                    // to getStringArray without a check.
                    final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // doSave is false for an empty filename; a null filename still passes this
                    // test and savePlaylist then reports ERROR_SAVING.
                    final boolean doSave = ! ""
                            .equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (!cancelled) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building, so a cancel arriving during the
                            // build can reach it.
                            expander = new Playlist.Expander(playlist.id,
                                    playlist.name);
                            final String[] files = resources.getStringArray(fileResId);
                            final String[] titles = resources.getStringArray(titleResId);
                            final String[] descriptions = resources.getStringArray(descriptionResId);
                            final String[] trackTypes = resources.getStringArray(trackTypeResId);
                            // Carry the source playlist's metadata over to the expansion
                            final Playlist.Expander activeExpander = expander;
                            activeExpander.version = playlist.version;
                            activeExpander.category = playlist.category;
                            activeExpander.subtitle = playlist.subtitle;
                            activeExpander.artwork = playlist.artwork;
                            // setResources returns the expander for chaining, and a null from
                            // build ends below as ERROR_EXPANDING.
                            expansion = activeExpander
                                    .setResources(files,
                                            titles,
                                            descriptions,
                                            trackTypes)
                                    .build();
                        }
                    }

                    // Checked after the build, so a cancel that arrives while building wins even
                    // if an expansion was produced.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else {
                        if (expansion != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Broadcast that a playlist has been expanded successfully
                            final Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expansion replaces the loaded playlist before the broadcast,
                            // just as a successful load does.
                            setLoadedPlaylist(expansion);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    expansion.id);
                            sendBroadcast(broadcastIntent);

                            // The status then moves from EXPANDED through SAVING to SAVED or
                            // ERROR_SAVING.
                            if (doSave) {
                                savePlaylist(expansion, filename);
                            }
                        }
                        else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
                else {
                    // Without a loaded playlist there is nothing to expand, so no playlist id is
                    // sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                final Playlist playlist = loadedPlaylist;
                // savePlaylist sets SAVING again after checking its inputs; a null loaded playlist
                // ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(playlist,
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
     * waiting in the queue behind the work it is meant to stop.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.Store.State.CANCELLED;
                }
                if (expander != null) { expander.cancel(); }
                stopSelf();
            }
        }

        // The superclass queues the intent for onHandleIntent, CANCEL included, and returns the
        // start mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
