package com.bridano.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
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
	 * and waits for the main screen.
	 */
	public Host signedIn(String user, String account) throws IOException {
		app.getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).edit()
			.putString("username", user).putString("password", "secret").putString("account", account)
			.putBoolean("autosignin", true).commit();
		restart();
		launch();
		if (!untilTop(MainActivity.class, 20000)) throw new IllegalStateException("no main screen for " + user + ":\n" + screen());
		return this;
	}

	/** Starts the process without saved credentials and taps the account kind (bridano, jabber, gmail): the account screen. */
	public void accountScreen(String kind) throws IOException {
		restart();
		launch();
		if (!untilTop(SigninActivity.class, 5000)) throw new IllegalStateException("no sign-in screen:\n" + screen());
		top().findViewById(kind.equals("bridano") ? R.id.bridano : kind.equals("gmail") ? R.id.gmail : R.id.jabber).performClick();
		if (!untilTop(AccountActivity.class, 5000)) throw new IllegalStateException("no account screen:\n" + screen());
	}

	/** The process starts again, with the relay list pointing the bridano kind at the local server. */
	private void restart() throws IOException {
		file("ip.txt", "127.0.0.1:5222");
		app.onCreate();
	}

	/** Writes one of the app's files (ip.txt, turn.txt), as an earlier run would have left it. */
	public void file(String name, String text) throws IOException {
		try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(text.getBytes());
		}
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

	/** The user leaves the app (Home): the top activity is paused, its state saved, and stopped. */
	public void leave() {
		stack.get(stack.size() - 1).pause().saveInstanceState(new android.os.Bundle()).stop();
	}

	/** Recreates the top activity, its dialogs with it, as a rotation does. */
	public void rotate() {
		stack.get(stack.size() - 1).recreate();
		step();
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

	/** The contact list of the main screen. */
	public ListView contacts() {
		return (ListView) top().findViewById(R.id.contact_list);
	}

	/** The text of each row the list shows: its text views, joined by " | ". */
	public static List<String> rows(ListView lv) {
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

	public static int indexOf(List<String> rows, String text) {
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).contains(text)) return i;
		return -1;
	}

	/** Clicks the row of the list that shows the text. */
	public void click(ListView lv, String text) {
		int i = indexOf(rows(lv), text);
		if (i < 0) throw new AssertionError(text + " not in " + rows(lv));
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, i);
		step();
	}

	/** Long-presses the row of the list that shows the text, then clicks the item of the context menu it opens. */
	public void contextItem(ListView lv, String row, String item) {
		int i = indexOf(rows(lv), row);
		if (i < 0 || !lv.showContextMenuForChild(lv.getChildAt(i - lv.getFirstVisiblePosition())))
			throw new AssertionError("no context menu for " + row + " in " + rows(lv));
		step();
		click(dialog().getListView(), item);
	}

	/** Clicks a button of the showing dialog. */
	public void dialogButton(int which) {
		dialog().getButton(which).performClick();
		step();
	}

	/** Types the text into the showing dialog's text field and presses its OK button. */
	public void dialogText(String text) {
		((TextView) dialog().findViewById(R.id.edit)).setText(text);
		dialogButton(DialogInterface.BUTTON_POSITIVE);
	}

	private static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/** The options menu of the top activity as the action bar builds it (action views included). */
	public Menu optionsMenu() {
		Activity a = top();
		Menu m = new PopupMenu(a, a.getWindow().getDecorView()).getMenu();
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/** Picks an item of the options menu, as a tap on it does. */
	public void menu(int id) {
		MenuItem item = optionsMenu().findItem(id);
		if (item == null || !item.isVisible()) throw new AssertionError("no menu item " + app.getResources().getResourceEntryName(id) + " in\n" + screen());
		top().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		step();
	}

	/** The text of the app's notification, "" when there is none. */
	public String notification() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return n == null ? "" : n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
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
		c.create();
		// as the system does, an activity that finishes in onCreate goes straight to onDestroy
		if (!c.get().isFinishing()) c.start().postCreate(null).resume().visible();
	}

	private void finish(int i) {
		ActivityController<? extends Activity> c = stack.remove(i);
		int requestCode = requestCodes.remove(i);
		boolean wasTop = i == stack.size();
		Activity a = c.get();
		c.pause().stop().destroy();
		if (!stack.isEmpty() && wasTop) {
			ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
			below.restart();	// a stopped activity (left by the user) starts again before its result; else nothing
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
