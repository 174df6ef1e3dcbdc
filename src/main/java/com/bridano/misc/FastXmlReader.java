/*
 * Reads characters from a UTF8Reader into a buffer that can grow, and returns one complete
 * top-level element per read call. Each call asks the internal FastXml where the element at
 * mOffset ends. If the buffer does not yet hold a whole element, it compacts or doubles the
 * buffer, reads more and tries again. Returned elements are windows into mBuf, so a later
 * compaction can overwrite their characters. setInput must come before read. eof turns true when
 * the input ends, a read throws, or a closing tag is met.
 */
package com.bridano.misc;

/**
 * this is parser for fast xml
 */
public class FastXmlReader {
    private char[] mBuf = null;
    /**
     * Start of the data that has not been returned yet; mLength counts those characters.
     */
    private int mOffset = 0;
    private int mLength = 0;
    /**
     * True until setInput supplies a stream.
     */
    boolean mEOF = true;

    private UTF8Reader mIn = null;
    private FastXml mParser;
    private int mBufSize;

    public FastXmlReader() {
        this(4096);
    }

    public FastXmlReader(int bufferSize) {
        mBufSize = bufferSize;
        mBuf = new char[mBufSize];
        mParser = new FastXml(mBuf, 0, 0);
        mEOF = true;
    }

    public void setInput(UTF8Reader in) {
        mIn = in;
        mOffset = 0;
        mLength = 0;
        mParser.setInput(mBuf, 0, 0);
        mEOF = false;
    }

    public boolean eof() {
        return mEOF;
    }

    public boolean read(FastXml x) {
        // x is cleared first, so a false return leaves it empty.
        x.copy(new FastXml());

        if (mIn == null) {
            return false;
        }

        while (true) {
            // парсим xml
            int end = mParser.next(mOffset);
            if (end >= 0) {
                /*** Хорошая часть с почти без копированием */
                FastXml element = new FastXml(mBuf, mOffset, end - mOffset);
                // The element is consumed: mOffset moves past it and mLength shrinks by its size.
                mLength -= end - mOffset;
                mOffset = end;
                x.copy(element);
                return true;
            }

            // A closing tag at the front, such as the end of an enclosing stream element, ends the
            // input.
            if (end == -2) {
                mEOF = true;
                return false;
            }

            // => end == -1

            // make place for another stanza, if we need it
            if (mOffset > 0) {
                // copy received data to the front of buffer
                System.arraycopy(mBuf, mOffset, mBuf, 0, mLength);
                // Moves the unread data to the front of the buffer so the free space is all at the
                // end.
                mOffset = 0;
            } else if (mLength >= mBufSize) {
                // get a bigger buffer
                mBufSize *= 2;
                // Used only when the data already starts at 0 and fills the whole buffer; 4096
                // characters become 8192.
                char[] temp = new char[mBufSize];
                System.arraycopy(mBuf, mOffset, temp, 0, mLength);
                mBuf = temp;
                mOffset = 0;
            }

            // read the stanza
            int rc;
            try {
                // New characters go right after the buffered data, up to the free space that is
                // left.
                rc = mIn.read(mBuf, mOffset + mLength, mBufSize - mLength);
            } catch (Throwable e) {
                // A failed read is treated like the end of the stream.
                rc = 0;
            }

            if (rc <= 0) {
                mEOF = true;
                return false;
            }

            // parse the bytes
            mLength += rc;
            // Widens the parser's window to cover the new characters, and the loop parses again.
            mParser.setInput(mBuf, mOffset, mLength);
        }
    }
}
