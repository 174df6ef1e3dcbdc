package com.bridano.android;

import com.bridano.misc.CommonTime;

/**
 * Class for storing all information about chat messages
 */
public class ChatMessage {
	/**
	 * Values for type. Adapters render INVITE the same as INFO.
	 */
	public static final int MESSAGE_TYPE_INFO = 1;
	public static final int MESSAGE_TYPE_INCOMING = 2;
	public static final int MESSAGE_TYPE_OUTGOING = 3;
	public static final int MESSAGE_TYPE_INVITE = 4;
	
	public String jid = "";
	public String name = "";
	public CommonTime timestamp = new CommonTime();
	public String message = "";
	/**
	 * A new message defaults to the info type.
	 */
	public int type = MESSAGE_TYPE_INFO;	// message type (info, incoming, outgoing, invite)
	public boolean groupchat;
	
	public ChatMessage() {
	}
}
