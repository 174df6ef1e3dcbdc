package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import com.bridano.stubs.Gateway;
import com.bridano.stubs.TurnServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 22: phone calls from the dialpad through the gateway (its stand-in on the local server),
 * with the gateway's progress and cost lines and the balance. kim is the app.
 */
@RunWith(RobolectricTestRunner.class)
public class GatewayTest {
	private final Host host = new Host();
	private final Gateway gateway = new Gateway();
	private TurnServer turn;

	@Before
	public void setUp() throws Exception {
		gateway.start(60000);
		turn = new TurnServer(0);
		turn.start();
		host.file("turn.txt", "127.0.0.1;" + turn.getPort() + ";1970-01-01 00:00:00.000;100;1");
		CallAudio.microphone();
		CallAudio.tracks.clear();
	}

	@After
	public void tearDown() {
		host.shutdown();
		turn.close();
		gateway.close();
	}

	@Test
	public void dialpadCallThroughTheGateway() throws Exception {
		host.signedIn("kim@localhost", "jabber");
		// the balance from the gateway shows in the profile
		shadowOf(host.top()).clickMenuItem(R.id.action_status);
		assertTrue(host.untilTop(ProfileActivity.class, 5000));
		assertTrue(host.screen(), host.until(() -> host.screen().contains("$1.50"), 5000));
		host.top().onBackPressed();
		assertTrue(host.untilTop(MainActivity.class, 5000));
		// Secure: obfuscated STUN and encrypted RTP, which the gateway echoes as it comes
		host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).edit().putString("encryption", "2").commit();
		// dialpad: the country from the list, then the number
		dial("United States", "5551234567");
		assertTrue(host.untilTop(CallActivity.class, 5000));
		Activity call = host.top();
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Balance: $1.50"), 5000));
		assertTrue(host.screen(), host.until(() -> host.screen().contains("via loopback costs $0.02/min."), 10000));
		// talking from the gateway's "Now talking", audio both ways (the gateway echoes it)
		assertTrue(host.screen(), host.until(() -> host.screen().contains("00:02"), 15000));
		assertTrue(host.until(() -> CallAudio.heard(25) == 1, 10000));
		assertTrue(turn.obfuscated > 0);
		// end: the charged time and cost, then the new balance
		call.findViewById(R.id.end_call).performClick();
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Call cost: $0.02"), 5000));
		assertTrue(host.screen(), host.screen().matches("(?s).*Charged time: [1-9][0-9]* sec\\..*"));
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Balance: $1.48"), 5000));
		// the feedback and payment links open the gateway's pages
		call.findViewById(R.id.feedback).performClick();
		assertEquals("http://127.0.0.1:8089/page?user=kim%40localhost&act=feedback&platform=android&version="
			+ Global.appVersion + "&dst=%2B15551234567", page());
		host.top().onBackPressed();
		assertTrue(host.untilTop(CallActivity.class, 5000));
		call.findViewById(R.id.balance).performClick();
		assertEquals("http://127.0.0.1:8089/page?user=kim%40localhost&act=payment", page());
	}

	@Test
	public void refusedNumberShowsTheGatewaysMessage() throws Exception {
		host.signedIn("kim@localhost", "jabber");
		dial("United States", "9005550100");
		assertTrue(host.untilTop(CallActivity.class, 5000));
		assertTrue(host.screen(), host.until(() -> host.screen().contains("call failed"), 10000));
		assertTrue(host.screen(), host.screen().contains("Call failed,  please check your balance and buy more."));
	}

	/** Job 10 with 22: a number added in an earlier run comes from the server's roster at sign-in and is still called. */
	@Test
	public void numberInTheRosterAtSignInCanBeCalled() throws Exception {
		String number = "+15557654321@telnobex.com";
		Peer earlier = new Peer("kim", "localhost");
		earlier.xmpp.sendSubscribe(number, "");
		earlier.close();
		host.signedIn("kim@localhost", "jabber");
		assertTrue(host.until(() -> Global.contactListener.getContact(number) != null, 5000));
		MiscUtils.openChat(host.top(), number, false);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		host.menu(R.id.call);
		assertTrue(host.untilTop(CallActivity.class, 5000));
		assertTrue(host.screen(), host.until(() -> host.screen().contains("00:02"), 15000));
	}

	private void dial(String country, String digits) {
		shadowOf(host.top()).clickMenuItem(R.id.action_dialpad);
		assertTrue(host.untilTop(DialpadActivity.class, 5000));
		host.top().findViewById(R.id.dialpad_country_button).performClick();
		assertTrue(host.untilTop(CountryListActivity.class, 5000));
		host.click(((CountryListActivity) host.top()).getListView(), country);
		assertTrue(host.untilTop(DialpadActivity.class, 5000));
		View pad = host.top().getWindow().getDecorView();
		int[] keys = { R.id.dialpad_button0, R.id.dialpad_button1, R.id.dialpad_button2, R.id.dialpad_button3, R.id.dialpad_button4,
			R.id.dialpad_button5, R.id.dialpad_button6, R.id.dialpad_button7, R.id.dialpad_button8, R.id.dialpad_button9 };
		for (char c : digits.toCharArray()) pad.findViewById(keys[c - '0']).performClick();
		assertTrue(host.screen(), host.screen().contains(country + " (+1)"));
		pad.findViewById(R.id.dialpad_call_button).performClick();
	}

	private String page() {
		assertTrue(host.untilTop(WebViewActivity.class, 5000));
		return shadowOf((WebView) host.top().findViewById(R.id.webview)).getLastLoadedUrl();
	}
}
