/*
 * List adapter for BridanoStunIp entries with an extra header row on top. getCount reports one
 * more than the list size. getView fills position 0 with column titles and each later position p
 * from list item p-1, showing its addr, level and latency as text. Rows are recycled through a
 * holder stored in the view's tag.
 */
package com.bridano.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.bridano.misc.BridanoStunIp;

import java.util.List;

public class StunIpAdapter extends ArrayAdapter<BridanoStunIp> {
	private List<BridanoStunIp> mList;

	public StunIpAdapter(List<BridanoStunIp> list, Context ctx) {
		super(ctx, R.layout.stunip_row, list);
		// getView and getCount read this same list reference, so changes made to it show up after
		// notifyDataSetChanged.
		mList = list;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder h;
		Debug.log("StunIpAdapter::getView position=" + position);
		if(convertView==null) {
			Debug.log("StunIpAdapter::getView ::2");
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			Debug.log("StunIpAdapter::getView ::3");
			convertView = inflater.inflate(R.layout.stunip_row, parent, false);
			Debug.log("StunIpAdapter::getView ::4");
			h = new holder();
			Debug.log("StunIpAdapter::getView ::5");
			h.addr = (TextView) PlatformUtils.findView(convertView, R.id.addr);
			Debug.log("StunIpAdapter::getView ::6");
			h.level = (TextView) PlatformUtils.findView(convertView, R.id.level);
			Debug.log("StunIpAdapter::getView ::7");
			h.latency = (TextView) PlatformUtils.findView(convertView, R.id.latency);
			Debug.log("StunIpAdapter::getView ::8");
			convertView.setTag(h);
		} else {
			Debug.log("StunIpAdapter::getView ::9");
			h = (holder) convertView.getTag();
		}
		if (position == 0) {
			h.addr.setText("IP-address");
			h.level.setText("level, %");
			h.latency.setText("latency, ms");
		} else {
			// Shifted by one for the header: position 1 shows item 0.
			BridanoStunIp stun_addr = mList.get(position - 1);
			h.addr.setText(stun_addr.addr);
			h.level.setText("" + stun_addr.level);
			h.latency.setText("" + stun_addr.latency);			
		}
		return convertView;
	}
	/**
	 * An empty list still gives a count of 1, so only the header row is shown.
	 */
	@Override
	public int getCount() {
		return mList.size() + 1;
	}
	private static class holder {
		public TextView addr;
		public TextView level;
		public TextView latency;
	}
}
