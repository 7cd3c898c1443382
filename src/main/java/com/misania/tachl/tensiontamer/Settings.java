/*
 * Loads the preference screen from the preferences XML resource. PreferenceActivity writes changes
 * to the default shared preferences, so screens created afterwards, such as Instructions, see
 * them.
 */
package com.misania.tachl.tensiontamer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The preference screen. Its keys are the ones the other screens read from the default shared
 * preferences: theme, meditation_duration, averaging, chime_enabled, chime_type,
 * vibration_enabled and developer_mode.
 */
public class Settings extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
