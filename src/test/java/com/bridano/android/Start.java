package com.bridano.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start: the app as Android starts it, under Robolectric (BridanoApp, then the
 * launcher activity), against the local server; prints each screen it shows. Run with
 * mvn -q test -Dtest=Start [-Dbridano.user=alice@localhost -Dbridano.password=secret]
 * [-Dbridano.account=jabber|bridano|gmail] [-Dbridano.seconds=20].
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() throws Exception {
		Host host = new Host();
		Context ctx = host.app;
		String user = System.getProperty("bridano.user", "");
		String account = System.getProperty("bridano.account", "");
		// the relay list (ip.txt) points the bridano account kind at this machine
		FileOutputStream out = ctx.openFileOutput("ip.txt", Context.MODE_PRIVATE);
		out.write(System.getProperty("bridano.relays", "127.0.0.1:5222").getBytes());
		out.close();
		SharedPreferences.Editor e = ctx.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).edit();
		if (user.length() > 0) {
			e.putString("username", user);
			e.putString("password", System.getProperty("bridano.password", ""));
			e.putString("account", account.length() > 0 ? account : "jabber");
			e.putBoolean("autosignin", true);
		}
		e.commit();
		// the process starts again with the saved settings and files in place
		host.app.onCreate();
		host.launch();
		long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("bridano.seconds", "20"));
		String shown = host.screen();
		System.out.print(shown);
		boolean clicked = false;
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
			Thread.sleep(50);
		}
		host.shutdown();
	}

	private static int button(String account) {
		return account.equals("bridano") ? R.id.bridano : account.equals("gmail") ? R.id.gmail : R.id.jabber;
	}
}
