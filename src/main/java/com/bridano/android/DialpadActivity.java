/*
 * Runs a phone dialpad screen: key buttons append characters to the number field and play a DTMF
 * tone, and each edit re-derives a country code through Global.areaCodes to relabel the country
 * button. The call button saves the detected code as the next starting prefix, finds or creates a
 * contact for an address built from the number, and starts CallActivity with a make_call command.
 * Results from the country list and the phonebook picker replace the number through
 * onActivityResult. The activity subscribes to balance and unread-count events in onCreate and
 * unsubscribes in onDestroy, which also releases the tone generator.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class DialpadActivity extends Activity implements EventObserver {
	private Button mBadge;
	private Button mBalance;
	private DialpadNumberText mDialpadNumber;
	private ImageButton mErase;
	private ImageButton mCall;
	private Button mCountryButton;
	/**
	 * Last code found by updateCountry for a number starting with '+'; it keeps its old value when
	 * the number loses the '+', and it is passed to the country list.
	 */
	private String mCountryCode;
	/**
	 * Null when construction failed or after onDestroy; every use checks for null, so keys then
	 * stay silent.
	 */
	private ToneGenerator mTone;

	/**
	 * These codes tell onActivityResult which started activity is returning.
	 */
	private static final int REQUEST_CODE_COUNTRY_LIST = 1;
	private static final int REQUEST_CODE_PHONEBOOK_PICKER = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Debug.log("DialpadActivity::onCreate savedInstanceState=" + savedInstanceState);
		
		// When the check returns false, setup stops here and every view field stays null.
		if (!MiscUtils.checkNormalStartAndFinish(this))
			return;

		View rootView = getLayoutInflater().inflate(R.layout.dialpad , null);
		setContentView(rootView);
		// Volume keys then adjust the same notification stream that the key tones play on.
		setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

		try {
			// Volume 90 on ToneGenerator's 0–100 scale; any failure is caught so the screen still
			// works without tones.
			mTone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 90);
		} catch (Throwable t) {
			mTone = null;
		}

		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
		actionBar.setCustomView(actionBarView);
		
		TextView title = (TextView) PlatformUtils.findView(actionBarView, R.id.title); 
		title.setText("Dialpad");

		ImageView icon = (ImageView) PlatformUtils.findView(actionBarView, R.id.icon);
		icon.setImageDrawable(null);
		
		ImageButton back = (ImageButton) PlatformUtils.findView(actionBarView, android.R.id.home);
		back.setOnClickListener(MiscUtils.backClick(this));

		mBadge = (Button) PlatformUtils.findView(actionBarView, R.id.badge);
		mBadge.setOnClickListener(MiscUtils.badgeClick(this));
		MiscUtils.updateBadge(mBadge);

		// Holds the country_code saved by the call button on an earlier call.
		SharedPreferences pref = getSharedPreferences("com.bridano.settings",
			MODE_PRIVATE);

		mBalance = (Button)PlatformUtils.findView(rootView, R.id.balance);
		MiscUtils.updateBalance(mBalance);
		mBalance.setOnClickListener(MiscUtils.balanceClick(this));

		mDialpadNumber = (DialpadNumberText) PlatformUtils.findView(rootView, R.id.dialpad_number);
		// Pre-fills the last used prefix, e.g. a saved "44" gives "+44"; with nothing saved the
		// field starts as just "+". The cursor goes to the end so typed digits follow it.
		mDialpadNumber.setText("+" + pref.getString("country_code", ""));
		mDialpadNumber.setSelection(mDialpadNumber.length());

		// Re-labels the country button after any change to the text, including programmatic
		// setText calls.
		TextWatcher tw = new TextWatcher() {
				public void afterTextChanged(Editable s) {
					updateCountry();
				}
				public void	beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				public void	onTextChanged(CharSequence s, int start, int before, int count)
				{
				}
			};

		mDialpadNumber.addTextChangedListener(tw);

		mErase = (ImageButton) PlatformUtils.findView(rootView, R.id.dialpad_erase_button);
		mErase.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Drops the last character, leaves an empty field empty, and puts the cursor
					// back at the end.
					String text = mDialpadNumber.getText().toString();
					if (text.length() > 0)
						text = text.substring(0, text.length() - 1);
					mDialpadNumber.setText(text);
					mDialpadNumber.setSelection(text.length());

					updateCountry();
				}
			});

		mCall = (ImageButton) PlatformUtils.findView(rootView, R.id.dialpad_call_button);
		if (mCall != null) {
			mCall.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Debug.log("CALL BUTTON PRESSED" + " code=" + Global.areaCodes.getAreaCode(mDialpadNumber.getText().toString()));
						String phone = mDialpadNumber.getText().toString();
						// Calls only for numbers longer than five characters with a recognised
						// code, e.g. "+4412" (five characters) is ignored.
						if (phone.length() > 5 && Global.areaCodes.getAreaCode(phone).length() > 0) {
							SharedPreferences pref = getSharedPreferences("com.bridano.settings", MODE_PRIVATE);
							SharedPreferences.Editor ed = pref.edit();
							// Saved so the next dialpad opens pre-filled with this code.
							ed.putString("country_code", Global.areaCodes.getAreaCode(phone));
							ed.apply();
							
							String fjid = phone + "@telnobex.com/TelnoBex";

							// Reuses an existing contact for this address; only a newly created
							// one is marked voice here.
							Contact c = MiscUtils.getContactForJid(fjid);
							if (c == null) {
								c = MiscUtils.createAdditionalContact(fjid);
								c.voice = true;
							}

							Intent intent = new Intent(DialpadActivity.this, CallActivity.class);
							intent.putExtra("jid", c.jid);
							intent.putExtra("cmd", "make_call");
							startActivity(intent);
						}
					}
				});
		}

		mCountryButton = (Button) PlatformUtils.findView(rootView, R.id.dialpad_country_button);
		if (mCountryButton != null) {
			mCountryButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Debug.log("COUNTRY BUTTON PRESSED");

						Intent intent = new Intent(DialpadActivity.this, CountryListActivity.class);
						// The chosen code comes back as the country_code extra under
						// REQUEST_CODE_COUNTRY_LIST.
						intent.putExtra("country_code", mCountryCode);
						startActivityForResult(intent, REQUEST_CODE_COUNTRY_LIST);
					}
				});
		}

		// Parallel arrays: index i gives the digit, the letters and the view of one key, in keypad
		// order with *, 0 and # last. The digit also becomes the key's tag, which the click
		// handler appends.
		String[] list_num = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#"};
		String[] list_text = {"", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV", "WXYZ", "", "+", ""};
		View[] list = {
			PlatformUtils.findView(rootView, R.id.dialpad_button1),
			PlatformUtils.findView(rootView, R.id.dialpad_button2),
			PlatformUtils.findView(rootView, R.id.dialpad_button3),

			PlatformUtils.findView(rootView, R.id.dialpad_button4),
			PlatformUtils.findView(rootView, R.id.dialpad_button5),
			PlatformUtils.findView(rootView, R.id.dialpad_button6),

			PlatformUtils.findView(rootView, R.id.dialpad_button7),
			PlatformUtils.findView(rootView, R.id.dialpad_button8),
			PlatformUtils.findView(rootView, R.id.dialpad_button9),

			PlatformUtils.findView(rootView, R.id.dialpad_button_asteriks),
			PlatformUtils.findView(rootView, R.id.dialpad_button0),
			PlatformUtils.findView(rootView, R.id.dialpad_button_hash)
		};

		for (int i = 0; i < 12; i++) {
			View btn = list[i];
			// Keys absent from the layout are skipped.
			if (btn == null)
				continue;

			TextView vnum = (TextView) PlatformUtils.findView(btn, R.id.dialpad_button_number);
			TextView vtext = (TextView) PlatformUtils.findView(btn, R.id.dialpad_button_text);
			vnum.setText(list_num[i]);
			vtext.setText(list_text[i]);

			btn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// The tag is set below, after the listeners but before any click can
						// arrive.
						String key = view.getTag().toString();
						Debug.log("onClick view.tag=" + key);
						mDialpadNumber.append(key);
						updateCountry();
				
						// * and # have their own DTMF constants; for digits the DTMF_0 to DTMF_9
						// constants equal the digit, so the parsed key value picks the tone, e.g.
						// "7" plays DTMF 7 for 180 ms.
						if (key.equals("*")) {
							if (mTone != null)
								mTone.startTone(ToneGenerator.TONE_DTMF_S, 180);
						} else if (key.equals("#")) {
							if (mTone != null)
								mTone.startTone(ToneGenerator.TONE_DTMF_P, 180);
						} else if (mTone != null) {
							mTone.startTone(Integer.valueOf(key).intValue(), 180);
						}
					}
				});

			btn.setOnLongClickListener(new View.OnLongClickListener() {
					public boolean onLongClick(View view) {
						Debug.log("onLongClick view.tag=" + view.getTag());
						
						boolean result = false;
						
						// A long press on 0 with an empty field inserts "+"; returning true only
						// then consumes the press, so the click handler does not also append "0".
						if (view.getTag() == "0") {
							String phone = mDialpadNumber.getText().toString();
							if (phone.length() == 0) {
								mDialpadNumber.append("+");
								updateCountry();
								result = true;
							}
						}

						return result;
					}
				});

			btn.setTag(list_num[i]);
			// The system click sound is off because each key plays its own tone.
			btn.setSoundEffectsEnabled(false);
		}

		// Labels the country button for the pre-filled text.
		updateCountry();

		mDialpadNumber.requestFocus();

		// Only these two events reach onEvent; the subscription is dropped in onDestroy.
		Global.eventListener.addObserver(this, EventListener.TELNOBEX_MESSAGE | EventListener.UNREAD_MESSAGE_CHANGED);
	}

	@Override
	protected void onDestroy() {
		Debug.log("DialpadActivity::onDestroy");

		super.onDestroy();

		// Unregistering stops the event listener from calling back into the destroyed activity.
		Global.eventListener.removeObserver(this);

		if (mTone != null) {
			// Frees the generator's audio resources; clearing the field makes later tone calls
			// skip.
			mTone.release();
			mTone = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Shared flag that the rest of the app reads to tell whether it is in the foreground.
		Global.isAppVisible = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.log("DialpadActivity::onActivityResult requestCode=" + requestCode);

		switch (requestCode) {
		case REQUEST_CODE_COUNTRY_LIST:
			if (resultCode == RESULT_OK) {
				String country_code = data.getStringExtra("country_code");
				Debug.log("DialpadActivity::onActivityResult country_code=" + country_code);
				// Replaces the whole number, e.g. choosing "49" turns "+4412" into "+49".
				mDialpadNumber.setText("+" + country_code);
				mDialpadNumber.setSelection(mDialpadNumber.length());
				updateCountry();
			};

			break;

		case REQUEST_CODE_PHONEBOOK_PICKER:

			Debug.log("onActivityResult resultCode=" + resultCode);

			if (resultCode == RESULT_OK) {
				Cursor cur = null;
				try {
					// In a phone data row DATA4 is the normalized number and DATA1 the number as
					// entered; the normalized form is preferred and the raw one used when it is
					// null.
					cur = getContentResolver().query(data.getData(), null, null, null, null);
					if (cur != null) {
						if (cur.moveToFirst()) {
							String number = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA4));
							if (number == null)
								number = cur.getString(cur.getColumnIndex(ContactsContract.Data.DATA1));
							Debug.log("onActivityResult:: number=" + number);
							mDialpadNumber.setText(number);
							mDialpadNumber.setSelection(mDialpadNumber.length());
							updateCountry();
						}
						// The cursor is closed on the success path and in the catch block, so a
						// failed read does not leak it.
						cur.close();
					}
				} catch (Throwable e) {
					Debug.log("onActivityResult:: cannot  get contact e=" + e + ", msg=" + e.getMessage());
					if (cur != null) cur.close();
				}
			}
			break;

		default:
			break;
		}
	}

	// Updates the country button from the area code of the dialed number.
	public void updateCountry() {
		// Three outcomes: a '+' number with a known code shows "Name (+code)", a '+' number
		// without one shows "Unknown country", and any other text shows "Select country".
		String dst = mDialpadNumber.getText().toString();

		if (dst.startsWith("+")) {
			mCountryCode = Global.areaCodes.getAreaCode(dst);
			if (mCountryCode.length() > 0) {

				String country_name = Global.areaCodes.getCountry(mCountryCode);
				mCountryButton.setText(country_name + " (+" + mCountryCode + ")");

			} else {
				mCountryButton.setText("Unknown country");
			}

		} else {
			mCountryButton.setText("Select country");
		}
	}
	

	/**
	 * saving instance
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		Debug.log("DialpadActivity::onSaveInstanceState");

		super.onSaveInstanceState(outState);
		// Only the number text is kept; the country label is rebuilt because restoring the text
		// fires the watcher.
		outState.putString("dialpad_number", mDialpadNumber.getText().toString());
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		Debug.log("DialpadActivity::onRestoreInstanceState");

		super.onRestoreInstanceState(savedInstanceState);

		mDialpadNumber.setText(savedInstanceState.getString("dialpad_number"));
		mDialpadNumber.setSelection(mDialpadNumber.length());
	}

	/**
	 * Option menu
	 */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.dialpad, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.menu_addressbook:
			{
				Debug.log("ADDRESSBOOK PRESSED");
			
				// Asks a contacts app to pick a single phone-number row; the row's URI returns
				// under REQUEST_CODE_PHONEBOOK_PICKER.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE);
				startActivityForResult(intent, REQUEST_CODE_PHONEBOOK_PICKER);
				break;
			}

		default:
			break;
		}
		
		// The superclass still sees every item, including the address book one handled above.
		return super.onOptionsItemSelected(item);
	}

	/*
	 * Events
	 */
	
	@Override
	public void onEvent(int event, String param, Bundle args) {
		switch (event) {
		case EventListener.TELNOBEX_MESSAGE:
			// Only messages with parameter "MYPAGE" refresh the balance button.
			if (param.equals("MYPAGE")) {
				MiscUtils.updateBalance(mBalance);
			}
			break;

		case EventListener.UNREAD_MESSAGE_CHANGED:
			MiscUtils.updateBadge(mBadge);
			break;

		default:
			break;
		}
	}
}
