/*
 * Holds a list of address/port entries with timestamp, level and latency, stored in an app-private
 * file whose name is given at construction. load appends entries parsed from
 * "addr;port;timestamp;level;latency" lines. save replaces the list with a copy of the given one
 * and rewrites the file in that format. The timestamp is written with toString and read back
 * through CommonTime.valueOf. Failures are logged and swallowed, leaving the list as it was at
 * that point.
 */
package com.bridano.misc;

import android.content.Context;

import com.bridano.android.Debug;
import com.bridano.android.PlatformUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BridanoStunList {
    private String mFilename = "";
    private List<BridanoStunIp> mList = new ArrayList<BridanoStunIp>();

    public BridanoStunList(String filename) {
        mFilename = filename;
    }

    public void load(Context context) {
        try {
            FileInputStream in = context.openFileInput(mFilename);
            if (in != null) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                // mList is not cleared first, so loading twice repeats entries.
                while ((line = br.readLine()) != null) {
                    line = line.trim();
                    List<String> arr = Utils.strSplit(line, ";");

                    // Lines with fewer than five fields are skipped; extra fields are ignored.
                    if (arr.size() >= 5) {
                        String addr = arr.get(0);
                        String port = arr.get(1);
                        // All fields are parsed before the emptiness check below, so a parse
                        // failure here aborts the rest of the file through the catch.
                        CommonTime timestamp = CommonTime.valueOf(arr.get(2));
                        int level = PlatformUtils.atoi(arr.get(3));
                        int latency = PlatformUtils.atoi(arr.get(4));

                        // An entry with an empty address or port is dropped even if its other
                        // fields are valid.
                        if (addr.length() > 0 && port.length() > 0) {
                            BridanoStunIp stun_ip = new BridanoStunIp();
                            stun_ip.addr = addr;
                            stun_ip.port = port;
                            stun_ip.timestamp = timestamp;
                            stun_ip.level = level;
                            stun_ip.latency = latency;

                            mList.add(stun_ip);
                        }
                    }
                }
                br.close();
            }
        } catch (Throwable e) {
            Debug.log("BridanoStunList.load ERROR e=" + e + ", msg=" + e.getMessage());
        }
    }

    public void save(Context context, List<BridanoStunIp> stun_ip_list) {
        // The list container is copied but the entries are shared with the caller, and it is
        // replaced even if the write below fails.
        mList = new ArrayList<BridanoStunIp>(stun_ip_list);

        StringBuffer buf = new StringBuffer();
        for (BridanoStunIp stun_ip : mList) {
            buf.append(stun_ip.addr)
                    .append(";")
                    .append(stun_ip.port)
                    .append(";")
                    .append(stun_ip.timestamp.toString())
                    .append(";")
                    .append(stun_ip.level)
                    .append(";")
                    .append(stun_ip.latency)
                    .append("\r\n");

        }

        try {
            Debug.log("BridanoStunList.save DATA=" + buf.toString());
            FileOutputStream out = context.openFileOutput(mFilename, Context.MODE_PRIVATE);
            if (out != null) {
                out.write(buf.toString().getBytes());
                out.close();
            }
        } catch (Throwable e) {
            Debug.log("BridanoStunList.save ERROR e=" + e + ", msg=" + e.getMessage());
        }
    }

    /**
     * Returns the internal list itself, not a copy.
     */
    public List<BridanoStunIp> getList() {
        return mList;
    }
}
