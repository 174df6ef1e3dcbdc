package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 17 against the local server: service discovery (grace in the app). */
@RunWith(RobolectricTestRunner.class)
public class DiscoTest {
	private final Host host = new Host();

	@After
	public void tearDown() {
		host.shutdown();
	}

	/** Main menu -> Service discovery -> add the server: the request for its info and items. */
	private void discover(String server) throws Exception {
		host.signedIn("grace@localhost", "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.service_discovery);
		assertTrue(host.untilTop(DiscoItemsActivity.class, 5000));
		shadowOf(host.top()).clickMenuItem(R.id.add);
		assertTrue(host.until(() -> host.screen().contains("Server name"), 5000));
		host.dialogText(server);
	}

	/** Service discovery of "localhost": the server's info and items. */
	private void discoverLocalhost() throws Exception {
		discover("localhost");
		assertTrue(host.screen(), host.until(() -> host.top() instanceof DiscoItemsActivity
			&& host.top().getIntent().getStringExtra("fjid") != null, 10000));
	}

	private void click(String title) {
		ListView list = (ListView) host.top().findViewById(R.id.list);
		for (int i = 0; i < list.getCount(); i++) {
			if (((DiscoItem) list.getItemAtPosition(i)).getTitle().equals(title)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		throw new AssertionError("no " + title + " in\n" + host.screen());
	}

	@Test
	public void serverItemsAndInfoThenJoinItsConferenceService() throws Exception {
		discoverLocalhost();
		// info: jabber:iq:register -> "@Register"; items: the MUC service
		assertTrue(host.screen(), host.screen().contains("@Register") && host.screen().contains("conference.localhost"));
		click("conference.localhost");
		assertTrue(host.until(() -> host.screen().contains("@Join"), 10000));
		click("@Join");
		assertTrue(host.untilTop(AddRoomActivity.class, 5000));
		assertTrue(host.screen(), host.screen().contains("conference.localhost"));
	}

	@Test
	public void registerWithAService() throws Exception {
		discoverLocalhost();
		click("@Register");
		assertTrue(host.screen(), host.untilTop(DataFormActivity.class, 10000));
		// the server's form for a registered user: username and password (kept "secret")
		for (EditText e : host.edits()) if (e.getText().length() == 0) e.setText("secret");
		shadowOf(host.top()).clickMenuItem(R.id.ok);
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Registration success"), 10000));
	}

	@Test
	public void adHocCommandRunsToItsEnd() throws Exception {
		discoverLocalhost();
		click("Commands");
		// grace is an admin of localhost: the admin commands come first ("Get uptime" is off the screen)
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Add User"), 10000));
		// a command node with no items is executed at once
		click("Get uptime");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("This server has been running for"), 10000));
		// a command with a form and a session: execute -> form with sessionid -> submit -> completed
		click("Add User");
		assertTrue(host.screen(), host.untilTop(DataFormActivity.class, 10000) && host.screen().contains("Retype password"));
		String user = "new" + System.currentTimeMillis();
		java.util.List<EditText> edits = host.edits();
		edits.get(0).setText(user + "@localhost");
		for (EditText e : edits.subList(1, edits.size())) e.setText("secret");
		shadowOf(host.top()).clickMenuItem(R.id.ok);
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Account successfully created"), 10000));
		new Peer(user, "localhost").close();
	}

	@Test
	public void creditsAndServicesListsTheServersServices() throws Exception {
		host.signedIn("grace@localhost", "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.credits_and_services);
		// the items that services.example answers, on a screen of their own
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Chat rooms"), 10000));
		click("Chat rooms");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("@Join"), 10000));
		// the requesting screen finished: Back goes from the list to the main screen
		host.top().onBackPressed();
		assertTrue(host.until(() -> host.screen().contains("Chat rooms"), 5000));
		host.top().onBackPressed();
		assertTrue(host.screen(), host.untilTop(MainActivity.class, 5000));
	}

	@Test
	public void domainThatIsNotServedShowsTheServersError() throws Exception {
		discover("remote.example");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Communication with remote domains is not enabled"), 10000));
	}

	@Test
	public void formShowsItsImageAndEveryValueOfAMultiLineField() throws Exception {
		host.signedIn("grace@localhost", "jabber");
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
		// the form is the root, its image in a Bits of Binary element after the fields
		host.top().startActivity(new android.content.Intent(host.top(), DataFormActivity.class).putExtra("_title", "Form")
			.putExtra("_data", "<x xmlns='jabber:x:data' type='form'><field var='ocr' type='text-single' label='Text'>"
				+ "<media xmlns='urn:xmpp:media-element'><uri type='image/png'>cid:abc@bob.xmpp.org</uri></media></field>"
				+ "<field var='motd' type='text-multi' label='Message'><value>one</value><value>two</value></field>"
				+ "<data xmlns='urn:xmpp:bob' cid='abc@bob.xmpp.org' type='image/png'>" + png + "</data></x>"));
		assertTrue(host.untilTop(DataFormActivity.class, 5000));
		android.view.ViewGroup root = (android.view.ViewGroup) ((android.view.ViewGroup) host.top().findViewById(android.R.id.content)).getChildAt(0);
		root = (android.view.ViewGroup) root.getChildAt(0);
		boolean image = false;
		for (int i = 0; i < root.getChildCount(); i++) image |= root.getChildAt(i) instanceof android.widget.ImageView;
		assertTrue(image);
		EditText motd = host.edits().get(1);
		assertEquals("one\ntwo", motd.getText().toString());
		assertTrue((motd.getInputType() & android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
		// every line is kept when the screen is recreated
		motd.setText("three\nfour");
		host.rotate();
		assertEquals("three\nfour", host.edits().get(1).getText().toString());
	}

	@Test
	public void answersDiscoInfoAddressedToIt() throws Exception {
		host.signedIn("grace@localhost", "jabber");
		Peer heidi = new Peer("heidi", "localhost");
		try {
			heidi.xmpp.sendDiscoInfoRequest("grace@localhost/Android", "");
			assertTrue(heidi.seen.toString(), heidi.saw("discoinfo grace@localhost/Android [http://jabber.org/protocol/disco#info, http://www.google.com/xmpp/protocol/voice/v1", 10000));
		} finally {
			heidi.close();
		}
	}
}
