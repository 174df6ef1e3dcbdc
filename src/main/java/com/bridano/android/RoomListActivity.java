package com.bridano.android;

import android.app.ActionBar;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Bundle;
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

import com.bridano.misc.CommonTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lists the chat rooms saved in "com.bridano.chatrooms" (written by AddRoomActivity), newest first.
 * A tap joins or opens the room, add and edit go through AddRoomActivity, and remove leaves the
 * room and deletes its saved entry.
 */
public class RoomListActivity extends ListActivity implements EventObserver {
	private List<Room> mList;
	private RoomAdapter mAdapter;
	private Room mContextRoom;
	private Button mBadge;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Debug.log("RoomListActivity::onCreate");
		super.onCreate(savedInstanceState);
		// Nothing is set up unless this returns true, and mAdapter then stays null.
		if (MiscUtils.checkNormalStartAndFinish(this)) {
			setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
			setContentView(R.layout.room_list);

			ActionBar actionBar = getActionBar();
			actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			View actionBarView = getLayoutInflater().inflate(R.layout.actionbar, null);
			actionBar.setCustomView(actionBarView);
			TextView title = (TextView) PlatformUtils.findView(actionBarView, R.id.title);
			title.setText("Chat rooms");
			ImageView icon = (ImageView) PlatformUtils.findView(actionBarView, R.id.icon);
			icon.setImageDrawable(null);
			ImageButton back = (ImageButton) PlatformUtils.findView(actionBarView, android.R.id.home);
			back.setOnClickListener(MiscUtils.backClick(this));
			mBadge = (Button) PlatformUtils.findView(actionBarView, R.id.badge);
			mBadge.setOnClickListener(MiscUtils.badgeClick(this));
			MiscUtils.updateBadge(mBadge);

			// The adapter keeps this list. loadRooms refills the same list.
			mList = new ArrayList<Room>();
			mAdapter = new RoomAdapter(mList, this);
			setListAdapter(mAdapter);
			registerForContextMenu(getListView());

			// The unread-message event refreshes the badge. The observer is removed in onDestroy.
			Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Global.eventListener.removeObserver(this);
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
		// Reloaded on every return, so rooms added, edited or joined elsewhere show up.
		if (mAdapter != null)
			loadRooms();
	}

	private void loadRooms() {
		SharedPreferences pref = getSharedPreferences("com.bridano.chatrooms", MODE_PRIVATE);
		mList.clear();
		for (String key : pref.getAll().keySet()) {
			if (key.startsWith("room_")) {
				Room r = new Room();
				r.room = pref.getString(key, "");
				r.nick = pref.getString("nick_" + r.room, "");
				r.password = pref.getString("password_" + r.room, "");
				r.timestamp = CommonTime.valueOf(pref.getString("timestamp_" + r.room, ""));
				mList.add(r);
			}
		}
		Collections.sort(mList, new Comparator<Room>() {
			@Override
			public int compare(Room a, Room b) {
				return b.timestamp.compareTo(a.timestamp);
			}
		});
		mAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Room r = (Room) l.getItemAtPosition(position);
		Debug.log("RoomListActivity::onListItemClick room=" + r.room);
		// ChatActivity joins the room with the saved nick and password if it is not joined yet.
		MiscUtils.openChat(this, r.room, true);
	}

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
		getMenuInflater().inflate(R.menu.room_list, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.add: {
				// AddRoomActivity requires the "room" extra. "" means a new room.
				Intent intent = new Intent(this, AddRoomActivity.class);
				intent.putExtra("room", "");
				startActivity(intent);
				return true;
			}
			case R.id.refresh:
				loadRooms();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuinfo) {
		super.onCreateContextMenu(menu, view, menuinfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuinfo;
		// Kept because onContextItemSelected reads the chosen room from this field.
		mContextRoom = (Room) getListView().getItemAtPosition(info.position);
		menu.setHeaderTitle(mContextRoom.room);
		menu.add(0, R.id.change, 0, "Edit");
		menu.add(0, R.id.remove, 0, "Remove");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.change: {
				Intent intent = new Intent(this, AddRoomActivity.class);
				intent.putExtra("room", mContextRoom.room);
				startActivity(intent);
				return true;
			}
			case R.id.remove: {
				// leaveRoom does nothing for a room that is not joined.
				MiscUtils.leaveRoom(mContextRoom.room);
				SharedPreferences pref = getSharedPreferences("com.bridano.chatrooms", MODE_PRIVATE);
				SharedPreferences.Editor editor = pref.edit();
				editor.remove("room_" + mContextRoom.room);
				editor.remove("nick_" + mContextRoom.room);
				editor.remove("password_" + mContextRoom.room);
				editor.remove("timestamp_" + mContextRoom.room);
				editor.apply();
				mAdapter.remove(mContextRoom);
				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}
	}
}
