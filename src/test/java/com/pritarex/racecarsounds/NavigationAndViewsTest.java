/*
 * Tests the app's menus and custom views under Robolectric: preferences and store links from the
 * toolbar menu, the MarketLinks path mapping, Glide's decode format, NestedScrollWebView's nested
 * scrolling, and the sound list root's texture-limit recording. Menu items are fired with
 * performIdentifierAction, and the activities they start are read back from the shadow
 * application; only the preferences activity is actually built. The views are tested alone, with
 * hand-made parents and canvases that override just the callbacks under test.
 */
package com.pritarex.racecarsounds;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NavigationAndViewsTest {
    private final Application app = StartApp.app();

    /**
     * Matches menu items by title text and throws when none matches, so the failure names the
     * missing title.
     */
    private static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(String.valueOf(menu.getItem(i).getTitle()))) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    private static void choose(Menu menu, MenuItem item) {
        // performIdentifierAction returns true only when the item was handled, so an item that
        // does nothing fails here.
        assertTrue(menu.performIdentifierAction(item.getItemId(), 0));
    }

    private static Menu optionsMenu(Activity activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void preferencesOpenFromMenuAndPlayModeFollowsChoice() throws Exception {
        Menu menu = optionsMenu(StartApp.launch().get());
        choose(menu, item(menu, app.getString(R.string.options_menu_preferences)));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(PodcastPreferences.class.getName(), started.getComponent().getClassName());
        PodcastPreferences prefs = Robolectric.buildActivity(PodcastPreferences.class, started).setup().get();
        Toolbar toolbar = prefs.findViewById(R.id.toolbar);
        assertEquals(app.getString(R.string.options_menu_preferences), toolbar.getTitle());
        assertNotNull(toolbar.getNavigationIcon());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
                prefs.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        // The default play mode shows as "Stream" and reads as STREAM.
        assertEquals("Stream", mode.getSummary());
        assertEquals(PlayMode.STREAM, PodcastPreferences.getPlayMode(prefs));
        RecyclerView list = fragment.getListView();
        // The first row of the preference list is the play mode; tapping it opens its choice
        // dialog, and position 1 is "Download first".
        list.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Download first", String.valueOf(mode.getSummary()));
        assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(prefs));
        // The home button in the toolbar finishes the preferences activity.
        shadowOf(prefs).clickMenuItem(android.R.id.home);
        assertTrue(prefs.isFinishing());
    }

    @Test
    public void navigationEntriesOpenTheSoundListOrTheStore() throws Exception {
        Menu menu = optionsMenu(StartApp.launch().get());
        Menu goTo = item(menu, app.getString(R.string.options_menu_navigation)).getSubMenu();
        String[] classes = app.getResources().getStringArray(R.array.activity_000_classes);
        assertEquals(classes.length, goTo.size());
        List<String> sublinks = new ArrayList<>();
        for (int i = 0; i < classes.length; i++) {
            choose(goTo, goTo.getItem(i));
            Intent started = shadowOf(app).getNextStartedActivity();
            if (i == 0) {
                assertEquals(Audio164795.class.getName(), started.getComponent().getClassName());
                continue;
            }
            String sublink = app.getString(app.getResources().getIdentifier(
                    classes[i] + "_sublink", "string", app.getPackageName()));
            sublinks.add(sublink);
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals("market://" + sublink, started.getDataString());
        }
        // No app answers: the user is told.
        shadowOf(app).checkActivities(true);
        choose(goTo, goTo.getItem(1));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // Only a browser answers: the Play web page, under "apps/" for app and developer pages.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The browser is registered only for http VIEW intents, so each link falls back to the
        // Play web address; search links go straight under store/.
        pm.addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(browser, web);
        for (int i = 1; i < classes.length; i++) {
            choose(goTo, goTo.getItem(i));
            String sublink = sublinks.get(i - 1);
            String path = sublink.startsWith("search?") ? "" : "apps/";
            assertEquals("http://play.google.com/store/" + path + sublink,
                    shadowOf(app).getNextStartedActivity().getDataString());
        }
    }

    @Test
    public void amazonAndLookupStoreLinks() {
        assertEquals("android?p=a.b", MarketLinks.toAmazonPath("details?id=a.b"));
        assertEquals("android?s=Dev", MarketLinks.toAmazonPath("developer?id=Dev"));
        assertEquals("android?s=a+b", MarketLinks.toAmazonPath("search?q=a+b"));
        assertEquals("", MarketLinks.toAmazonPath("collection?c=x"));
        assertEquals("market://details?id=a.b", MarketLinks.lookupStoreLink(app, "details?id=a.b"));
        assertEquals("", MarketLinks.lookupStoreLink(app, "search?q=a"));
    }

    @Test
    public void glideAppliesTheManifestModule() throws Exception {
        // Reads Glide's private decode format by reflection; ARGB_8888 shows that the app's module
        // was applied.
        Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(Glide.get(app)));
    }

    @Test
    public void webViewOffersDragToParentFirst() {
        List<String> seen = new ArrayList<>();
        // The parent accepts vertical nested scrolls and takes 10 px of each downward pre-scroll.
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return (axes & View.SCROLL_AXIS_VERTICAL) != 0;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                seen.add("pre " + dy);
                consumed[1] = dy > 0 ? 10 : 0;
            }

            @Override
            public void onNestedScroll(View target, int dxC, int dyC, int dxU, int dyU) {
                seen.add("scroll " + dyC + " " + dyU);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(app, null);
        parent.addView(web, new ViewGroup.LayoutParams(100, 100));
        touch(web, MotionEvent.ACTION_DOWN, 80);
        touch(web, MotionEvent.ACTION_MOVE, 40);
        touch(web, MotionEvent.ACTION_MOVE, 60);
        touch(web, MotionEvent.ACTION_UP, 60);
        // Down at 80, then a move to 40, gives dy 40: the parent takes 10 and the scroll reports
        // 30 consumed. The move to 60 gives dy -20: the parent takes none and all -20 is left
        // unconsumed. The lift at 60 does not move, so it adds nothing.
        assertEquals(List.of("pre 40", "scroll 30 0", "pre -20", "scroll 0 -20"), seen);
    }

    @Test
    public void webViewKeepsTheParentsShiftOnMovesAsOnTheLift() throws Exception {
        // This parent takes 10 px of every pre-scroll and moves the view up by 10, as if it had
        // scrolled the view itself.
        FrameLayout parent = new FrameLayout(app) {
            @Override
            public boolean onStartNestedScroll(View child, View target, int axes) {
                return true;
            }

            @Override
            public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
                consumed[1] = 10;
                target.offsetTopAndBottom(-10);
            }
        };
        NestedScrollWebView web = new NestedScrollWebView(app, null);
        parent.addView(web, new ViewGroup.LayoutParams(100, 100));
        // Attaching the parent to an activity gets the views laid out before any touch.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(parent);
        shadowOf(Looper.getMainLooper()).idle();
        // The WebView's own handling, which sees the events that the view passes on.
        List<Float> passed = new ArrayList<>();
        // The WebView's hidden provider is swapped for a proxy whose view delegate records the Y
        // of each touch event, then passes every call on.
        Object provider = ReflectionHelpers.getField(web, "mProvider");
        Object views = provider.getClass().getMethod("getViewDelegate").invoke(provider);
        Class<?> viewsType = Class.forName("android.webkit.WebViewProvider$ViewDelegate");
        Object recorder = Proxy.newProxyInstance(viewsType.getClassLoader(), new Class<?>[]{viewsType}, (p, m, args) -> {
            if (m.getName().equals("onTouchEvent")) passed.add(((MotionEvent) args[0]).getY());
            return m.invoke(views, args);
        });
        Class<?> providerType = Class.forName("android.webkit.WebViewProvider");
        ReflectionHelpers.setField(web, "mProvider", Proxy.newProxyInstance(providerType.getClassLoader(), new Class<?>[]{providerType},
                (p, m, args) -> m.getName().equals("getViewDelegate") ? recorder : m.invoke(provider, args)));
        touch(web, MotionEvent.ACTION_DOWN, 80);
        touch(web, MotionEvent.ACTION_MOVE, 40);
        touch(web, MotionEvent.ACTION_MOVE, 30);
        touch(web, MotionEvent.ACTION_UP, 30);
        // Each move shifts the view up 10, and the events are offset by the total shift so far: 80
        // stays 80, 40 - 10 gives 30, 30 - 20 gives 10, and the lift at 30 keeps the shift of 20
        // and gives 10.
        assertEquals(List.of(80f, 30f, 10f, 10f), passed);
    }

    private static void touch(View view, int action, float y) {
        // The event has down time and event time 0, x 50 and no meta state.
        MotionEvent event = MotionEvent.obtain(0, 0, action, 50, y, 0);
        view.onTouchEvent(event);
        event.recycle();
    }

    @Test
    public void soundListRootRecordsTextureLimitsOnFirstAcceleratedDraw() throws Exception {
        Activity activity = StartApp.launch().get();
        View root = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // Before its first draw the root still draws, so onDraw is reached.
        assertFalse(root.willNotDraw());
        ((MaxTextureSizeLinearLayout) root).onDraw(new GpuCanvas(4096, 8192));
        assertEquals(4096, TextureLimits.maxTextureWidth);
        assertEquals(8192, TextureLimits.maxTextureHeight);
        // Later draws skip onDraw.
        assertTrue(root.willNotDraw());
    }

    /**
     * A small bitmap gives the canvas something to draw on; the limits it reports come from the
     * constructor, not from that bitmap.
     */
    private static class GpuCanvas extends Canvas {
        private final int width;
        private final int height;

        GpuCanvas(int width, int height) {
            super(Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888));
            this.width = width;
            this.height = height;
        }

        @Override
        public boolean isHardwareAccelerated() {
            return true;
        }

        @Override
        public int getMaximumBitmapWidth() {
            return width;
        }

        @Override
        public int getMaximumBitmapHeight() {
            return height;
        }
    }
}
