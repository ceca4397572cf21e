/*
 * Robolectric tests for the menu that a long press on a playlist row opens in Audio164795. The
 * menu covers track info, setting a ringtone, notification or alarm sound, and sharing. Before
 * each test, storage() mounts external storage and grants write permission; then launch or
 * launchWith starts the activity, which every other helper reads. press and choose open the menu
 * and click an item, and answer confirms or refuses the prompt that follows. Each test calls
 * StartApp.deliver before checking the dialogs, toasts, MediaStore rows and broadcasts the item
 * produced.
 */
package com.pritarex.racecarsounds;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static android.media.RingtoneManager.TYPE_ALARM;
import static android.media.RingtoneManager.TYPE_NOTIFICATION;
import static android.media.RingtoneManager.TYPE_RINGTONE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * The track context menu from a long press on a row of the started app: track info, ringtone /
 * notification / alarm sound and share.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackMenuTest {
    /** The screen's managed dialog ids (DIALOG_TRACK_INFO, DIALOG_GETTING_TRACK_INFO). */
    private static final int INFO = 2, GETTING_INFO = 3;
    /**
     * The shadow of this application records granted permissions, broadcasts and started
     * activities and services, and holds the private files the tests check or write.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set only by launch, so a test must launch before using press, choose, answer, dialog or
     * permissionResult, or those helpers dereference null.
     */
    private Audio164795 activity;

    @Before
    public void storage() {
        // Runs before every test, so the sound items reach their copy path by default; tests that
        // need otherwise change the state after launching.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
    }

    private void launch() throws Exception {
        activity = StartApp.<Audio164795>launch().get();
    }

    /** Saves a playlist of these JSON items where the app keeps its list, then starts the app. */
    private void launchWith(String... items) throws Exception {
        // Joins the items with commas inside the items array, so launchWith("{a}", "{b}") saves
        // items [{a},{b}] and no arguments save an empty list.
        String json = "{'timestamp':" + System.currentTimeMillis() + ",'key':'k','items':[" + String.join(",", items) + "]}";
        // Mode 0 is the private mode, which replaces any earlier list in the app's own files
        // directory.
        try (FileOutputStream out = app.openFileOutput("Audio164795_playlist.json", 0)) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // The file is written first so the activity finds this list when it starts.
        launch();
    }

    private AlertDialog press(int row) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // performLongClick returns true only if a listener handled the press, so the assert fails
        // for a row without the menu.
        assertTrue(list.getChildAt(row).performLongClick());
        // The long press opens the menu as the newest AlertDialog, which callers then read or
        // click.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** The menu's item with that title, or -1. */
    private int find(AlertDialog menu, int title) {
        Adapter items = shadowOf(menu).getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            // Matches by resolved string rather than position, so items may be reordered or left
            // out; an absent title gives -1, as noTelephonyForRingtone expects.
            if (items.getItem(i).toString().equals(activity.getString(title))) {
                return i;
            }
        }
        return -1;
    }

    private void choose(int row, int title) {
        AlertDialog menu = press(row);
        shadowOf(menu).clickOnItem(find(menu, title));
    }

    /** Checks the message of the newest dialog and presses one of its buttons. */
    private void answer(int message, int button) {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The last entry of getShownDialogs is the prompt most recently opened by the menu item.
        Dialog dialog = shown.get(shown.size() - 1);
        assertEquals(activity.getString(message), text(dialog, android.R.id.message));
        ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        // Idling the main looper runs what the button click posted, such as starting the settings
        // screen or requesting the permission, before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog(int id) {
        // Returns null once the activity has removed that managed dialog, which is how tests check
        // that the progress or info dialog is gone.
        return shadowOf(activity).getDialogById(id);
    }

    /** The text of a shown view, or null for a hidden one. */
    private static String text(Dialog dialog, int id) {
        View view = dialog.findViewById(id);
        // A hidden view gives null, for example shoutcast_text for a bundled asset in trackInfo.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private void setCanWriteSettings(boolean can) {
        // MODE_ERRORED refuses the write-settings app op and MODE_ALLOWED grants it, which decides
        // whether the activity asks for the settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), can ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Answers the storage permission request with that code as the user does. */
    private void permissionResult(int code, int result) {
        // The request code tells which item asked: 2 for the notification sound and 3 for the
        // alarm sound in these tests.
        assertEquals(code, shadowOf(activity).getLastRequestedPermission().requestCode);
        if (result == PERMISSION_GRANTED) {
            // The shadow is granted first, so any later permission check by the activity agrees
            // with the result being delivered.
            shadowOf(app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        }
        activity.onRequestPermissionsResult(code, new String[]{WRITE_EXTERNAL_STORAGE}, new int[]{result});
    }

    /** What SetRingtoneService broadcast. */
    private Intent ringtoneResult() {
        // Takes the first broadcast with this action prefix; get() throws if the service broadcast
        // nothing.
        return shadowOf(app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().startsWith("com.pritarex.racecarsounds.SetRingtoneService.")).findFirst().get();
    }

    /** Delivers SetRingtoneService and checks that Engine Start became the default sound of that type. */
    private void assertSoundSet(int type, String folder, String flag) throws Exception {
        StartApp.deliver();
        // The default URI for the type leads to the MediaStore row of the copy, read with its
        // path, title and the type's flag column.
        try (Cursor row = app.getContentResolver().query(RingtoneManager.getActualDefaultRingtoneUri(app, type),
                new String[]{"_data", "title", flag}, null, null, null)) {
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copy must sit in the standard folder for the type, for example Ringtones for
            // TYPE_RINGTONE.
            assertEquals(folder, copy.getParentFile().getName());
            assertEquals("Engine Start", row.getString(1));
            assertEquals(1, row.getInt(2));
            ByteArrayOutputStream asset = new ByteArrayOutputStream();
            try (InputStream in = app.getAssets().open("engine_start.wav")) {
                // Reads the bundled asset one byte at a time so the copy on disk can be compared
                // with it byte for byte.
                for (int b; (b = in.read()) != -1; ) {
                    asset.write(b);
                }
            }
            assertArrayEquals(asset.toByteArray(), Files.readAllBytes(copy.toPath()));
        }
        assertEquals(SetRingtoneService.RINGTONE_SET, ringtoneResult().getAction());
        // The broadcast carries the type that was set, and -1 fails the check if the extra is
        // missing.
        assertEquals(type, ringtoneResult().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    @Test
    public void trackInfo() throws Exception {
        launch();
        choose(0, R.string.audio_context_menu_track_info);
        // The progress dialog is shown as soon as the item is chosen and before the info arrives.
        assertTrue(dialog(GETTING_INFO) instanceof ProgressDialog && dialog(GETTING_INFO).isShowing());
        StartApp.deliver();
        // After delivery the progress dialog has been removed, not just hidden.
        assertNull(dialog(GETTING_INFO));
        assertTrue(dialog(INFO).isShowing());
        assertEquals("Engine Start", text(dialog(INFO), R.id.title_text));
        assertEquals("A race engine firing up.", text(dialog(INFO), R.id.description_text));
        assertNull(text(dialog(INFO), R.id.shoutcast_text));
    }

    @Test
    public void ringtoneAfterWriteSettingsScreen() throws Exception {
        launch();
        setCanWriteSettings(false);
        choose(0, R.string.audio_context_menu_ringtone);
        answer(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        // Peek reads the intent without taking it, so the following get can still check request
        // code 50.
        Intent settings = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.pritarex.racecarsounds", settings.getDataString());
        assertEquals(50, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        setCanWriteSettings(true);
        // The result code passed is 0, yet the sound is set, because write settings is now
        // allowed; the app op mode decides, not the result code.
        shadowOf(activity).receiveResult(settings, 0, null);
        assertSoundSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "is_ringtone");
    }

    @Test
    public void notificationSoundAfterRationale() throws Exception {
        launch();
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Denied permission plus a rationale makes the activity explain first; the user's yes then
        // sends request code 2.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(R.string.file_save_permission_request, BUTTON_POSITIVE);
        permissionResult(2, PERMISSION_GRANTED);
        assertSoundSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "is_notification");
    }

    @Test
    public void alarmSoundAfterPermissionRequest() throws Exception {
        launch();
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        // Without a rationale the permission request goes out straight away with code 3.
        choose(0, R.string.audio_context_menu_alarm_sound);
        permissionResult(3, PERMISSION_GRANTED);
        assertSoundSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "is_alarm");
    }

    @Test
    public void share() throws Exception {
        launch();
        AlertDialog menu = press(1);
        // The menu title is the title of the pressed track; row 1 of the default list is Engine
        // Rev.
        assertEquals("Engine Rev", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(find(menu, R.string.audio_context_menu_share));
        Intent send = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Engine Rev", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void noExternalStorage() throws Exception {
        launch();
        // Removed only after launch, so the start is normal and just the menu action sees no
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(0, R.string.audio_context_menu_notification_sound);
        assertEquals("No storage to save the notification sound to", ShadowToast.getTextOfLatestToast());
        // The check fails before any service is started.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void liveStream() throws Exception {
        launchWith("{'uri':'http://127.0.0.1:9/live','title':'Radio','type':'stream'}");
        // A stream row is turned away for a sound with a toast, before storage or permissions come
        // into play.
        choose(0, R.string.audio_context_menu_alarm_sound);
        assertEquals("A live stream cannot be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void noTelephonyForRingtone() throws Exception {
        launch();
        AlertDialog menu = press(0);
        // The phone type changes after the menu was built, so the ringtone item is still listed
        // and clicking it gives the wifi toast.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        shadowOf(menu).clickOnItem(find(menu, R.string.audio_context_menu_ringtone));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).peekNextStartedService());
        // A menu built after the change leaves the ringtone item out.
        assertEquals(-1, find(press(0), R.string.audio_context_menu_ringtone));
    }

    @Test
    public void unreadableAsset() throws Exception {
        // An asset type whose file is not among the app's assets.
        launchWith("{'uri':'missing.wav','title':'Gone','type':'asset'}");
        choose(0, R.string.audio_context_menu_track_info);
        StartApp.deliver();
        assertEquals("Could not read missing.wav", ShadowToast.getTextOfLatestToast());
        // A failed read shows a toast and leaves neither the progress dialog nor the info dialog.
        assertNull(dialog(GETTING_INFO));
        assertNull(dialog(INFO));
        choose(0, R.string.audio_context_menu_notification_sound);
        StartApp.deliver();
        // For the sound the service broadcasts ERROR and inserts no MediaStore row.
        assertEquals(SetRingtoneService.ERROR, ringtoneResult().getAction());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void streamInfoFromServer() throws Exception {
        // Port 0 lets the system pick a free loopback port, read back below to build the stream
        // URI.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // Held in an array so the handler lambda sees the change to 500 later on.
        int[] status = {200};
        List<String> asked = new ArrayList<>();
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
            // The comma-separated fields map, by the assertions, to listeners 3, status 1
            // (Online), peak 5, maximum 100, unique 2 and bit rate 128; the rest, commas included,
            // is the song title.
            byte[] page = "<html><body>3,1,5,100,2,128,Band - Song, Live</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status[0], page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            String live = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
            launchWith("{'uri':'" + live + "','title':'Radio','type':'stream'}");
            choose(0, R.string.audio_context_menu_track_info);
            StartApp.deliver();
            // The song title is added below the stream's own title after a blank line.
            assertEquals("Radio\n\nBand - Song, Live", text(dialog(INFO), R.id.title_text));
            assertEquals("Online\nListeners: 3 (2 unique)\nPeak listeners: 5\nMaximum listeners: 100\nBit rate: 128 kbit/s",
                    text(dialog(INFO), R.id.shoutcast_text));
            status[0] = 500;
            StreamStats[] failed = new StreamStats[1];
            // With status 500 the fetch fails and the callback gets the shared empty stats.
            new StreamInfoTask(stats -> failed[0] = stats).execute(live);
            StartApp.deliver();
            assertSame(StreamStats.empty(), failed[0]);
            // Both fetches asked for /7.html on the stream's host, not its /live path, and sent
            // User-Agent Mozilla/5.0.
            assertEquals("[/7.html Mozilla/5.0, /7.html Mozilla/5.0]", asked.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void statsParseRejectsGarbage() {
        // Rejected pages: empty, not numeric, only six fields, and a non-number in a numeric
        // field; each must give the same empty instance.
        for (String page : new String[]{"", "<html><body>Not found</body></html>", "3,1,5,100,2,128", "3,1,x,100,2,128,Song"}) {
            assertSame(page, StreamStats.empty(), StreamStats.parse(page));
        }
    }

    @Test
    public void shareLabelFormat() throws Exception {
        // Each label is the title followed by whichever of artist, album and year exist, in
        // brackets and separated by commas. A file row also gets its URI, and a row without a
        // title is labelled by its URI alone.
        launchWith("{'uri':'a.wav','title':'T','type':'asset','artist':'A','album':'B','year':'1999'}",
                "{'uri':'a.wav','title':'T','type':'asset','album':'B','year':'1999'}",
                "{'uri':'a.wav','title':'T','type':'asset','year':'1999'}",
                "{'uri':'http://127.0.0.1/t.mp3','title':'T','type':'file','artist':'A','year':'1999'}",
                "{'uri':'http://127.0.0.1/u.mp3','type':'file'}");
        String[] labels = {"T (A, B, 1999)", "T (B, 1999)", "T (1999)", "T (A, 1999) http://127.0.0.1/t.mp3",
                "http://127.0.0.1/u.mp3"};
        for (int row = 0; row < labels.length; row++) {
            choose(row, R.string.audio_context_menu_share);
            // getNextStartedActivity takes the intent off the queue, so each pass reads the share
            // of its own row.
            assertEquals("Listening to " + labels[row], shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void permissionRefusalsSetNothing() throws Exception {
        launch();
        setCanWriteSettings(false);
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(R.string.write_settings_permission_request, BUTTON_NEGATIVE);
        // Refusing the write-settings prompt opens no settings screen.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        choose(0, R.string.audio_context_menu_notification_sound);
        answer(R.string.write_settings_permission_request, BUTTON_POSITIVE);
        // Returning from settings while the app op is still refused sets nothing.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, 0, null);
        setCanWriteSettings(true);
        shadowOf(app).denyPermissions(WRITE_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(0, R.string.audio_context_menu_alarm_sound);
        answer(R.string.file_save_permission_request, BUTTON_NEGATIVE);
        // Refusing the rationale means the permission is never requested.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, false);
        choose(0, R.string.audio_context_menu_alarm_sound);
        // Without the rationale the request goes straight out, and the user denies it.
        permissionResult(3, PERMISSION_DENIED);
        // None of the refusals above started the ringtone service.
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
