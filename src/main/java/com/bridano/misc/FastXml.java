/*
 * Pulls XML elements out of a char array in place, without building a tree. Each instance is a
 * window from mStart to mEnd over a buffer. child, nextChild and next return new windows over the
 * same array and do not copy the characters. One cursor, mOffset, is rewound by each public query
 * and advanced by the private scanners; readUntil, readName and skip return -1 when they reach
 * mEnd. next measures where an element ends by counting nested tags with the same name. nextChild
 * walks children using mChildOffset until reset is called. createSafeString and xmlEscape convert
 * the five predefined entities in each direction.
 */
package com.bridano.misc;

/**
 * High performance XML pull parser.
 */
// all methods use mOffset as input/output value.
public class FastXml {
    private char[] mBuf;    // data buffer, at least mEnd elements
    private int mOffset;    //works as input and output offset in various methods
    private int mStart;    // first char in xml tag
    private int mEnd;    // last char + 1 in xml tag
    /**
     * Zero means nextChild has not started yet and must first skip the parent's start tag;
     * otherwise it is the position just after the last child it returned.
     */
    private int mChildOffset;    // used in nextChild()
    /**
     * Depth of nested tags that share the measured element's name; next resets it on each call.
     */
    private int mNameCount;

    public FastXml() {
        init();
    }

    public FastXml(String s) {
        char[] data = s.toCharArray();
        init();
        setInput(data, 0, data.length);
    }

    public FastXml(char[] buf, int offset, int length) {
        init();
        setInput(buf, offset, length);
    }

    public void setInput(char[] buf, int offset, int length) {
        // Resets child iteration but not mOffset; each public query sets mOffset again before
        // using it.
        mBuf = buf;
        mStart = offset;
        mEnd = offset + length;
        mChildOffset = 0;
    }

    @Override
    public String toString() {
        String s = "";
        if (mBuf != null) {
            // The raw window text, tags included and with no entity decoding; an empty instance
            // gives "".
            s = new String(mBuf, mStart, mEnd - mStart);
        }
        return s;
    }

    public String name() {
        // For "<wifi:notification a='1'>", skipUntilName lands on 'w' and readName stops at the
        // space. That gives "wifi:notification", and getLocalPart cuts it to "notification".
        mOffset = mStart;

        int start = skipUntilName();
        if (start == -1) {
            return "";
        }

        int end = readName();
        if (end == -1) {
            return "";
        }

        String name = new String(mBuf, start, end - start);
        return getLocalPart(name);
    }

    public String text() {
        return text(true);
    }


    /**
     * text value of this tag. <a>1&amp;1</a> would produce "1&1"
     *
     * @return text value of this tag, "" if text value doesn't exist or tag is empty.
     */
    public String text(boolean processEntities) {
        // Only text that runs straight up to this element's closing tag counts. "<a>x<b/></a>"
        // gives "" because the '<' found next is not followed by '/'.
        mOffset = mStart;

        int i = skipUntilName();
        if (i == -1) {
            return "";
        }

        // This moves mOffset one past the '>' of the start tag, so mOffset - 2 is the character
        // before that '>'.
        int result = readUntil('>');
        if (result == -1) {
            return "";
        }

        //empty tag?
        if (mBuf[mOffset - 2] == '/') {
            // A '/' before '>' means a self-closing tag such as "<a/>", which has no text.
            return "";
        }

        int textStart = mOffset;
        // The text runs up to the first '<' after the start tag; whitespace is kept as it is.
        i = readUntil('<');
        if (i == -1) {
            return "";
        }

        int textEnd = mOffset;

        //'<' of </name1> tag
        textEnd--;
        i = read();
        if (i != '/') {
            return "";
        }

        //normative: string may end with '\n', spaces, etc.

        String s = "";
        if (processEntities) {
            // Decodes the five predefined entities, so "1&amp;1" becomes "1&1".
            s = createSafeString(mBuf, textStart, textEnd - textStart);
        } else {
            s = new String(mBuf, textStart, textEnd - textStart);
        }

        return s;
    }

