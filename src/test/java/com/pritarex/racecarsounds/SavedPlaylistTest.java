/*
 * Checks the playlist manager service under Robolectric: how it loads, expands, saves and cancels
 * playlist jobs, and how the sound list screen reacts to them. Saved files are written straight
 * into the app's private files directory. Jobs are started as intents and run by StartApp.deliver.
 * Results are read back from four places: the manager's broadcasts, the status it keeps in shared
 * preferences, its loaded playlist, and the adapter behind the screen's recycler. Broadcasts pile
 * up over a whole test, so later checks match only the end of sent().
 */
package com.pritarex.racecarsounds;

import static com.pritarex.racecarsounds.Audio164795_PlaylistManager.*;
import static com.pritarex.racecarsounds.PlaylistStatus.*;
import static com.pritarex.racecarsounds.StartApp.app;
import static com.pritarex.racecarsounds.StartApp.deliver;
import static com.pritarex.racecarsounds.StartApp.launch;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SavedPlaylistTest {
    /**
     * The same name is passed as EXTRA_FILENAME by job(), so hand-written files and manager jobs
     * use one file.
     */
    static final String FILE = "Audio164795_playlist.json";
    /**
     * NOW is read once, when the class loads, so every saved timestamp is an offset from one fixed
     * instant; DAY is 24 × 3600 × 1000 ms.
     */
    static final long DAY = 86400000L, NOW = System.currentTimeMillis();

    static void write(String text) throws Exception {
        // Mode 0 is Context.MODE_PRIVATE, so each call replaces the whole file rather than
        // appending to it.
        try (OutputStream out = app().openFileOutput(FILE, 0)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /** A saved file of one sound, "Saved Sound", saved at the given time. */
    static void saved(long timestamp) throws Exception {
        // The JSON carries only a timestamp, a key and one asset item, with no shuffle or repeat
        // mode, so any modes shown after loading it come from somewhere else.
        write("{\"timestamp\":" + timestamp + ",\"key\":\"Audio164795/playlist_636701_548695_164795\","
                + "\"items\":[{\"uri\":\"pit_stop.wav\",\"title\":\"Saved Sound\",\"type\":\"asset\"}]}");
    }

    static Intent job(String action) {
        // An explicit intent, so it reaches the manager class whatever the action.
        return new Intent(action, null, app(), Audio164795_PlaylistManager.class).putExtra(EXTRA_FILENAME, FILE);
    }

    static void run(Intent intent) throws Exception {
        // Under Robolectric startService only queues the intent; deliver() is what hands it to the
        // manager and runs the main looper after it.
        app().startService(intent);
        deliver();
    }

    /** The manager's broadcasts so far: the last word of each action, with its status. */
    static String sent() {
        StringBuilder b = new StringBuilder();
        for (Intent i : shadowOf(app()).getBroadcastIntents()) {
            String a = i.getAction();
            if (a.contains("PlaylistManager.broadcast.")) {
                b.append(a.substring(a.lastIndexOf('.') + 1));
                b.append(i.hasExtra(EXTRA_STATUS) ? "(" + i.getStringExtra(EXTRA_STATUS) + ") " : " ");
            }
        }
        return b.toString();
    }

    static Playlist shown(Activity a) {
        RecyclerView list = a.findViewById(R.id.recycler);
        return ((PlaylistAdapter) list.getAdapter()).playlist;
    }

    static String titles(Playlist p) {
        StringBuilder b = new StringBuilder();
        for (AudioItem item : p.items) {
            b.append(item.title).append(';');
        }
        return b.toString();
    }

    static Menu menu(Activity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * The four titles the screen shows after expanding from resources, joined the way titles()
     * joins them, with a trailing ';'.
     */
    static final String SOUNDS = "Engine Start;Engine Rev;Fly By;Pit Stop;";

    static Playlist base() {
        // No tracks are set, so this playlist differs from the expanded one and can be told apart
        // by identity after a cancelled expand.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app());
        builder.key = "base";
        return builder.build();
    }

    @Test
    public void firstStartExpandsAndSaves() throws Exception {
        // No file exists yet, so the load finds nothing and the manager falls back to expanding,
        // then saves the result.
        Activity a = launch().get();
        assertEquals("PLAYLIST_NOT_LOADED(NOT_FOUND) PLAYLIST_EXPANDED PLAYLIST_SAVED ", sent());
        assertEquals(SOUNDS, titles(shown(a)));
        assertEquals(SAVED, readStatus(app()));
        assertTrue(new File(app().getFilesDir(), FILE).exists());
    }

    @Test
    public void laterStartLoadsFreshFileAndExpandsStaleOne() throws Exception {
        // The screen's own preferences hold the modes; the saved file has none, so the shuffle and
        // repeat checks below show these values reaching the loaded playlist.
        app().getSharedPreferences("com.pritarex.racecarsounds.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        // Saved 23 hours ago: fresh, so it is loaded rather than expanded.
        saved(NOW - DAY + 3600000);
        ActivityController<Audio164795> c = launch();
        assertEquals("PLAYLIST_LOADED PLAYLIST_SAVED ", sent());
        Playlist p = shown(c.get());
        assertEquals("Saved Sound;", titles(p));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, p.shuffleMode);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, p.repeatMode);

        // Destroying and delivering lets the save queued on leaving finish before the file is
        // replaced.
        c.pause().stop().destroy();
        deliver();
        // Saved 25 hours ago: stale, so the screen's age limit lies between 23 and 25 hours.
        saved(NOW - DAY - 3600000);
        Activity a = launch().get();
        assertTrue(sent().endsWith("PLAYLIST_NOT_LOADED(STALE) PLAYLIST_EXPANDED PLAYLIST_SAVED "));
        assertEquals(SOUNDS, titles(shown(a)));
    }

    @Test
    public void refreshExpandsAgainWithProgressInPlaceOfTheItem() throws Exception {
        saved(NOW);
        Activity a = launch().get();
        assertEquals("Saved Sound;", titles(shown(a)));
        Menu menu = menu(a);
        MenuItem refresh = menu.findItem(R.id.refresh);
        // The refresh item carries an action view only while an expand is pending.
        assertNull(refresh.getActionView());
        menu.performIdentifierAction(R.id.refresh, 0);
        // The job is only queued at this point, so the progress view stays until deliver() runs
        // it.
        assertNotNull(refresh.getActionView());
        deliver();
        assertNull(refresh.getActionView());
        assertEquals(SOUNDS, titles(shown(a)));
        assertTrue(sent().endsWith("PLAYLIST_EXPANDED PLAYLIST_SAVED "));
    }

    @Test
    public void leavingSavesAndComingBackReloadsByStatus() throws Exception {
        ActivityController<Audio164795> c = launch();
        File file = new File(app().getFilesDir(), FILE);
        // Removed, so the file's reappearance proves that leaving the screen saved it.
        assertTrue(file.delete());
        c.pause().stop();
        deliver();
        assertTrue(file.exists());
        // A one-sound file, so the list shown on return tells whether it came from this file.
        saved(NOW);
        c.restart().resume();
        deliver();
        assertEquals("Saved Sound;", titles(shown(c.get())));

        c.pause().stop();
        deliver();
        // With the stored status forced to EXPANDED, the return shows the four expanded sounds
        // instead of the one-sound file.
        app().getSharedPreferences(FILE_PREFS_NAME, 0).edit().putString(PREF_STATUS, "EXPANDED").commit();
        c.restart().resume();
        deliver();
        assertEquals(SOUNDS, titles(shown(c.get())));
    }

    @Test
    public void cancelAndErrorsEndJobsWithTheirStatus() throws Exception {
        // Unparseable content ends the load with ERROR_LOADING and leads to an expand instead.
        write("not a playlist");
        Activity a = launch().get();
        assertTrue(sent().startsWith("PLAYLIST_NOT_LOADED(ERROR_LOADING) PLAYLIST_EXPANDED"));
        assertEquals(SOUNDS, titles(shown(a)));

        // A manager built directly, whose onHandleIntent runs each job at once on this thread
        // instead of through deliver().
        Audio164795_PlaylistManager m = Robolectric.buildIntentService(Audio164795_PlaylistManager.class).create().get();
        // A single cancel makes both of the following jobs end cancelled.
        m.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);
        setLoadedPlaylist(null);
        m.onHandleIntent(job(ACTION_LOAD));
        assertEquals(CANCELLED_LOADING, readStatus(app()));
        // A cancelled load leaves no playlist behind.
        assertNull(getLoadedPlaylist());
        Playlist base = base();
        setLoadedPlaylist(base);
        m.onHandleIntent(job(ACTION_EXPAND));
        assertEquals(CANCELLED_EXPANDING, readStatus(app()));
        // A cancelled expand keeps the very same loaded playlist instance.
        assertSame(base, getLoadedPlaylist());

        // Saving with no file name ends in ERROR_SAVING.
        run(job(ACTION_SAVE).putExtra(EXTRA_FILENAME, (String) null));
        assertEquals(ERROR_SAVING, readStatus(app()));
        setLoadedPlaylist(null);
        // Saving with no loaded playlist also ends in ERROR_SAVING.
        run(job(ACTION_SAVE));
        assertEquals(ERROR_SAVING, readStatus(app()));
        // Each failed or cancelled job is broadcast as ERROR, with its status attached.
        assertTrue(sent().endsWith(" ERROR(CANCELLED_LOADING) ERROR(CANCELLED_EXPANDING) ERROR(ERROR_SAVING) ERROR(ERROR_SAVING) "));
    }

    @Test
    public void ageCheck() throws Exception {
        // Each pair is {saved timestamp, max age}, where a negative age means the extra is left
        // off. Expected results, in order: 1 min old is loaded; 25 h old is stale; 1 h in the
        // future is stale; 10 days with age 0 is loaded, so 0 lifts the limit; 25 h with no extra
        // is stale; 23 h with no extra is loaded.
        long[][] cases = {{NOW - 60000, DAY}, {NOW - DAY - 3600000, DAY}, {NOW + 3600000, DAY},
                {NOW - 10 * DAY, 0}, {NOW - DAY - 3600000, -1}, {NOW - DAY + 3600000, -1}};
        for (long[] c : cases) {
            saved(c[0]);
            Intent load = job(ACTION_LOAD);
            run(c[1] < 0 ? load : load.putExtra(EXTRA_MAX_AGE_MILLISECS, c[1]));
        }
        assertEquals("PLAYLIST_LOADED PLAYLIST_NOT_LOADED(STALE) PLAYLIST_NOT_LOADED(STALE) PLAYLIST_LOADED "
                + "PLAYLIST_NOT_LOADED(STALE) PLAYLIST_LOADED ", sent());
        // The last case, a fresh load, decides the final status and the loaded playlist.
        assertEquals(FRESH, readStatus(app()));
        assertEquals("Saved Sound;", titles(getLoadedPlaylist()));
    }

    @Test
    public void statusFlowIsStoredAndGatesTheScreen() throws Exception {
        SharedPreferences prefs = app().getSharedPreferences(FILE_PREFS_NAME, 0);
        StringBuilder flow = new StringBuilder();
        // Records every status value written to the manager's preferences, in order.
        SharedPreferences.OnSharedPreferenceChangeListener listener = (p, k) -> flow.append(p.getString(k, "")).append(' ');
        prefs.registerOnSharedPreferenceChangeListener(listener);
        assertEquals(UNKNOWN, readStatus(app()));
        ActivityController<Audio164795> c = launch();

        // Rebuilt while the manager expands, the screen starts no second job and shows the progress until the result.
        prefs.edit().putString(PREF_STATUS, "EXPANDING").commit();
        c.recreate();
        // Drains the queued services; none may be the manager, so the rebuilt screen queued no job
        // of its own.
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            assertNotEquals(Audio164795_PlaylistManager.class.getName(), i.getComponent().getClassName());
        }
        deliver();
        MenuItem refresh = menu(c.get()).findItem(R.id.refresh);
        // The stored EXPANDING status alone makes the rebuilt screen show progress.
        assertNotNull(refresh.getActionView());
        // Runs the expand the stored status speaks of, with the resource arrays and the
        // save-after-expand flag, so the screen gets its result.
        run(job(ACTION_EXPAND).putExtra(EXTRA_FILES_RES_ID, R.array.Audio164795_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio164795_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio164795_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio164795_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));
        assertNull(refresh.getActionView());
        assertEquals(SOUNDS, titles(shown(c.get())));
        // The first half is the launch's path from a missing file to a saved expansion. The second
        // half follows the status the test wrote and the job just run.
        assertEquals("LOADING NOT_FOUND EXPANDING EXPANDED SAVING SAVED EXPANDING EXPANDED SAVING SAVED ", flow.toString());
    }

    @Test
    public void jsonRoundTrip() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app());
        builder.key = "k";
        builder.className = "C";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.sourceType = Playlist.PlaylistBuilder.BuilderSourceType.RESOURCES;
        builder.defaultShuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.defaultRepeatMode = Playlist.RepeatMode.ONE_TRACK;
        // The title has a quote and a non-ASCII letter and the second description a newline, to
        // exercise escaping. The descriptions array is one entry short.
        builder.setTracks(new String[] {"a.wav", "b.wav", "http://x/c.mp3"}, new String[] {"Café \"1\"", "B", "C"},
                new String[] {"d1", "d2\nnext"}, new String[] {"asset", "asset", "stream"});
        Playlist p = builder.build();
        p.id = "id";
        p.name = "n";
        p.title = "t";
        p.folder = "f";
        p.version = 7;
        p.category = "cat";
        p.subtitle = "sub";
        p.artwork = "art";
        // Index 2 is the stream track, the last of three.
        p.setCurrentIndex(2);
        p.playbackState = AudioService.PlaybackState.Paused;
        p.items.get(1).artist = "ar";
        p.items.get(1).album = "al";
        p.items.get(1).year = "1999";
        p.shuffledItems = new java.util.ArrayList<>(Arrays.asList(2, 0, 1));
        Playlist.Store out = new Playlist.Store(p);
        try (DataOutputStream stream = new DataOutputStream(app().openFileOutput(FILE, 0))) {
            out.write(stream);
        }
        Playlist.Store in = new Playlist.Store();
        in.load(app(), FILE);
        // The timestamp is set when the Store is built and must survive the file.
        assertEquals(out.timestamp, in.timestamp);
        Playlist q = new Playlist(in, app());
        // All fields are compared as one list, so a failure shows every mismatch at once. The
        // final entry checks that item 0's artist, never set, comes back as null.
        assertEquals(Arrays.asList("k", "id", "n", "t", "C", "f", 7, "cat", "sub", "art", Playlist.PlaylistSource.AUTOMATIC,
                        Playlist.ShuffleMode.SHUFFLE, Playlist.RepeatMode.ONE_TRACK, AudioService.PlaybackState.Paused, 2, p.items,
                        p.shuffledItems, "ar", "al", "1999", null),
                Arrays.asList(q.key, q.id, q.name, q.title, q.className, q.folder, q.version, q.category, q.subtitle, q.artwork,
                        q.source, q.shuffleMode, q.repeatMode, q.playbackState, q.getCurrentIndex(), q.items, q.shuffledItems,
                        q.items.get(1).artist, q.items.get(1).album, q.items.get(1).year, q.items.get(0).artist));
    }
}
