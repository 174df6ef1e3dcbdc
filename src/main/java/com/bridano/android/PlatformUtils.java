package com.bridano.android;

import android.view.View;

/**
 * Small platform helpers.
 */
public class PlatformUtils {

	public static View findView(View parent, int id) {
		return parent.findViewById(id);
	}

	/** C-style parse: leading blanks, optional sign, digits up to the first non-digit; 0 on garbage. */
	public static int atoi(String s) {
		if (s == null) return 0;
		int i = 0;
		int n = s.length();
		while (i < n && Character.isWhitespace(s.charAt(i))) i++;
		boolean neg = false;
		if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) {
			neg = s.charAt(i) == '-';
			i++;
		}
		int result = 0;
		while (i < n && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
			result = result * 10 + (s.charAt(i) - '0');
			i++;
		}
		return neg ? -result : result;
	}

	/** Milliseconds, the clock of CallInfo.call_begin_millis/call_end_millis. */
	public static long clock() {
		return System.currentTimeMillis();
	}

	/** Largest power of two that keeps both sides at or above the requested size. */
	public static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		if (height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}
}
