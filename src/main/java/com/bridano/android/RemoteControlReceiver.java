package com.bridano.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media button receiver that CallActivity registers during a call. A press is passed on as
 * MEDIA_BUTTON_PRESSED, which CallActivity turns into a switch to the Bluetooth headset.
 */
public class RemoteControlReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			Debug.log("RemoteControlReceiver::onReceive event=" + event);
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN)
				Global.eventListener.sendEvent(EventListener.MEDIA_BUTTON_PRESSED, "", null);
		}
	}
}
