/*
 * Checks that settings and the app's own stored lists survive being written and read back. One
 * test changes the codec through the settings screen's list dialog, then reads it back from the
 * preferences and from the reopened screen. Another saves the URL, relay, statistics and STUN
 * lists with one object and loads each into a fresh one, with non-ASCII host names among the
 * entries. A third hands the relay list a Context whose file streams fail, and checks that both
 * streams still get closed.
 */
package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.preference.ListPreference;

import com.bridano.misc.BridanoIp;
import com.bridano.misc.BridanoIpList;
import com.bridano.misc.BridanoStat;
import com.bridano.misc.BridanoStunIp;
import com.bridano.misc.BridanoStunList;
import com.bridano.misc.BridanoUrlList;
import com.bridano.misc.CommonTime;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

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
		// Clicking the Codec row opens the list preference's dialog, which is then the latest
		// dialog shown.
		host.click(((SettingsActivity) host.top()).getListView(), "Codec");
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(host.screen(), host.screen().contains("G.711 u-law"));
		// Picks position 1 in the dialog's list. The value stored under codec5 is what the test
		// checks.
		d.getListView().performItemClick(null, 1, 1);	// Speex
		host.step();
		assertEquals("speex", host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).getString("codec5", ""));

		// closed and opened again: the value is still there
		host.top().finish();
		// After finish the main screen is on top again, and a newly opened settings screen must
		// load the stored value into the preference.
		assertTrue(host.untilTop(MainActivity.class, 5000));
		shadowOf(host.top()).clickMenuItem(R.id.menu_settings);
		assertTrue(host.untilTop(SettingsActivity.class, 5000));
		assertEquals("speex", ((ListPreference) ((SettingsActivity) host.top()).findPreference("codec5")).getValue());
	}

	@Test
	public void relayAndUrlListsKeepEveryEntryWithNonAsciiAddresses() {
		// the app's own lists, saved and read back as the next start does
		List<String> urls = Arrays.asList("http://реле.пример/ip.txt", "http://relay.example/ip.txt");
		// Each list is saved by one object and loaded by another, so only what reached storage can
		// make the checks pass.
		new BridanoUrlList().save(host.app, urls);
		BridanoUrlList u = new BridanoUrlList();
		u.load(host.app);
		assertEquals(urls, u.getList());

		BridanoIpList ips = new BridanoIpList();
		// The second entry is checked field by field, which shows that an entry following a
		// non-ASCII one is read back with its address and port intact.
		ips.save(host.app, Arrays.asList(new BridanoIp("реле.пример", "5222"), new BridanoIp("relay.example", "5223")), new CommonTime(0), true);
		ips = new BridanoIpList();
		ips.load(host.app);
		assertEquals(2, ips.getSize());
		assertEquals("relay.example", ips.getIp(1).addr);
		assertEquals("5223", ips.getIp(1).port);

		BridanoStat stat = new BridanoStat();
		// One success for the first relay and one failure for the second, so each count read back
		// must be exactly 1.
		stat.addXmppRelay("реле.пример", true);
		stat.addXmppRelay("relay.example", false);
		stat.saveXmppRelays(host.app);
		stat = new BridanoStat();
		stat.load(host.app);
		assertEquals(1, stat.mXmppRelayMap.get("реле.пример").connected_count);
		assertEquals(1, stat.mXmppRelayMap.get("relay.example").failed_count);

		BridanoStunIp a = new BridanoStunIp(), b = new BridanoStunIp();
		a.addr = "реле.пример"; a.port = "3478";
		b.addr = "relay.example"; b.port = "3479"; b.latency = 120;
		// The STUN list is stored under the given file name. Latency is set only on the second
		// entry and must survive the round trip.
		new BridanoStunList("turn.txt").save(host.app, Arrays.asList(a, b));
		BridanoStunList turn = new BridanoStunList("turn.txt");
		turn.load(host.app);
		assertEquals(2, turn.getList().size());
		assertEquals(120, turn.getList().get(1).latency);
	}

	@Test
	public void relayListClosesItsFileWhenReadingOrWritingFails() throws Exception {
		// A one-entry relay list is written first, so openFileInput has a real file to open.
		host.file("ip.txt", "127.0.0.1:5222\r\n");
		final File file = host.app.getFileStreamPath("ip.txt");
		// The anonymous classes cannot assign to local variables, so they set slots in this array:
		// index 0 for the input stream, 1 for the output stream.
		final boolean[] closed = new boolean[2];
		// a storage that fails part way, as a bad card or a full disk does
		ContextWrapper failing = new ContextWrapper(host.app) {
			@Override
			public FileInputStream openFileInput(String name) throws java.io.FileNotFoundException {
				return new FileInputStream(file) {
					@Override
					public int read(byte[] b, int off, int len) throws IOException {
						throw new IOException("I/O error");
					}

					@Override
					public void close() throws IOException {
						closed[0] = true;
						super.close();
					}
				};
			}

			@Override
			public FileOutputStream openFileOutput(String name, int mode) throws java.io.FileNotFoundException {
				// Writes go to a separate file beside the list, so the failing save leaves the
				// real list file untouched.
				return new FileOutputStream(new File(file.getParentFile(), "ip.tmp")) {
					@Override
					public void write(byte[] b) throws IOException {
						throw new IOException("No space left on device");
					}

					@Override
					public void write(byte[] b, int off, int len) throws IOException {
						throw new IOException("No space left on device");
					}

					@Override
					public void close() throws IOException {
						closed[1] = true;
						super.close();
					}
				};
			}
		};
		BridanoIpList ips = new BridanoIpList();
		ips.load(failing);
		// load must close its input even though reading threw.
		assertTrue(closed[0]);
		ips.save(failing, Arrays.asList(new BridanoIp("127.0.0.1", "5222")), new CommonTime(0), true);
		// save must likewise close its output after the write failed.
		assertTrue(closed[1]);
	}
}
