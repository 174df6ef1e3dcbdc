/*
 * Collects a contact address and an optional name and returns them to the calling activity as
 * extras "jid" and "name" on a RESULT_OK Intent. onCreate builds the screen and a custom action
 * bar. A text watcher on the address field invalidates the options menu, so onPrepareOptionsMenu
 * enables the OK item only while the address is non-empty. The keyboard action and the OK item
 * both go through submitIfValid, which finishes the activity only when the address is non-empty.
 * The activity registers for badge events in onCreate, unregisters in onDestroy, and refreshes the
 * unread badge on each UNREAD_MESSAGE_CHANGED event.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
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

public class AddContactActivity
  extends    Activity
  implements EventObserver
{
  /**
   * Address and display-name fields. Only the address is checked before submitting.
   */
  private EditText mJid, mName;
  /**
   * Unread-count badge in the action bar. It is refreshed once in onCreate and again on each badge
   * event.
   */
  private Button   mBadge;

  @Override public void onCreate(Bundle savedInstanceState)
  {
    Debug.log("AddContactActivity::onCreate");

    super.onCreate(savedInstanceState);

    //-- create activity ---------------------------------------------------------

    LayoutInflater inflater = getLayoutInflater();
    View           rootView = inflater.inflate(R.layout.add_contact, null);
    setContentView(rootView);
    // While this screen is in front, the hardware volume keys adjust the notification stream.
    setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

    //-- setup action bar --------------------------------------------------------

    ActionBar actionBar = getActionBar();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    View actionBarView = inflater.inflate(R.layout.actionbar, null);
    actionBar.setCustomView(actionBarView);

    ((TextView) PlatformUtils.findView(actionBarView, R.id.title)).
      setText("Add contact");

    ImageView icon = ((ImageView) PlatformUtils.findView(actionBarView, R.id.icon));
    // Clears the icon view of the shared action bar layout, so this screen shows a title with no
    // icon.
    icon.setImageDrawable(null);

    ImageButton back = (ImageButton) PlatformUtils.findView(actionBarView, android.R.id.home);
    back.setOnClickListener(MiscUtils.backClick(this));

    mBadge = (Button) PlatformUtils.findView(actionBarView, R.id.badge);
    mBadge.setOnClickListener(MiscUtils.badgeClick(this));
    MiscUtils.updateBadge(mBadge);

    //-- setup controls ----------------------------------------------------------

    mJid  = (EditText) PlatformUtils.findView(rootView, R.id.jid);
    mName = (EditText) PlatformUtils.findView(rootView, R.id.name);

    mJid.addTextChangedListener(new TextWatcher()
    {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
      // Each edit re-runs onPrepareOptionsMenu, which keeps the OK item's enabled state in step
      // with the address field.
      @Override public void afterTextChanged(Editable s) { invalidateOptionsMenu(); }
    });

    mJid.setOnEditorActionListener(new TextView.OnEditorActionListener()
    {
      @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
      {
        submitIfValid();
        // The action is reported as handled even when the address is empty and nothing is
        // submitted.
        return true;
      }
    });

    mJid.requestFocus();

    //-- subscribe to events -----------------------------------------------------

    Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED); // badge update event
  }

  //----------------------------------------------------------------------------
  @Override protected void onDestroy()
  {
    Debug.log("AddContactActivity::onDestroy");

    super.onDestroy();

    // Undoes the addObserver registration made at the end of onCreate.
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
  public void submitIfValid()
  {
    String name = mName.getText().toString();
    String jid  = mJid.getText().toString();

    // The name may be empty. After finish, the caller's onActivityResult receives RESULT_OK
    // together with both extras.
    if (jid.length() > 0)
    {
      Intent intent = new Intent();
      intent.putExtra("name", name);
      intent.putExtra("jid", jid);

      setResult(RESULT_OK, intent);
      finish();
    }
  }

  //----------------------------------------------------------------------------
  @Override public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.ok, menu);
    return super.onCreateOptionsMenu(menu);
  }

  //----------------------------------------------------------------------------
  @Override public boolean onPrepareOptionsMenu(Menu menu)
  {
    // Relies on OK being the first item of the inflated menu. length() counts characters, so a
    // single space is enough to enable it.
    menu.getItem(0).setEnabled(mJid.length() > 0);
    return true;
  }

  //----------------------------------------------------------------------------
  @Override public boolean onOptionsItemSelected(MenuItem item) 
  {
    boolean result;

    switch (item.getItemId())
    {
      case R.id.ok:
        // Same path as the keyboard action. With an empty address nothing happens, but the item is
        // still reported as handled.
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
        // Re-reads the badge count. Other event types fall through the switch and are ignored.
        MiscUtils.updateBadge(mBadge);
        break;
    }
  }
}
