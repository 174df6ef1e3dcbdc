package com.bridano.android;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridano.misc.CommonTime;

import java.util.List;

public class RecentChatsAdapter extends ArrayAdapter<RecentChatMessage> {
	/**
	 * Same list given to super, so getView reads whatever the caller changes in it; call
	 * notifyDataSetChanged after such changes.
	 */
	private List<RecentChatMessage> mList;

	public RecentChatsAdapter(List<RecentChatMessage> objects, Context context) {
		super(context, R.layout.recent_chat_list_row, objects);
		mList = objects;
	}

	@Override
	public void notifyDataSetChanged () {
		Debug.log("!!!!!!!!!!!!!!! RecentChatAdapter::notifyDataSetChanged");
		super.notifyDataSetChanged();
	}
    
	/**
	 * Caches the row's child views once at inflation so recycled rows skip the lookups.
	 */
	private static class holder {
		public TextView name;
		public TextView message;
		public TextView timestamp;
		public ImageView avatar;
		public ImageView icon;
		public TextView badge;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Debug.log("!!!!!!!!!!!!!!! RecentChatAdapter::getView::1 position=" + position);
		View row = convertView;
		holder holder = null;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.recent_chat_list_row, parent, false);

			holder = new holder();
			holder.name = (TextView)PlatformUtils.findView(row, R.id.name);
			holder.message = (TextView)PlatformUtils.findView(row, R.id.incoming_message);
			holder.timestamp = (TextView)PlatformUtils.findView(row, R.id.incoming_timestamp);
			holder.avatar = (ImageView)PlatformUtils.findView(row, R.id.avatar);
			holder.icon = (ImageView)PlatformUtils.findView(row, R.id.icon);
			holder.badge = (TextView)PlatformUtils.findView(row, R.id.badge);

			row.setTag(holder);
		} else {
			holder = (holder)row.getTag();
		}

		RecentChatMessage message = mList.get(position);
		holder.name.setText(message.name);
		// Any unread count other than zero highlights the name.
		if (message.unread == 0)
			holder.name.setTextColor(Color.BLACK);
		else holder.name.setTextColor(0xfff07801);
			
		holder.message.setText(MiscUtils.fromHtml(message.message));
		
		CommonTime today = new CommonTime();
		// Messages from today show only the time; older ones add the date.
		if (message.timestamp.date().equals(today.date()))
			holder.timestamp.setText(message.timestamp.timeShort());
		else holder.timestamp.setText(message.timestamp.dateAndTimeShort());
		
		// Group chat is checked first, so a group entry keeps the group avatar whatever its type.
		if (message.groupchat) {
			holder.avatar.setImageResource(R.drawable.avatar_group);
		} else if (message.type == ChatMessage.MESSAGE_TYPE_INVITE) {
			holder.avatar.setImageResource(R.drawable.avatar_invite);
		} else {
			Debug.log("RecentChatAdapter::getView ::2");
			Contact contact = MiscUtils.getContactForJid(message.jid);
			if (contact != null)
				Global.avatars.setBitmapForContact(contact, holder.avatar);
			else 
				holder.avatar.setImageResource(R.drawable.avatar);
		}
		
		// Rows are recycled, so icon and badge are reset on every bind or they would keep the
		// previous row's state.
		holder.icon.setImageDrawable(null);

		holder.badge.setVisibility(View.GONE);
		
		Debug.log("!!!!!!!!!!! RecentChatAdapter::getView::end position=" + position);
		return row;
    }
}
