/*
 * Each account button saves its name under "account" in the "com.bridano.settings" preferences and
 * starts AccountActivity for a result. Only RESULT_OK for that request closes this screen; any
 * other result leaves it open for another choice.
 */
package com.bridano.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;

/**
 * First sign-in screen. The user picks the account type, which is stored as pref "account", and
 * AccountActivity takes over. This screen closes once AccountActivity returns RESULT_OK.
 */
public class SigninActivity extends Activity {
	/**
	 * Matched in onActivityResult so that only AccountActivity's result can close this screen.
	 */
	private final int REQUEST_CODE_ACCOUNT = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.log("SigninActivity::onCreate");
		super.onCreate(savedInstanceState);
		View rootView = getLayoutInflater().inflate(R.layout.signin, null);
		setContentView(rootView);
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		getActionBar().hide();

		PlatformUtils.findView(rootView, R.id.bridano).setOnClickListener(accountClick("bridano"));
		PlatformUtils.findView(rootView, R.id.jabber).setOnClickListener(accountClick("jabber"));
		PlatformUtils.findView(rootView, R.id.gmail).setOnClickListener(accountClick("gmail"));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Cleared on pause and set again on resume, so the shared flag shows whether this screen
		// is in front.
		Global.isAppVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
	}

	/**
	 * Builds one listener per button; the final parameter is captured, so the gmail button, for
	 * example, always stores "gmail".
	 */
	private View.OnClickListener accountClick(final String account) {
		return new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Debug.log("SigninActivity::onClick account=" + account);
				SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
				SharedPreferences.Editor ed = pref.edit();
				ed.putString("account", account);
				// apply updates the in-memory preferences at once and writes to disk later, so a
				// read in the same process after this line already sees the new account.
				ed.apply();
				Intent intent = new Intent(SigninActivity.this, AccountActivity.class);
				startActivityForResult(intent, REQUEST_CODE_ACCOUNT);
			}
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.log("SigninActivity::onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
		// AccountActivity has signed in and opened the main screen itself.
		if (requestCode == REQUEST_CODE_ACCOUNT && resultCode == RESULT_OK)
			finish();
	}
}
