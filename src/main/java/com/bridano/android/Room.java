/*
 * Holds one chat room's state: its name, nickname, password, last timestamp, member list sorted by
 * name, subject, and numeric affiliation and role.
 */
package com.bridano.android;

import com.bridano.misc.CommonTime;

public class Room {
   public String room;
   public String nick;
   public String password;
   public CommonTime timestamp;
   public ContactListener users;
   public String subject;
   public int affiliation;
   public int role;

   /**
    * Fields start empty or zero instead of null, so readers such as RoomAdapter can use them
    * directly.
    */
   Room() {
      room = "";
      nick = "";
      password = "";
      timestamp = new CommonTime(0L);
      users = new ContactListener();
      users.setSortByName(true);
      subject = "";
      affiliation = 0;
      role = 0;
   }
}
