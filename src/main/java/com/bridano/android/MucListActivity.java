/*
 * Shows and edits one affiliation list (ban, member, admin or owner) of a chat room, as chosen by
 * the intent. onCreate reads the room, the affiliation code and an XML payload, and puts each
 * child's jid into mList, which backs the list adapter. Adding through a dialog, removing through
 * a context menu, or clearing through the options menu first changes the list on screen. It then
 * sends the matching affiliation update for the room on a background task. The activity keeps the
 * unread badge current through the global event listener and registers with the dialog listener
 * for the add dialog's result.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridano.misc.FastXml;

import java.util.ArrayList;
import java.util.List;

public class MucListActivity extends ListActivity implements EventObserver, DialogObserver {
	
	/**
	 * Affiliation code from the intent, 1 to 4; it picks the title and, on removal, the
	 * affiliation that leaving jids receive.
	 */
	private int mAffiliation;
	/**
	 * Jid of the row that was long-pressed; it is set when the context menu is built and read when
	 * its item is chosen.
	 */
	private String mContextItem = "";
	private String mRoom = "";
	private ArrayAdapter<String> mAdapter;
	private ArrayList<String> mList;
	private Button mBadge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mAffiliation = getIntent().getIntExtra("muc_list_affiliation",0);
		mRoom = getIntent().getStringExtra("room");
		// Each child of this XML payload yields one row, taken from its jid attribute.
		FastXml fx = new FastXml(getIntent().getStringExtra("data"));
		// Stays empty when the affiliation code is not 1 to 4, for example the default 0.
		String title = "";
		
		// 1 = ban, 2 = member, 3 = admin, 4 = owner
		switch (mAffiliation) {
		case 1: 
			title = "Ban list"; 
			break;
		case 2: 
			title = "Member list";
			break; 
		case 3:
			title = "Admin list";
			break;
		case 4: 
			title = "Owner list";
			break;
		}
		
		// A single holder that nextChild refills for each child; the loop ends when nextChild
		// returns false.
		FastXml item = new FastXml();
		
		mList = new ArrayList<String>();
		
		while (fx.nextChild(item)) {
			String jid = item.attr("jid");
			mList.add(jid);
		}

		// The adapter wraps mList itself, so its insert, remove and clear calls also change mList,
		// which is what gets saved and restored.
		mAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_list_item_1,mList);
		setListAdapter(mAdapter);
		registerForContextMenu(getListView());
		
		ActionBar ab = getActionBar();
		ab.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View barview = getLayoutInflater().inflate(R.layout.actionbar,null);
		ab.setCustomView(barview);
		
		TextView textview = (TextView)PlatformUtils.findView(barview,R.id.title);
		textview.setText(title);
		ImageView imageview = (ImageView)PlatformUtils.findView(barview,R.id.icon);
		imageview.setImageDrawable(null);
		ImageButton backbutton = (ImageButton)PlatformUtils.findView(barview,android.R.id.home);
		backbutton.setOnClickListener(MiscUtils.backClick(this));
		mBadge = (Button)PlatformUtils.findView(barview,R.id.badge);
		mBadge.setOnClickListener(MiscUtils.badgeClick(this));
		MiscUtils.updateBadge(mBadge);
		
		// Both registrations are undone in onDestroy so the listeners do not keep a destroyed
		// activity.
		Global.eventListener.addObserver(this,EventListener.UNREAD_MESSAGE_CHANGED);			
		Global.dialogListener.addObserver(this);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		Global.eventListener.removeObserver(this);
		Global.dialogListener.removeObserver(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		Global.isAppVisible = false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
	}
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String tag) {
			
		if (tag.equals("DLG_ADD")) {
			String text = ((EditTextDialogFragment)dialog).getEditText();
			
			// Empty input is ignored; the text is not otherwise checked before it is shown and
			// sent.
			if (text.length() > 0) {
				// The new jid goes to the top of the list, and the view scrolls there so it is
				// visible.
				mAdapter.insert(text,0);
				getListView().setSelection(0);		
				// The values are copied into finals for the anonymous task; the network call runs
				// off the UI thread and its result is not used.
				final String room = mRoom;
				final int affiliation = mAffiliation;
				final String jid = text;
				new AsyncTask<String,Void,Boolean>() {
	
					@Override
					protected Boolean doInBackground(String... params) {					
						return Global.xmpp.sendMucAffiliationListUpdate(room,jid,affiliation);
					}
				}.execute();
			}
		}	
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog, String tag) { }		
	
	@Override
	public void onDialogCancel(DialogFragment dialog, String tag) { }

	@Override
	public String onDialogGetObserverName() { return getClass().getName(); }
	
	@Override
	public void onDialogListItemClick(DialogFragment dialog, String tag, int which) { }
	
	@Override
	public void onEvent(int event, String param, Bundle args) {
		switch (event) {
			case EventListener.UNREAD_MESSAGE_CHANGED:
				MiscUtils.updateBadge(mBadge); break;
		}
	}
	
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.muc_list,menu);
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add:
				EditTextDialogFragment.newInstance("","","Add jid","","OK","Cancel").show(this,getFragmentManager(),"DLG_ADD");
				return true;
			case R.id.clear:
				int aff = mAffiliation;
				
				// affiliation to assign to the jids leaving this list
				switch (aff) {
					case 2: aff = 0; break;
					case 3: aff = 2; break;
					case 4: aff = 2; break;
					default: aff = 0; break;
				}
				
				final String room = mRoom;
				final int affiliation = aff;
				// A snapshot is required because mAdapter.clear below empties mList before the
				// background task reads it.
				final List<String> list = new ArrayList<String>(mList);
								
				new AsyncTask<String,Void,Boolean>() {

					@Override
					protected Boolean doInBackground(String... params) {					
						return Global.xmpp.sendMucAffiliationListUpdate(room,list,affiliation);
					}
				}.execute();
				
				mAdapter.clear();				
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {
		super.onCreateContextMenu(menu,view,menuinfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuinfo;
		// The position of the pressed row gives its jid, which becomes the menu header.
		mContextItem = (String)getListView().getItemAtPosition(info.position);
		menu.setHeaderTitle(mContextItem);
		menu.add(0,R.id.remove,0,"Remove");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId()) {
			case R.id.remove:
				mAdapter.remove(mContextItem);				
				int aff = mAffiliation;
				
				// affiliation to assign to the jid leaving this list
				switch (aff) {
					case 2: aff = 0; break;
					case 3: aff = 2; break;
					case 4: aff = 2; break;
					default: aff = 0; break;
				}
				
				final String room = mRoom;
				// mContextItem is read now, before the task starts, so a later long-press cannot
				// change the jid being sent.
				final String jid = mContextItem;
				final int affiliation = aff;						
				
				new AsyncTask<String,Void,Boolean>() {

					@Override
					protected Boolean doInBackground(String... params) {					
						return Global.xmpp.sendMucAffiliationListUpdate(room,jid,affiliation);
					}					
				}.execute();
				
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saving keeps local adds and removals across recreation; onRestoreInstanceState replaces
		// the list parsed from the intent with this copy.
		outState.putStringArrayList("list",mList);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mList.clear();
		mList.addAll(savedInstanceState.getStringArrayList("list"));
		// mList was changed directly instead of through the adapter, so the adapter has to be told
		// to refresh.
		mAdapter.notifyDataSetChanged();
	}
}
