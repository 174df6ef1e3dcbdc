/*
 * Loads and stores avatar images kept as app-private files named by their hash, decoding them
 * downsampled on background threads. getAvatarForJid answers at once from Global.bitmapCache or
 * returns null; on a miss it starts an async load that fills the cache and then sends an
 * AVATAR_CHANGED event, so callers can ask again and get the bitmap. loadLargeBitmapToView decodes
 * a bigger version straight into an ImageView and leaves the cache alone. saveAvatarForJid writes
 * the bytes under the hash that later loads read back.
 */
package com.bridano.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Avatar {
	/**
	 * Gives access to the private files directory and file streams; it is set only by the
	 * constructor.
	 */
	private Context mContext = null;

	public Avatar(Context context) {
		mContext = context;
	}

	/**
	 * Decodes the file named by hash toward 256x256 on a background thread. It shows the result in
	 * view, or the default_id resource when hash is empty, the file is missing or decoding fails.
	 */
	public void loadLargeBitmapToView(final ImageView view, final String jid, final String hash, final int default_id) {
		final String filename = hash;
		(new AsyncTask<String, Void, Bitmap>() {
			protected Bitmap doInBackground(String... urls) {
				Bitmap result = null;
				// An empty hash means there is no avatar file, so the task returns null and the
				// default image is shown.
				if (filename.length() > 0) {
					File f = new File(mContext.getFilesDir(), hash);
					if (f != null && f.exists()) {
						byte[] data = loadFromFile(filename);
						if (data != null) {
							result = decodeBitmap(data, 256, 256);
						}
					}
				}
				return result;
			}
			// Runs on the UI thread, which is why the view is only touched here.
			protected void onPostExecute(Bitmap bitmap) {
				if (bitmap != null) {
					view.setImageBitmap(bitmap);
				} else {
					view.setImageResource(default_id);
				}
			}
		}).execute();
	}

	/**
	 * On a cache miss, getAvatarForJid has already started a background load, so the placeholder
	 * set here is replaced once the AVATAR_CHANGED event makes the row redraw.
	 */
	public void setBitmapForContact(Contact c, ImageView view) {
		Bitmap bitmap = this.getAvatarForJid(c.jid, c.avatarHash);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else {
			if (c.showInvitation) {
				view.setImageResource(R.drawable.avatar_invite);
			} else {
				view.setImageResource(R.drawable.avatar);
			}
		}
	}

	/**
	 * jid and hash are required only for sending event about avatar loaded
	 */
	public Bitmap getAvatarForJid(final String jid, final String hash) {
		Bitmap result = null;
		// With an empty hash nothing is loaded and null is returned. Otherwise a cache miss also
		// returns null, and the bitmap only shows up later through the event.
		if (hash.length() == 0) {
			// no avatar for this jid
		} else {
			final String filename = hash;
			result = Global.bitmapCache.get(filename);
			if (result == null) {
				(new AsyncTask<String, Void, Bitmap>() {
					protected Bitmap doInBackground(String... urls) {
						Bitmap result = null;
						File f = new File(mContext.getFilesDir(), filename);
						if (f != null && f.exists()) {
							byte[] data = loadFromFile(filename);
							if (data != null) {
								// Uses a 64x64 target, the thumbnail size kept in the shared
								// cache.
								result = decodeBitmap(data, 64, 64);
							}
						}
						return result;
					}
					protected void onPostExecute(Bitmap bitmap) {
						if (bitmap != null) {
							Debug.log("Avatar.get filename="+filename+", jid="+jid);
							// The cache is filled before the event is sent, so a listener that
							// asks again finds the bitmap and does not start another load.
							Global.bitmapCache.put(filename, bitmap);
							// call callback for updating jid in contact list
							Bundle data = new Bundle();
							data.putString("jid", jid);
							data.putString("hash", hash);
							Debug.log("Avatar::SEND EVENT AVATAR_CHANGED jid="+jid+", hash="+hash);
							// The event is sent only on a successful decode; on failure the caller
							// keeps its placeholder.
							Global.eventListener.sendEvent(EventListener.AVATAR_CHANGED, "", data);
						}
					}
				}).execute();
			}
		}
		return result;
	}

	/**
	 * Returns a byte[] containing the contents of the
	 * specified file, or null if the file cannot be read.
	 **/
	public byte[] loadFromFile(String filename) {
		byte[] result = null;
		try {
			FileInputStream fin = mContext.openFileInput(filename);
			// Treats available() as the file size; an empty file leaves the result null.
			int length = fin.available();
			if (length > 0) {
				result = new byte[length];
				fin.read(result);
			}
			fin.close();
		} catch (Throwable e) {
			Debug.log("Avatar::loadFromFile ERROR e="+e.toString()+", msg="+e.getMessage()+", filename="+filename);
		}
		return result;
	}

	/**
	 * Try to create bitmap from array of bytes
	 **/
	public Bitmap decodeBitmap(byte[] data, int targetWidth, int targetHeight) {
		Bitmap result = null;
		if (data != null) {
			try {
				// First decode with inJustDecodeBounds=true to check dimensions
		        final BitmapFactory.Options options = new BitmapFactory.Options();
		        // The first pass only reads the image dimensions into options and allocates no
		        // pixels.
		        options.inJustDecodeBounds = true;
		        BitmapFactory.decodeByteArray(data, 0, data.length, options);
		        // The sample size is worked out from the measured size and the target, then the
		        // second pass decodes the reduced bitmap.
		        options.inSampleSize = PlatformUtils.calculateInSampleSize(options.outWidth, options.outHeight, targetWidth, targetHeight);
		        options.inJustDecodeBounds = false;
				result = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			} catch (Throwable e) {
				Debug.log("Avatar::decodeBitmap ERROR e="+e.toString()+", msg="+e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Saves avatar to cache
	 * @param hash -- hash of new avatar, used as file name
	 **/
	public boolean saveAvatarForJid(String jid, String hash, byte[] data) {
		// The file name is the hash alone, so contacts with the same hash share one file.
		return saveToFile(hash, data);
	}

	/**
	 * saves array of bytes to file
	 **/
	public boolean saveToFile(String filename, byte[] data) {
		boolean result = false;
		if (data != null) {
			FileOutputStream fout = null;
			try {
				// MODE_PRIVATE replaces any existing file with the same name.
				fout = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
				fout.write(data);
				fout.close();
				result = true;
			} catch (Throwable e) {
				Debug.log("Avatar::save ERROR: e="+e.toString()+", msg="+e.getMessage()+", filename="+filename);
				// Closes the stream on the failure path and ignores errors from closing, so false
				// is still returned.
				try { if (fout != null) fout.close(); } catch (Throwable e2) {}
			}
		}
		return result;
	}

	/**
	 * Looks in the bitmap cache first and only checks the files directory on a miss.
	 */
	public boolean exists(String filename) {
		Bitmap bitmap = Global.bitmapCache.get(filename);
		boolean result = (bitmap != null);
		if (result == false) {
			File f = new File(mContext.getFilesDir(), filename);
			result = (f != null && f.exists());
		}
		return result;
	}
}
