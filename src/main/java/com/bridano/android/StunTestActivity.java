/*
 * Screen that lists the entries of Global.bridanoTurnList through StunIpAdapter, under a custom
 * action bar with a back button and an unread badge. The refresh menu item shows a wait dialog
 * tagged DLG_TEST, runs BridanoService.pingStunList in the background on the list from getList,
 * then refreshes the adapter and closes the dialog. The activity listens for unread-message events
 * to keep the badge current; its dialog callbacks do nothing.
 */
package com.bridano.android;

import android.app.ActionBar;
import android.app.DialogFragment;
import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridano.misc.BridanoStunIp;

import java.util.List;

public class StunTestActivity extends ListActivity implements EventObserver, DialogObserver {
	private StunIpAdapter mAdapter;
	private Button mBadge;
	private boolean mIsResumed;

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter keeps the list returned here; the refresh task calls getList again and
        // afterwards only notifies the adapter.
        mAdapter = new StunIpAdapter(Global.bridanoTurnList.getList(), this);
        setListAdapter(mAdapter);
        
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		View actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
		actionBar.setCustomView(actionBarView);
		TextView title = (TextView) PlatformUtils.findView(actionBarView, R.id.title);
		title.setText("Connectivity test");
		ImageView icon = (ImageView) PlatformUtils.findView(actionBarView, R.id.icon);
		// Clearing the icon leaves just the title and buttons in the custom bar.
		icon.setImageDrawable(null);
		ImageButton back = (ImageButton) PlatformUtils.findView(actionBarView, android.R.id.home);
		back.setOnClickListener(MiscUtils.backClick(this));
		mBadge = (Button) PlatformUtils.findView(actionBarView, R.id.badge);
		mBadge.setOnClickListener(MiscUtils.badgeClick(this));
		// Sets the badge from the current unread state; later changes arrive through onEvent.
		MiscUtils.updateBadge(mBadge);
		
		// The unread-message event refreshes the badge. Both observers are removed in onDestroy.
		Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED);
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
		// Read by the refresh task so it touches fragments only while the activity is resumed.
		mIsResumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		Global.isAppVisible = true;
		mIsResumed = true;
	}

	// DialogObserver
	@Override
	public void onDialogPositiveClick(DialogFragment dialog, String tag) {
	}
	@Override
	public void onDialogNegativeClick(DialogFragment dialog, String tag) {
	}
	@Override
	public void onDialogCancel(DialogFragment dialog, String tag) {
	}
	@Override
	public String onDialogGetObserverName() {
		return getClass().getName();
	}
	@Override
	public void onDialogListItemClick(DialogFragment dialog, String tag, int index) {
	}
	// end DialogObserver
	
	@Override
	public void onEvent(int ev, String params, Bundle args) {
		switch (ev) {
			case EventListener.UNREAD_MESSAGE_CHANGED:
				MiscUtils.updateBadge(mBadge);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.stuntest, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.refresh:
	        	// The task finds this dialog again by the DLG_TEST tag when it finishes.
	        	WaitDialogFragment.newInstance("Send ping packets...", "Cancel").show(this, getFragmentManager(), "DLG_TEST");
	        	AsyncTask<String, Void, Boolean> task = new AsyncTask<String, Void, Boolean>() {
	    			@Override
	    			protected Boolean doInBackground(String... data) {
						// Runs off the UI thread, so the pings do not block the screen while they
						// wait for replies.
						List<BridanoStunIp> list = Global.bridanoTurnList.getList();
	    				BridanoService.pingStunList(list);
	    				return true;
	    			}
	    			@Override
	    			protected void onPostExecute(Boolean rc) {
	    				mAdapter.notifyDataSetChanged();
	    				// If the activity is paused when the pings finish, the list is still
	    				// refreshed but the wait dialog stays open.
	    				if (mIsResumed) {
	    					DialogFragment dialog = (DialogFragment) getFragmentManager().findFragmentByTag("DLG_TEST");
	    					if (dialog != null)
	    						dialog.dismiss();
	    				}
	    			}
	    	    };
	    	    task.execute();
	            // Returning true marks the refresh item as handled.
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

}
