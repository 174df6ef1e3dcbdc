/*
 * Builds the user's own profile screen: the account JID, a status spinner and status text, the
 * avatar, a balance button, and buttons that request the vCard or a password change. User actions
 * start background XMPP sends through Global.xmpp, and the results come back as events to onEvent,
 * which dismisses the "DLG_WAIT" dialog and opens the next activity or an alert. Boolean intent
 * extras ("vcard_request", "change_password") mark which request is pending, so replies are
 * handled only while their flag is set; cancelling the wait dialog clears both flags. Avatar
 * changes flow from gallery, camera or removal through setAvatarWithBitmap into setAvatarWithData,
 * which rewrites the stored vCard and publishes it.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bridano.misc.Base64;
import com.bridano.misc.FastXml;
import com.bridano.misc.FastXmlData;
import com.bridano.misc.SHA1;
import com.bridano.misc.Utils;
import com.bridano.xmpp.FastXmpp;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ProfileActivity extends Activity
implements EventObserver, DialogObserver {
	/**
	 * Request codes passed to startActivityForResult so that onActivityResult can tell the
	 * gallery, camera and change-password results apart.
	 */
	private static final int REQUEST_CODE_SELECT_PICTURE = 1;
	private static final int REQUEST_CODE_IMAGE_CAPTURE = 2;
	private static final int REQUEST_CODE_CHANGE_PASSWORD_FORM = 3;

	private EditText mJid;
	private EditText mStatusText;
	private ImageView mAvatar;
	private Spinner mStatus;
	private Button mBadge;
	private Button mBalance;
	private TextView mBalanceLabel;
	private Button mVcard;
	private Button mChangePassword;
	/**
	 * True between onResume and onPause; onEvent checks it before calling dismiss() on the wait
	 * dialog in the vCard branches.
	 */
	private boolean mIsResumed;
		
	/**
	 * Spinner values in display order; update() maps the current status to a spinner position by
	 * its index in this array.
	 */
	private final Integer[] mStatusList = { 1, 2, 3 };
	private StatusListAdapter mStatusAdapter;

    /**
     * Wires every view and listener, fills the views once through update(), and only then
     * registers for events and dialog callbacks. When MiscUtils.checkNormalStartAndFinish returns
     * false, it returns before any view, listener or observer is set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        if (!MiscUtils.checkNormalStartAndFinish(this)) {
        	return;
        }

    	View rootView = getLayoutInflater().inflate(R.layout.profile, null);
        setContentView(rootView);
        setVolumeControlStream(AudioManager.STREAM_RING);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        View actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
        actionBar.setCustomView(actionBarView);
        ((TextView)PlatformUtils.findView(actionBarView, R.id.title)).setText("Status");
        ImageView icon = (ImageView)PlatformUtils.findView(actionBarView, R.id.icon);
        icon.setImageDrawable(null);
        ImageButton back = (ImageButton)PlatformUtils.findView(actionBarView, android.R.id.home);
        back.setOnClickListener(MiscUtils.backClick(this));
        mBadge = (Button)PlatformUtils.findView(actionBarView, R.id.badge);
        mBadge.setOnClickListener(MiscUtils.badgeClick(this));
        MiscUtils.updateBadge(mBadge);

        mJid = (EditText)PlatformUtils.findView(rootView, R.id.jid);
        mStatusText = (EditText)PlatformUtils.findView(rootView, R.id.status_text);
        mStatus = (Spinner)PlatformUtils.findView(rootView, R.id.status);
        mBalance = (Button)PlatformUtils.findView(rootView, R.id.balance);
        mBalanceLabel = (TextView)PlatformUtils.findView(rootView, R.id.balance);
        mVcard = (Button)PlatformUtils.findView(rootView, R.id.vcard);
        mAvatar = (ImageView)PlatformUtils.findView(rootView, R.id.avatar);
        
        // The JID field shows the connected account's bare JID, which later code also compares
        // against to recognise the user's own vCard and avatar events.
        mJid.setText(Global.xmpp.jid());
        
		mChangePassword = (Button)PlatformUtils.findView(rootView, R.id.change_password);
		mChangePassword.setText(Html.fromHtml("<u><b>change password</b></u>"));
        
        // On any editor action the text is sent only if it differs from the current status text.
        // The current status value is kept, the keyboard is hidden, and the text is saved under
        // "status_text" in the settings preferences. The listener returns true either way, so the
        // action is always consumed.
        mStatusText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String statusText = mStatusText.getText().toString();
                if (!statusText.equals(Global.xmpp.getStatusText())) {
                	int status = Global.xmpp.getStatus();
                	sendStatus(status, statusText);
                	mStatusText.clearFocus();
                	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                	imm.hideSoftInputFromWindow(mStatusText.getWindowToken(), 0);
                    SharedPreferences pref = getSharedPreferences("com.bridano.settings", MODE_PRIVATE);
                	SharedPreferences.Editor editor = pref.edit();
                	editor.putString("status_text", statusText);
                	editor.apply();
                }
				return true;
			}
        });
        
        // The adapter gets its own mutable list copied from mStatusList, so positions in the
        // adapter match indexes in the array.
        mStatusAdapter = new StatusListAdapter(new ArrayList<Integer>(Arrays.asList(mStatusList)), this);
        mStatus.setAdapter(mStatusAdapter);
        // The guard compares the chosen value with the current status. Selections that match it,
        // such as the one update() makes through setSelection, send nothing. A real change keeps
        // the current status text and also records the value in Global.initialStatus.
        mStatus.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				Integer status = mStatusAdapter.getItem(pos);
				if (status != Global.xmpp.getStatus()) {				
					String statusText = Global.xmpp.getStatusText();
                	sendStatus(status, statusText);
					Global.initialStatus = status;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
        });
        
        mBalance.setOnClickListener(MiscUtils.balanceClick(this));
        
        // Shows the wait dialog and sets "vcard_request" before the request is sent in the
        // background. The reply then arrives as an XMPP_VCARD or XMPP_VCARD_FAILED event and is
        // only acted on while this flag is set.
        mVcard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WaitDialogFragment.newInstance("Requesting VCARD", "")
					.show(ProfileActivity.this, getFragmentManager(), "DLG_WAIT");
				getIntent().putExtra("vcard_request", true);
				new AsyncTask<String, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(String... args) {
		            	return Global.xmpp.sendVCardRequest();
		            }
				}.execute();
			}
        });

        // Starts the change-password flow. It sets the "change_password" flag, shows a cancellable
        // wait dialog, and asks the server of the JID's domain for its registration form. That
        // form returns as XMPP_REGISTER_FORM.
        mChangePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Debug.log("Change password click");
				getIntent().putExtra("change_password", true);
				WaitDialogFragment.newInstance("Requesting data...", "Cancel")
					.show(ProfileActivity.this, getFragmentManager(), "DLG_WAIT");
				new AsyncTask<String, Void, Boolean>() {
					@Override
					protected Boolean doInBackground(String... args) {
						return Global.xmpp.sendRegisterRequest(Utils.getDomain(Global.xmpp.jid()));
		            }
				}.execute();
			}
		});
        
        // Registering the avatar for a context menu alone would need a long press; the click
        // listener below opens the same menu on a plain tap.
        registerForContextMenu(mAvatar);
        mAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	            openContextMenu(v);
			}
        });
        
        mStatusText.requestFocus();
                
        update();
        
        // The event mask is a bitwise OR of the four event kinds that onEvent handles. It is
        // registered after update() so the views are already filled when events start arriving.
        Global.eventListener.addObserver(this, EventListener.XMPP | EventListener.TELNOBEX_MESSAGE | EventListener.UNREAD_MESSAGE_CHANGED | EventListener.AVATAR_CHANGED);
        Global.dialogListener.addObserver(this);
    }
    
    /**
     * Removes both observers registered at the end of onCreate so the global listeners stop
     * calling into a destroyed activity.
     */
    @Override
    public void onDestroy() {
    	super.onDestroy();
        Global.eventListener.removeObserver(this);
        Global.dialogListener.removeObserver(this);
    }

    /**
     * Global.isAppVisible and mIsResumed are cleared here and set again in onResume, so both track
     * whether this screen is in the foreground.
     */
    @Override
    protected void onPause() {
    	super.onPause();
		Global.isAppVisible = false;
		mIsResumed = false;
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	Global.isAppVisible = true;
    	mIsResumed = true;
    }

	/**
	 * Dispatches global events. AVATAR_CHANGED refreshes only for the user's own JID,
	 * TELNOBEX_MESSAGE refreshes only for "MYPAGE", and unread changes only update the badge. The
	 * XMPP case handles the replies to the vCard and change-password requests started by the
	 * buttons.
	 */
	@Override
	public void onEvent(int event, String param, Bundle args) {
        switch (event) {
        case EventListener.AVATAR_CHANGED:
            if (args.getString("jid").equals(Global.xmpp.jid())) {
                update();
            }
            break;
        case EventListener.TELNOBEX_MESSAGE:
        	if (param.equals("MYPAGE")) {
                update();
            }
			break;
        case EventListener.UNREAD_MESSAGE_CHANGED:
        	MiscUtils.updateBadge(mBadge);
        	break;
        case EventListener.XMPP:
        	// A vCard reply counts as the user's own when the trimmed sender JID is empty or
        	// equals the account JID. Only then is the flag cleared and the vCard opened in
        	// VcardActivity with empty jid and hash extras.
        	if (param.equals("XMPP_VCARD")) {
        		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("vcard_request")) {
        			String fjid = args.getString("fjid");
        			String vcard = args.getString("vcard");
        			String jid = FastXmpp.trimJid(fjid);
        			boolean myvcard = (jid.length() == 0 || jid.equals(Global.xmpp.jid()));
        			if (myvcard) {
            			getIntent().putExtra("vcard_request", false);
	        			// dismiss() is only called while resumed, since a fragment dismissed after
	        			// its state is saved makes the platform throw; the register branches below
	        			// use dismissAllowingStateLoss instead and skip this check.
	        			if (mIsResumed) {
	        				DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_WAIT");
	                		if (dlg != null) {
	                			dlg.dismiss();
	                		}
	        			}
        				Intent intent = new Intent(this, VcardActivity.class);
        				intent.putExtra("jid", "");
        				intent.putExtra("hash", "");
        				intent.putExtra("vcard", vcard);
        				startActivity(intent);
        			}
        		}
        	} else if (param.equals("XMPP_VCARD_FAILED")) {
        		if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("vcard_request")) {
        			String fjid = args.getString("fjid");
        			String error = args.getString("error");
        			String jid = FastXmpp.trimJid(fjid);
        			boolean myvcard = (jid.length() == 0 || jid.equals(Global.xmpp.jid()));
        			if (myvcard) {
            			getIntent().putExtra("vcard_request", false);
	        			if (mIsResumed) {
	        				DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_WAIT");
	                		if (dlg != null) {
	                			dlg.dismiss();
	                		}
	            			AlertDialogFragment.newInstance("Error", BridanoService.getErrorMessage(fjid, new FastXmlData(error)), "", "Cancel")
	                			.show(this, getFragmentManager(), "DLG_ALERT");
	        			}
        			}
        		}
        	} else if (param.equals("XMPP_REGISTER_FORM")) {
            	if (getIntent().getBooleanExtra("change_password", false)) {
            		getIntent().putExtra("change_password", false);
            		DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_WAIT");
            		if (dlg != null) {
            			dlg.dismissAllowingStateLoss();
            		}
                	String fjid = args.getString("fjid");
                	String data = args.getString("form");
                	Intent intent = new Intent(this, RegisterDataFormActivity.class);
					intent.putExtra("_title", "Change password");
					intent.putExtra("_fjid", fjid);
					intent.putExtra("_data", data);
					intent.putExtra("change_password", true);
					startActivityForResult(intent, REQUEST_CODE_CHANGE_PASSWORD_FORM);
            	}
        	} else if (param.equals("XMPP_REGISTER_FORM_ERROR") || param.equals("XMPP_REGISTER_SUBMIT_ERROR")) {
            	if (getIntent().getBooleanExtra("change_password", false)) {
            		getIntent().putExtra("change_password", false);
            		DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_WAIT");
            		if (dlg != null) {
            			dlg.dismissAllowingStateLoss();
            		}
            		String error = args.getString("error");
            		String fjid = args.getString("fjid");
            		AlertDialogFragment.newInstance("Error", BridanoService.getErrorMessage(fjid, new FastXml(error)), "", "Cancel")
            			.show(this, getFragmentManager(), "DLG_ALERT");
            	}
        	} else if (param.equals("XMPP_REGISTER_SUBMIT_OK")) {
            	if (getIntent().getBooleanExtra("change_password", false)) {
            		getIntent().putExtra("change_password", false);
            		DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_WAIT");
            		if (dlg != null) {
            			dlg.dismissAllowingStateLoss();
            		}
            		String new_password = getIntent().getStringExtra("change_password_new_password");
            		if (new_password.length() > 0) {
                        SharedPreferences pref = getSharedPreferences("com.bridano.settings", MODE_PRIVATE);
                    	SharedPreferences.Editor editor = pref.edit();
                    	editor.putString("password", new_password);
                    	editor.apply();
            		}
            		getIntent().putExtra("change_password_new_password", "");
            		AlertDialogFragment.newInstance("Success", "Password has been changed", "OK", "")
            			.show(this, getFragmentManager(), "DLG_ALERT");
            	}
        	}
        	break;
        }
    }

    /**
     * Refreshes every view from global state. It loads the large avatar for the current avatar
     * hash, with R.drawable.avatar as the fallback, and resets the status text. It selects the
     * spinner position whose value matches the status: status 2 selects position 1, and a status
     * not in the list falls back to position 0.
     */
    public void update() {
        Debug.log("ProfileActivity::update");
        
        Global.avatars.loadLargeBitmapToView(mAvatar, Global.xmpp.jid(), Global.xmpp.getAvatarHash(), R.drawable.avatar);

        String statusText = Global.xmpp.getStatusText();
        mStatusText.setText(statusText);
        
        int statusPos = 0;
        int status = Global.xmpp.getStatus();
        for (int i = 0; i < mStatusList.length; i++) {
        	if (status == mStatusList[i]) {
        		statusPos = i;
        		break;
        	}
        }
        mStatus.setSelection(statusPos);
        
        // The balance button stays hidden while telnobex_timestamp is 0. The sign goes before
        // the dollar sign: -3.5 shows "-$3.50" and 3.5 shows "$3.50".
        mBalance.setVisibility(Global.telnobex_timestamp == 0 ? View.GONE : View.VISIBLE);
        // Math.abs removes the sign from the number so the minus can be placed before the dollar
        // sign, as described above.
        String balance = (Global.telnobex_balance < 0 ? "-$" : "$") 
        	+ String.format("%.2f", Math.abs(Global.telnobex_balance));
        mBalance.setText(Html.fromHtml(balance + "&nbsp;&nbsp;<u><b>Buy credits</b></u>"));
    }

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String tag) {
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog, String tag) {
	}

	/**
	 * Cancelling the wait dialog clears both pending-request flags, so a late vCard or register
	 * reply is then ignored by onEvent.
	 */
	@Override
	public void onDialogCancel(DialogFragment dialog, String tag) {
        if (tag.equals("DLG_WAIT")) {
        	getIntent().putExtra("change_password", false);
        	getIntent().putExtra("vcard_request", false);
        } 
	}

	/**
	 * The class name is the name this activity gives itself as a dialog observer.
	 */
	@Override
	public String onDialogGetObserverName() {
		return this.getClass().getName();
	}

	@Override
	public void onDialogListItemClick(DialogFragment dialog, String tag, int which) {
	}
    
    /**
     * Only the avatar view gets a menu. Its three choices are handled in onContextItemSelected by
     * their item ids.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        if (v.equals(mAvatar)) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
            menu.setHeaderTitle("Change avatar");
            menu.add(0, R.id.select_from_gallery, 0, "Select from gallery");
            menu.add(0, R.id.take_photo, 0, "Take a photo");
            menu.add(0, R.id.remove_avatar, 0, "Remove avatar");
        }
    }
    
    /**
     * Gallery and camera start activities whose results arrive in onActivityResult. Removal calls
     * setAvatarWithBitmap(null), which publishes a vCard without a photo.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean handled = true;
        Debug.log("ProfileActivity::onContextItemSelected item=" + item.toString());
        AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
        switch (item.getItemId()) {
        case R.id.select_from_gallery:
			{
				Intent intent = new Intent();
	            intent.setType("image/*");
	            intent.setAction(Intent.ACTION_GET_CONTENT);
	            startActivityForResult(
	            	Intent.createChooser(intent, "Select Picture"), 
	            	REQUEST_CODE_SELECT_PICTURE);
			}
        	break;
        case R.id.take_photo:
			{
				Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
			}
        	break;
        case R.id.remove_avatar:
        	setAvatarWithBitmap(null);
        	break;
        default:
        	handled = super.onContextItemSelected(item);
        }
		return handled;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profile, menu);
        return true;
    }
    
	/**
	 * The home item just finishes. Sign out returns RESULT_OK with a "cmd" extra holding the
	 * sign-out menu id to the calling activity, then finishes.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean handled = true;
    	AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
        	break;
        case R.id.menu_sign_out:
        	{
            	Intent intent = new Intent();
            	intent.putExtra("cmd", R.id.menu_sign_out);
            	setResult(Activity.RESULT_OK, intent);
        	}
        	finish();
        	break;
        default:
        	handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}

    /**
     * Only RESULT_OK results are handled; a cancelled picker, camera or form does nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case REQUEST_CODE_SELECT_PICTURE:
            	// The chosen content URI is resolved to a file path through the MediaStore DATA
            	// column of the first row. The decoding then reads from that path.
            	final Uri selectedUri = data.getData();
                if (selectedUri != null) {
                    String[] projection = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(selectedUri, projection, 
                    		null, null, null);
                    cursor.moveToFirst();
                    final String path = cursor.getString(0);                    
                    cursor.close();
                    Debug.log("ProfileActivity.onActivityResult REQUEST_CODE_SELECT_PICTURE path=" + path);
                    new AsyncTask<String, Void, Bitmap>() {
						@Override
						protected Bitmap doInBackground(String... args) {
	                    	Bitmap bitmap = null;
                        	int targetW = 200;
                        	int targetH = 200;
                        	BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(path, options );
                            int photoW = options.outWidth;
                            int photoH = options.outHeight;
                            if (photoW != 0 && photoH != 0) {
                                options.inJustDecodeBounds = false;
                                options.inSampleSize = PlatformUtils.calculateInSampleSize(photoW, photoH, targetW, targetH);
                                bitmap = BitmapFactory.decodeFile(path, options);
                                if (bitmap != null) {
	                                // A failure to read EXIF is swallowed and treated as normal
	                                // orientation. Only the three pure rotations are applied; any
	                                // other orientation value leaves the angle at 0.
	                                ExifInterface exif = null;
	                                try {
	                                	exif = new ExifInterface(path);
	                                } catch (Throwable e) {
	                                }
                                    int ori = exif == null ? ExifInterface.ORIENTATION_NORMAL : exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                                    int angle = 0;
                                    switch (ori) {
                                    case ExifInterface.ORIENTATION_NORMAL : break;
                                    case ExifInterface.ORIENTATION_ROTATE_90: angle = 90; break;
                                    case ExifInterface.ORIENTATION_ROTATE_180: angle = 180; break;
                                    case ExifInterface.ORIENTATION_ROTATE_270: angle = 270; break;
                                    }
                                    if (angle != 0) {
                                    	Matrix mat = new Matrix();
                                    	mat.preRotate(angle);
                                    	bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, false);
                                    }
                                }
                                Debug.log("ProfileActivity.onActivityResult ::doInBackground::1 inSampleSize="
                                	+options.inSampleSize+", photoW="+photoW+", photoH="+photoH+", targetW="+targetW+", targetH="+targetH);
                            }
	                        return bitmap;
						}
						
						@Override
						protected void onPostExecute(Bitmap bitmap) {
                            if (bitmap != null) {
                            	setAvatarWithBitmap(bitmap);
                            }
						}
                    }
                    .execute();
                }
            	break;
            case REQUEST_CODE_IMAGE_CAPTURE:
                // Without an output URI the camera returns a small thumbnail bitmap in the "data"
                // extra, and that thumbnail becomes the avatar.
                Bitmap bitmap = (Bitmap)data.getExtras().get("data");
                setAvatarWithBitmap(bitmap);
            	break;
            // The filled form has come back from RegisterDataFormActivity. The flag and wait
            // dialog are set again, and the new password is held in the intent until
            // XMPP_REGISTER_SUBMIT_OK saves it. The form is then submitted in the background to
            // the JID it came from.
            case REQUEST_CODE_CHANGE_PASSWORD_FORM:
        		getIntent().putExtra("change_password", true);
        		WaitDialogFragment.newInstance("Requesting data...", "Cancel")
        			.show(this, getFragmentManager(), "DLG_WAIT");
            	final String form = data.getExtras().getString("_data");
            	final String fjid = data.getExtras().getString("_fjid");
            	getIntent().putExtra("change_password_new_password", data.getExtras().getString("password"));
                Debug.log("!!!!!! ProfileActivity::onActivityResult REQUEST_CODE_CHANGE_PASSWORD_FORM fjid="+fjid);
				new AsyncTask<String, Void, Void>() {
	                 @Override
	                 protected Void doInBackground(String... args) {
	                 	Global.xmpp.sendRegisterSubmit(fjid, form);
	                 	return null;
	                 }
				}.execute();
            	break;
            }
        }
    }

    /**
     * Scales and centre-crops a bitmap to a square target, 200x200 or 128x128 when the stored
     * account or JID domain matches the checks below. It encodes the result as JPEG at quality 90
     * and passes the bytes to setAvatarWithData. A null bitmap, or a failed compress, passes null
     * and so removes the avatar.
     */
    public void setAvatarWithBitmap(Bitmap bitmap) {
    	if (bitmap != null) {
	        int w = bitmap.getWidth();
	        int h = bitmap.getHeight();
        	
	        int targetW = 200;
	        int targetH = 200;
	        
	        SharedPreferences pref = getSharedPreferences("com.bridano.settings", MODE_PRIVATE);
	        String account = pref.getString("account", "");
	        if (account.equals("gmail") 
	        	|| Global.xmpp.jid().endsWith("gmail.com")
	        	|| Global.xmpp.jid().endsWith("googlemail.com")) {
	        	targetW = 128;
	        	targetH = 128;
	        }
	        
	    	// Ratio of the long side to the short side, at least 1. Example: a 400x300 bitmap
	    	// gives 1.333..., scales to ceil(266.67)=267 by 200, then crops at x=(267-200)/2=33,
	    	// y=0 to 200x200. A square bitmap has factor 1 and skips the crop.
	    	double factor = (double)Math.max(w, h) / Math.min(w, h);
	        // only the longer side is scaled past the target, keeping the aspect for the crop
	        bitmap = Bitmap.createScaledBitmap(bitmap, 
				(int)Math.ceil(targetW * (w > h ? factor : 1)), (int)Math.ceil(targetH * (h > w ? factor : 1)),
				false);
			
	        // Crop the centre of the scaled bitmap to the target size
	        if (bitmap != null && factor != 1) {
	        	w = bitmap.getWidth();
	        	h = bitmap.getHeight();
	        	int x = 0;
	        	int y = 0;
	        	if (targetW < w) { x = (w - targetW) / 2; }
	        	if (targetH < h) { y = (h - targetH) / 2; }
	        	if (targetW < w) { w = targetW; }
	        	if (targetH < h) { h = targetH; }
	        	bitmap = Bitmap.createBitmap(bitmap, x, y, w, h);
	        }
    	}
        
        // If compress returns false, image_data stays null and the call goes on as a removal. The
        // stream is closed either way.
        byte[] image_data = null;
        if (bitmap != null) {
            Debug.log("ProfileActivity.setAvatarWithBitmap size="+bitmap.getWidth()+"x"+bitmap.getHeight());
        	ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                image_data = out.toByteArray();
            }
            try {
                out.close();
            } catch (Throwable e) {}
        }
        setAvatarWithData(image_data);
    }
    
    /**
     * Rebuilds the vCard from the copy stored in the com.bridano.vcard preferences, replacing
     * any PHOTO element. Null data leaves out PHOTO and uses an empty hash, which removes the
     * avatar.
     */
    public void setAvatarWithData(final byte[] imageData) {
    	// These stay empty when imageData is null, so the rebuilt vCard has no PHOTO element and
    	// the published hash is empty.
    	String photo_xml = "";
    	String avatarHash = "";
    	String imageType = "";
    	int size = 0;
    	if (imageData != null) {
            size = imageData.length;
            imageType = Utils.getImageType(imageData);
            // The SHA1 of the raw image bytes becomes the avatar hash used to save the avatar
            // locally and to set it on the connection.
            avatarHash = SHA1.encode(imageData);
            photo_xml = "<PHOTO><BINVAL>" + new String(Base64.encode(imageData)) + "</BINVAL>"
            	+ "<TYPE>" + imageType + "</TYPE></PHOTO>";
    	}
        
        Debug.log("ProfileActivity::setAvatarWithData imageType="+imageType+", size="+size+", avatarHash="+avatarHash+", photo_xml="+photo_xml);
        
        SharedPreferences pref = getSharedPreferences("com.bridano.vcard", MODE_PRIVATE);
        // The base vCard is the copy stored under "vcard" in the com.bridano.vcard preferences. If
        // none is stored, the parse starts from an empty string and the result holds only the new
        // photo.
        final FastXmlData xml = new FastXmlData(pref.getString("vcard", ""));
        FastXml x = new FastXml();
        final StringBuffer result = new StringBuffer();
        result.append("<vCard xmlns='vcard-temp'>");
        // Keep every stored vCard element except the old photo
        for (;;) {
        	if (!xml.nextChild(x)) {
        		break;
        	}
        	// The element name is compared in upper case, so a photo element in any letter case is
        	// dropped before the new one is appended.
        	if (!x.name().toUpperCase().equals("PHOTO")) {
        		result.append(x.toString());
        	}
        }

        result.append(photo_xml);
        result.append("</vCard>");
        
        Debug.log("ProfileActivity::setAvatarWithData vcard="+result.toString());
        
        final String hash = avatarHash;
        // Off the UI thread it saves the avatar locally under the new hash, sends the vCard
        // update, then sets the connection's avatar hash. Once that is done, update() reloads the
        // avatar view from that hash.
        new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... args) {
	        	Debug.log("ProfileActivity::setAvatarWithData ::doInBackground ::sendVCardUpdate hash="+hash);
	            Global.avatars.saveAvatarForJid(Global.xmpp.jid(), hash, imageData);
	            Debug.log("ProfileActivity::setAvatarWithData ::doInBackground ::2");
	            Global.xmpp.sendVCardUpdate(result.toString());
	            Debug.log("ProfileActivity::setAvatarWithData ::doInBackground ::3");
	            Global.xmpp.setAvatarHash(hash);
	            Debug.log("ProfileActivity::setAvatarWithData ::doInBackground :4");
            	return true;
            }
            @Override
            protected void onPostExecute(Boolean rc) {
	        	Debug.log("ProfileActivity::setAvatarWithData ::onPostExecute UPDATE hash="+hash);
	        	update();
            }
        }
        .execute();
    }
    
    /**
     * Sends the main presence, then repeats presence for each joined room so every room sees the
     * new status. The room and nick pairs are copied from Global.rooms on the calling thread, and
     * the background task loops over that copy rather than the shared map.
     */
    public void sendStatus(final int status, final String statusText) {
        List<Room> list = new ArrayList<Room>();
		for (String room : Global.rooms.keySet()) {
			Room r = new Room();
			r.room = room;
			r.nick = Global.rooms.get(room).nick;
			list.add(r);
		}
        
		new AsyncTask<String, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(String... args) {
            	Global.xmpp.sendPresence(status, statusText);
                for (Room r : list) {
                    Global.xmpp.sendMucPresence(r.room, r.nick);
                }
            	return true;
            }
        }.execute();
    }
}
