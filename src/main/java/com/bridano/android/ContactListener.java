/*
 * Keeps the contact roster in two forms: a map from jid for lookups, and a list kept in comparator
 * order for display. Every change updates both and then sends a CONTACT_LIST_CHANGED event. Its
 * param names the change, and its args hold the affected jid, which is empty for whole-list
 * changes.
 */
package com.bridano.android;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactListener {
    public Map<String, Contact> mContactMap = new HashMap<String, Contact>();
    public List<Contact> mContactList = new ArrayList<Contact>();
    public ContactComparator mContactComparator = new ContactComparator();

    public Contact getContact(String jid) {
        return mContactMap.get(jid);
    }

    public void addContact(Contact c) {
        mContactMap.put(c.jid, c);
        int index = getInsertIndex(c);
        mContactList.add(index, c);
        Bundle args = new Bundle();
        args.putString("jid", c.jid);
        Global.eventListener.sendEvent(EventListener.CONTACT_LIST_CHANGED, "CONTACT_ADDED", args);
    }

    public void removeContact(Contact c) {
        mContactMap.remove(c.jid);
        mContactList.remove(c);
        Bundle args = new Bundle();
        args.putString("jid", c.jid);
        Global.eventListener.sendEvent(EventListener.CONTACT_LIST_CHANGED, "CONTACT_REMOVED", args);
    }

    public void updateContact(Contact c) {
        mContactMap.put(c.jid, c);
        // The contact is taken out before its slot is searched, so its old position does not skew
        // the bisection after a rename or status change.
        mContactList.remove(c);
        int index = getInsertIndex(c);
        mContactList.add(index, c);
        Bundle args = new Bundle();
        args.putString("jid", c.jid);
        Global.eventListener.sendEvent(EventListener.CONTACT_LIST_CHANGED, "CONTACT_UPDATED", args);
    }

    /**
     * Binary search over the sorted list for the insertion point; any contacts equal to c under
     * the comparator stay in front of it. Example with [A, C] and B: middle 1 holds C, and B sorts
     * before C, so hi becomes 1. B does not sort before A, so 1 is returned.
     */
    public int getInsertIndex(Contact c) {
        // Using bisection
        int low = 0;
        int hi = mContactList.size(), middle;
        Contact n;
        if (hi == 0) return 0;
        while (Math.abs(low - hi) > 1) {
            middle = (hi + low) / 2;
            n = mContactList.get(middle);
            if (n != null && mContactComparator.compare(c, n) < 0) 
                hi = middle;
            else
                low = middle;
        }
        n = mContactList.get(low);
        return n != null && mContactComparator.compare(c, n) < 0 ? low : low + 1;
    }

    public void setSortByName(boolean value) {
        // Nothing happens when the requested mode is already active. Sorting by name is the
        // opposite of mSortByStatus.
        if (mContactComparator.mSortByStatus != value) return;
        mContactComparator.mSortByStatus = !value;
        Collections.sort(mContactList, mContactComparator);
        Bundle args = new Bundle();
        args.putString("jid", "");
        Global.eventListener.sendEvent(EventListener.CONTACT_LIST_CHANGED, "", args);
    }

    public void clear() {
        mContactMap.clear();
        mContactList.clear();
        Bundle args = new Bundle();
        args.putString("jid", "");
        Global.eventListener.sendEvent(EventListener.CONTACT_LIST_CHANGED, "", args);
    }
}
