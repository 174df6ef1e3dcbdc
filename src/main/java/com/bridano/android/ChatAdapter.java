/*
 * Turns a list of ChatMessage objects into chat_row views, each holding incoming, outgoing and
 * info containers. The message type decides which one container is shown and filled. Row children
 * are looked up once per inflated view and cached in a holder tag for reuse.
 */
package com.bridano.android;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridano.misc.CommonTime;
import com.bridano.misc.Utils;

import java.util.List;

public class ChatAdapter extends ArrayAdapter<ChatMessage> {
	private List<ChatMessage> mList;

	public ChatAdapter(List<ChatMessage> list, Context ctx) {
		super(ctx, R.layout.chat_row, list);
		// Keeps the same list that was handed to ArrayAdapter, so getView reads the same positions
		// the base class counts.
		mList = list;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		holder h;
		// A new row is inflated only when there is no recycled view. Otherwise the holder stored
		// in its tag saves repeated view lookups.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.chat_row, parent, false);
			h = new holder();

			h.incoming_message = (TextView)PlatformUtils.findView(convertView, R.id.incoming_message);
			h.incoming_timestamp = (TextView)PlatformUtils.findView(convertView, R.id.incoming_timestamp);
			h.incoming_container = PlatformUtils.findView(convertView, R.id.incoming_container);

			h.outgoing_message = (TextView)PlatformUtils.findView(convertView, R.id.outgoing_message);
			h.outgoing_timestamp = (TextView)PlatformUtils.findView(convertView, R.id.outgoing_timestamp);
			h.outgoing_container = PlatformUtils.findView(convertView, R.id.outgoing_container);

			h.info_message = (TextView)PlatformUtils.findView(convertView, R.id.info_message);
			h.info_timestamp = (TextView)PlatformUtils.findView(convertView, R.id.info_timestamp);
			h.info_container = PlatformUtils.findView(convertView, R.id.info_container);
			convertView.setTag(h);

		} else {
			h = (holder) convertView.getTag();
		}

		ChatMessage cm = mList.get(position);
		
		// If the message is from today we show only time, otherwise date and time short
		CommonTime now = new CommonTime();
		String date_time;
		// Compares only the date parts, so a message sent earlier today shows just the short time,
		// and one from an earlier day shows the short date and time.
		if (cm.timestamp.date().equals(now.date())) {
			date_time = cm.timestamp.timeShort();
		} else {
			date_time = cm.timestamp.dateAndTimeShort();
		}

		Spanned message = MiscUtils.fromHtml(cm.message);
		// MESSAGE_TYPE_INVITE and any unknown type fall through to the info layout.
		switch (cm.type) {
		case ChatMessage.MESSAGE_TYPE_INCOMING:
			// Turns the first ", " separator into a line break so that date and time sit on two
			// lines in the bubble; info rows keep a single line.
			date_time = Utils.strReplace(date_time, ", ", ",\n");
			h.incoming_message.setText(message);
			h.incoming_timestamp.setText(date_time);
			// Each branch sets all three containers, because a recycled row may still show a
			// different message type.
			h.outgoing_container.setVisibility(View.GONE);
			h.incoming_container.setVisibility(View.VISIBLE);
			h.info_container.setVisibility(View.GONE);
			break;

		case ChatMessage.MESSAGE_TYPE_OUTGOING:
			date_time = Utils.strReplace(date_time, ", ", ",\n");
			h.outgoing_message.setText(message);
			h.outgoing_timestamp.setText(date_time);
			h.outgoing_container.setVisibility(View.VISIBLE);
			h.incoming_container.setVisibility(View.GONE);
			h.info_container.setVisibility(View.GONE);
			break;

		case ChatMessage.MESSAGE_TYPE_INFO:
		default:
			h.info_message.setText(message);
			h.info_timestamp.setText(date_time);
			h.outgoing_container.setVisibility(View.GONE);
			h.incoming_container.setVisibility(View.GONE);
			h.info_container.setVisibility(View.VISIBLE);
			break;
		}

		return convertView;
	}

	private static class holder {
		public TextView incoming_message;
		public TextView incoming_timestamp;
		public View incoming_container;
	
		public TextView outgoing_message;
		public TextView outgoing_timestamp;
		public View outgoing_container;

		public TextView info_message;
		public TextView info_timestamp;
		public View info_container;
	}
}
