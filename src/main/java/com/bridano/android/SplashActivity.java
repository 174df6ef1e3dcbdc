/*
 * Startup screen that decides where to go next and, during automatic sign-in, shows connection
 * progress until the session is ready. onCreate moves straight on when Global.connectionState is
 * 3. It sends the user to sign-in when auto sign-in is off or a credential is empty; otherwise it
 * registers for XMPP and dialog events. onEvent updates the status text as progress events arrive.
 * On the first auth or connect failure it stops the service and shows an alert; closing that
 * alert, like pressing back, leads to sign-in.
 */
package com.bridano.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bridano.misc.SocketConnection;

public class SplashActivity extends Activity implements EventObserver, DialogObserver {
	private ProgressBar mProgress;
	private TextView mMessage;
	/**
	 * True between onResume and onPause; failure alerts are shown only while it is set.
	 */
	private boolean mIsResumed;
	/**
	 * Once true, later auth and connect failures are ignored, so the service is stopped and an
	 * alert is shown only once; the back key sets it too.
	 */
	private boolean mNoXmppErrors;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.log("SplashActivity::onCreate Global.connectionState=" + Global.connectionState);
		super.onCreate(savedInstanceState);
		Global.normalStart = true;
		// While this screen is in front, the volume keys adjust the notification stream.
		this.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		View rootView = getLayoutInflater().inflate(R.layout.splash, null);
		setContentView(rootView);
		getActionBar().hide();
		mMessage = (TextView) PlatformUtils.findView(rootView, R.id.incoming_message);
		mProgress = (ProgressBar) PlatformUtils.findView(rootView, R.id.progress);

		// the logo is hidden in landscape unless the screen is large or larger
		ImageView logo = (ImageView) PlatformUtils.findView(rootView, R.id.logo);
		// Screen-size classes are ordered values, so below LARGE means small or normal screens.
		if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) 
				logo.setVisibility(View.GONE);
		}

		// State 3 is handled the same way onEvent handles XMPP_READY: with the finish_when_ready
		// extra the screen just closes, and without it the main screen opens first.
		if (Global.connectionState == 3) {
			if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("finish_when_ready"))
				finish();
			else {
				showMainActivity();
				finish();
			}
		} else {
			SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
			Debug.log("SplashActivity::onCreate pref=" + pref.getAll().keySet());
			String username = pref.getString("username", "");
			String password = pref.getString("password", "");
			boolean autosignin = pref.getBoolean("autosignin", false);
			Debug.log("SplashActivity::onCreate::2 autosignin=" + autosignin);
			// All three settings are required, and missing strings count as empty; this is the
			// only path that registers for events and waits for progress here.
			if (autosignin && username.length() != 0 && password.length() != 0) {
				Global.eventListener.addObserver(this, EventListener.XMPP);
				Global.dialogListener.addObserver(this);
				mNoXmppErrors = false;
				mMessage.setText("Connecting");
			} else {
				Debug.log("SplashActivity::onCreate::3");
				Intent intent = new Intent(this, SigninActivity.class);
				startActivity(intent);
				finish();				
			}
		}
	}

	@Override
	public void onDestroy() {
		Debug.log("SplashActivity::onDestroy");
		super.onDestroy();
		// Also runs when onCreate ended early without registering.
		Global.eventListener.removeObserver(this);
		Global.dialogListener.removeObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.isAppVisible = false;
		mIsResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
		mIsResumed = true;
	}

	@Override
	public void onBackPressed() {
		// Setting the flag means a failure event that arrives before finish completes does not
		// raise an alert.
		Intent intent = new Intent(this, BridanoService.class);
		stopService(intent);
		mNoXmppErrors = true;
		startActivity(new Intent(this, SigninActivity.class));
		finish();
	}
	
	@Override
	public void onEvent(int ev, String params, Bundle args) {
		Debug.log("SplashActivity::onEvent event=" + ev + ", param=" + params);
		if (params.equals("XMPP_AUTH_FAILED") && !mNoXmppErrors) {
			Intent intent = new Intent(this, BridanoService.class);
			stopService(intent);
			mNoXmppErrors = true;
			mMessage.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.INVISIBLE);
			// While paused, the service is still stopped but no alert appears, and because the
			// flag is already set none will appear later.
			if (mIsResumed)
				AlertDialogFragment.newInstance("", "Wrong password or username", "", "Cancel").show(this, getFragmentManager(), "DLG_ALERT");
		} else if (params.equals("XMPP_CONNECT_FAILED") && !mNoXmppErrors) {
			Intent intent = new Intent(this, BridanoService.class);
			stopService(intent);
			mNoXmppErrors = true;
			mMessage.setVisibility(View.INVISIBLE);
			mProgress.setVisibility(View.INVISIBLE);
			if (mIsResumed) {
				String errMsg = "Connection failed: " + SocketConnection.lastError;
				SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
				// For the bridano account the socket error detail is left out of the message.
				if (pref.getString("account", "").equals("bridano"))
					errMsg = "Connection failed";
				AlertDialogFragment.newInstance("", errMsg, "", "Cancel").show(this, getFragmentManager(), "DLG_ALERT");
			}
		} else if (params.equals("XMPP_OPEN_CONNECTION"))
			mMessage.setText("Authorizing");
		else if (params.equals("XMPP_CONNECT"))
			mMessage.setText("Loading contacts");
		else if (params.equals("XMPP_READY")) {
			// Mirrors the connectionState check in onCreate.
			if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("finish_when_ready"))
				finish();
			else {
				showMainActivity();
				finish();
			}
		}
	}

	// DialogObserver
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String tag) {
		// Every dialog outcome, whatever its tag, leads to the sign-in screen.
		onDialogCancel(dialog, tag);
	}
	@Override
	public void onDialogNegativeClick(DialogFragment dialog, String tag) {
		onDialogCancel(dialog, tag);
	}
	@Override
	public void onDialogCancel(DialogFragment dialog, String tag) {
		Intent intent = new Intent(this, SigninActivity.class);
		startActivity(intent);
		finish();
	}
	@Override
	public String onDialogGetObserverName() {
		return getClass().getName();
	}
	@Override
	public void onDialogListItemClick(DialogFragment dialog, String tag, int index) {
	}
	// end DialogObserver
	
	void showMainActivity() {
		// Passes the stored show_recent_chats setting, false by default, on to the main screen.
		Intent intent = new Intent(this, MainActivity.class);
		SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		intent.putExtra("show_recent_chats", pref.getBoolean("show_recent_chats", false));
		startActivity(intent);
	}
	
}
