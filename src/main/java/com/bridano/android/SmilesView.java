/*
 * Builds a popup grid of emoticon buttons from the shared Global.smiles list and reports which
 * alias the user picks. The constructor inflates the popup layout, creates a fixed number of table
 * rows and deals out one button per alias across them, tagging each button with its alias. A click
 * passes the tag to the registered listener and closes the popup; a long click shows the alias in
 * a toast. Global.smiles must be loaded before construction.
 */
package com.bridano.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

public class SmilesView {
	public interface OnSmileListener {
		public void OnSmileClicked(String which);
	}
	
	private Context mContext;
	private PopupWindow mPopup;
	private TableLayout mTable;
	private OnSmileListener mListener;
	/**
	 * Returning true consumes the long press, so no click follows it.
	 */
	private View.OnLongClickListener mLongClickListener = new View.OnLongClickListener() {
		public boolean onLongClick(View v) {
    		Debug.log("onLongClick!!!");
			Toast t = Toast.makeText(mContext, (String) v.getTag(), Toast.LENGTH_SHORT);
			t.show();
			return true;
		}
	};
	private View.OnClickListener mClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The listener is optional; the popup closes whether or not one is set.
			if (mListener != null)
				 mListener.OnSmileClicked((String) v.getTag());
			mPopup.dismiss();
		}
	};
	
	public SmilesView(Context context) {
		mContext = context;
		
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.smilies, null);
		mPopup = new PopupWindow(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, true);
		// The background wraps no bitmap, so it draws nothing visible behind the grid.
		mPopup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
		mPopup.setOutsideTouchable(true);
		mTable = (TableLayout) PlatformUtils.findView(layout, R.id.table);

		int smileSize = (int) context.getResources().getDimension(R.dimen.smile_size);
		TableRow[] tableRows;
		// Portrait uses 4 rows and landscape uses 3; the grid grows sideways as aliases are added.
		int numberOfRows = 4;
		if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			numberOfRows = 3;
		int rowCount = (int) Math.ceil((float) Global.smiles.mSmileList.size() / numberOfRows);
		tableRows = new TableRow[numberOfRows];
		for (int rowIndex = 0; rowIndex < numberOfRows; rowIndex++) {
			TableRow tr = new TableRow(context);  
			tr.setLayoutParams(new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)); 
			mTable.addView(tr);
			tableRows[rowIndex] = tr;
		}
		int index = 0;
		int row = 0;
		// Buttons are dealt out in turn, so alias i lands in row i mod numberOfRows. With 10
		// aliases and 4 rows, the rows hold 3, 3, 2 and 2 buttons.
		for (String smile : Global.smiles.mSmileList) {
			Drawable icon = Global.smiles.getDrawable(smile);  
			final ImageButton b = new ImageButton(context, null, android.R.attr.borderlessButtonStyle);
			// Ids count up from 0 in list order.
			b.setId(index++);  
			b.setTag(smile);
			b.setImageDrawable(icon);
			b.setScaleType(ImageView.ScaleType.CENTER);
			// Each button is at least twice the icon size and has half the icon size as padding on
			// every side, so a 24 px icon sits centered in a 48 px button.
			b.setMinimumHeight(2 * smileSize);
			b.setMinimumWidth(2 * smileSize);
			b.setPadding(smileSize / 2, smileSize / 2, smileSize / 2, smileSize / 2);
			b.setOnClickListener(mClickListener);
			b.setOnLongClickListener(mLongClickListener);
			tableRows[row].addView(b);
			if (++row >= numberOfRows)
				row = 0;
		}
	}
	
	public void showAtLocation(View parent, int gravity, int x, int y) {
		mPopup.showAtLocation(parent, gravity, x, y);
	}
	
	/**
	 * Measures the content without limits to get its natural height, then shows the popup at the
	 * left screen edge with its top that far above the anchor's top, so its bottom meets the
	 * anchor. Example: with the anchor at y=800 and a 300 px popup, the popup is placed at y=500.
	 */
	public void showAbove(View anchor) {
		mPopup.getContentView().measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));  
        int popup_h = mPopup.getContentView().getMeasuredHeight();
        int[] screenLocation = new int[2];
        anchor.getLocationOnScreen(screenLocation);
        mPopup.showAtLocation(anchor, Gravity.TOP|Gravity.LEFT, 0, screenLocation[1] - popup_h);
	}
	
	public void setOnSmileListener(OnSmileListener listener) {
		mListener = listener;
	}
	
	public boolean isShowing() {
		return mPopup.isShowing();
	}
	
	public void dismiss() {
		mPopup.dismiss();
	}
	
}
