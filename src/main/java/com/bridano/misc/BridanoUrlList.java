/*
 * Keeps a list of strings in the app-private file "url.txt", one per line. load appends the
 * trimmed, non-empty lines to the list. save replaces the list with a copy of the given one and
 * rewrites the file with CRLF line endings. Failures are logged and ignored.
 */
package com.bridano.misc;

import android.content.Context;

import com.bridano.android.Debug;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class BridanoUrlList {
    private List<String> mList = new ArrayList<String>();

    public BridanoUrlList() {
    }

    public void load(Context context) {
        try {
            FileInputStream in = context.openFileInput("url.txt");
            if (in != null) {
                String line;
                BufferedReader br = new BufferedReader(new InputStreamReader(in));
                while ((line = br.readLine()) != null) {
                    // Surrounding whitespace is removed, and lines that are blank after trimming
                    // are skipped.
                    String url = line.trim();

                    if (url.length() > 0) {
                        Debug.log("BridanoUrlList::load url=" + url);
                        mList.add(url);
                    }
                }
                br.close();
            }
        } catch (Throwable e) {
            Debug.log("BridanoUrlList.load ERROR e=" + e + ", msg=" + e.getMessage());
        }
    }

    public void save(Context context, List<String> list) {
        // An empty list leaves an empty file.
        mList = new ArrayList<String>(list);

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < mList.size(); i++) {
            String url = mList.get(i);
            buf.append(url).append("\r\n");
        }

        try {
            FileOutputStream out = context.openFileOutput("url.txt", Context.MODE_PRIVATE);
            if (out != null) {
                out.write(buf.toString().getBytes());
                out.close();
            }
        } catch (Throwable e) {
            Debug.log("BridanoUrlList.save ERROR e=" + e + ", msg=" + e.getMessage());
        }
    }

    /**
     * Returns the internal list itself.
     */
    public List<String> getList() {
        return mList;
    }
}
