/*
 * Shows one level of an XMPP service-discovery browse as a list and sends the requests that open
 * the next level. Intent extras pick how onCreate fills the list: request a fixed starting entity
 * at once, list saved server names, or show the features, identities and items passed in by the
 * screen that opened it, after synthetic "@" action rows. Clicks send requests on background tasks
 * behind a wait dialog. Replies reach onEvent only while resumed. The activity's own intent holds
 * state between calls: "disco_wait" gates reply handling, "_disco_item" holds the requested item,
 * and "new_features"/"new_identities" keep the info reply until the items reply consumes it.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bridano.misc.FastXml;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DiscoItemsActivity extends Activity implements EventObserver, DialogObserver {
	
    /**
     * Request codes tell onActivityResult whether a returning DataFormActivity held a registration
     * form or a command form.
     */
    private static final int REQUEST_CODE_REGISTER_FORM = 1;
    private static final int REQUEST_CODE_EXECUTE_COMMAND = 2;
	
	private Button mBadge;
	private ListView mListView;
	private DiscoItemsAdapter mAdapter;
	
	/**
	 * Row the context menu was opened on. onCreateContextMenu sets it and onContextItemSelected
	 * reads it. It is only set in saved-server mode, the only mode that adds the Remove entry.
	 */
	private DiscoItem mContextDiscoItem;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// All setup below runs only when this check returns true. Otherwise no view, adapter or
		// dialog observer is set up for this instance.
		if (MiscUtils.checkNormalStartAndFinish(this)) {
			setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
			View root = getLayoutInflater().inflate(R.layout.disco_items, null);
			setContentView(root);
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			View customTitle = getLayoutInflater().inflate(R.layout.actionbar, null);
			actionBar.setCustomView(customTitle);
			TextView title = (TextView)PlatformUtils.findView(customTitle, R.id.title);
			title.setText(getIntent().getExtras().getString("title", ""));
			ImageView icon = (ImageView)PlatformUtils.findView(customTitle, R.id.icon);
			icon.setImageDrawable(null);
			ImageButton backBtn = (ImageButton)PlatformUtils.findView(customTitle, android.R.id.home);
			backBtn.setOnClickListener(MiscUtils.backClick(this));
			mBadge = (Button)PlatformUtils.findView(customTitle, R.id.badge);
			mBadge.setOnClickListener(MiscUtils.badgeClick(this));
			MiscUtils.updateBadge(mBadge);
			mListView = (ListView)PlatformUtils.findView(root, R.id.list);
			List<DiscoItem> list = new ArrayList<DiscoItem>();
			// Three modes, tested in order: credits_and_services, then disco_servers, then the
			// default mode that lists an entity's discovery results handed over in the intent.
			if (getIntent().getBooleanExtra("credits_and_services", false)) {
				// The list stays empty here. The items reply opens a new screen for this entity,
				// and this one then finishes.
				discoItemsRequest(new DiscoItem("services.example", "Credits & services", ""));
			} else {
				if (!getIntent().getBooleanExtra("disco_servers", false)) {
					ArrayList<String> features = getIntent().getStringArrayListExtra("features");
					ArrayList<DiscoIdentity> identities = getIntent().getParcelableArrayListExtra("identities");
					ArrayList<DiscoItem> items = getIntent().getParcelableArrayListExtra("items");
					// Rows whose jid starts with "@" are actions handled by the click listener,
					// not discovery targets. They appear in this order: Register, Execute, Join,
					// Search, then the entity's own items.
					if ((features != null) && features.contains("jabber:iq:register")) {
						list.add(new DiscoItem("@register", "@Register", ""));
					}
					// Execute needs both the commands feature and an identity of category
					// automation with type command-node. The feature alone is not enough.
					if ((features != null) && features.contains("http://jabber.org/protocol/commands")) {
						boolean found = false;
						for (DiscoIdentity identity: identities) {
							if (identity.category.equals("automation") && identity.type.equals("command-node")) {
								found = true;
								break;
							}
						}
						if (found) {
							list.add(new DiscoItem("@execute", "@Execute", ""));
						}
					}
					// Join depends only on a conference/text identity, whatever the features list
					// holds.
					boolean found = false;
					for (DiscoIdentity identity: identities) {
						if (identity.category.equals("conference") && identity.type.equals("text")) {
							found = true;
							break;
						}
					}
					if (found) {
						list.add(new DiscoItem("@join", "@Join", ""));
					}
					if ((features != null) && features.contains("jabber:iq:search")) {
						list.add(new DiscoItem("@search", "@Search", ""));
					}
					list.addAll(items);
				} else {
					// Each key in the private "disco" preferences file is one saved server name,
					// stored with an empty value by onDialogPositiveClick. Rows follow the key
					// set's iteration order, which is not sorted.
					SharedPreferences prefs = getSharedPreferences("com.bridano." + "disco", MODE_PRIVATE);
					Set<String> s = prefs.getAll().keySet();
					for (String server: s) {
						list.add(new DiscoItem(server, server, ""));
					}
				}
			}
			mAdapter = new DiscoItemsAdapter(list, this);
			mListView.setAdapter(mAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					Debug.log("DiscoItemsActivity::ListView.onItemClick position=" + position);
					final DiscoItem item = (DiscoItem)parent.getItemAtPosition(position);
					// fjid is the entity whose discovery data built this screen. The action rows
					// act on it, not on the clicked row.
					final String fjid = getIntent().getExtras().getString("fjid", "");
					if (item.jid.equals("@register")) {
		        		// Setting disco_wait before sending lets onEvent handle the reply. The
		        		// wait dialog's tag is how replies and cancels find it later.
		        		getIntent().putExtra("disco_wait", true);
		        		WaitDialogFragment fragment = WaitDialogFragment.newInstance("Requesting data...", "Cancel");
		        		fragment.show(DiscoItemsActivity.this, getFragmentManager(), "DLG_DISCO_WAIT");
						new AsyncTask<String, Void, Void>() {
							@Override
							protected Void doInBackground(String... params) {
								Global.xmpp.sendRegisterRequest(fjid);
								return null;
							}
						}.execute();
					} else if (item.jid.equals("@execute")) {
						// Executes this screen's own node on the entity. Its item is stored again for
						// the result's form, as opening a sub-item has replaced it.
						final String node = getIntent().getExtras().getString("node", "");
						getIntent().putExtra("_disco_item", new DiscoItem(fjid, getIntent().getExtras().getString("title", ""), node));
	        			getIntent().putExtra("disco_wait", true);
	        			WaitDialogFragment fragment = WaitDialogFragment.newInstance("Requesting data...", "Cancel");
		        		fragment.show(DiscoItemsActivity.this, getFragmentManager(), "DLG_DISCO_WAIT");
						new AsyncTask<String, Void, Void>() {
							@Override
							protected Void doInBackground(String... params) {
								Global.xmpp.sendExecuteCommandRequest(fjid, node, "execute", "", "");
								return null;
							}
						}.execute();
					} else if (item.jid.equals("@join")) {
						// Join needs no server round trip. It opens the room screen with this
						// entity's jid as the room.
						Intent intent = new Intent(DiscoItemsActivity.this, AddRoomActivity.class);
						intent.putExtra("room", fjid);
						startActivity(intent);
					} else if (item.jid.equals("@search")) {
		        		getIntent().putExtra("disco_wait", true);
		        		WaitDialogFragment fragment = WaitDialogFragment.newInstance("Requesting data...", "Cancel");
		        		fragment.show(DiscoItemsActivity.this, getFragmentManager(), "DLG_DISCO_WAIT");
						new AsyncTask<String, Void, Void>() {
							@Override
							protected Void doInBackground(String... params) {
								Global.xmpp.sendSearchRequest(fjid);
								return null;
							}
						}.execute();
					} else {
						// Any real item, including a saved server, gets an info request and then
						// an items request through discoItemsRequest.
						discoItemsRequest(item);
					}
				}
			});
			// Registered in every mode, but onCreateContextMenu only adds entries in saved-server
			// mode.
			registerForContextMenu(mListView);
			// The dialog observer lives from onCreate to onDestroy. The event observer is only
			// attached between onResume and onPause.
			Global.dialogListener.addObserver(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Global.dialogListener.removeObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.isAppVisible = false;
		// Replies that arrive while paused are not delivered here, so a pending wait dialog can
		// stay open until the user cancels it.
		Global.eventListener.removeObserver(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
		// Subscribes to XMPP replies and unread-count changes. The second keeps the action-bar
		// badge current.
		Global.eventListener.addObserver(this, EventListener.XMPP | EventListener.UNREAD_MESSAGE_CHANGED);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;
		// Outside saved-server mode the menu gets no entries, and mContextDiscoItem is left
		// unchanged.
		if (getIntent().getBooleanExtra("disco_servers", false)) {
			mContextDiscoItem = (DiscoItem)mListView.getItemAtPosition(info.position);
			menu.setHeaderTitle(mContextDiscoItem.getTitle());
			menu.add(0, R.id.remove, 0, "Remove");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		boolean result;
		switch (item.getItemId()) {
		case R.id.remove:
			SharedPreferences prefs = getSharedPreferences("com.bridano." + "disco", MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// The server is removed from both the preferences file and the adapter. Removing it
			// from the adapter also refreshes the list. apply() writes the preference
			// asynchronously.
			edit.remove(mContextDiscoItem.jid);
			edit.apply();
			mAdapter.remove(mContextDiscoItem);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.disco_items, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem addMenu = menu.findItem(R.id.add);
		// Adding servers makes sense only on the saved-server list, so the Add item is hidden in
		// the other modes.
		if (!getIntent().getBooleanExtra("disco_servers", false)) {
			addMenu.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.add:
    		// The entered name comes back through onDialogPositiveClick, matched by the
    		// DLG_DISCO_SERVER tag.
    		EditTextDialogFragment fragment = EditTextDialogFragment.newInstance(
    				"",
    				"Server name",
    				"Service discovery",
    				"",
    				"OK",
    				"Cancel");
    		fragment.show(this, getFragmentManager(), "DLG_DISCO_SERVER");
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onEvent(int event, String param, Bundle extra) {
		switch (event) {
			case EventListener.XMPP:
				// XMPP replies, told apart by param
				if (getIntent().getBooleanExtra("disco_wait", false)) {
					if (param.equals("XMPP_DISCO_ITEMS")) {
						// The item that discoItemsRequest stored before sending. Its node and
						// title describe the level being opened.
						final DiscoItem item = getIntent().getParcelableExtra("_disco_item");
						ArrayList<DiscoItem> items = extra.getParcelableArrayList("items");
						ArrayList<String> features = getIntent().getStringArrayListExtra("new_features");
						ArrayList<DiscoIdentity> identities = getIntent().getParcelableArrayListExtra("new_identities");
						final String fjid = extra.getString("fjid", "");
						// An entity with no items that advertises commands and has an
						// automation/command-node identity is run as a command, not opened as an
						// empty list. The break leaves disco_wait true and the wait dialog up, so
						// the following XMPP_EXECUTE_COMMAND_RESULT is handled.
						if ((items.size() == 0) && (features != null) && features.contains("http://jabber.org/protocol/commands")) {
							boolean found = false;
							for (DiscoIdentity identity: identities) {
								if (identity.category.equals("automation") && identity.type.equals("command-node")) {
									found = true;
									break;
								}
							}
							if (found) {
								new AsyncTask<String, Void, Void>() {
									@Override
									protected Void doInBackground(String... params) {
										Global.xmpp.sendExecuteCommandRequest(fjid, item.node, "execute", "", "");
										return null;
									}
								}.execute();
								break;
							}
						}
						// The features and identities passed on were stored by the earlier
						// XMPP_DISCO_INFO reply. They are null if that reply never arrived.
						getIntent().putExtra("disco_wait", false);
						DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_DISCO_WAIT");
						if (dlg != null) {
							dlg.dismiss();
						}
						Intent intent = new Intent(DiscoItemsActivity.this, DiscoItemsActivity.class);
						intent.putExtra("fjid", fjid);
						intent.putExtra("node", item.node);
						intent.putExtra("title", item.getTitle());
						intent.putExtra("features", features);
						intent.putExtra("identities", identities);
						intent.putExtra("items", items);
						// The child starts with the requested item as its own _disco_item, which
						// its command-result handler reads for the form title.
						intent.putExtra("_disco_item", (Parcelable)getIntent().getParcelableExtra("_disco_item"));
						startActivity(intent);
						// In credits mode this screen only fetched the first level, so it closes
						// after handing over. Back then skips it.
						if (getIntent().getBooleanExtra("credits_and_services", false)) {
							finish();
						}
					} else if (param.equals("XMPP_DISCO_INFO")) {
						// The info reply is only stored and leaves the wait dialog open.
						// discoItemsRequest sends info before items so that the items handler can
						// read these values.
						getIntent().putExtra("new_features", extra.getStringArrayList("features"));
						getIntent().putExtra("new_identities", extra.getParcelableArrayList("identities"));
					} else if (param.equals("XMPP_DISCO_ITEMS_ERROR")
							|| param.equals("XMPP_DISCO_INFO_ERROR")
							|| param.equals("XMPP_EXECUTE_COMMAND_ERROR")
							|| param.equals("XMPP_REGISTER_FORM_ERROR")
							|| param.equals("XMPP_REGISTER_SUBMIT_ERROR")
							|| param.equals("XMPP_SEARCH_FORM_ERROR")
							|| param.equals("XMPP_SEARCH_RESULT_ERROR")) {
						// Every listed error closes the wait state the same way. The message is
						// built from the failing jid and the error XML carried in the event.
						getIntent().putExtra("disco_wait", false);
						DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_DISCO_WAIT");
						if (dlg != null) {
							dlg.dismiss();
						}
						String error = BridanoService.getErrorMessage(extra.getString("fjid"), new FastXml(extra.getString("error")));
						AlertDialogFragment fragment = AlertDialogFragment.newInstance("Error", error, "", "Cancel");
						fragment.show(this, getFragmentManager(), "DLG_ALERT");
					} else if (param.equals("XMPP_REGISTER_FORM")) {
						getIntent().putExtra("disco_wait", false);
						DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_DISCO_WAIT");
						if (dlg != null) {
							dlg.dismiss();
						}
						String fjid = extra.getString("fjid");
						String data = extra.getString("form");
			    		Intent intent = new Intent(this, DataFormActivity.class);
			    		intent.putExtra("_title", "Registration for " + fjid);
			    		intent.putExtra("_fjid", fjid);
			    		intent.putExtra("_data", data);
			    		// The filled-in form comes back through onActivityResult under
			    		// REQUEST_CODE_REGISTER_FORM and is then submitted.
			    		startActivityForResult(intent, REQUEST_CODE_REGISTER_FORM);
					} else if (param.equals("XMPP_REGISTER_SUBMIT_OK")) {
						getIntent().putExtra("disco_wait", false);
						DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_DISCO_WAIT");
						if (dlg != null) {
							dlg.dismiss();
						}
						AlertDialogFragment fragment = AlertDialogFragment.newInstance("Registration success", "", "OK", "");
						fragment.show(this, getFragmentManager(), "DLG_ALERT");
					} else if (param.equals("XMPP_EXECUTE_COMMAND_RESULT")) {
						getIntent().putExtra("disco_wait", false);
						DialogFragment dlg = (DialogFragment)getFragmentManager().findFragmentByTag("DLG_DISCO_WAIT");
						if (dlg != null) {
							dlg.dismiss();
						}
						final String fjid = extra.getString("fjid");
						String command = extra.getString("command");
						FastXml tag = new FastXml(command);
						// A result with an "x" child carries a data form, so a form screen opens.
						// With status "executing", node and session id are passed along so the
						// submitted form continues that session. Otherwise node stays empty, and
						// onActivityResult sends nothing further. A result without a form shows
						// its note text instead.
						if (tag.child("x").toString().length() > 0) {
							String node = "";
							String sessionId = "";
							if (tag.attr("status").equals("executing")) {
								node = tag.attr("node");
								sessionId = tag.attr("sessionid");
							}
							DiscoItem item = getIntent().getParcelableExtra("_disco_item");
				    		Intent intent = new Intent(this, DataFormActivity.class);
				    		intent.putExtra("_title", item.getTitle());
				    		intent.putExtra("_fjid", fjid);
				    		intent.putExtra("_data", command);
							intent.putExtra("_node", node);
							intent.putExtra("_session_id", sessionId);
							intent.putExtra("_disco_item", item);
							startActivityForResult(intent, REQUEST_CODE_EXECUTE_COMMAND);
						} else {
							String info = tag.child("note").text();
							AlertDialogFragment fragment = AlertDialogFragment.newInstance("Result", info, "OK", "");
							fragment.show(this, getFragmentManager(), "DLG_ALERT");
						}
					}
				}
				break;
			case EventListener.UNREAD_MESSAGE_CHANGED:
				MiscUtils.updateBadge(mBadge);
				break;
		}
	}

	@Override
	public void onDialogListItemClick(DialogFragment dialog, String tag, int which) {
	}

	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String tag) {
		// A new name is saved and added to the list only if it is not already stored. A duplicate
		// is still requested at once.
		if (tag.equals("DLG_DISCO_SERVER")) {
			EditTextDialogFragment fragment = (EditTextDialogFragment)dialog;
			String server = fragment.getEditText();
			SharedPreferences prefs = getSharedPreferences("com.bridano." + "disco", MODE_PRIVATE);
			if (!prefs.contains(server)) {
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(server, "");
				edit.apply();
				mAdapter.add(new DiscoItem(server, server, ""));
			}
			discoItemsRequest(new DiscoItem(server, server, ""));
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog, String tag) {
		// The Cancel button and a dismissal both clear disco_wait so that late replies are
		// ignored. In credits mode the screen has nothing to show, so it closes.
		if (tag.equals("DLG_DISCO_WAIT")) {
			getIntent().putExtra("disco_wait", false);
			if (getIntent().getBooleanExtra("credits_and_services", false)) {
				finish();
			}
		}
	}

	@Override
	public void onDialogCancel(DialogFragment dialog, String tag) {
		if (tag.equals("DLG_DISCO_WAIT")) {
			getIntent().putExtra("disco_wait", false);
			if (getIntent().getBooleanExtra("credits_and_services", false)) {
				finish();
			}
		}
	}

	@Override
	public String onDialogGetObserverName() {
		// The class name identifies this observer to the dialog listener.
		return DiscoItemsActivity.this.getClass().getName();
	}
	
	/**
	 * Sets the pending flag, shows the wait dialog and records the item before any reply can
	 * arrive. Then one background task sends info before items, which the XMPP_DISCO_ITEMS handler
	 * relies on to find new_features and new_identities already stored.
	 */
	public void discoItemsRequest(final DiscoItem item) {
		getIntent().putExtra("disco_wait", true);
		WaitDialogFragment fragment = WaitDialogFragment.newInstance("Requesting data...", "Cancel");
		fragment.show(DiscoItemsActivity.this, getFragmentManager(), "DLG_DISCO_WAIT");
		getIntent().putExtra("_disco_item", item);
		new AsyncTask<String, Void, Void>() {
			@Override
			protected Void doInBackground(String... params) {
				Global.xmpp.sendDiscoInfoRequest(item.jid, item.node);
				Global.xmpp.sendDiscoItemsRequest(item.jid, item.node);
				return null;
			}
		}.execute();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// A cancelled or failed form returns another result code, and nothing is sent.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_REGISTER_FORM:
				getIntent().putExtra("disco_wait", true);
	    		WaitDialogFragment fragment = WaitDialogFragment.newInstance("Requesting data...", "Cancel");
	    		fragment.show(this, getFragmentManager(), "DLG_DISCO_WAIT");
				// The form screen returns the filled form as "_data" and the target jid as
				// "_fjid". Both are submitted as the registration.
				final String form = data.getExtras().getString("_data");
				final String fjid = data.getExtras().getString("_fjid");
				Debug.log("!!!!!! DiscoItemsActivity::onActivityResult REQUEST_CODE_REGISTER_FORM fjid=" + fjid);
				new AsyncTask<String, Void, Void>() {
					@Override
					protected Void doInBackground(String... params) {
						Global.xmpp.sendRegisterSubmit(fjid, form);
						return null;
					}
				}.execute();
				break;
			case REQUEST_CODE_EXECUTE_COMMAND:
				final String form2 = data.getExtras().getString("_data");
				final String fjid2 = data.getExtras().getString("_fjid");
				final String node = data.getExtras().getString("_node");
				final String sessionId = data.getExtras().getString("_session_id");
				// An empty node means the command was not in the executing state. Nothing more is
				// sent, and no wait dialog is shown.
				if (node.length() > 0) {
					getIntent().putExtra("disco_wait", true);
					fragment = WaitDialogFragment.newInstance("Requesting data...", "Cancel");
		    		fragment.show(this, getFragmentManager(), "DLG_DISCO_WAIT");
					new AsyncTask<String, Void, Void>() {
						@Override
						protected Void doInBackground(String... params) {
							// Continues the existing session: empty action, the saved session id,
							// and the submitted form as payload. The reply returns to onEvent as
							// another command result.
							Global.xmpp.sendExecuteCommandRequest(fjid2, node, "", sessionId, form2);
							return null;
						}
					}.execute();
				}
				break;
			}
		}
	}
}
