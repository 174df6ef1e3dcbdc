/*
 * Signs the app in, signs out either from the main menu or from the profile screen, and checks the
 * same end state both times.
 */
package com.bridano.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 6: sign out from the main menu, or from Profile. */
@RunWith(RobolectricTestRunner.class)
public class SignoutTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	/**
	 * Signed out means the sign-in screen is on top, the service has stopped, and autosignin is
	 * stored as false. The lookup defaults to true, so a missing key fails the check.
	 */
	private void assertSignedOut() {
		assertTrue(host.untilTop(SigninActivity.class, 5000));
		assertTrue(host.until(() -> host.service(BridanoService.class) == null, 5000));
		assertFalse(host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).getBoolean("autosignin", true));
	}

	@Test
	public void signOutFromMainMenu() throws Exception {
		host.signedIn("alice@localhost", "jabber");
		host.menu(R.id.menu_sign_out);
		assertSignedOut();
	}

	@Test
	public void signOutFromProfile() throws Exception {
		host.signedIn("alice@localhost", "jabber");
		host.menu(R.id.action_status);
		assertTrue(host.untilTop(ProfileActivity.class, 5000));
		host.menu(R.id.menu_sign_out);
		assertSignedOut();
	}
}
