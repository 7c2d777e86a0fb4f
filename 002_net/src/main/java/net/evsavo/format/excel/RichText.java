/*
 * Stores cell text as an ordered list of strings and FontStyle copies, which always begins with a
 * style. appendFont collapses font changes that follow one another with no text between them.
 * toString renders the list as Font markup with B, I, U, Sup and Sub tags, and toPlainText keeps
 * only the strings.
 */
package net.evsavo.format.excel;

import java.util.ArrayList;

// Cell text made of strings and font changes, written as html Font markup.
public class RichText {

    // contains String's and FontStyle's.
    private ArrayList parts;

    /**
     * Stores a copy of the start style, so later changes to the caller's object cannot alter this
     * text; the list is therefore never empty.
     */
    public RichText(FontStyle startStyle) {
        parts = new ArrayList();
        parts.add(new FontStyle(startStyle));
    }

    public void appendText(String s) {
        parts.add(s);
    }

    /**
     * When the last part is already a style, it is replaced rather than kept. For example,
     * appendFont(A) followed by appendFont(B) with no text between them keeps only B.
     */
    public void appendFont(FontStyle style) {
        FontStyle fontStyle = new FontStyle(style);
        if (parts.size() > 0 && parts.get(parts.size() - 1) instanceof FontStyle)
            parts.set(parts.size() - 1, fontStyle);
        else
            parts.add(fontStyle);
    }

    /**
     * Strips only trailing '\n' characters, and only from a final string part: "ab\n\n" becomes
     * "ab". A trailing style, or newlines at the start or middle of the text, are left alone.
     */
    public void trim(char c) {
        if (parts.size() == 0)
            return;

        Object last = parts.get(parts.size() - 1);
        if (!(last instanceof String))
            return;

        StringBuffer s = new StringBuffer((String) last);
        while (s.length() > 0 && s.charAt(s.length() - 1) == '\n')
            s.deleteCharAt(s.length() - 1);
        parts.set(parts.size() - 1, s.toString());
    }

    /**
     * True only when the list holds the start style followed by exactly one string.
     */
    public boolean isSingleText() {
        if (parts.size() != 2)
            return false;
        return parts.get(1) instanceof String;
    }

    public String toPlainText() {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < parts.size(); ++i) {
            Object part = parts.get(i);
            if (part instanceof String)
                buf.append((String) part);
        }
        return buf.toString();
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Tracks the open style. A part equal to it is skipped. Otherwise the open inline tags are
        // closed, and the Font element is closed and reopened only when the font attributes
        // differ. For example, going from bold Arial 10 to italic Arial 10 emits "</B><I>".
        FontStyle currentStyle = null;
        for (int i = 0; i < parts.size(); ++i) {
            Object part = parts.get(i);
            if (part instanceof String)
                buf.append(escapeXml((String) part));
            else if (part instanceof FontStyle) {
                FontStyle style = (FontStyle) part;
                if (currentStyle != null) {
                    if (currentStyle.equals(style))
                        continue;
                    closeFont(currentStyle, buf);
                    if (!currentStyle.sameAs(style))
                        buf.append("</Font>");
                }

                // Writes only non-default attributes, so size 10 produces no Size attribute.
                if (currentStyle == null || !currentStyle.sameAs(style)) {
                    buf.append("<Font");
                    if (style.getFace() != null)
                        buf.append(" html:Face=\"").append(style.getFace()).append("\"");
                    if (style.getFamily() != null)
                        buf.append(" x:Family=\"").append(style.getFamily()).append("\"");
                    if (style.getSize() != 10)
                        buf.append(" html:Size=\"").append(Integer.toString(style.getSize())).append("\"");
                    if (style.getColor() != null)
                        buf.append(" html:Color=\"").append(style.getColor()).append("\"");
                    buf.append(">");
                }

                if (style.isBold())
                    buf.append("<B>");
                if (style.isItalic())
                    buf.append("<I>");
                if (style.getUnderline() != 0)
                    buf.append("<U>");
                if (style.isSuperscript())
                    buf.append("<Sup>");
                if (style.isSubscript())
                    buf.append("<Sub>");
                currentStyle = style;
            }
        }

        // Closes whatever is still open, so the tags are balanced whenever at least one style was
        // rendered.
        if (currentStyle != null) {
            closeFont(currentStyle, buf);
            buf.append("</Font>");
        }

        return buf.toString();
    }

    /**
     * Closes the tags in the reverse of the order they were opened, so they stay nested.
     */
    private void closeFont(FontStyle style, StringBuffer buf) {
        if (style.isSubscript())
            buf.append("</Sub>");
        if (style.isSuperscript())
            buf.append("</Sup>");
        if (style.getUnderline() != 0)
            buf.append("</U>");
        if (style.isItalic())
            buf.append("</I>");
        if (style.isBold())
            buf.append("</B>");
    }

    /**
     * Newlines become &#10;, and any other control character below a space becomes a decimal
     * reference; a tab, for example, gives &#9;.
     */
    static String escapeXml(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            switch (c) {
                case '<':
                    buf.append("&lt;");
                    break;
                case '>':
                    buf.append("&gt;");
                    break;
                case '&':
                    buf.append("&amp;");
                    break;
                case '\n':
                    buf.append("&#10;");
                    break;
                default:
                    if (c < ' ')
                        buf.append("&#").append((int) c).append(";");
                    else
                        buf.append(c);
                    break;
            }
        }
        return buf.toString();
    }
}
