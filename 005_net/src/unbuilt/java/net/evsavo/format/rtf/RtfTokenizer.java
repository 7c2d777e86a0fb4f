package net.evsavo.format.rtf;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleUtil;

public class RtfTokenizer {
    private InputStream input;
    private Map namedChars;
    private int lineNumber = 1;
    private int columnNumber = 1;
    private int groupDepth = 0;
    private boolean keepSemicolons = false;
    private boolean ignorable = false;
    /**
     * Counts reads that hit end of input, including peeks by hasNext; more than 10 raises
     * RtfException.
     */
    private int eofCount = 0;
    /**
     * When on, \'hh stays in the text as backslash, apostrophe and two hex digits instead of
     * becoming one byte.
     */
    private boolean interpretEscapes = true;
    private int skipCount = 1;
    private boolean unicodeEscape = false;
    private boolean putBytes = true;
    private int codePage = 1252;
    private int lastChar = -1;
    int[] pushback = new int[14];
    int pushbackCount = 0;

    public RtfTokenizer(InputStream input) {
        this.input = input;
        this.groupDepth = 0;
        this.keepSemicolons = false;
        this.ignorable = false;
        this.eofCount = 0;
        this.interpretEscapes = true;
        this.namedChars = new HashMap();
        this.namedChars.put("bullet", new Character('\u2022'));
        this.namedChars.put("emdash", new Character('\u2014'));
        this.namedChars.put("endash", new Character('\u2013'));
        this.namedChars.put("emspace", new Character('\u2003'));
        this.namedChars.put("enspace", new Character('\u2002'));
        this.namedChars.put("qmspace", new Character('\u2009'));
        this.namedChars.put("ldblquote", new Character('\u201c'));
        this.namedChars.put("lquote", new Character('\u2018'));
        this.namedChars.put("rdblquote", new Character('\u201d'));
        this.namedChars.put("rquote", new Character('\u2019'));
    }

    /**
     * Peeks with end of input allowed and pushes the character back; a pushed-back -1 is read
     * again as end of input and counted again.
     */
    public boolean hasNext() throws IOException, RtfException {
        int ch = readChar(true, false);
        unread(ch);
        return ch != -1;
    }

    public int getGroupDepth() {
        return this.groupDepth;
    }

    public void setKeepSemicolons(boolean keepSemicolons) {
        this.keepSemicolons = keepSemicolons;
    }

    public boolean isIgnorable() {
        return this.ignorable;
    }

    public int getLineNumber() {
        return this.lineNumber;
    }

    public int getColumnNumber() {
        return this.columnNumber;
    }

    public void setInterpretEscapes(boolean interpretEscapes) {
        this.interpretEscapes = interpretEscapes;
    }

    public boolean isInterpretEscapes() {
        return this.interpretEscapes;
    }

    public void setSkipCount(int skipCount) {
        this.skipCount = skipCount;
    }

    public int getSkipCount() {
        return this.skipCount;
    }

    public boolean isPutBytes() {
        return this.putBytes;
    }

    public void setPutBytes(boolean putBytes) {
        this.putBytes = putBytes;
    }

    public void setCodePage(int codePage) {
        this.codePage = codePage;
    }

    /**
     * Reads one raw character and tracks brace depth, except that a brace right after a backslash
     * is not counted.
     */
    public int readGroupChar() throws IOException, RtfException {
        int ch = readChar(true, false);
        this.ignorable = false;
        if (this.lastChar != 92) {
            switch (ch) {
                case 123:
                    this.groupDepth++;
                    break;
                case 125:
                    AssertException._assert(this.groupDepth > 0);
                    this.groupDepth--;
                    break;
            }
        }
        this.lastChar = ch;
        return ch;
    }

