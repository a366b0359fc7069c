package com.renrinia.fullscreenbrowser2;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The user settings that AppPreferences reads from the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
