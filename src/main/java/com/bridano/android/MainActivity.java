/*
 * Main screen, a two-page ViewPager where page 0 shows recent chats and page 1 shows contacts,
 * with a custom action bar title, a badge and a status banner that follow the page and global
 * events. onCreate registers the activity for unread-message and banner events, and onDestroy
 * removes it again. Shared state lives in Global fields: listeners, the visibility flag,
 * permission flags and the phone contact list. Preferences in "com.bridano.settings" hold
 * autosignin, the last selected page and three contact filters toggled from the title popup. On
 * Android 6.0 and later it asks for contacts and microphone permission, then loads phone contacts
 * in the background and merges them into the contact list.
 */
package com.bridano.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

//
// MainActivity
//
public class MainActivity extends FragmentActivity implements EventObserver
{
	// Defines
	protected final static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 0;

	// Defines
	private final static int REQUEST_CODE_PROFILE = 1;

	// UI stuff
	private Button mActionBarTitle;
	/**
	 * Shown and refreshed through MiscUtils.updateBadge on creation and on each unread-message
	 * event; tapping it opens page 0.
	 */
	private Button mBadge;
	/**
	 * Starts hidden; it is visible only while its text is non-empty.
	 */
	private TextView mBanner;
	private ViewPager mViewPager;
	private SectionsPagerAdapter mSectionsPagerAdapter;
	
