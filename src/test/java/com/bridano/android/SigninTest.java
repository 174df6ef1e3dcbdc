/*
 * Signs in under Robolectric from the account screen and checks where each attempt ends. signIn
 * opens the account screen for one account kind, types the user and password, and presses the
 * sign-in button. The tests then wait up to 20 s for the main screen or an error message, and
 * check the app's global state. One test checks the logo on a large landscape screen. Another
 * drives the engine's socket connection by reflection against a small in-test server that offers
 * different SASL mechanisms before and after the stream restart.
 */
package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.bridano.misc.SocketConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Job 3 against the local server: sign in from the account screen. */
@RunWith(RobolectricTestRunner.class)
public class SigninTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	/**
	 * Runs with the extra-large landscape resource qualifiers, so the layouts for that
	 * configuration are the ones checked.
	 */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void logoStaysOnAnExtraLargeScreenInLandscape() throws Exception {
		host.launch();
		// The logo is checked first on the launch screen, then on the account screen after
		// choosing the jabber kind.
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.logo).getVisibility());	// the splash
		assertTrue(host.untilTop(SigninActivity.class, 5000));
		host.top().findViewById(R.id.jabber).performClick();
		assertTrue(host.untilTop(AccountActivity.class, 5000));
		assertEquals(View.VISIBLE, host.top().findViewById(R.id.logo).getVisibility());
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
		// Stops the first session. Clearing the settings then makes the second sign-in start
		// without a saved account.
		host.shutdown();
		// gmail: the SRV record of gmail.com from the local nameserver
		host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).edit().clear().commit();
		signIn("gmail", "alice", "secret");
		assertTrue(host.untilTop(MainActivity.class, 20000));
		assertTrue(Global.xmpp.fullJid().startsWith("alice@gmail.com/"));
		// The port found through the local nameserver's SRV record is kept in Global.srvPort.
		assertEquals("5222", Global.srvPort);
	}

	@Test
	public void unreachableServerShowsConnectionFailed() throws Exception {
		signIn("jabber", "alice@down.localhost", "secret");
		assertTrue(host.until(() -> host.screen().contains("Connection failed: "), 20000));
		// The shown message must carry SocketConnection.lastError exactly. That error must also be
		// non-empty, or the text check would prove nothing.
		assertTrue(SocketConnection.lastError.length() > 0);
		assertTrue(host.screen().contains("Connection failed: " + SocketConnection.lastError));
		assertEquals("5299", Global.srvPort);
	}

	@Test
	public void wrongPasswordIsShown() throws Exception {
		signIn("jabber", "alice@localhost", "wrong");
		assertTrue(host.until(() -> host.screen().contains("Wrong password or username"), 20000));
		// A wrong password must leave the app off the main screen.
		assertFalse(host.top() instanceof MainActivity);
	}

	@Test
	public void restartedStreamOffersOnlyItsOwnMechanisms() throws Exception {
		// a server that offers SCRAM-SHA-1 and PLAIN, then, on the restarted stream, PLAIN alone
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() -> {
			try (Socket s = server.accept()) {
				InputStream in = s.getInputStream();
				OutputStream out = s.getOutputStream();
				// Two rounds, one per stream: the first offers both mechanisms, the second offers
				// PLAIN alone.
				for (String mechs : new String[] {"<mechanism>SCRAM-SHA-1</mechanism><mechanism>PLAIN</mechanism>", "<mechanism>PLAIN</mechanism>"}) {
					int b;
					// Reads up to the first '>' of what the client sends, then answers with a
					// stream header and that round's features.
					while ((b = in.read()) != -1 && b != '>') {
					}
					out.write(("<stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' id='s1' from='localhost' version='1.0'>"
							+ "<stream:features><mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'>" + mechs + "</mechanisms></stream:features>").getBytes());
					out.flush();
				}
				// Reads and drops input until the client closes, so the socket stays open while
				// the test runs. Any exception ends the thread silently.
				while (in.read() != -1) {
				}
			} catch (Exception e) {
			}
		});
		t.start();
		// Loads the connection class by name and makes its no-argument constructor accessible.
		// Each method used below is then looked up and made accessible too.
		Class<?> k = Class.forName("com.bridano.xmpp.FastXmppSocketConnection");
		Constructor<?> ctor = k.getDeclaredConstructor();
		ctor.setAccessible(true);
		Object c = ctor.newInstance();
		Method open = k.getMethod("open", String.class, String.class, String.class, boolean.class, String.class);
		Method restart = k.getMethod("restartStream", String.class);
		Method authType = k.getMethod("authType", String.class);
		Method close = k.getMethod("close");
		for (Method m : new Method[] {open, restart, authType, close}) m.setAccessible(true);
		// open returns 0 once connected to this test's server port.
		assertEquals(0, open.invoke(c, "localhost", "127.0.0.1", "" + server.getLocalPort(), false, "localhost"));
		assertTrue((Boolean) authType.invoke(c, "SCRAM-SHA-1"));
		// After restartStream, authType must follow only the new features: PLAIN is offered and
		// SCRAM-SHA-1 no longer is.
		assertEquals(0, restart.invoke(c, "localhost"));
		assertTrue((Boolean) authType.invoke(c, "PLAIN"));
		assertFalse((Boolean) authType.invoke(c, "SCRAM-SHA-1"));
		close.invoke(c);
		// Waits up to 5 s for the server thread before closing the listening socket.
		t.join(5000);
		server.close();
	}
}
