/*
 * Runs the voice-call screen for one contact, looked up from the "jid" intent extra: it can place
 * the call, shows its status and cost details, and offers end, redial, DTMF, loudspeaker and
 * Bluetooth controls. Call progress arrives through onEvent from Global.eventListener, as
 * call-state events and gateway text messages, and each event updates the status text, the info
 * log and the button set. The call's presence and state in the shared Global.calls map decide
 * isCalling, which updateCallButtons and updateBalance use to pick what to show. onCreate
 * registers the observers, sensor listener, receivers and the one-second duration timer, and
 * onDestroy releases them.
 */
package com.bridano.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Layout;
import android.text.method.ScrollingMovementMethod;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.telnobex.ZConnection;
import com.telnobex.jungle.JungleSession;
import com.bridano.misc.Utils;

import java.util.ArrayList;
import java.util.List;

public class CallActivity extends Activity 
	implements 
	EventObserver, 
	SensorEventListener, 
	DialogObserver 
{
	protected static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 0;  
	private TextView mBanner;
	private TextView mName;
	private TextView mCallStatus;
	private TextView mCallInfo;
	private ImageView mAvatar;
	private Button mFeedback;
	private Button mBadge;
	private Button mBalance;
	private Drawable mDefaultBalanceDrawable;
	private ImageButton mRedial; 
	private ImageButton mEndCall;
	private ImageButton mDtmf;
	private ImageButton mSpeaker;
	private ImageButton mBluetooth;
	private Sensor mProximity;
	private SensorManager mSensorManager;
	private ToneGenerator mTone;
	private boolean mIsResumed;
	private Contact mContact;
	private long real_call_begin_millis;
	
	/**
	 * Reposts itself every second until onDestroy removes it, and only overwrites the status once
	 * getCallDuration returns non-empty text, so "calling..." stays until a start time is known.
	 */
	private Runnable mTimerDuration = new Runnable() {
		public void run() {
			String text = getCallDuration();
			if (text.length() > 0)
				mCallStatus.setText(text);
			Global.mUiHandler.postDelayed(mTimerDuration, 1000);
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		Debug.log("CallActivity::onCreate");
		super.onCreate(savedInstanceState);
		// On an abnormal start the activity is finished here, and none of the setup below runs.
		if (!MiscUtils.checkNormalStartAndFinish(this))
		{
			mReceiver = null; // never registered, so onDestroy leaves it
			return;
		}
		setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		View root = getLayoutInflater().inflate(R.layout.call, null);
		setContentView(root);
		// Reads the intent extras: "jid" picks the contact, and "inited" tells whether an earlier
		// onCreate on this intent already handled the "cmd" extra.
		String jid = this.getIntent().getExtras().getString("jid");
		boolean inited = this.getIntent().getExtras().getBoolean("inited");
		mContact = MiscUtils.getContactForJid(jid);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View actionBarView = getLayoutInflater().inflate(R.layout.actionbar_center, null);
		actionBar.setCustomView(actionBarView);
		mBanner = (TextView) PlatformUtils.findView(root, R.id.banner);
		mBanner.setText("");
		mBanner.setVisibility(View.GONE);
		mName = (TextView) PlatformUtils.findView(actionBarView, R.id.title);
		ImageView icon = (ImageView) PlatformUtils.findView(actionBarView, R.id.icon);
		icon.setImageDrawable(null);
		ImageButton back = (ImageButton) PlatformUtils.findView(actionBarView, android.R.id.home);
		back.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				BridanoService.terminateCall(mContact);
				finish();
			}
		});
		mBadge = (Button) PlatformUtils.findView(actionBarView, R.id.badge);
		mBadge.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				Debug.log("CallActivity::ON BADGE CLICK");
				BridanoService.terminateCall(mContact);
				MiscUtils.badgeClick(CallActivity.this).onClick(v);				
			}
		});
		MiscUtils.updateBadge(mBadge);
		mBalance = (Button) PlatformUtils.findView(root, R.id.balance);
		// Kept because updateBalance clears the background while a call runs and needs this
		// drawable to put it back.
		mDefaultBalanceDrawable = mBalance.getBackground();
		mFeedback = (Button) PlatformUtils.findView(root, R.id.feedback);
		mFeedback.setText(Html.fromHtml("Any issue? " + "<u>Give a feedback.</u>"));
		mAvatar = (ImageView) PlatformUtils.findView(root, R.id.avatar);
		{
			Display display = getWindowManager().getDefaultDisplay();
	        Point size = new Point();
	        display.getSize(size); //It's hight of screen (X landscape  Y portrait)
			Debug.log("!!!!!!!!!!!!!!!!!!!! CallActivity::onCreate Display.SIZE=" + size.y);
	        // Screens 480 px tall or less drop the avatar to leave room for the controls.
	        if (size.y <= 480) //HVGA 320x480 [ldpi/mdpi]
	        	mAvatar.setVisibility(View.GONE);
		}
		mCallStatus = (TextView) PlatformUtils.findView(root, R.id.call_status);
		mCallInfo = (TextView) PlatformUtils.findView(root, R.id.call_info);
		mCallInfo.setMovementMethod(new ScrollingMovementMethod());
		mDtmf = (ImageButton) PlatformUtils.findView(root, R.id.dtmf);
		mSpeaker = (ImageButton) PlatformUtils.findView(root, R.id.speaker);
		mBluetooth = (ImageButton) PlatformUtils.findView(root, R.id.bluetooth);
		mEndCall = (ImageButton) PlatformUtils.findView(root, R.id.end_call);
		mRedial = (ImageButton) PlatformUtils.findView(root, R.id.redial);
		// speaker modes: 0 = default, 1 = loudspeaker, 2 = bluetooth
		mSpeaker.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// Toggles between loudspeaker and normal; from Bluetooth a press also goes to
				// loudspeaker, since only SPEAKER_LOUD maps back to normal.
				Global.jungle.SetSpeaker(Global.jungle.GetSpeaker() == JungleSession.SPEAKER_LOUD ? JungleSession.SPEAKER_NORMAL : JungleSession.SPEAKER_LOUD);
				updateCallButtons();
			}
		});
		mBluetooth.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Global.jungle.SetSpeaker(Global.jungle.GetSpeaker() == JungleSession.SPEAKER_BLUETOOTH ? JungleSession.SPEAKER_NORMAL : JungleSession.SPEAKER_BLUETOOTH);
				updateCallButtons();
			}
		});
		mDtmf.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v)
			{
				DtmfDialogFragment frag = DtmfDialogFragment.newInstance("DTMF", "", "Close");
				frag.show(CallActivity.this, getFragmentManager(), "DTMF_DLG");
			}
		});
		mEndCall.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				BridanoService.terminateCall(mContact);
				// Only the label changes here; the buttons switch to redial once the RELEASED
				// event arrives through onEvent and isCalling turns false.
				mCallStatus.setText("call ending...");
				updateCallButtons();
			}
		});
		mRedial.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				mCallInfo.setText("");
				// Cleared so the duration timer shows nothing until the new call reports that
				// talking has begun.
				real_call_begin_millis = 0;
				BridanoService.makeVoiceCall(mContact, ZConnection.getNetworkReachability(CallActivity.this), ZConnection.carrierName(CallActivity.this));
				updateCallButtons();
				updateBalance();
			}
		});
		Global.avatars.setBitmapForContact(mContact, mAvatar);
		mName.setText(mContact.name);
		mCallInfo.setText("");
		mCallStatus.setText("calling...");
		// ToneGenerator construction can throw on some devices; mTone stays null then, and every
		// DTMF use checks for null.
		try { mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90); } catch(Throwable e) { mTone = null; }
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        mProximity = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager.registerListener(this, mProximity, SensorManager.SENSOR_DELAY_NORMAL);
		// Subscribes only to the event types that onEvent handles; onDestroy removes this observer
		// and the dialog observer.
		Global.eventListener.addObserver(this, EventListener.TELNOBEX_MESSAGE | EventListener.JUNGLE | EventListener.DTMF_KEY | EventListener.UNREAD_MESSAGE_CHANGED | EventListener.BANNER_CHANGED | EventListener.MEDIA_BUTTON_PRESSED);
		Global.dialogListener.addObserver(this);
		if (!inited)
		{
			// On Android 6 and later this sets Global.permission_microphone, so the call is placed
			// only once recording is granted; otherwise the "inited" flag stays unset.
			checkMicrophonePermissions();
			if (Global.permission_microphone)
			{
				// Marks the intent as handled, so a later onCreate that reads this same intent
				// does not dial a second time.
				getIntent().putExtra("inited", true);
				String cmd = getIntent().getExtras().getString("cmd", "");
				if (cmd.equals("make_call"))
				{
					real_call_begin_millis = 0;
					BridanoService.makeVoiceCall(mContact, ZConnection.getNetworkReachability(this), ZConnection.carrierName(this));
				}
			}
		}
		// Starts on the headset when one is connected, and on the normal earpiece otherwise.
		Global.jungle.SetSpeaker(MiscUtils.isBluetoothHeadsetConnected() ? JungleSession.SPEAKER_BLUETOOTH : JungleSession.SPEAKER_NORMAL);
		updateCallButtons();
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
		// The receiver watches Bluetooth audio going away so routing can fall back to normal
		// during a call.
		registerReceiver(mReceiver, filter);
		mRemoteControlReceiver = new ComponentName(this.getPackageName(), RemoteControlReceiver.class.getName());
		AudioManager amRemote = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		amRemote.registerMediaButtonEventReceiver(mRemoteControlReceiver);
		Global.mUiHandler.postDelayed(mTimerDuration, 1000);
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Debug.log("CallActivity::onDestroy");
		Global.eventListener.removeObserver(this);
		Global.dialogListener.removeObserver(this);
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this);
		if (mTone != null)
		{
			mTone.release();
			mTone = null;
		}
		// Stops the self-reposting duration runnable; without this it would keep running on the
		// shared handler after the activity is gone.
		Global.mUiHandler.removeCallbacks(mTimerDuration);
		if (mReceiver != null)
		{
			unregisterReceiver(mReceiver);
			mReceiver = null;
		}
		if (mRemoteControlReceiver != null)
		{
			AudioManager amRemote = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
			amRemote.unregisterMediaButtonEventReceiver(mRemoteControlReceiver);
			mRemoteControlReceiver = null;
		}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		Debug.log("CallActivity::onPause");
		Global.isAppVisible = false;
		// mIsResumed gates dialog work in onEvent, so nothing is shown or dismissed while the
		// activity is paused.
		mIsResumed = false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		Debug.log("CallActivity::onResume");
		Global.isAppVisible = true;
		mIsResumed = true;
		updateBalance();
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{
		if (event.sensor.getType() == Sensor.TYPE_PROXIMITY)
		{
			float distance = event.values[0];
			Debug.log("CallActivity::onSensorChanged distance=" + distance);
			// A reading of 0 means something is close to the sensor. During a live call this opens
			// BlankActivity, unless the DTMF dialog is open and the user is likely typing digits.
			if (distance == 0 && isCalling())
			{
				DialogFragment frag = (DialogFragment) getFragmentManager().findFragmentByTag("DTMF_DLG");
				if (frag == null)
				{
					Intent it = new Intent(this, BlankActivity.class);
					startActivity(it);
				}
			}
		}
	}
	
	@Override
	public void onEvent(int type, String param, Bundle extra)
	{
		switch (type)
		{
		case EventListener.JUNGLE: // call state
			int state = extra.getInt("state");
			Debug.syslog("CallActivity::onEvent param=" + param + ", state=" + state);
			switch (state)
			{
			case CallInfo.CALL_STATE_CALLING: //as caller
				mCallStatus.setText("calling...");
				break;
			case CallInfo.CALL_STATE_ESTABLISHED: // talking
				// For gateway numbers the talk time starts from the "Now talking" gateway message
				// instead, so this state is ignored for them.
				if (!Utils.isTelnobexNumber(mContact.jid))
				{
					real_call_begin_millis = PlatformUtils.clock();
					mCallStatus.setText(getCallDuration());
				}
				break;
			case CallInfo.CALL_STATE_RELEASED: // released
				Debug.log("CallActivity.onEvent:: CallInfo.CALL_STATE_RELEASED: reason=" + extra.getString("reason"));
				if (extra.getString("reason").equals("AUDIO_ERROR"))
					mCallStatus.setText("call ended (audio error)");
				else
				{
					// A recorded begin time means the call was answered at some point, which
					// separates "call ended" from "call failed".
					if (extra.getLong("call_begin_millis") > 0)
						mCallStatus.setText("call ended");
					else
						mCallStatus.setText("call failed");
				}
				if (mIsResumed)
				{
					// Dismissing is a fragment transaction, and fragment transactions committed
					// after the state is saved throw, hence the mIsResumed check.
					DialogFragment frag = (DialogFragment) getFragmentManager().findFragmentByTag("DTMF_DLG");
					if (frag != null) 
						frag.dismiss();
				}
				// After a gateway call ends, a "mypage" message is sent off the UI thread so the
				// network call does not block it; a "MYPAGE" gateway message then reaches
				// updateBalance below.
				if (Utils.isTelnobexNumber(mContact.jid))
					new AsyncTask<String, Void, Void>() {
						@Override
						protected Void doInBackground(String... args) {
							Global.xmpp.sendTelnoBexMessage("service@gateway.example/Gateway", "mypage"); //balance
							return null;
						}
					}.execute();
				break;
			default:
				break;
			}
			// Runs for every call-state event, so the button set follows each change, including
			// the switch to redial once a call is released.
			updateCallButtons();
			break;
		case EventListener.TELNOBEX_MESSAGE: // gateway message
			if (param.equals("MYPAGE"))
				updateBalance();
			String msg = extra.getString("message");
			// Each routing notice adds one line of the form "via <route> costs $<cost>/min." to
			// the info log, with a newline added only when the log already has text.
			if (msg.indexOf("Calling phone:") != -1)
			{
				String via = Utils.strFind(msg, " via ", " ");
	            String cost = Utils.strFind(msg, "Cost = ", ",");
	            Utils.strFind(msg, "Calling phone: ", " via");
				String text = mCallInfo.getText().toString();
	            if (mCallInfo.getText().length() > 0)
	            	text += "\n"; 
	            text += "via " + via + " costs $" + cost + "/min.";
	            mCallInfo.setText(text);
	            scrollTextView(mCallInfo);
			}
			else 
			if (msg.indexOf("Now talking") != -1)
			{
				// The gateway's answer notice sets the start time that getCallDuration counts
				// from.
				real_call_begin_millis = PlatformUtils.clock();
				mCallStatus.setText(getCallDuration());
			}
			else
			if ((msg.indexOf("Reason = ") != -1) || (msg.indexOf("Charged time") != -1))
			{
				String reason = Utils.strFind(msg, "Reason = ", "*");
				// The four normal hang-up reasons add nothing; any other non-empty reason is
				// appended as " ... failed (<reason>)".
				if ((reason.length() > 0) && !reason.equals("EndedByLocalUser") && !reason.equals("EndedByRemoteUser") && !reason.equals("EndedByUserBusy") && !reason.equals("EndedByRemoteBusy"))
				{
					mCallInfo.setText(mCallInfo.getText().toString() + " ... failed (" + reason + ")");
					scrollTextView(mCallInfo);
				}
				if (msg.indexOf("Charged time") != -1)
				{
		            // Each summary piece is kept only when it is found, and its label is put back
		            // around the bare value, for example "Charged time: 42 sec.".
		            String used_time = Utils.strFind(msg, "Charged time: ", " secs");
		            if (used_time.length() > 0)
		            	used_time = "Charged time: " + used_time + " sec.\n";
		            String total_cost = Utils.strFind(msg, "Call cost: $", ". Your balance:");
		            if (total_cost.length() > 0)
		            	total_cost = "Call cost: $" + total_cost + "\n";
		            String total_balance = "";
		            mCallInfo.setText(mCallInfo.getText().toString() + "\n\n" + used_time + total_cost + total_balance);
		            scrollTextView(mCallInfo);
				}
			}
			else
			if ((msg.indexOf("Authentication failed:") != -1) || msg.indexOf("Please, buy more credits") != -1)
			{
				if (mIsResumed) {
					// Shown only while resumed, since a fragment dialog cannot be shown safely
					// after the state is saved.
					AlertDialogFragment frag = AlertDialogFragment.newInstance("Call failed,  please check your balance and buy more.", "", "", "Cancel");
					frag.show(this, getFragmentManager(), "DLG_BALANCE");
				}
			}
			else
			if (msg.indexOf("No providers found") != -1)
			{
				if (mIsResumed)
				{
					mCallInfo.setText(mCallInfo.getText().toString() + "\n" + "Call failed, no providers found!");
					scrollTextView(mCallInfo);
				}
			}
			break;
		case EventListener.UNREAD_MESSAGE_CHANGED: // badge
			MiscUtils.updateBadge(mBadge);
			break;
		case EventListener.DTMF_KEY: // DTMF key pressed
			final String key = param;
			// "*" and "#" use the named ToneGenerator tones. Any other key is parsed as a number,
			// and a digit such as "5" equals TONE_DTMF_5 because the digit tone constants are 0 to
			// 9. A non-numeric key throws NumberFormatException.
			if (key.equals("*")) {
				if (mTone != null) {
					mTone.startTone(ToneGenerator.TONE_DTMF_S, 180);
				}
			} else if (key.equals("#")) {
				if (mTone != null) {
					mTone.startTone(ToneGenerator.TONE_DTMF_P, 180);
				}
			} else {
				if (mTone != null) {
					mTone.startTone(Integer.valueOf(key), 180);
				}
			}
			// The key is also sent to the contact's full jid in the background, but only while the
			// contact has an entry in Global.calls; fjid is copied into a final local for the
			// anonymous task.
			if (Global.calls.containsKey(mContact)) {
				final String fjid = mContact.fulljid;
				new AsyncTask<String, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(String... args) {
						return Global.xmpp.sendTelnoBexMessage(fjid, key);
					}
				}.execute();
			}
			break;
		case EventListener.BANNER_CHANGED: // banner
			mBanner.setText(param);
			// The banner takes space only when it has text.
			mBanner.setVisibility(mBanner.length() > 0 ? View.VISIBLE : View.GONE);
			break;
		case EventListener.MEDIA_BUTTON_PRESSED: // bluetooth
			// A headset button press during a live call moves the audio to Bluetooth.
			if (this.isCalling()) {
				Global.jungle.SetSpeaker(JungleSession.SPEAKER_BLUETOOTH);
				updateCallButtons();
			}
			break;
		default:
			break;
		}
	}

	public boolean isCalling() {
		// True only when the contact has an entry in Global.calls that is not yet released; no
		// entry counts as not calling.
		return Global.calls.containsKey(mContact) && Global.calls.get(mContact).state != CallInfo.CALL_STATE_RELEASED;
	}
	
	/**
	 * Returns "" when there is no call entry or no start time. Otherwise it counts from the start
	 * time to the recorded end time, or to now while the call has not ended. For example, 125000
	 * ms gives 125 s, 2 min 5 s, shown as "02:05"; minutes are not capped, so 100 minutes shows as
	 * "100:00".
	 */
	public String getCallDuration() {
		if (!Global.calls.containsKey(mContact)) {
			return "";
		}
		CallInfo callInfo = Global.calls.get(mContact);
		if (real_call_begin_millis == 0) {
			return "";
		}
		long call_end_millis = callInfo.call_end_millis == 0 ? PlatformUtils.clock() : callInfo.call_end_millis;
		long duration = (call_end_millis - real_call_begin_millis) / 1000;

		long minutes = duration / 60;
		long seconds = duration - 60 * minutes;

		return (minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
	}
	
	/**
	 * While calling, the selected states mirror the current audio route, and the Bluetooth button
	 * shows when a headset is connected or audio is already routed there.
	 */
	public void updateCallButtons() {
		if (isCalling()) {
			mEndCall.setVisibility(View.VISIBLE);
			mRedial.setVisibility(View.GONE);
			mSpeaker.setVisibility(View.VISIBLE);
			mDtmf.setVisibility(View.VISIBLE);
			switch (Global.jungle.GetSpeaker()) {
			case JungleSession.SPEAKER_LOUD:
				mBluetooth.setSelected(false);
				mSpeaker.setSelected(true);
				mBluetooth.setVisibility(MiscUtils.isBluetoothHeadsetConnected() ? View.VISIBLE : View.GONE);
				break;
			case JungleSession.SPEAKER_BLUETOOTH:
				mBluetooth.setSelected(true);
				mSpeaker.setSelected(false);
				mBluetooth.setVisibility(View.VISIBLE);
				break;
			default: // ru: Случай, когда трубка слушается, а колонка выкл
				mBluetooth.setSelected(false);
				mSpeaker.setSelected(false);
				mBluetooth.setVisibility(MiscUtils.isBluetoothHeadsetConnected() ? View.VISIBLE : View.GONE);
				break;
			}
		} else {
			mEndCall.setVisibility(View.GONE);
			mRedial.setVisibility(View.VISIBLE);
			mSpeaker.setVisibility(View.GONE);
			mBluetooth.setVisibility(View.GONE);
			mDtmf.setVisibility(View.GONE);
		}
	}

	public void updateBalance()
	{
		Debug.log("CallActivity::updateBalance");
		// Gateway numbers show the balance from MiscUtils.updateBalance, and the feedback link
		// follows its visibility; other numbers show "Free call" and no feedback link.
		if (Utils.isTelnobexNumber(mContact.jid))
		{
			MiscUtils.updateBalance(mBalance);
			mFeedback.setVisibility(mBalance.getVisibility());
			// During a call, the balance and feedback controls are greyed out and have their click
			// listeners removed; they become clickable again the next time updateBalance runs when
			// not calling.
			if (isCalling())
			{
				mBalance.setTextColor(getResources().getColor(R.color.hint));
				mBalance.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				mBalance.setOnClickListener(null);
				mBalance.setBackgroundDrawable(null);
				mFeedback.setTextColor(getResources().getColor(R.color.hint));
				mFeedback.setOnClickListener(null);
			}
			else
			{
				mBalance.setTextColor(getResources().getColor(android.R.color.white));
				mBalance.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.small_arrow_right_selector, 0);
				mBalance.setOnClickListener(MiscUtils.balanceClick(this));
				mBalance.setBackgroundDrawable(mDefaultBalanceDrawable);
				mFeedback.setTextColor(getResources().getColor(android.R.color.white));
				mFeedback.setOnClickListener(feedbackClick);
			}
		}
		else
		{
			mBalance.setVisibility(View.VISIBLE);
			mBalance.setText("Free call");
			mBalance.setTextColor(getResources().getColor(android.R.color.white));
			mBalance.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			mBalance.setOnClickListener(null);
			mBalance.setBackgroundDrawable(null);
			mFeedback.setVisibility(View.GONE);
		}		
	}
	
	@Override
	public void onBackPressed() {
		// Leaving with Back hangs up first, so a call does not keep running without its screen.
		BridanoService.terminateCall(mContact);
		super.onBackPressed();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Keeps the status and info text across recreation; onRestoreInstanceState puts them back
		// and scrolls the log to the end.
		savedInstanceState.putString("call_status", mCallStatus.getText().toString());
		savedInstanceState.putString("call_info", mCallInfo.getText().toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCallStatus.setText(savedInstanceState.getString("call_status"));
		mCallInfo.setText(savedInstanceState.getString("call_info"));
		scrollTextView(mCallInfo);
	}

	public void scrollTextView(final TextView view) {
		// Posted to the UI handler so it runs after the new text has been laid out; getLayout can
		// still be null, and then the view scrolls to the top.
		Global.mUiHandler.post(new Runnable() {
			public void run() {
				int y = 0;
				Layout layout = view.getLayout();
				if (layout != null) {
					// The top of the line after the last one is the bottom of the text. For
					// example, 600 px of text in a 200 px view scrolls to 400; text that fits
					// scrolls to 0.
					int lineTop = layout.getLineTop(view.getLineCount());
					int txHeight = view.getHeight();
					y = lineTop - txHeight;
				}
				if (y > 0)
					view.scrollTo(0, y);
				else
					view.scrollTo(0, 0);
			}
		});
	}

	public void onDialogPositiveClick(DialogFragment dialog, String tag) {
	}

	public void onDialogNegativeClick(DialogFragment dialog, String tag) {
	}

	public void onDialogCancel(DialogFragment dialog, String tag) {
	}

	public void onDialogListItemClick(DialogFragment dialog, String tag, int index) {
	}

	/**
	 * Identifies this observer to Global.dialogListener by its class name.
	 */
	public String onDialogGetObserverName() {
		return getClass().getName();
	}

	public String chooseCodec() {
		// Reads the stored "codec5" setting from the private settings preferences, or "" when it
		// has never been set.
		return getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE).getString("codec5", "");
	}

	private View.OnClickListener feedbackClick = new View.OnClickListener() 
	{
		public void onClick(View v) 
		{
			Intent it = new Intent(CallActivity.this, WebViewActivity.class);
			String dst = Utils.getUsername(mContact.jid);
			// A contact whose username is "service" is sent as an empty destination.
			if (dst.equals("service"))
				dst = "";
			// The feedback page URL adds the act, platform, version and destination parameters to
			// Global.telnobex_url, with the destination passed through Utils.StringToUrl.
			String url = Global.telnobex_url + "&act=feedback&platform=android&version=" + Global.appVersion + "&dst=" + Utils.StringToUrl(dst);
			it.putExtra("url", url);
			it.putExtra("title", "Give a feedback");
			CallActivity.this.startActivity(it);
		}
	};

	private BroadcastReceiver mReceiver = 
	new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			if (intent.getAction().equals(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED)) {
				// A missing state reads as -1 and falls to the default case, so nothing changes.
				int status = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
				switch (status) {
				case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
					// Routing falls back to normal only when Bluetooth audio is lost during a live
					// call that was using it.
					if (CallActivity.this.isCalling() && Global.jungle.GetSpeaker() == JungleSession.SPEAKER_BLUETOOTH) 
					{
						Global.jungle.SetSpeaker(JungleSession.SPEAKER_NORMAL);
						updateCallButtons();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	/**
	 * Set in onCreate and reset to null after onDestroy unregisters it, so the early-finish path
	 * of onCreate skips unregistering.
	 */
	private ComponentName mRemoteControlReceiver = null; 
	
	// Additional for Marshmallow

	@SuppressLint("NewApi")
	public void checkMicrophonePermissions()
	{
		// Below Android 6, Global.permission_microphone is not changed here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			final List<String> ask_perm = new ArrayList<String>();
			Global.permission_microphone = true;
			if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {	
				Global.permission_microphone = false;
				ask_perm.add(Manifest.permission.RECORD_AUDIO);
			}
			// The request happens only after the user confirms the explanation dialog; until then
			// the permission flag stays false.
			if (ask_perm.size() > 0) {
				String message = "Bridano uses microphone to making voice calls. Please enable permissions in device settings.";
				DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						requestPermissions(ask_perm.toArray(
								new String[ask_perm.size()]),
								REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
					}
				};
				new AlertDialog.Builder(this)
						.setMessage(message)
						.setPositiveButton("OK", okListener)
						.create()
						.show();
			}
		}
	}
	
	@SuppressLint("NewApi") @Override
	public void onRequestPermissionsResult(
			int requestCode, String permissions[], int[] grantResults) {
		// The flag is set only when RECORD_AUDIO comes back granted. The activity is then finished
		// whatever the result, so this screen does not place the call afterwards.
		switch (requestCode) {
		case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS: {
			for (int i = 0; i < permissions.length; i++) {
				if (permissions[i].equals(Manifest.permission.RECORD_AUDIO )) {
					if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
						Global.permission_microphone = true;
					} 
				}
			}
		}
		}
		finish();
	}
	
}