	// Settings: Contacts filter on click
	private android.view.View.OnClickListener mContactsTitleOnClick = new android.view.View.OnClickListener()
	{
        // A new popup is built on every tap, each tick read from stored preferences; this listener
        // is attached to the title only while page 1 is selected (see updatePage).
        public void onClick( android.view.View v )
        {
        	SharedPreferences pref = getSharedPreferences( "com.bridano.settings", MODE_PRIVATE );
            PopupMenu popup = new PopupMenu( MainActivity.this, v );
            Menu menu = popup.getMenu();
            MenuItem item;
            item = menu.add( 0, R.id.show_phone_contacts, 0, "Show phone contacts" );
            item.setCheckable( true );
            item.setChecked( pref.getBoolean( "show_phone_contacts", false ));
            item = menu.add( 0, R.id.show_offline_contacts, 0, "Show offline contacts" );
            item.setCheckable( true );
            item.setChecked( pref.getBoolean( "show_offline_contacts", false ));
            item = menu.add( 0, R.id.sort_by_name, 0, "Sort by name" );
            item.setCheckable( true );
            item.setChecked( pref.getBoolean( "sort_by_name", false ));
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
            {
                public boolean onMenuItemClick( MenuItem item )
                {
                	SharedPreferences pref = getSharedPreferences( "com.bridano.settings", MODE_PRIVATE );
                	SharedPreferences.Editor ed = pref.edit();
                	// The item still carries its old state when clicked, so the stored value is
                	// its inverse: clicking a ticked "Sort by name" stores false.
                	boolean val = item.isChecked() ? false : true;
                    switch( item.getItemId() )
                    {
                    	// The two filter changes are broadcast as SETTINGS_CHANGED with the key as
                    	// param and the new value in args, while the sort order goes straight to
                    	// the contact listener.
                    	case R.id.show_phone_contacts:
                    		ed.putBoolean( "show_phone_contacts", val );
                    		ed.apply();
            				{
                                Bundle args = new Bundle();
                                args.putBoolean( "show_phone_contacts", val );
                                // Settings changed event
                    			Global.eventListener.sendEvent( EventListener.SETTINGS_CHANGED, "show_phone_contacts", args );
            				}
                    		break;
                    	case R.id.show_offline_contacts:
                    		ed.putBoolean( "show_offline_contacts", val );
                    		ed.apply();
            				{
                                Bundle args = new Bundle();
                                args.putBoolean( "show_offline_contacts", val );
                                // Settings changed event
                    			Global.eventListener.sendEvent( EventListener.SETTINGS_CHANGED, "show_offline_contacts", args );
            				}
                    		break;
                    	case R.id.sort_by_name:
                    		ed.putBoolean( "sort_by_name", val );
                    		ed.apply();
                    		Global.contactListener.setSortByName( val );
                    		break;
                    }
                    // Returning true marks every click as handled, including ids outside the
                    // switch.
                    return true;
                }
            });
            popup.show();
        }
    };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		Debug.log( "MainActivity::onCreate" );
		super.onCreate( savedInstanceState );

		// Setup runs only when MiscUtils.checkNormalStartAndFinish returns true; otherwise no
		// view, listener or observer is set up here.
		if( MiscUtils.checkNormalStartAndFinish( this ))
		{
			// Setting the content view
			View rootView = getLayoutInflater().inflate( R.layout.activity_main, null );
			setContentView( rootView );

			// App controls NOTIFICATION volume
			setVolumeControlStream( AudioManager.STREAM_NOTIFICATION );

			// Custom ActionBar
			ActionBar actionBar = getActionBar();
			// Showing only the custom view replaces the standard title and icon with the
			// actionbar_main layout.
			actionBar.setDisplayOptions( ActionBar.DISPLAY_SHOW_CUSTOM );
            View actionBarView = getLayoutInflater().inflate( R.layout.actionbar_main, null );
            actionBar.setCustomView( actionBarView );

			// Set status banner
			mBanner = (TextView)PlatformUtils.findView( rootView, R.id.banner );
			mBanner.setText( "" );
			mBanner.setVisibility( View.GONE );

			// Recent/Contacts links
			mActionBarTitle = (Button)PlatformUtils.findView( actionBarView, R.id.title );

			// Notifications link
			mBadge = (Button)PlatformUtils.findView( actionBarView, R.id.badge );
			mBadge.setOnClickListener(new View.OnClickListener() {
		        public void onClick( View v )
		        {
					// Switching to page 0 goes through onPageSelected, so the title changes and
					// notifications are cleared.
					mViewPager.setCurrentItem( 0 );
		        }
		    });
			MiscUtils.updateBadge( mBadge );

			// Create the adapter that will return a fragment for each of the primary sections of the activity.
			mSectionsPagerAdapter = new SectionsPagerAdapter( getSupportFragmentManager() );
			// Set up the ViewPager with the sections adapter.
			mViewPager = (ViewPager)findViewById( R.id.pager );
			mViewPager.setAdapter( mSectionsPagerAdapter );
			// Every page change runs updatePage, keeping the title, its click behaviour, the
			// show_recent_chats preference and notifications in line with the visible page.
			mViewPager.setOnPageChangeListener( new ViewPager.SimpleOnPageChangeListener()
			{
				public void onPageSelected( int position )
				{
					updatePage( position );
				}
			});

			// Setting active page to [Contacts] (or to [Recent Chats] if requested)
			if( (getIntent().getExtras() == null) || (getIntent().getExtras().getBoolean( "show_recent_chats" ) == false) )
			{
				mViewPager.setCurrentItem( 1 );
				updatePage( 1 );
			}
			else
			{
				mViewPager.setCurrentItem( 0 );
				updatePage( 0 );
			}
			
			// Settings
	        SharedPreferences pref = getSharedPreferences( "com.bridano.settings", MODE_PRIVATE );
        	SharedPreferences.Editor ed = pref.edit();
        	// Written true on every normal start and reset to false only by signout.
        	ed.putBoolean( "autosignin", true );
        	ed.apply();

			// Add Observer for notification (256) and banner (512) events
        	Global.eventListener.addObserver( this, EventListener.UNREAD_MESSAGE_CHANGED | EventListener.BANNER_CHANGED );

        	// Android 6.0
			checkAppPermissions();

			// Phone contacts
			loadPhones();
		}
	}

	@Override
	protected void onDestroy()
	{
		Debug.log( "MainActivity::onDestroy" );
		super.onDestroy();

		// Remove Observer
		Global.eventListener.removeObserver( this );
	}

	@Override
	protected void onPause()
	{
		Debug.log( "MainActivity::onPause" );
		super.onPause();
		// isAppVisible is true only between onResume and onPause of this activity.
		Global.isAppVisible = false;
	}

	@Override
	protected void onResume()
	{
		Debug.log( "MainActivity::onResume" );
		super.onResume();
		Global.isAppVisible = true;

		// Clear notifications only if Recent Chats tab is selected
        if( mViewPager.getCurrentItem() == 0 )
			Global.notificationListener.clear();
	}

	@Override
	public boolean onCreateOptionsMenu( Menu menu )
	{
		// Inflate the menu; this adds items to the action bar if it is present
		getMenuInflater().inflate( R.menu.main, menu );
		return true;
	}

	@Override
	public boolean onOptionsItemSelected( MenuItem item)
	{
		Debug.log( "MainActivity::onOptionsItemSelected item=" + item );

		// returns for extended information about the list item that was long-clicked
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();

		switch( item.getItemId() )
		{
			case R.id.action_status:
			{
				Intent	intent = new Intent( this, ProfileActivity.class );
				startActivityForResult( intent, REQUEST_CODE_PROFILE );
				break;
			}
			case R.id.menu_chats:
				mViewPager.setCurrentItem( 0 );
				break;
			case R.id.join_room:
			{
				Intent	intent = new Intent( this, RoomListActivity.class );
				startActivity( intent );
				break;
			}
			case R.id.action_dialpad:
			{
				Intent	intent = new Intent( this, DialpadActivity.class );
				startActivity( intent );
				break;
			}
			case R.id.credits_and_services:
			{
				Intent	intent = new Intent( this, DiscoItemsActivity.class );
				intent.putExtra( "title", "Credits & services" );
				intent.putExtra( "credits_and_services", true );
				startActivity( intent );
				break;
			}
			case R.id.service_discovery:
			{
				Intent	intent = new Intent( this, DiscoItemsActivity.class );
				intent.putExtra( "title", "Service discovery" );
				intent.putExtra( "disco_servers", true );
				startActivity( intent );
				break;
			}
			case R.id.menu_settings:
			{
				Intent	intent = new Intent( this, SettingsActivity.class );
				startActivity( intent );
				break;
			}
			case R.id.menu_sign_out:
				signout();
				break;
			case R.id.menu_contacts:
				mViewPager.setCurrentItem( 1 );
				break;
			default:
				// Unknown ids go to the superclass; every id handled above returns true.
				return super.onOptionsItemSelected( item );
		}
		return true;
	}

	@Override
	public void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		Debug.log( "MainActivity::onActivityResult requestCode=" + requestCode + ", resultCode=" + resultCode );

		// Cancelled or failed results are ignored for every request code.
		if( resultCode != RESULT_OK )
			return;

		switch( requestCode )
		{
			case REQUEST_CODE_PROFILE:
				// ProfileActivity can ask for sign-out by returning the sign-out menu id as the
				// "cmd" extra.
				if( data.getExtras().getInt( "cmd" ) == R.id.menu_sign_out )
					signout();
				break;
			default:
				super.onActivityResult( requestCode, resultCode, data );
				break;
		}
	}

	public void signout()
	{
		// Stop the service for good
		Intent intent = new Intent( this, BridanoService.class );
		// Sign-out stops the service, clears autosignin and then replaces this screen with
		// SigninActivity; finish() keeps the back key from returning here.
		stopService( intent );

		// Settings
        SharedPreferences pref = getSharedPreferences( "com.bridano.settings", MODE_PRIVATE );
    	SharedPreferences.Editor ed = pref.edit();
    	ed.putBoolean( "autosignin", false );
    	ed.apply();

    	// Back to SignIn screen
		startActivity( new Intent( this, SigninActivity.class ) );
		finish();
	}

	@Override
	public void onEvent( int event, String param, Bundle args )
	{
		// Only the two registered event bits are handled; any other value is ignored.
		switch( event )
		{
			case EventListener.UNREAD_MESSAGE_CHANGED:
				// Notifications changed
				MiscUtils.updateBadge( mBadge );
				break;
			case EventListener.BANNER_CHANGED:
				// Update status banner
				mBanner.setText( param );
				// An empty param hides the banner; any text shows it.
				mBanner.setVisibility( mBanner.length() > 0 ? View.VISIBLE : View.GONE );
				break;
		}
	}

	public void updatePage( int position )
	{
		// Positions other than 0 and 1 change nothing.
		switch( position )
		{
			case 0:
			{
	        	mActionBarTitle.setText( "Recent" );
	        	mActionBarTitle.setOnClickListener( null );
	        	mActionBarTitle.setBackgroundResource( 0 );
		        // The soft keyboard is hidden only when some view holds focus, since its window
		        // token is needed.
		        View v = getCurrentFocus();
		        if( v != null )
		        {
		            InputMethodManager imm = (InputMethodManager)getSystemService( INPUT_METHOD_SERVICE );
		            imm.hideSoftInputFromWindow( v.getWindowToken(), 0 );
		        }
		        SharedPreferences pref = getSharedPreferences( "com.bridano.settings", MODE_PRIVATE );
		    	SharedPreferences.Editor ed = pref.edit();
		    	ed.putBoolean( "show_recent_chats", true );
		    	ed.apply();
				// Opening Recent clears notifications, matching the check in onResume.
				Global.notificationListener.clear();
				break;
			}
			case 1:
			{
	        	mActionBarTitle.setText( "Contacts" );
	        	mActionBarTitle.setOnClickListener( mContactsTitleOnClick );
	        	mActionBarTitle.setBackgroundResource( R.drawable.actionbar_spinner_selector );
		        SharedPreferences pref = getSharedPreferences( "com.bridano.settings", MODE_PRIVATE );
		    	SharedPreferences.Editor ed = pref.edit();
		    	ed.putBoolean( "show_recent_chats", false );
		    	ed.apply();
				break;
			}
		}
	}


	@Override
	public void onSaveInstanceState( Bundle outState )
	{
		super.onSaveInstanceState( outState );	
		// Banner text survives recreation; onRestoreInstanceState recomputes visibility with the
		// same rule as onEvent.
		outState.putString( "banner", mBanner.getText().toString() );
	}

	@Override
	public void onRestoreInstanceState( Bundle savedInstanceState )
	{
		super.onRestoreInstanceState( savedInstanceState );	
		mBanner.setText( savedInstanceState.getString( "banner" ) );
		mBanner.setVisibility( mBanner.length() > 0 ? View.VISIBLE : View.GONE );
	}

	//
	// New Android 6.0 permissions support
	//

	@SuppressLint("NewApi")
	public void checkAppPermissions()
	{
		// Before Android 6.0 this returns without setting either permission flag.
		if( Build.VERSION.SDK_INT < Build.VERSION_CODES.M )
			return;

		List<String> ask_perm = new ArrayList<String>();
		List<String> descr = new ArrayList<String>();

		// Each flag is set true first and lowered only when the check fails, so both reflect the
		// current grant state.
		Global.permission_contacts = true;
		if( checkSelfPermission( Manifest.permission.READ_CONTACTS ) != PackageManager.PERMISSION_GRANTED )
		{
			Global.permission_contacts = false;
			ask_perm.add( Manifest.permission.READ_CONTACTS );
			descr.add( "Read contacts" );
		}

		Global.permission_microphone = true;
		if( checkSelfPermission( Manifest.permission.RECORD_AUDIO ) != PackageManager.PERMISSION_GRANTED )
		{
			Global.permission_microphone = false;
			ask_perm.add( Manifest.permission.RECORD_AUDIO );
			descr.add( "Microphone" );
		}

		// The dialog appears only when at least one permission is missing; it has just an OK
		// button, and OK requests only the missing ones, in check order.
		if( ask_perm.size() > 0 )
		{
			String message = "Bridano uses microphone and contacts to making voice calls. Please enable permissions in device settings.";
			
			DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					requestPermissions( ask_perm.toArray( new String[ask_perm.size()] ), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS );
				}
			};

			new AlertDialog.Builder( this )
				.setMessage( message )
				.setPositiveButton( "OK", okListener )
				.create()
				.show();
		}
	}

	 @Override
	 @SuppressLint("NewApi")
	 public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
	 {
		 switch( requestCode )
		 {
		 	case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
			 	// Results come as parallel arrays matched by name, not by position. A contacts
			 	// grant starts loadPhones at once; a denial leaves its flag false.
			 	for( int i = 0; i < permissions.length; i ++ )
			 	{
					if( permissions[i].equals( Manifest.permission.READ_CONTACTS ))
					{
						if( grantResults[i] == PackageManager.PERMISSION_GRANTED )
						{
							Global.permission_contacts = true;
							loadPhones();
						}
					}
					else if( permissions[i].equals( Manifest.permission.RECORD_AUDIO ))
					{
						if( grantResults[i] == PackageManager.PERMISSION_GRANTED )
							Global.permission_microphone = true;
					}
			 	}
			 	break;
	    }
	 }

	//
	// Phone contacts
	//

	public void loadPhones()
	{
		// Loads only while phonesList is empty and no load runs, so a later call after contacts
		// are present, or from a recreated screen during the load, does nothing.
		if( Global.permission_contacts && (Global.phonesList.size() <= 0) && !Global.phonesLoading )
		{
			Global.phonesLoading = true;
	    	// doInBackground fills Global.phonesList off the UI thread; onPostExecute runs on the
	    	// UI thread, clears the loading flag and merges the list.
	    	new AsyncTask<String, Void, Boolean>()
			{
				@Override
				protected Boolean doInBackground( String... data )
				{
			    	loadPhoneContacts( Global.phonesList );
					return true;
				}

				@Override
				protected void onPostExecute( Boolean rc )
				{
					Global.phonesLoading = false;
			    	// A phone entry is skipped when a contact with the same jid exists, so a
			    	// number already known as a contact is added only once.
			    	for( Contact c : Global.phonesList )
			    	{
			    		// Avoid duplicates by JID
			    		if( Global.contactListener.getContact( c.jid ) == null )
			    			Global.contactListener.addContact( c );
			    	}
				}
			}.execute();
		}
	}

	/**
	 * Reads every phone row and appends one Contact per row that has both a display name and a
	 * normalized number, so a person with two numbers yields two entries.
	 */
	public void loadPhoneContacts( List<Contact> list )
	{
		System.out.println( "XXXXXXXXX:loadPhoneContacts" );

		try
		{
			ContentResolver cr = getContentResolver();
			// A null projection returns all columns; the three needed indexes are looked up once
			// before the loop.
			Cursor cur = cr.query( CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			int nameColumn = cur.getColumnIndex( CommonDataKinds.Phone.DISPLAY_NAME );
			int phoneNumberColumn = cur.getColumnIndex( CommonDataKinds.Phone.NORMALIZED_NUMBER );
			int phoneTypeColumn = cur.getColumnIndex( CommonDataKinds.Phone.TYPE );

			while( cur.moveToNext() )
			{
				String name = cur.getString( nameColumn );
				String phoneNumber = cur.getString( phoneNumberColumn );
				// Custom phone types get an empty label here, and a null label is turned into ""
				// below.
				String type = (String)CommonDataKinds.Phone.getTypeLabel( getResources(), cur.getInt( phoneTypeColumn ), "" );

				if( (name == null) || (name.length() == 0) ||
					(phoneNumber == null) || (phoneNumber.length() == 0) )
					continue;

				Contact c = new Contact();
				// The jid is the number plus a fixed domain, and fulljid adds a fixed resource to
				// it.
				c.jid = phoneNumber + "@" + "gateway.example";
				c.fulljid = c.jid + "/" + "TelnoBex";
				c.name = name;
				if( type == null )
					type = "";
				c.status = 1;
				// Shows the number and its type, e.g. "+100 (Mobile)".
				c.statusText = phoneNumber + " (" + type + ")"; 
				c.type = 8;
				c.voice = true;
				c.subscription = 3;
				list.add( c );
			}
			// The cursor is closed only when the loop ends without an exception.
			cur.close();
		}
		catch( Throwable e )
		{
            // Any failure is logged and swallowed; contacts added before it stay in the list.
            Debug.log( "MainActivity::loadPhoneContacts ::ERROR e=" + e.toString() + ", msg=" + e.getMessage() );
		}
	}
}
