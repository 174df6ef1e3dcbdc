/*
 * Drives the app as carol under Robolectric against a local XMPP server. Peer objects act as other
 * clients, either dave or a second session of carol whose roster pushes the tests inspect. Each
 * test signs the app in through Host, acts on screens and then polls with until, untilTop or saw,
 * each with a timeout. Peers made through peer() are collected so that tearDown closes them after
 * the Host; a Peer built with new must be closed by the test itself.
 */
package com.bridano.android;

import static com.bridano.android.Host.indexOf;
import static com.bridano.android.Host.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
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
	/**
	 * Bare jids. The app's own full jid adds "/Android", as the expected stanzas below show.
	 */
	static final String CAROL = "carol@localhost", DAVE = "dave@localhost";
	private final Host host = new Host();
	/**
	 * Every Peer created through peer() ends up here for tearDown to close.
	 */
	private final List<Peer> peers = new ArrayList<>();

	@After
	public void tearDown() {
		host.shutdown();
		for (Peer p : peers) p.close();
	}

	/**
	 * Use this instead of new Peer whenever the test does not close the Peer itself.
	 */
	Peer peer(String user) throws InterruptedException {
		Peer p = new Peer(user, "localhost");
		peers.add(p);
		return p;
	}

	/**
	 * Opens the popup from the action bar title and fires one item by id. The options toggle, so
	 * calling it twice with the same id undoes the first call. The step lets the list refresh
	 * before the caller reads its rows.
	 */
	void popup(int itemId) {
		host.top().getActionBar().getCustomView().findViewById(R.id.title).performClick();
		PopupMenu p = ShadowPopupMenu.getLatestPopupMenu();
		p.getMenu().performIdentifierAction(itemId, 0);
		host.step();
	}

	@Test
	public void contactListShowsPresenceFiltersAndSearch() throws Exception {
		Peer.friends("carol", "dave");
		// a phone contact in the roster, named to sort before dave by name
		Peer c = new Peer("carol", "localhost");
		c.xmpp.sendSubscribe("+15550001@telnobex.com/TelnoBex", "Aaron phone");
		assertTrue(c.saw("Aaron phone", 5000));
		c.close();
		Peer dave = peer("dave");

		host.signedIn(CAROL, "jabber");
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "dave | Available") >= 0, 10000));

		// Once the presence arrives, the row shows this status text in place of "Available".
		dave.xmpp.sendPresence(3, "out for lunch");
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "dave | out for lunch") >= 0, 10000));

		// offline contacts (the phone contact has no presence) come and go with the popup
		assertEquals(-1, indexOf(rows(host.contacts()), "Aaron phone"));
		popup(R.id.show_offline_contacts);
		// With the default order, the offline phone contact comes after the online dave. After
		// sort_by_name, "Aaron" comes first.
		assertTrue(indexOf(rows(host.contacts()), "Aaron phone") > indexOf(rows(host.contacts()), "dave"));
		popup(R.id.sort_by_name);
		assertTrue(indexOf(rows(host.contacts()), "Aaron phone") < indexOf(rows(host.contacts()), "dave"));
		// Phone contacts start out shown, so the first toggle hides the row and the second brings
		// it back.
		popup(R.id.show_phone_contacts);
		assertEquals(-1, indexOf(rows(host.contacts()), "Aaron phone"));
		popup(R.id.show_phone_contacts);
		assertTrue(indexOf(rows(host.contacts()), "Aaron phone") >= 0);

		// the search field of the action bar filters the list
		SearchView search = (SearchView) host.optionsMenu().findItem(R.id.menu_search).getActionView();
		((TextView) search.findViewById(R.id.search_text)).setText("aar");
		host.step();
		assertEquals(-1, indexOf(rows(host.contacts()), "dave"));
		assertTrue(indexOf(rows(host.contacts()), "Aaron phone") >= 0);
		// Closing the search clears the filter, which restores the full list.
		search.findViewById(R.id.close_button).performClick();
		host.step();
		assertTrue(indexOf(rows(host.contacts()), "dave") >= 0);

		// without offline contacts, dave goes when he signs off
		popup(R.id.show_offline_contacts);
		dave.close();
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "dave") < 0, 10000));
	}

	@Test
	public void addContactIsAcceptedAndBothAreOnline() throws Exception {
		Peer dave = peer("dave");
		// This removes any subscription between carol and dave, so adding dave starts from
		// scratch.
		peer("carol").unfriend(dave);
		host.signedIn(CAROL, "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.add_contact);
		assertTrue(host.untilTop(AddContactActivity.class, 5000));
		((TextView) host.top().findViewById(R.id.jid)).setText(DAVE);
		((TextView) host.top().findViewById(R.id.name)).setText("Dave D");
		// Saving opens the chat screen and sends a subscribe request, which dave sees as
		// "subscribe carol@localhost".
		shadowOf(host.top()).clickMenuItem(R.id.ok);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		assertTrue(dave.saw("subscribe " + CAROL, 10000));

		dave.xmpp.sendSubscribed(CAROL);
		host.top().finish();
		assertTrue(host.untilTop(MainActivity.class, 5000));
		// After dave accepts, the row shows the name typed on the form, and the app sends its
		// presence to dave.
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "Dave D | Available") >= 0, 10000));
		assertTrue(dave.saw("from='" + CAROL + "/Android'", 10000));
	}

	@Test
	public void invitationShowsInRecentAndNotificationThenDeclineOrAccept() throws Exception {
		Peer dave = peer("dave");
		peer("carol").unfriend(dave);
		host.signedIn(CAROL, "jabber");

		dave.xmpp.sendSubscribe(CAROL, "");
		assertTrue(host.until(() -> host.notification().equals("dave: wants to add you as a friend"), 10000));
		// The badge opens the recent chats list, where the invitation appears as a row.
		host.top().getActionBar().getCustomView().findViewById(R.id.badge).performClick();
		host.step();
		ListView recent = (ListView) host.top().findViewById(R.id.chat_list);
		host.click(recent, "wants to add you as a friend");
		assertTrue(host.screen().contains("Accept invitation?"));
		// Declining sends unsubscribed and removes both the row and the notification.
		host.dialogButton(android.content.DialogInterface.BUTTON_NEGATIVE);
		assertTrue(dave.saw("type='unsubscribed'", 10000));
		assertEquals(-1, indexOf(rows(recent), "wants to add you as a friend"));
		assertEquals("", host.notification());

		// A second request has to show up again, which proves the decline did not block further
		// invitations.
		dave.xmpp.sendSubscribe(CAROL, "");
		assertTrue(host.until(() -> indexOf(rows(recent), "wants to add you as a friend") >= 0, 10000));
		host.click(recent, "wants to add you as a friend");
		host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		// Accepting answers subscribed and then subscribes back, so the subscription is made in
		// both directions.
		assertTrue(dave.saw("type='subscribed'", 10000));
		// carol asks back
		assertTrue(dave.saw("subscribe " + CAROL, 10000));
	}

	@Test
	public void addPhoneNumberMakesAGatewayContact() throws Exception {
		String number = "+447700900123", jid = number + "@telnobex.com";
		Peer carol = peer("carol");
		// This deletes any roster entry for the number left from an earlier run, so the add
		// produces a fresh roster push.
		carol.xmpp.sendDelete(jid);
		carol.sync();
		host.signedIn(CAROL, "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.add_number);
		assertTrue(host.untilTop(AddNumberActivity.class, 5000));
		host.top().findViewById(R.id.country).performClick();
		assertTrue(host.untilTop(CountryListActivity.class, 5000));
		host.click(((android.app.ListActivity) host.top()).getListView(), "United Kingdom");
		assertTrue(host.untilTop(AddNumberActivity.class, 5000));
		TextView phone = (TextView) host.top().findViewById(R.id.phone);
		// Picking a country fills the phone field with its dialing prefix.
		assertEquals("+44", phone.getText().toString());
		assertTrue(host.screen().contains("United Kingdom (+44)"));
		phone.setText(number);
		((TextView) host.top().findViewById(R.id.name)).setText("Pizza shop");
		shadowOf(host.top()).clickMenuItem(R.id.ok);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		assertTrue(host.screen().contains("Pizza shop"));
		// The roster push must carry both the gateway jid and the chosen name.
		assertTrue(carol.saw(10000, "jid='" + jid + "'", "name='Pizza shop'"));
		host.top().finish();
		assertTrue(host.untilTop(MainActivity.class, 5000));
		// The gateway contact has no presence, so it is listed only while offline contacts are
		// shown.
		popup(R.id.show_offline_contacts);
		// shown with the phone icon
		View row = host.contacts().getAdapter().getView(indexOf(rows(host.contacts()), "Pizza shop"), null, host.contacts());
		assertEquals(R.drawable.icon_phone, shadowOf(((android.widget.ImageView) row.findViewById(R.id.contact_type)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void renameDialogAnsweredAfterARotationRenames() throws Exception {
		Peer.friends("carol", "dave");
		Peer carol = peer("carol");
		peer("dave");
		// This sets dave's roster name back to "dave", whatever name an earlier rename left, so
		// that the row match below works.
		carol.xmpp.sendRename(DAVE, "dave", "");
		carol.sync();
		host.signedIn(CAROL, "jabber");
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "dave") >= 0, 10000));
		host.contextItem(host.contacts(), "dave", "Rename");
		// The rename dialog is open during the rotation. The answer is given on the recreated
		// activity and must still reach the server.
		host.rotate();
		// answered on the recreated screen
		host.dialogText("Dave R");
		assertTrue(carol.saw(10000, "jid='" + DAVE + "'", "name='Dave R'"));
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "Dave R") >= 0, 5000));
	}

	@Test
	public void detailsShowVcardRenameChatCallAndRemove() throws Exception {
		Peer.friends("carol", "dave");
		Peer carol = peer("carol"), dave = peer("dave");
		// a vCard with a photo, announced by its hash in dave's presence
		String png = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";
		// The hash is the SHA-1 of the decoded photo bytes. It is published in dave's presence so
		// the app knows to fetch the vCard photo.
		String hash = com.bridano.misc.SHA1.encode(com.bridano.misc.Base64.decode(png));
		dave.xmpp.sendVCardUpdate("<vCard xmlns='vcard-temp'><FN>Dave Dent</FN><NICKNAME>dd</NICKNAME>"
				+ "<PHOTO><TYPE>image/png</TYPE><BINVAL>" + png + "</BINVAL></PHOTO></vCard>");
		dave.xmpp.setAvatarHash(hash);
		dave.sync();
		host.signedIn(CAROL, "jabber");
		assertTrue(host.until(() -> indexOf(rows(host.contacts()), "dave | Available") >= 0, 10000));
		// the app fetches the photo and the row shows it
		assertTrue(host.until(() -> {
			View r = host.contacts().getAdapter().getView(indexOf(rows(host.contacts()), "dave"), null, host.contacts());
			return ((android.widget.ImageView) r.findViewById(R.id.avatar)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable;
		}, 10000));

		// long press -> Details: status, jid, resource, subscription
		host.contextItem(host.contacts(), "dave", "Details");
		assertTrue(host.untilTop(DetailsActivity.class, 5000));
		String details = host.screen();
		// The screen text is passed as the failure message. Each value is expected to end its own
		// line.
		assertTrue(details, details.contains("Available\n") && details.contains(DAVE) && details.contains("peer\n") && details.contains("both\n"));

		// the vCard, read-only
		host.top().findViewById(R.id.vcard).performClick();
		assertTrue(host.untilTop(VcardActivity.class, 10000));
		TextView fullname = (TextView) host.top().findViewById(R.id.fullname);
		assertEquals("Dave Dent", fullname.getText().toString());
		// TYPE_NULL means the field accepts no typing, which makes another user's vCard read-only.
		assertEquals(android.text.InputType.TYPE_NULL, fullname.getInputType());
		assertTrue(host.screen().contains("dd"));
		host.top().finish();
		assertTrue(host.untilTop(DetailsActivity.class, 5000));

		// rename: the server's roster gets the name
		shadowOf(host.top()).clickMenuItem(R.id.rename);
		host.step();
		host.dialogText("Davey");
		// The rename reaches the server roster and also updates the details screen.
		assertTrue(carol.saw(10000, "jid='" + DAVE + "'", "name='Davey'"));
		assertTrue(host.screen().contains("Davey"));
		host.top().finish();
		assertTrue(host.untilTop(MainActivity.class, 5000));

		// chat, and from there the call screen
		host.click(host.contacts(), "Davey");
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		// The call item on the chat screen opens CallActivity. Finishing it returns to the chat.
		shadowOf(host.top()).clickMenuItem(R.id.call);
		assertTrue(host.untilTop(CallActivity.class, 5000));
		host.top().finish();
		assertTrue(host.untilTop(ChatActivity.class, 5000));

		// remove from the details: gone from the list and from the server's roster
		shadowOf(host.top()).clickMenuItem(R.id.details);
		assertTrue(host.untilTop(DetailsActivity.class, 5000));
		shadowOf(host.top()).clickMenuItem(R.id.remove);
		host.step();
		// Confirming sends a roster item with subscription='remove', closes the details screen and
		// removes dave's row from the list.
		host.dialogButton(android.content.DialogInterface.BUTTON_POSITIVE);
		assertTrue(carol.saw(10000, "jid='" + DAVE + "'", "subscription='remove'"));
		assertTrue(host.untilTop(MainActivity.class, 5000));
		assertEquals(-1, indexOf(rows(host.contacts()), "Davey"));
	}
}
