package com.bridano.android;

import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Chat keeps all messages for one conversation
 */
public class Chat {
	public String jid = "";
	public String recipientFulljid = "";
	public String fixedFulljid = "";

	/**
	 * Saved list and edit-box states, restored when the chat is shown again.
	 */
	public Parcelable listState = null;	// list state as Parcelable
	public Parcelable editState = null;	// edit text state as Parcelable

	public List<ChatMessage> messageList;
	public long historyRowId;
	public boolean groupchat;
	public long closeTimestampMillis;

	public Chat() {
		messageList = new ArrayList<ChatMessage>();
		// Starts above any real row id, so every stored row compares lower.
		historyRowId = Long.MAX_VALUE;
		groupchat = false;
		closeTimestampMillis = 0;
	}
}
