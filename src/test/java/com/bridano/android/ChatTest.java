package com.bridano.android;

import static com.bridano.android.ContactsTest.CAROL;
import static com.bridano.android.Host.indexOf;
import static com.bridano.android.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bridano.misc.FastXml;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** Jobs 8, 12: recent chats and the one-to-one chat. carol is the app, dave a Peer. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
	private Host host = new Host();
	private Peer dave;

	@After
	public void tearDown() {
		host.shutdown();
		if (dave != null) dave.close();
	}

	TextView badge() {
		return (TextView) host.top().getActionBar().getCustomView().findViewById(R.id.badge);
	}

	ListView recent() {
		return (ListView) host.top().findViewById(R.id.chat_list);
	}

	/** 25 chats kept from earlier runs; the list shows a page of 20, the rest on scrolling down. */
	private void oldChatsShown() throws Exception {
		DatabaseHandler db = new DatabaseHandler(host.app);
		db.setUsername(CAROL);
		for (int i = 0; i < 25; i++) {
			ChatMessage m = new ChatMessage();
			m.jid = "old" + i + "@localhost";
			m.name = "old" + i;
			m.type = ChatMessage.MESSAGE_TYPE_INCOMING;
			m.message = "earlier " + i;
			db.addToRecent(m, 0);
		}
		Global.recentRowId = Long.MAX_VALUE;	// as in a new process
		dave = new Peer("dave", "localhost");
		host.signedIn(CAROL, "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.menu_chats);
		host.step();
		assertTrue(host.until(() -> recent().getAdapter().getCount() >= 20, 5000));
		assertEquals(-1, indexOf(rows(recent()), "earlier 4"));
	}

	@Test
	public void tapOnTheLoadingRowDoesNothing() throws Exception {
		oldChatsShown();
		RecentChatsFragment page = null;
		for (android.support.v4.app.Fragment f : ((android.support.v4.app.FragmentActivity) host.top()).getSupportFragmentManager().getFragments())
			if (f instanceof RecentChatsFragment) page = (RecentChatsFragment) f;
		page.loadRecent();	// as scrolling to the end does: the loading row is shown below the list
		recent().performItemClick(null, recent().getCount() - 1, 0);
		assertTrue(host.until(() -> indexOf(rows(recent()), "earlier 0") == 24, 5000));
		assertTrue(host.top() instanceof MainActivity);
	}

	@Test
	public void recentChatsWithBadgeRemoveClearAndLoadMore() throws Exception {
		oldChatsShown();
		recent().setSelection(recent().getAdapter().getCount() - 1);
		assertTrue(host.until(() -> indexOf(rows(recent()), "earlier 0") == 24, 5000));

		// a new message goes on top, unread, and the badge counts it
		assertFalse(badge().isShown());
		dave.xmpp.sendMessage(CAROL, "are you there?");
		assertTrue(host.until(() -> indexOf(rows(recent()), "dave") == 0, 10000));
		assertTrue(rows(recent()).get(0).contains("are you there?"));
		assertEquals("1", badge().getText().toString());
		assertTrue(badge().isShown());

		// remove one (long press, context menu)
		recent().setSelection(0);
		host.step();
		host.contextItem(recent(), "old23", "Remove from recent");
		assertEquals(-1, indexOf(rows(recent()), "old23"));
		assertEquals(25, recent().getAdapter().getCount());
		assertTrue(host.until(() -> Global.db.getRecent(100, Long.MAX_VALUE).size() == 25, 5000));

		// clear: the list, the badge and the stored rows
		shadowOf(host.top()).clickMenuItem(R.id.clear_recent);
		host.step();
		assertEquals(0, recent().getAdapter().getCount());
		assertFalse(badge().isShown());
		assertTrue(host.until(() -> Global.db.getRecent(100, Long.MAX_VALUE).isEmpty(), 5000));
	}

	ListView messages() {
		return (ListView) host.top().findViewById(R.id.message_list);
	}

	TextView edit() {
		return (TextView) host.top().findViewById(R.id.chat_edit);
	}

	/** Long-presses the message row with the text and clicks the item of the menu over it. */
	void messageMenu(String text, String item) {
		ListView lv = messages();
		int i = indexOf(rows(lv), text);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(i, null, lv), i, i);
		android.view.View menu = shadowOf(host.app).getLatestPopupWindow().getContentView();
		find(menu, item).performClick();
		host.step();
	}

	/** The first view that shows the text. */
	private static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	private static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	@Test
	public void chatSendReceiveHistorySmileysCopyQuoteAndNotification() throws Exception {
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((p, shadow) -> sounds.add(shadow));
		Peer.friends("carol", "dave");
		dave = new Peer("dave", "localhost");
		host.signedIn(CAROL, "jabber");
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "dave | Available") >= 0, 10000));
		sounds.clear();

		// two messages from dave: recent list, badge, notification and sound
		dave.xmpp.sendMessage(CAROL, "first from dave");
		dave.xmpp.sendMessage(CAROL, "second from dave");
		assertTrue(host.until(() -> host.notification().equals("dave: second from dave"), 10000));
		assertFalse(sounds.isEmpty());
		assertEquals("1", badge().getText().toString());
		shadowOf(host.top()).clickMenuItem(R.id.menu_chats);
		host.step();
		assertTrue(rows(recent()).get(0).contains("dave") && rows(recent()).get(0).contains("second from dave"));

		// the chat shows both; opening it reads them and clears the notification
		host.click(recent(), "second from dave");
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		assertTrue(indexOf(rows(messages()), "first from dave") >= 0 && indexOf(rows(messages()), "second from dave") >= 0);
		assertEquals("", host.notification());
		assertFalse(badge().isShown());

		// an empty message is not sent; an answer is
		int count = messages().getAdapter().getCount();
		host.top().findViewById(R.id.send).performClick();
		edit().setText("hi dave");
		host.top().findViewById(R.id.send).performClick();
		assertTrue(dave.saw("message " + CAROL + "/Android: hi dave", 10000));
		assertTrue(host.until(() -> indexOf(rows(messages()), "hi dave") >= 0, 5000));
		assertEquals(count + 1, messages().getAdapter().getCount());
		assertEquals("", edit().getText().toString());
		for (String line : dave.seen) assertFalse(line, line.equals("message " + CAROL + "/Android: "));

		// with the chat open, a message is read at once: no notification, no badge
		dave.xmpp.sendMessage(CAROL, "while open");
		assertTrue(host.until(() -> indexOf(rows(messages()), "while open") >= 0, 10000));
		assertEquals("", host.notification());
		assertFalse(badge().isShown());

		// a smiley from the smileys popup goes into the text
		host.top().findViewById(R.id.smile).performClick();
		android.view.View smile = ((android.view.ViewGroup) ((android.view.ViewGroup) find(
				shadowOf(host.app).getLatestPopupWindow().getContentView(), android.widget.TableLayout.class).getChildAt(0))).getChildAt(0);
		String code = (String) smile.getTag();
		smile.performClick();
		assertEquals(code + " ", edit().getText().toString());
		host.top().findViewById(R.id.send).performClick();
		assertTrue(dave.saw("message " + CAROL + "/Android: " + code, 10000));

		// copy and quote a message
		messageMenu("first from dave", "Copy");
		android.content.ClipboardManager cm = (android.content.ClipboardManager) host.app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("first from dave", cm.getPrimaryClip().getItemAt(0).getText().toString());
		messageMenu("second from dave", "Quote");
		assertEquals("\"second from dave\" - ", edit().getText().toString());

		// after a restart the chat comes back from the database
		host.shutdown();
		host = new Host();
		host.signedIn(CAROL, "jabber");
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "dave | Available") >= 0, 10000));
		host.click(host.contacts(), "dave");
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		assertTrue(host.until(() -> indexOf(rows(messages()), "first from dave") >= 0 && indexOf(rows(messages()), "hi dave") >= 0, 5000));
	}

	@Test
	public void undeliveredMessageIsShownInTheChat() throws Exception {
		host.signedIn(CAROL, "jabber");
		MiscUtils.openChat(host.top(), "nobody-carol-knows@localhost", false);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		edit().setText("anyone?");
		host.top().findViewById(R.id.send).performClick();
		assertTrue(host.until(() -> indexOf(rows(messages()), "Message not delivered") >= 0, 10000));
	}

	@Test
	public void stanzaPartsAreFoundAgainAndPastAComment() {
		// the same child by namespace, asked twice and after a walk over the children
		FastXml p = new FastXml("<presence from='dave@localhost/pc'><c xmlns='http://jabber.org/protocol/caps' ext='voice-v1'/>"
				+ "<x xmlns='vcard-temp:x:update'><photo>ab12</photo></x></presence>");
		assertEquals("ab12", p.child("x", "vcard-temp:x:update").child("photo").text());
		assertEquals("ab12", p.child("x", "vcard-temp:x:update").child("photo").text());
		FastXml c = new FastXml();
		while (p.nextChild(c)) {
		}
		assertEquals("ab12", p.child("x", "vcard-temp:x:update").child("photo").text());

		// a comment with markup in it is skipped whole
		FastXml m = new FastXml("<message from='dave@localhost/pc' type='chat'><!-- <body>draft</body> --><body>sent</body></message>");
		assertEquals("sent", m.child("body").text());
	}
}
