/*
 * Inflates the podcast preference screen and keeps each list preference's summary showing its
 * chosen entry. The play mode summary is set on each resume. While the fragment is resumed, it
 * listens to the default SharedPreferences and updates the summary of whichever ListPreference
 * changed. It stops listening on pause, so register and unregister stay paired.
 */
package com.pritarex.racecarsounds;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        // Guards against being called before the fragment has a PreferenceManager, which
        // addPreferencesFromResource needs.
        if(getPreferenceManager() == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        // Inflates the screen into the current one and swaps it in, detaching the old one
        addPreferencesFromResource(R.xml.podcast_preferences);

        // The XML must define DEFAULT_PLAY_MODE as a ListPreference; onResume uses this field
        // without a null check.
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // The same instance that onResume registered is removed here, so no callbacks arrive while
        // paused.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null)
        {
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // getEntry() has toString called on it directly, so the stored value must match one of the
        // list's entry values.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null)
        {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keys not on this screen give null, which fails the instanceof test and is ignored.
        Preference preference = findPreference(key);

        if(preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference) preference;

            preference.setSummary(listPreference.getEntry());
        }
    }
}
