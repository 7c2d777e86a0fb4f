package net.evsavo.format.rtf;

import net.evsavo.util.AssertException;

/**
 * One RTF token.
 */
public class RtfToken {

    /**
     * Names of the token types, indexed by type.
     */
    static private String[] typeNames =
    {   "unknown", "text", "grpStart", "grpEnd", "token",
        "tokenNum", "semi", "eof"
    };

    /** Token type (index into the type names). */
    public int type = 0;

    /** Token text. No escapes. */
    public String text;

    /** Single char for grpStart, grpEnd, semi. */
    public char ch;

    /** For tokenNum, the value/parameter. */
    public int param;

    /** If this token is preceded by \* */
    public boolean hasStar;

    public RtfToken(char ch, int type) {
        // Single-character tokens: group start, group end, control word, semicolon and end of
        // file.
        AssertException._assert(type == 2 || type == 3 || type == 4 ||
            type == 6 || type == 7);
        this.text = (new Character(ch)).toString();
        this.ch = ch;
        param = 0;
        this.type = type;
        this.hasStar = false;
    }

    public RtfToken(String text, int type, boolean hasStar) {
        // Only text and control words carry a string; numbered control words come from setParam.
        AssertException._assert(type == 1 || type == 4);

        this.text = text;
        ch = 0;
        param = 0;
        this.type = type;
        this.hasStar = hasStar;
    }

    public void setParam(int param) {
        this.param = param;
        // Setting a parameter always makes the token type 5, whatever it was before.
        type = 5;
    }

    @Override
    public String toString() {
        // Type must index typeNames (0 to 7), or this throws.
        StringBuffer str = new StringBuffer('[' + typeNames[type] + ']' + text + ',' + (int) ch + ',' + param + ",(");
        for (int i = 0; i < text.length(); i++) {
            str.append("x" + Integer.toString((int) text.charAt(i)));
        }
        str.append(')');
        return str.toString();
    }
}
