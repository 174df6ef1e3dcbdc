/*
 * Inflates its own text field and close button, then passes the field's full text to at most one
 * listener after each edit; with no listener set, edits go unreported.
 */
package com.bridano.android;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Search field used as the action view of the contact list's search item. Every text change is
 * reported to the listener, and the close button clears the text (which reports "").
 */
public class SearchView extends LinearLayout {

	public interface OnQueryTextListener {
		/**
		 * The text watcher below ignores this return value.
		 */
		boolean onQueryTextChange(String query);
	}

	private EditText mSearchText;
	private OnQueryTextListener mListener;

	public SearchView(Context context) {
		this(context, null);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Passing this as root with attach true makes the layout's views children of this view,
		// which the lookups below rely on.
		LayoutInflater.from(context).inflate(R.layout.search_view, this, true);

		mSearchText = (EditText) PlatformUtils.findView(this, R.id.search_text);
		mSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				// s holds the whole current text, not only the changed part.
				if (mListener != null)
					mListener.onQueryTextChange(s.toString());
			}
		});

		View close = PlatformUtils.findView(this, R.id.close_button);
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mSearchText.setText("");
			}
		});
	}

	/**
	 * Replaces any earlier listener; null stops the reporting.
	 */
	public void setOnQueryTextListener(OnQueryTextListener listener) {
		mListener = listener;
	}

	public void setHint(CharSequence hint) {
		mSearchText.setHint(hint);
	}
}
