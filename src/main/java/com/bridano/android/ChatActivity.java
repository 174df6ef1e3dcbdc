package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridano.misc.CommonTime;
import com.bridano.misc.Utils;
import com.bridano.xmpp.FastXmpp;

/**
 * One instance serves one chat at a time. It acts as the callback target for global events, popup
 * menu and smiley picks, list scrolling and dialog results, which is why it implements all these
 * listener interfaces itself.
 */
public class ChatActivity extends Activity implements EventObserver,
                                                      HorizontalMenu.OnHorizontalMenuListener,
                                                      SmilesView.OnSmileListener,
                                                      AbsListView.OnScrollListener,
                                                      DialogObserver
{
    /**
     * Passed to startActivityForResult when the room configuration form opens, and matched in
     * onActivityResult to send the edited form back to the server.
     */
    static final private int REQUEST_CODE_SAVE_ROOM_CONFIGURATION = 1;

    /**
     * The Chat shared through Global.chatListener, not owned by this activity. Its messageList
     * backs the adapter, and this activity writes listState and closeTimestampMillis onto it so
     * those values outlive the activity.
     */
    private Chat mChat;
    private ChatAdapter mAdapter;
    private Button mBadge;
    private ImageButton mSend;
    private ImageButton mSmile;
    private EditText mEdit;
    private ImageView mStatus;
    private View mLoadHistory;
    private TextView mBanner;
    private TextView mTitle;
    private ImageButton mBack;

    private SmilesView mSmilesView;
    /**
     * Either a roster contact or, when none matches the jid, a hidden one built in onCreate. Type
     * 1 marks a private chat with a room occupant and selects the extra checks in sendMessage.
     */
    private Contact mContact;

    private ListView mListView;
    /**
     * At most one popup is kept. Any earlier one is dismissed before a new one is built, and
     * onDestroy dismisses whatever is still showing.
     */
    private HorizontalMenu mHorizontalMenu;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private ContactListAdapter mMucUsersAdapter;
    /**
     * Set in onCreateContextMenu and read in onContextItemSelected, so every moderation action
     * applies to the occupant chosen when the menu was built.
     */
    private Contact mContextContact;
    /**
     * Nick parsed from the last long-pressed room message. Reply, the moderate popup item and the
     * message-list context menu all read it. It starts empty, so the length checks see "no nick"
     * before any long press.
     */
    private String mReplyNick = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Debug.log("ChatActivity::onCreate this=" +  this);
        super.onCreate(savedInstanceState);

        // When this check returns false, the rest of setup is skipped and no field below is
        // assigned.
        if (!MiscUtils.checkNormalStartAndFinish(this)) return;

        View view = getLayoutInflater().inflate(R.layout.chat, null);
        setContentView(view);

        // Makes the hardware volume keys adjust the notification stream while this screen is in
        // front.
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);


        // The launching intent must carry extras with a "jid" string, because getExtras() is
        // dereferenced here without a check.
        String jid = getIntent().getExtras().getString("jid");
        mChat = Global.chatListener.chatForJid(jid);

        // The groupchat flag forces messages to be sent as groupchat messages
        // instead of instant messages.
        mChat.groupchat = getIntent().getExtras().getBoolean("groupchat",false);
        // A jid already present in Global.rooms is treated as a room even when the extra says
        // otherwise, so a joined room opened from anywhere keeps sending groupchat messages.
        if (Global.rooms.containsKey(mChat.jid)) mChat.groupchat = true;

        mBanner = (TextView)PlatformUtils.findView(view, R.id.banner);
        mBanner.setText("");
        mBanner.setVisibility(View.GONE);

        ActionBar ab = getActionBar();
        ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View av = getLayoutInflater().inflate(R.layout.actionbar, null);
        ab.setCustomView(av);
        mTitle = (TextView)PlatformUtils.findView(av, R.id.title);
        mContact = MiscUtils.getContactForJid(jid);
        if (mContact == null)
        {
            // For groupchat private messages the jid carries the nick as its resource
            mContact = new Contact();
            mContact.jid = jid;
            mContact.fulljid = jid;
            mContact.name = FastXmpp.createName(jid);
            mContact.hidden = true;
            // A slash marks a full jid of the form room/nick. The title then shows the nick, and
            // type 1 sends later messages through the occupant checks in sendMessage.
            if (jid.indexOf("/") != -1)
            {
                mContact.name = Utils.getNick(jid);
                mContact.type = 1;
            }
        }
        mTitle.setText(mContact.name);

        mBack = (ImageButton)PlatformUtils.findView(av, android.R.id.home);
        mBack.setOnClickListener(MiscUtils.backClick(this));

        mStatus = (ImageView)PlatformUtils.findView(av, R.id.icon);
        mBadge = (Button)PlatformUtils.findView(av, R.id.badge);
        mBadge.setOnClickListener(MiscUtils.badgeClick(this));
        MiscUtils.updateBadge(mBadge);

        // The adapter reads the chat's own messageList, so adding to that list and then calling
        // notifyDataSetChanged (as CHAT_MESSAGE_ADDED does) is enough to show new rows.
        mAdapter = new ChatAdapter(mChat.messageList, this);
        View header = getLayoutInflater().inflate(R.layout.load_history, null);
        mLoadHistory = PlatformUtils.findView(header, R.id.load_history);

        mListView = (ListView)PlatformUtils.findView(view, R.id.message_list);
        // The header is added before setAdapter, as older ListView versions require. From here on,
        // list position 0 is the load-history header and message rows start at 1.
        mListView.addHeaderView(header);
        mListView.setAdapter(mAdapter);
        // In normal transcript mode the list scrolls to new rows only when the last row is already
        // visible. Outgoing messages force the scroll separately in onEvent.
        mListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        mListView.setOnScrollListener(this);
        registerForContextMenu(mListView);
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
        {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
            {
                boolean result;

                ChatMessage msg = (ChatMessage)parent.getItemAtPosition(position);

                // A long press on the header yields no ChatMessage, because the header was added
                // without data. Returning false then leaves the long press unconsumed.
                if (msg == null)
                {
                    result = false;
                }
                else
                {
                    Debug.log("LIST VIEW ON ITEM LONG CLICK position=" + position + ", msg.message=" + msg.message);

                    if (mHorizontalMenu != null)
                    {
                        mHorizontalMenu.dismiss();
                        mHorizontalMenu = null;
                    }

                    mHorizontalMenu = new HorizontalMenu(ChatActivity.this);
                    mHorizontalMenu.setTag(msg);

                    // Reply is offered only in a joined room and only when a nick can be parsed
                    // from the message's plain text. For example, "<bob> hi" gives "bob".
                    if (mChat.groupchat && Global.rooms.containsKey(mChat.jid))
                    {
                        mReplyNick = getReplyNick( MiscUtils.fromHtml(msg.message).toString() );
                        if (mReplyNick.length() > 0)
                        {
                            mHorizontalMenu.add(R.id.reply,"Reply",null);
                        }
                    }

                    mHorizontalMenu.add(R.id.copy,"Copy", null);
                    mHorizontalMenu.add(R.id.quote,"Quote",null);
                    // Labelled with the parsed nick. Choosing it opens the message list's context
                    // menu, which finds the occupant by the room jid plus "/" plus mReplyNick.
                    if (mChat.groupchat && Global.rooms.containsKey(mChat.jid) && (mReplyNick.length() > 0))
                    {
                        mHorizontalMenu.add(R.id.moderate,"<" + mReplyNick + ">",null);
                    }

                    mHorizontalMenu.setOnHorizontalMenuListener(ChatActivity.this);
                    // Returning true below consumes the long press, so the list's own context menu
                    // does not open here; the moderate item opens it on request instead.
                    mHorizontalMenu.showAtListView(mListView, view);

                    result = true;
                }

                return result;
            }
        });

        mSend = (ImageButton)PlatformUtils.findView(view, R.id.send);
        mSend.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                sendMessage();
            }
        });

        mSmile = (ImageButton)PlatformUtils.findView(view, R.id.smile);
        mSmile.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The smiley picker is built once, on first use, and reused for later taps.
                if (mSmilesView == null)
                {
                    mSmilesView = new SmilesView(ChatActivity.this);
                    mSmilesView.setOnSmileListener(ChatActivity.this);
                }
                mSmilesView.showAbove(v);
            }
        });

        mEdit = (EditText)PlatformUtils.findView(view, R.id.chat_edit);
        mEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                Debug.log("!!!!!!!!!!! onEditorAction actionId=" + actionId + ", event=" + event);

                // Any editor action sends the message, whatever actionId or key event arrives, and
                // the keyboard is then hidden.
                sendMessage();

                // Hide keyboard after send
                InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEdit.getWindowToken(),0);

                return true;
            }
        });
        mEdit.requestFocus();


        mDrawerLayout = (DrawerLayout) PlatformUtils.findView(view, R.id.drawer_layout);
        // The participant drawer stays locked closed for non-room chats; the groupchat branch
        // unlocks it.
        mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        mDrawerList = (ListView) PlatformUtils.findView(view, R.id.left_drawer);
        if (mChat.groupchat)
        {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            Debug.log("ChatActivity:GROUPCHAT mChat.jid=" + mChat.jid + ", Global.rooms.containsKey(mChat.jid)="+Global.rooms.containsKey(mChat.jid));

            // Join the room if it is not in the rooms list yet.
            if (!Global.rooms.containsKey(mChat.jid))
            {
                // Per-room settings live in this private preferences file under "nick_",
                // "password_" and "timestamp_" keys followed by the room jid. A missing nick or
                // password comes back as an empty string.
                SharedPreferences pref = getSharedPreferences("com.bridano.chatrooms",MODE_PRIVATE);
                Room r = new Room();
                r.room = mChat.jid;
                r.nick = pref.getString("nick_"+r.room, "");
                r.password = pref.getString("password_" + r.room, "");
                // The room is registered before the presence is sent. That way the lookup just
                // below finds it, and the status icon and menus treat the room as joined at once,
                // whatever the send returns.
                Global.rooms.put(r.room, r);
                SharedPreferences.Editor editor = pref.edit();
                // Records when this room was last joined from here, as the CommonTime string form.
                editor.putString("timestamp_"+r.room,new CommonTime().toString());
                editor.apply();

                Debug.log("ChatActivity::JOIN TO chat room:" + r.room + ", nick=" + r.nick);

                // The presence goes out on a background thread. Its boolean result is not read, so
                // a failed join leaves the room entry in place.
                new AsyncTask<String, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(String... params)
                    {
                        return Global.xmpp.sendMucPresence(r.room, r.nick, r.password);
                    }
                }.execute();
            }

            Room r = Global.rooms.get(mChat.jid);

            // The drawer lists the room's occupants straight from r.users. CONTACT_LIST_CHANGED
            // events for jids under this room refresh it.
            mMucUsersAdapter = new ContactListAdapter(r.users.mContactList, this, false, false);
            mMucUsersAdapter.setShowContactType(false);
            mDrawerList.setAdapter(mMucUsersAdapter);
            mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id)
                {
                    Debug.log("ChatView::DrawerList onClickItem position=" + position);
                    // A click only stores the occupant's jid and closes the drawer. The switch to
                    // a private chat waits until onDrawerClosed, after the drawer has settled.
                    Contact c = (Contact)parent.getItemAtPosition(position);
                    getIntent().putExtra("open_private_chat", c.jid);
                    mDrawerLayout.closeDrawer(mDrawerList);
                }
            });

            registerForContextMenu(mDrawerList);

            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                                                      R.drawable.ic_action_search,
                                                      0, 0)
            {
                /** Called when a drawer has settled in a completely closed state. */
                public void onDrawerClosed(View view)
                {
                    Debug.log("onDrawerClosed");

                    if (getIntent().getExtras() != null)
                    {
                        if (getIntent().getExtras().containsKey("open_private_chat"))
                        {
                            // The room chat turns into a private chat with the occupant: the
                            // intent gets the occupant's jid with groupchat false, and recreate()
                            // runs onCreate again with these extras. The extra is removed first so
                            // later closes do nothing.
                            String jid = getIntent().getExtras().getString("open_private_chat");
                            getIntent().removeExtra("open_private_chat");
                            getIntent().putExtra("jid", jid);
                            getIntent().putExtra("groupchat", false);
                            recreate();
                        }
                    }
                }

                /** Called when a drawer has settled in a completely open state. */
                public void onDrawerOpened(View drawerView)
                {
                    Debug.log("onDrawerOpened");
                }
            };

            // Set the drawer toggle as the DrawerListener
            mDrawerLayout.setDrawerListener(mDrawerToggle);
        }


        // Needs mContact and the groupchat flag to be set, which is why it runs only after both
        // are resolved above.
        updateStatus();

        // exactly the event codes that onEvent handles
        Global.eventListener.addObserver(this, EventListener.CONTACT_LIST_CHANGED | EventListener.CHAT_MESSAGE_ADDED | EventListener.XMPP | EventListener.UNREAD_MESSAGE_CHANGED | EventListener.BANNER_CHANGED | EventListener.AVATAR_CHANGED | EventListener.HISTORY_LOADED | EventListener.ROOM_CHANGED);

        // Registers for dialog callbacks such as the topic dialog and the wait dialog. onDestroy
        // removes this registration together with the event one.
        Global.dialogListener.addObserver(this);

        // A historyRowId of 0 means there is no older history to fetch, so the load-history header
        // is hidden. onScroll and HISTORY_LOADED use the same test in the form "> 0".
        if (mChat.historyRowId == 0)
        {
            mLoadHistory.setVisibility(View.GONE);
        }
        else
        {
            mLoadHistory.setVisibility(View.VISIBLE);
        }

        // Scroll to the bottom when requested by the caller.
        if ( (getIntent().getExtras() != null) && getIntent().getExtras().getBoolean("scroll_to_bottom") )
        {
            // getCount includes the header row, so count minus one is the last message.
            mListView.setSelection(mListView.getCount()-1);
        }

        // Removes the pending message notification for this chat once it is on screen.
        Global.notificationListener.removeNotification(mChat.jid, NotificationListener.TYPE_MESSAGE);
    }

    @Override
    protected void onDestroy()
    {
        Debug.log("ChatActivity::onDestroy");
        super.onDestroy();

        // Without these removals the global listeners would keep calling into this destroyed
        // activity.
        Global.eventListener.removeObserver(this);
        Global.dialogListener.removeObserver(this);

        if ((mSmilesView != null) && mSmilesView.isShowing())
        {
            mSmilesView.dismiss();
        }

        if ((mHorizontalMenu != null) && mHorizontalMenu.isShowing())
        {
            mHorizontalMenu.dismiss();
        }

        if (mChat != null)
        {
            // Stored on the shared Chat, so the close time outlives this activity instance.
            mChat.closeTimestampMillis = PlatformUtils.clock();
        }
    }

    @Override
    protected void onPause()
    {
        Debug.log("ChatActivity::onPause ");
        super.onPause();
        // The list state is saved on the shared Chat rather than in the bundle, so any later
        // instance for the same chat restores the scroll position in onResume.
        mChat.listState = mListView.onSaveInstanceState();
        // activeChat and isAppVisible are set in onResume and cleared here, so they name this chat
        // only while it is resumed.
        Global.activeChat = "";
        Global.isAppVisible = false;
    }

    @Override
    protected void onResume()
    {
        Debug.log("ChatActivity::onResume chat=" + mChat);
        super.onResume();

        if (mChat.listState != null)
        {
            mListView.onRestoreInstanceState(mChat.listState);
        }

        Global.activeChat = mChat.jid;
        Global.isAppVisible = true;

        final RecentChatMessage recent = Global.recentListener.getRecentMessage(mChat.jid);

        // The in-memory unread count is cleared at once, and the database copy is cleared in the
        // background. The recent entry is captured as final so the task can read its jid.
        if ((recent != null) && (recent.unread != 0))
        {
            Global.recentListener.zeroUnreadForJid(mChat.jid);
            new AsyncTask<String, Void, Void>()
            {
                @Override
                protected Void doInBackground(String... params)
                {
                    Global.db.zeroRecentUnread(recent.jid);
                    return null;
                }
            }.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Returning false when no contact is known keeps the options menu from being displayed.
        boolean result = false;

        if (mContact != null)
        {
            // The call item is shown only when the contact supports voice.
            menu.findItem(R.id.call).setVisible(mContact.voice);

            // Room admin items are shown but disabled first, then enabled by the user's
            // affiliation. If the room is not in Global.rooms, all of them stay disabled.
            if (mChat.groupchat)
            {
                menu.findItem(R.id.details).setVisible(false);
                menu.findItem(R.id.leave_room).setVisible(true);
                menu.findItem(R.id.participants).setVisible(true);
                menu.findItem(R.id.topic).setVisible(true);
                menu.findItem(R.id.room_configuration).setVisible(true);
                menu.findItem(R.id.room_configuration).setEnabled(false);
                menu.findItem(R.id.owner_list).setVisible(true);
                menu.findItem(R.id.owner_list).setEnabled(false);
                menu.findItem(R.id.admin_list).setVisible(true);
                menu.findItem(R.id.admin_list).setEnabled(false);
                menu.findItem(R.id.member_list).setVisible(true);
                menu.findItem(R.id.member_list).setEnabled(false);
                menu.findItem(R.id.ban_list).setVisible(true);
                menu.findItem(R.id.ban_list).setEnabled(false);

                Room r = Global.rooms.get(mChat.jid);
                if (r != null)
                {
                    // Configuration needs affiliation 4; the four lists need 3 or more. For
                    // example, affiliation 3 enables the owner, admin, member and ban lists but
                    // not configuration.
                    menu.findItem(R.id.room_configuration).setEnabled(r.affiliation >= 4);
                    menu.findItem(R.id.owner_list).setEnabled(r.affiliation >= 3);
                    menu.findItem(R.id.admin_list).setEnabled(r.affiliation >= 3);
                    menu.findItem(R.id.member_list).setEnabled(r.affiliation >= 3);
                    menu.findItem(R.id.ban_list).setEnabled(r.affiliation >= 3);
                }
            }

            result = true;
        }

        return result;
    }

    /**
     * Takes one of three paths: a room message, a private message to an occupant after two checks,
     * or a direct message to the chat's resolved full jid. The input is cleared only after a
     * successful send.
     */
    public void sendMessage()
    {
        final String text = mEdit.getText().toString();

        // Only a completely empty field is ignored; whitespace-only text is still sent.
        if (text.length() == 0) return;

        if (mChat.groupchat)
        {
            final String room = mChat.jid;

            // Room messages are sent without adding a local copy to the message list; only the
            // input field is cleared on success.
            new AsyncTask<String, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(String... params)
                {
                    return Global.xmpp.sendGroupMessage(room, text);
                }

                @Override
                protected void onPostExecute(Boolean rc)
                {
                    if (rc)
                    {
                        mEdit.setText("");
                    }
                }
            }.execute();

            return;
        }
        else
        // Send private message to group member
        if (mContact.type == 1)
        {
            // trimJid gives the room part of the occupant jid. When that room is not joined, an
            // info line echoing the text is added to the chat and nothing is sent.
            String room = FastXmpp.trimJid(mContact.jid);
            if (!Global.rooms.containsKey(room))
            {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.jid = mChat.jid;
                chatMessage.name = mContact.name;
                chatMessage.type = ChatMessage.MESSAGE_TYPE_INFO;
                chatMessage.message = "";
                chatMessage.message = MiscUtils.toHtml( String.format("Not connected to room %s - [%s]", room,text) );

                Global.chatListener.addChatMessage(mChat, chatMessage);

                return;
            }

            // Status 0 is the value updateStatus shows as offline. Here it means the occupant is
            // absent, so an info line replaces the send.
            if (mContact.status == 0)
            {
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.jid = mChat.jid;
                chatMessage.name = mContact.name;
                chatMessage.type = ChatMessage.MESSAGE_TYPE_INFO;
                chatMessage.message = "";
                chatMessage.message = MiscUtils.toHtml( String.format("Participant %s is not in the room - [%s]", mContact.name, text) );

                Global.chatListener.addChatMessage(mChat, chatMessage);

                return;
            }
        }

        // The target is resolved on the UI thread before the task starts, so the background send
        // uses a fixed address.
        final String fulljid = getChatFulljid();

        new AsyncTask<String, Void, Boolean>()
        {
            @Override
            protected Boolean doInBackground(String... params)
            {
                return Global.xmpp.sendMessage(fulljid, text);
            }

            @Override
            protected void onPostExecute(Boolean rc)
            {
                // Only a successful send clears the input, appends the outgoing message, and
                // updates recent chats. A failure leaves the typed text in place for another try.
                if (rc)
                {
                    mEdit.setText("");

                    final ChatMessage msg = new ChatMessage();
                    msg.jid = mChat.jid;
                    msg.name = mContact.name;
                    msg.type = ChatMessage.MESSAGE_TYPE_OUTGOING;
                    msg.message = MiscUtils.toHtml(text);
                    Global.chatListener.addChatMessage(mChat, msg);

                    // The unread count returned here is passed to the database write, so the
                    // stored recent entry matches the in-memory one. History and recent are
                    // written in one background task, in that order.
                    final int unread = Global.recentListener.addRecentMessage(msg,false);

                    new AsyncTask<String, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(String... params)
                        {
                            Global.db.addToHistory(msg);
                            Global.db.addToRecent(msg, unread);
                            return null;
                        }
                    }.execute();

                }
            }
        }.execute();
    }

    /**
     * Picks the resource to address: first fixedFulljid, then recipientFulljid, each used only
     * when non-empty and present as a key in the contact's statusInfo. Otherwise the bare chat jid
     * is returned. For example, with fixedFulljid empty and recipientFulljid present in
     * statusInfo, the recipient value wins; once that resource drops out of statusInfo, the bare
     * jid is used.
     */
    public String getChatFulljid()
    {
        Contact c = MiscUtils.getContactForJid(mChat.jid);
        if ((c != null) && (c.statusInfo != null))
        {
            if ((mChat.fixedFulljid.length() > 0) && c.statusInfo.containsKey(mChat.fixedFulljid))
            {
                return mChat.fixedFulljid;
            }
            if ((mChat.recipientFulljid.length() > 0) && c.statusInfo.containsKey(mChat.recipientFulljid))
            {
                return mChat.recipientFulljid;
            }
        }

        return mChat.jid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Debug.log("ChatActivity::onOptionsItemSelected item=" + item);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        switch (item.getItemId())
        {
            case R.id.call:
                // The call screen is started for the roster contact of this chat with the
                // "make_call" command.
                Contact c = MiscUtils.getContactForJid(mChat.jid);
                Intent intent= new Intent(this, CallActivity.class);
                intent.putExtra("jid", c.jid);
                intent.putExtra("cmd", "make_call");
                startActivity(intent);
                return true;
            case R.id.details:
                intent = new Intent(this, DetailsActivity.class);
                intent.putExtra("jid", mChat.jid);
                startActivity(intent);
                return true;
            case R.id.leave_room:
                // Leaves the room, then closes this screen.
                MiscUtils.leaveRoom(mChat.jid);
                finish();
                return true;
            case R.id.participants:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                return true;
            case R.id.topic:
                Room r = Global.rooms.get(mChat.jid);
                if (r != null)
                {
                    // The topic dialog is prefilled with the room's current subject and allows
                    // several lines. Its OK button reaches onDialogPositiveClick under the tag
                    // "DLG_TOPIC".
                    EditTextDialogFragment d = EditTextDialogFragment.newInstance(r.subject, "", "Topic", "", "OK", "Cancel");
                    d.getArguments().putBoolean("multiline", true);
                    d.show(this, getFragmentManager(), "DLG_TOPIC");
                }
                return true;
            case R.id.room_configuration:
                // The wait flag is set before the request goes out, so the XMPP_ROOM_CONFIGURATION
                // response handled in onEvent is accepted. The wait dialog's tag lets onEvent
                // dismiss it and lets cancel clear the flag.
                getIntent().putExtra("wait_room_data", true);
                WaitDialogFragment.newInstance("Requesting data...", "Cancel").show(this, getFragmentManager(), "DLG_WAIT_ROOM_DATA");
                final String room = mChat.jid;
                new AsyncTask<String, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(String... params)
                    {
                        return Global.xmpp.sendRoomConfigurationRequest(room, "en");
                    }
                }.execute();
                return true;
            case R.id.owner_list:
                getIntent().putExtra("wait_room_data", true);
                // The requested affiliation is remembered in the intent, so the XMPP_MUC_LIST
                // handler can tell MucListActivity which list it holds. The four list items use 4
                // for owners, 3 for admins, 2 for members and 1 for bans. A single flag serves
                // every request, and the first matching response clears it.
                getIntent().putExtra("muc_list_affiliation", 4);
                WaitDialogFragment.newInstance("Requesting data...", "Cancel").show(this, getFragmentManager(), "DLG_WAIT_ROOM_DATA");
                final String room_owner_list = mChat.jid;
                new AsyncTask<String, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(String... params)
                    {
                        return Global.xmpp.sendAffiliationListRequest(room_owner_list,4);
                    }
                }.execute();
                return true;
            case R.id.admin_list:
                getIntent().putExtra("wait_room_data", true);
                getIntent().putExtra("muc_list_affiliation", 3);
                WaitDialogFragment.newInstance("Requesting data...", "Cancel").show(this, getFragmentManager(), "DLG_WAIT_ROOM_DATA");
                final String room_admin_list = mChat.jid;
                new AsyncTask<String, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(String... params)
                    {
                        return Global.xmpp.sendAffiliationListRequest(room_admin_list,3);
                    }
                }.execute();
                return true;
            case R.id.member_list:
                getIntent().putExtra("wait_room_data", true);
                getIntent().putExtra("muc_list_affiliation", 2);
                WaitDialogFragment.newInstance("Requesting data...", "Cancel").show(this, getFragmentManager(), "DLG_WAIT_ROOM_DATA");
                final String room_member_list = mChat.jid;
                new AsyncTask<String, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(String... params)
                    {
                        return Global.xmpp.sendAffiliationListRequest(room_member_list,2);
                    }
                }.execute();
                return true;
            case R.id.ban_list:
                getIntent().putExtra("wait_room_data", true);
                getIntent().putExtra("muc_list_affiliation", 1);
                WaitDialogFragment.newInstance("Requesting data...", "Cancel").show(this, getFragmentManager(), "DLG_WAIT_ROOM_DATA");
                final String room_ban_list = mChat.jid;
                new AsyncTask<String, Void, Boolean>()
                {
                    @Override
                    protected Boolean doInBackground(String... params)
                    {
                        return Global.xmpp.sendAffiliationListRequest(room_ban_list, 1);
                    }
                }.execute();
                return true;

            case R.id.clear_history:
                // Clearing touches three places: the in-memory list, shown at once; the
                // recent-chats entry; and the database history, cleared in the background.
                mChat.messageList.clear();
                mAdapter.notifyDataSetChanged();
                // Remove the chat from "Recent chats".
                Global.recentListener.removeFromRecent(mChat.jid);
                // Clear the history in the database in the background.
                new AsyncTask<String, Void, Void>()
                {
                    @Override
                    protected Void doInBackground(String... params)
                    {
                        Global.db.clearHistoryForJid(mChat.jid);
                        return null;
                    }
                }.execute();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onEvent(int event, String param, Bundle args)
    {
        switch (event)
        {
            case EventListener.ROOM_CHANGED:
                invalidateOptionsMenu();
                break;

            // Contact list changed
            case EventListener.CONTACT_LIST_CHANGED:
                String jid = args.getString("jid");
                Debug.log("ChatActivity::onEvent CONTACT_LIST_CHANGED jid=" + jid + ", mChatJid=" + mChat.jid);

                // An empty jid applies the change to every chat. A removal of this contact closes
                // the screen, and other changes refresh the status icon and options menu.
                if (jid.equals(mChat.jid) || (jid.length() == 0))
                {
                    Debug.log("ChatActivity::onEvent CONTACT_LIST_CHANGED::2 jid=" + jid);

                    if (param.equals("CONTACT_REMOVED"))
                    {
                        finish();
                        // This break leaves the whole switch, so a removed contact also skips the
                        // drawer refresh below.
                        break;
                    }
                    else
                    {
                        updateStatus();
                        invalidateOptionsMenu();
                    }
                }

                // In a room, occupant jids start with the room jid. Any occupant change, a
                // departure included, refreshes the drawer.
                if ( mChat.groupchat &&
                     jid.startsWith(mChat.jid) &&
                     Global.rooms.containsKey(mChat.jid) &&
                     (mMucUsersAdapter != null) )
                {
                    Debug.log("ChatActivity::onEvent CONTACT_LIST_CHANGED::3 jid=" + jid);

                    mMucUsersAdapter.notifyDataSetChanged();
                }

                break;

            // Chat message received
            case EventListener.CHAT_MESSAGE_ADDED:
                // Only events for this chat's jid refresh the list. Outgoing messages also jump to
                // the last row, while incoming ones rely on transcript mode.
                if (param.equals(mChat.jid))
                {
                    mAdapter.notifyDataSetChanged();

                    if ((args != null) && (args.getInt("message_type") == ChatMessage.MESSAGE_TYPE_OUTGOING))
                    {
                        mListView.setSelection(mListView.getCount()-1);
                    }
                }
                break;

            // Banner changed
            case EventListener.BANNER_CHANGED:
                mBanner.setText(param);
                // The banner takes the event's text and stays hidden while that text is empty.
                mBanner.setVisibility(mBanner.length() > 0 ? View.VISIBLE : View.GONE);
                break;

            // Unread count changed
            case EventListener.UNREAD_MESSAGE_CHANGED:
                MiscUtils.updateBadge(mBadge);
                break;

            // Contact photo changed
            case EventListener.AVATAR_CHANGED:
                jid = args.getString("jid");
                if ( mChat.groupchat &&
                     jid.startsWith(mChat.jid) &&
                     Global.rooms.containsKey(mChat.jid) &&
                     (mDrawerList != null) )
                {
                    // Only the occupant rows currently on screen are checked. A match updates that
                    // row's avatar in place through the child index i minus start, instead of
                    // refreshing the whole drawer.
                    int start = mDrawerList.getFirstVisiblePosition();
                    int end = mDrawerList.getLastVisiblePosition();

                    for (int i=start;i<=end;i++)
                    {
                        Contact c = (Contact)mDrawerList.getItemAtPosition(i);
                        if (c.jid.equals(jid))
                        {
                            ImageView avatar = (ImageView)PlatformUtils.findView(mDrawerList.getChildAt(i-start), R.id.avatar);
                            Global.avatars.setBitmapForContact(c, avatar);
                            break;
                        }
                    }
                }
                break;

            // History list changed
            case EventListener.HISTORY_LOADED:
                // The header stays visible while historyRowId is above 0, meaning more history can
                // still be fetched.
                mLoadHistory.setVisibility(mChat.historyRowId > 0 ? View.VISIBLE : View.GONE);

                int size = args.getInt("history_list_size");
                if (size > 0)
                {
                    Debug.log("HISTORY LOADED SCROLL TO size=" + size);
                    // The selection moves down by the number of loaded rows. For example, with top
                    // 1 and 20 loaded rows, selection 21 keeps the message that was at row 1 in
                    // view when the new rows sit above it.
                    int top = mListView.getFirstVisiblePosition();
                    mListView.setSelection(top + size);
                }
                break;

            // Room configuration or affiliation list received
            case EventListener.XMPP:
                if (param.equals("XMPP_ROOM_CONFIGURATION"))
                {
                    // Opens a form only if the user started the request for this room from this
                    // screen and has not cancelled the wait dialog. The flag is cleared here, so
                    // later responses are ignored.
                    if (getIntent().getBooleanExtra("wait_room_data", false) == true && FastXmpp.trimJid(args.getString("fjid")).equals(mChat.jid))
                    {
                        getIntent().putExtra("wait_room_data", false);
                        DialogFragment d = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_WAIT_ROOM_DATA");
                        if (d != null) d.dismiss();

                        final String fjid = args.getString("fjid");
                        final String data = args.getString("data");

                        Intent intent = new Intent(this,DataFormActivity.class);
                        intent.putExtra("_title", "Room configuration - " + fjid);
                        intent.putExtra("_fjid", fjid);
                        intent.putExtra("_data", data);
                        startActivityForResult(intent, REQUEST_CODE_SAVE_ROOM_CONFIGURATION);
                    }
                }
                else
                if (param.equals("XMPP_MUC_LIST"))
                {
                    // Room lists use the same gating as configuration: the wait flag and a sender
                    // whose trimmed jid matches this chat. Clearing the flag first makes later
                    // responses a no-op.
                    if (getIntent().getBooleanExtra("wait_room_data", false) == true && FastXmpp.trimJid(args.getString("fjid")).equals(mChat.jid))
                    {
                        getIntent().putExtra("wait_room_data", false);
                        DialogFragment d = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_WAIT_ROOM_DATA");
                        if (d != null) d.dismiss();

                        final String fjid = args.getString("fjid");
                        final String data = args.getString("data");

                        Debug.log("SHOW MUC LIST ACTIVITY fjid=" + fjid + ", list=" + data);

                        Intent intent = new Intent(this, MucListActivity.class);
                        // The affiliation stored when the request was made is forwarded; 0 is used
                        // if none was stored.
                        intent.putExtra("muc_list_affiliation", getIntent().getIntExtra("muc_list_affiliation", 0));
                        intent.putExtra("room", FastXmpp.trimJid(fjid));
                        intent.putExtra("data", data);
                        startActivity(intent);
                    }
                }
                break;
        }
    }

    /**
     * A room counts as online only while it is in Global.rooms. For a contact, status 0 and
     * unknown values show offline, 1 and 4 show online, 2 shows busy, and 3 and 5 show away.
     */
    public void updateStatus()
    {
        if (mChat.groupchat)
        {
            mStatus.setImageResource(Global.rooms.containsKey(mChat.jid) ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
        }
        else
        {
            int status = android.R.drawable.presence_offline;
            switch (mContact.status)
            {
                default:
                case 0:
                    status = android.R.drawable.presence_offline;
                    break;
                case 1:
                case 4:
                    status = android.R.drawable.presence_online;
                    break;
                case 2:
                    status = android.R.drawable.presence_busy;
                    break;
                case 3:
                case 5:
                    status = android.R.drawable.presence_away;
                    break;
            }

            mStatus.setImageResource(status);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);

        Debug.log("ChatActivity::onCreateContextMenu");

        // Moderation menus are built only in a joined room, and only for the occupant drawer or
        // the message list.
        if (mChat.groupchat && Global.rooms.containsKey(mChat.jid) && ((v == mDrawerList) || (v == mListView)))
        {
            if (v == mDrawerList)
            {
                Debug.log("ChatActivity::onCreateContextMenu::1");
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
                // For the drawer, the occupant is taken from the pressed row.
                mContextContact = (Contact) mDrawerList.getItemAtPosition(info.position);
            }
            else // Message list
            {
                Debug.log("ChatActivity::onCreateContextMenu::2");
                Room r = Global.rooms.get(mChat.jid);
                Debug.log("ChatActivity::onCreateContextMenu::3 jid=" + mChat.jid + "/" + mReplyNick);
                // For the message list, the occupant is found by the room jid plus "/" plus the
                // nick parsed at the last long press. If no occupant matches, mContextContact is
                // null and nothing is added below.
                mContextContact = r.users.getContact(mChat.jid + "/" + mReplyNick);
            }

            if (mContextContact != null)
            {
                Contact c = mContextContact;

                menu.setHeaderTitle(c.name);
                menu.add(0, R.id.get_details, 0, "Details");
                menu.add(0, R.id.paste_nick, 0, "Paste nick");

                Room r = Global.rooms.get(mChat.jid);

                // The moderation items need affiliation 3 or more, or role 3. Apart from the two
                // voice grants, each item also requires the acting user's affiliation to be at
                // least the target's. For example, an admin (3) acting on an owner (4) gets
                // neither Ban nor any affiliation change.
                if ( (r.affiliation >= 3) ||
                     (r.role == 3))
                {
                    // Kick. Kick participant from the room
                    if ((r.role == 3) && (r.affiliation >= c.affiliation))
                    {
                        menu.add(0, R.id.kick, 0, "Kick");
                    }
                    // Ban. Ban participant from the room
                    if ((r.affiliation >= 3) && (r.affiliation >= c.affiliation))
                    {
                        menu.add(0, R.id.ban, 0, "Ban");
                    }

                    // Grant voice
                    if ((r.role == 3) && (c.role == 1))
                    {
                        menu.add(0, R.id.grant_voice, 0, "Grant voice");
                    }
                    // Revoke voice
                    if ((r.role == 3) && (c.role > 1) && (c.affiliation < 3) && (r.affiliation >= c.affiliation))
                    {
                        menu.add(0, R.id.revoke_voice, 0, "Revoke voice");
                    }

                    // Grant moderator
                    if ((r.affiliation >= 3) && (c.role < 3))
                    {
                        menu.add(0, R.id.grant_moderator, 0, "Grant moderator");
                    }
                    // Revoke moderator
                    if ((r.affiliation >= 3) && (c.role == 3) && (c.affiliation < 3) && (r.affiliation >= c.affiliation))
                    {
                        menu.add(0, R.id.revoke_moderator, 0, "Revoke moderator");
                    }

                    // Make none. Make participant none in the room
                    if ((r.affiliation >= 3) && (c.affiliation != 0) && (r.affiliation >= c.affiliation))
                    {
                        menu.add(0, R.id.make_none, 0, "Make none");
                    }

                    // Make member. Make participant member in the room
                    if ((r.affiliation >= 3) && (c.affiliation != 2) && (r.affiliation >= c.affiliation))
                    {
                        menu.add(0, R.id.make_member, 0, "Make member");
                    }

                    // Make admin. Make participant admin in the room
                    if ((r.affiliation == 4) && (c.affiliation != 3) && (r.affiliation >= c.affiliation))
                    {
                        menu.add(0, R.id.make_admin, 0, "Make admin");
                    }

                    // Make owner. Make participant owner in the room
                    if ((r.affiliation == 4) && (c.affiliation != 4) && (r.affiliation >= c.affiliation))
                    {
                        menu.add(0, R.id.make_owner, 0, "Make owner");
                    }
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean result = true;

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

        if (mChat.groupchat && Global.rooms.containsKey(mChat.jid))
        {
            // The occupant chosen when the menu was built. It is final so the background tasks
            // below can capture it.
            final Contact c = mContextContact;

            switch (item.getItemId())
            {
                case R.id.get_details:
                    Intent intent = new Intent(this, DetailsActivity.class);
                    intent.putExtra("jid", c.jid);
                    startActivity(intent);
                    return result;

                case R.id.kick:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            // Role values across these items are 0 to kick, 1 for no voice, 2 for
                            // voice and 3 for moderator. Revoke moderator therefore also sends 2.
                            return Global.xmpp.sendRole(c.fulljid,0, "");
                        }
                    }.execute();
                    return true;

                case R.id.ban:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            // Affiliation changes send both the occupant's room jid and its real
                            // jid. The values match the list requests: 0 none, 1 ban, 2 member, 3
                            // admin, 4 owner.
                            return Global.xmpp.sendAffiliation(c.fulljid, c.realJid, 1, "");
                        }
                    }.execute();
                    return true;

                case R.id.grant_voice:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            return Global.xmpp.sendRole(c.fulljid, 2, "");
                        }
                    }.execute();
                    return true;

                case R.id.revoke_voice:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            return Global.xmpp.sendRole(c.fulljid, 1, "");
                        }
                    }.execute();
                    return true;

                case R.id.grant_moderator:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            return Global.xmpp.sendRole(c.fulljid, 3, "");
                        }
                    }.execute();
                    return true;

                case R.id.revoke_moderator:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            return Global.xmpp.sendRole(c.fulljid, 2, "");
                        }
                    }.execute();
                    return true;

                case R.id.make_none:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            return Global.xmpp.sendAffiliation(c.fulljid, c.realJid, 0, "");
                        }
                    }.execute();
                    return true;

                case R.id.make_member:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            return Global.xmpp.sendAffiliation(c.fulljid, c.realJid, 2, "");
                        }
                    }.execute();
                    return true;

                case R.id.make_admin:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            return Global.xmpp.sendAffiliation(c.fulljid, c.realJid, 3, "");
                        }
                    }.execute();
                    return true;

                case R.id.make_owner:
                    new AsyncTask<String, Void, Boolean>()
                    {
                        @Override
                        protected Boolean doInBackground(String... params)
                        {
                            return Global.xmpp.sendAffiliation(c.fulljid, c.realJid, 4, "");
                        }
                    }.execute();
                    return true;

                case R.id.paste_nick:
                    String text = mEdit.getText().toString();

                    int pos = mEdit.getSelectionStart();

                    String nick = c.name;

                    // At most one spacing rule applies, because of the else-if chain. An empty
                    // field gives "nick: ". If the text after the cursor does not start with a
                    // space, a trailing space is added, which covers a cursor at the end since the
                    // rest is then empty. Otherwise a leading space is added when the text before
                    // the cursor does not end with one.
                    if (text.trim().length() == 0)
                    {
                        nick += ": ";
                    }
                    else
                    if (!text.substring(pos).startsWith(" "))
                    {
                        nick += " ";
                    }
                    else
                    if ((pos > 0) && !text.substring(0, pos).endsWith(" "))
                    {
                        nick = " " + nick;
                    }

                    // The drawer is closed because this item can come from the occupant drawer's
                    // context menu.
                    mDrawerLayout.closeDrawer(mDrawerList);

                    mEdit.getText().insert(pos, nick);
                    mEdit.requestFocus();
                    return result;
            }
        }

        result = super.onContextItemSelected(item);
        return result;
    }

    /**
     * Pulls a nick from three message shapes and returns an empty string for anything else. "<bob>
     * hi" gives "bob", "bob has joined the room" gives "bob", and "bob is now known as rob" gives
     * the old nick "bob". A message starting "<" with no ">" gives an empty nick.
     */
    public String getReplyNick(String message)
    {
        String replyNick = "";

        if ( message.startsWith("<") )
        {
            int pos = message.indexOf(">");
            if (pos != -1)
            {
                replyNick = message.substring(1, pos);
            }
        }
        else
        {
            int pos = message.indexOf(" has joined");
            if (pos != -1)
            {
                replyNick = message.substring(0, pos);
            }
            else
            {
                pos = message.indexOf(" is now known as ");
                if (pos != -1)
                {
                    replyNick = message.substring(0, pos);
                }
            }
        }

        return replyNick;
    }

    @Override
    public void onHorizontalMenuSelected(View v, HorizontalMenu menu)
    {
        switch (v.getId())
        {
            case R.id.reply:   // Ответить
                Debug.log("REPLY mReplyNick=" + mReplyNick);
                // The nick is followed by ": " when the field holds only whitespace, and by a
                // single space otherwise, then inserted at the cursor.
                String text = mReplyNick + (mEdit.getText().toString().trim().length() == 0 ? ": " : " ");
                int pos = mEdit.getSelectionStart();
                mEdit.getText().insert(pos, text);
                mEdit.requestFocus();
                break;

            case R.id.copy:   // "Copy"
                ChatMessage msg = (ChatMessage)menu.getTag();
                // The HTML message is converted to styled text before copying, so the clipboard
                // gets readable text rather than markup.
                Spanned s = MiscUtils.fromHtml(msg.message);

                ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("chat message", s);
                clipboard.setPrimaryClip(clip);
                break;

            case R.id.quote:   // "Quote"
                msg = (ChatMessage)menu.getTag();

                pos = mEdit.getSelectionStart();
                // The raw message is trimmed, wrapped in quotes with " - " appended, converted
                // from HTML, and inserted at the cursor. The cursor then moves just past the
                // inserted text.
                s = MiscUtils.fromHtml("\"" + msg.message.trim() + "\" - ");
                mEdit.getText().insert(pos, s);
                mEdit.setSelection(s.length()+pos);
                mEdit.requestFocus();
                break;

            case R.id.moderate:
                Debug.log("MODERATE mReplyNick=" + mReplyNick);
                // Opens the message list's context menu for the occupant named by mReplyNick,
                // which is set by the long press that showed this popup.
                openContextMenu(mListView);
                break;
        }
    }

    @Override
    public void OnSmileClicked(String smileText)
    {
        String text = mEdit.getText().toString();

        int pos = mEdit.getSelectionStart();

        // Both spacing rules can apply here, unlike paste nick. For example, with "ab" before the
        // cursor and "cd" after it, the smiley text gains a space on each side.
        if (!text.substring(pos).startsWith(" "))
        {
            smileText += " ";
        }
        if ((pos > 0) && !text.substring(0,pos).endsWith(" "))
        {
            smileText = " " + smileText;
        }

        mEdit.getText().insert(pos, smileText);
        mEdit.requestFocus();
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
    {
        // Whenever history remains and the header row is the first visible item, the header is
        // shown and another history load is requested for this chat.
        if ( (mChat.historyRowId > 0) && (firstVisibleItem == 0) )
        {
            Debug.log("ChatActivity::onScroll LOAD HISTORY firstVisibleItem=" + firstVisibleItem + ", visibleItemCount=" + visibleItemCount + ", totalItemCount=" + totalItemCount);
            mLoadHistory.setVisibility(View.VISIBLE);
            MiscUtils.loadHistory(mChat);
        }
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState)
    {
    }

    @Override
    public void onDialogPositiveClick(DialogFragment dialog, String tag)
    {
        // Only the topic dialog's OK is handled here. The edited text is sent as the new room
        // subject in the background.
        if (tag.equals("DLG_TOPIC"))
        {
            EditTextDialogFragment d = (EditTextDialogFragment)dialog;
            final String room = mChat.jid;
            final String text = d.getEditText();
            Debug.log("ChatActivity.onDialogPositiveClick room=" + room + ", text=" + text);
            new AsyncTask<String, Void, Boolean>()
            {
                @Override
                protected Boolean doInBackground(String... params)
                {
                    return Global.xmpp.sendSubject(room, text);
                }
            }.execute();
        }
    }

    @Override
    public void onDialogNegativeClick(DialogFragment dialog, String tag)
    {
        // Cancelling the wait dialog clears the flag, so a late room-data response no longer opens
        // a form or list.
        if (tag.equals("DLG_WAIT_ROOM_DATA"))
        {
            getIntent().putExtra("wait_room_data", false);
        }
    }

    @Override
    public void onDialogCancel(DialogFragment dialog, String tag)
    {
        // Dismissing the dialog any other way clears the same flag, with the same effect as the
        // cancel button.
        if (tag.equals("DLG_WAIT_ROOM_DATA"))
        {
            getIntent().putExtra("wait_room_data", false);
        }
    }

    @Override
    public String onDialogGetObserverName()
    {
        // Returns the class name; the dialog listener uses it to identify this observer.
        return this.getClass().getName();
    }

    @Override
    public void onDialogListItemClick(DialogFragment dialog, String tag, int which)
    {

    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data)
    {
        // Only a confirmed form is handled. The edited configuration comes back in "_data" with
        // the room address in "_fjid", and is sent to the server in the background.
        if (resultCode == RESULT_OK)
        {
            switch (requestCode)
            {
                case REQUEST_CODE_SAVE_ROOM_CONFIGURATION:
                    final String _data = data.getStringExtra("_data");
                    final String _fjid = data.getStringExtra("_fjid");

                    new AsyncTask<String, Void, Void>()
                    {
                        @Override
                        protected Void doInBackground(String... params)
                        {
                            Global.xmpp.sendRoomConfiguration(_fjid, _data);
                            return null;
                        }
                    }.execute();
                    break;
            }
        }
    }
}
