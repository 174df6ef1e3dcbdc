package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 18: the settings screen (the connectivity test is in CallTest, with the relay stand-in). */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	@SuppressWarnings("deprecation")
	@Test
	public void settingsKeepAChangedValue() throws Exception {
		host.signedIn("grace@localhost", "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.menu_settings);
		assertTrue(host.untilTop(SettingsActivity.class, 5000));
		assertTrue(host.screen(), host.screen().contains("Codec") && host.screen().contains("Encryption"));
		host.click(((SettingsActivity) host.top()).getListView(), "Codec");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(host.screen(), host.screen().contains("G.711 u-law"));
		d.getListView().performItemClick(null, 1, 1);	// Speex
		host.step();
		assertEquals("speex", host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).getString("codec5", ""));

		// closed and opened again: the value is still there
		host.top().finish();
		assertTrue(host.untilTop(MainActivity.class, 5000));
		shadowOf(host.top()).clickMenuItem(R.id.menu_settings);
		assertTrue(host.untilTop(SettingsActivity.class, 5000));
		assertEquals("speex", ((ListPreference) ((SettingsActivity) host.top()).findPreference("codec5")).getValue());
	}
}
