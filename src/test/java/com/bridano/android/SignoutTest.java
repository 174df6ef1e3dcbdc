package com.bridano.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/** Job 6: sign out from the main menu, or from Profile. */
@RunWith(RobolectricTestRunner.class)
public class SignoutTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** Picks an item of the activity's own options menu. */
	private void menu(Activity a, int id) {
		RoboMenu m = new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		a.onOptionsItemSelected(m.findItem(id));
	}

	private void assertSignedOut() {
		assertTrue(host.untilTop(SigninActivity.class, 5000));
		assertTrue(host.until(() -> host.service(BridanoService.class) == null, 5000));
		assertFalse(host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).getBoolean("autosignin", true));
	}

	@Test
	public void signOutFromMainMenu() throws Exception {
		host.signedIn("alice@localhost", "jabber");
		menu(host.top(), R.id.menu_sign_out);
		assertSignedOut();
	}

	@Test
	public void signOutFromProfile() throws Exception {
		host.signedIn("alice@localhost", "jabber");
		menu(host.top(), R.id.action_status);
		assertTrue(host.untilTop(ProfileActivity.class, 5000));
		menu(host.top(), R.id.menu_sign_out);
		assertSignedOut();
	}
}