    /**
     * @param name - its allowed to contain the prefix part. midlet process attributes in this format: "xmlns"
     */
    public String attr(String name) {
        String localName = getLocalPart(name);
        // With no prefix in name, attributes match by local part, so "type" also matches
        // "x:type".
        boolean onlyLocal = (localName.length() == name.length());

        // Because getLocalPart maps "xmlns:p" to "xmlns", attr("xmlns") matches the first
        // namespace declaration, whether it is a default or a prefixed one.
        mOffset = mStart;

        if (skipUntilName() == -1) {
            return "";
        }

        // Steps past the element name, so the loop starts at the first attribute.
        if (readName() == -1) {
            return "";
        }

        //read each name
        int i, nameStart, nameEnd, quote;
        int state = 0;
        // Each pass reads one attribute. The breaks below leave only the switch, so the loop goes
        // on to the next attribute. It ends when skip reaches mEnd or a '>' or '/' closes the tag.
        while (state == 0) {
            if (skip() == -1) {
                break;
            }

            i = read();
            switch (i) {
                case '>':
                case -1:
                case '/':
                    return "";

                default:
                    // Steps back so readName starts at the character just read.
                    mOffset--;

                    nameStart = mOffset;
                    if (readName() == -1) {
                        break;
                    }
                    nameEnd = mOffset;

                    // Anything between the name and '=' is skipped, so "a = 'x'" still works.
                    if (readUntil('=') == -1) {
                        break;
                    }

                    if (skip() == -1) {
                        break;
                    }

                    // Either ' or " can open the value, and readUntil(quote) stops only at the
                    // same character, so a value may contain the other kind of quote.
                    quote = read();    //quotation
                    if (quote == -1) {
                        break;
                    }

                    i = mOffset;

                    if (readUntil(quote) == -1) {
                        break;
                    }

                    //i is start of attr value; nameStart,nameEnd - start and end of attr name
                    String str = new String(mBuf, nameStart, nameEnd - nameStart);
                    if (onlyLocal) {
                        if (getLocalPart(str).equals(name)) {
                            // mOffset is one past the closing quote, hence the -1. For a="xy" with
                            // x at index 3, the quote is at 5, mOffset is 6 and the length is 2.
                            return createSafeString(mBuf, i, mOffset - 1 - i);
                        }
                    } else {
                        if (str.equals(name)) {
                            return createSafeString(mBuf, i, mOffset - 1 - i);
                        }
                    }

                    break;
            }
        }

        return "";
    }

    public FastXml child(String name) {
        //normative: we want to process tags with prefixes, but without xmlns for such cases, e.g. <wifi:notification>
        String localName = getLocalPart(name);

        // With no prefix in name, children match by local part, so "notification" also finds
        // "<wifi:notification>".
        boolean onlyLocal = (localName.length() == name.length());

        mOffset = mStart;
        // find the name:
        //must be: 1) '<' 2) [a-z\<] 3) reading 4) '>'
        if (skipUntilName() == -1) {
            return new FastXml();
        }

        // Skips this element's own start tag; children begin after it.
        if (readUntil('>') == -1) {
            return new FastXml();
        }


        //empty tag?
        if (mBuf[mOffset - 2] == '/') {
            // A self-closing element has no children.
            return new FastXml();
        }

        //read each child
        while (mOffset < mEnd) {
            int childStart = mOffset;
            // next returns one past the end of the child, -1 if the child is incomplete, or -2
            // when it meets this element's closing tag. Both negative values end the search.
            int childEnd = next(childStart);

            //0..childEnd-1 is child

            if (childEnd < 0) {
                break;
            }

            //rw child tag name
            mOffset = childStart;
            int nameStart = skipUntilName();        //this method should succeed: at least we did read '>' and '/>' tag in next()
            int nameEnd = readName();
            String str = new String(mBuf, nameStart, nameEnd - nameStart);
            if (onlyLocal) {
                if (getLocalPart(str).equals(localName)) {
                    // childEnd is one past the child's end; the child shares this buffer.
                    return new FastXml(mBuf, childStart, childEnd - childStart);
                }
            } else {
                if (str.equals(name)) {
                    return new FastXml(mBuf, childStart, childEnd - childStart);
                }
            }

            // Moves on past the child; text between children is skipped by skipUntilName inside
            // next.
            mOffset = childEnd;
        }

        return new FastXml();
    }

