/*
 * Drives the app's group-chat screens under Robolectric against a running local XMPP server, with
 * a second client (Peer) acting as the other occupant. Each test signs the app in through Host and
 * enters the room through addRoom. It then alternates between acting on the screen and waiting:
 * shows() polls the app's screen text and peerSaw() polls the lines the peer recorded, and both
 * keep the app's looper turning while they wait. tearDown closes the peer, when one was made, and
 * then shuts the host down.
 */
package com.bridano.android;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bridano.misc.FastXml;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

/** Jobs 13 to 15 against the local server's MUC service (conference.localhost): erin and frank. */
@RunWith(RobolectricTestRunner.class)
public class MucTest {
	private final Host host = new Host();
	/**
	 * JUnit builds a new instance for each test, so each test gets a room name from the clock, and
	 * rooms left on the server by earlier runs are not reused. addRoom types the part before '@'
	 * as the room.
	 */
	private final String room = "muc" + System.currentTimeMillis() + "@conference.localhost";
	private Peer peer;

	@After
	public void tearDown() {
		// peer is still null in a test that fails before it makes one.
		if (peer != null) peer.close();
		host.shutdown();
	}

	@Test
	public void savedRoomIsAddedJoinedLeftAndJoinedAgain() throws Exception {
		host.signedIn("erin@localhost", "jabber");
		peer = new Peer("frank", "localhost");
		peer.xmpp.sendMucPresence(room, "frank", "");
		// Frank enters first, so the room already exists when he sends the message that erin
		// should later receive on joining. peerSaw waits for the room to echo his own presence
		// back to him.
		assertTrue(peerSaw("mucpresence <presence ", "from='" + room + "/frank'"));
		peer.xmpp.sendGroupMessage(room, "before you came");
		addRoom("erin", "");
		assertTrue(peerSaw("mucpresence <presence ", "from='" + room + "/erin'"));
		assertTrue(shows("<frank> before you came"));
		// Clearing what the peer saw means the next check matches only later lines, so erin's
		// first join cannot satisfy the rejoin check below.
		peer.seen.clear();
		host.menu(R.id.leave_room);
		assertTrue(host.untilTop(RoomListActivity.class, 5000));
		assertTrue(peerSaw("type='unavailable'"));
		assertTrue(shows(room));
		peer.seen.clear();
		ListView list = ((RoomListActivity) host.top()).getListView();
		// getChildAt(0) is the first visible row of the saved-room list, whose text the
		// shows(room) check above has just confirmed.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		assertTrue(peerSaw("mucpresence <presence ", "from='" + room + "/erin'"));
	}

	@Test
	public void roomChatTopicParticipantsAndPrivateMessage() throws Exception {
		host.signedIn("erin@localhost", "jabber");
		addRoom("erin", "");
		assertTrue(shows("erin has joined"));
		peer = new Peer("frank", "localhost");
		peer.xmpp.sendMucPresence(room, "frank", "");
		assertTrue(peerSaw("mucpresence <presence ", "from='" + room + "/erin'"));
		assertTrue(shows("frank has joined"));
		host.menu(R.id.participants);
		settle();
		// The two leading spaces and the newline match Host.screen's line format, so only whole
		// nickname lines count, not text like "erin has joined".
		assertTrue(shows("  erin\n") && shows("  frank\n"));

		((EditText) host.top().findViewById(R.id.chat_edit)).setText("hello from erin");
		host.top().findViewById(R.id.send).performClick();
		assertTrue(peerSaw("group " + room + "/erin: hello from erin"));
		peer.xmpp.sendGroupMessage(room, "hi erin");
		assertTrue(shows("<frank> hi erin"));

		host.menu(R.id.topic);
		host.dialogText("Plans for today");
		assertTrue(peerSaw("subject=Plans for today"));
		assertTrue(shows("erin has set the topic: Plans for today"));

		// a tap on frank in the drawer opens the private chat with room/frank
		ListView drawer = (ListView) host.top().findViewById(R.id.left_drawer);
		drawer.performItemClick(drawer.getChildAt(1), 1, 1);
		settle();
		assertFalse(host.top().getIntent().hasExtra("open_private_chat"));	// used once
		((EditText) host.top().findViewById(R.id.chat_edit)).setText("just between us");
		host.top().findViewById(R.id.send).performClick();
		assertTrue(peerSaw("message " + room + "/erin: just between us"));
		peer.xmpp.sendMessage(room + "/erin", "agreed");
		assertTrue(shows("agreed"));
	}

