/*
 * Keeps one system notification, with id 0, that stands for a stack of pending message and invite
 * entries. Each new entry is put at the head of mList and shown with a ticker and sound. When
 * entries are removed, the new head is shown again silently, or the notification is cancelled once
 * the list is empty. Tapping it opens MainActivity on the recent chats view, with its parent
 * stack.
 */
package com.bridano.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import java.util.ArrayList;
import java.util.List;

public class NotificationListener {

	/**
	 * One stacked entry; jid and type together identify it for removal.
	 */
	private class NotificationInfo {
		public String jid = "";
		public String title = "";
		public String message = "";
		public int type = 0;
	}
	
	private Context mContext;
	
	/**
	 * Newest entry first; its head is what the single notification shows.
	 */
	public List<NotificationInfo> mList = new ArrayList<NotificationInfo>();
	
	public static final int TYPE_MESSAGE = 2;
	public static final int TYPE_INVITE = 3;	
		
	public NotificationListener(Context context) {
		mContext = context;
	}
	
	public void clear() {
		mList.clear();
		NotificationManager nm = (NotificationManager)(mContext.getSystemService(Context.NOTIFICATION_SERVICE));        		
        // Cancelling id 0 removes the only notification this class posts.
        nm.cancel(0);
	}
	
	public void removeNotification(String jid, int type) {
		if (mList.size() > 0) {
			// Walks a copy backwards and removes from mList at the same index; going from the end
			// keeps the lower indices of both lists aligned.
			List<NotificationInfo> list = new ArrayList<NotificationInfo>(mList);
			
            for (int i = list.size() - 1; i >= 0; i--) {
                NotificationInfo n = list.get(i);
                		
                if (n.jid.equals(jid) && n.type == type) {
                	mList.remove(i);
                }	
			}
		}
		
		if (mList.size() > 0) {
			NotificationInfo n = mList.get(0);
			// rebuild=true re-shows the head entry without adding it to the list again, and
			// silent=true leaves out the ticker and sound.
			addNotification(n.jid,n.title,n.message,n.type,true,true);
		} else {
			NotificationManager nm = (NotificationManager)(mContext.getSystemService(Context.NOTIFICATION_SERVICE));        		
	        nm.cancel(0);	
		}
	}
	
	public void addNotification(String jid, String title, String message, int type) {
		addNotification(jid,title,message,type,false,false);
	}
		
	public void addNotification(String jid, String title, String message, int type, boolean silent, boolean rebuild) {
		// When rebuilding, the entry is already in mList, so it is not recorded twice.
		if (rebuild == false) {
			NotificationInfo n = new NotificationInfo();
			n.jid = jid;
			n.title = title;
			n.message = message;
			n.type = type;		
			mList.add(0,n);
		}
				
		final TaskStackBuilder stack = TaskStackBuilder.create(mContext);	
        final Intent activity = new Intent(mContext,MainActivity.class);
        activity.putExtra("show_recent_chats",true);
        stack.addParentStack(MainActivity.class);
        stack.addNextIntent(activity);
        // FLAG_UPDATE_CURRENT makes the pending intent carry the current extras instead of an
        // older one's.
        final PendingIntent pending = stack.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(mContext);
        
        builder.setContentTitle(title);        
        builder.setContentText(message);
        
        if (silent == false) {
        	builder.setTicker(title + "\n" + message);
        }
        
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        
        if (silent == false) {
        	// Builds an android.resource URI from the package name and the raw resource id of the
        	// chat sound.
        	builder.setSound(Uri.parse("android.resource://" + getClass().getPackage().getName() + "/" + R.raw.chat_message),AudioManager.STREAM_NOTIFICATION);
        }
        
        builder.setSmallIcon(R.drawable.chats);
        String avatarHash = "";
        Contact contact = MiscUtils.getContactForJid(jid);
		
		if (contact != null) {
			avatarHash = contact.avatarHash;
		}
		
        Bitmap icon = Global.avatars.getAvatarForJid(jid, avatarHash);
        
        // Without a cached avatar, a jid found in the global room map gets the group picture and
        // any other jid gets the single-user one.
        if (icon == null) {
        	if (Global.rooms.containsKey(jid)) {
        		icon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.avatar_group);
        	} else {
        		icon = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.avatar);
        	}
        }
        
        builder.setLargeIcon(icon);
        
        final int unreadCounter = Global.recentListener.getUnreadCounter();
        // The count is set only when the unread counter is positive.
        if (unreadCounter > 0)
        	builder.setNumber(unreadCounter);
        builder.setContentIntent(pending);			    
                
        NotificationManager nm = (NotificationManager)(mContext.getSystemService(Context.NOTIFICATION_SERVICE));        		
        // Posting again with id 0 replaces the shown notification rather than adding another.
        nm.notify(0,builder.build());
	}
}
