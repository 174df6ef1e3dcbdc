package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import com.bridano.misc.SocketConnection;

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

	private void signIn(String account, String user, String password) throws Exception {
		host.accountScreen(account);
		((EditText) host.top().findViewById(R.id.username)).setText(user);
		((EditText) host.top().findViewById(R.id.password)).setText(password);
		host.top().findViewById(R.id.signin).performClick();
	}

	@Test
	public void goodPasswordReachesMainScreen() throws Exception {
		signIn("jabber", "alice@localhost", "secret");
		assertTrue(host.untilTop(MainActivity.class, 20000));
		assertEquals(3, Global.connectionState);
		System.out.println(host.screen());
	}

	@Test
	public void bridanoAndGmailKindsSignInByTheirOwnRoutes() throws Exception {
		// bridano: the relay list (ip.txt) names the local server
		signIn("bridano", "alice", "secret");
		assertTrue(host.untilTop(MainActivity.class, 20000));
		assertTrue(Global.xmpp.fullJid().startsWith("alice@bridano.com/"));
		host.shutdown();
		// gmail: the SRV record of gmail.com from the local nameserver
		host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).edit().clear().commit();
		signIn("gmail", "alice", "secret");
		assertTrue(host.untilTop(MainActivity.class, 20000));
		assertTrue(Global.xmpp.fullJid().startsWith("alice@gmail.com/"));
		assertEquals("5222", Global.srvPort);
	}

	@Test
	public void unreachableServerShowsConnectionFailed() throws Exception {
		signIn("jabber", "alice@down.localhost", "secret");
		assertTrue(host.until(() -> host.screen().contains("Connection failed: "), 20000));
		assertTrue(SocketConnection.lastError.length() > 0);
		assertTrue(host.screen().contains("Connection failed: " + SocketConnection.lastError));
		assertEquals("5299", Global.srvPort);
	}

	@Test
	public void wrongPasswordIsShown() throws Exception {
		signIn("jabber", "alice@localhost", "wrong");
		assertTrue(host.until(() -> host.screen().contains("Wrong password or username"), 20000));
		assertFalse(host.top() instanceof MainActivity);
	}
}
