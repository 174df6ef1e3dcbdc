package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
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
	public void bridanoAndGmailKindsSignInByTheirOwnRoutes() throws Exception {
		// bridano: the relay list (ip.txt) names the local server
		java.io.FileOutputStream out = host.app.openFileOutput("ip.txt", Context.MODE_PRIVATE);
		out.write("127.0.0.1:5222".getBytes());
		out.close();
		Global.bridanoIpList.load(host.app);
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
	public void unreachableServerShowsConnectionFailed() {
		signIn("jabber", "alice@down.localhost", "secret");
		assertTrue(host.until(() -> host.screen().contains("Connection failed: "), 20000));
		assertTrue(SocketConnection.lastError.length() > 0);
		assertTrue(host.screen().contains("Connection failed: " + SocketConnection.lastError));
		assertEquals("5299", Global.srvPort);
	}

	@Test
	public void rosterAndPresenceOfSignedInContact() throws Exception {
		Peer alice = new Peer("alice", "localhost");
		Peer bob = new Peer("bob", "localhost");
		try {
			// fresh mutual subscription, whatever earlier runs left
			alice.xmpp.sendDelete("bob@localhost");
			alice.xmpp.sendSubscribe("bob@localhost", "bob");
			assertTrue(bob.saw("subscribe alice@localhost", 5000));
			bob.xmpp.sendSubscribed("alice@localhost");	// with a subscribe back
			assertTrue(alice.saw("subscribe bob@localhost", 5000));
			alice.xmpp.sendSubscribed("bob@localhost");
			alice.close();
			String text = "out for lunch " + System.currentTimeMillis();
			bob.xmpp.sendPresence(1, text);

			signIn("jabber", "alice@localhost", "secret");
			assertTrue(host.untilTop(MainActivity.class, 20000));
			assertTrue(host.screen(), host.until(() -> host.screen().contains(text), 10000));
		} finally {
			alice.close();
			bob.close();
		}
	}

	@Test
	public void wrongPasswordIsShown() {
		signIn("jabber", "alice@localhost", "wrong");
		assertTrue(host.until(() -> host.screen().contains("Wrong password or username"), 20000));
		assertFalse(host.top() instanceof MainActivity);
	}
}
