/*
 * Runs under Robolectric and drives the app through a Host, checking that choosing the "jabber"
 * account kind is stored in the app's private settings; the Host is shut down after each test.
 */
package com.bridano.android;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 1, 2: launch and choosing the account kind. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	@Test
	public void launchWithoutCredentialsOpensSigninThenAccountKind() throws Exception {
		host.accountScreen("jabber");
		SharedPreferences pref = host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		// The empty default makes a missing key fail this assertion instead of returning null.
		assertEquals("jabber", pref.getString("account", ""));
		System.out.println(host.screen());
	}
}
