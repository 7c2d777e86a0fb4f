package net.evsavo.format.rtf;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.CharsetHelper;
import net.evsavo.util.AssertException;

/**
 * Utility class to tokenize an RTF document.
 * <p/>
 */

public class RtfTokenizer {
    /**
     * Reads RTF a character at a time and produces group, control, semicolon and text tokens while
     * tracking group depth, line and column.
     */
    private InputStream input;
    private Map symbols;
    private int line = 1;
    private int column = 1;
    private int groupDepth;
    private boolean stopAtSemicolon;
    private boolean hasParam;
    private int eofCount;
    private boolean keepEscapes;
    private int skipCount = 1;
    private boolean useCodePage = true;
    /**
     * Code page 0 appends characters directly instead of decoding buffered bytes.
     */
    private int codePage = 1252;
    private int previousChar = -1;
    /**
     * Set by readEscape when it returns the value of a unicode escape, which is a character and
     * not a code page byte.
     */
    private boolean unicodeEscape;
    /**
     * This is a LIFO stack. readEscape can push back up to 12 letters plus their terminator, which
     * needs 13 slots.
     */
    int[] pushback = new int[14];
    int pushbackCount = 0;
    /**
     * The token last returned by next(), and whether unread() has handed it back.
     */
    private RtfToken lastToken;
    private boolean tokenUnread;
    /**
     * Lenient mode goes on past unbalanced group braces instead of failing an assert.
     */
    private boolean lenient;
    /**
     * Table state that the reader keeps on the tokenizer: inTable is saved and restored with each
     * group; pending is cleared by the table controls.
     */
    private boolean inTable;
    private boolean pending;

    /**
     * Hands the last token back, so that the next call to next() returns it again.
     */
    public void unread() {
        tokenUnread = lastToken != null;
    }

    public void setLenient(boolean val) {
        lenient = val;
    }

    public boolean isInTable() {
        return inTable;
    }

    public void setInTable(boolean val) {
        inTable = val;
    }

    public void setPending(boolean val) {
        pending = val;
    }

    /**
     * Set by the reader for the whole of a list table group: its level texts end at ';'.
     */
    public void setActive(boolean val) {
        stopAtSemicolon = val;
    }

    public boolean hasNext() throws IOException, RtfException {
        // Each call made at end of input counts toward the limit of 10 EOF reads in nextChar, so
        // repeated calls at the end eventually throw.
        int next = nextChar(true, false);
        pushBack(next);
        return next != -1;
    }

    public int getGroupDepth() {
        return groupDepth;
    }

    public void setStopAtSemicolon(boolean stop) {
        stopAtSemicolon = stop;
    }

    public boolean hasParameter() {
        return hasParam;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }

    /**
     * Whether or not to keep escapes in the generated tokens, or just convert their results.
     *
     * @param val true- keep RTF escapes, false- just output converted values.
     */
    public void setKeepEscapes(boolean val) {
        keepEscapes = val;
    }

    /**
     * Whether or not the token converter is writing out the RTF escape characters or the resultant
     * unicode characters.
     *
     * @return true- keep RTF escapes, false- just output converted values.
     */
    public boolean isKeepEscapes() {
        return keepEscapes;
    }

