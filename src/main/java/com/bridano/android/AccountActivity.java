/*
 * Drives the sign-in screen for an account whose kind ("bridano", "gmail" or "jabber") is read
 * from the "com.bridano.settings" preferences. Sign-in, registration and password recovery all
 * follow the same path. They set the Global fields passwordRecovery, registerNewAccount,
 * registrationDomain and registrationForm, start BridanoService, and show a wait dialog tagged
 * "DLG_CONNECT". Progress and results come back through onEvent, which updates or dismisses that
 * dialog, shows alerts, opens RegisterDataFormActivity for server forms, or moves on to
 * MainActivity once the connection is ready. The mNoXmppErrors flag is cleared before each attempt
 * and set when the attempt ends.
 */
package com.bridano.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bridano.misc.FastXmlData;
import com.bridano.misc.SocketConnection;
import com.bridano.misc.Utils;

/**
 * Registers with Global.eventListener for XMPP events and with Global.dialogListener for dialog
 * callbacks in onCreate, and unregisters from both in onDestroy.
 */
public class AccountActivity extends Activity implements EventObserver, DialogObserver {
	/**
	 * True between onResume and onPause. Most dialog shows and dismissals check it first.
	 */
	private boolean mIsResumed;
	private TextView mUsernameLabel;
	private EditText mUsername;
	private EditText mPassword;
	private Button mSignin;
	private Button mForgotPassword;
	private Button mCreateAccount;
	private TextView mErrorMessage;
	private Button mSettings;
	/**
	 * False while an attempt is running. Once set, later XMPP_AUTH_FAILED and XMPP_CONNECT_FAILED
	 * events are ignored until the next attempt clears it, so only the first failure of an attempt
	 * stops the service and reports.
	 */
	private boolean mNoXmppErrors;
	/**
	 * Request codes that tell onActivityResult which RegisterDataFormActivity launch is returning.
	 */
	private final int REQUEST_CODE_INBAND_REGISTRATION = 1;
	private final int REQUEST_CODE_INBAND_PASSWORD_RECOVERY = 2;
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.log("AccountActivity::onCreate create_bridano_account=" + getIntent().getBooleanExtra("create_bridano_account", false));
		super.onCreate(savedInstanceState);
		View rootView = getLayoutInflater().inflate(R.layout.account, null);
		setContentView(rootView);
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
		
