/*
 * Array adapter that draws one row per Room in a list: the room name, its timestamp split over two
 * lines, and an online or offline icon. Each row view is reused together with a cached holder, so
 * views are looked up only when a row is first inflated.
 */
package com.bridano.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bridano.misc.Utils;

import java.util.List;

public class RoomAdapter extends ArrayAdapter<Room> {
   private List<Room> mList;

   /**
    * Caches the row's child views in the row's tag to avoid repeated lookups.
    */
   private static class holder
   {
      public ImageView status;
      public TextView room;
      public TextView time;
   }

   public RoomAdapter(List<Room> list, Context ctx) {
      super(ctx, R.layout.room_row, list);

      // The adapter keeps the caller's list, so getView reads later changes to it.
      mList = list;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      Debug.log("RoomListAdapter::getView position="+position);

      holder h;

      if (convertView == null) {
         LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         convertView = inflater.inflate(R.layout.room_row, parent, false);
         h = new holder();

         h.status = (ImageView) PlatformUtils.findView(convertView, R.id.status);
         h.room = (TextView) PlatformUtils.findView(convertView, R.id.room);
         h.time = (TextView) PlatformUtils.findView(convertView, R.id.time);

         convertView.setTag(h);
      }
      else {
         h = (holder) convertView.getTag();
      }

      Room r = mList.get(position);

      h.room.setText(r.room);
      // Puts a line break after the comma, so a date and time shown as "date, time" take two
      // lines.
      h.time.setText(Utils.strReplace(r.timestamp.dateAndTimeShort(), ", ", ",\n"));

      // A room counts as online only when its name is a key in Global.rooms.
      if (Global.rooms.containsKey(r.room))
         h.status.setImageResource(android.R.drawable.presence_online);
      else
         h.status.setImageResource(android.R.drawable.presence_offline);

      return convertView;
   }
}