	@Test
	public void moderationListsAndConfiguration() throws Exception {
		host.signedIn("erin@localhost", "jabber");
		addRoom("erin", "");
		assertTrue(shows("erin has joined"));
		// The override records each disco info reply as "info <jid> <first identity name>", which
		// the room-name check after the configuration form matches.
		peer = new Peer("frank", "localhost") {
			@Override
			public void onXmppDiscoInfo(String fjid, ArrayList<DiscoIdentity> ids, ArrayList<String> features) {
				seen.add("info " + fjid + " " + ids.get(0).name);
			}
		};
		peer.xmpp.sendMucPresence(room, "frank", "");
		assertTrue(shows("frank has joined"));
		host.menu(R.id.participants);
		settle();
		ListView drawer = (ListView) host.top().findViewById(R.id.left_drawer);
		peer.seen.clear();
		// contextItem long-presses frank's drawer row and picks the item from the dialog it opens.
		// Each assert then waits for the server to relay the changed role or affiliation to frank.
		host.contextItem(drawer, "frank", "Grant moderator");
		assertTrue(peerSaw("role='moderator'"));
		host.contextItem(drawer, "frank", "Make member");
		assertTrue(peerSaw("affiliation='member'"));

		host.menu(R.id.member_list);
		assertTrue(host.untilTop(MucListActivity.class, 10000));
		assertTrue(shows("frank@localhost"));
		host.top().finish();
		assertTrue(host.untilTop(ChatActivity.class, 5000));

		host.menu(R.id.room_configuration);
		assertTrue(host.untilTop(DataFormActivity.class, 10000));
		((DataFormActivity) host.top()).getField("muc#roomconfig_roomname").setValue(Arrays.asList("Erin's room"));
		host.menu(R.id.ok);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		peer.xmpp.sendDiscoInfoRequest(room, "");
		assertTrue(peerSaw("info " + room + " Erin's room"));
		// a later configuration reply that this screen did not ask for opens no form
		Global.xmpp.sendRoomConfigurationRequest(room, "en");
		// The app runs for two seconds with nothing expected, and the top screen must still be the
		// chat.
		host.idle(2000);
		assertTrue(host.top() instanceof ChatActivity);

		host.contextItem(drawer, "frank", "Kick");
		// 307 is the XEP-0045 status code for a kicked occupant.
		assertTrue(peerSaw("code='307'"));
		assertTrue(shows("frank has been kicked"));
		assertTrue(host.until(() -> !host.screen().contains("  frank\n"), 5000));
	}

	@Test
	public void kickedOccupantSeesRemoval() throws Exception {
		host.signedIn("frank@localhost", "jabber");
		peer = new Peer("erin", "localhost");
		peer.xmpp.sendMucPresence(room, "erin", "");
		assertTrue(peerSaw("mucpresence <presence ", "from='" + room + "/erin'"));
		addRoom("frank", "");
		assertTrue(shows("frank has joined"));
		// Erin changes frank's role through his occupant JID, and the test expects this to show
		// the kick and remove the room from Global.rooms.
		peer.xmpp.sendRole(room + "/frank", 0, "");
		assertTrue(shows("frank has been kicked"));
		assertFalse(Global.rooms.containsKey(room));
	}

	@Test
	public void wrongRoomPasswordShowsServerError() throws Exception {
		host.signedIn("erin@localhost", "jabber");
		peer = new Peer("frank", "localhost") {
			@Override
			public void onXmppRoomConfiguration(String id, FastXml xml) {
				// The configuration reply is recorded as XML text, so peerSaw can find the room
				// secret in it.
				seen.add("config " + xml.toString());
			}
		};
		peer.xmpp.sendMucPresence(room, "frank", "");
		assertTrue(peerSaw("mucpresence <presence ", "from='" + room + "/frank'"));
		// Frank makes the room password-protected with the secret "right", then asks for the form
		// back. Seeing "right" in the reply confirms the change before erin tries "wrong".
		peer.xmpp.sendRoomConfiguration(room, "<x xmlns='jabber:x:data' type='submit'>"
			+ "<field var='FORM_TYPE'><value>http://jabber.org/protocol/muc#roomconfig</value></field>"
			+ "<field var='muc#roomconfig_passwordprotectedroom'><value>1</value></field>"
			+ "<field var='muc#roomconfig_roomsecret'><value>right</value></field></x>");
		peer.xmpp.sendRoomConfigurationRequest(room, "en");
		assertTrue(peerSaw("<value>right</value>"));
		addRoom("erin", "wrong");
		assertTrue(shows("Error: not-authorized"));
		assertFalse(Global.rooms.containsKey(room));
	}

	/** Main screen -> saved rooms -> add room -> OK: the chat of the joined room. */
	private void addRoom(String nick, String password) {
		host.menu(R.id.join_room);
		assertTrue(host.untilTop(RoomListActivity.class, 5000));
		host.menu(R.id.add);
		assertTrue(host.untilTop(AddRoomActivity.class, 5000));
		((EditText) host.top().findViewById(R.id.room)).setText(room.substring(0, room.indexOf('@')));
		((EditText) host.top().findViewById(R.id.host)).setText("conference.localhost");
		((EditText) host.top().findViewById(R.id.nick)).setText(nick);
		((EditText) host.top().findViewById(R.id.password)).setText(password);
		host.menu(R.id.ok);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
	}

	/** Lets the drawer slide: advances the clock a frame at a time and draws the screen. */
	private void settle() {
		// The bitmap gives the views a surface to draw on. 30 frames of 16 ms advance the clock by
		// 480 ms, enough for the drawer to slide. host.step then runs what came due and carries
		// out the app's requests.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			host.top().getWindow().getDecorView().draw(canvas);
		}
		host.step();
	}

	/** Waits, with the app running, until the peer recorded a line containing all the texts. */
	private boolean peerSaw(String... texts) {
		// A single recorded line must contain every text. The wait gives up after 10 s and returns
		// false, so the caller's assertTrue fails.
		return host.until(() -> peer.seen.stream().anyMatch(s -> Peer.containsAll(s, texts)), 10000);
	}

	private boolean shows(String text) {
		// Looks at the whole screen dump, including a showing dialog, for up to 10 s.
		return host.until(() -> host.screen().contains(text), 10000);
	}
}
