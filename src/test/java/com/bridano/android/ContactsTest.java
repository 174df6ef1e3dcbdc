package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Jobs 7, 9, 10, 11: the contact list, adding contacts and numbers, contact details. carol is the app, dave a Peer. */
@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	static final String CAROL = "carol@localhost", DAVE = "dave@localhost";
	private final Host host = new Host();
	private final List<Peer> peers = new ArrayList<>();

	@After
	public void tearDown() {
		host.shutdown();
		for (Peer p : peers) p.close();
	}

	Peer peer(String user) throws InterruptedException {
		Peer p = new Peer(user, "localhost");
		peers.add(p);
		return p;
	}

	/** carol and dave see each other (subscription both), set up on the server before the app starts. */
	static void friends() throws InterruptedException {
		Peer c = new Peer("carol", "localhost"), d = new Peer("dave", "localhost");
		unfriend(c, d);
		c.xmpp.sendSubscribe(DAVE, "");
		assertTrue(d.saw("subscribe " + CAROL, 5000));
		d.xmpp.sendSubscribed(CAROL);
		assertTrue(c.saw("subscribe " + DAVE, 5000));
		c.xmpp.sendSubscribed(DAVE);
		assertTrue(c.saw("jid='" + DAVE + "' subscription='both'", 5000));
		c.close();
		d.close();
	}

	/** Neither has the other in the roster; returns once the server has done it, with what it sent forgotten. */
	static void unfriend(Peer c, Peer d) throws InterruptedException {
		c.xmpp.sendDelete(DAVE);
		d.xmpp.sendDelete(CAROL);
		roundTrip(c);
		roundTrip(d);
		c.seen.clear();
		d.seen.clear();
	}

	static void roundTrip(Peer p) throws InterruptedException {
		String mark = "sync" + System.nanoTime();
		p.xmpp.sendMessage(p.xmpp.fullJid(), mark);
		assertTrue(p.saw(mark, 5000));
	}

	/** The text of each row the list shows: its text views, joined by " | ". */
	static List<String> rows(ListView lv) {
		List<String> out = new ArrayList<>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			StringBuilder sb = new StringBuilder();
			text(lv.getAdapter().getView(i, null, lv), sb);
			out.add(sb.toString());
		}
		return out;
	}

	private static void text(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).length() > 0) sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) text(((ViewGroup) v).getChildAt(i), sb);
	}

	static int indexOf(List<String> rows, String text) {
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
		return -1;
	}

	/** The first view that shows the text. */
	static View find(View v, String text) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			View t = find(((ViewGroup) v).getChildAt(i), text);
			if (t != null) return t;
		}
		return null;
	}

	static <T extends View> T find(View v, Class<T> c) {
		if (c.isInstance(v)) return c.cast(v);
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
			T t = find(((ViewGroup) v).getChildAt(i), c);
			if (t != null) return t;
		}
		return null;
	}

	/** The options menu as the action bar builds it (action views included). */
	android.view.Menu optionsMenu() {
		android.app.Activity a = host.top();
		android.view.Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(android.view.Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	ListView contacts() {
		return (ListView) host.top().findViewById(R.id.contact_list);
	}

	void popup(int itemId) {
		host.top().getActionBar().getCustomView().findViewById(R.id.title).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		p.getMenu().performIdentifierAction(itemId, 0);
		host.step();
	}

	@Test
	public void contactListShowsPresenceFiltersAndSearch() throws Exception {
		friends();
		// a phone contact in the roster, named to sort before dave by name
		Peer c = new Peer("carol", "localhost");
		c.xmpp.sendSubscribe("+15550001@telnobex.com/TelnoBex", "Aaron phone");
		assertTrue(c.saw("Aaron phone", 5000));
		c.close();
		Peer dave = peer("dave");

		host.signedIn(CAROL, "jabber");
		assertTrue(host.until(() -> indexOf(rows(contacts()), "dave | Available") >= 0, 10000));

		dave.xmpp.sendPresence(3, "out for lunch");
		assertTrue(host.until(() -> indexOf(rows(contacts()), "dave | out for lunch") >= 0, 10000));

		// offline contacts (the phone contact has no presence) come and go with the popup
		assertEquals(-1, indexOf(rows(contacts()), "Aaron phone"));
		popup(R.id.show_offline_contacts);
		assertTrue(indexOf(rows(contacts()), "Aaron phone") > indexOf(rows(contacts()), "dave"));
		popup(R.id.sort_by_name);
		assertTrue(indexOf(rows(contacts()), "Aaron phone") < indexOf(rows(contacts()), "dave"));
		popup(R.id.show_phone_contacts);
		assertEquals(-1, indexOf(rows(contacts()), "Aaron phone"));
		popup(R.id.show_phone_contacts);
		assertTrue(indexOf(rows(contacts()), "Aaron phone") >= 0);

		// the search field of the action bar filters the list
		SearchView search = (SearchView) optionsMenu().findItem(R.id.menu_search).getActionView();
		((TextView) search.findViewById(R.id.search_text)).setText("aar");
		host.step();
		assertEquals(-1, indexOf(rows(contacts()), "dave"));
		assertTrue(indexOf(rows(contacts()), "Aaron phone") >= 0);
		search.findViewById(R.id.close_button).performClick();
		host.step();
		assertTrue(indexOf(rows(contacts()), "dave") >= 0);

		// without offline contacts, dave goes when he signs off
		popup(R.id.show_offline_contacts);
		dave.close();
		assertTrue(host.until(() -> indexOf(rows(contacts()), "dave") < 0, 10000));
	}

	@Test
	public void addContactIsAcceptedAndBothAreOnline() throws Exception {
		Peer dave = peer("dave");
		unfriend(peer("carol"), dave);
		host.signedIn(CAROL, "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.add_contact);
		assertTrue(host.untilTop(AddContactActivity.class, 5000));
		((TextView) host.top().findViewById(R.id.jid)).setText(DAVE);
		((TextView) host.top().findViewById(R.id.name)).setText("Dave D");
		shadowOf(host.top()).clickMenuItem(R.id.ok);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		assertTrue(dave.saw("subscribe " + CAROL, 10000));

		dave.xmpp.sendSubscribed(CAROL);
		host.top().finish();
		assertTrue(host.untilTop(MainActivity.class, 5000));
		assertTrue(host.until(() -> indexOf(rows(contacts()), "Dave D | Available") >= 0, 10000));
		assertTrue(dave.saw("from='" + CAROL + "/Android'", 10000));
	}

	/** The text of the app's notification, "" when there is none. */
	static String notification(Host host) {
		android.app.NotificationManager nm = (android.app.NotificationManager) host.app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		android.app.Notification n = shadowOf(nm).getNotification(0);
		return n == null ? "" : n.extras.getCharSequence(android.app.Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(android.app.Notification.EXTRA_TEXT);
	}

	/** Clicks the row of the list that shows the text. */
	static void click(Host host, ListView lv, String text) {
		int i = indexOf(rows(lv), text);
		assertTrue(text + " not in " + rows(lv), i >= 0);
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		host.step();
	}

	/** Clicks the item of the showing list dialog (a context menu) that has the text. */
	static void dialogItem(Host host, String text) {
		ListView lv = ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getListView();
		click(host, lv, text);
	}

	/** Clicks a button of the showing dialog. */
	static void dialogButton(Host host, int which) {
		((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(which).performClick();
		host.step();
	}

	@Test
	public void invitationShowsInRecentAndNotificationThenDeclineOrAccept() throws Exception {
		Peer dave = peer("dave");
		unfriend(peer("carol"), dave);
		host.signedIn(CAROL, "jabber");

		dave.xmpp.sendSubscribe(CAROL, "");
		assertTrue(host.until(() -> notification(host).equals("dave: wants to add you as a friend"), 10000));
		host.top().getActionBar().getCustomView().findViewById(R.id.badge).performClick();
		host.step();
		ListView recent = (ListView) host.top().findViewById(R.id.chat_list);
		click(host, recent, "wants to add you as a friend");
		assertTrue(host.screen().contains("Accept invitation?"));
		dialogButton(host, android.content.DialogInterface.BUTTON_NEGATIVE);
		assertTrue(dave.saw("type='unsubscribed'", 10000));
		assertEquals(-1, indexOf(rows(recent), "wants to add you as a friend"));
		assertEquals("", notification(host));

		dave.xmpp.sendSubscribe(CAROL, "");
		assertTrue(host.until(() -> indexOf(rows(recent), "wants to add you as a friend") >= 0, 10000));
		click(host, recent, "wants to add you as a friend");
		dialogButton(host, android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		assertTrue(dave.saw("type='subscribed'", 10000));
		// carol asks back; once dave agrees both are online
		assertTrue(dave.saw("subscribe " + CAROL, 10000));
		dave.xmpp.sendSubscribed(CAROL);
		assertTrue(dave.saw("from='" + CAROL + "/Android'", 10000));
		host.top().finish();
		assertTrue(host.untilTop(MainActivity.class, 5000));
		shadowOf(host.top()).clickMenuItem(R.id.menu_contacts);
		assertTrue(host.until(() -> indexOf(rows(contacts()), "dave | Available") >= 0, 10000));
	}

	@Test
	public void addPhoneNumberMakesAGatewayContact() throws Exception {
		String number = "+447700900123", jid = number + "@telnobex.com";
		Peer carol = peer("carol");
		carol.xmpp.sendDelete(jid);
		roundTrip(carol);
		host.signedIn(CAROL, "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.add_number);
		assertTrue(host.untilTop(AddNumberActivity.class, 5000));
		host.top().findViewById(R.id.country).performClick();
		assertTrue(host.untilTop(CountryListActivity.class, 5000));
		click(host, ((android.app.ListActivity) host.top()).getListView(), "United Kingdom");
		assertTrue(host.untilTop(AddNumberActivity.class, 5000));
		TextView phone = (TextView) host.top().findViewById(R.id.phone);
		assertEquals("+44", phone.getText().toString());
		assertTrue(host.screen().contains("United Kingdom (+44)"));
		phone.setText(number);
		((TextView) host.top().findViewById(R.id.name)).setText("Pizza shop");
		shadowOf(host.top()).clickMenuItem(R.id.ok);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		assertTrue(host.screen().contains("Pizza shop"));
		assertTrue(carol.saw("jid='" + jid + "' name='Pizza shop'", 10000));
		host.top().finish();
		assertTrue(host.untilTop(MainActivity.class, 5000));
		popup(R.id.show_offline_contacts);
		// shown with the phone icon
		View row = contacts().getAdapter().getView(indexOf(rows(contacts()), "Pizza shop"), null, contacts());
		assertEquals(R.drawable.icon_phone, shadowOf(((android.widget.ImageView) row.findViewById(R.id.contact_type)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void detailsShowVcardRenameChatCallAndRemove() throws Exception {
		friends();
		Peer carol = peer("carol"), dave = peer("dave");
		// a vCard with a photo, announced by its hash in dave's presence
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
		String hash = com.bridano.misc.SHA1.encode(com.bridano.misc.Base64.decode(png));
		dave.xmpp.sendVCardUpdate("<vCard xmlns='vcard-temp'><FN>Dave Dent</FN><NICKNAME>dd</NICKNAME>"
				+ "<PHOTO><TYPE>image/png</TYPE><BINVAL>" + png + "</BINVAL></PHOTO></vCard>");
		dave.xmpp.setAvatarHash(hash);
		roundTrip(dave);
		host.signedIn(CAROL, "jabber");
		assertTrue(host.until(() -> indexOf(rows(contacts()), "dave | Available") >= 0, 10000));
		// the app fetches the photo and the row shows it
		assertTrue(host.until(() -> {
			View r = contacts().getAdapter().getView(indexOf(rows(contacts()), "dave"), null, contacts());
			return ((android.widget.ImageView) r.findViewById(R.id.avatar)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
		}, 10000));

		// long press -> Details: status, jid, resource, subscription
		ListView lv = contacts();
		int i = indexOf(rows(lv), "dave");
		View row = lv.getChildAt(i - lv.getFirstVisiblePosition());
		assertTrue(lv.showContextMenuForChild(row));
		host.step();
		dialogItem(host, "Details");
		assertTrue(host.untilTop(DetailsActivity.class, 5000));
		String details = host.screen();
		assertTrue(details, details.contains("Available\n") && details.contains(DAVE) && details.contains("peer\n") && details.contains("both\n"));

		// the vCard, read-only
		host.top().findViewById(R.id.vcard).performClick();
		assertTrue(host.untilTop(VcardActivity.class, 10000));
		TextView fullname = (TextView) host.top().findViewById(R.id.fullname);
		assertEquals("Dave Dent", fullname.getText().toString());
		assertEquals(android.text.InputType.TYPE_NULL, fullname.getInputType());
		assertTrue(host.screen().contains("dd"));
		host.top().finish();
		assertTrue(host.untilTop(DetailsActivity.class, 5000));

		// rename: the server's roster gets the name
		shadowOf(host.top()).clickMenuItem(R.id.rename);
		host.step();
		((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.edit)).setText("Davey");
		dialogButton(host, android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(carol.saw("jid='" + DAVE + "' name='Davey'", 10000));
		assertTrue(host.screen().contains("Davey"));
		host.top().finish();
		assertTrue(host.untilTop(MainActivity.class, 5000));

		// chat, and from there the call screen
		click(host, contacts(), "Davey");
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		shadowOf(host.top()).clickMenuItem(R.id.call);
		assertTrue(host.untilTop(CallActivity.class, 5000));
		host.top().finish();
		assertTrue(host.untilTop(ChatActivity.class, 5000));

		// remove from the details: gone from the list and from the server's roster
		shadowOf(host.top()).clickMenuItem(R.id.details);
		assertTrue(host.untilTop(DetailsActivity.class, 5000));
		shadowOf(host.top()).clickMenuItem(R.id.remove);
		host.step();
		dialogButton(host, android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(carol.saw("jid='" + DAVE + "' subscription='remove'", 10000));
		assertTrue(host.untilTop(MainActivity.class, 5000));
		assertEquals(-1, indexOf(rows(contacts()), "Davey"));
	}
}
