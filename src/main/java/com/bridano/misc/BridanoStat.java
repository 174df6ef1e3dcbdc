/*
 * Counts successful and failed connections for each relay address, keyed by address in
 * mXmppRelayMap. The counts are saved to and loaded from the app-private file
 * "xmpp_relays_stat.txt" as "addr;connected;failed" lines. getXmppRelaysStat renders the same data
 * as a single string instead. Output order follows HashMap iteration and is not stable between
 * runs. File errors are logged and swallowed.
 */
package com.bridano.misc;

import android.content.Context;

import com.bridano.android.Debug;
import com.bridano.android.PlatformUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridanoStat {
    public Map<String, XmppRelayStatElement> mXmppRelayMap = new HashMap<String, XmppRelayStatElement>();

    /**
     * The first call for an address creates and stores an element; each call then raises exactly
     * one counter, so calls with true, true, false add 2 to connected_count and 1 to failed_count.
     */
    public void addXmppRelay(String xmpp_relay_addr, boolean is_server_connected) {
        XmppRelayStatElement el;
        if (mXmppRelayMap.containsKey(xmpp_relay_addr)) {
            el = mXmppRelayMap.get(xmpp_relay_addr);
        } else {
            el = new XmppRelayStatElement();
            el.addr = xmpp_relay_addr;
            mXmppRelayMap.put(xmpp_relay_addr, el);
        }


        if (is_server_connected) {
            el.connected_count++;
        } else {
            el.failed_count++;
        }

    }

    /**
     * Rewrites the whole file from the map; an empty map writes an empty file.
     */
    public void saveXmppRelays(Context context) {
        StringBuffer buf = new StringBuffer();

        for (XmppRelayStatElement stat_el : mXmppRelayMap.values()) {
            buf.append(stat_el.addr)
                    .append(";")
                    .append(stat_el.connected_count)
                    .append(";")
                    .append(stat_el.failed_count)
                    .append("\r\n")
            ;

        }

        Debug.log("Stat.saveXmppRelays data=" + buf.toString());

        try {
            FileOutputStream out = context.openFileOutput("xmpp_relays_stat.txt", Context.MODE_PRIVATE);
            if (out != null) {
                Debug.log("Stat.saveXmppRelays::write");
                out.write(buf.toString().getBytes());
                out.close();
            }
        } catch (Throwable e) {
            Debug.log("Stat.saveXmppRelays ERROR e=" + e + ", msg=" + e.getMessage());
        }
    }

    public void loadXmppRelays(Context context) {
        try {
            FileInputStream in = context.openFileInput("xmpp_relays_stat.txt");
            if (in != null) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                while ((line = br.readLine()) != null) {
                    Debug.log("Stat.loadXmppRelays line:" + line);
                    line = line.trim();
                    // Lines with fewer than three fields are skipped, and fields past the third
                    // are ignored.
                    List<String> p = Utils.strSplit(line, ";");
                    if (p.size() > 2) {
                        XmppRelayStatElement el = new XmppRelayStatElement();
                        el.addr = p.get(0);
                        el.connected_count = PlatformUtils.atoi(p.get(1));
                        el.failed_count = PlatformUtils.atoi(p.get(2));
                        // Replaces any element already held for that address, so in-memory counts
                        // for addresses present in the file are discarded, while other addresses
                        // keep theirs.
                        mXmppRelayMap.put(el.addr, el);
                    }
                }
                br.close();
            }
        } catch (Throwable e) {
            Debug.log("Stat.loadXmppRelays ERROR e=" + e + ", msg=" + e.getMessage());
        }
    }

    public void clearXmppRelays() {
        mXmppRelayMap.clear();
    }

    // xmpp_relay1;connected_count1;failed_count1|xmpp_relay2;connected_count2;failed_count2|
    public String getXmppRelaysStat() {
        StringBuffer buf = new StringBuffer();

        for (XmppRelayStatElement stat_el : mXmppRelayMap.values())
        {
            // Every entry, the last included, ends with '|'; an empty map yields "".
            buf.append(stat_el.addr)
                    .append(";")
                    .append(stat_el.connected_count)
                    .append(";")
                    .append(stat_el.failed_count)
                    .append("|")
            ;

        }

        return buf.toString();
    }

    /**
     * Loading adds to the map without clearing it; call clearXmppRelays first to get exactly the
     * file's contents.
     */
    public void load(Context context) {
        loadXmppRelays(context);
    }
}
