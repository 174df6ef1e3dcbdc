/*
 * Loads emoticons from the smilies asset folder and hands them out as drawables for HTML text. The
 * constructor pairs each line of define.ini with the asset at the same position in the folder
 * listing. It maps every comma-separated alias on that line to that file and keeps the line's
 * first alias as its list entry. It then decodes each mapped file into a scaled Smile and caches
 * it by filename. smileFromText finds the earliest alias in a string, and getDrawable resolves an
 * alias through the alias map and then the cache.
 */
package com.bridano.android;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class Smiles implements Html.ImageGetter {
	private Map<String,Drawable> mBitmapCache = new HashMap<String,Drawable>();
	/**
	 * Alias to asset filename; several aliases can point to the same file.
	 */
	public Map<String,String> mSmileMap = new HashMap<String,String>();
	public List<String> mSmileList = new ArrayList<String>(); // one smile - one filename, but may be more than one text
	
	public Smiles(Context context) {
		BufferedReader br = null;
		try {
			// Line N of define.ini is paired with entry N of this listing, so the result depends
			// on the listing's order; define.ini is removed first so it is not counted. If
			// define.ini has more lines than there are files, get throws and the catch below stops
			// loading before any image is decoded.
			List<String> filelist = new ArrayList<String>(Arrays.asList(context.getResources().getAssets().list("smilies")));
			filelist.remove("define.ini");
			InputStream in = context.getResources().getAssets().open("smilies/define.ini");
			if (in != null) {
				br = new BufferedReader(new InputStreamReader(in));
				int lineCount = 0;
				while (true) {
					String line = br.readLine();
					if (line == null)
						break;
					String filename = filelist.get(lineCount);
					boolean first = true;
					String[] aliases = line.split(",");
					for (int j = 0; j < aliases.length; j++) {
						String alias = aliases[j].trim();
						// Blank aliases, such as one after a trailing comma, are skipped; a line
						// with no non-blank alias still uses up a file.
						if (alias.length() > 0) {
							// An alias repeated on a later line overwrites the earlier mapping,
							// while the earlier line keeps its list entry.
							mSmileMap.put(alias, filename);
							if (first) { // add only one times
								first = false;
								mSmileList.add(alias);
							}
						}
					}
					lineCount++;
				}
				br.close();
			}
		} catch (Throwable e) {
			Debug.log("Smiles::Smiles ERROR::1"
					+ " e=" + e
					+ ", message=" + e.getMessage());
			try { if (br != null) br.close(); } catch (Throwable e2) {}
			// Returning here leaves the cache empty, so getDrawable gives null for every alias.
			return;
		}

		float smileSize = context.getResources().getDimension(R.dimen.smile_size);
		// values() yields a filename once per alias, so a file shared by several aliases is
		// decoded again each time and the last decode stays in the cache.
		for (String filename : mSmileMap.values()) {
			try {
				InputStream is = context.getResources().getAssets().open("smilies/" + filename);
				if (is != null) {
					Drawable drawable = Drawable.createFromStream(is, "smile");
					is.close();
					if (drawable != null) {
						Smile smile = new Smile(drawable, smileSize);
						mBitmapCache.put(filename, smile);
					}
				}
			} catch (Throwable e) {
				Debug.log("Smiles::Smiles ERROR::2"
						+ " e=" + e
						+ ", message=" + e.getMessage());
				// The first failure stops the loop, and files not yet visited stay uncached.
				break;
			}
		}
	}
	
	/**
	 * Checks every alias and returns the index of the earliest match in text, or -1; the matched
	 * alias goes into smileText[0], which stays empty when nothing matches. When two aliases start
	 * at the same index, the longer one wins: in "a:))" both ":)" and ":))" match at 1, and ":))"
	 * is chosen. smileText needs at least one slot.
	 */
	public int smileFromText(String text, String[] smileText) {
		int resultPos = -1;
		smileText[0] = "";
		for (String alias : mSmileMap.keySet()) {
			int pos = text.indexOf(alias);
			if (pos != -1) {
				if (resultPos == -1 || pos < resultPos || (pos == resultPos && alias.length() > smileText[0].length())) {
					resultPos = pos;
					smileText[0] = alias;
				}
			}
		}
		return resultPos;
	}
	
	/**
	 * Returns null for an unknown alias and for a file that failed to decode.
	 */
	@Override
    public Drawable getDrawable(String alias) {
		Drawable bitmap = null;
		String filename = mSmileMap.get(alias);
		if (filename != null)
			bitmap = mBitmapCache.get(filename);
		return bitmap;
    }
}
