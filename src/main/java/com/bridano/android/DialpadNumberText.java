/*
 * Number field that tells the system it is not a text editor, so no soft keyboard opens, while its
 * text stays selectable.
 */
package com.bridano.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class DialpadNumberText extends EditText {
	
	public DialpadNumberText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTextIsSelectable(true);
	}

	public boolean onCheckIsTextEditor() {
		return false;
	}
}
