package com.pritarex.racecarsounds;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        if(a_4 == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen screen = a_4.a(d_3, a_4.b);

        final PreferenceManager preferenceManager = a_4;
        boolean result = false;

        // Swap in the new screen, detaching the old one
        if (screen != preferenceManager.b)
        {
            if (preferenceManager.b != null)
            {
                preferenceManager.b.l();
            }

            preferenceManager.b = screen;
            result = true;
        }

        if (result && screen != null)
        {
            b = true;

            // At most one message 1 is queued at a time, so repeated calls do not stack posts.
            if (c_3 && !e.hasMessages(1))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }

        // onResume dereferences this field, so this method must run before the fragment resumes.
        playModePreference = (ListPreference) a_4.b.b("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null)
        {
            // This pairs with the registration in onResume, so changes are only handled while the
            // fragment is resumed.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (sharedPreferences != null)
        {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s)
    {
        Preference preference = a(s);

        // Only list preferences are refreshed, and changes to other keys are ignored.
        if(preference instanceof ListPreference)
        {
            ListPreference listPreference = (ListPreference) preference;

            preference.a(listPreference.f());
        }
    }
}
