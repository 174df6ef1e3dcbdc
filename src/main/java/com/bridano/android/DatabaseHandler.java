package com.bridano.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bridano.misc.CommonTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One SQLite file, "base", holds two tables, and every row is tagged with the current username.
 * Each method opens the database, does its work and closes it again. Errors are logged and
 * swallowed, so callers only ever see empty results or -1.
 */
public class DatabaseHandler extends SQLiteOpenHelper {

	/**
	 * Every query and delete filters on this value. After setUsername, rows stored under other
	 * usernames stay in the file but are no longer visible.
	 */
	private String mUsername = new String("");

	public void setUsername(String username) {
		mUsername = username;
	}

	public DatabaseHandler(Context context) {
		// Raising this version number runs onUpgrade, which drops all stored history and recent
		// rows.
		super(context, "base", null, 5);
	}

	@Override
	/**
	 * method called at creation of database.
	 */
	public void onCreate(SQLiteDatabase db) {
		// A failing statement stops the rest, so later tables or indexes may be missing; the error
		// is only logged.
		try {
			db.execSQL("create table history (username text, timestamp text, jid text, type integer, name text, message text, groupchat integer)");
			db.execSQL("create index history_idx1 on history (timestamp)");
			db.execSQL("create index history_idx2 on history (jid)");
			db.execSQL("create index history_idx3 on history (username)");
			db.execSQL("create table recent (username text, timestamp text, jid text, type integer, name text, message text, unread integer, groupchat integer)");
			db.execSQL("create index recent_idx1 on recent (jid)");
			db.execSQL("create index recent_idx2 on recent (username)");
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::onCreate ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
	}

	/**
	 * method called in case of database version change.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Debug.log("DatabaseHandler.onUpgrade oldVersion=" + oldVersion + ", newVersion=" + newVersion);
		// Drop tables if existed
		db.execSQL("drop table if exists history");
		db.execSQL("drop table if exists recent");
		// Creating tables again
		onCreate(db);
	}

	/**
	 * adds complete chat message to the history table.
	 * 
	 * @param msg
	 * @return long rowid (-1 for error)
	 */
	public long addToHistory(ChatMessage msg) {
		Debug.log("DatabaseHandler::addToHistory jid=" + msg.jid + ", message=" + msg.message);
		SQLiteDatabase db = null;
		// Stays -1 if an exception occurs, which matches what SQLiteDatabase.insert returns on
		// failure.
		long rc = -1; // row ID = error
		try {
			db = this.getWritableDatabase();
			ContentValues cv_insert = new ContentValues();
			// Stored as text and read back with CommonTime.valueOf, so both formats must stay
			// compatible. A null timestamp throws here and the method returns -1.
			cv_insert.put("timestamp", msg.timestamp.toString());
			cv_insert.put("jid", msg.jid);
			cv_insert.put("name", msg.name);
			cv_insert.put("type", msg.type);
			cv_insert.put("message", msg.message);
			cv_insert.put("username", mUsername);
			cv_insert.put("groupchat", msg.groupchat);
			rc = db.insert("history", null, cv_insert);
			Debug.log("DatabaseHandler::addToHistory::2 rc=" + rc);
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::addToHistory ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
		if (db != null)
			db.close();
		return rc;
	}

	/**
	 * Returns chat messages for a jid from internal SQLite database, older than the given row id, in ascending
	 * order.
	 * 
	 * @param jid
	 *            the jid of the chat
	 * @param limit
	 *            maximum number of messages
	 * @param rowId
	 *            only rows with a smaller row id are returned
	 * @return List<HistoryChatMessage> messages from DB
	 */
	public List<HistoryChatMessage> getHistory(String jid, int limit, long rowId) {
		Debug.log("DatabaseHandler::getFromHistory jid=" + jid + ", limit=" + limit + ", rowId=" + rowId);
		List<HistoryChatMessage> list = new ArrayList<HistoryChatMessage>();
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			// Paging works backwards: take the newest limit rows below rowId, then reverse them.
			// With rows 1..10, limit 3 and rowId 8 the query yields 7,6,5 and the caller gets
			// 5,6,7. Pass the smallest returned rowid to fetch the next older page.
			Cursor cur = db.rawQuery(
					"select rowid, timestamp, jid, type, name, message, groupchat from history where rowid<? and jid=? and username = ? order by rowid desc limit ?",
					new String[] { String.valueOf(rowId), jid, mUsername, String.valueOf(limit) });
			if (cur.moveToFirst()) {
				do {
					HistoryChatMessage msg = new HistoryChatMessage();
					msg.rowid = cur.getLong(0); // rowid
					msg.timestamp = CommonTime.valueOf(cur.getString(1));
					msg.jid = cur.getString(2);
					msg.type = cur.getInt(3);
					msg.name = cur.getString(4);
					msg.message = cur.getString(5);
					// Only a stored 1 reads as a group chat.
					msg.groupchat = (cur.getInt(6) == 1);
					list.add(msg);
				} while (cur.moveToNext());
				Collections.reverse(list);
			}
			cur.close();
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::getFromHistory ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
		if (db != null)
			db.close();
		Debug.log("DatabaseHandler::getFromHistory list.size=" + list.size());
		return list;
	}

	/**
	 * adds complete chat message to the recent table.
	 * 
	 * 
	 * @param msg
	 * @return nothing
	 */
	public void addToRecent(ChatMessage msg, int unread) {
		Debug.log("DatabaseHandler::addToRecent jid=" + msg.jid + ", message=" + msg.message);
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// we should keep only one recent message for every jid -> delete first if needed
			int rc = db.delete("recent", "jid = ? and username = ?", new String[] { msg.jid, mUsername });
			Debug.log("DatabaseHandler::addToRecent::1 delete rc=" + rc);
			// and now insert the current
			ContentValues cv_insert = new ContentValues();
			cv_insert.put("timestamp", msg.timestamp.toString());
			cv_insert.put("jid", msg.jid);
			cv_insert.put("name", msg.name);
			cv_insert.put("type", msg.type);
			cv_insert.put("message", msg.message);
			cv_insert.put("unread", String.valueOf(unread));
			cv_insert.put("username", mUsername);
			cv_insert.put("groupchat", msg.groupchat);
			long rc1 = db.insert("recent", null, cv_insert);
			Debug.log("DatabaseHandler::addToRecent::2 insert rc=" + rc1);
			// Long.MAX_VALUE marks "not yet set". A failed insert (-1) must not replace it.
			if (Global.recentRowId == Long.MAX_VALUE && rc1 != -1)
				Global.recentRowId = rc1; // Only the first time change default value to the real one.
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::addToRecent ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
		if (db != null)
			db.close();
	}

	/**
	 * Returns recent chat messages from internal SQLite database.
	 * 
	 * @return List<RecentChatMessage> messages from DB
	 */
	public List<RecentChatMessage> getRecent(int limit, long rowId) {
		Debug.log("DatabaseHandler::getFromRecent limit=" + limit + ", rowId=" + rowId);
		List<RecentChatMessage> list = new ArrayList<RecentChatMessage>();
		SQLiteDatabase db = null;
		try {
			db = this.getReadableDatabase();
			// Same rowid paging as getHistory, but the result is not reversed, so the newest entry
			// comes first.
			Cursor cur = db.rawQuery(
					"select rowid, timestamp, jid, type, name, message, unread, groupchat from recent where rowid<? and username = ? order by rowid desc limit ?",
					new String[] { String.valueOf(rowId), mUsername, String.valueOf(limit) });
			if (cur.moveToFirst()) {
				do {
					RecentChatMessage msg = new RecentChatMessage();
					msg.rowid = cur.getLong(0);
					msg.timestamp = CommonTime.valueOf(cur.getString(1));
					msg.jid = cur.getString(2);
					msg.type = cur.getInt(3);
					msg.name = cur.getString(4);
					msg.message = cur.getString(5);
					msg.unread = cur.getInt(6);
					msg.groupchat = (cur.getInt(7) == 1);
					list.add(msg);
					Debug.log("DatabaseHandler::getFromRecent::3 !!!!!!!!!!!!!!! rowid=" + cur.getLong(0) + ", timestamp=" + cur.getString(1) + ", jid=" + cur.getString(2));
				} while (cur.moveToNext());
			}
			cur.close();
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::getFromRecent ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
		if (db != null)
			db.close();
		Debug.log("DatabaseHandler::getFromRecent list.size=" + list.size());
		return list;
	}

	/**
	 * remove one message from recent table by jid.
	 * 
	 * 
	 * @param jid
	 * @return nothing
	 */
	public void removeFromRecent(String jid) {
		Debug.log("DatabaseHandler::removeFromRecent jid=" + jid);
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			int rc = db.delete("recent", "jid = ? and username = ?", new String[] { jid, mUsername });
			Debug.log("DatabaseHandler::removeFromRecent::1 delete rc=" + rc);
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::removeFromRecent ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
		if (db != null)
			db.close();
	}

	/**
	 * Clear recent table.
	 * 
	 * 
	 * @param none
	 * @return nothing
	 */
	public void clearRecent() {
		Debug.log("DatabaseHandler::clearRecent");
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			// Removes only the current username's rows; other accounts keep their recent list.
			int rc = db.delete("recent", "username = ?", new String[] { mUsername });
			Debug.log("DatabaseHandler::clearRecent::1 delete rc=" + rc);
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::removeFromRecent ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
		if (db != null)
			db.close();
	}

	/**
	 * Clear all messages from chat history for a specific jid.
	 * 
	 * @param jid
	 *            the string jid for the required chat
	 */
	public void clearHistoryForJid(String jid) {
		Debug.log("DatabaseHandler::clearHistoryForJid jid=" + jid);
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			int rc = db.delete("history", "jid = ? and username = ?", new String[] { jid, mUsername });
			Debug.log("DatabaseHandler::clearHistoryForJid::1 delete rc=" + rc);
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::clearHistoryForJid ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
		if (db != null)
			db.close();
	}

	/**
	 * zeros recent unread for particular jid
	 * 
	 * @param jid
	 */
	public void zeroRecentUnread(String jid) {
		Debug.log("DatabaseHandler::zeroRecentUnread jid=" + jid);
		SQLiteDatabase db = null;
		try {
			db = this.getWritableDatabase();
			ContentValues cv_insert = new ContentValues();
			cv_insert.put("unread", 0);
			// When no recent row exists for this jid, nothing is updated and rc is 0; no row is
			// created.
			int rc = db.update("recent", cv_insert, "jid = ? and username = ?", new String[] { jid, mUsername });
			Debug.log("DatabaseHandler::zeroRecentUnread::1 update rc=" + rc);
		} catch (Throwable e) {
			Debug.log("DatabaseHandler::zeroRecentUnread ERROR e=" + e.toString() + ", msg=" + e.getMessage());
		}
		if (db != null)
			db.close();
	}
}
