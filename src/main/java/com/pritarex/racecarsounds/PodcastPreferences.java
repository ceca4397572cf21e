/*
 * Hosts the podcast options screen. onCreate sets the layout, puts a new
 * PodcastPreferencesFragment into podcast_pref_content and sets up the toolbar as an up-enabled
 * action bar. The static getPlayMode reads the DEFAULT_PLAY_MODE key, which that fragment's screen
 * edits. onStop passes the activity to AdHelper.onActivityStop.
 */
package com.pritarex.racecarsounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Simple utility to pull the latest preference for the play mode to use.
     */
    public static PlayMode getPlayMode(Context context)
    {
        // STREAM is returned when no preferences object is available, and it is also the default
        // when the key was never set.
        PlayMode playMode = PlayMode.STREAM;

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        if (sharedPreferences != null)
        {
            String value = sharedPreferences.getString("DEFAULT_PLAY_MODE", PlayMode.STREAM.name());
            // valueOf throws IllegalArgumentException unless the stored string is exactly a
            // PlayMode constant name, so the list values in the preferences XML must match those
            // names.
            playMode = PlayMode.valueOf(value);
        }

        return playMode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // This runs on every onCreate, so after recreation a fresh fragment replaces any restored
        // one in the container.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();

        toolbar = findViewById(R.id.toolbar);

        // With no toolbar in the layout, the action bar comes from the theme, if it has one.
        if (toolbar != null)
        {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null)
        {
            actionBar.show();
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    /**
     * When the user selects an menu option, this is called.
     *
     * @param item The selected menu item.
     * @return The result of the super class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // finish() closes the screen on the up arrow. The super result is still returned whatever
        // the item.
        if (item.getItemId() == android.R.id.home)
        {
            //replicate the back button
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The ad hook runs after super.onStop on each stop, including when the up arrow finishes
        // the activity.
        AdHelper.onActivityStop(this);
    }
}