    // minimalised and tweaked child()
    public FastXml child(String name, String xmlns) {
        // This uses nextChild, so it restarts this instance's child iteration. After a match, that
        // iteration stands just past the returned child.
        FastXml child = new FastXml();
        // read child { name }, from the first child on
        reset();
        while (nextChild(child)) {
            if (child.name().equals(name)) {
                String ns = child.attr("xmlns");
                // The namespace is matched as a substring, so xmlns "urn:a" also accepts
                // "urn:a:b".
                if (ns.indexOf(xmlns) != -1) {
                    return child;
                }
            }
        }

        return new FastXml();
    }

    public boolean nextChild(FastXml x) {
        // x is cleared first, so it is left empty whenever this returns false.
        x.copy(new FastXml());    //note: in case find next child works, this line can be omitted (but lets be careful)

        if (mChildOffset == 0) {
            // First call: rewind and step past the parent's start tag, as child() does.
            mOffset = mStart;
            // find the name:

            //must be: 1) '<' 2) [a-z\<] 3) reading 4) '>'
            if (skipUntilName() == -1) {
                return false;
            }

            if (readUntil('>') == -1) {
                return false;
            }

            //empty tag?
            if (mBuf[mOffset - 2] == '/') {
                return false;
            }
            //read childs
        } else {
            mOffset = mChildOffset;
        }

        // The children are used up once the cursor reaches the end of the window.
        if (mOffset >= mEnd) {
            return false;
        }

        int childStart = mOffset;
        int childEnd = next(childStart);

        //0..childEnd-1 is child

        if (childEnd < 0) {
            return false;
        }

        // Later calls resume here until reset() sets the offset back to 0.
        mChildOffset = childEnd;
        // The child window shares mBuf with this instance; nothing is copied.
        x.copy(new FastXml(mBuf, childStart, childEnd - childStart));
        return true;
    }

    public void reset() {
        mChildOffset = 0;
    }

    public int next(int i) {
        // Measures the element whose start tag is the first tag at or after i. It returns the
        // offset one past its end, -2 if that first tag is a closing tag, or -1 if the buffer ends
        // before the element is complete.
        mNameCount = 0;

        mOffset = i;

        //must be: 1) '<' 2) [a-z\<] 3) reading 4) '>'
        int startName = skipUntilName();
        if (startName == -1) {
            return -1;
        }

        int i1 = read();
        if (i1 == -1) {
            return -1;
        }
        //"</name>" tag?

        if (i1 == '/') {
            return -2;
        }

        int endName = readName();
        if (endName == -1) {
            return -1;
        }

        if (readUntil('>') == -1) {
            return -1;
        }

        //empty tag?
        if (mBuf[mOffset - 2] == '/') {
            return mOffset;
        }

        // An opening stream:stream tag counts as a whole element by itself, so the elements after
        // it come out one at a time instead of waiting for its closing tag.
        if (equal("stream:stream", mBuf, startName, endName - startName)) {
            return mOffset;
        }


        //Read the body, count open/end tags (some may be unclosed)
        while (mOffset < mEnd) {
            // read next tag {name}
            int start = skipUntilName();
            if (start == -1) {
                return -1;
            }

            i = read();
            if (i == -1) {
                return -1;
            }

            // Only tags with the element's own name change the depth; tags with other names are
            // passed over. For "<a><a>x</a></a>", the inner "<a>" raises mNameCount to 1. The
            // first "</a>" lowers it to 0, and the second returns.
            if (i == '/') {    //end tag </name>
                i1 = mOffset;
                i = readName();
                if (i == -1) {
                    return -1;
                }
                if (equal(mBuf, startName, endName - startName, mBuf, i1, i - i1)) {
                    if (mNameCount == 0) {
                        // i is the index of the first character after the name, normally '>', so i
                        // + 1 is one past the closing tag.
                        return i + 1;
                    }
                    mNameCount--;
                }
            } else {        //read next child "<name attr2="value2" />"
                //'start' - first name character
                i1 = readName();
                if (i1 == -1) {
                    return -1;
                }

                if (equal(mBuf, startName, endName - startName, mBuf, start, i1 - start)) {
                    mNameCount++;
                    i = readUntil('>');
                    if (i == -1) {
                        return -1;
                    }

                    //empty tag?
                    if (mBuf[mOffset - 2] == '/') {
                        // A self-closing tag with the same name cancels the increment above, since
                        // it never gets a closing tag.
                        mNameCount--;
                    }
                }
            }
        }

        // The window ended before the matching closing tag, so the element is incomplete.
        return -1;
    }

