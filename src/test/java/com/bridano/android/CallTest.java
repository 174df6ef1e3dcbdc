/*
 * Robolectric tests of the app's voice calls, signed in as the IVAN account, against the Judy
 * peer, which runs a call manager of its own in the same JVM, and a local TurnServer named in
 * turn.txt. setUp starts the relay before writing turn.txt with its port, installs the CallAudio
 * microphone tone, clears the played tracks and adds a proximity sensor. Tests drive the app with
 * clicks and menu items, then poll with host.until on the screen text, on JungleSession fields, on
 * CallAudio.heard and on the lines Judy records in seen. Other tests use JungleManager, MRecorder,
 * XPlayer, STUNMessage and TCPClientSocket directly, with Nobody as a callback that talks to no
 * one.
 */
package com.bridano.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

import com.bridano.misc.BridanoStunIp;
import com.bridano.misc.FastXml;
import com.bridano.stubs.TurnServer;
import com.telnobex.STUNMessage;
import com.telnobex.TCPClientCallback;
import com.telnobex.TCPClientSocket;
import com.telnobex.ZConnection;
import com.telnobex.jungle.JungleCallback;
import com.telnobex.jungle.JungleManager;
import com.telnobex.jungle.JungleSession;
import com.telnobex.jungle.MRecorder;
import com.telnobex.jungle.XPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Jobs 18 (connectivity test), 20 (voice call to a contact) and 21 (incoming call). ivan is the
 * app; judy is the other party, a Peer with a call manager of her own. The relay list (turn.txt)
 * points at the TURN/STUN stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
	/**
	 * Bare JIDs; the app's own resource is "/Android", as GetFullJID in Nobody and the call
	 * targets show.
	 */
	static final String IVAN = "ivan@localhost", JUDY = "judy@localhost";
	/**
	 * Static so that it outlives the per-test instances: Peer.friends runs only in the first setUp
	 * that finds it false.
	 */
	private static boolean friends;
	private final Host host = new Host();
	private TurnServer turn;
	/**
	 * Null when a test has no Judy or has already closed her, so tearDown skips her.
	 */
	private Judy judy;

	@Before
	public void setUp() throws Exception {
		if (!friends) Peer.friends("ivan", "judy");
		friends = true;
		// turn.txt is written only after start, with the port getPort reports.
		turn = new TurnServer(0);
		turn.start();
		// Fields are separated by semicolons; the last two are the values the connectivity screen
		// lists under the address (see connectivityTestShowsLevelAndLatency).
		host.file("turn.txt", "127.0.0.1;" + turn.getPort() + ";1970-01-01 00:00:00.000;100;1");
		// Every AudioRecord gets the tone, so both parties' players receive sound that CallAudio
		// can count.
		CallAudio.microphone();
		// Tracks from earlier tests are dropped so heard() counts only this test's players.
		CallAudio.tracks.clear();
		// a phone with a proximity sensor
		shadowOf((SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY));
	}

	@After
	public void tearDown() throws Exception {
		// The finally shuts the host and relay down even when Judy's close throws after its
		// 10-second wait.
		try {
			if (judy != null) judy.close();
		} finally {
			host.shutdown();
			turn.close();
		}
	}

	/**
	 * turn.txt is rewritten with level 0 and latency 9999 so that values measured after the
	 * refresh can be told apart from the file's.
	 */
	@Test
	public void connectivityTestShowsLevelAndLatency() throws Exception {
		host.file("turn.txt", "127.0.0.1;" + turn.getPort() + ";1970-01-01 00:00:00.000;0;9999");
		host.signedIn(IVAN, "jabber");
		shadowOf(host.top()).clickMenuItem(R.id.menu_settings);
		assertTrue(host.untilTop(SettingsActivity.class, 5000));
		host.click(((PreferenceActivity) host.top()).getListView(), "Connectivity test");
		assertTrue(host.untilTop(StunTestActivity.class, 5000));
		// Before the refresh the screen shows the file's values under the address.
		assertTrue(host.screen(), host.screen().contains("127.0.0.1\n  0\n  9999"));
		shadowOf(host.top()).clickMenuItem(R.id.refresh);
		// The list entry is read after the refresh so the expected text uses the latency the
		// measurement stores in it.
		BridanoStunIp ip = Global.bridanoTurnList.getList().get(0);
		// Waits until the level shown is 100 and the latency shown equals the measured one.
		boolean shown = host.until(() -> host.screen().contains("127.0.0.1\n  100\n  " + ip.latency + "\n"), 10000);
		assertTrue(ip.level + " " + ip.latency + "\n" + host.screen(), shown);
		// A relay on the loopback interface answers in under 100 ms.
		assertTrue(ip.latency < 100);
		assertFalse(host.screen().contains("Send ping packets"));
	}

	/** Ivan signs in and calls judy from the chat's Call item; returns the call screen. */
	private Activity callJudy() throws Exception {
		// Waits until the JUDY contact has voice set (see online) before opening the chat, since
		// the Call item needs her reachable.
		host.signedIn(IVAN, "jabber");
		assertTrue(host.until(() -> online(JUDY), 10000));
		MiscUtils.openChat(host.top(), JUDY, false);
		assertTrue(host.untilTop(ChatActivity.class, 5000));
		shadowOf(host.top()).clickMenuItem(R.id.call);
		assertTrue(host.untilTop(CallActivity.class, 5000));
		return host.top();
	}

	/**
	 * Judy is created before sign-in with answer "accept", so the app's call is taken as soon as
	 * it reaches her manager.
	 */
	@Test
	public void callToContact() throws Exception {
		// The preference is set before the call so the session offers speex.
		codec("speex");
		judy = new Judy("accept");
		Activity call = callJudy();
		assertTrue(host.screen().contains("calling..."));
		// judy answers: talking, the timer runs, her voice and ivan's both come through speex
		assertTrue(judy.saw("call established", 15000));
		// "00:02" on screen means the call timer has counted two seconds of talking.
		assertTrue(host.screen(), host.until(() -> host.screen().contains("00:02"), 10000));
		// Exactly two tracks with at least 25 loud frames each: the app's player and Judy's, both
		// fed by the shared tone.
		assertTrue(host.until(() -> CallAudio.heard(25) == 2, 10000));
		JungleSession s = session();
		assertEquals("speex", s.best_codec.name);
		// Recorder and player agree on payload type 98 for speex in both directions.
		assertEquals(98, s.recorder.rtp_payload_type);
		assertEquals(98, s.player.his_payload_type);
		// speaker
		AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		call.findViewById(R.id.speaker).performClick();
		assertTrue(host.until(am::isSpeakerphoneOn, 3000));
		assertTrue(call.findViewById(R.id.speaker).isSelected());
		// DTMF: a key of the keypad reaches judy
		call.findViewById(R.id.dtmf).performClick();
		// host.step runs the click's work so that the keypad is the latest dialog.
		host.step();
		Dialog keypad = ShadowDialog.getLatestDialog();
		keypad.findViewById(R.id.dialpad_button5).performClick();
		// The key reaches Judy as a message from the app's full JID with body "5".
		assertTrue(judy.saw("message " + IVAN + "/Android: 5", 5000));
		((android.app.AlertDialog) keypad).getButton(Dialog.BUTTON_NEGATIVE).performClick();
		// The keypad is closed before the proximity steps so the call screen is on top again.
		host.step();
		// the phone at the ear blanks the screen, away from it shows the call again
		proximity(0);
		// A distance of 0 means the phone is at the ear and the blank screen comes up; 5 brings
		// the call screen back.
		assertTrue(host.untilTop(BlankActivity.class, 3000));
		proximity(5);
		assertTrue(host.untilTop(CallActivity.class, 3000));
		// ivan ends: both sides released
		call.findViewById(R.id.end_call).performClick();
		assertTrue(host.screen(), host.until(() -> host.screen().contains("call ended"), 5000));
		// Judy's reason is EndedByRemoteUser because the app, not she, ended the call.
		assertTrue(judy.saw("call released EndedByRemoteUser", 5000));
		// The redial button is shown once the call has ended.
		assertTrue(call.findViewById(R.id.redial).isShown());
	}

	@Test
	public void redialToContactGoneOfflineFails() throws Exception {
		// Judy declines, so the first call fails quickly and redial becomes available.
		judy = new Judy("decline");
		Activity call = callJudy();
		// judy declines
		assertTrue(host.screen(), host.until(() -> host.screen().contains("call failed"), 10000));
		// judy signs off; the redial goes to her bare address, unanswered, and fails when the wait is over
		judy.close();
		// Cleared so tearDown does not close her a second time.
		judy = null;
		assertTrue(host.until(() -> !online(JUDY), 10000));
		call.findViewById(R.id.redial).performClick();
		host.step();
		assertTrue(host.screen().contains("calling..."));
		// 45 seconds covers the app's wait for an answer from the bare address before it reports
		// the failure.
		assertTrue(host.screen(), host.until(() -> host.screen().contains("call failed"), 45000));
		assertTrue(call.findViewById(R.id.redial).isShown());
		// The manager's first session slot must be freed after the failed redial.
		assertTrue(host.until(() -> Global.jungle.sessions[0] == null, 3000));
	}

	/**
	 * The relay is a bound UDP socket that never reads or replies; Judy leaves the call ringing.
	 */
	@Test
	public void callEndedWhileRelayIsSilentIsCleanedUp() throws Exception {
		// a relay that never answers: the session's wait for it times out instead of hanging the calls
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		host.file("turn.txt", "127.0.0.1;" + silent.getLocalPort() + ";1970-01-01 00:00:00.000;100;1");
		judy = new Judy("");
		callJudy();
		assertTrue(judy.saw("call incoming", 10000));
		// Taken while the session exists, so its thread can be checked after the call ends.
		JungleSession s = session();
		host.top().findViewById(R.id.end_call).performClick();
		assertTrue(host.screen(), host.until(() -> host.screen().contains("call failed"), 5000));
		// The session thread must stop within 5 seconds even though the relay never answered.
		assertTrue(host.until(() -> !s.isAlive(), 5000));
		silent.close();
	}

	@Test
	public void incomingCall() throws Exception {
		codec("PCMU");
		// Secure: obfuscated STUN and encrypted RTP (judy's manager shares the settings in this JVM)
		host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).edit().putString("encryption", "2").commit();
		judy = new Judy("");
		host.signedIn(IVAN, "jabber");
		assertTrue(host.until(() -> online(JUDY), 10000));
		// judy calls: the call screen rings, ivan accepts
		judy.call(IVAN + "/Android");
		assertTrue(host.untilTop(IncomingCallActivity.class, 10000));
		assertTrue(host.screen(), host.screen().contains("judy") && host.screen().contains(JUDY));
		host.top().findViewById(R.id.accept).performClick();
		assertTrue(host.untilTop(CallActivity.class, 5000));
		Activity call = host.top();
		assertTrue(judy.saw("call established", 15000));
		assertTrue(host.screen(), host.until(() -> host.screen().contains("00:02"), 10000));
		// As in callToContact, both players must play at least 25 loud frames.
		assertTrue(host.until(() -> CallAudio.heard(25) == 2, 10000));
		JungleSession s = session();
		assertEquals("PCMU", s.best_codec.name);
		// PCMU runs as payload type 0 in both directions.
		assertEquals(0, s.recorder.rtp_payload_type);
		assertEquals(0, s.player.his_payload_type);
		assertTrue(turn.obfuscated > 0);
		// the headset's media button moves the call to Bluetooth
		Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(host.app, RemoteControlReceiver.class));
		// A headset-hook key press delivered to the media-button receiver moves the call audio to
		// Bluetooth SCO.
		button.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
		host.app.sendBroadcast(button);
		AudioManager am = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		assertTrue(host.until(am::isBluetoothScoOn, 3000));
		assertTrue(call.findViewById(R.id.bluetooth).isSelected());
		// judy ends
		judy.hangUp();
		assertTrue(host.screen(), host.until(() -> host.screen().contains("call ended"), 5000));
		// Judy ended the call herself, hence EndedByLocalUser on her side.
		assertTrue(judy.saw("call released EndedByLocalUser", 5000));
		// she calls again and ivan declines: her call ends
		assertTrue(host.until(() -> judy.jungle.sessions[0] == null && Global.jungle.sessions[0] == null, 5000));
		// Lines from the first call are dropped so saw() matches only the second call's.
		judy.seen.clear();
		judy.call(IVAN + "/Android");
		assertTrue(host.untilTop(IncomingCallActivity.class, 10000));
		host.top().findViewById(R.id.decline).performClick();
		assertTrue(judy.saw("call released EndedByRemoteUser", 5000));
		// After the decline the call screen comes back on top.
		assertTrue(host.untilTop(CallActivity.class, 3000));
	}

	/**
	 * With normalStart false the call screen finishes at once and the sign-in screen takes over.
	 */
	@Test
	public void callScreenOpenedBeforeTheAppStartedGivesWayToTheSplash() throws Exception {
		// e.g. from a notification after the process was ended: the screen finishes at once
		Global.normalStart = false;	// the new process has not shown the splash
		host.app.startActivity(new Intent(host.app, CallActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		host.step();
		assertTrue(host.screen(), host.untilTop(SigninActivity.class, 5000));
	}

	@Test
	public void stunMessagesWithLongAttributesAndHighTypesAreRead() {
		// a relay's reply naming its software in 132 bytes before the two addresses: a body of 160 bytes
		byte[] software = new byte[132];
		Arrays.fill(software, (byte) 'x');
		ByteBuffer b = ByteBuffer.allocate(180);
		b.putShort((short) 0x0103).putShort((short) 160).put("0123456789012345".getBytes());
		b.putShort((short) 0x8022).putShort((short) 132).put(software);
		// Each address value is 8 bytes: a 2-byte family field, the 2-byte port and 4 IPv4 bytes.
		b.putShort(STUNMessage.MAPPED_ADDRESS).putShort((short) 8).putShort((short) 1).putShort((short) 50000).put(new byte[] { 127, 0, 0, 1 });
		b.putShort(STUNMessage.STUN_PUBLIC_ADDRESS).putShort((short) 8).putShort((short) 1).putShort((short) 50001).put(new byte[] { 127, 0, 0, 1 });
		// Parsing stops at b.position(), 180, the end of what was written.
		STUNMessage reply = new STUNMessage(b.array(), b.position());
		assertEquals(new InetSocketAddress("127.0.0.1", 50000), reply.GetMappedAddress());
		assertEquals(new InetSocketAddress("127.0.0.1", 50001), reply.GetStunPublicAddress());
		// a user name of 148 bytes, not all ASCII, with the password after it
		String user = "jürgen-" + "x".repeat(140);
		STUNMessage request = new STUNMessage(STUNMessage.AllocateRequest);
		request.AddUsername(user);
		request.AddPassword("PASS123456789012");
		STUNMessage read = new STUNMessage(request.buffer, request.GetLength());
		assertEquals(user, read.GetUsername());
		assertEquals("PASS123456789012", read.GetPassword());
		// the blob type, whose low byte is above 0x7f
		STUNMessage blob = new STUNMessage(STUNMessage.BLOB);
		assertEquals(STUNMessage.BLOB, new STUNMessage(blob.buffer, blob.GetLength()).GetType());
	}

	/**
	 * Ten payload types with ids 100 to 109 are offered; none is speex or PCMU, the codecs the
	 * other tests use, and Accept must fail without creating a player.
	 */
	@Test
	public void answerToTenUnknownCodecsFailsWithoutMedia() throws Exception {
		JungleManager m = new JungleManager(new Nobody(host.app));
		try {
			StringBuilder x = new StringBuilder("<session type='initiate' id='4242' initiator='" + JUDY + "/phone' xmlns='http://www.google.com/session'>"
				+ "<description xmlns='http://www.google.com/session/phone'>");
			String[] codecs = { "PCMA", "GSM", "iLBC", "G722", "G729", "G726-32", "AMR", "opus", "telephone-event", "CN" };
			for (int i = 0; i < codecs.length; i++)
				x.append("<payload-type name='" + codecs[i] + "' id='" + (100 + i) + "'/>");
			x.append("</description></session>");
			// The stanza is addressed to the app's full JID, as from Judy's phone resource.
			m.OnSession(new FastXml(x.toString()), "iq1", JUDY + "/phone", IVAN + "/Android");
			assertFalse(m.Accept("4242", ""));
			// The session exists in slot 0, but no player was made for it.
			assertNull(m.sessions[0].player);
		} finally {
			m.Close();
		}
	}

	/**
	 * The source replaces the tone set in setUp for this test: every read waits 20 ms and returns
	 * an error code.
	 */
	@Test
	public void microphoneReadErrorLeavesTheRecorderUsable() throws Exception {
		// recording could not start: every read gives an error code
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int n, boolean blocking) {
				try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		JungleManager m = new JungleManager(new Nobody(host.app));
		try {
			m.Call(JUDY + "/phone", "PCMU");
			MRecorder recorder = new MRecorder(m.sessions[0]);
			Thread.sleep(300);
			Thread reader = new Thread(() -> {
				recorder.Read(new short[160]);
				recorder.Close();
			});
			// A daemon thread cannot keep the JVM alive if Read never returns.
			reader.setDaemon(true);
			reader.start();
			// Read followed by Close must finish within 3 seconds despite every read failing.
			reader.join(3000);
			assertFalse(reader.isAlive());
		} finally {
			m.Close();
		}
	}

	/**
	 * The first packet's number 5000 must not count the numbers before it as lost; only the gap at
	 * 5002 counts, so the loss is 1.
	 */
	@Test
	public void firstPacketsSequenceNumberIsNoLoss() throws Exception {
		JungleManager m = new JungleManager(new Nobody(host.app));
		XPlayer player = null;
		try {
			String sid = m.Call(JUDY + "/phone", "PCMU");
			JungleSession s = m.sessions[0];
			// ended, so its thread no longer clears the counters each second
			m.Terminate(sid);
			player = new XPlayer(s);
			// PCMU packets from 5000 on, as a peer starts at a random number; 5002 is lost
			for (int seq : new int[] { 5000, 5001, 5003 }) {
				// The header is zeroed and rebuilt for each packet so no field carries over from
				// the one before.
				player.rtp.Zero();
				player.rtp.SetVersion(0x80);
				player.rtp.SetPayloadType(0);
				player.rtp.SetSequenceNumber(seq);
				player.rtp.SetPayloadSize(160);
				player.process_rtp_packet(null, 0);
			}
			assertEquals(1, JungleSession.voice_packet_loss);
		} finally {
			if (player != null) player.Close();
			m.Close();
		}
	}

	/**
	 * The server socket is opened and closed at once to get a port with nothing listening, so each
	 * connection attempt fails.
	 */
	@Test
	public void connectionEndedWhileServerIsDownStopsRetrying() throws Exception {
		int port;
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		TCPClientSocket client = new TCPClientSocket(new ZConnection(host.app, false), "127.0.0.1", String.valueOf(port), new TCPClientCallback() {
			public void onTCPConnectionFailed(String h, String p) { }
			public void onTCPConnectionEstablished(Socket s, String h, String p) { }
			public void onTCPRead(byte[] b, int len) { }
			public void onTCPReadTimeout() { }
			public void onTCPReadError(int len) { }
		});
		// Daemon so a client thread that keeps retrying cannot keep the JVM alive.
		client.setDaemon(true);
		client.start();
		client.StartConnection();
		// A second of failed attempts before giving up.
		Thread.sleep(1000);
		// the user gives up while it keeps trying the server that is not up
		long start = System.currentTimeMillis();
		client.Terminate();
		// Terminate must return within 3 seconds while the client is still retrying.
		assertTrue(System.currentTimeMillis() - start < 3000);
	}

	/** A call manager's callback with no one on the other side: its stanzas go nowhere. */
	static class Nobody implements JungleCallback {
		/**
		 * A ZConnection made with false and never connected, returned as the manager's network
		 * connection.
		 */
		final ZConnection net;

		Nobody(Context context) {
			net = new ZConnection(context, false);
		}

		public void onReleasedCall(String sid, String from, String reason, int duration) { }
		public void onInterrupt(String sid, String from) { }
		public void onOutgoingCall(String sid, String to) { }
		public void onIncomingCall(String sid, String from) { }
		public void onOutgoingAccepted(String sid, String from) { }
		public void onIncomingAccepted(String sid, String from) { }
		public void onOutgoingEstablished(String sid, String from) { }
		public void onIncomingEstablished(String sid, String from) { }
		public void onAudioError(String sid, String from) { }
		public ZConnection GetNetworkConnection() { return net; }
		/**
		 * The manager sees itself as the app's own full JID.
		 */
		public String GetFullJID() { return IVAN + "/Android"; }
		public void IQSendResult(String id, String to) { }
		public void IQSendSet(String to, String xml) { }
	}

	/**
	 * Writes the "codec5" setting that the tests set before the app starts a call.
	 */
	private void codec(String codec) {
		host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).edit().putString("codec5", codec).commit();
	}

	/**
	 * True only when the contact exists and has voice set.
	 */
	private static boolean online(String jid) {
		Contact c = MiscUtils.getContactForJid(jid);
		return c != null && c.voice;
	}

	/**
	 * Returns the first non-null session slot of the app's manager, or null when there is none.
	 */
	private static JungleSession session() {
		for (JungleSession s : Global.jungle.sessions)
			if (s != null) return s;
		return null;
	}

	/**
	 * Sends a proximity reading of the given distance to the registered listeners, then steps so
	 * the app acts on it.
	 */
	private void proximity(float distance) {
		SensorManager sm = (SensorManager) host.app.getSystemService(Context.SENSOR_SERVICE);
		Sensor p = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder(p, new float[] { distance }).build());
		host.step();
	}

	/**
	 * judy@localhost/peer with a call manager of her own: the session stanzas go through her
	 * connection, and those for her reach the manager on a thread of its own. An incoming call is
	 * accepted, declined or left ringing (answer "accept", "decline", ""). Records "call ..." lines.
	 */
	static class Judy extends Peer implements JungleCallback {
		/**
		 * One daemon thread runs every call to Judy's manager in submission order, so Call,
		 * OnSession, Accept, Terminate and Close never overlap and hangUp runs after the call that
		 * set sid.
		 */
		final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
			Thread t = new Thread(r, "judy");
			t.setDaemon(true);
			return t;
		});
		final JungleManager jungle;
		final String answer;
		/**
		 * Volatile because onIncomingCall and the worker write it on different threads from the
		 * ones that read it.
		 */
		volatile String sid;

		Judy(String answer) throws InterruptedException {
			super("judy", "localhost");
			this.answer = answer;
			// The manager is created with this peer as its callback.
			jungle = new JungleManager(this);
		}

		void call(String to) {
			// The new session id is stored for a later hangUp.
			worker.execute(() -> sid = jungle.Call(to, ""));
		}

		void hangUp() {
			worker.execute(() -> jungle.Terminate(sid));
		}

		@Override
		public void close() {
			try {
				// Waits up to 10 seconds for the manager to close on the worker; a timeout or
				// failure is rethrown as IllegalStateException.
				worker.submit(jungle::Close).get(10, TimeUnit.SECONDS);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// The peer's own connection is closed only after the manager has closed.
			super.close();
		}

		@Override
		public void onXmppSession(FastXml x) {
			// Attributes are read on the calling thread and the session handed to the worker, so
			// the XMPP side does not wait on the manager.
			String id = x.attr("id"), from = x.attr("from"), to = x.attr("to");
			FastXml session = x.child("session");
			worker.execute(() -> jungle.OnSession(session, id, from, to));
		}

		public void onIncomingCall(String sid, String from) {
			seen.add("call incoming " + from);
			this.sid = sid;
			// Accept or Terminate runs later on the worker, not inside this callback; "" leaves
			// the call ringing.
			if (answer.equals("accept")) worker.execute(() -> jungle.Accept(sid, ""));
			if (answer.equals("decline")) worker.execute(() -> jungle.Terminate(sid));
		}

		/**
		 * The reason is recorded so tests can tell which side ended the call.
		 */
		public void onReleasedCall(String sid, String from, String reason, int duration) { seen.add("call released " + reason); }
		public void onInterrupt(String sid, String from) { }
		public void onOutgoingCall(String sid, String to) { }
		public void onOutgoingAccepted(String sid, String from) { seen.add("call accepted"); }
		public void onIncomingAccepted(String sid, String from) { seen.add("call accepted"); }
		public void onOutgoingEstablished(String sid, String from) { seen.add("call established"); }
		public void onIncomingEstablished(String sid, String from) { seen.add("call established"); }
		public void onAudioError(String sid, String from) { seen.add("call audio error"); }
		/**
		 * Judy's manager uses the app's Global.networkConnection as its network connection.
		 */
		public ZConnection GetNetworkConnection() { return Global.networkConnection; }
		/**
		 * Identity and IQ stanzas go through Judy's own XMPP connection.
		 */
		public String GetFullJID() { return xmpp.fullJid(); }
		public void IQSendResult(String id, String to) { xmpp.sendIqResult(to, id, ""); }
		public void IQSendSet(String to, String xml) { xmpp.sendIqSet(to, xml); }
	}
}
