/*
 * Keeps the in-memory list of recent conversations, newest first and at most one entry per jid,
 * along with the unread flag for each. Every change to the list sends RECENT_CHANGED,
 * UNREAD_MESSAGE_CHANGED or both through Global.eventListener, which is how displays holding this
 * same list object know to redraw.
 */
package com.bridano.android;

import java.util.ArrayList;
import java.util.List;

public class RecentListener {
   public List<RecentChatMessage> mRecentList =
        new ArrayList<RecentChatMessage>();

   /**
    * Linear search by jid; returns null when no entry matches.
    */
   public RecentChatMessage getRecentMessage(String jid) {
      RecentChatMessage result = null;
      for (int i = 0; i < mRecentList.size(); i++) {
         RecentChatMessage item = mRecentList.get(i);
         if (item.jid.equals(jid)) {
            result = item;
            break;
         }
      }
      return result;
   }

   /**
    * Moves the conversation to the top by removing any old entry and inserting a new one at index
    * 0, so each jid appears only once. An existing entry keeps its unread value unless incUnread
    * sets it to 1; a new entry starts at 0. The unread value it returns is the one stored.
    */
   public int addRecentMessage(ChatMessage msg, boolean incUnread) {
      Debug.log("RecentListener::addRecentMessage jid=" + msg.jid +
         ", groupchat=" + msg.groupchat + ", message=" + msg.message);

      int unread = 0;
      RecentChatMessage recent = getRecentMessage(msg.jid);

      if (recent != null) {
         unread = recent.unread;
         mRecentList.remove(recent);
      }

      if (incUnread) unread = 1;

      RecentChatMessage newRecent = new RecentChatMessage(msg, unread, 0L);
      newRecent.unread = unread;
      mRecentList.add(0, newRecent);

      Global.eventListener.sendEvent(EventListener.RECENT_CHANGED, newRecent.jid, null);

      if (incUnread)
         Global.eventListener.sendEvent(EventListener.UNREAD_MESSAGE_CHANGED, newRecent.jid, null);

      return newRecent.unread;
   }

   public void clear() {
      mRecentList.clear();

      Global.eventListener.sendEvent(EventListener.UNREAD_MESSAGE_CHANGED, "", null);
      Global.eventListener.sendEvent(EventListener.RECENT_CHANGED, "", null);
   }

   /**
    * Counts conversations with any unread value, not messages: three entries with unread 1, 0 and
    * 5 give 2.
    */
   public int getUnreadCounter() {
      int counter = 0;
      for (RecentChatMessage recent : mRecentList) {
         if (recent.unread != 0) counter++;
      }
      return counter;
   }

   /**
    * Sends events only when something actually changed, so reopening an already-read chat causes
    * no redraw.
    */
   public void zeroUnreadForJid(String jid) {
      RecentChatMessage recent = getRecentMessage(jid);
      if (recent != null && recent.unread != 0) {
         recent.unread = 0;

         Global.eventListener.sendEvent(EventListener.RECENT_CHANGED, "", null);
         Global.eventListener.sendEvent(EventListener.UNREAD_MESSAGE_CHANGED, recent.jid, null);
      }
   }

   public void removeFromRecent(String jid) {
      RecentChatMessage recent = getRecentMessage(jid);
      if (recent != null) {
         // Clears the unread value and reports it before removal, so counters update even though
         // the entry is about to go.
         if (recent.unread != 0) {
            recent.unread = 0;
            Global.eventListener.sendEvent(EventListener.UNREAD_MESSAGE_CHANGED, recent.jid, null);
         }

         mRecentList.remove(recent);
         Global.eventListener.sendEvent(EventListener.RECENT_CHANGED, "", null);
      }
   }
}
