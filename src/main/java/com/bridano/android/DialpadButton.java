/*
 * Dialpad key layout that measures its natural height once after inflation. On each layout pass it
 * compares the height it was given with that value: with less room it hides the letter line and
 * shrinks the digit to 24sp, otherwise it shows the letters and uses 36sp.
 */
package com.bridano.android;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class DialpadButton extends RelativeLayout {

	private TextView mNumber;
	private TextView mText;
	/**
	 * Natural height from an unconstrained measure, taken once in onFinishInflate.
	 */
	private int mHeight;

	public DialpadButton(Context context) {
		this(context, null);
	}

	public DialpadButton(Context context, AttributeSet attrs) {
		super(context, attrs);	
	}

	@Override
	protected void onFinishInflate() {
		mNumber = (TextView)findViewById(R.id.dialpad_button_number);
		mText = (TextView)findViewById(R.id.dialpad_button_text);
		// UNSPECIFIED specs with size 0 let the children report their full wanted size.
		measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeight = this.getMeasuredHeight();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int height = b - t;
		// Hide the letters and shrink the digit when there is less room than the natural height
		if (height < mHeight) {
			if (mText != null)
				mText.setVisibility(View.GONE);
			if (mNumber != null)
				mNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
		} else {
			if (mText != null)
				mText.setVisibility(View.VISIBLE);
			if (mNumber != null)
				mNumber.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36);
		}
		
		// Sizes are changed before the superclass lays out the children, so they are placed with
		// the new sizes.
		super.onLayout(changed, l, t, r, b);
	}
}
