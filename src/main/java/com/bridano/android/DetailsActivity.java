/*
 * Shows one contact's details: avatar, presence, name, jid, resources and subscription, or room,
 * role and affiliation for a room occupant. It also lets the user fetch the contact's vCard,
 * rename the contact or remove it. onCreate resolves the contact from the "jid" extra, builds the
 * action bar and views, then calls update() and registers for contact, XMPP, unread and avatar
 * events. onEvent redraws the screen or handles vCard replies. Network calls run on AsyncTasks,
 * and rename and remove are confirmed through the dialog callbacks that DialogListener delivers.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;

import com.bridano.misc.FastXmlData;
import com.bridano.misc.Utils;
import com.bridano.xmpp.FastXmpp;

/**
 * Implements EventObserver for Global.eventListener and DialogObserver for Global.dialogListener;
 * both registrations are made in onCreate and dropped in onDestroy.
 */
public class DetailsActivity extends Activity implements EventObserver, DialogObserver
{
    /**
     * The contact on display, either taken from the contact list or built as a hidden placeholder
     * in onCreate; type 1 marks a room occupant and switches update() and the menu to the room
     * layout.
     */
    private Contact         mContact;
    
    private TextView                    mName;
    private TextView                    mNameLabel;
    private TextView                    mJid;
    private TextView                    mJidLabel;
    private TextView                    mSubscription;
    private TextView                    mSubscriptionLabel;
    private TextView                    mRoom;
    private TextView                    mRoomLabel;
    private TextView                    mRole;
    private TextView                    mRoleLabel;
    private TextView                    mAffiliation;
    private TextView                    mAffiliationLabel;
    private Button                      mShowVcard;

    private TextView                    mResource;
    private TextView                    mResourceLabel;
    private ImageView                   mStatus;
    private TextView                    mStatusLabel;
    private TextView                    mStatusText;
    private ImageView                   mAvatar;
    private Button                      mBadge;
    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    Debug.log("DetailsActivity::onCreate");

	    super.onCreate(savedInstanceState);
	    
