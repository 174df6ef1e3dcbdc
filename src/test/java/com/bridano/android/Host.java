package com.bridano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android side of a run under Robolectric: starts the launcher activity, then keeps the main
 * looper turning and carries out what the app asks of the system (activities started and
 * finished, results handed back, services started and stopped), as a device would.
 */
public class Host {
	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<Integer> requestCodes = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
	/** Intents for the system (pickers, camera) that the app started; answer them with answer(). */
	public final List<ShadowActivity.IntentForResult> external = new ArrayList<>();

	/** Starts the launcher activity, as the home screen does. */
	public Host launch() {
		shadowApp.grantPermissions("android.permission.RECORD_AUDIO", "android.permission.READ_CONTACTS");
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		start(launcher, -1);
		return this;
	}

	/**
	 * Starts the process with saved credentials and auto sign-in, as after an earlier sign-in,
	 * and waits for the main screen. The relay list points the bridano kind at the local server.
	 */
	public Host signedIn(String user, String account) throws java.io.IOException {
		java.io.FileOutputStream out = app.openFileOutput("ip.txt", android.content.Context.MODE_PRIVATE);
		out.write("127.0.0.1:5222".getBytes());
		out.close();
		app.getSharedPreferences("com.bridano.settings", android.content.Context.MODE_PRIVATE).edit()
			.putString("username", user).putString("password", "secret").putString("account", account)
			.putBoolean("autosignin", true).commit();
		app.onCreate();
		launch();
		if (!untilTop(MainActivity.class, 20000)) throw new IllegalStateException("no main screen for " + user + ":\n" + screen());
		return this;
	}

	public Activity top() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> c) {
		ServiceController<? extends Service> s = services.get(c);
		return s == null ? null : (T) s.get();
	}

	private long clock = System.currentTimeMillis();

	/** One turn: runs what is due on the main looper and carries out the app's requests. */
	public void step() {
		// the device's clock runs in real time, so delayed posts (timers) come due
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(0, now - clock)));
		clock = now;
		shadowOf(Looper.getMainLooper()).idle();
		boolean changed = true;
		while (changed) {
			changed = false;
			Intent si;
			while ((si = shadowApp.getNextStoppedService()) != null) {
				ServiceController<? extends Service> s = services.remove(cls(si));
				if (s != null) s.destroy();
				changed = true;
			}
			while ((si = shadowApp.getNextStartedService()) != null) {
				Class<?> c = cls(si);
				ServiceController<? extends Service> s = services.get(c);
				if (s == null) {
					s = Robolectric.buildService(c.asSubclass(Service.class), si).create();
					services.put(c, s);
				}
				s.withIntent(si).startCommand(0, 1);
				changed = true;
			}
			for (Map.Entry<Class<?>, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
				if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
					services.remove(e.getKey());
					e.getValue().destroy();
					changed = true;
				}
			}
			for (int i = stack.size() - 1; i >= 0; i--) {
				Activity a = stack.get(i).get();
				if (a.isFinishing()) {
					finish(i);
					changed = true;
				}
			}
			ShadowActivity.IntentForResult next;
			while ((next = shadowApp.getNextStartedActivityForResult()) != null) {
				if (next.intent.getComponent() == null) external.add(next);	// a system picker or camera
				else start(next.intent, next.requestCode);
				changed = true;
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Hands the result of the oldest system intent to the top activity, as the picker or camera does. */
	public void answer(int resultCode, Intent data) {
		shadowOf(top()).callOnActivityResult(external.remove(0).requestCode, resultCode, data);
	}

	/** Turns until the condition holds; false when the time runs out. */
	public boolean until(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			step();
			if (done.getAsBoolean()) return true;
			if (System.currentTimeMillis() > end) return false;
			try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
		}
	}

	public boolean untilTop(Class<? extends Activity> c, long millis) {
		return until(() -> top() != null && top().getClass() == c, millis);
	}

	/** Runs for a while, for things that should not happen. */
	public void idle(long millis) {
		until(() -> false, millis);
	}

	/** Stops every service and activity, as the system does when the process ends. */
	public void shutdown() {
		for (ServiceController<? extends Service> s : services.values()) s.destroy();
		services.clear();
		while (!stack.isEmpty()) {
			stack.remove(stack.size() - 1).pause().stop().destroy();
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The text the screen shows: the top activity's views, then a showing dialog's. */
	public String screen() {
		StringBuilder sb = new StringBuilder();
		Activity a = top();
		if (a == null) return "(no activity)\n";
		sb.append("== ").append(a.getClass().getSimpleName()).append(" ==\n");
		dump(a.getWindow().getDecorView(), sb);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			sb.append("-- dialog --\n");
			dump(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	/** The text fields of the top activity, in screen order (for forms built in code). */
	public List<EditText> edits() {
		List<EditText> out = new ArrayList<>();
		edits(top().getWindow().getDecorView(), out);
		return out;
	}

	private static void edits(View v, List<EditText> out) {
		if (v instanceof EditText) out.add((EditText) v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
		}
	}

	private static void dump(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			TextView t = (TextView) v;
			String s = t.getText().toString();
			if (s.length() == 0 && t instanceof EditText && t.getHint() != null) s = "[" + t.getHint() + "]";
			if (s.length() > 0) sb.append("  ").append(s).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), sb);
		}
	}

	private void start(Intent intent, int requestCode) {
		if (!stack.isEmpty()) stack.get(stack.size() - 1).pause();
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls(intent).asSubclass(Activity.class), intent);
		stack.add(c);
		requestCodes.add(requestCode);
		c.setup();
	}

	private void finish(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		boolean wasTop = i == stack.size();
		Activity a = c.get();
		c.pause().stop().destroy();
		if (!stack.isEmpty() && wasTop) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			if (requestCode >= 0) {
				ShadowActivity sa = shadowOf(a);
				shadowOf(below.get()).callOnActivityResult(requestCode, sa.getResultCode(), sa.getResultIntent());
			}
			below.resume();
		}
	}

	private Class<?> cls(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
