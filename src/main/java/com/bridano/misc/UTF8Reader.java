/*
 * Wraps an InputStream in a UTF-8 reader and reports results as int codes instead of exceptions:
 * -1 at end of stream or when no input is set, -2 when reading throws, otherwise the number of
 * chars read.
 */
package com.bridano.misc;

import com.bridano.android.Debug;

import java.io.InputStreamReader;

public class UTF8Reader {
    private InputStreamReader mIs = null;

    public UTF8Reader() {
        this(0);
    }

    // The parameter is no longer used
    public UTF8Reader(int outdated_param) {
    }

    public void setInput(java.io.InputStream is) {
        try {
            // If this throws, the exception is dropped and mIs keeps its previous value, null or
            // an older reader.
            mIs = new InputStreamReader(is, "UTF-8");
        } catch (Throwable e) {
        }
    }

    public int read(char[] cbuf, int off, int len) {
        int res = -1;
        if (mIs != null) {
            try {
                res = mIs.read(cbuf, off, len);
            } catch (Throwable e) {
                Debug.log("UTF8Reader::read exception:" + e.getMessage());
                res = -2;
            }
        }

        return res;
    }
}
