package net.evsavo.format.excel;

import java.util.ArrayList;

/**
 * A piece of text. This can be a plain string (as a Java String) or a string
 * with formatting (bold, italic, etc) where we use this class.
 */
public class RichText {
    // A FontStyle is used to change the font. Everything else (String) is the actual text.
    // it starts off with the default font
    private ArrayList parts = new ArrayList();

    /**
     * Create a new rich text string.
     *
     * @param defaultFont default font to use.
     */
    public RichText(FontStyle defaultFont) {
        // parts always starts with a FontStyle, copied so later changes to the caller's object do
        // not leak in; colors are still shared references.
        parts.add(new FontStyle(defaultFont));
    }

    public void appendText(String s) {
        parts.add(s);
    }

    public void applyFont(FontStyle font) {
        // Copied for the same reason as in the constructor.
        font = new FontStyle(font);

        // if the font changes but no text has appeared in BETWEEN the two fonts, skip the first.
        if (parts.size() > 0 && parts.get(parts.size() - 1) instanceof FontStyle) {
            parts.set(parts.size() - 1, font);
            return;
        }

        // add the new font.
        parts.add(font);

    }

    /**
     * This removes any trailing line feeds from the last piece of text.
     *
     * @param ch not used.
     */
    public void trimTrailingNewlines(char ch) {
        if (parts.size() == 0)
            return;
        Object o = parts.get(parts.size() - 1);
        if (!(o instanceof String))
            return;
        StringBuffer sb = new StringBuffer((String) o);

        // Only '\n' is removed, and only from the last part. If the last part is a font, earlier
        // text keeps its newlines. The result may be an empty string.
        while (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n')
            sb.deleteCharAt(sb.length() - 1);
        parts.set(parts.size() - 1, sb.toString());
    }


    /**
     * @return true if we have a single text value.
     */
    public boolean isSingleText() {
        // True only for exactly one font followed by one string. A font followed by "a" and "b"
        // gives false.
        if (parts.size() != 2)
            return false;
        return (parts.get(1) instanceof String);
    }

    /**
     * Return just the plain text (without any formatting).
     *
     * @return this text without any formatting.
     */
    public String getPlainText() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.size(); i++) {
            Object o = parts.get(i);
            if (o instanceof String)
                sb.append((String) o);
        }
        return sb.toString();
    }

    /**
     * Return the whole text (with any formatting) as an Excel XML string, using Font, B, I, U,
     * Sup and Sub elements.
     *
     * @return this text as an Excel XML string.
     */
    public String toString() {
        StringBuffer sb = new StringBuffer();

        FontStyle curFont = null;
        for (int i = 0; i < parts.size(); i++) {
            Object o = parts.get(i);
            if (o instanceof String)
                // write plain text.
                sb.append(escapeXml((String) o));
            else if (o instanceof FontStyle) {
                // we have a new font style
                FontStyle font = (FontStyle) o;

                // if we have an existing font...
                if (curFont != null) {
                    // if this font is identical, just skip it
                    if (curFont.equals(font))
                        continue;

                    // different font than curFont - close the current style.
                    closeTags(curFont, sb);

                    // if we have a change in the overall font, close it too.
                    if (!curFont.sameFontFace(font))
                        sb.append("</Font>");
                }

                // if there was no font or the base font changed, open it now.
                if (curFont == null || !curFont.sameFontFace(font)) {
                    sb.append("<Font");
                    if (font.getName() != null)
                        sb.append(" html:Face=\"").append(font.getName()).append("\"");
                    if (font.getFamily() != null)
                        sb.append(" x:Family=\"").append(font.getFamily()).append("\"");
                    // Size 10 is the FontStyle default, so it is left out of the markup.
                    if (font.getSize() != 10)
                        sb.append(" html:Size=\"").append(Integer.toString(font.getSize())).append("\"");
                    if (font.getColor() != null)
                        sb.append(" html:Color=\"").append(font.getColor()).append("\"");
                    sb.append(">");
                }

                if (font.isBold())
                    sb.append("<B>");
                if (font.isItalic())
                    sb.append("<I>");
                if (font.getUnderline() != 0)
                    sb.append("<U>");
                if (font.isSuperscript())
                    sb.append("<Sup>");
                if (font.isSubscript())
                    sb.append("<Sub>");

                // make our new fontStyle the current style
                curFont = font;
            }
        }

        // Always true at this point, because parts starts with a font, so the last font's tags are
        // always closed.
        if (curFont != null) {
            closeTags(curFont, sb);
            sb.append("</Font>");
        }

        return sb.toString();
    }

    /**
     * Closes tags in the reverse of the opening order in toString, so nesting stays well formed.
     */
    private void closeTags(FontStyle font, StringBuffer sb) {
        if (font.isSubscript())
            sb.append("</Sub>");
        if (font.isSuperscript())
            sb.append("</Sup>");
        if (font.getUnderline() != 0)
            sb.append("</U>");
        if (font.isItalic())
            sb.append("</I>");
        if (font.isBold())
            sb.append("</B>");
    }

    static String escapeXml(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                // Newlines become character references so they survive in the XML. Other control
                // characters follow the same rule; for example, a tab becomes "&#9;".
                case '\n':
                    sb.append("&#10;");
                    break;
                default:
                    if (ch < 32) {
                        // escape all other control characters
                        sb.append("&#").append((int) ch).append(";");
                    } else
                        sb.append(ch);
                    break;
            }
        }
        return sb.toString();
    }
}
