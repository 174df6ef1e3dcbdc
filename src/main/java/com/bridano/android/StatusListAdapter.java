/*
 * Spinner adapter that shows integer status codes as a title plus a platform presence icon, using
 * the status layout. getView builds or reuses a row through a holder kept in the view's tag, then
 * fills it from the code at that position. getDropDownView reuses getView and only adds vertical
 * padding for the open list.
 */
package com.bridano.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.List;

public class StatusListAdapter extends ArrayAdapter<Integer> implements SpinnerAdapter {
	private Context mContext;
	private List<Integer> mList;

	public StatusListAdapter(List<Integer> list, Context ctx) {
		super(ctx, R.layout.status, list);
		mList = list;
		mContext = ctx;
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		// Open-list rows get 10 px of vertical padding; closed rows are inflated with none.
		View v = getView(position, convertView, parent);
		v.setPadding(5, 10, 5, 10);
		return v;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder h;
		// Only new views are inflated and padded; a recycled view keeps its holder and whatever
		// padding it last had.
		if(convertView==null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.status, parent, false);
			convertView.setPadding(5, 0, 5, 0);
			TextView title = (TextView) convertView.findViewById(R.id.status_title);
			ImageView icon = (ImageView) convertView.findViewById(R.id.status_icon);
			h = new holder();
			h.title = title;
			h.icon = icon;
			convertView.setTag(h);
		} else {
			h = (holder) convertView.getTag();
		}

		Integer status = mList.get(position);
		// Codes outside 0 to 3 match no case and leave the row's title and icon as they were.
		switch (status) {
				case 0: // offline
					h.title.setText("Offline");
					h.icon.setImageResource(android.R.drawable.presence_offline);
					break;
				case 1: // online
					h.title.setText("Available");
					h.icon.setImageResource(android.R.drawable.presence_online);
					break;
				case 2: // busy
					h.title.setText("Busy");
					h.icon.setImageResource(android.R.drawable.presence_busy);
					break;
				case 3: // away
					h.title.setText("Away");
					h.icon.setImageResource(android.R.drawable.presence_away);
					break;
		}
		return convertView;
	}
	/**
	 * Caches the row's child views in the view's tag so that recycled rows skip the lookups.
	 */
	private static class holder {
		public TextView title;
		public ImageView icon;
	}
}