    public RtfToken next() throws IOException, RtfException {
        int ch = readChar(true, false);
        this.ignorable = false;
        // End of input, a semicolon in semicolon mode and braces each become one-character tokens;
        // a semicolon outside that mode falls through and starts a text token.
        switch (ch) {
            case -1:
                AssertException._assert(this.groupDepth == 0);
                return new RtfToken((char) 0, 7);
            case 59:
                if (this.keepSemicolons) {
                    AssertException._assert(this.groupDepth > 0);
                    return new RtfToken(';', 6);
                }
                break;
            case 123:
                this.groupDepth++;
                return new RtfToken('{', 2);
            case 125:
                AssertException._assert(this.groupDepth > 0);
                this.groupDepth--;
                return new RtfToken('}', 3);
        }
        boolean isHex = false;
        // After a backslash, an escaped symbol falls through as the first character of a text
        // token, while -2 from readEscape means a control word whose name was pushed back.
        if (ch == 92) {
            ch = readEscape();
            isHex = ch == 39;
            if (ch == -2) {
                int nameChar = readChar(false, false);
                // \* followed by another backslash marks the next control word ignorable; \*
                // without one returns a text token of just a backslash and pushes the star back.
                if (nameChar == 42) {
                    int afterStar = readChar(false, false);
                    if (afterStar != 92) {
                        unread(afterStar);
                        unread(42);
                        return new RtfToken("\\", 1, this.ignorable);
                    }
                    nameChar = readChar(false, false);
                    this.ignorable = true;
                }
                StringBuffer name = new StringBuffer();
                while (Character.isLetter((char) nameChar)) {
                    name.append((char) nameChar);
                    nameChar = readChar(false, true);
                }
                RtfToken token = new RtfToken(name.toString(), 4, this.ignorable);
                // A digit or minus starts the parameter, so \fs24 gives name fs and parameter 24.
                // readNumber already eats a space after it, and setting 32 reads the next
                // character only to push it back.
                if (Character.isDigit((char) nameChar) || nameChar == 45) {
                    token.setParam(readNumber(nameChar));
                    nameChar = 32;
                }
                // One space or line feed after the word is its delimiter and is consumed; any
                // other character is pushed back for the next token.
                if (nameChar == 32 || nameChar == 10) {
                    nameChar = readChar(false, false);
                }
                unread(nameChar);
                return token;
            }
        }
        // A run ends at a brace, at a control word, or at a semicolon in semicolon mode, and the
        // stopping character is pushed back. Input that ends inside a run throws, because these
        // reads do not allow end of input.
        StringBuffer text = new StringBuffer(256);
        byte[] buffer = new byte[80];
        int bufferSize = 80;
        int bufferPos = 0;
        boolean done = false;
        while (!done) {
            if (this.codePage == 0) {
                if (bufferPos > 0) {
                    text.append(LocaleUtil.decode(buffer, 0, bufferPos, this.codePage));
                    bufferPos = 0;
                }
                if (isHex && this.interpretEscapes) {
                    text.append('\\');
                    isHex = false;
                }
                text.append((char) ch);
            } else if (ch < 0 || ch > 255 || unicodeEscape) {
                if (bufferPos > 0) {
                    text.append(LocaleUtil.decode(buffer, 0, bufferPos, effectiveCodePage()));
                    bufferPos = 0;
                }
                text.append((char) ch);
            } else {
                // Grows by 80 once only one slot is left, keeping room for the two bytes a kept
                // hex escape writes.
                if (bufferPos >= bufferSize - 1) {
                    byte[] tmp = new byte[80 + bufferSize];
                    System.arraycopy(buffer, 0, tmp, 0, bufferPos);
                    buffer = tmp;
                    bufferSize += 80;
                }
                if (isHex && this.interpretEscapes) {
                    buffer[bufferPos++] = 92;
                    isHex = false;
                }
                buffer[bufferPos++] = (byte) ch;
            }
            unicodeEscape = false;
            ch = readChar(false, false);
            switch (ch) {
                case 59:
                    if (this.keepSemicolons) {
                        done = true;
                        break;
                    } else {
                        break;
                    }
                // An escaped symbol continues the run; a control word ends it, and ch becomes 92
                // so the backslash is pushed back in front of the name readEscape returned.
                case 92:
                    ch = readEscape();
                    if (ch == -2) {
                        done = true;
                        ch = 92;
                    }
                    isHex = ch == 39;
                    break;
                case 123:
                    done = true;
                    break;
                case 125:
                    done = true;
                    break;
            }
        }
        if (bufferPos > 0) {
            text.append(LocaleUtil.decode(buffer, 0, bufferPos, effectiveCodePage()));
        }
        unread(ch);
        return new RtfToken(text.toString(), 1, false);
    }

    /**
     * With putBytes off, the four listed code pages decode as 1252; otherwise the stored code page
     * is used.
     */
    private int effectiveCodePage() {
        if (this.putBytes) {
            return this.codePage;
        }
        switch (this.codePage) {
            case 932:
            case 936:
            case 949:
            case 950:
                return 1252;
            default:
                return this.codePage;
        }
    }

