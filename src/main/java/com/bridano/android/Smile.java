/*
 * Wraps another drawable and scales its bounds once, in the constructor, so that its height equals
 * the given size. Drawing, opacity, alpha and color filter are forwarded to the wrapped drawable.
 * The intrinsic width and height report those scaled bounds, not the image's own size.
 */
package com.bridano.android;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;

public class Smile extends Drawable {
	Drawable mSmile;
	
	public Smile(Drawable d, float smileSize) { // aspect ratio is preserved
		mSmile = d;
		int w = d.getIntrinsicWidth();
		int h = d.getIntrinsicHeight();
		// Example: a 20x40 image with size 24 gives a factor of 0.6 and bounds of 12x24; ceil
		// rounds any fractional result up.
		float scaleFactor = smileSize / h;
		mSmile.setBounds(0, 0, (int) Math.ceil(w * scaleFactor), (int) Math.ceil(h * scaleFactor));
		setBounds(mSmile.getBounds());
	}
	
	@Override
	public int getIntrinsicHeight() {
		return mSmile.getBounds().height();
	}
	@Override
	public int getIntrinsicWidth() {
		return mSmile.getBounds().width();
	}
	@Override
	public void draw(Canvas canvas) {
		mSmile.draw(canvas);
	}
	@Override
	public int getOpacity() {
		return mSmile.getOpacity();
	}
	@Override
	public void setAlpha(int alpha) {
		mSmile.setAlpha(alpha);
	}
	@Override
	public void setColorFilter(ColorFilter cf) {
		mSmile.setColorFilter(cf);
	}
	
}
