/*
 * Tests in-band account registration and password recovery from the account screen, under
 * Robolectric against the local server. registrationForm opens the form through the create-account
 * button and the server-name prompt. submit fills the form's text fields by position and presses
 * OK. The tests then wait up to 20 s for the expected screen, message or signed-in account.
 */
package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Jobs 4 and 5 against the local server: a new account by in-band registration, password recovery. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** Asks localhost for its registration form from the account screen. */
	private void registrationForm() throws Exception {
		host.accountScreen("jabber");
		host.top().findViewById(R.id.create_account).performClick();
		// Waits for the server-name prompt before typing into its dialog.
		assertTrue(host.until(() -> host.screen().contains("server name"), 5000));
		host.dialogText("localhost");
		assertTrue(host.screen(), host.untilTop(RegisterDataFormActivity.class, 20000));
	}

	/** Types into the form's text fields in order, then OK. */
	private void submit(String... values) {
		// Values go into the text fields in screen order, so passing more values than there are
		// fields fails on get.
		for (int i = 0; i < values.length; i++) host.edits().get(i).setText(values[i]);
		shadowOf(host.top()).clickMenuItem(R.id.ok);
	}

	@Test
	public void newAccountIsRegisteredAndSignsIn() throws Exception {
		registrationForm();
		// A user name built from the current time is new on every run, so the registration cannot
		// collide with an existing account.
		String user = "new" + System.currentTimeMillis();
		submit(user, "secret");
		assertTrue(host.screen(), host.untilTop(MainActivity.class, 20000));
		// A successful registration ends signed in, with the engine's bare JID set to the new user
		// at localhost.
		assertEquals(user + "@localhost", Global.xmpp.jid());
		// the server answers item-not-found for a vCard never stored: an empty one to edit
		shadowOf(host.top()).clickMenuItem(R.id.action_status);
		assertTrue(host.untilTop(ProfileActivity.class, 5000));
		host.top().findViewById(R.id.vcard).performClick();
		assertTrue(host.screen(), host.untilTop(VcardActivity.class, 10000));
		assertEquals("", ((EditText) host.top().findViewById(R.id.fullname)).getText().toString());
	}

	@Test
	public void takenUserNameShowsTheServerError() throws Exception {
		registrationForm();
		// The other tests sign in with this name, so it already exists on the server.
		submit("grace", "whatever");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Error") && host.screen().contains("already"), 20000));
		// After the error, the form is expected back with an empty user name field.
		assertEquals("", ((EditText) host.top().findViewById(R.id.username)).getText().toString());
	}

	@Test
	public void passwordRecoveryForKnownAndUnknownUser() throws Exception {
		host.accountScreen("bridano");
		host.top().findViewById(R.id.forgot_password).performClick();
		assertTrue(host.screen(), host.untilTop(RegisterDataFormActivity.class, 20000));
		assertTrue(host.screen(), host.screen().contains("Password recovery"));
		// A known user gets the message that recovery information was sent; a name built from the
		// time is unknown to the server.
		submit("bob");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Recovery information has been sent"), 20000));

		host.top().findViewById(R.id.forgot_password).performClick();
		assertTrue(host.screen(), host.until(() -> host.top() instanceof RegisterDataFormActivity, 20000));
		submit("nobody" + System.currentTimeMillis());
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Unknown user"), 20000));
	}
}
