/*
 * Shows each discovery item as one text row, reusing recycled row views through a holder. The row
 * shows the item's name, or its jid when the name is empty.
 */
package com.bridano.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DiscoItemsAdapter extends ArrayAdapter<DiscoItem> {
	
	/**
	 * The list handed to the ArrayAdapter constructor. getView reads it directly, so add and
	 * remove through the adapter show up here.
	 */
	private List<DiscoItem> mList;
	
	public DiscoItemsAdapter(List<DiscoItem> list, Context ctx) {
		super(ctx, R.layout.disco_items_row, list);
		mList = list;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Debug.log("DiscoItemsAdapter::getView position=" + position);
		View row = convertView;
		ViewHolder holder;
		// A fresh row is inflated and its TextView looked up once. Recycled rows reuse the holder
		// stored in their tag.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(R.layout.disco_items_row, parent, false);
			holder = new ViewHolder();
			holder.name = (TextView)PlatformUtils.findView(row, R.id.name);
			row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}
		DiscoItem item = mList.get(position);
		holder.name.setText(item.name.length() > 0 ? item.name : item.jid);
		return row;
	}
	
	private static class ViewHolder {
		public TextView name;
	}
}
