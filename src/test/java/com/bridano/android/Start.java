package com.bridano.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.bridano.stubs.Gateway;
import com.bridano.stubs.TurnServer;
import com.telnobex.jungle.JungleSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;

/**
 * The README's start: the app as Android starts it, under Robolectric (BridanoApp, then the
 * launcher activity), against the local server; prints each screen it shows. Run with
 * mvn -q test -Dtest=Start [-Dbridano.user=alice@localhost -Dbridano.password=secret]
 * [-Dbridano.account=jabber|bridano|gmail] [-Dbridano.seconds=20]. Calls: [-Dbridano.codec=speex|PCMU]
 * [-Dbridano.turn=host:port] [-Dbridano.call=bob@localhost [-Dbridano.talk=5]] [-Dbridano.answer=accept|decline]
 * [-Dbridano.dial=+15551234567] (a phone number, through the gateway's stand-in that the start runs).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		String user = System.getProperty("bridano.user", "");
		String account = System.getProperty("bridano.account", "");
		// the relay list (ip.txt) points the bridano account kind at this machine
		host.file("ip.txt", System.getProperty("bridano.relays", "127.0.0.1:5222"));
		// the relay (TURN/STUN) list points the calls at the given server, else at a stand-in started here
		String turn = System.getProperty("bridano.turn", "");
		if (turn.length() == 0) {
			TurnServer server = new TurnServer(0);
			server.start();
			turn = "127.0.0.1:" + server.getPort();
		}
		host.file("turn.txt", turn.replace(':', ';') + ";1970-01-01 00:00:00.000;100;1");
		CallAudio.microphone();
		// the phone gateway's stand-in, unless another run already serves it
		Gateway gateway = new Gateway();
		try {
			gateway.start(1000);
		} catch (IOException ex) {
			System.out.println("(gateway: " + ex.getMessage() + ")");
		}
		SharedPreferences.Editor e = host.app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).edit();
		if (user.length() > 0) {
			e.putString("username", user);
			e.putString("password", System.getProperty("bridano.password", ""));
			e.putString("account", account.length() > 0 ? account : "jabber");
			e.putBoolean("autosignin", true);
		}
		if (System.getProperty("bridano.codec") != null) e.putString("codec5", System.getProperty("bridano.codec"));
		e.commit();
		// the process starts again with the saved settings and files in place
		host.app.onCreate();
		host.launch();
		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("bridano.seconds", "20"));
		String shown = host.screen();
		System.out.print(shown);
		boolean clicked = false;
		String call = System.getProperty("bridano.call", ""), answer = System.getProperty("bridano.answer", "");
		long talk = 1000 * Long.parseLong(System.getProperty("bridano.talk", "5")), mainShown = 0, talking = 0;
		Activity answered = null;
		String dial = System.getProperty("bridano.dial", "");
		boolean dialpad = false;
		while (System.currentTimeMillis() < end) {
			host.step();
			String s = host.screen();
			if (!s.equals(shown)) System.out.print(shown = s);
			if (!clicked && user.length() == 0 && account.length() > 0 && host.top() instanceof SigninActivity) {
				View b = host.top().findViewById(button(account));
				System.out.println("(click " + account + ")");
				b.performClick();
				clicked = true;
			}
			Activity top = host.top();
			Contact c = call.length() > 0 ? MiscUtils.getContactForJid(call) : null;
			if (mainShown == 0 && top instanceof MainActivity) mainShown = System.currentTimeMillis();
			// the call as the chat's Call item places it, once the contact is online (or after 10 s)
			if (c != null && top instanceof MainActivity && (c.voice || System.currentTimeMillis() - mainShown > 10000)) {
				System.out.println("(call " + call + ")");
				top.startActivity(new Intent(top, CallActivity.class).putExtra("jid", c.jid).putExtra("cmd", "make_call"));
				call = "";
			}
			// a phone number: typed on the dialpad, then its call button
			if (dial.length() > 0 && top instanceof MainActivity && !dialpad) {
				top.startActivity(new Intent(top, DialpadActivity.class));
				dialpad = true;
			}
			if (dial.length() > 0 && top instanceof DialpadActivity) {
				System.out.println("(dial " + dial + ")");
				((TextView) top.findViewById(R.id.dialpad_number)).setText(dial);
				top.findViewById(R.id.dialpad_call_button).performClick();
				dial = "";
			}
			if (top instanceof IncomingCallActivity && top != answered && answer.length() > 0) {
				System.out.println("(" + answer + ")");
				top.findViewById(answer.equals("accept") ? R.id.accept : R.id.decline).performClick();
				answered = top;
			}
			CallInfo ci = top instanceof CallActivity ? Global.calls.get(MiscUtils.getContactForJid(top.getIntent().getStringExtra("jid"))) : null;
			if (ci != null && ci.state == CallInfo.CALL_STATE_ESTABLISHED && talking == 0) {
				talking = System.currentTimeMillis();
				for (JungleSession js : Global.jungle.sessions)
					if (js != null && js.best_codec != null) System.out.println("(talking, codec " + js.best_codec.name + ")");
			}
			if (ci != null && ci.state == CallInfo.CALL_STATE_RELEASED && talking > 0) {
				CallAudio t = CallAudio.tracks.get(CallAudio.tracks.size() - 1);
				System.out.println("(call over: " + t.soundFrames + " of the " + t.frames + " frames played carried sound)");
				talking = 0;
			}
			// the caller: speaker, a DTMF key, then the end
			if (talking > 0 && (System.getProperty("bridano.call") != null || System.getProperty("bridano.dial") != null)
					&& System.currentTimeMillis() - talking > talk) {
				top.findViewById(R.id.speaker).performClick();
				top.findViewById(R.id.dtmf).performClick();
				host.step();
				AlertDialog keypad = (AlertDialog) ShadowDialog.getLatestDialog();
				keypad.findViewById(R.id.dialpad_button1).performClick();
				System.out.println("(speaker " + (top.findViewById(R.id.speaker).isSelected() ? "on" : "off") + ", DTMF 1 sent, end)");
				keypad.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
				host.step();
				top.findViewById(R.id.end_call).performClick();
				talk = Long.MAX_VALUE / 2;
			}
			Thread.sleep(50);
		}
		host.shutdown();
		gateway.close();
	}

	private static int button(String account) {
		return account.equals("bridano") ? R.id.bridano : account.equals("gmail") ? R.id.gmail : R.id.jabber;
	}
}