    /**
     * Reads raw characters until the group that is open at the call closes, then pushes that
     * closing brace back so next() returns it and lowers groupDepth. An escaped character is
     * skipped together with its backslash. At depth 3, the input x{y}} counts 3, 4, 3, 2 and stops
     * at the second closing brace.
     */
    public void skipGroup() throws IOException, RtfException {
        int initialGroupDepth = this.groupDepth;
        do {
            switch (readChar(false, false)) {
                case 92:
                    readChar(false, true);
                    break;
                case 123:
                    initialGroupDepth++;
                    break;
                case 125:
                    initialGroupDepth--;
                    break;
            }
        } while (initialGroupDepth >= this.groupDepth);
        unread(125);
    }

    public void skipIgnorable() throws IOException, RtfException {
        if (!this.ignorable) {
            return;
        }
        skipGroup();
    }

    private int readEscape() throws IOException, RtfException {
        int ch = readChar(false, false);
        switch (ch) {
            case 39:
                if (this.interpretEscapes) {
                    return 39;
                }
                StringBuffer str = new StringBuffer();
                str.append((char) readChar(false, false));
                str.append((char) readChar(false, false));
                return Integer.parseInt(str.toString(), 16);
            case 45:
                return 173;
            case 92:
                return 92;
            case 95:
                return 8209;
            case 117:
                int digit = readChar(false, false);
                if (Character.isDigit((char) digit) || digit == 45) {
                    int value = readNumber(digit);
                    unicodeEscape = true;
                    for (int i = 0; i < this.skipCount; i++) {
                        int skipped = readChar(false, false);
                        if (skipped == 92) {
                            int next = readChar(false, false);
                            if (next == 39) {
                                readChar(false, false);
                                readChar(false, false);
                                continue;
                            }
                            if (Character.isLetter((char) next)) {
                                unread(next);
                                unread(92);
                                break;
                            }
                        }
                        if (skipped == 123 || skipped == 125) {
                            unread(skipped);
                            break;
                        }
                    }
                    return value;
                }
                unread(digit);
                ch = 117;
                break;
            case 123:
                return 123;
            case 125:
                return 125;
            case 126:
                return 160;
        }
        StringBuffer name = new StringBuffer();
        // The 12-letter cap keeps the name, its end character and the backslash that next() pushes
        // back later within the 14 pushback slots.
        while (Character.isLetter((char) ch) && name.length() < 12) {
            name.append((char) ch);
            ch = readChar(false, true);
        }
        Character nch = (Character) this.namedChars.get(name.toString());
        if (nch != null) {
            if (ch != 32 && ch != 10) {
                unread(ch);
            }
            return nch.charValue();
        }
        unread(ch);
        // Pushed back in reverse so the name is read again in its original order.
        for (int i = name.length() - 1; i >= 0; i--) {
            unread(name.charAt(i));
        }
        return -2;
    }

    /**
     * c may be a minus sign; a following space or line feed is consumed, and anything else is
     * pushed back. A lone minus makes parseInt throw NumberFormatException.
     */
    private int readNumber(int c) throws IOException, RtfException {
        StringBuffer str = new StringBuffer();
        while (true) {
            str.append((char) c);
            c = (char) readChar(false, true);
            if (!Character.isDigit((char) c)) {
                break;
            }
        }
        if (c != 32 && c != 10) {
            unread(c);
        }
        return Integer.parseInt(str.toString());
    }

    /**
     * Moves the column back by one to undo readChar's increment; a fifteenth pending character
     * fails the assertion.
     */
    private void unread(int c) {
        AssertException._assert(this.pushbackCount < 14);
        this.pushback[this.pushbackCount] = c;
        this.pushbackCount++;
        this.columnNumber--;
    }

    /**
     * CR, LF and NUL are skipped, but LF is returned when breakOK is set; LF advances the line and
     * resets the column. End of input throws unless eofOk is set, and after more than 10 hits it
     * throws anyway.
     */
    private int readChar(boolean eofOk, boolean breakOK) throws IOException, RtfException {
        int c;
        do {
            if (this.pushbackCount == 0) {
                c = this.input.read();
            } else {
                this.pushbackCount--;
                c = this.pushback[this.pushbackCount];
            }
            if (c == 10) {
                this.lineNumber++;
                this.columnNumber = 1;
                if (breakOK) {
                    return 10;
                }
            }
        } while (c == 10 || c == 13 || c == 0);
        if (c == -1) {
            this.eofCount++;
            if (!eofOk || this.eofCount > 10) {
                throw new RtfException(1, this.lineNumber, this.columnNumber);
            }
        }
        this.columnNumber++;
        return c;
    }
}
