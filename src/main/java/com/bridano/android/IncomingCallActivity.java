/*
 * Shows the incoming-call screen for the contact whose jid arrives in the intent extras. It keeps
 * the screen on, turns it on, and shows above the lock screen. Accept tells BridanoService to take
 * the call with the current network reachability and carrier name, then opens CallActivity with
 * the same jid and finishes. Decline, the action-bar back button, the badge and the back key each
 * terminate the call. While registered from onCreate to onDestroy, it closes on a JUNGLE event
 * whose state is 0 and refreshes the badge on UNREAD_MESSAGE_CHANGED.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnobex.ZConnection;

public class IncomingCallActivity extends Activity implements EventObserver {
	
	private TextView mName;
	private TextView mJid;
	private ImageView mAvatar;
	private Button mBadge;
	private ImageButton mDecline;
	private ImageButton mAccept;
	Contact mContact;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		Debug.log("IncomingCallActivity::onCreate");
		
		super.onCreate(savedInstanceState);
		
		// An early return leaves no observer registered. removeObserver in onDestroy then finds
		// nothing to remove, which a HashMap allows.
		if (!MiscUtils.checkNormalStartAndFinish(this)) 
			return;

		// The volume keys adjust the ring stream while this screen is up.
		setVolumeControlStream(AudioManager.STREAM_RING);
		
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
				WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
				
		View rootView = getLayoutInflater().inflate(R.layout.incoming_call, null);
		
		setContentView(rootView);
		
		// The launching intent must carry extras with a "jid" string. The jid is final so the
		// accept handler can pass it on to CallActivity.
		final String jid = getIntent().getExtras().getString("jid");
		mContact = MiscUtils.getContactForJid(jid);

		final ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_center, null);
		actionBar.setCustomView(actionBarView);

		mName = (TextView) PlatformUtils.findView(actionBarView, R.id.title);

		ImageView icon = (ImageView) PlatformUtils.findView(actionBarView, R.id.icon);
		// The custom action bar's icon is cleared, leaving only the title and the buttons.
		icon.setImageDrawable(null);

		ImageButton back = (ImageButton) PlatformUtils.findView(actionBarView, android.R.id.home);
		back.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BridanoService.terminateCall(mContact);
				finish();
			}
		});

		mBadge = (Button) PlatformUtils.findView(actionBarView, R.id.badge);
		mBadge.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The call is terminated before the badge action runs, but this screen is not
				// finished here.
				BridanoService.terminateCall(mContact);
				MiscUtils.badgeClick(IncomingCallActivity.this);
			}
		});

		MiscUtils.updateBadge(mBadge);

		mJid = (TextView) PlatformUtils.findView(rootView, R.id.jid);
		mAvatar = (ImageView) PlatformUtils.findView(rootView, R.id.avatar);

		mDecline = (ImageButton) PlatformUtils.findView(rootView, R.id.decline);
		mAccept = (ImageButton) PlatformUtils.findView(rootView, R.id.accept);
		
		mDecline.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				BridanoService.terminateCall(mContact);
				finish(); 
			}
		});
		
		mAccept.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The call is accepted before CallActivity starts. finish then removes this screen
				// from the back stack.
				BridanoService.acceptIncomingCall(mContact, 
						ZConnection.getNetworkReachability(IncomingCallActivity.this),
						ZConnection.carrierName(IncomingCallActivity.this));
				Intent intent = new Intent(IncomingCallActivity.this, CallActivity.class);
				intent.putExtra("jid", jid);
				startActivity(intent);
				finish();
			}
		});

		// The avatar is hidden in landscape to save height.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)  {
			mAvatar.setVisibility(View.GONE);
		}

		mName.setText(mContact.name);
		mJid.setText(jid);
		
		Global.eventListener.addObserver(this, 
				EventListener.UNREAD_MESSAGE_CHANGED | 
				EventListener.JUNGLE);
		
	}
	
	@Override	
	public void onDestroy() {
		super.onDestroy();
		Global.eventListener.removeObserver(this);
	}
	
	@Override	
	protected void onPause() {
		super.onPause();
		Global.isAppVisible = false;
	}

	@Override	
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
	}

	@Override
    public void onEvent(final int event, final String param, final Bundle args) {
    	
    	switch(event) {
			case EventListener.JUNGLE: {
				// JUNGLE events must carry a bundle with an int "state". getInt returns 0 for a
				// missing key, which also closes the screen.
				int state = args.getInt("state");
				Debug.log("IncomingCallActivity::onEvent param=" + param + ", state=" + state);
				if (state == 0)
					finish();
				break;
			}
			case EventListener.UNREAD_MESSAGE_CHANGED:
				MiscUtils.updateBadge(mBadge);
				break;
    	}
    }
	
	@Override
    public void onBackPressed() {
	    // The back key ends the call the same way Decline does before the default back handling
	    // runs.
	    BridanoService.terminateCall(mContact);
	    super.onBackPressed();
	}

}