    public void setSkipCount(int val) {
        skipCount = val;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public boolean isUseCodePage() {
        return useCodePage;
    }

    public void setUseCodePage(boolean val) {
        useCodePage = val;
    }

    public void setCodePage(int val) {
        codePage = val;
    }


    public RtfTokenizer(InputStream in) {
        input = in;
        groupDepth = 0;
        stopAtSemicolon = false;
        hasParam = false;
        eofCount = 0;
        keepEscapes = true;

        symbols = new HashMap();
        symbols.put("bullet", new Character('\u2022'));
        symbols.put("emdash", new Character('\u2014'));
        symbols.put("endash", new Character('\u2013'));
        symbols.put("emspace", new Character('\u2003'));
        symbols.put("enspace", new Character('\u2002'));
        symbols.put("qmspace", new Character('\u2009'));
        symbols.put("ldblquote", new Character('\u201C'));
        symbols.put("lquote", new Character('\u2018'));
        symbols.put("rdblquote", new Character('\u201D'));
        symbols.put("rquote", new Character('\u2019'));
    }

    public int readChar() throws IOException, RtfException {
        int ch = nextChar(true, false);
        hasParam = false;
        // A brace right after a backslash is escaped and leaves the depth unchanged.
        if (previousChar != '\\')
            switch (ch) {
                case -1:
                    break;
                case '{':
                    ++groupDepth;
                    break;
                case '}':
                    AssertException._assert(lenient || groupDepth > 0);
                    if (groupDepth > 0)
                        --groupDepth;
                    break;
                default:
                    break;
            }
        previousChar = ch;
        return ch;
    }

    public RtfToken next() throws IOException, RtfException {
        if (tokenUnread) {
            tokenUnread = false;
            return lastToken;
        }
        lastToken = readToken();
        return lastToken;
    }

    private RtfToken readToken() throws IOException, RtfException {
        int nextChar = nextChar(true, false);
        hasParam = false;
        boolean isHex = false;
        switch (nextChar) {
            case -1:
                // End of input asserts that all groups are closed and returns a type 7 token.
                AssertException._assert(lenient || groupDepth == 0);
                return new RtfToken((char) 0, 7);
            case '{':
                ++groupDepth;
                return new RtfToken('{', 2);
            case '}':
                AssertException._assert(lenient || groupDepth > 0);
                if (groupDepth > 0)
                    --groupDepth;
                return new RtfToken('}', 3);
            case ';':
                if (stopAtSemicolon) {
                    AssertException._assert(groupDepth > 0);
                    return new RtfToken(';', 6);
                }
                break;
            case '\\': {
                nextChar = readEscape();
                isHex = (nextChar == '\'');
                if (nextChar == -2) {
                    // A control.
                    nextChar = nextChar(false, false);
                    // If "\*" is not followed by a control word, both characters are pushed back
                    // so that '*' is read first, and the backslash becomes a text token.
                    if (nextChar == '*') {
                        nextChar = nextChar(false, false);
                        if (nextChar != '\\') {
                            pushBack(nextChar);
                            pushBack('*');
                            return new RtfToken("\\", 1, hasParam);
                        }
                        nextChar = nextChar(false, false);
                        // hasParam marks a "\*\word" control so that skipParamGroup can drop its
                        // group. Every next() and readChar() resets it.
                        hasParam = true;
                    }
                    StringBuffer controlString = new StringBuffer();
                    while (Character.isLetter((char) nextChar)) {
                        controlString.append((char) nextChar);
                        // Stopping at LF makes a line feed end the control word.
                        nextChar = nextChar(false, true);
                    }
                    RtfToken token = new RtfToken(controlString.toString(), 4, hasParam);
                    if (Character.isDigit((char) nextChar) || (nextChar == '-')) {
                        token.setParam(readNumber(nextChar));
                        // readNumber has already pushed back any delimiter other than a space.
                        // Setting ' ' makes the step below read that delimiter and push it back
                        // again.
                        nextChar = ' ';     // defer reading
                    }
                    // One space or LF after a control word is a delimiter and is dropped.
                    if (nextChar == ' ' || nextChar == '\n')
                        nextChar = nextChar(false, false);
                    pushBack(nextChar);
                    return token;
                }
                break;
            }
        }

        StringBuffer text = new StringBuffer(256);
        byte[] bytes = new byte[80];
        int byteCount = 0;                     // number of bytes buffered so far.
        int bytesMax = bytes.length;

        boolean isEnd = false;
        while (!isEnd) {
            if (codePage == 0) {
                if (byteCount > 0) {
                    text.append(CharsetHelper.decodeBytes(bytes, 0, byteCount, codePage));
                    byteCount = 0;
                }
                if (isHex && keepEscapes) {
                    text.append('\\');
                    isHex = false;
                }
                text.append((char) nextChar);
            } else if (0 <= nextChar && nextChar <= 255 && !unicodeEscape) {
                // Growth happens while two slots are still free, because one pass can add both a
                // backslash and a character.
                if (byteCount >= bytesMax - 1) {
                    byte[] oldBytes = bytes;
                    bytes = new byte[bytesMax += 80];
                    System.arraycopy(oldBytes, 0, bytes, 0, byteCount);
                }
                // When escapes are kept, a hex escape stays as a backslash and a quote, and its
                // hex digits follow as plain bytes.
                if (isHex && keepEscapes) {
                    bytes[byteCount++] = '\\';
                    isHex = false;
                }
                bytes[byteCount++] = (byte) nextChar;
            } else {
                if (byteCount > 0) {
                    text.append(CharsetHelper.decodeBytes(bytes, 0, byteCount, effectiveCodePage()));
                    byteCount = 0;
                }
                text.append((char) nextChar);
            }

            unicodeEscape = false;
            nextChar = nextChar(false, false);
            // Text ends at a brace, at an unknown control word, or at ';' while stopAtSemicolon is
            // set. Escaped braces come back from readEscape as text.
            switch (nextChar) {
                case ';':
                    if (stopAtSemicolon)
                        isEnd = true;
                    break;
                case '\\': {
                    nextChar = readEscape();
                    if (nextChar == -2) {
                        isEnd = true;
                        // readEscape has already pushed back the control's letters. Pushing back
                        // the backslash here makes the next call start a control token.
                        nextChar = '\\';
                    }
                    isHex = (nextChar == '\'');
                    break;
                }
                case '{':
                    isEnd = true;
                    break;
                case '}':
                    isEnd = true;
                    break;
            }
        }
        if (byteCount > 0)
            text.append(CharsetHelper.decodeBytes(bytes, 0, byteCount, effectiveCodePage()));
        // The character that ended the text is left for the next call.
        pushBack(nextChar);

        return new RtfToken(text.toString(), 1, false);
    }

    /**
     * Returns the code page to decode bytes with: the current code page, or 1252 in place of the
     * code pages 932, 936, 949 and 950 when useCodePage is off.
     */
    private int effectiveCodePage() {
        if (useCodePage)
            return codePage;
        switch (codePage) {
            case 932:
            case 936:
            case 949:
            case 950:
                return 1252;
            default:
                return codePage;
        }
    }

    /**
     * Skip to the end of the current group; leaving the group depth unchanged.
     */
    public void skipGroup() throws IOException, RtfException {
        // The tokenizer's groupDepth is not changed here. The loop stops once the '}' closing the
        // current group has been read. Hitting end of input first throws RtfException.
        int depth = groupDepth;
        while (depth >= groupDepth) {
            switch (nextChar(false, false)) {
                case '\\':
                    nextChar(false, true);
                    break;
                case '{':
                    ++depth;
                    break;
                case '}':
                    --depth;
                    break;
            }
        }
        // Now at a '}', so push it back.
        pushBack('}');
    }

    /**
     * Skip to the end of the current group if the last control was marked with "\*".
     */
    public void skipParamGroup() throws IOException, RtfException {
        // Only a control marked with "\*" causes its group to be skipped.
        if (!hasParam)
            return;
        skipGroup();
    }

    /**
     * Read the next RTF escape sequence from the input; assumes the backslash char has already been
     * consumed.  If the keepEscapes flag is true a hex escape returns the quote char, else the hex
     * value is read.  Returns -2 for an unknown control word, which is pushed back.
     */
    private int readEscape() throws IOException, RtfException {
        int nextChar = nextChar(false, false);
        switch (nextChar) {
            case '\'':
                if (keepEscapes)
                    return nextChar;
                else {
                    // Read exactly 2 hex digits.
                    StringBuffer hex = new StringBuffer();
                    hex.append((char) nextChar(false, false));
                    hex.append((char) nextChar(false, false));
                    // The two characters must be hex digits, otherwise NumberFormatException is
                    // thrown. For example, \'e9 gives 233.
                    return Integer.parseInt(hex.toString(), 16);
                }
            case '-':
                return 173;
            case '_':
                return 8209;
            case '~':
                return 160;
            case '\\':
                return '\\';
            case '{':
            case '}':
                return nextChar;
            case 'u': {
                nextChar = nextChar(false, false);
                if (Character.isDigit((char) nextChar) || (nextChar == '-')) {
                    int unicode = readNumber(nextChar);
                    unicodeEscape = true;
                    for (int i = 0; i < skipCount; i++) {
                        int skipped = nextChar(false, false);
                        boolean isEscape = (skipped == 92);
                        if (isEscape) {
                            int next = nextChar(false, false);
                            isEscape = (next == 39);
                            if (isEscape) {
                                nextChar(false, false);
                                nextChar(false, false);
                            } else if (Character.isLetter((char) next)) {
                                // a control word is no fallback: leave it for the next token
                                pushBack(next);
                                pushBack(92);
                                break;
                            }
                        } else if (skipped == '{' || skipped == '}') {
                            pushBack(skipped);
                            break;
                        }
                    }
                    return unicode;
                } else {
                    pushBack(nextChar);
                    // Not a unicode escape- read it as a symbol word starting with 'u'.
                    nextChar = 'u';
                }
                break;
            }
        }
        StringBuffer symbol = new StringBuffer();
        // The 12-letter cap keeps the pushed-back letters within the pushback stack.
        while (Character.isLetter((char) nextChar) && (symbol.length() < 12)) {
            symbol.append((char) nextChar);
            nextChar = nextChar(false, true);
        }
        Character sym = (Character) symbols.get(symbol.toString());
        if (sym != null) {
            // After a known symbol, a space or LF delimiter is swallowed.
            if (nextChar != ' ' && nextChar != '\n')
                pushBack(nextChar);
            return sym.charValue();
        } else {
            // Now push back the whole lot just in case there was some valid text in there.
            pushBack(nextChar);
            // The letters are pushed back in reverse so they are read again in their original
            // order.
            for (int i = symbol.length() - 1; i >= 0; i--)
                pushBack(symbol.charAt(i));
            return -2;              // Unknown symbol.
        }
    }

    private int readNumber(int nextChar) throws IOException, RtfException {
        StringBuffer param = new StringBuffer();
        do {
            param.append((char) nextChar);
            nextChar = (char) nextChar(false, true);
        }
        while (Character.isDigit((char) nextChar));
        if (nextChar != ' ' && nextChar != '\n')
            pushBack(nextChar);
        // A lone '-' or a value outside the int range throws NumberFormatException.
        return Integer.parseInt(param.toString());
    }

    private void pushBack(int ch) {
        AssertException._assert(pushbackCount < pushback.length);
        pushback[pushbackCount] = ch;
        ++pushbackCount;
        // The column is decremented so that reading the character again restores it.
        --column;
    }

    /**
     * Reads the next char from the pushback buffer or the input, skipping CR, LF and NUL and
     * tracking the line and column.
     * @param allowEof  If true then EOF is not an error (until more than 10 have been read).
     * @param stopAtCR  If true then a line feed is returned.  Otherwise it is skipped.
     */
    private int nextChar(boolean allowEof, boolean stopAtCR) throws IOException, RtfException {
        int ch;
        while (true) {
            // Pushed-back characters always come out before new input.
            if (pushbackCount == 0) {
                ch = input.read();
            } else {
                --pushbackCount;
                ch = pushback[pushbackCount];
            }
            // A line feed advances the line even when it is skipped. CR and NUL are always
            // dropped.
            if (ch == 10) {
                ++line;
                column = 1;
                if (stopAtCR)
                    return ch;
            }
            if (ch != 10 && ch != 13 && ch != 0) {
                if (ch == -1) {
                    ++eofCount;
                    // EOF is tolerated only when allowed, and at most 10 times, to stop callers
                    // from looping forever at the end of input.
                    if (!allowEof || eofCount > 10)
                        throw new RtfException(1, line, column);
                }
                ++column;
                return ch;
            }
        }
    }

}
