/*
 * Lets the user enter a room name, host, nick and password, saves them and opens the chat for the
 * combined room address. The room, host and nick fields share one text watcher that invalidates
 * the menu, so onPrepareOptionsMenu and submitIfValid apply the same three-field check. The fields
 * start from fixed defaults and the user part of the account's own address. When the caller passes
 * a room address, they are then overwritten from that room's saved settings. On submit the
 * settings are written, MiscUtils.openChat is called with the combined address, and the activity
 * finishes with RESULT_OK and an empty Intent.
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

import com.bridano.misc.CommonTime;
import com.bridano.misc.Utils;

/**
 * Screen for joining a chat room. Room, host and nick are required and the password is optional.
 * Settings are stored per room address in "com.bridano.chatrooms".
 */
public class AddRoomActivity
  extends    Activity
  implements EventObserver
{
  /**
   * Only mPassword has no watcher, since an empty password does not block joining.
   */
  private EditText mRoom, mHost, mNick, mPassword;
  private Button   mBadge;

  //---------------------------------------------------------------------------
  @Override public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The screen is set up only when this check returns true. Otherwise no views, listeners or
    // observer are created here.
    if (MiscUtils.checkNormalStartAndFinish(this))
    {
      setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);

      LayoutInflater inflater = getLayoutInflater();
      View rootView = inflater.inflate(R.layout.add_room, null);
      setContentView(rootView);

      //-- setup action bar --------------------------------------------------------

      ActionBar actionBar = getActionBar();
      actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
      View actionBarView = inflater.inflate(R.layout.actionbar, null);
      actionBar.setCustomView(actionBarView);

      ((TextView) PlatformUtils.findView(actionBarView, R.id.title)).
        setText("Join chat room");

      ImageView icon = ((ImageView) PlatformUtils.findView(actionBarView, R.id.icon));
      icon.setImageDrawable(null);

      ImageButton back = (ImageButton) PlatformUtils.findView(actionBarView, android.R.id.home);
      back.setOnClickListener(MiscUtils.backClick(this));

      mBadge = (Button) PlatformUtils.findView(actionBarView, R.id.badge);
      mBadge.setOnClickListener(MiscUtils.badgeClick(this));
      MiscUtils.updateBadge(mBadge);

      //-- setup controls ----------------------------------------------------------

      mRoom     = (EditText) PlatformUtils.findView(rootView, R.id.room);
      mHost     = (EditText) PlatformUtils.findView(rootView, R.id.host);
      mNick     = (EditText) PlatformUtils.findView(rootView, R.id.nick);
      mPassword = (EditText) PlatformUtils.findView(rootView, R.id.password);

      // mTextWatcher is a field initializer, so it is already assigned when onCreate runs.
      mRoom.addTextChangedListener(mTextWatcher);
      mHost.addTextChangedListener(mTextWatcher);
      mNick.addTextChangedListener(mTextWatcher);

      // Only the nick field submits from the keyboard. The action counts as handled even when a
      // field is empty.
      mNick.setOnEditorActionListener(new TextView.OnEditorActionListener()
      {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
          submitIfValid();
          return true;
        }
      });

      mRoom.setText("bridano");
      mHost.setText("conference.jabber.ru");
      // Nick defaults to the user part of the logged-in account's address, taken from Global.xmpp.
      mNick.setText(Utils.getUsername(Global.xmpp.jid()));

      String room = getIntent().getStringExtra("room");

      if (room.length() > 0)
      {
        SharedPreferences pref = getSharedPreferences("com.bridano.chatrooms", MODE_PRIVATE);
        mRoom.setText(Utils.getUsername(room));
        mHost.setText(Utils.getDomain(room));
        // Reads back the keys that submitIfValid wrote. A missing entry gives "", which clears the
        // default nick.
        mNick.setText(pref.getString("nick_" + room, ""));
        mPassword.setText(pref.getString("password_" + room, ""));
      }

      //-- subscribe to events -----------------------------------------------------

      Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED); // badge update event
    }
  }

  //----------------------------------------------------------------------------
  @Override protected void onDestroy()
  {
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

  //---------------------------------------------------------------------------
  public void submitIfValid()
  {
    String room     = mRoom.getText().toString();
    String host     = mHost.getText().toString();
    String nick     = mNick.getText().toString();
    String password = mPassword.getText().toString();

    if (room.length() > 0 && host.length() > 0 && nick.length() > 0)
    {
      // The keys use the full address. For example, room "bridano" on host "h" is stored as
      // "nick_bridano@h", the same form onCreate reads back. Joining again overwrites the entry.
      room = room + "@" + host;

      SharedPreferences pref = getSharedPreferences("com.bridano.chatrooms", MODE_PRIVATE);
      SharedPreferences.Editor editor = pref.edit();

      // Four keys are written per room. The "room_" entry holds the address itself, and the
      // timestamp records the moment of joining as text.
      editor.putString("room_" + room, room);
      editor.putString("nick_" + room, nick);
      editor.putString("password_" + room, password);
      editor.putString("timestamp_" + room, new CommonTime().toString());

      editor.apply();

      MiscUtils.openChat(this, room, true);

      // The caller gets RESULT_OK with no extras. The room details go only into the preferences
      // and to openChat.
      Intent intent = new Intent();
      setResult(RESULT_OK, intent);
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
    String room = mRoom.getText().toString();
    String host = mHost.getText().toString();
    String nick = mNick.getText().toString();
    // The item is looked up by id, so it does not depend on its position in the menu.
    MenuItem ok = menu.findItem(R.id.ok);

    // Same three-field rule as submitIfValid, so OK is enabled exactly when pressing it would
    // join.
    if (room.length() > 0 && host.length() > 0 && nick.length() > 0)
    {
      ok.setEnabled(true);
    }
    else ok.setEnabled(false);

    return true;
  }

  //---------------------------------------------------------------------------
  @Override public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean result;

    switch (item.getItemId())
    {
      case R.id.ok:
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
  private TextWatcher mTextWatcher = new TextWatcher()
  {
    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
    // Re-evaluates the OK item on every edit of the room, host or nick field.
    @Override public void afterTextChanged(Editable s) { invalidateOptionsMenu(); }
  };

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