    public int read() {
        int i;
        if (mOffset < mEnd) {
            // Returns the character as an int and moves the cursor forward; at mEnd it returns -1
            // and leaves the cursor where it is.
            i = mBuf[mOffset++];
        } else {
            i = -1;
        }

        return i;
    }

    protected void init() {
        mBuf = null;
        mOffset = 0;
        mStart = 0;
        mEnd = 0;
        mChildOffset = 0;
    }

    private int skipUntilName() {
        int i;
        // Leaves mOffset on the first character after a '<' that does not start a "<!" comment or
        // a "<?" declaration, and returns that position. The character may be '/' for a closing
        // tag.
        while (mOffset < mEnd) {
            //find '<' tag
            readUntil('<');
            i = read();
            switch (i) {
                case '!':
                    skipComment();    //<!-- -->
                    break;
                case '?':
                    skipXmlTag();
                    break;
                default:
                    //was: "<a></a>", find 'a'
                    mOffset--;
                    // The read above consumed the character after '<', so the cursor is stepped
                    // back onto it before its index is returned.
                    return mOffset;
            }
        }
        return -1;
    }

    private int readUntil(int character) {
        int i;

        do    //all chars
        {
            // Consumes characters up to and including the target. For "ab>c" read from 0,
            // readUntil('>') returns 3, one past the '>'.
            i = read();
        }
        while (i != character && i != -1);

        if (i != -1) {
            return mOffset;
        }

        return -1;
    }

    private int skip() {
        int i;
        do    //all no-space chars
        {
            // Skips spaces and every control character (codes up to 32). It leaves the cursor on
            // the first character after them and returns its index.
            i = read();
        }
        while (i <= 32 && i != -1);

        if (i != -1) {
            i = mOffset - 1;
            mOffset = i;
            return i;
        }

        return -1;
    }

    private int skipComment() {
        //   '<!---->'
        if (readUntil('-') == -1) {
            // Consumes the two dashes of "<!--" before looking for the end of the comment.
            return -1;
        }

        if (readUntil('-') == -1) {
            return -1;
        }

        // a comment ends only at "-->"; a '>' in its text does not end it
        do {
            if (readUntil('>') == -1) {
                return -1;
            }
        } while (mBuf[mOffset - 2] != '-' || mBuf[mOffset - 3] != '-');

        return mOffset;
    }

    private int skipXmlTag() {
        int end = -1;
        // look for '?>'
        while (readUntil('?') != -1) {
            // A '?' not followed by '>' is part of the declaration, so the search goes on. The
            // result is the offset after "?>", or -1 at the end of the buffer.
            int i = read();
            if (i == '>') {
                end = mOffset;
                break;
            }
            if (i == -1) {
                break;
            }
        }

        return end;
    }

