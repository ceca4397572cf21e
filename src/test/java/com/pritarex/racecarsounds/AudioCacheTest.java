/*
 * Drives the app's audio cache through the sound list's long-press menu, against an HTTP server
 * that each test starts on loopback. setUp writes a playlist whose five entries are the URLs of
 * PATHS, and the tests take row n of the list to be track n. Each test launches the activity and
 * picks menu items through choose. It runs what was started with StartApp.deliver, then reads
 * statuses, files and broadcasts back from the cache and audio services kept in StartApp.services.
 * The last test works on AudioCacheMap directly, with no UI.
 */
package com.pritarex.racecarsounds;

import static com.pritarex.racecarsounds.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The audio cache's jobs from the track's context menu, against a server of the test's own on
 * loopback: download, download and play, cancel, errors, delete, the cache file across starts,
 * and the menu's playback items.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class AudioCacheTest {
    /**
     * The whole body of every audio path, sent once. A finished download must hold exactly these
     * bytes, which the first test checks byte for byte.
     */
    private static final byte[] TONE = "RIFF-a-short-tone".getBytes(StandardCharsets.UTF_8);
    /**
     * The index is the track number used by uri() and the row given to choose. Tracks 0 and 1
     * share a file name in different folders, 2 arrives slowly, 3 is sent as HTML and 4 gets
     * status 500.
     */
    private static final String[] PATHS = {"a/tone.wav", "b/tone.wav", "slow.wav", "page.html", "fail.wav"};
    /**
     * Runs the server's handlers, so a slow.wav response still in progress does not hold up other
     * requests; tearDown interrupts it.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    /**
     * Volatile because the server thread writes it and the test thread reads it. It is set to null
     * before the offline download, so that a null afterwards shows no request reached the server.
     */
    private volatile String accept;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system choose a free port, which base then reads back; a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            accept = ex.getRequestHeaders().getFirst("Accept");
            // HTML goes out as "Text/HTML; charset=UTF-8", yet the test expects the error to say
            // text/html, so the cache's check must see past case and parameters.
            ex.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "Text/HTML; charset=UTF-8" : "audio/wav");
            // A length of 0 sends the body chunked, with no length known up front; /fail still
            // sends a body after its 500.
            ex.sendResponseHeaders(path.startsWith("/fail") ? 500 : 200, 0);
            try (OutputStream out = ex.getResponseBody()) {
                // slow.wav writes TONE 200 times and sleeps 50 ms after every write but the last:
                // 199 × 50 ms, nearly 10 s, long enough to cancel partway. Every other path writes
                // once with no pause.
                for (int i = path.startsWith("/slow") ? 200 : 1; i > 0; i--) {
                    out.write(TONE);
                    out.flush();
                    Thread.sleep(i > 1 ? 50 : 0);
                }
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        // Each entry is a "file" item titled with its own path, in PATHS order.
        JSONArray items = new JSONArray();
        for (String path : PATHS) {
            items.put(new JSONObject().put("uri", base + path).put("title", path).put("description", "").put("type", "file"));
        }
        String key = "Audio164795/playlist_636701_548695_164795";
        JSONObject json = new JSONObject().put("timestamp", System.currentTimeMillis()).put("key", key).put("id", key).put("items", items);
        // The playlist is written to the app's private files under the sound list's name before
        // any test launches the activity.
        try (FileOutputStream out = StartApp.app().openFileOutput("Audio164795_playlist.json", 0)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        // stop(0) closes at once without waiting for open exchanges. shutdownNow interrupts a
        // handler still sleeping in the slow.wav loop, and its catch ends it.
        server.stop(0);
        pool.shutdownNow();
    }

    private String uri(int track) {
        return base + PATHS[track];
    }

    private static AudioCacheService cache() {
        return (AudioCacheService) StartApp.services.get(AudioCacheService.class);
    }

    private static AudioService audio() {
        return (AudioService) StartApp.services.get(AudioService.class);
    }

    /**
     * Long-presses the track's row and picks the menu item with that title, if offered.
     */
    private static boolean choose(Activity activity, int row, int title) {
        // Each call long-presses the row again and takes the newest dialog, so an earlier dialog
        // never answers.
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.getChildAt(row).performLongClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by title text against the string resource, because the dialog
            // lists MenuItems.
            if (activity.getString(title).equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                shadowOf(dialog).clickOnItem(i);
                return true;
            }
        }
        // When the item is not offered, the dialog is closed so that it does not linger behind the
        // next long press.
        dialog.dismiss();
        return false;
    }

    private static void startCache(String action, String filename) throws Exception {
        Application app = StartApp.app();
        // Starts the cache service by hand, with an action and a file name.
        app.startService(new Intent(action, null, app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
        StartApp.deliver();
    }

    @Test
    public void downloadFromTheMenuThenDownloadAndPlay() throws Exception {
        Activity activity = StartApp.launch().get();
        List<String> heard = new ArrayList<>();
        // Each status is recorded as the path after base plus the status, so the list below is the
        // full order of changes.
        cache().setListener((f, status) -> heard.add(f.substring(base.length()) + " " + status));
        assertTrue(choose(activity, 0, R.string.audio_context_menu_download));
        StartApp.deliver();
        assertEquals(Arrays.asList("a/tone.wav QUEUED", "a/tone.wav DOWNLOADING", "a/tone.wav DOWNLOADED"), heard);
        assertTrue(cache().isDownloaded(uri(0)));
        assertArrayEquals(TONE, Files.readAllBytes(new File(cache().getFilePath(uri(0))).toPath()));
        // The request asked for audio of any kind.
        assertEquals("audio/*", accept);

        // This track is downloaded first and then played from the local file, so nothing is
        // streamed.
        assertTrue(choose(activity, 1, R.string.audio_context_menu_download_and_play));
        StartApp.deliver();
        assertTrue(new File(cache().getFilePath(uri(1))).exists());
        assertEquals(uri(1), audio().getCurrentItem().uri);
        assertTrue(audio().isPlaying());
        assertFalse(audio().isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndRefusedOrFailedOnesEndInError() throws Exception {
        Activity activity = StartApp.launch().get();
        String slow = uri(2);
        assertTrue(choose(activity, 2, R.string.audio_context_menu_download));
        // Lets the menu's startService reach the queue. The downloader's intent is then taken off
        // and run on its own thread, so the test can act while the download is still going.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = shadowOf(StartApp.app()).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, download).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(download));
        worker.start();
        File temp = new File(cache().getTempPath(slow));
        // Waits up to 5 s, 20 ms at a time, until the status is DOWNLOADING and the temp file
        // exists. The main looper is idled each round so that anything posted to it runs.
        for (long end = System.currentTimeMillis() + 5000; (cache().getStatus(slow) != DOWNLOADING || !temp.exists())
                && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(temp.exists());
        assertTrue(choose(activity, 2, R.string.audio_context_menu_cancel_download));
        // The cancel reaches the running downloader instance as a second start command with start
        // id 2. The worker must then finish within 5 s.
        downloader.onStartCommand(shadowOf(StartApp.app()).getNextStartedService(), 0, 2);
        worker.join(5000);
        assertFalse(worker.isAlive());
        // The service was built by hand, so it is also destroyed by hand.
        downloader.onDestroy();
        StartApp.deliver();
        // A cancelled download leaves neither the final file nor the temp file.
        assertEquals(CANCELLED, cache().getStatus(slow));
        assertFalse(new File(cache().getFilePath(slow)).exists());
        assertFalse(temp.exists());

        // Two downloads are queued back to back and both run on the next deliver.
        assertTrue(choose(activity, 3, R.string.audio_context_menu_download));
        assertTrue(choose(activity, 4, R.string.audio_context_menu_download));
        StartApp.deliver();
        Map<String, String> errors = new HashMap<>();
        // Error messages are collected by file URL from every ERROR broadcast sent so far.
        for (Intent sent : shadowOf(StartApp.app()).getBroadcastIntents()) {
            if ("com.pritarex.racecarsounds.AudioCache.broadcast.ERROR".equals(sent.getAction())) {
                errors.put(sent.getStringExtra(AudioCacheService.EXTRA_FILE), sent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
            }
        }
        assertEquals(ERROR, cache().getStatus(uri(3)));
        assertEquals("The server sent text/html, not audio", errors.get(uri(3)));
        assertEquals(ERROR, cache().getStatus(uri(4)));
        assertEquals("500 Internal Server Error", errors.get(uri(4)));
        assertFalse(new File(cache().getFilePath(uri(3))).exists());
        assertFalse(new File(cache().getFilePath(uri(4))).exists());

        // With no active network the download is refused up front: the status stays NONE and
        // accept stays null.
        ConnectivityManager connectivity = (ConnectivityManager) StartApp.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        accept = null;
        assertTrue(choose(activity, 0, R.string.audio_context_menu_download));
        StartApp.deliver();
        assertEquals(NONE, cache().getStatus(uri(0)));
        assertNull(accept);
    }

    @Test
    public void deleteRemovesTheDownloadAndTheTrackIsReadyAgain() throws Exception {
        Activity activity = StartApp.launch().get();
        choose(activity, 0, R.string.audio_context_menu_download);
        StartApp.deliver();
        File file = new File(cache().getFilePath(uri(0)));
        assertTrue(file.exists());
        assertTrue(choose(activity, 0, R.string.audio_context_menu_delete_download));
        StartApp.deliver();
        assertFalse(file.exists());
        assertEquals(READY, cache().getStatus(uri(0)));
        assertFalse(cache().isDownloaded(uri(0)));
    }

    @Test
    public void theCacheIsSavedAndLoadedAcrossStartsAndByName() throws Exception {
        ActivityController<Activity> first = StartApp.launch();
        // The first run downloads track 0 and saves the cache under named.dat. Closing the
        // activity and the cache service must then write the default Audio164795_cache.dat.
        choose(first.get(), 0, R.string.audio_context_menu_download);
        StartApp.deliver();
        startCache(AudioCacheService.ACTION_SAVE_CACHE, "named.dat");
        first.pause().stop().destroy();
        cache().onDestroy();
        StartApp.deliver();
        assertTrue(StartApp.app().getFileStreamPath("Audio164795_cache.dat").exists());

        // The second launch reads track 0's DOWNLOADED status back from that file.
        Activity activity = StartApp.<Activity>launch().get();
        assertEquals(DOWNLOADED, cache().getStatus(uri(0)));
        assertTrue(cache().isDownloaded(uri(0)));
        List<CacheItem.Status> heard = new ArrayList<>();
        cache().setListener((f, status) -> heard.add(status));
        assertTrue(choose(activity, 0, R.string.audio_context_menu_delete_download));
        StartApp.deliver();
        // Deleting the reloaded download is heard as just one change, to READY.
        assertEquals(Arrays.asList(READY), heard);

        // A load asked for while a save runs waits for the save to end.
        cache().onStartCommand(new Intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "after.dat"), 0, 1);
        cache().onStartCommand(new Intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "named.dat"), 0, 1);
        // The save handed its work on as exactly one started service, and the load queued none of
        // its own while the save was pending.
        Intent save = shadowOf(StartApp.app()).getNextStartedService();
        assertNull(shadowOf(StartApp.app()).peekNextStartedService());
        StartApp.app().startService(save);
        StartApp.deliver();
        // Loading named.dat brings back the DOWNLOADED status it was saved with, even though the
        // track was deleted since.
        assertEquals(DOWNLOADED, cache().getStatus(uri(0)));
        // A file that is not a cache fails to load and leaves the current statuses as they were.
        try (FileOutputStream out = StartApp.app().openFileOutput("bad.dat", 0)) {
            out.write("not a cache".getBytes(StandardCharsets.UTF_8));
        }
        startCache(AudioCacheService.ACTION_LOAD_CACHE, "bad.dat");
        assertEquals(DOWNLOADED, cache().getStatus(uri(0)));
    }

    @Test
    public void theMenuPausesStopsAndRestartsThePlayingTrack() throws Exception {
        Activity activity = StartApp.launch().get();
        assertTrue(choose(activity, 0, R.string.audio_context_menu_play));
        StartApp.deliver();
        // One second on the main looper moves the position to at least 1000 ms, so the jump back
        // below 1000 can be seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        StartApp.deliver();
        assertTrue(audio().getPosition() >= 1000);
        assertTrue(choose(activity, 0, R.string.audio_context_menu_play_from_start));
        StartApp.deliver();
        assertTrue(audio().isPlaying());
        assertTrue(audio().getPosition() < 1000);
        assertTrue(choose(activity, 0, R.string.audio_context_menu_pause));
        StartApp.deliver();
        assertTrue(audio().isPaused());
        assertTrue(choose(activity, 0, R.string.audio_context_menu_stop));
        StartApp.deliver();
        // Stop leaves the player idle but keeps the track as the current item.
        assertTrue(audio().isIdle());
        assertEquals(uri(0), audio().getCurrentItem().uri);
    }

    @Test
    public void statusChangesAreHeardOncePathsComeFromTheUri() throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        List<CacheItem.Status> heard = new ArrayList<>();
        map.setListener((f, status) -> heard.add(status));
        // A second READY, whether through setStatus or setItemStatus, is not heard; only real
        // changes are.
        map.setStatus("u", READY);
        map.setStatus("u", READY);
        map.setItemStatus("u", 5, READY);
        map.setStatus("u", QUEUED);
        assertEquals(Arrays.asList(READY, QUEUED), heard);

        // A fresh map gives the same path for uri(0), so the path comes from the URI alone. Tracks
        // 0 and 1 share a file name yet get different paths; the temp file sits in the same folder
        // as the final file, and that folder is the cache folder.
        File a = new File(map.createFilePath(uri(0)));
        assertEquals(a, new File(new AudioCacheMap().getFilePath(uri(0))));
        assertNotEquals(a, new File(map.createFilePath(uri(1))));
        File temp = new File(map.getTempPath(uri(0)));
        assertNotEquals(a, temp);
        assertEquals(a.getParent(), temp.getParent());
        assertEquals(new File(map.getCachePath()), a.getParentFile());
    }
}
