package com.bridano.android;

/**
 *
 * @brief Chat message data structure with some fields for list display purposes.
 *
 */
public class RecentChatMessage extends ChatMessage {
	/**
	 * @brief Database row id.
	 */
	public long rowid;
	/**
	 * @brief Number of this messages unreaded by user.
	 */
	public int unread;

	RecentChatMessage() {
	}

	/**
	 * Fields are assigned, so msg must not be null, and object fields such as timestamp stay
	 * shared with msg.
	 */
	RecentChatMessage(ChatMessage msg, int _unread, long _rowid) {
		rowid = _rowid;
		unread = _unread;

		jid = msg.jid;
		name = msg.name;
		timestamp = msg.timestamp;
		type = msg.type;
		message = msg.message;
		groupchat = msg.groupchat;
	}
};
