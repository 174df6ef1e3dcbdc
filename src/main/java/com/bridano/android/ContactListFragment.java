/*
 * Shows the contact list from Global.contactListener, filtered by saved settings and a search box.
 * Taps on a contact open a chat, an invitation prompt, or rename and remove dialogs; menu items
 * start the add-contact screens. Item clicks and context-menu creation store the chosen contact in
 * mContextContact, and each dialog carries that contact's jid. The dialog callbacks look the
 * contact up again by jid, change the local list, and send the server request on an AsyncTask.
 * Registered observers refresh the adapter on list, setting and avatar changes for as long as the
 * view exists.
 */
package com.bridano.android;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.bridano.xmpp.FastXmpp;

public class ContactListFragment extends Fragment implements AdapterView.OnItemClickListener, EventObserver, DialogObserver {

	private ContactListAdapter mAdapter;
	private ListView mListView;
	/**
	 * Contact last tapped or long-pressed. onContextItemSelected reads it, so onItemClick or
	 * onCreateContextMenu must have set it first.
	 */
	private Contact mContextContact;

	/**
	 * Request codes that onActivityResult uses to tell which add screen returned.
	 */
	private static final int REQUEST_CODE_ADD_NUMBER = 1;
	private static final int REQUEST_CODE_ADD_CONTACT = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.contact_list, container, false);

        // Both filters default to off when the preference has never been saved.
        SharedPreferences pref = getActivity().getSharedPreferences("com.bridano.settings", Context.MODE_PRIVATE);
        boolean showOffline = pref.getBoolean("show_offline_contacts", false);
        boolean showPhone = pref.getBoolean("show_phone_contacts", false);

		// The adapter is given the listener's shared mContactList, so CONTACT_LIST_CHANGED only
		// needs notifyDataSetChanged rather than a new adapter.
		mAdapter = new ContactListAdapter(Global.contactListener.mContactList, getActivity(), showOffline, showPhone);
		setHasOptionsMenu(true);
		mListView  = (ListView) PlatformUtils.findView(rootView, R.id.contact_list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		registerForContextMenu(mListView);

		// Event types are OR-ed bit flags; only these three reach onEvent.
		Global.eventListener.addObserver(this, EventListener.CONTACT_LIST_CHANGED | EventListener.SETTINGS_CHANGED | EventListener.AVATAR_CHANGED);
		Global.dialogListener.addObserver(this);
		return rootView;
	}

	@Override
	public void onDestroyView() {
	    // Remove all references to registered listeners
		super.onDestroyView();
		// Unregistering here keeps later events from touching mListView and mAdapter after the
		// view is gone.
		Global.eventListener.removeObserver(this);
		Global.dialogListener.removeObserver(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Debug.log("onItemClick");
		mContextContact = (Contact)parent.getItemAtPosition(position);

		// A pending invitation asks for accept or decline instead of opening a chat. The jid rides
		// in the dialog arguments for the callbacks.
		if (mContextContact.showInvitation) {
			AlertDialogFragment d = AlertDialogFragment.newInstance(
					"Accept invitation?", 
					mContextContact.name + " " + "wants to add you as a friend", 
					"Yes", "No");
			d.getArguments().putString("jid", mContextContact.jid);
			d.show(this, getActivity().getFragmentManager(), "DLG_INVITATION");
		} else {
			MiscUtils.openChat(getActivity(), mContextContact.jid, false);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		mContextContact = (Contact)mListView.getItemAtPosition(info.position);

		menu.setHeaderTitle(mContextContact.name);
		menu.add(0, R.id.get_details, 0, "Details");

		// Contacts still awaiting an invitation answer only get Details.
		if (!mContextContact.showInvitation) {
			menu.add(0, R.id.rename, 0, "Rename");
			menu.add(0, R.id.remove, 0, "Remove...");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		Debug.log("ContactListFragment::onContextItemSelected item=" + item.toString());

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.rename:
	        EditTextDialogFragment d = EditTextDialogFragment.newInstance(
	                "", 
	                mContextContact.name, 
	                "Rename contact", "", 
	                "OK", "Cancel");
	        d.getArguments().putString("jid", mContextContact.jid);
	        d.show(this, getActivity().getFragmentManager(), "DLG_RENAME");
			return true;
		case R.id.get_details:
			// The details screen receives only the jid and works from that.
			Intent intent = new Intent(getActivity(), DetailsActivity.class);
			intent.putExtra("jid", mContextContact.jid);
			startActivity(intent);
			return true;
		case R.id.remove:
			AlertDialogFragment dr = AlertDialogFragment.newInstance(
					"Remove contact",
					mContextContact.name,
					"Remove", "Cancel");
			dr.getArguments().putString("jid", mContextContact.jid);
			dr.show(this, getActivity().getFragmentManager(), "DLG_REMOVE");
			return true;
		default:
			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.contact_list, menu);

		MenuItem searchMenu = menu.findItem(R.id.menu_search);
		// The action view may be absent, in which case no search is wired.
		SearchView searchView = (SearchView) searchMenu.getActionView();
		if (searchView != null) {
			searchView.setHint("Search");
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextChange(String query) {
					Debug.log("ContactListFragment::onQueryTextChange query=" + query);
					// Trimming means " ann " filters the same as "ann".
					mAdapter.setFilter(query.trim());
					return true;
				}
			});
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Debug.log("ContactListFragment::onOptionsItemSelected item=" + item);

		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		switch (item.getItemId()) {
		case R.id.add_contact: {
            Intent intent = new Intent(getActivity(), AddContactActivity.class);
            // The result comes back to onActivityResult under this request code.
            startActivityForResult(intent, REQUEST_CODE_ADD_CONTACT);
			return true; 
		}
		case R.id.add_number: {
            Intent intent = new Intent(getActivity(), AddNumberActivity.class);
            startActivityForResult(intent, REQUEST_CODE_ADD_NUMBER);
			return true; 
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onEvent(int event, String param, Bundle args) {
		switch(event) {
		case EventListener.CONTACT_LIST_CHANGED: // contact list changed
			Debug.log("UUUUUUUUUUU ContactListFragment::onEvent CONTACT_LIST_CHANGED param="+param + ", UITHREAD=" + (Looper.getMainLooper().getThread() == Thread.currentThread()));
			mAdapter.notifyDataSetChanged();
			Debug.log("UUUUUUUUUUU ContactListFragment::onEvent CONTACT_LIST_CHANGED ::end");
			break;
		case EventListener.SETTINGS_CHANGED: // preference changed
			// param names the changed preference key, and args carries its new value under the
			// same key. Other keys are ignored.
			if (param.equals("show_offline_contacts")) {
				mAdapter.setShowOffline(args.getBoolean("show_offline_contacts"));
			} else if (param.equals("show_phone_contacts")) {
				mAdapter.setShowPhone(args.getBoolean("show_phone_contacts"));
			}
			break;
		case EventListener.AVATAR_CHANGED: // avatar changed
			String jid = args.getString("jid");
			Debug.log("ContactListFragment::onEvent AVATAR_CHANGED param="+param + ", jid=" + jid);
			// Child views exist only for visible rows, so only the positions from the first to the
			// last visible row are checked. Child indexes count from the first visible row: with
			// rows 5 to 9 shown and a match at 7, getChildAt(2) is used.
			if (mListView.getCount() > 0) {
				int start = mListView.getFirstVisiblePosition();
				int end = mListView.getLastVisiblePosition();
				for (int i = start; i <= end; i++) {
					// Stops if the visible range runs past the item count.
					if (i >= mListView.getCount()) break;
					Contact c = null;
					try{
						c = (Contact)mListView.getItemAtPosition(i);
					} catch (Throwable e) {
						Debug.log("ContactListFragment::onEvent AVATAR_CHANGED ERROR: " + e + ", msg=" + e.getMessage());
					}
					if (c != null && c.jid.equals(jid)) {
						ImageView avatar = (ImageView) PlatformUtils.findView(mListView.getChildAt(i-start), R.id.avatar);
						Global.avatars.setBitmapForContact(c, avatar);
						// Stops at the first row with a matching jid.
						break;
					}
				}
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Debug.log("ContactListFragment::onActivityResult  requestCode=" + requestCode + ", resultCode=" + resultCode);
		// A cancelled add screen changes nothing.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ADD_NUMBER:{
				String phone = data.getStringExtra("phone");
				final String name  = data.getStringExtra("name");
				// The phone number becomes a full jid with a fixed domain and resource, and
				// FastXmpp.trimJid turns that into the key used in the contact map.
				final String fjid = phone + "@telnobex.com/TelnoBex";
				Debug.log("onActivityResult requestCode==REQUEST_CODE_ADD_NUMBER phone=" + phone + ", name=" + name);
				String jid = FastXmpp.trimJid(fjid);
				Contact c = Global.contactListener.getContact(jid);
				// An unknown number is added locally with type 8 and voice enabled before any
				// server reply, so the chat can open at once.
				if (c == null) {
					c = new Contact();
					c.jid = jid;
					c.fulljid = fjid;
					c.name = FastXmpp.createName(jid);
					c.type = 8;
					c.voice = true;
					Global.contactListener.addContact(c);
				}
				// A non-empty name from the add screen overrides the generated one, including for
				// an existing contact.
				if (name.length() > 0) c.name = name;
				MiscUtils.openChat(getActivity(), c.jid, false);
				// The subscribe request runs off the main thread. fjid and name are final so the
				// anonymous task can capture them.
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean> () {
					@Override
					protected Boolean doInBackground(String... args) {
						return Global.xmpp.sendSubscribe(fjid, name);
					}
				};
				task.execute();
			}
			break;
			case REQUEST_CODE_ADD_CONTACT:{
                // The returned jid serves as both map key and full jid, and the type comes from
                // FastXmpp.getContactType.
                final String jid = data.getStringExtra("jid");
				final String name  = data.getStringExtra("name");
				Contact c = Global.contactListener.getContact(jid);
				if (c == null) {
					c = new Contact();
					c.jid = jid;
					c.fulljid = jid;
					c.name = FastXmpp.createName(jid);
					c.type = FastXmpp.getContactType(jid);
					Global.contactListener.addContact(c);
				}
				if (name.length() > 0) c.name = name;
				MiscUtils.openChat(getActivity(), c.jid, false);
				AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean> () {
					@Override
					protected Boolean doInBackground(String... args) {
						return Global.xmpp.sendSubscribe(jid, name);
					}
				};
				task.execute();
			}
			break;
			}
		}
	}

	/**
	 * Each tag acts on the contact whose jid the dialog carries, as mContextContact is not kept when
	 * the activity is recreated. The final local fixes which contact the background request uses.
	 */
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String tag) {
		if (tag.equals("DLG_REMOVE")) {
			// The removal is applied to the local list first, and the delete request follows in
			// the background.
			final Contact c = Global.contactListener.getContact(dialog.getArguments().getString("jid"));
			Global.contactListener.removeContact(c);
			AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean> () {
				@Override
				protected Boolean doInBackground(String... args) {
					return Global.xmpp.sendDelete(c.jid);
				}
			};
			task.execute();
		} else if (tag.equals("DLG_RENAME")) {
			final Contact c = Global.contactListener.getContact(dialog.getArguments().getString("jid"));
			final String name = ((EditTextDialogFragment)dialog).getEditText();
			// An empty entry falls back to the name FastXmpp.createName derives from the jid.
			// updateContact then moves the contact to its new sorted place.
			c.name = name.length() > 0 ? name : FastXmpp.createName(c.jid);
			Global.contactListener.updateContact(c);
			AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean> () {
				@Override
				protected Boolean doInBackground(String... args) {
					return Global.xmpp.sendRename(c.jid, name, c.group);
				}
			};
			task.execute();

		} else if (tag.equals("DLG_INVITATION")) { 
            MiscUtils.acceptInvitation(getActivity(), dialog.getArguments().getString("jid"));
		}
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog, String tag) {
        // Only the invitation dialog acts on a negative answer; declining a rename or remove needs
        // no action.
        if (tag.equals("DLG_INVITATION")) {
            MiscUtils.declineInvitation(getActivity(), dialog.getArguments().getString("jid"));
        }
	}

	/**
	 * Dismissing any dialog leaves the list unchanged.
	 */
	@Override
	public void onDialogCancel(DialogFragment dialog, String tag) {
	}

	@Override
	public String onDialogGetObserverName() {
		// The dialog observer is identified by this class's fully qualified name.
		return this.getClass().getName();
	}

	@Override
	public void onDialogListItemClick(DialogFragment dialog, String tag, int item) {
	}

}
