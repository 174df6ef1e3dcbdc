/*
 * Drives the profile screen under Robolectric against the local XMPP server, with the app signed
 * in and, in some tests, a second account signed in through Peer to watch what the app sends. Each
 * test first calls profile, which signs the app in and opens the profile screen from the main
 * menu. It then acts on that screen and waits, with time limits, for the app's engine and the
 * second account to show the result. Values built from the current time stop one run from passing
 * on what an earlier run left on the server. tearDown stops the host and signs the second account
 * out after every test.
 */
package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

/** Job 16 against the local server: the profile screen (grace in the app, heidi the second user; the balance line is in GatewayTest). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
	private final Host host = new Host();
	/**
	 * Null in tests that call profile(false), so tearDown checks it before closing.
	 */
	private Peer heidi;

	@After
	public void tearDown() {
		host.shutdown();
		if (heidi != null) heidi.close();
	}

	/** grace signed in, heidi subscribed to her presence, the profile screen open. */
	private void profile(boolean withHeidi) throws Exception {
		host.signedIn("grace@localhost", "jabber");
		if (withHeidi) {
			heidi = new Peer("heidi", "localhost");
			// The app sends its approval before the second account asks. The test goes on only
			// once a line recorded by the second account names the app's full JID with the Android
			// resource as sender, which shows that presence now reaches it.
			Global.xmpp.sendSubscribed("heidi@localhost");
			heidi.xmpp.sendSubscribe("grace@localhost", "grace");
			assertTrue(heidi.saw("from='grace@localhost/Android'", 10000));
		}
		// Opens the profile screen through the main screen's status menu item.
		shadowOf(host.top()).clickMenuItem(R.id.action_status);
		assertTrue(host.untilTop(ProfileActivity.class, 5000));
	}

	@Test
	public void statusAndTextReachTheSecondUser() throws Exception {
		profile(true);
		// The time in the text makes this status differ from any status a previous run left, so
		// only this run's presence can match.
		String text = "Out to lunch " + System.currentTimeMillis();
		EditText statusText = (EditText) host.top().findViewById(R.id.status_text);
		statusText.setText(text);
		// Sends the Done editor action after the text is set, as the keyboard would.
		statusText.onEditorAction(EditorInfo.IME_ACTION_DONE);
		((Spinner) host.top().findViewById(R.id.status)).setSelection(2);	// away
		// Waits for the engine's status to change after the spinner's selection, then looks at
		// what reached the second account.
		host.until(() -> Global.xmpp.getStatus() == 3, 5000);
		// The show and status elements must appear side by side in one recorded presence line. If
		// the check fails, its message lists every line the second account recorded.
		assertTrue(heidi.seen.toString(), heidi.saw("<show>away</show><status>" + text + "</status>", 10000));
	}

	@Test
	public void avatarFromGalleryOrCameraOrRemovedReachesTheSecondUser() throws Exception {
		profile(true);
		// gallery: the picker hands back a content Uri whose DATA column is an image file
		File png = new File(host.app.getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Uri uri = Uri.parse("content://com.example.gallery/images/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(Collections.singletonList(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] { { png.getPath() } });
		shadowOf(host.app.getContentResolver()).setCursor(uri, cursor);
		// Clicking the avatar opens its context menu. The test then picks the item directly, and
		// host.answer hands the picker's result back to the screen.
		host.top().findViewById(R.id.avatar).performClick();
		host.top().onContextItemSelected(new RoboMenuItem(R.id.select_from_gallery));
		host.step();
		host.answer(android.app.Activity.RESULT_OK, new Intent().setData(uri));
		// The engine's avatar hash stays empty until the image is set. Its value is then looked
		// for inside the photo element of a presence that the second account receives.
		assertTrue(host.until(() -> Global.xmpp.getAvatarHash().length() > 0, 10000));
		String gallery = Global.xmpp.getAvatarHash();
		assertTrue(heidi.seen.toString(), heidi.saw("<photo>" + gallery + "</photo>", 10000));
		// Asking for the vCard checks that the image data itself, not only its hash, is stored on
		// the server.
		heidi.xmpp.sendVCardRequest("grace@localhost");
		assertTrue(heidi.saw("<BINVAL>", 10000));

		// camera: a small bitmap in the "data" extra
		host.top().onContextItemSelected(new RoboMenuItem(R.id.take_photo));
		host.step();
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff3366cc);
		host.answer(android.app.Activity.RESULT_OK, new Intent().putExtra("data", photo));
		// The condition needs a hash that is both non-empty and different from the gallery one.
		// The gallery hash is already non-empty, so a check on length alone would pass at once.
		assertTrue(host.until(() -> !Global.xmpp.getAvatarHash().equals(gallery) && Global.xmpp.getAvatarHash().length() > 0, 10000));
		assertTrue(heidi.saw("<photo>" + Global.xmpp.getAvatarHash() + "</photo>", 10000));

		// removed: an empty hash
		heidi.seen.clear();
		// The recorded lines were cleared just before, so the empty photo element can only match a
		// presence sent after the removal.
		host.top().onContextItemSelected(new RoboMenuItem(R.id.remove_avatar));
		assertTrue(host.until(() -> Global.xmpp.getAvatarHash().length() == 0, 10000));
		assertTrue(heidi.seen.toString(), heidi.saw("<photo/>", 10000));
	}

	@Test
	public void ownVcardIsEditedAndReadBack() throws Exception {
		profile(false);
		host.top().findViewById(R.id.vcard).performClick();
		assertTrue(host.untilTop(VcardActivity.class, 10000));
		// A name containing the current time differs from whatever an earlier run stored, so
		// reading it back shows that this save reached the server.
		String name = "Grace " + System.currentTimeMillis();
		((EditText) host.top().findViewById(R.id.fullname)).setText(name);
		((EditText) host.top().findViewById(R.id.city)).setText("Springfield");
		// OK saves the vCard and returns to the profile screen. Opening the vCard screen again
		// must then show the saved values.
		shadowOf(host.top()).clickMenuItem(R.id.ok);
		assertTrue(host.untilTop(ProfileActivity.class, 5000));
		host.top().findViewById(R.id.vcard).performClick();
		assertTrue(host.untilTop(VcardActivity.class, 10000));
		assertEquals(name, ((EditText) host.top().findViewById(R.id.fullname)).getText().toString());
		assertEquals("Springfield", ((EditText) host.top().findViewById(R.id.city)).getText().toString());
	}

	@Test
	public void passwordIsChangedAndTheNewOneSignsIn() throws Exception {
		profile(false);
		String password = "pw" + System.currentTimeMillis();
		// The finally block runs even when an assertion fails, so the account's password is set
		// back for later tests.
		try {
			host.top().findViewById(R.id.change_password).performClick();
			// The form must still appear after the app has left the foreground, so the answer to
			// the click must not be lost while the app is away.
			host.leave();	// the user goes Home before the server answers
			assertTrue(host.screen(), host.untilTop(RegisterDataFormActivity.class, 10000));
			EditText field = null;
			// The loop keeps the last empty field it finds, which the test takes to be the
			// password.
			for (EditText e : host.edits()) if (e.getText().length() == 0) field = e;	// the empty one is the password
			field.setText(password);
			shadowOf(host.top()).clickMenuItem(R.id.ok);
			assertTrue(host.screen(), host.until(() -> host.screen().contains("Password has been changed"), 10000));
			// The new password must also be stored in the app's settings.
			assertEquals(password, host.app.getSharedPreferences("com.bridano.settings", 0).getString("password", ""));
		} finally {
			// the new one signs in; then "secret" again for the next run
			Peer check = new Peer("grace", "localhost", password);
			// Signs in with the new password, and the Peer constructor throws if that sign-in
			// fails. It then registers the password back to the one the other tests use.
			check.xmpp.sendRegisterSubmit("localhost", "<username>grace</username><password>secret</password>");
			// Peer records the reply as a "vcard" line, and since the reply comes after the
			// submit, seeing it shows the server got that far.
			check.xmpp.sendVCardRequest();	// answered after the change
			assertTrue(check.saw("vcard", 10000));
			check.close();
		}
	}
}
