package com.bridano.android;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen over R.xml.preferences, stored in "com.bridano.settings". Contact list options
 * changed here reach the contact list the same way MainActivity's filter popup sends them.
 */
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.log("SettingsActivity::onCreate");
		super.onCreate(savedInstanceState);
		getPreferenceManager().setSharedPreferencesName("com.bridano.settings");
		addPreferencesFromResource(R.xml.preferences);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onPause() {
		super.onPause();
		Global.isAppVisible = false;
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
		// Registered only while shown; SharedPreferences keeps listeners weakly, so this
		// activity itself is the listener.
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences pref, String key) {
		Debug.log("SettingsActivity::onSharedPreferenceChanged key=" + key);
		if (key.equals("show_phone_contacts") || key.equals("show_offline_contacts")) {
			Bundle args = new Bundle();
			args.putBoolean(key, pref.getBoolean(key, false));
			// Settings changed event
			Global.eventListener.sendEvent(EventListener.SETTINGS_CHANGED, key, args);
		} else if (key.equals("sort_by_name")) {
			Global.contactListener.setSortByName(pref.getBoolean(key, false));
		}
	}
}
