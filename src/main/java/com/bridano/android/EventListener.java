/*
 * Dispatches app events to observers by bitmask. Each observer registers with an OR of event
 * flags, and sendEvent calls onEvent on every observer whose mask shares a bit with the event.
 * Registering the same observer again replaces its earlier mask, because the map holds one entry
 * per observer.
 */
package com.bridano.android;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class EventListener {

	public static final int CONTACT_LIST_CHANGED = 1 << 0;
	public static final int CHAT_LIST_CHANGED = 1 << 1;
	public static final int CHAT_MESSAGE_ADDED = 1 << 2;
	public static final int XMPP = 1 << 3;
	public static final int SETTINGS_CHANGED = 1 << 4;
	public static final int JUNGLE = 1 << 6;
	public static final int TELNOBEX_MESSAGE = 1 << 5;
	public static final int DTMF_KEY = 1 << 7;
	public static final int UNREAD_MESSAGE_CHANGED = 1 << 8;
	public static final int BANNER_CHANGED = 1 << 9;
	public static final int AVATAR_CHANGED = 1 << 10;
	public static final int RECENT_CHANGED = 1 << 11;
	public static final int HISTORY_LOADED = 1 << 12;
	public static final int ROOM_CHANGED = 1 << 14;
	public static final int MEDIA_BUTTON_PRESSED = 1 << 15;
	
	/**
	 * Maps each observer to its flag mask. The map has no synchronization, so all calls must come
	 * from one thread.
	 */
	public Map<EventObserver, Integer> mObserverMap = new HashMap<EventObserver, Integer>();

	public void addObserver(EventObserver obs, int flags) {
		mObserverMap.put(obs, flags);
	}
	
	public void removeObserver(EventObserver obs) {
		mObserverMap.remove(obs);
	}
	
	public void sendEvent(int event, String param, Bundle extra) {
		// The loop runs over a copy, as onEvent may add or remove observers. Delivery order is
		// unspecified.
		for (Map.Entry<EventObserver, Integer> entry : new HashMap<EventObserver, Integer>(mObserverMap).entrySet()) {
			int flags = entry.getValue();
			// Example: a mask of UNREAD_MESSAGE_CHANGED | JUNGLE is 256 | 64 = 320. A JUNGLE event
			// gives 64 & 320 = 64, which is non-zero, so that observer is called.
			if ((event & flags) != 0) {
				EventObserver obs = entry.getKey();
				obs.onEvent(event, param, extra);
			}
		}
	}

}
