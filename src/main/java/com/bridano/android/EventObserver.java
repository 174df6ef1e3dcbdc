/*
 * Receives one event flag from EventListener. The param and extra values depend on the event and
 * may be null.
 */
package com.bridano.android;

import android.os.Bundle;

public interface EventObserver {
	void onEvent (int event, String param, Bundle extra);
}
