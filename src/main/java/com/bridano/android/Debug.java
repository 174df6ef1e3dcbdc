package com.bridano.android;

import android.os.AsyncTask;
import android.util.Log;

import com.bridano.misc.CommonTime;

/**
 * Logging helpers; log discards its message.
 */
public class Debug {
	public static final boolean ON = false;

	/** Local logging is a no-op. */
	static synchronized public void log(String msg) {
	}

	static public void syslog(final String msg) {
		// Gated on com.telnobex.Debug.ON, not on this class's ON.
		if (com.telnobex.Debug.ON && Global.networkConnection != null) {
			new AsyncTask<String, Void, Boolean>() {
				@Override
				protected Boolean doInBackground(String... strings) {
					// Rechecked because networkConnection can become null before the background
					// task runs; read once, as another thread can clear it at any time.
					com.telnobex.ZConnection connection = Global.networkConnection;
					if (com.telnobex.Debug.ON && connection != null) {
						connection.syslog.Write(msg);
						Log.d("com.bridano", new CommonTime().toString() + " " + msg);
					}
					return true;
				}
			}.execute();
		}
	}

}
