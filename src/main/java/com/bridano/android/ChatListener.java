package com.bridano.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Chat Listener class provides access to all chats
 */
public class ChatListener {
	/**
	 * The map and the list hold the same Chat objects and must be changed together. Hashtable
	 * rejects null keys and values.
	 */
	public Hashtable<String, Chat> mChatMap = null;
	public List<Chat> mChatList = null;
	
	public ChatListener() {
		mChatMap = new Hashtable<String, Chat>();
		mChatList = new ArrayList<Chat>();
	}

	public Chat getChat(String jid) {
		return mChatMap.get(jid);
	}
	
	/**
	 * Adding an existing jid replaces the map entry but appends a second list entry.
	 */
	public void addChat(String jid, Chat chat) {
		mChatMap.put(jid, chat);
		mChatList.add(chat);

		// Send gui event: Chat added
		Bundle data = new Bundle();
		data.putString("jid", jid);
		// Event 2 carries the action name, with the jid in the bundle.
		Global.eventListener.sendEvent(EventListener.CHAT_LIST_CHANGED, "CHAT_ADDED", data);
	}

	/**
	 * Delete chat from hash map
	 * @param jid
	 */
	public void removeChat(String jid) {
		if (mChatMap.containsKey(jid)) {
			Chat chat = mChatMap.get(jid);
			mChatMap.remove(jid);
			mChatList.remove(chat);
			Bundle data = new Bundle();
			data.putString("jid", jid);
			Global.eventListener.sendEvent(EventListener.CHAT_LIST_CHANGED, "CHAT_REMOVED", data);
		}
	}
	
	/**
	 * Add message to chat message list and notify GUI
	 * @param msg
	 */
	public void addChatMessage(Chat chat, ChatMessage msg) {
		Debug.log("ChatListener::addChatMessage chat.jid="+chat.jid+", msg="+msg+", chat.messageList.size="+chat.messageList.size());
		chat.messageList.add(msg);

		// Send GUI event: Chat message added (chat jid changed)
		Bundle data = new Bundle();
		data.putInt("message_type", msg.type);
		// Event 4 uses the chat jid as its name, so listeners can match it to an open chat.
		Global.eventListener.sendEvent(EventListener.CHAT_MESSAGE_ADDED, chat.jid, data);
	}

	/**
	 * Creates the chat on first use. CHAT_ADDED is sent before history is loaded into it.
	 */
	public Chat chatForJid(String jid) {
		Chat chat = mChatMap.get(jid);
		if (chat == null) {
			// Create and add new empty chat
			chat = new Chat();
			chat.jid = jid;
			addChat(jid, chat);

			// Load from history
			MiscUtils.loadHistory(chat);
		}
		return chat;
	}

	public void clear() {
		mChatMap.clear();
		mChatList.clear();

		Bundle data = new Bundle();
		data.putString("jid", "");
		Global.eventListener.sendEvent(EventListener.CHAT_LIST_CHANGED, "CLEAR_ALL_CHATS", data);
	}
}
