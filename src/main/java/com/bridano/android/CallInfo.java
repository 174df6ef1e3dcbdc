/*
 * Holds one call's peer full jid, direction, session id, state (one of the CALL_STATE constants)
 * and begin and end times in milliseconds.
 */
package com.bridano.android;

class CallInfo {
	// Call state description
	public static final int CALL_STATE_RELEASED = 0;
	public static final int CALL_STATE_CALLING = 1;
	public static final int CALL_STATE_ACCEPTED = 2;
	public static final int CALL_STATE_ESTABLISHED = 3;

	public String fjid;
	public boolean incoming;
	public String sessionId;
	public int state;

	public long call_begin_millis;
	public long call_end_millis;

	CallInfo() {
	}
}
