/*
 * Keeps an in-memory list of address/port entries and a timestamp, and stores them in the
 * app-private file "ip.txt". load reads that file and adds entries to whatever the list already
 * holds. save first updates the list, either by replacing it or by merging, and then rewrites the
 * whole file with the timestamp line first. The getters, removeIp and containsIpList work only on
 * the in-memory list and never touch the file. Read and write failures are logged and swallowed,
 * so callers get no error back.
 */
package com.bridano.misc;

import android.content.Context;

import com.bridano.android.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BridanoIpList {
    private CommonTime mTimestamp = new CommonTime(0);
    private List<BridanoIp> mList = new ArrayList<BridanoIp>();

    public BridanoIpList() {
    }

    /**
     * Each line becomes either the timestamp or one entry; mList is not cleared first, so entries
     * are appended to any already held.
     */
    public void load(Context context) {
        try {
            FileInputStream in = context.openFileInput("ip.txt");
            if (in != null) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                try {
                    while ((line = br.readLine()) != null) {
                        Debug.log("BridanoIpList.load line:" + line);
                        line = line.trim();
                        if (line.startsWith("#date=")) {
                            // The whole trimmed line, "#date=" prefix included, is passed to
                            // CommonTime.valueOf.
                            mTimestamp = CommonTime.valueOf(line);
                        } else {
                            String addr = Utils.getAddr(line);
                            String port = Utils.getPort(line);

                            // Blank or malformed lines, where either part comes back empty, are
                            // dropped without a log entry.
                            if (addr.length() > 0 && port.length() > 0) {
                                Debug.log("BridanoIpList::load addr=" + addr + ", port=" + port);
                                mList.add(new BridanoIp(addr, port));
                            }
                        }
                    }
                } finally {
                    br.close();
                }
            }
        } catch (Throwable e) {
            Debug.log("BridanoIpList.load ERROR e=" + e + ", msg=" + e.getMessage());
        }
    }

    /**
     * When replace_full_list is false the new list comes first, followed by old entries whose addr
     * is not in it; old [A:1, B:2] with new [B:3, C:4] gives [B:3, C:4, A:1].
     */
    public void save(Context context, List<BridanoIp> list, CommonTime timestamp, boolean replace_full_list) {

        if (!replace_full_list) {
            List<BridanoIp> tmp_list = new ArrayList<BridanoIp>(list);
            // Used as a set of addresses, so matching is by addr alone and the port from the new
            // list wins.
            Map<String, String> map = new HashMap<String, String>();

            for (BridanoIp ip : tmp_list) {
                map.put(ip.addr, "");
            }

            for (BridanoIp ip : mList) {
                if (!map.containsKey(ip.addr)) {
                    tmp_list.add(ip);
                }
            }

            mList = new ArrayList<BridanoIp>(tmp_list);
        } else {
            mList = new ArrayList<BridanoIp>(list);
        }
        // The list and timestamp are updated before writing, so they change even when the file
        // write fails.
        mTimestamp = timestamp;

        StringBuffer buf = new StringBuffer();
        // Writes the format load parses: a "#date=" line, then one "addr:port" line per entry,
        // each ending in CRLF.
        buf.append("#date=").append(mTimestamp.toString()).append("\r\n");
        for (BridanoIp ip : mList) {
            buf.append(ip.addr).append(":").append(ip.port).append("\r\n");
        }

        try {
            FileOutputStream out = context.openFileOutput("ip.txt", Context.MODE_PRIVATE);
            if (out != null) {
                Debug.log("BridanoIpList.save data=" + buf.toString());
                try {
                    out.write(buf.toString().getBytes());
                } finally {
                    out.close();
                }
            }
        } catch (Throwable e) {
            Debug.log("BridanoIpList.save ERROR e=" + e + ", msg=" + e.getMessage());
        }
    }

    public int getSize() {
        return mList.size();
    }

    public CommonTime getTimestamp() {
        return mTimestamp;
    }

    public List<BridanoIp> getList() {
        // Returns the field itself, so changes the caller makes alter this object and are written
        // out by the next merge.
        return mList;
    }

    /**
     * Never returns null. An index out of range yields a new empty BridanoIp.
     */
    public BridanoIp getIp(int index) {
        BridanoIp ip = new BridanoIp();

        if (index >= 0 && index < mList.size()) {
            ip = mList.get(index);
        }

        return ip;
    }

    /**
     * Scans from the end and stops at the first hit, so only the last entry with that addr is
     * removed.
     */
    public void removeIp(String addr) {
        for (int i = mList.size() - 1; i >= 0; i--) {
            if (mList.get(i).addr.equals(addr)) {
                mList.remove(i);
                break;
            }
        }
    }

    /**
     * True only when every addr:port pair in the argument is also held here; an empty argument
     * gives true, and unlike save this compares port as well as addr.
     */
    public boolean containsIpList(List<BridanoIp> flat_ip_list) {
        Map<String, String> map = new HashMap<String, String>();

        for (BridanoIp ip : mList) {
            map.put(ip.addr + ":" + ip.port, "");
        }

        for (BridanoIp ip : flat_ip_list) {
            if (!map.containsKey(ip.addr + ":" + ip.port)) {
                return false;
            }
        }

        return true;
    }

}
