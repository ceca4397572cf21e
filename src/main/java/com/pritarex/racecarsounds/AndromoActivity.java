package com.pritarex.racecarsounds;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;

/**
 * Base of the app's screens: sets the subclass's layout, makes its toolbar the action bar, and
 * adds the options every screen has, the preferences and the app's entries.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final int MENU_PREFERENCES = 1000;
    private static final int MENU_NAVIGATION = 1001;
    private static final int NAVIGATION_GROUP = 1002;

    /**
     * Tells whether a screen has a parent screen to go up to.
     */
    public static class ParentChecker {
        /**
         * True when the activity's manifest entry names a parent activity. The style names the
         * look the caller draws the up arrow in.
         */
        public boolean isReachable(Activity activity, String style) {
            return NavUtils.getParentActivityName(activity) != null;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * The app's entries, each a class name relative to this package: an activity, or a class with
     * a runIntent(Context) method.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    /**
     * Called once the toolbar's colours are known; -1 stands for no swatch colour.
     */
    protected abstract void onToolbarSwatchReady(int toolbarSwatchColor, int backgroundColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No palette swatch is taken from artwork, so the toolbar theme's colours apply.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * Adds the preferences item and a submenu of the app's entries under their labels.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showPreferencesAsAction) {
        MenuItem preferences = menu.add(Menu.NONE, MENU_PREFERENCES, Menu.NONE, R.string.options_menu_preferences);
        preferences.setShowAsAction(showPreferencesAsAction ? MenuItem.SHOW_AS_ACTION_ALWAYS : MenuItem.SHOW_AS_ACTION_NEVER);
        SubMenu navigation = menu.addSubMenu(Menu.NONE, MENU_NAVIGATION, Menu.NONE, R.string.options_menu_navigation);
        String[] entries = getParentClassNamesArray();
        for (int i = 0; i < entries.length; i++) {
            navigation.add(NAVIGATION_GROUP, i, i, AudioLabels.getLabel(this, i));
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getGroupId() == NAVIGATION_GROUP) {
            navigateTo(getParentClassNamesArray()[item.getItemId()]);
            return true;
        } else if (item.getItemId() == MENU_PREFERENCES) {
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        } else if (item.getItemId() == android.R.id.home && isParentReachable()) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the entry's activity, or runs the entry's runIntent for any other class.
     */
    private void navigateTo(String entry) {
        try {
            Class<?> entryClass = Class.forName(AndromoActivity.class.getPackage().getName() + "." + entry);
            if (Activity.class.isAssignableFrom(entryClass)) {
                startActivity(new Intent(this, entryClass));
            } else {
                entryClass.getMethod("runIntent", Context.class).invoke(entryClass.newInstance(), this);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot open entry " + entry, e);
        }
    }
}