		getActionBar().hide();
		View logo = PlatformUtils.findView(rootView, R.id.logo);
		// Masking screenLayout with SCREENLAYOUT_SIZE_MASK gives the size class. Anything below
		// LARGE in landscape hides the logo to save vertical space.
		if((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) {
			if(getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE) {
				logo.setVisibility(View.GONE);
			}
		}

		SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		// Read once and captured by the listeners below, which keep this value even after
		// onActivityResult writes a new "account". validate and checkAndAppendDomain re-read the
		// preference on every call.
		final String account = pref.getString("account", "");
		
		mSignin = (Button)PlatformUtils.findView(rootView, R.id.signin);
		mSignin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Debug.log("AccountActivity::onClick SIGN IN");
				// Hides the soft keyboard through the focused view's window token. With nothing
				// focused there is no keyboard to hide.
				View focus = getCurrentFocus();
				if (focus != null) {
					InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					inputManager.hideSoftInputFromWindow(focus.getWindowToken(), 0);
				}
				signIn();
			}
		});
		
		mForgotPassword = (Button)PlatformUtils.findView(rootView, R.id.forgot_password);
		mForgotPassword.setText(Html.fromHtml("<u>Forgot your password?</u>"));
		mForgotPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Debug.log("AccountActivity::onClick FORGOT PASSWORD");
				// Password recovery exists only for Bridano accounts. The button is shown only
				// for them.
				if(account.equals("bridano")) {
					Intent intent = new Intent(AccountActivity.this, BridanoService.class);
					// These Global fields tell BridanoService which job to run, so they must be
					// set before startService.
					Global.passwordRecovery = true;
					Global.registerNewAccount = false;
					Global.registrationDomain = "bridano.com";
					Global.registrationForm = "";
					mNoXmppErrors = false;			//reset this flag, we are trying to connect
					startService(intent);
					if (mIsResumed) {
						WaitDialogFragment.newInstance("Connecting", "").show(AccountActivity.this, getFragmentManager(), "DLG_CONNECT");
					}

				}
			}
		});
		// The forgot-password link exists only for "bridano" accounts. Likewise, create-account is
		// hidden for "gmail" below.
		mForgotPassword.setVisibility(account.equals("bridano") ? View.VISIBLE : View.GONE);

		mCreateAccount = (Button)PlatformUtils.findView(rootView, R.id.create_account);
		mCreateAccount.setText(Html.fromHtml("<u>Create a new account</u>"));
		mCreateAccount.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Bridano registers on its own domain. Any other account asks for a server name,
				// and onDialogPositiveClick then requests the form.
				if(account.equals("bridano")) {
					request_registration_form("bridano.com");
				} else {
					EditTextDialogFragment d = EditTextDialogFragment.newInstance("", "server name", "Register a new account", "Please enter the name of server you wish to register with", "OK", "Cancel");
					d.show(AccountActivity.this, getFragmentManager(), "DLG_SERVER_NAME");
				}
			}
		});
		mCreateAccount.setVisibility(account.equals("gmail") ? View.GONE : View.VISIBLE);
		
		// Shared by both fields, so every edit re-runs validate and the sign-in button is enabled
		// only while the input passes.
		TextWatcher tw = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				mSignin.setEnabled(validate());
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		};
		
		mUsernameLabel = (TextView)PlatformUtils.findView(rootView, R.id.username_label);
		mUsername = (EditText)PlatformUtils.findView(rootView, R.id.username);
		mUsername.addTextChangedListener(tw);
		if(account.equals("bridano")) {
			mUsername.setHint("Bridano username");
		} else if(account.equals("gmail")) {
			mUsername.setHint("Gmail username");
		} else if(account.equals("jabber")) {
			mUsername.setHint("Jabber ID");
		}
		// When the username field loses focus, a bare name gets the account's default domain.
		mUsername.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(!hasFocus) {
					checkAndAppendDomain();
				}
			}
		});
		
		mPassword = (EditText)PlatformUtils.findView(rootView, R.id.password);
		// Any editor action on the password field, such as the keyboard's done key, signs in when
		// the input is valid. Returning true consumes the action even when it is not valid.
		mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId,
					KeyEvent event) {
				Debug.log("AccountActivity::onEditorAction PASSWORD actionId=" + actionId);
				if(validate())
					signIn();
				return true;
			}
		});
		mPassword.addTextChangedListener(tw);

		mErrorMessage = (TextView)PlatformUtils.findView(rootView, R.id.error_message);
		mErrorMessage.setVisibility(View.GONE);
		
		// Restores the saved credentials. Each setText fires the watcher, and the explicit
		// validate call afterwards sets the button from the final state.
		mUsername.setText(pref.getString("username", ""));
		mPassword.setText(pref.getString("password", ""));
		mSignin.setEnabled(validate());
		
		mSettings = (Button)PlatformUtils.findView(rootView, R.id.settings);
		mSettings.setText(Html.fromHtml("<u>Settings</u>"));
		mSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(AccountActivity.this, SettingsActivity.class);
				startActivity(intent);
			}
		});
		
		Global.eventListener.addObserver(this, EventListener.XMPP);
		Global.dialogListener.addObserver(this);

		//JUST IN CASE WAIT DIALOG IS SHOWING
        DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
		if(dialog!=null)
			dialog.dismiss();

		
		// One-shot request to start Bridano registration right away. It is cleared at once so that
		// recreating the activity does not start it again. Only this path uses
		// startForegroundService on Android O and later.
		if(Global.createBridanoAccount) {
			Debug.log("AccountActivity::onCreate::3!!!!!!!!!! SHOW REGISTER FORM!!!!!!!!!!");
			Global.createBridanoAccount = false;

			Intent intent = new Intent(AccountActivity.this, BridanoService.class);
			Global.passwordRecovery = false;
			Global.registerNewAccount = true;
			Global.registrationDomain = "bridano.com";
			Global.registrationForm = "";
			mNoXmppErrors = false;			//reset this flag, we are trying to connect
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				startForegroundService(intent);
			} else {
				startService(intent);
			}
			WaitDialogFragment.newInstance("Connecting", "").show(AccountActivity.this, getFragmentManager(), "DLG_CONNECT");			
		}
		
	}
	
	@Override
	public void onDestroy() {
		Debug.log("AccountActivity::onDestroy");
		super.onDestroy();
		// Unregisters so the global listeners stop calling into a destroyed activity.
		Global.eventListener.removeObserver(this);
		Global.dialogListener.removeObserver(this);
		
	}
	
	@Override
	protected void onPause() {
		Debug.log("AccountActivity::onPause");
		super.onPause();
		// Global.isAppVisible follows this screen's visibility together with mIsResumed.
		Global.isAppVisible = false;
		mIsResumed = false;
	}
	
	@Override
	protected void onResume() {
		Debug.log("AccountActivity::onResume");
		super.onResume();
		Global.isAppVisible = true;
		mIsResumed = true;
	}

	public boolean validate() {
		boolean result = false;
		String username = mUsername.getText().toString().trim();
		String password = mPassword.getText().toString();
		String user = Utils.getUsername(username);
		String domain = Utils.getDomain(username);
		
		SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		String account = pref.getString("account", "");

		
		if(domain.length() == 0) {
			if(account.equals("bridano")) {
				domain = "bridano.com";
			} else if(account.equals("gmail")) {
				domain = "gmail.com";
			}
		}

		// Each "account.equals(...) ? test : true" term applies its test only to that account kind
		// and passes for the others.
		if((username.length() != 0) && (password.length() != 0) && (account.equals("bridano") ? domain.toLowerCase().equals("bridano.com") : true) && (account.equals("bridano") ? android.util.Patterns.EMAIL_ADDRESS.matcher(user+"@"+domain).matches() : true) && (account.equals("gmail") ? !domain.toLowerCase().equals("bridano.com") : true) && (account.equals("gmail") ? android.util.Patterns.EMAIL_ADDRESS.matcher(user+"@"+domain).matches() : true) && (account.equals("jabber") ? Utils.validateJid(username) : true)) {
			result = true;
		}
		return result;
	}
	
	/**
	 * Completes the domain first, so the stored username and the one checked by validate are the
	 * full address.
	 */
	public void signIn() {
		Debug.log("AccountActivity::signIn");
		checkAndAppendDomain();
		if(validate()) {
			mErrorMessage.setVisibility(View.GONE);
			String username = mUsername.getText().toString().trim();
			String password = mPassword.getText().toString();
			
			Debug.log("AccountActivity::signIn username=" + username);
			SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		    SharedPreferences.Editor e = pref.edit();
		    e.putString("username", username);
		    e.putString("password", password);
		    // apply updates the in-memory preferences at once and writes to disk in the
		    // background, so the service sees the new credentials when it reads them.
		    e.apply();
		    mNoXmppErrors = false;			//reset this flag, we are trying to connect
		    
		    // Clearing the registration fields makes BridanoService perform a plain login rather
		    // than a registration or recovery.
		    Global.passwordRecovery = false;
			Global.registerNewAccount = false;
			Global.registrationDomain = "";
			Global.registrationForm = "";

			Intent intent = new Intent(AccountActivity.this, BridanoService.class);
			startService(intent);
		    
			if(mIsResumed) {
				WaitDialogFragment.newInstance("Connecting", "").show(this, getFragmentManager(), "DLG_CONNECT");
			}
		}
	}

	@Override
	public void onEvent(int event, String param, Bundle args) {
		Debug.log("AccountActivity::onEvent event=" + event + ", param=" + param);
		
		// An authentication failure always shows the inline error text. The alert is shown only
		// while the screen is resumed.
		if(param.equals("XMPP_AUTH_FAILED") && !mNoXmppErrors) {
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
			mErrorMessage.setText("Wrong password or username");
			mErrorMessage.setVisibility(View.VISIBLE);
			if(mIsResumed) {
			    DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
				AlertDialogFragment.newInstance("", "Wrong password or username", "", "Cancel").show(AccountActivity.this, getFragmentManager(), "DLG_ALERT");
			}
		} else if(param.equals("XMPP_CONNECT_FAILED") && !mNoXmppErrors) {
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
			if(mIsResumed) {
			    DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
				// Only non-Bridano accounts see the socket error detail. Bridano accounts get
				// a plain message.
				String errMsg = "Connection failed: " + SocketConnection.lastError;
				SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
				if(pref.getString("account", "").equals("bridano")) {
					errMsg = "Connection failed";
				}
				AlertDialogFragment.newInstance("", errMsg, "", "Cancel").show(AccountActivity.this, getFragmentManager(), "DLG_ALERT");
			}
		} else if(param.equals("XMPP_OPEN_CONNECTION")) {
			// The open-connection and connect stages only relabel the wait dialog if it exists,
			// with no mIsResumed check.
			Debug.log("Authorizing");
			WaitDialogFragment dialog = (WaitDialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
			if(dialog!=null)
				dialog.updateMessage("Authorizing");
		} else if(param.equals("XMPP_CONNECT")) {
			WaitDialogFragment dialog = (WaitDialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
			if(dialog!=null)
				dialog.updateMessage("Loading contacts");
		} else if(param.equals("XMPP_READY")) {
			if(mIsResumed) {
			    WaitDialogFragment dialog = (WaitDialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
			}
			// On ready, reports RESULT_OK to any caller, opens MainActivity with the saved
			// "show_recent_chats" choice, and finishes this screen.
			setResult(RESULT_OK);
			Intent intent = new Intent(AccountActivity.this, MainActivity.class);
			SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
			intent.putExtra("show_recent_chats", pref.getBoolean("show_recent_chats", false));
			startActivity(intent);
			finish();
		} else if(param.equals("XMPP_INBAND_REGISTRATION_QUERY")) {
			// The server returned a registration form, so the connection used to fetch it is
			// stopped. The form XML and server jid go to RegisterDataFormActivity, and the filled
			// form comes back under REQUEST_CODE_INBAND_REGISTRATION.
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
			if(mIsResumed) {
			    DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
			}

			String fjid = args.getString("fjid");
			String data = args.getString("data");
			
			Debug.log("AccountActivity::onEvent XMPP onXmppInbandRegistrationQuery data=" + data.toString());

			Intent formIntent = new Intent(this, RegisterDataFormActivity.class);
			formIntent.putExtra("_title", fjid);
			formIntent.putExtra("_fjid", fjid);
			formIntent.putExtra("_data", data);
			startActivityForResult(formIntent, REQUEST_CODE_INBAND_REGISTRATION);
		} else if(param.equals("XMPP_INBAND_REGISTRATION_ERROR")) {
			// A failed registration clears both fields, which also disables sign-in through the
			// watcher. The alert text comes from BridanoService.getErrorMessage applied to the
			// parsed error XML.
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
			if(mIsResumed) {
			    DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
			}
			
			String fjid = args.getString("fjid");
			FastXmlData error = new FastXmlData(args.getString("error"));

			Debug.log("AccountActivity::onEvent XMPP onXmppInbandRegistrationError error=" + error.toString());
			mUsername.setText("");
			mPassword.setText("");
			if(mIsResumed) {
				String msg = BridanoService.getErrorMessage(fjid, error);
				AlertDialogFragment.newInstance("Error", msg, "", "Cancel").show(AccountActivity.this, getFragmentManager(), "DLG_ALERT");
			}
		} else if(param.equals("XMPP_INBAND_REGISTRATION_SUCCESS")) {
			// After registering, signIn logs in with the credentials that onActivityResult put in
			// the fields before submitting the form.
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
			if(mIsResumed) {
			    DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
			}

			signIn();
		} else if(param.equals("XMPP_INBAND_PASSWORD_RECOVERY_ERROR")) {
			// Recovery error and success only end the attempt and report. The fields are left
			// untouched.
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
			if(mIsResumed) {
			    DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
			}
			
			String fjid = args.getString("fjid");
			FastXmlData error = new FastXmlData(args.getString("error"));

			if(mIsResumed) {
				String msg = BridanoService.getErrorMessage(fjid, error);
				AlertDialogFragment.newInstance("Error", msg, "", "Cancel").show(AccountActivity.this, getFragmentManager(), "DLG_ALERT");
			}
		} else if(param.equals("XMPP_INBAND_PASSWORD_RECOVERY_SUCCESS")) {
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
			if(mIsResumed) {
			    DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
			}

			if(mIsResumed) {
				AlertDialogFragment.newInstance("Success", "Recovery information has been sent to your email", "", "Cancel").show(AccountActivity.this, getFragmentManager(), "DLG_ALERT");
			}
		} else if(param.equals("XMPP_INBAND_PASSWORD_RECOVERY_QUERY")) {
			// Same path as the registration query, but the "password_recovery" extra and a
			// different request code send the result to the recovery branch of onActivityResult.
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
			if(mIsResumed) {
			    DialogFragment dialog = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_CONNECT");
				if(dialog!=null)
					dialog.dismiss();
			}
			
			String fjid = args.getString("fjid");
			String data = args.getString("data");
			
			Debug.log("AccountActivity::onEvent XMPP onXmppInbandPasswordRecoveryQuery data=" + data.toString());

			Intent formIntent = new Intent(this, RegisterDataFormActivity.class);
			formIntent.putExtra("_title", fjid);
			formIntent.putExtra("_fjid", fjid);
			formIntent.putExtra("_data", data);
			formIntent.putExtra("password_recovery", true);
			startActivityForResult(formIntent, REQUEST_CODE_INBAND_PASSWORD_RECOVERY);
		}  
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String tag) {
		Debug.log("AccountActivity::onDialogPositiveClick tag=" + tag);
		if(tag.equals("DLG_SERVER_NAME")) {
			String server = ((EditTextDialogFragment)dialog).getEditText();
			request_registration_form(server);
		}
	}

	@Override
	public void onDialogListItemClick(DialogFragment dialog, String tag, int which) {
	}
	
	@Override
	public void onDialogNegativeClick(DialogFragment dialog, String tag) {
		Debug.log("AccountActivity::onDialogNegativeClick tag=" + tag);
	}

	@Override
	public void onDialogCancel(DialogFragment dialog, String tag) {
		// Cancelling the wait dialog stops the service and sets mNoXmppErrors, so a late failure
		// event from that attempt shows nothing.
		Debug.log("AccountActivity::onDialogCancel tag=" + tag);
		if(tag.equals("DLG_CONNECT")) {
			Intent intent = new Intent(this, BridanoService.class); 
			stopService(intent);
			mNoXmppErrors = true;
		}
	}
	
	@Override
	public String onDialogGetObserverName() {
		return getClass().getName();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.log("onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode);
		if(resultCode == RESULT_OK) {
			switch(requestCode) {
			case REQUEST_CODE_INBAND_REGISTRATION:
				{
					String registrationForm = data.getExtras().getString("_data");
					String domain = data.getExtras().getString("_fjid");
					String username = Utils.getUsername(data.getExtras().getString("username", ""));
					String password = data.getExtras().getString("password", "");
					// The account becomes "bridano" only when the form's domain is exactly
					// "bridano.com". Every other server is treated as "jabber".
					String account = "jabber";
					if(domain.equals("bridano.com")) {
						account =  "bridano";
					}
					Debug.log("AccountActivity::onActivityResult INBAND_REGISTRATION:: TRY REGISTER ACCOUNT _fjid=" + data.getExtras().getString("_fjid") + ", account="+account+", domain="+domain+", username="+username+", registrationForm="+registrationForm);
					// If any part is missing, the saved credentials are blanked but the account
					// kind is still stored and the form is still submitted.
					if(domain.length() > 0 && username.length() > 0 && password.length() > 0) {
						SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
					    SharedPreferences.Editor e = pref.edit();
					    e.putString("username", username + "@" + domain);
					    e.putString("password", password);		
					    e.putString("account", account);		
					    e.apply();
					    mUsername.setText(username + "@" + domain);
					    mPassword.setText(password);
					} else {
						SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
					    SharedPreferences.Editor e = pref.edit();
					    e.putString("username", "");
					    e.putString("password", "");
					    e.putString("account", account);		
					    e.apply();
					    mUsername.setText("");
					    mPassword.setText("");
					}
				    mNoXmppErrors = false;			//reset this flag, we are trying to connect
				    
					Intent intent = new Intent(AccountActivity.this, BridanoService.class);
					Global.passwordRecovery = false;
					Global.registerNewAccount = true;
					// Passing the filled form and its server with registerNewAccount makes the
					// service submit the registration. The outcome arrives as
					// XMPP_INBAND_REGISTRATION_ERROR or XMPP_INBAND_REGISTRATION_SUCCESS.
					Global.registrationDomain = domain;
					Global.registrationForm = registrationForm;
					
					startService(intent);
					WaitDialogFragment.newInstance("Registring", "").show(this, getFragmentManager(), "DLG_CONNECT");
				}
				break;
			case REQUEST_CODE_INBAND_PASSWORD_RECOVERY:
				{
					// Recovery reuses the same extras, "_data" for the filled form and "_fjid" for
					// the server, and sets passwordRecovery instead of registerNewAccount.
					String registrationForm = data.getExtras().getString("_data");
					String domain = data.getExtras().getString("_fjid");
					
					mNoXmppErrors = false;			//reset this flag, we are trying to connect
				    
					Intent intent = new Intent(AccountActivity.this, BridanoService.class);
					Global.passwordRecovery = true;
					Global.registerNewAccount = false;
					Global.registrationDomain = domain;
					Global.registrationForm = registrationForm;
					
					startService(intent);
					WaitDialogFragment.newInstance("Requesting", "").show(this, getFragmentManager(), "DLG_CONNECT");
				}
				break;
			}
		}
	}

	/**
	 * An empty registrationForm with registerNewAccount set makes the service ask the server for
	 * its form. The reply comes back as XMPP_INBAND_REGISTRATION_QUERY.
	 */
	public void request_registration_form(String server) {
		Intent intent = new Intent(AccountActivity.this, BridanoService.class);
		Global.passwordRecovery = false;
		Global.registerNewAccount = true;
		Global.registrationDomain = server;
		Global.registrationForm = "";
		
		mNoXmppErrors = false;			//reset this flag, we are trying to connect
		startService(intent);

		if (mIsResumed) {
			WaitDialogFragment.newInstance("Connecting", "").show(AccountActivity.this, getFragmentManager(), "DLG_CONNECT");
		}
	}	
	
	public void checkAndAppendDomain() {
		String username = mUsername.getText().toString().trim();
		String user = Utils.getUsername(username);
		String domain = Utils.getDomain(username);
		SharedPreferences pref = getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
		String account = pref.getString("account", "");

		
		if(domain.length() == 0) {
			if(account.equals("bridano")) {
				domain = "bridano.com";
			} else if(account.equals("gmail")) {
				domain = "gmail.com";
			}
		}
		
		if(user.length() > 0 && domain.length() > 0) {
			mUsername.setText(user + "@" + domain);
		}

	}
	
}