	    // All setup below, including observer registration, runs only when this check returns
	    // true; otherwise every view field stays null.
	    if (MiscUtils.checkNormalStartAndFinish(this))
	    {
    		// While this screen is in front, the hardware volume keys adjust the ring stream.
    		setVolumeControlStream(AudioManager.STREAM_RING);
	        
    		View v = getLayoutInflater().inflate(R.layout.details, null);

    		setContentView(v);
    		
    		// Expects the starting intent to carry a "jid" extra; it is final because the vCard
    		// AsyncTask below captures it.
    		final String jid = getIntent().getExtras().getString("jid");

    		mContact = MiscUtils.getContactForJid(jid);
            // A jid missing from the contact list still gets a Contact, so update() and the menu
            // have something to read; it is marked hidden and named by FastXmpp.createName.
            if (mContact==null)
            {
                mContact = new Contact();
                mContact.jid = jid;
                mContact.fulljid = jid;
                mContact.name = FastXmpp.createName(jid);
                mContact.hidden = true;
                
                // a full jid means a room occupant
                if (jid.indexOf("/")!=-1)
                {
                    // Type 1 makes update() show the room rows and makes onPrepareOptionsMenu hide
                    // rename and remove.
                    mContact.name = Utils.getNick(jid);
                    mContact.type = 1;
                }
            }

    	      
            ActionBar actionBar = getActionBar();
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
          
            View hv = getLayoutInflater().inflate(R.layout.actionbar, null);
            actionBar.setCustomView(hv);
          	
            TextView title = (TextView)PlatformUtils.findView(hv,R.id.title);
            title.setText("Details");
            
            ImageView icon = (ImageView)PlatformUtils.findView(hv,R.id.icon);
            // The custom action bar shows no icon on this screen.
            icon.setImageDrawable(null);
            
            ImageButton back = (ImageButton)PlatformUtils.findView(hv,android.R.id.home);
            back.setOnClickListener(MiscUtils.backClick(this));
            
            mBadge = (Button)PlatformUtils.findView(hv,R.id.badge);
            mBadge.setOnClickListener(MiscUtils.badgeClick(this));

            // Sets the badge's starting state; later changes arrive as UNREAD_MESSAGE_CHANGED
            // events in onEvent.
            MiscUtils.updateBadge(mBadge);
    		            

            mJid = (TextView)PlatformUtils.findView(v, R.id.jid);
            mJidLabel = (TextView)PlatformUtils.findView(v, R.id.jid_label);            
            mStatus = (ImageView)PlatformUtils.findView(v, R.id.status);
            mStatusLabel = (TextView)PlatformUtils.findView(v, R.id.status_label);            
            mStatusText = (TextView)PlatformUtils.findView(v, R.id.status_text);
            mName = (TextView)PlatformUtils.findView(v, R.id.name);
            mNameLabel = (TextView)PlatformUtils.findView(v, R.id.name_label);            
            mResource = (TextView)PlatformUtils.findView(v, R.id.resource);
            mResourceLabel = (TextView)PlatformUtils.findView(v, R.id.resource_label);
            mSubscription = (TextView)PlatformUtils.findView(v, R.id.subscription);
            mSubscriptionLabel = (TextView)PlatformUtils.findView(v, R.id.subscription_label);            
            mRoom = (TextView)PlatformUtils.findView(v, R.id.room);
            mRoomLabel = (TextView)PlatformUtils.findView(v, R.id.room_label);                        
            mRole = (TextView)PlatformUtils.findView(v, R.id.role);
            mRoleLabel = (TextView)PlatformUtils.findView(v, R.id.role_label);
            mAffiliation = (TextView)PlatformUtils.findView(v, R.id.affiliation);
            mAffiliationLabel = (TextView)PlatformUtils.findView(v, R.id.affiliation_label);

            mAvatar = (ImageView)PlatformUtils.findView(v, R.id.avatar);
            
            mShowVcard = (Button)PlatformUtils.findView(v, R.id.vcard);
            mShowVcard.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Debug.log("DetailsActivity::onClick SHOW VCARD");
                    
                    // The flag lives in this activity's own intent; onEvent acts on vCard replies
                    // only while it is true, so replies this screen did not ask for are ignored.
                    getIntent().putExtra("vcard_request", true);
                    WaitDialogFragment d = WaitDialogFragment.newInstance("Requesting VCARD", "");
                    // onEvent uses the tag DLG_REQUEST_VCARD to find and remove this wait dialog
                    // once the matching reply arrives.
                    d.show(DetailsActivity.this, getFragmentManager(), "DLG_REQUEST_VCARD");
                    
                    new AsyncTask<String, Void, Boolean>()  
                    {
                        @Override
                        protected Boolean doInBackground(String... none)
                        {
                            // Sent off the UI thread; the returned Boolean is not read, and the
                            // vCard itself is taken from the XMPP_VCARD event in onEvent.
                            return Global.xmpp.sendVCardRequest(jid);    
                        }
                    }.execute();
                }
            });
            
            // Fills the views before the observers are registered, so later events only refresh a
            // screen that is already drawn.
            update();
            
            // event mask: 1, 8, 256 and 1024
            Global.eventListener.addObserver(this,EventListener.CONTACT_LIST_CHANGED | EventListener.XMPP | EventListener.UNREAD_MESSAGE_CHANGED | EventListener.AVATAR_CHANGED);
            Global.dialogListener.addObserver(this);
		}
	}

	@Override
	public void onDestroy()
	{
	    super.onDestroy();
	    
	    // Unregisters from both global listeners so they stop calling into this destroyed
	    // activity; this also runs when onCreate skipped registration.
	    Global.eventListener.removeObserver(this);
	    Global.dialogListener.removeObserver(this);
	}
	
	@Override
	protected void onPause()
	{
	    super.onPause();
	    
	    // Cleared here and set again in onResume, so the flag follows whether this screen is in
	    // the foreground.
	    Global.isAppVisible = false;
	}

    @Override
    protected void onResume()
    {
        super.onResume();
        
        Global.isAppVisible = true;
    }

    /**
     * Redraws every row from mContact alone. It is called from onCreate and again from onEvent on
     * contact and avatar changes, so repeated calls must give the same screen.
     */
    public void update()
    {
        Debug.log("DetailsActivity::update");
        
        // R.drawable.avatar is the placeholder resource passed to the loader together with the
        // contact's jid and avatar hash.
        Global.avatars.loadLargeBitmapToView(mAvatar, mContact.jid, mContact.avatarHash, R.drawable.avatar);
        
        String statusDesc = "";
        int statusIcon = 0;
        
        // Status codes 0 to 5 map to an icon and a label; any other value leaves icon id 0 and an
        // empty label.
        switch (mContact.status)
        {
            case 0: statusIcon = android.R.drawable.presence_offline; statusDesc="Offline"; break;
            case 1: statusIcon = android.R.drawable.presence_online; statusDesc="Available"; break;
            case 2: statusIcon = android.R.drawable.presence_busy; statusDesc="Busy"; break;
            case 3: statusIcon = android.R.drawable.presence_away; statusDesc="Away"; break;
            case 4: statusIcon = android.R.drawable.presence_online; statusDesc="Chatty"; break;
            case 5: statusIcon = android.R.drawable.presence_away; statusDesc="Ext. away"; break;
            default: break;
        }

        mStatus.setImageResource(statusIcon);
        mStatusLabel.setText(statusDesc);
        
        mStatusText.setText(mContact.statusText);
        
        // By default, the single resource is taken from the contact's full jid.
        String resource = Utils.getResource(mContact.fulljid);
        
        // With more than one presence entry, all resources are listed one per line in the map's
        // iteration order. For example, resources "phone" and "pc" build "\nphone\npc", and
        // substring(1) drops the leading newline to give "phone\npc". Only the non-room branch
        // shows this text.
        if (mContact.statusInfo!=null && mContact.statusInfo.size()>1)
        {
            resource = "";
            
            Iterator it = mContact.statusInfo.values().iterator();
            while (it.hasNext())
            {
                StatusInfo si = (StatusInfo)it.next();
                resource = resource + "\n" + Utils.getResource(si.fulljid);  
            }
            
            if (resource.length()>0) resource = resource.substring(1);
        }
    
        // Room occupant layout: nick, an optional real jid, room, role and affiliation; the
        // resource and subscription rows are hidden.
        if (mContact.type==1)
        {
            mNameLabel.setText("Nick:");
            mName.setText(mContact.name);
            // realJid must be non-null here, since length() is called on it; an empty value hides
            // the jid row and its label.
            if (mContact.realJid.length()>0)
            {
                mJid.setText(mContact.realJid);
                mJid.setVisibility(View.VISIBLE);        
                mJidLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                mJid.setVisibility(View.GONE);        
                mJidLabel.setVisibility(View.GONE);
            }
            
            // The room is derived from the occupant's own jid through FastXmpp.trimJid.
            String room = FastXmpp.trimJid(mContact.jid);
            String role = FastXmpp.getTextFromRole(mContact.role);
            String affiliation = FastXmpp.getTextFromAffiliation(mContact.affiliation);
            
            mRoom.setText(room);
            mRole.setText(role);
            mAffiliation.setText(affiliation);
            
            mResource.setVisibility(View.GONE);
            mResourceLabel.setVisibility(View.GONE);
            
            mSubscription.setVisibility(View.GONE);
            mSubscriptionLabel.setVisibility(View.GONE);
            
            mRoom.setVisibility(View.VISIBLE);            
            mRoomLabel.setVisibility(View.VISIBLE);            
            mRole.setVisibility(View.VISIBLE);            
            mRoleLabel.setVisibility(View.VISIBLE);            
            mAffiliation.setVisibility(View.VISIBLE);            
            mAffiliationLabel.setVisibility(View.VISIBLE);            
        }
        else
        {
            // Roster layout. Both branches set every row's visibility explicitly, so a redraw
            // leaves no row from the other layout showing.
            mNameLabel.setText("Name:");
            mName.setText(mContact.name);
            mJid.setText(mContact.jid);
            mSubscription.setText(FastXmpp.getTextFromSubscription(mContact.subscription));
            
            // The resource row appears only when some resource text was found above.
            if (resource.length()>0)
            {
                mResource.setText(resource);
                
                mResource.setVisibility(View.VISIBLE);
                mResourceLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                mResource.setVisibility(View.GONE);
                mResourceLabel.setVisibility(View.GONE);
            }
            
            mJid.setVisibility(View.VISIBLE);        
            mJidLabel.setVisibility(View.VISIBLE);        
            mSubscription.setVisibility(View.VISIBLE);            
            mSubscriptionLabel.setVisibility(View.VISIBLE);
            
            mRoom.setVisibility(View.GONE);            
            mRoomLabel.setVisibility(View.GONE);            
            mRole.setVisibility(View.GONE);            
            mRoleLabel.setVisibility(View.GONE);            
            mAffiliation.setVisibility(View.GONE);            
            mAffiliationLabel.setVisibility(View.GONE);
        }
    }
    
    /**
     * Receives only the event kinds masked in onCreate; for contact and avatar events, data must
     * carry a "jid" string.
     */
    @Override
    public void onEvent(int eventId, String info, Bundle data)
    {
        switch (eventId)
        {
            //---------------------------------------------------------
            case EventListener.UNREAD_MESSAGE_CHANGED:
                
                MiscUtils.updateBadge(mBadge);
                
                break;
                    
            case EventListener.CONTACT_LIST_CHANGED: 
                
                String jid = data.getString("jid");
                
                // An empty jid is treated as a change to the whole list, so this screen refreshes
                // too.
                if (jid.equals(mContact.jid) || jid.length()==0)
                {
                    update();
                }
                
                break;

            case EventListener.AVATAR_CHANGED: 

                if (data.getString("jid").equals(mContact.jid))
                {
                    update();
                }
                
                break;

            case EventListener.XMPP:
                
                //-----------------------------------------------------------------------
                if (info.equals("XMPP_VCARD"))
                {
                    // Only acts while this screen's own vCard request is still pending.
                    if (getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("vcard_request"))
                    {
                        String fjid = data.getString("fjid");
                        String hash = data.getString("hash");
                        String xml = data.getString("vcard");
                        
                        // This assigns the jid local declared in the CONTACT_LIST_CHANGED case,
                        // since all cases share the switch's scope. The reply's full jid is cut
                        // down by trimJid so that it can match a roster contact.
                        jid = FastXmpp.trimJid(fjid); 
                        
                        // Occupant contacts carry their full jid, as onCreate's fallback sets it,
                        // so for a known room the reply's full jid is compared instead of the
                        // trimmed one.
                        if (Global.rooms.containsKey(jid))
                        {
                            jid = fjid;
                        }
    
                        if (jid.equals(mContact.jid))
                        {
                            // Cleared before VcardActivity starts, so a repeated reply does not
                            // open a second one.
                            getIntent().putExtra("vcard_request", false);
    
                            DialogFragment fragment = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_REQUEST_VCARD");
                            if (fragment!=null)
                            {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.remove(fragment);
                                // commitAllowingStateLoss is used because the reply can arrive
                                // after onSaveInstanceState, when a plain commit would throw
                                // IllegalStateException.
                                ft.commitAllowingStateLoss();
                            }
                            
                            Intent i = new Intent(this,VcardActivity.class);
                            
                            // VcardActivity receives the matched jid, the reply's hash and the raw
                            // vCard XML as extras.
                            i.putExtra("jid", jid);
                            i.putExtra("hash",hash);
                            i.putExtra("vcard", xml);
                            
                            Debug.log("!!!!!!!!!! DetailsActivity.XMPP_VCARD fjid="+fjid+", hash="+hash);
                            
                            startActivity(i);   
                        }
                    }
                }
                
                //-----------------------------------------------------------------------
                else if (info.equals("XMPP_VCARD_FAILED"))
                {
                    if (getIntent().getExtras()!=null && getIntent().getExtras().getBoolean("vcard_request"))
                    {
                        String fjid = data.getString("fjid");
                        String errxml = data.getString("error");
                        
                        jid = FastXmpp.trimJid(fjid); 
                        
                        // Matched as the reply is: an occupant by its full jid.
                        if (Global.rooms.containsKey(jid))
                        {
                            jid = fjid;
                        }

                        // The same flag clearing and wait-dialog removal as in the success branch,
                        // then the error XML is turned into a message and shown in an alert tagged
                        // DLG_ALERT.
                        if (jid.equals(mContact.jid))
                        {
                            getIntent().putExtra("vcard_request", false);

                            DialogFragment fragment = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_REQUEST_VCARD");
                            if (fragment!=null)
                            {
                                FragmentTransaction ft = getFragmentManager().beginTransaction();
                                ft.remove(fragment);
                                ft.commitAllowingStateLoss();
                            }

                            String msg = BridanoService.getErrorMessage(fjid, new FastXmlData(errxml));
                            
                            AlertDialogFragment a = AlertDialogFragment.newInstance("Error", msg, "", "Cancel");
                            a.show(this, getFragmentManager(), "DLG_ALERT");
                        }
                    }
                }
                
                //-----------------------------------------------------------------------
                
                break;
        }
    }
    
    /**
     * Called through DialogListener; the tag tells which dialog from onOptionsItemSelected was
     * confirmed.
     */
    public void onDialogPositiveClick(DialogFragment dialog, String tag)
    {
        if (tag.equals("DLG_REMOVE"))
        {
            // The contact leaves the local list at once, before the delete is sent to the server.
            Global.contactListener.removeContact(mContact);
                    
            new AsyncTask<String, Void, Boolean>()  
            {
                @Override
                protected Boolean doInBackground(String... none)
                {
                    return Global.xmpp.sendDelete(mContact.jid);    
                }
                
                @Override
                protected void onPostExecute(Boolean x) 
                {  
                    // onPostExecute runs on the UI thread and closes the screen whatever
                    // sendDelete returned.
                    finish();
                }
            }.execute();                    
        }
        else if (tag.equals("DLG_RENAME"))
        {
            final String name = ((EditTextDialogFragment)dialog).getEditText();
            
            // An empty entry falls back to FastXmpp.createName for the local name, but sendRename
            // still receives the text as typed, which may be empty.
            mContact.name = name.length()>0 ? name : FastXmpp.createName(mContact.jid);
            
            Global.contactListener.updateContact(mContact);
        
            new AsyncTask<String, Void, Boolean>()  
            {
                @Override
                protected Boolean doInBackground(String... none)
                {
                    return Global.xmpp.sendRename(mContact.jid, name, mContact.group);    
                }
            }.execute();   
        }
    }
    
    /**
     * Negative, list-item and cancel callbacks need no action on this screen.
     */
    public void onDialogNegativeClick(DialogFragment dialog, String tag)
    {
    }
    
    public void onDialogListItemClick(DialogFragment dialog, String tag, int which)
    {
    }

    public void onDialogCancel(DialogFragment dialog, String tag)
    {
    }
    
    /**
     * DialogListener routes a dialog here when the dialog's "observerName" argument equals this
     * class name, so every registered DetailsActivity instance answers to the same name.
     */
    @Override
    public String onDialogGetObserverName()
    {
        return getClass().getName();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.details, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Runs each time the menu is shown, hiding rename and remove for room occupants; nothing
        // in this activity changes mContact.type after onCreate.
        if (mContact.type==1)
        {
            MenuItem i;
            
            i = menu.findItem(R.id.rename);
            i.setVisible(false);
            
            i = menu.findItem(R.id.remove);
            i.setVisible(false);
        }
        
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        
        switch (item.getItemId())
        {
            case R.id.rename:
            {
                // Prefilled with the current name; confirming it comes back as
                // onDialogPositiveClick with the tag DLG_RENAME.
                EditTextDialogFragment d = EditTextDialogFragment.newInstance("", mContact.name, "Rename contact", "", "OK", "Cancel");
                d.show(this, getFragmentManager(), "DLG_RENAME");
            }
            break;
            
            case R.id.remove:
            {
                // The contact's name is shown as the message; confirming it comes back with the
                // tag DLG_REMOVE.
                AlertDialogFragment d = AlertDialogFragment.newInstance("Remove contact", mContact.name, "Remove", "Cancel");
                d.show(this, getFragmentManager(), "DLG_REMOVE");
            }
            break;
        
            default:
                // Any other item, for example one the base class handles, goes to super.
                ret = super.onOptionsItemSelected(item);
        }
        
        return ret;
    }

}
