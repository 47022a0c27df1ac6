package com.pelverel.karmamachine.app;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.pelverel.karmamachine.R;

/**
 * The app's settings, kept in the default SharedPreferences: the default comment sort and
 * whether a post's suggested sort is ignored.
 */
public class SettingsActivity extends ViewServerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
