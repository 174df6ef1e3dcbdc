package com.bridano.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.List;

/**
 * Spinner for a multiple choice: a click opens a dialog with a check box per label, and the
 * spinner shows the selected labels joined by commas.
 */
public class MultiSpinner extends Spinner {
	private List<String> mItems;
	private boolean[] mSelected;

	public MultiSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * selected runs parallel to labels and is kept (not copied); the dialog changes it in place.
	 */
	public void setItems(List<String> labels, boolean[] selected) {
		mItems = labels;
		mSelected = selected;
		updateSummary();
	}

	public boolean[] getSelected() {
		return mSelected;
	}

	@Override
	public boolean performClick() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		builder.setMultiChoiceItems(mItems.toArray(new CharSequence[mItems.size()]), mSelected,
				new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				mSelected[which] = isChecked;
				updateSummary();
			}
		});
		builder.setPositiveButton("OK", null);
		builder.show();
		return true;
	}

	private void updateSummary() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < mItems.size(); i++) {
			if (mSelected[i]) {
				if (sb.length() > 0)
					sb.append(", ");
				sb.append(mItems.get(i));
			}
		}
		setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] { sb.toString() }));
	}
}
