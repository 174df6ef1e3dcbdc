/*
 * Adapts a shared Contact list for a list view while showing only a filtered subset kept in
 * mVisibleList. The overridden notifyDataSetChanged rebuilds that subset from the visibility flags
 * and search filter, then notifies the view. getCount, getItem, getPosition and getView all read
 * the subset, so positions always refer to visible rows. The setters rebuild only when a value
 * actually changes.
 */
package com.bridano.android;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ContactListAdapter extends ArrayAdapter<Contact> {
	private List<Contact> mList;
	/**
	 * Rebuilt from mList on every notifyDataSetChanged. Changes to mList are not seen until that
	 * is called.
	 */
	private List<Contact> mVisibleList;	// list of visible contacts
	private boolean mShowOffline;
	private boolean mShowPhone;		// show phone contacts
	private boolean mShowContactType; // show contact type (jabber, talk, bridano, phone)
	private boolean mIsFiltered;
	private String mFilter = "";
	/**
	 * Lowercase filter with a separator in front, precomputed so that matching a word start is a
	 * single indexOf per contact.
	 */
	private String mFilterAfterSpace = "";
	private String mFilterAfterDot = "";
	private String mFilterAfterUnderscore = "";
	private String mFilterAfterAt = "";

	public ContactListAdapter(List<Contact> list, Context ctx, 
		boolean showOffline, boolean showPhone) {
		super(ctx, R.layout.contact_list_row, list);
		mShowContactType = true;
		mList = list;
		mVisibleList = new ArrayList<Contact>();
		mShowOffline = showOffline;
		mShowPhone = showPhone;
		// The first build of the visible list; without it getCount returns zero until something
		// else notifies.
		notifyDataSetChanged();
	}

	public void notifyDataSetChanged() {
		mVisibleList.clear();
		for (Contact c : mList) {
			// A contact is shown unless it is offline (status 0) while offline ones are hidden,
			// except for pending invitations. It is also hidden if it is a phone contact (type 8)
			// while phone contacts are hidden, if it fails an active filter, or if it is marked
			// hidden.
			if ((mShowOffline || c.status != 0 || c.showInvitation) &&
				(mShowPhone || c.type != 8) &&
				(!mIsFiltered || matchFilter(c)) &&
				(c.hidden == false)) {
				mVisibleList.add(c);
			}
		}
		super.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mVisibleList.size();
	}

	@Override
	public Contact getItem(int position) {
		return mVisibleList.get(position);
	}

	@Override
	public int getPosition(Contact object) {
		return mVisibleList.indexOf(object);
	}

	@Override
	public long getItemId(int position) {
		// The id is the visible position, so ids change when the filter or flags change.
		return position;
	}

	private class holder {
		public TextView name;
		public TextView status_text;
		public ImageView status;
		public ImageView avatar;
		public ImageView contactType;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		holder h;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.contact_list_row, parent, false);
			h = new holder();

			h.name = (TextView)PlatformUtils.findView(convertView, R.id.name);
			h.status_text = (TextView)PlatformUtils.findView(convertView, R.id.status_text);
			h.status = (ImageView)PlatformUtils.findView(convertView, R.id.status_image);
			h.avatar = (ImageView)PlatformUtils.findView(convertView, R.id.avatar);
			h.contactType = (ImageView)PlatformUtils.findView(convertView, R.id.contact_type);
			convertView.setTag(h);
		} else {
			h = (holder) convertView.getTag();
		}

		Contact c = mVisibleList.get(position);

		h.name.setText(c.name);

		// Status image id and status text 
		String status_text = "";
		int status_image_id = 0;
		// Unknown status values keep image id 0 and empty text.
		switch (c.status) {
		case 0:
			status_image_id = android.R.drawable.presence_offline;
			status_text = "Offline";
			break;

		case 1:
			status_image_id = android.R.drawable.presence_online;
			status_text = "Available";
			break;

		case 4:
			status_image_id = android.R.drawable.presence_online;
			status_text = "Chatty";
			break;

		case 2:
			status_image_id = android.R.drawable.presence_busy;
			status_text = "Busy";
			break;

		case 3:
			status_image_id = android.R.drawable.presence_away;
			status_text = "Away";
			break;

		case 5:
			status_image_id = android.R.drawable.presence_away;
			status_text = "Ext. away";
			break;
		}

		// Invitation rows replace the status text and avatar, and clear the status icon.
		if (c.showInvitation) {
			h.status_text.setText("wants to add you as a friend");
			h.status.setImageResource(0);
			h.avatar.setImageResource(R.drawable.avatar_invite);
		} else {	
			// Set status text (text status is more important then 'Offline', 'Available' etc.)
			h.status_text.setText(c.statusText.length() != 0 ? c.statusText : status_text);
			h.status.setImageResource(status_image_id);
	
			// Avatar or default image
			Global.avatars.setBitmapForContact(c, h.avatar);
		}

		// Contact type
		if (mShowContactType) {
			// Type 8 is phone, 6 talk, 7 Bridano; every other value gets the Jabber icon.
			switch (c.type) {
			case 8:
				h.contactType.setImageResource(R.drawable.icon_phone);
				break;
			case 6:
				h.contactType.setImageResource(R.drawable.icon_talk);
				break;
			case 7:
				h.contactType.setImageResource(R.drawable.icon_bridano);
				break;
			default:
				h.contactType.setImageResource(R.drawable.icon_jabber);
				break;
			}
			h.contactType.setVisibility(View.VISIBLE);
		} else {
			h.contactType.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Re-set filter
	 * @param search -- search string
	 */
	public void setFilter(String search) {
		// Filtering is case-insensitive. A repeated identical search does nothing, and an empty
		// one turns filtering off.
		String s = search.toLowerCase();
		if (mFilter.equals(s) == false) {
			if (s.length() > 0) {
				mFilter = s;
				mFilterAfterSpace = " "+s;
				mFilterAfterDot = "."+s;
				mFilterAfterUnderscore = "_"+s;
				mFilterAfterAt = "@"+s;
				mIsFiltered = true;
				notifyDataSetChanged();
			} else {
				// Reset all filters
				mFilter = "";
				mFilterAfterSpace = "";
				mFilterAfterDot = "";
				mFilterAfterUnderscore = "";
				mFilterAfterAt = "";
				mIsFiltered = false;
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Checks whether the contact name, jid or status text contains the filter
	 * at its start or right after a space, dot, underscore or '@'.
	 */
	public boolean matchFilter(Contact c) {
		boolean result = false;
		String s = c.name.toLowerCase();
		String lowerName = s;
		// A name matches at its start or after a space, dot, underscore or '@'. For example, "an"
		// matches "Anna" and "Mary Ann" but not "Joan".
		if (s.indexOf(mFilter) != -1) {
			// check if contact name matches any filter
			if (s.startsWith(mFilter) ||
 				s.indexOf(mFilterAfterSpace) != -1 ||
 				s.indexOf(mFilterAfterDot) != -1 ||
 				s.indexOf(mFilterAfterUnderscore) != -1 ||
 				s.indexOf(mFilterAfterAt) != -1) {
 				result = true;
 			}
		}

		if (result == false) {
			// check if contact jid is same as name... do not filter second time
			s = c.jid.toLowerCase();
			if (s.equals(lowerName) == false) {
				if (s.indexOf(mFilter) != -1) {
					if (s.startsWith(mFilter)) {
						result = true;
					} else {
						// Middle of jid is checked only for filters longer than 3 characters
						if (mFilter.length() > 3) {
							if (s.indexOf(mFilterAfterDot) != -1 ||
								s.indexOf(mFilterAfterUnderscore) != -1 ||
								s.indexOf(mFilterAfterAt) != -1) {
								result = true;
							}
						}
					}
				}
				// Status text uses the same word-start rules as the name and is consulted only
				// when the jid did not match.
				if (result == false && c.statusText.length() > 0) {
					s = c.statusText.toLowerCase();
					if (s.indexOf(mFilter) != -1) {
						result =(
							s.startsWith(mFilter) ||
							s.indexOf(mFilterAfterSpace) != -1 ||
							s.indexOf(mFilterAfterDot) != -1 ||
							s.indexOf(mFilterAfterUnderscore) != -1 ||
							s.indexOf(mFilterAfterAt) != -1);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Changing this flag rebuilds the visible list right away.
	 */
	public void setShowOffline(boolean value) {
		if (mShowOffline != value) {
			mShowOffline = value;
			notifyDataSetChanged();
		}
	}

	public void setShowPhone(boolean value) {
		if (mShowPhone != value) {
			mShowPhone = value;
			notifyDataSetChanged();
		}
	}

	/**
	 * @param value -- whether to show or not contact type (jabber, talk ...)
	 */
	public void setShowContactType(boolean value) {
		// The type icon does not affect which contacts are visible, but the call still rebuilds
		// the list and redraws the rows with the new setting.
		if (mShowContactType != value) {
			mShowContactType = value;
			notifyDataSetChanged();
		}
	}
}
