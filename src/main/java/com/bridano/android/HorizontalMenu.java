/*
 * Shows a popup row of borderless buttons, each with text and an icon, next to a list item.
 * Callers add buttons with add, then set a listener and an optional tag, then call showAtListView
 * with the list and the clicked item's view. A click on any button reports that button and the
 * menu to the listener, then dismisses the popup. The popup is focusable and outside-touchable and
 * has a background drawable, so touching outside it closes it.
 */
package com.bridano.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

public class HorizontalMenu {
 
	public interface OnHorizontalMenuListener {
		public void onHorizontalMenuSelected(View v, HorizontalMenu menu);
	}
	
	private Context mContext;
	private PopupWindow mPopup;
	private LinearLayout mButtonList;
	private OnHorizontalMenuListener mListener;
	private Object mTag;

	/**
	 * A null listener is allowed. The popup is dismissed on every click either way.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (mListener != null)
				mListener.onHorizontalMenuSelected(v, HorizontalMenu.this);
			mPopup.dismiss();
		}
	};
	
	public HorizontalMenu(Context context) {
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.horizontal_menu, null);
		mPopup = new PopupWindow(layout, 
								ViewGroup.LayoutParams.WRAP_CONTENT,
								ViewGroup.LayoutParams.WRAP_CONTENT, 
								true);
		// A background drawable is needed for outside touches to dismiss the popup. A
		// BitmapDrawable with no bitmap draws nothing.
		mPopup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
		mPopup.setOutsideTouchable(true);
		mButtonList = (LinearLayout) PlatformUtils.findView(layout, R.id.button_list);
	}
	
	public void showAtListView(ListView listView, View view) {
		// position at the location of the item view
		int[] drawingLocation = new int[2];
		view.getLocationInWindow(drawingLocation);
		int item_x = drawingLocation[0];
		int item_y = drawingLocation[1];
		int item_h = view.getHeight();
		// The content is measured with no size limits, because it has not been laid out yet. That
		// gives the menu's natural height before it is shown.
		mPopup.getContentView().measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
    			View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		int hmenu_h = mPopup.getContentView().getMeasuredHeight();
		// top of the first visible child of the list
		View v = listView.getChildAt(0);
		int top = 0;
		if (v != null) {
			v.getLocationInWindow(drawingLocation);
			top = drawingLocation[1];
		}
		listView.getLocationInWindow(drawingLocation);
		int bottom = drawingLocation[1] + listView.getHeight(); // the listview's bottom, in window coordinates as item_y
		int x = item_x;
		int y = item_y - hmenu_h; // Normally place the hmenu above the clicked item    
		// Example: item_y = 200, top = 180 and a menu height of 60 give y = 140, which is above
		// the top. The item bottom is 200 + 70 = 270, below a list bottom of 900, so y becomes
		// 270. If neither position fits, the popup stays above the item.
		if (y < top) { // If out of bounds
			if (item_y + item_h < bottom) // try to place below the clicked item 
				y = item_y + item_h;
		}
		// x and y are window coordinates, measured from the top-left because of the gravity.
		mPopup.showAtLocation(listView, Gravity.TOP|Gravity.LEFT, x, y);
	}
	
	public void setOnHorizontalMenuListener(final OnHorizontalMenuListener listener) {
		mListener = listener;
	}
	
	/**
	 * The id becomes the button's view id, so the listener can tell buttons apart with v.getId().
	 * Buttons appear in the order they are added.
	 */
	public void add(int id, String title, Drawable icon) {
		Button b = new Button(mContext, null, android.R.attr.borderlessButtonStyle);
		b.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT));
	    b.setId(id);
	    b.setText(title);
	    b.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	    b.setTextColor(Color.WHITE);
	    b.setTextSize(16);
	    b.setOnClickListener(mClickListener);
	    mButtonList.addView(b);
	}
	
	public void setTag(Object obj) {
		mTag = obj;
	}

	public Object getTag() {
		return mTag;
	}

	public boolean isShowing() {
		return mPopup.isShowing();
	}

	public void dismiss() {
		mPopup.dismiss();
	}

}
