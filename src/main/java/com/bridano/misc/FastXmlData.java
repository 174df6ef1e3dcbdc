package com.bridano.misc;

/**
 * This is supposed to be an optimization for FastXml - its internal char[] is immutable.
 * Note that it copies the data into internal char[] on each constructor call.
 */
public class FastXmlData extends FastXml {
    /**
     * internal char[] points to mData
     */
    private char[] mData = null;

    public FastXmlData() {
        // An empty instance has no buffer, and every accessor returns "".
        super.init();
    }

    /**
     * implicit FastXml to FastXmlData conversion
     */
    public FastXmlData(FastXml xml) {
        super.init();
        // Copies the view's text into a private array, so the result no longer shares the source's
        // buffer.
        mData = xml.toString().toCharArray();
        setInput(mData, 0, mData.length);
    }

    public FastXmlData(String data) {
        super.init();
        mData = data.toCharArray();
        setInput(mData, 0, mData.length);
    }
}
