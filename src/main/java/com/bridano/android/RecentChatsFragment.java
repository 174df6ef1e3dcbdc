/*
 * Shows the shared recent-conversations list in a ListView and fills it from the database one page
 * at a time as the user scrolls to the end. The adapter wraps Global.recentListener.mRecentList
 * directly, so RecentListener edits that list and this fragment redraws when the RECENT_CHANGED,
 * UNREAD_MESSAGE_CHANGED or AVATAR_CHANGED events reach onEvent. Global.recentRowId carries the
 * paging state between onScroll and loadRecent: a positive value is the cursor for the next page,
 * -1 means a load is running, and 0 means there are no more pages. Tapping a row opens the chat,
 * or asks about a pending invitation and handles the answer through the dialog callbacks.
 */
package com.bridano.android;

import android.app.DialogFragment;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class RecentChatsFragment extends Fragment
   implements AdapterView.OnItemClickListener,
              EventObserver,
              DialogObserver,
              AbsListView.OnScrollListener {
   /**
    * Page size for loadRecent, and the page length below which loading stops.
    */
   public static final int NUMBER_OF_RECENT_MESSAGES = 20;

   private RecentChatsAdapter mAdapter;
   private ListView mListView;
   /**
    * Footer row shown while a page is loading; loadRecent adds it and removes it again.
    */
   private View mLoadHistory;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      Debug.log("RecentChatsFragment::onCreateView");

      View rootView = inflater.inflate(R.layout.recent_chat_list, container, false);

      mListView = (ListView) PlatformUtils.findView(rootView, R.id.chat_list);

      // Inflated without a parent so it can be added and removed later as a footer.
      mLoadHistory = inflater.inflate(R.layout.load_history, null);
      mListView.setOnScrollListener(this);

      // The adapter holds the shared list itself, not a copy, so changes made by RecentListener
      // show up after notifyDataSetChanged.
      mAdapter = new RecentChatsAdapter(Global.recentListener.mRecentList, getActivity());

      mListView.setAdapter(mAdapter);
      mListView.setOnItemClickListener(this);

      registerForContextMenu(mListView);

      setHasOptionsMenu(true);

      // The three event flags are ORed into one mask; the registration must be undone in
      // onDestroyView, or the listener would keep calling a fragment whose views are gone.
      Global.eventListener.addObserver(this, EventListener.UNREAD_MESSAGE_CHANGED | EventListener.AVATAR_CHANGED | EventListener.RECENT_CHANGED);
      Global.dialogListener.addObserver(this);

      return rootView;
   }

   @Override
   public void onDestroyView() {
      Debug.log("RecentChatsFragment::onDestroyView");
      super.onDestroyView();

      Global.eventListener.removeObserver(this);
      Global.dialogListener.removeObserver(this);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      RecentChatMessage recent = (RecentChatMessage) parent.getItemAtPosition(position);
      if (recent == null) return; // the loading footer

      // type 4 is a pending friend invitation
      if (recent.type == ChatMessage.MESSAGE_TYPE_INVITE) {
         AlertDialogFragment d =
            AlertDialogFragment.newInstance(
               "Accept invitation?",
               recent.name + " " + "wants to add you as a friend",
               "Yes",
               "No"
         );
         // The jid travels in the dialog's arguments, which is how onDialogPositiveClick and
         // onDialogNegativeClick know which contact to accept or decline.
         d.getArguments().putString("jid", recent.jid);
         d.show(this, getActivity().getFragmentManager(), "DLG_INVITATION");
      }
      else {
         Debug.log("RecentChatFragment::onItemClick recent.jid=" + recent.jid + ", recent.groupchat=" + recent.groupchat);
         boolean groupchat = recent.groupchat;
         // A jid found in the joined rooms map opens as a group chat even when the stored row says
         // otherwise.
         if (Global.rooms.containsKey(recent.jid)) {
            groupchat = true;
         }
         MiscUtils.openChat(getActivity(), recent.jid, groupchat);
      }
   }

   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      inflater.inflate(R.menu.recent, menu);
      super.onCreateOptionsMenu(menu, inflater);
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Debug.log("RecentChatsFragment::onOptionsItemSelected item=" + item);

      AdapterView.AdapterContextMenuInfo info =
         (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

      boolean result;
      switch (item.getItemId()) {
         case R.id.clear_recent:
            // The in-memory list is cleared first, and its events refresh the screen at once; the
            // database delete then runs on a background thread so the UI thread is not blocked.
            Global.recentListener.clear();

            new AsyncTask<String, Void, Void>() {
               @Override
               protected Void doInBackground(String... data) {
                  Global.db.clearRecent();
                  return null;
               }
            }.execute();

            result = true;
            break;

         default:
            result = super.onOptionsItemSelected(item);
      }

      return result;
   }

   /**
    * Row chosen by the last long press; onCreateContextMenu sets it and onContextItemSelected
    * reads it.
    */
   private RecentChatMessage mContextRecent;

   @Override
   public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, v, menuInfo);

      AdapterView.AdapterContextMenuInfo info =
         (AdapterView.AdapterContextMenuInfo) menuInfo;

      mContextRecent = (RecentChatMessage) mListView.getItemAtPosition(info.position);
      if (mContextRecent == null) return; // the loading footer

      menu.setHeaderTitle(mContextRecent.name);
      menu.add(0, R.id.remove_from_recent, 0, "Remove from recent");
   }

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      Debug.log("RecentChatsFragment::onContextItemSelected item=" + item.toString());
      // Copied into a final local so the background task below can use it.
      final RecentChatMessage recent = mContextRecent;

      boolean result;
      switch (item.getItemId()) {
         case R.id.remove_from_recent:
            // As with clearing, the list and its events change right away and the database row is
            // removed in the background.
            Global.recentListener.removeFromRecent(recent.jid);

            new AsyncTask<String, Void, Void>() {
               @Override
               protected Void doInBackground(String... data) {
                  Global.db.removeFromRecent(recent.jid);
                  return null;
               }
            }.execute();

            result = true;
            break;

         default:
            result = super.onContextItemSelected(item);
      }

      return result;
   }

   @Override
   public void onEvent(int event, String param, Bundle args) {
      switch (event) {
         case EventListener.UNREAD_MESSAGE_CHANGED:
         case EventListener.RECENT_CHANGED:
            mAdapter.notifyDataSetChanged();
            Debug.log("RecentChatsFragment::onEvent mAdapter.notifyDataSetChanged");
            break;

         case EventListener.AVATAR_CHANGED: {
            String jid = args.getString("jid");

            // Skips the redraw when the changed avatar is not on screen; the loop stops at the
            // first match, so the adapter is notified at most once.
            if (mListView.getCount() > 0) {
               int start = mListView.getFirstVisiblePosition();
               int end = mListView.getLastVisiblePosition();
               Debug.log("!!!!!!!!!!!!!!!! RECENT AVATAR_CHANGED start=" + start + ", end=" + end + ", mListView.getCount()=" + mListView.getCount());

               // refresh only if the changed avatar belongs to a visible row
               for (int i = start; i <= end && i < mListView.getCount(); i++) {
                  RecentChatMessage recent = null;
                  try {
                     recent = (RecentChatMessage) mListView.getItemAtPosition(i);
                  }
                  catch (Throwable e) {
                     Debug.log("RecentChatsFragment::onEvent ERROR: " + e + ", msg=" + e.getMessage());
                  }
                  if (recent != null && recent.jid.equals(jid)) {
                     mAdapter.notifyDataSetChanged();
                     break;
                  }
               }
            }
            break;
         }
      }
   }

   /**
    * Loads the next page only when the cursor is positive, and sets it to -1 during the load so
    * further scroll events don't start a second load.
    */
   public void loadRecent() {
      Debug.log("RecentChatsFragment::loadRecent Global.recentRowId=" + Global.recentRowId);

      if (Global.recentRowId > 0) {
         final long recentRowId = Global.recentRowId;
         // -1 marks a load in progress
         Global.recentRowId = -1;

         if (mLoadHistory != null) {
            mListView.addFooterView(mLoadHistory);
         }

         new AsyncTask<String, Void, List<RecentChatMessage>>() {
            @Override
            protected List<RecentChatMessage> doInBackground(String... data) {
               // Fetches up to 20 rows, starting from the saved row id cursor.
               return Global.db.getRecent(NUMBER_OF_RECENT_MESSAGES, recentRowId);
            }

            @Override
            protected void onPostExecute(List<RecentChatMessage> list) {
               Debug.log("RecentChatsFragment::loadRecent::onPostExecute list.size=" + list.size());

               if (list.size() > 0) {
                  // The rowid of the last row becomes the cursor for the next page.
                  Global.recentRowId = list.get(list.size()-1).rowid;
                  Global.recentListener.mRecentList.addAll(list);
                  mAdapter.notifyDataSetChanged();
                  // Lets other observers recount unread conversations that came in with the new
                  // rows.
                  Global.eventListener.sendEvent(EventListener.UNREAD_MESSAGE_CHANGED, "", null);
               }

               // a short page means there is nothing more to load
               if (list.size() < NUMBER_OF_RECENT_MESSAGES) {
                  Global.recentRowId = 0;
               }
               if (mLoadHistory != null) {
                  mListView.removeFooterView(mLoadHistory);
               }
            }
         }.execute();
      }
   }

   @Override
   public void onDialogPositiveClick(DialogFragment dialog, String tag) {
      // The tag tells this invitation dialog apart from other dialogs reported through the shared
      // dialog listener.
      if (tag.equals("DLG_INVITATION")) {
         String jid = dialog.getArguments().getString("jid");

         MiscUtils.acceptInvitation(getActivity(), jid);
      }
   }

   @Override
   public void onDialogNegativeClick(DialogFragment dialog, String tag) {
      if (tag.equals("DLG_INVITATION")) {
         String jid = dialog.getArguments().getString("jid");

         MiscUtils.declineInvitation(getActivity(), jid);
      }
   }

   @Override
   public void onDialogCancel(DialogFragment dialog, String tag) {
   }

   @Override
   public String onDialogGetObserverName() {
      // The class name identifies this observer to the dialog listener.
      return getClass().getName();
   }

   @Override
   public void onDialogListItemClick(DialogFragment dialog, String tag, int which) {
   }

   @Override
   public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
      Debug.log("RecentChatsFragment::onScroll firstVisibleItem=" + firstVisibleItem +
         ", visibleItemCount=" + visibleItemCount +
         ", totalItemCount=" + totalItemCount +
         ", view.getLastVisiblePosition()=" + view.getLastVisiblePosition()
      );

      // load the next page once the end of the list is reached
      if (
         Global.recentRowId > 0
         &&
         (
            (view.getLastVisiblePosition() == 0) ||
            (view.getLastVisiblePosition() == totalItemCount-1)
         )
      ) {
         loadRecent();
      }
   }

   @Override
   public void onScrollStateChanged(AbsListView view, int scrollState) {
   }
}