    private int readName() {
        int i;
        do
        {
            i = read();
        }
        // Name characters are ASCII letters, digits, '_', '-', ':' and '.'. The cursor stops on
        // the first other character, and its index is returned. The result is -1 if the buffer
        // ends inside the name.
        while (((i >= 'a') && (i <= 'z'))
                || ((i >= 'A') && (i <= 'Z'))
                || ((i >= '0') && (i <= '9'))
                || (i == '_')
                || (i == '-')
                || (i == ':')
                || (i == '.')
        );

        if (i != -1) {
            i = mOffset - 1;
            mOffset = i;
            return i;
        }

        return -1;
    }

    /**
     * compares str1 and str2
     */
    private boolean equal(String str1, char[] data, int offset, int count) {
        boolean result;

        int len = str1.length();
        // Strings of different lengths never match, so the characters are compared only when the
        // lengths agree.
        if (len == count) {
            result = true;
        } else {
            return false;
        }

        for (int i = 0; i < count; i++) {
            if (data[offset + i] != str1.charAt(i)) {
                result = false;
                return result;
            }
        }

        return result;
    }

    private boolean equal(char[] data1, int offset1, int count1, char[] data2, int offset2, int count2) {
        boolean result = (count1 == count2);
        if (result) {
            for (int i = 0; i < count1; i++) {
                if (data1[offset1 + i] != data2[offset2 + i]) {
                    result = false;
                    return result;
                }
            }
        }
        return result;
    }

    public static String createSafeString(String s) {
        char[] data = s.toCharArray();
        return createSafeString(data, 0, data.length);
    }

    public static String createSafeString(char[] data, int offset, int count) {
        // Fast path: without any '&', the window is copied unchanged.
        int i;
        boolean result = true;
        for (i = offset; i < offset + count; i++) {
            if (data[i] == '&') {
                result = false;
                break;
            }
        }

        if (!result) {
            // The new buffer cannot be greater then the old buffer (e.g. code must
            // handle most of entities)
            char[] buf = new char[count];

            int n = 0;
            for (i = offset; i < offset + count; i++) {
                // Each bounds check keeps the entity's ';' inside the window. Only &gt;, &lt;,
                // &quot;, &apos; and &amp; are decoded; any other '&' sequence, numeric ones
                // included, is copied as it stands. "a&amp;b" (7 chars) becomes "a&b" with n = 3.
                if ((data[i] == '&') && (i + 3 < offset + count) && (data[i + 1] == 'g') && (data[i + 2] == 't') && (data[i + 3] == ';')) {
                    buf[n++] = '>';
                    i += 3;
                } else if ((data[i] == '&') && (i + 3 < offset + count) && (data[i + 1] == 'l') && (data[i + 2] == 't') && (data[i + 3] == ';')) {
                    buf[n++] = '<';
                    i += 3;
                } else if ((data[i] == '&') && (i + 5 < offset + count) && (data[i + 1] == 'q') && (data[i + 2] == 'u') && (data[i + 3] == 'o') && (data[i + 4] == 't') && (data[i + 5] == ';')) {
                    buf[n++] = '"';
                    i += 5;
                } else if ((data[i] == '&') && (i + 5 < offset + count) && (data[i + 1] == 'a') && (data[i + 2] == 'p') && (data[i + 3] == 'o') && (data[i + 4] == 's') && (data[i + 5] == ';')) {
                    buf[n++] = '\'';
                    i += 5;
                } else if ((data[i] == '&') && (i + 4 < offset + count) && (data[i + 1] == 'a') && (data[i + 2] == 'm') && (data[i + 3] == 'p') && (data[i + 4] == ';')) {
                    buf[n++] = '&';
                    i += 4;
                } else {
                    buf[n++] = data[i];
                }
            }

            return new String(buf, 0, n);
        }

        return new String(data, offset, count);
    }

