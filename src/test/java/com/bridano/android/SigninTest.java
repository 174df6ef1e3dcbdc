package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3 against the local server: sign in from the account screen. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	private void signIn(String account, String user, String password) {
		host.launch();
		assertTrue(host.untilTop(SigninActivity.class, 5000));
		host.top().findViewById(account.equals("jabber") ? R.id.jabber : account.equals("bridano") ? R.id.bridano : R.id.gmail).performClick();
		assertTrue(host.untilTop(AccountActivity.class, 5000));
		((EditText) host.top().findViewById(R.id.username)).setText(user);
		((EditText) host.top().findViewById(R.id.password)).setText(password);
		host.top().findViewById(R.id.signin).performClick();
	}

	@Test
	public void goodPasswordReachesMainScreen() {
		signIn("jabber", "alice@localhost", "secret");
		assertTrue(host.untilTop(MainActivity.class, 20000));
		assertEquals(3, Global.connectionState);
		System.out.println(host.screen());
	}

	@Test
	public void wrongPasswordIsShown() {
		signIn("jabber", "alice@localhost", "wrong");
		assertTrue(host.until(() -> host.screen().contains("Wrong password or username"), 20000));
		assertFalse(host.top() instanceof MainActivity);
	}
}
