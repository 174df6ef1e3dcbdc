package com.bridano.android;

import com.bridano.misc.Utils;

import java.util.Comparator;

/**
 * ContactComparator can be:
 * - compare by status (sorting contacts in contact list)
 * - compare by name
 */
class ContactComparator implements Comparator<Contact> {
	/**
	 * Higher score sorts first, because compare returns cy - cx.
	 */
	public ContactComparator() {
	}

	public boolean mSortByStatus = true;	// sort first by status and than by name, else sort only by name
	
	public int compare(Contact x, Contact y) {
		int cx = 0;
		int cy = 0;

		// Invitations go first
		if (x.showInvitation) {
			// 1000 outweighs the largest possible status and domain score of 33.
			cx += 1000;
		}
		if (y.showInvitation) {
			cy += 1000;
		}
		
		if (mSortByStatus) {
			// Contacts outside telnobex.com rank above telnobex.com contacts
			if (Utils.getDomain(x.jid).equals("telnobex.com")) {
				cx += 0;
			} else {
				cx += 10;
			}
			if (Utils.getDomain(y.jid).equals("telnobex.com")) {
				cy += 0;
			} else {
				cy += 10;
			}
  		
			// Available and chatty score 23, busy 22, away 21, offline 0. E.g. an available
			// contact outside telnobex.com scores 33, and an away one there scores 21.
			switch (x.status) {
			case 1:
			case 4:
				cx += 23;
				break;
			case 0:
				break;
			case 3:
			case 5:
				cx += 21;
				break;
			case 2:
				cx += 22;
				break;
			}
			switch (y.status) {
			case 1:
			case 4:
				cy += 23;
				break;
				
			case 0:
				break;
			case 3:
			case 5:
				cy += 21;
				break;
			case 2:
				cy += 22;
				break;
			}
		}

		// same rank, order by name
		int c = (cy-cx);
		if (c == 0) {
			// Equal scores sort by name, ignoring case.
			c = x.name.compareToIgnoreCase(y.name);
		}
		return c;
	}
}
