package net.evnoria.bw;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/*
 * Settings screen: the network choice (Wi-Fi only or any network), kept under "listPref" in the
 * default SharedPreferences that NetworkActivity reads on each start.
 */

public class SettingsActivity extends PreferenceActivity {

	/**
	 * onCreate
	 * 
	 * @param savedInstanceState
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
