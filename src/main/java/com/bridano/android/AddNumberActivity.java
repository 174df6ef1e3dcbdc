/*
 * Collects a phone number and an optional name, shows which country the number's prefix belongs
 * to, and returns both to the caller as extras "phone" and "name". The phone field starts as "+"
 * plus the country code saved by the last submission. Every edit runs updateCountry, which looks
 * up the longest known prefix in Global.areaCodes, labels the country button and invalidates the
 * menu. The country button opens CountryListActivity for a result, and the code it returns
 * replaces the field's contents. submitIfValid, reached from both the keyboard action and the OK
 * item, accepts numbers longer than five characters and saves their prefix for the next visit.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class AddNumberActivity
  extends     Activity
  implements  EventObserver
{
  /**
   * Request code that onActivityResult matches to recognise the country picker's reply.
   */
  private static final int REQUEST_CODE_COUNTRY_LIST = 1;

  private EditText mPhone, mName;
  private Button   mCountryButton;
  private Button   mBadge;

  /**
   * Country code without the leading '+'. It is handed to the picker and rewritten by
   * updateCountry whenever the field starts with '+', so it becomes "" when no prefix matches.
   */
  private String   mCountryCode;

  //---------------------------------------------------------------------------
  @Override public void onCreate(Bundle savedInstanceState)
  {
    Debug.log("AddNumberActivity::onCreate");

    super.onCreate(savedInstanceState);

    // The screen is set up only when this check returns true. Otherwise no views, listeners or
    // observer are created here.
    if (MiscUtils.checkNormalStartAndFinish(this))
    {
      LayoutInflater inflater = getLayoutInflater();
      View rootView = inflater.inflate(R.layout.add_number, null);
      setContentView(rootView);
      setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

      //-- setup action bar --------------------------------------------------------

      ActionBar actionBar = getActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      View actionBarView = inflater.inflate(R.layout.actionbar, null);
      actionBar.setCustomView(actionBarView);

      ((TextView) PlatformUtils.findView(actionBarView, R.id.title)).
        setText("Add number");

      ImageView icon = ((ImageView) PlatformUtils.findView(actionBarView, R.id.icon));
      icon.setImageDrawable(null);

      ImageButton back = (ImageButton) PlatformUtils.findView(actionBarView, android.R.id.home);
      back.setOnClickListener(MiscUtils.backClick(this));

      mBadge = (Button) PlatformUtils.findView(actionBarView, R.id.badge);
      mBadge.setOnClickListener(MiscUtils.badgeClick(this));
      MiscUtils.updateBadge(mBadge);

      //-- setup controls ----------------------------------------------------------

      mCountryButton = (Button) PlatformUtils.findView(rootView, R.id.country);
      mPhone         = (EditText) PlatformUtils.findView(rootView, R.id.phone);
      mName          = (EditText) PlatformUtils.findView(rootView, R.id.name);

      mCountryButton.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v)
        {
          Intent intent = new Intent(AddNumberActivity.this, CountryListActivity.class);
          // Passes the current code so the picker can start from it.
          intent.putExtra("country_code", mCountryCode);
          startActivityForResult(intent, REQUEST_CODE_COUNTRY_LIST);
        }
      });

      mPhone.addTextChangedListener(new TextWatcher()
      {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override public void afterTextChanged(Editable s)
        {
          // Runs on every change, including the setText calls in onCreate and onActivityResult.
          updateCountry();
        }
      });

      mPhone.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
          submitIfValid();
          return true;
        }
      });

      // Reads the same preferences file and key that submitIfValid writes. On first use the
      // default "" leaves the field as just "+".
      SharedPreferences pref = getSharedPreferences("com.bridano.settings", MODE_PRIVATE);
      mCountryCode = pref.getString("country_code", "");

      mPhone.setText("+" + mCountryCode);
      // Places the cursor after the prefilled prefix, so typing continues the number.
      mPhone.setSelection(mPhone.length());
      mPhone.requestFocus();

      //-- subscribe to events -----------------------------------------------------

      Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED); // badge update event
    }
  }

  //----------------------------------------------------------------------------
  @Override protected void onDestroy()
  {
    Debug.log("AddNumberActivity::onDestroy");

    super.onDestroy();

    Global.eventListener.removeObserver(this);
  }

  //----------------------------------------------------------------------------
  @Override protected void onPause()
  {
    super.onPause();
    Global.isAppVisible = false;  // mark application as invisible
  }  

  //----------------------------------------------------------------------------
  @Override protected void onResume()
  {
    super.onResume();
    Global.isAppVisible = true; // mark application as visible
  }

  //----------------------------------------------------------------------------
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    switch (requestCode)
    {
      case REQUEST_CODE_COUNTRY_LIST:
        if (resultCode == RESULT_OK)
        {
          // A cancelled pick leaves the field unchanged. Otherwise the field is reset to just the
          // new prefix, and any digits already typed are discarded.
          mCountryCode = data.getStringExtra("country_code");
          mPhone.setText("+" + mCountryCode);
          mPhone.setSelection(mPhone.length());
          // The setText above has already run updateCountry through the watcher, and this call
          // recomputes the same label.
          updateCountry();
        }
        break;
    }
  }

  //---------------------------------------------------------------------------
  public void updateCountry()
  {
    String dst = mPhone.getText().toString();

    if (dst.startsWith("+"))
    {
      // Longest-prefix lookup: if the table held both "4" and "44", "+4420" would yield "44". Text
      // without a leading '+' leaves the previous code in place.
      mCountryCode = Global.areaCodes.getAreaCode(dst);

      if (mCountryCode.length() > 0)
      {
        String country_name = Global.areaCodes.getCountry(mCountryCode);
        mCountryButton.setText(country_name + " (+" + mCountryCode + ")");
      }
      else mCountryButton.setText("Unknown country");
    }
    else mCountryButton.setText("Select country");

    // Refreshes the OK item, whose enabled state depends on the phone field's length.
    invalidateOptionsMenu();
  }

  //---------------------------------------------------------------------------
  public void submitIfValid()
  {
    String name = mName.getText().toString();
    String phone = mPhone.getText().toString();

    // Uses the same threshold as onPrepareOptionsMenu, and the '+' counts toward it. For example,
    // "+" plus five digits is six characters, the shortest number accepted.
    if (phone.length() > 5)
    {
      SharedPreferences pref = getSharedPreferences("com.bridano.settings", MODE_PRIVATE);
      SharedPreferences.Editor ed = pref.edit();
      // Saves the matched prefix, or "" if none matched. onCreate later prefills this value after
      // "+".
      ed.putString("country_code", Global.areaCodes.getAreaCode(phone));
      // apply updates the in-memory preferences at once and writes to disk in the background, so
      // finishing right afterwards does not wait for the write.
      ed.apply();

      Intent intent = new Intent();
      intent.putExtra("name", name);
      intent.putExtra("phone", phone);

      setResult(RESULT_OK, intent);

      Debug.log("AddNumberActivity::submitIfValid:: finish");
      finish();
    }
  }

  //---------------------------------------------------------------------------
  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.ok, menu);
    return super.onCreateOptionsMenu(menu);
  }

  //---------------------------------------------------------------------------
  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Assumes OK is the first menu item. It uses the same more-than-five-character rule as
    // submitIfValid.
    menu.getItem(0).setEnabled(mPhone.length() > 5);
    return true;
  }

  //---------------------------------------------------------------------------
  @Override public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean result;

    switch (item.getItemId())
    {
      case R.id.ok:
        // Same path as the keyboard action. A number that is too short leaves the screen open, but
        // the item is still reported as handled.
        submitIfValid();
        result = true;
        break;

      default:
        result = super.onOptionsItemSelected(item);
        break;
    }

    return result;
  }

  //---------------------------------------------------------------------------
  @Override public void onEvent(int eventType, String param, Bundle extra)
  {
    switch (eventType)
    {
      case EventListener.UNREAD_MESSAGE_CHANGED: // badge update event
        // Re-reads the badge count. Other event types are ignored.
        MiscUtils.updateBadge(mBadge);
        break;
    }
  }
}
