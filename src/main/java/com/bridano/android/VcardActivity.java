/*
 * Shows an XMPP vCard passed in the launching intent and, when the "jid" extra is empty, lets the
 * user edit it and send it back. onCreate parses the "vcard" extra with FastXmlData and fills one
 * field per vCard element path. It makes every field editable, or read-only with empty rows
 * hidden, from that single empty-jid test, which onCreateOptionsMenu repeats to offer the ok item.
 * submitVcard rebuilds the XML from the same paths and sends it on a background task.
 * Global.eventListener drives badge and avatar refreshes through onEvent between registration in
 * onCreate and removal in onDestroy.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridano.misc.FastXml;
import com.bridano.misc.FastXmlData;
import com.bridano.misc.Utils;

public class VcardActivity extends Activity implements EventObserver
{ 
  /**
   * Both come straight from the intent extras; the jid filters AVATAR_CHANGED events and, with the
   * hash, selects the avatar to load.
   */
  private String mVcardJid, mVcardAvatarHash;
  private ImageView mAvatar;
  private Button mBadge;
  private TextView mNicknameLabel, mFullnameLabel, mBirthdayLabel, mAboutLabel, mPhoneLabel, mEmailLabel;
  private TextView mCityLabel, mStreetLabel, mRegionLabel, mPostcodeLabel, mCountryLabel, mApartmentLabel;
  private TextView mOrganizationLabel, mDepartmentLabel, mPositionLabel, mRoleLabel, mUrlLabel;
  /**
   * Each edit field maps to exactly one vCard element, read from it in onCreate and written back
   * to the same path in submitVcard.
   */
  private EditText mJid, mNickname, mFullname, mBirthday, mAbout, mPhone, mEmail;
  private EditText mCity, mStreet, mRegion, mPostcode, mCountry, mApartment;
  private EditText mOrganization, mDepartment, mPosition, mRole, mUrl;

  @Override public void onCreate (Bundle savedInstanceState)
  {
    Debug.log ("VcardActivity::onCreate");

    super.onCreate (savedInstanceState);

    // When this returns false none of the views, fields or the observer below are set up.
    if (MiscUtils.checkNormalStartAndFinish (this))
    {
      setVolumeControlStream (AudioManager.STREAM_NOTIFICATION);

      View rootView = getLayoutInflater ().inflate (R.layout.vcard, null);
      setContentView (rootView);

      mVcardJid = getIntent ().getStringExtra ("jid");
      mVcardAvatarHash = getIntent ().getStringExtra ("hash");
      Debug.log ("!!!!!!!!!! VCardActivity.onCreate " + " fjid=" + mVcardJid + ", hash=" + mVcardAvatarHash);

      // An empty jid is the edit-mode signal: the card is shown as the account's own, with
      // Global.xmpp.jid () displayed in place of a jid.
      String jid = getIntent ().getStringExtra ("jid");
      // The default of "" applies when the intent carries no "vcard" extra.
      FastXml x = new FastXmlData (getIntent ().getExtras ().getString ("vcard", ""));

      boolean editable = jid.length () == 0;

      // action bar
      ActionBar actionBar = getActionBar ();
      // DISPLAY_SHOW_CUSTOM alone hides the stock title and home views, so the inflated actionbar
      // layout supplies its own title, back button and badge.
      actionBar.setDisplayOptions (ActionBar.DISPLAY_SHOW_CUSTOM);
      View actionBarView = getLayoutInflater ().inflate (R.layout.actionbar, null);                                                                                       
      actionBar.setCustomView (actionBarView);
      ((TextView) PlatformUtils.findView (actionBarView, R.id.title)).setText ("VCard");
      ((ImageView) PlatformUtils.findView (actionBarView, R.id.icon)).setImageDrawable (null);
      ImageButton back = (ImageButton) PlatformUtils.findView (actionBarView, android.R.id.home);
      back.setOnClickListener (MiscUtils.backClick (this));
      mBadge = (Button) PlatformUtils.findView (actionBarView, R.id.badge);                                
      mBadge.setOnClickListener (MiscUtils.badgeClick (this));
      // Sets the initial badge count; later changes arrive as UNREAD_MESSAGE_CHANGED events in
      // onEvent.
      MiscUtils.updateBadge (mBadge);

      mAvatar = (ImageView) PlatformUtils.findView (rootView, R.id.avatar);                         

      mJid = (EditText) PlatformUtils.findView (rootView, R.id.jid);
      mJid.setText (jid.length () == 0 ? Global.xmpp.jid () : jid);
      // The jid is never editable: background resource 0 removes the edit-box frame and TYPE_NULL
      // keeps the soft keyboard from opening.
      mJid.setBackgroundResource (0);
      mJid.setInputType (InputType.TYPE_NULL);

      mFullnameLabel = (TextView) PlatformUtils.findView (rootView, R.id.fullname_label);
      mFullname = (EditText) PlatformUtils.findView (rootView, R.id.fullname);
      // Every field below follows this pattern: in edit mode it gets an edit-box frame and text
      // input and is forced visible even when empty; otherwise it is read-only and, if the element
      // had no text, hidden together with its label. For example, a contact card with only FN and
      // EMAIL shows just those two rows plus the jid.
      mFullname.setText (x.child ("FN").text ());
      if (editable)
      {
        mFullname.setBackgroundResource (android.R.drawable.edit_text);
        mFullname.setInputType (InputType.TYPE_CLASS_TEXT);
        mFullname.setVisibility (View.VISIBLE);
        mFullnameLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mFullname.setBackgroundResource (0);
        mFullname.setInputType (InputType.TYPE_NULL);
        if (mFullname.getText ().length () == 0)
        {
          mFullname.setVisibility (View.GONE);
          mFullnameLabel.setVisibility (View.GONE);
        }
      }

      mNicknameLabel = (TextView) PlatformUtils.findView (rootView, R.id.nickname_label);
      mNickname = (EditText) PlatformUtils.findView (rootView, R.id.nickname);
      mNickname.setText (x.child ("NICKNAME").text ());
      if (editable)
      {
        mNickname.setBackgroundResource (android.R.drawable.edit_text);
        mNickname.setInputType (InputType.TYPE_CLASS_TEXT);
        mNickname.setVisibility (View.VISIBLE);
        mNicknameLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mNickname.setBackgroundResource (0);
        mNickname.setInputType (InputType.TYPE_NULL);
        if (mNickname.getText ().length () == 0)
        {
          mNickname.setVisibility (View.GONE);
          mNicknameLabel.setVisibility (View.GONE);
        }
      }

      mBirthdayLabel = (TextView) PlatformUtils.findView (rootView, R.id.birthday_label);
      mBirthday = (EditText) PlatformUtils.findView (rootView, R.id.birthday);
      mBirthday.setText (x.child ("BDAY").text ());
      if (editable)
      {
        mBirthday.setBackgroundResource (android.R.drawable.edit_text);
        mBirthday.setInputType (InputType.TYPE_CLASS_TEXT);
        mBirthday.setVisibility (View.VISIBLE);
        mBirthdayLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mBirthday.setBackgroundResource (0);
        mBirthday.setInputType (InputType.TYPE_NULL);
        if (mBirthday.getText ().length () == 0)
        {
          mBirthday.setVisibility (View.GONE);
          mBirthdayLabel.setVisibility (View.GONE);
        }
      }

      mStreetLabel = (TextView) PlatformUtils.findView (rootView, R.id.street_label);
      mStreet = (EditText) PlatformUtils.findView (rootView, R.id.street);
      // Address parts are read from children of a single ADR element; submitVcard writes them back
      // under one ADR in the same way.
      mStreet.setText (x.child ("ADR").child ("STREET").text ());
      if (editable)
      {
        mStreet.setBackgroundResource (android.R.drawable.edit_text);
        mStreet.setInputType (InputType.TYPE_CLASS_TEXT);
        mStreet.setVisibility (View.VISIBLE);
        mStreetLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mStreet.setBackgroundResource (0);
        mStreet.setInputType (InputType.TYPE_NULL);
        if (mStreet.getText ().length () == 0)
        {
          mStreet.setVisibility (View.GONE);
          mStreetLabel.setVisibility (View.GONE);
        }
      }

      mApartmentLabel = (TextView) PlatformUtils.findView (rootView, R.id.apartment_label);
      mApartment = (EditText) PlatformUtils.findView (rootView, R.id.apartment);
      // The EXTADD element is shown in the apartment field.
      mApartment.setText (x.child ("ADR").child ("EXTADD").text ());
      if (editable)
      {
        mApartment.setBackgroundResource (android.R.drawable.edit_text);
        mApartment.setInputType (InputType.TYPE_CLASS_TEXT);
        mApartment.setVisibility (View.VISIBLE);
        mApartmentLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mApartment.setBackgroundResource (0);
        mApartment.setInputType (InputType.TYPE_NULL);
        if (mApartment.getText ().length () == 0)
        {
          mApartment.setVisibility (View.GONE);
          mApartmentLabel.setVisibility (View.GONE);
        }
      }

      mCityLabel = (TextView) PlatformUtils.findView (rootView, R.id.city_label);
      mCity = (EditText) PlatformUtils.findView (rootView, R.id.city);
      mCity.setText (x.child ("ADR").child ("LOCALITY").text ());
      if (editable)
      {
        mCity.setBackgroundResource (android.R.drawable.edit_text);
        mCity.setInputType (InputType.TYPE_CLASS_TEXT);
        mCity.setVisibility (View.VISIBLE);
        mCityLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mCity.setBackgroundResource (0);
        mCity.setInputType (InputType.TYPE_NULL);
        if (mCity.getText ().length () == 0)
        {
          mCity.setVisibility (View.GONE);
          mCityLabel.setVisibility (View.GONE);
        }
      }

      mRegionLabel = (TextView) PlatformUtils.findView (rootView, R.id.region_label);
      mRegion = (EditText) PlatformUtils.findView (rootView, R.id.region);
      mRegion.setText (x.child ("ADR").child ("REGION").text ());
      if (editable)
      { 
        mRegion.setBackgroundResource (android.R.drawable.edit_text);
        mRegion.setInputType (InputType.TYPE_CLASS_TEXT);
        mRegion.setVisibility (View.VISIBLE);
        mRegionLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mRegion.setBackgroundResource (0);
        mRegion.setInputType (InputType.TYPE_NULL);
        if (mRegion.getText ().length () == 0)
        {
          mRegion.setVisibility (View.GONE);
          mRegionLabel.setVisibility (View.GONE);
        }
      }

      mPostcodeLabel = (TextView) PlatformUtils.findView (rootView, R.id.postcode_label);
      mPostcode = (EditText) PlatformUtils.findView (rootView, R.id.postcode);
      mPostcode.setText (x.child ("ADR").child ("PCODE").text ());
      if (editable)
      {
        mPostcode.setBackgroundResource (android.R.drawable.edit_text);
        mPostcode.setInputType (InputType.TYPE_CLASS_TEXT);
        mPostcode.setVisibility (View.VISIBLE);
        mPostcodeLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mPostcode.setBackgroundResource (0);
        mPostcode.setInputType (InputType.TYPE_NULL);
        if (mPostcode.getText ().length () == 0)
        {
          mPostcode.setVisibility (View.GONE);
          mPostcodeLabel.setVisibility (View.GONE);
        }
      }

      mCountryLabel = (TextView) PlatformUtils.findView (rootView, R.id.country_label);
      mCountry = (EditText) PlatformUtils.findView (rootView, R.id.country);
      mCountry.setText (x.child ("ADR").child ("CTRY").text ());
      if (editable)
      {
        mCountry.setBackgroundResource (android.R.drawable.edit_text);
        mCountry.setInputType (InputType.TYPE_CLASS_TEXT);
        mCountry.setVisibility (View.VISIBLE);
        mCountryLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mCountry.setBackgroundResource (0);
        mCountry.setInputType (InputType.TYPE_NULL);
        if (mCountry.getText ().length () == 0)
        {
          mCountry.setVisibility (View.GONE);
          mCountryLabel.setVisibility (View.GONE);
        }
      }

      mOrganizationLabel = (TextView) PlatformUtils.findView (rootView, R.id.organization_label);
      mOrganization = (EditText) PlatformUtils.findView (rootView, R.id.organization);
      // Organization name and department are ORGNAME and ORGUNIT under one ORG element.
      mOrganization.setText (x.child ("ORG").child ("ORGNAME").text ());
      if (editable)
      {
        mOrganization.setBackgroundResource (android.R.drawable.edit_text);
        mOrganization.setInputType (InputType.TYPE_CLASS_TEXT);
        mOrganization.setVisibility (View.VISIBLE);
        mOrganizationLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mOrganization.setBackgroundResource (0);
        mOrganization.setInputType (InputType.TYPE_NULL);
        if (mOrganization.getText ().length () == 0)
        {
          mOrganization.setVisibility (View.GONE);
          mOrganizationLabel.setVisibility (View.GONE);
        }
      }

      // The department views use the organization_department ids, not department ids.
      mDepartmentLabel = (TextView) PlatformUtils.findView (rootView, R.id.organization_department_label);
      mDepartment = (EditText) PlatformUtils.findView (rootView, R.id.organization_department);
      mDepartment.setText (x.child ("ORG").child ("ORGUNIT").text ());
      if (editable)
      {
        mDepartment.setBackgroundResource (android.R.drawable.edit_text);
        mDepartment.setInputType (InputType.TYPE_CLASS_TEXT);
        mDepartment.setVisibility (View.VISIBLE);
        mDepartmentLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mDepartment.setBackgroundResource (0);
        mDepartment.setInputType (InputType.TYPE_NULL);
        if (mDepartment.getText ().length () == 0)
        {
          mDepartmentLabel.setVisibility (View.GONE);
          mDepartment.setVisibility (View.GONE);
        }
      }

      mPositionLabel = (TextView) PlatformUtils.findView (rootView, R.id.position_label);
      mPosition = (EditText) PlatformUtils.findView (rootView, R.id.position);
      // The position field holds TITLE; ROLE has its own field below.
      mPosition.setText (x.child ("TITLE").text ());
      if (editable)
      {
        mPosition.setBackgroundResource (android.R.drawable.edit_text);
        mPosition.setInputType (InputType.TYPE_CLASS_TEXT);
        mPosition.setVisibility (View.VISIBLE);
        mPositionLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mPosition.setBackgroundResource (0);
        mPosition.setInputType (InputType.TYPE_NULL);
        if (mPosition.getText ().length () == 0)
        {
          mPosition.setVisibility (View.GONE);
          mPositionLabel.setVisibility (View.GONE);
        }
      }

      mRoleLabel = (TextView) PlatformUtils.findView (rootView, R.id.role_label);
      mRole = (EditText) PlatformUtils.findView (rootView, R.id.role);
      mRole.setText (x.child ("ROLE").text ());
      if (editable)
      {
        mRole.setBackgroundResource (android.R.drawable.edit_text);
        mRole.setInputType (InputType.TYPE_CLASS_TEXT);
        mRole.setVisibility (View.VISIBLE);
        mRoleLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mRole.setBackgroundResource (0);
        mRole.setInputType (InputType.TYPE_NULL);
        if (mRole.getText ().length () == 0)
        {
          mRole.setVisibility (View.GONE);
          mRoleLabel.setVisibility (View.GONE);
        }
      }

      mPhoneLabel = (TextView) PlatformUtils.findView (rootView, R.id.phonenumber_label);
      mPhone = (EditText) PlatformUtils.findView (rootView, R.id.phonenumber);
      // Phone and email are each taken from one nested child, TEL/NUMBER and EMAIL/USERID, and are
      // written back in the same form.
      mPhone.setText (x.child ("TEL").child ("NUMBER").text ());
      if (editable)
      {
        mPhone.setBackgroundResource (android.R.drawable.edit_text);
        mPhone.setInputType (InputType.TYPE_CLASS_TEXT);
        mPhone.setVisibility (View.VISIBLE);
        mPhoneLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mPhone.setBackgroundResource (0);
        mPhone.setInputType (InputType.TYPE_NULL);
        if (mPhone.getText ().length () == 0)
        {
          mPhone.setVisibility (View.GONE);
          mPhoneLabel.setVisibility (View.GONE);
        }
      }

      mEmailLabel = (TextView) PlatformUtils.findView (rootView, R.id.email_label);
      mEmail = (EditText) PlatformUtils.findView (rootView, R.id.email);
      mEmail.setText (x.child ("EMAIL").child ("USERID").text ());
      if (editable)
      { 
        mEmail.setBackgroundResource (android.R.drawable.edit_text);
        mEmail.setInputType (InputType.TYPE_CLASS_TEXT);
        mEmail.setVisibility (View.VISIBLE);
        mEmailLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mEmail.setBackgroundResource (0);
        mEmail.setInputType (InputType.TYPE_NULL);
        if (mEmail.getText ().length () == 0)
        {
          mEmail.setVisibility (View.GONE);
          mEmailLabel.setVisibility (View.GONE);
        }
      }

      mUrlLabel = (TextView) PlatformUtils.findView (rootView, R.id.url_label);
      mUrl = (EditText) PlatformUtils.findView (rootView, R.id.url);
      mUrl.setText (x.child ("URL").text ());
      if (editable)
      {
        mUrl.setBackgroundResource (android.R.drawable.edit_text);
        mUrl.setInputType (InputType.TYPE_CLASS_TEXT);
        mUrl.setVisibility (View.VISIBLE);
        mUrlLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mUrl.setBackgroundResource (0);
        mUrl.setInputType (InputType.TYPE_NULL);
        if (mUrl.getText ().length () == 0)
        {
          mUrl.setVisibility (View.GONE);
          mUrlLabel.setVisibility (View.GONE);
        }
      }

      mAboutLabel = (TextView) PlatformUtils.findView (rootView, R.id.about_label);
      mAbout = (EditText) PlatformUtils.findView (rootView, R.id.about);
      mAbout.setText (x.child ("DESC").text ());
      // Unlike the other fields, the description is disabled outright in read-only mode, and in
      // edit mode its input type is left as the layout sets it rather than forced to
      // TYPE_CLASS_TEXT.
      mAbout.setEnabled (editable);
      if (editable)
      {
        mAbout.setBackgroundResource (android.R.drawable.edit_text);
        mAbout.setVisibility (View.VISIBLE);
        mAboutLabel.setVisibility (View.VISIBLE);
      }
      else
      {
        mAbout.setBackgroundResource (0);
        mAbout.setInputType (InputType.TYPE_NULL);
        if (mAbout.getText ().length () == 0)
        {
          mAbout.setVisibility (View.GONE);
          mAboutLabel.setVisibility (View.GONE);
        }
      }

      // Loads the avatar now; later AVATAR_CHANGED events for the same jid reload it through
      // onEvent.
      updateAvatar ();

      // observe badge (256) and avatar (1024) updates
      Global.eventListener.addObserver (this, EventListener.UNREAD_MESSAGE_CHANGED | EventListener.AVATAR_CHANGED);
    } 
  } // onCreate

  @Override protected void onDestroy ()
  {
    super.onDestroy ();
    // Unregisters so Global.eventListener stops delivering events to this finished activity.
    Global.eventListener.removeObserver (this);
  } 

  @Override protected void onPause ()
  {
    super.onPause ();
    // Global.isAppVisible is cleared on pause and set again on resume, so it tracks whether this
    // activity is in the foreground.
    Global.isAppVisible = false;
  }

  @Override protected void onResume ()
  {
    super.onResume ();
    Global.isAppVisible = true;
  }

  @Override public boolean onCreateOptionsMenu (Menu menu)
  {
    // Repeats the empty-jid test from onCreate: only the editable own card gets the ok item.
    String jid = getIntent ().getExtras ().getString ("jid");
    if (jid.length () == 0) getMenuInflater ().inflate (R.menu.ok, menu);
    return super.onCreateOptionsMenu (menu);
  } 

  @Override public boolean onOptionsItemSelected (MenuItem item)
  {
    boolean res = true;
    switch (item.getItemId ())
    {
      case android.R.id.home:
        finish ();
      break;

      // The activity finishes right after the send task is started, without waiting for its
      // result.
      case R.id.ok:
        submitVcard ();
        finish ();
      break;

      default:
        res = super.onOptionsItemSelected (item);
      break;
    }
    return res;
  }

  /**
   * Builds the vcard-temp XML from the current field contents, escaping each value with
   * Utils.xmlEscape so typed characters such as < or & do not break the markup. Every element is
   * emitted even when its field is empty, so clearing a field sends an empty element for it.
   */
  public void submitVcard ()
  {
    String vcard = "";
    vcard += "<vCard xmlns='vcard-temp'>";

      vcard += "<FN>" + Utils.xmlEscape (mFullname.getText ().toString ()) + "</FN>";
      vcard += "<NICKNAME>" + Utils.xmlEscape (mNickname.getText ().toString ()) + "</NICKNAME>";
      vcard += "<BDAY>" + Utils.xmlEscape (mBirthday.getText ().toString ()) + "</BDAY>";
      vcard += "<ADR>";
        vcard += "<LOCALITY>" + Utils.xmlEscape (mCity.getText ().toString ()) + "</LOCALITY>";
        vcard += "<STREET>" + Utils.xmlEscape (mStreet.getText ().toString ()) + "</STREET>";
        vcard += "<EXTADD>" + Utils.xmlEscape (mApartment.getText ().toString ()) + "</EXTADD>";
        vcard += "<REGION>" + Utils.xmlEscape (mRegion.getText ().toString ()) + "</REGION>";
        vcard += "<PCODE>" + Utils.xmlEscape (mPostcode.getText ().toString ()) + "</PCODE>";
        vcard += "<CTRY>" + Utils.xmlEscape (mCountry.getText ().toString ()) + "</CTRY>";
      vcard += "</ADR>";
      vcard += "<ORG>";
        vcard += "<ORGNAME>" + Utils.xmlEscape (mOrganization.getText ().toString ()) + "</ORGNAME>";
        vcard += "<ORGUNIT>" + Utils.xmlEscape (mDepartment.getText ().toString ()) + "</ORGUNIT>";
      vcard += "</ORG>";
      vcard += "<TITLE>" + Utils.xmlEscape (mPosition.getText ().toString ()) + "</TITLE>";
      vcard += "<ROLE>" + Utils.xmlEscape (mRole.getText ().toString ()) + "</ROLE>";
      vcard += "<TEL><NUMBER>" + Utils.xmlEscape (mPhone.getText ().toString ()) + "</NUMBER></TEL>";
      vcard += "<EMAIL><USERID>" + Utils.xmlEscape (mEmail.getText ().toString ()) + "</USERID></EMAIL>";
      vcard += "<URL>" + Utils.xmlEscape (mUrl.getText ().toString ()) + "</URL>";
      vcard += "<DESC>" + Utils.xmlEscape (mAbout.getText ().toString ()) + "</DESC>";
    vcard += "</vCard>";

    // A final copy is needed so the anonymous task below can capture the finished string.
    final String vcardData = vcard;

    // sendVCardUpdate runs on a background thread, keeping the network call off the UI thread; no
    // onPostExecute is defined, so the Boolean result never reaches the activity.
    new AsyncTask<String, Void, Boolean> ()
    {
      @Override protected Boolean doInBackground (String... data)
      {
        return Global.xmpp.sendVCardUpdate (vcardData);
      } 
    }.execute ();
  } 

  @Override public void onEvent (int eventType, String param, Bundle data)
  {
    switch (eventType)
    {
      case EventListener.UNREAD_MESSAGE_CHANGED:
        MiscUtils.updateBadge (mBadge);
      break;

      case EventListener.AVATAR_CHANGED:
        // Only avatar events whose "jid" equals the jid extra as received cause a reload.
        if (data.getString ("jid").equals (mVcardJid)) updateAvatar ();
      break;
    }
  }

  public void updateAvatar ()
  {
    // Delegates loading and display of the large avatar to Global.avatars, keyed by the jid and
    // hash from the intent.
    Global.avatars.loadLargeBitmapToView (mAvatar, mVcardJid, mVcardAvatarHash, 0);    
  }

} // class