    public String body() {
        // Joins the raw text of every child, tags included. With no children it falls back to the
        // decoded text(). It restarts child iteration.
        String str = "";
        FastXml child = new FastXml();
        reset();
        while (nextChild(child)) {
            str += child.toString();
        }
        if (str.length() == 0) {
            str = text();
        }
        return str;
    }

    public int probablyHaveStanza(int offset, int offsetEnd) {
        // Reads the start tag the same way next does, but instead of counting nested tags it scans
        // backwards from the end of the window for a matching closing tag.
        mOffset = offset;

        //must be: 1) '<' 2) [a-z\<] 3) reading 4) '>'
        int startName = skipUntilName();
        if (startName == -1) {
            return -1;
        }

        int i1 = read();
        if (i1 == -1) {
            return -1;
        }

        //"</name>" tag?
        if (i1 == '/') {
            return -2;
        }

        int endName = readName();
        if (endName == -1) {
            return -1;
        }

        if (readUntil('>') == -1) {
            return -1;
        }

        //empty tag?
        if (mBuf[mOffset - 2] == '/') {
            return mOffset;
        }

        if (equal("stream:stream", mBuf, startName, endName - startName)) {
            return mOffset;
        }


        //search backwards for the closing tag of the stanza
        int l = endName - startName;
        // Keeps the backward scan from looking at a '<' before the end of the start tag: i >=
        // mOffset + l + 2 gives i - l - 2 >= mOffset.
        if (offsetEnd < mOffset + l + 2) {
            offsetEnd = mOffset + l + 2;    // at least 2 characters after the first level stanza name
        }
        int i;
        for (i = mEnd - 1; i >= offsetEnd; i--) {
            // For the name "iq" (l = 2), "</iq>" has '>' at i, '/' at i - 3 and '<' at i - 4. The
            // name characters are then compared backwards from i - 1.
            if ((mBuf[i - 1 - l - 1] == '<')
                    && (mBuf[i - 1 - l] == '/')
                    && (mBuf[i] == '>')
                    ) {
                int openNamePos = endName - 1;
                int closeNamePos = i - 1;
                while (openNamePos >= startName) {
                    if (mBuf[closeNamePos--] != mBuf[openNamePos--]) {
                        break;
                    }
                }
                if (openNamePos < startName) {
                    // Returns the index of the '>' itself, not one past it as next does. This is
                    // the matching closing tag nearest the end of the window.
                    return i;
                }
            }
        }

        return -1;
    }

    public void copy(FastXml x) {
        // A shallow copy: both instances then share the same buffer and cursor values.
        mBuf = x.mBuf;
        mOffset = x.mOffset;
        mStart = x.mStart;
        mEnd = x.mEnd;
        mChildOffset = x.mChildOffset;
        mNameCount = x.mNameCount;
    }

    public String getLocalPart(String name) {
        String localName = name;
        // "a:b" gives "b", "xmlns:a" gives "xmlns", and a name with no colon is returned
        // unchanged.
        int i = name.indexOf(":");
        if (i != -1) {
            String prefix = name.substring(0, i);
            if (prefix.equals("xmlns")) {
                localName = "xmlns";
            } else {
                localName = name.substring(i + 1);
            }
        }

        return localName;
    }

    public static String xmlEscape(String str) {
        // Encodes the same five characters that createSafeString decodes.
        StringBuffer sb = new StringBuffer();
        int len = str.length();
        for (int i = 0; i < len; i++) {
            char ch = str.charAt(i);
            if (ch == '&') {
                sb.append("&amp;");
            } else if (ch == '\'') {
                sb.append("&apos;");
            } else if (ch == '>') {
                sb.append("&gt;");
            } else if (ch == '<') {
                sb.append("&lt;");
            } else if (ch == '"') {
                sb.append("&quot;");
            } else {
                sb.append(ch);
            }
        }
        return sb.toString();
    }
}
