/*
 * Collects one font entry: text tokens are appended to a name buffer, and when the group finishes,
 * or the handler is closed first, addFont trims the name, drops one trailing semicolon, names the
 * FontAttributes and adds it to the document header. The added flag makes that happen once even
 * when both close() and finishGroup() are called.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.FontAttributes;

/**
 * Reads one entry of the font table ({\f1\fswiss\fcharset0 Arial;}). The controls of the entry set
 * the font attributes through getFontAttributes(); the text is the font name, ended by a
 * semicolon. The font is added to the document header when the entry ends.
 */
public class RtfFontHandler extends DocumentBuilder {
    private FontAttributes font;
    private StringBuilder name;
    private boolean added;

    public RtfFontHandler(RtfReader reader) {
        super(reader);
        font = new FontAttributes();
        name = new StringBuilder();
        added = false;
    }

    public FontAttributes getFontAttributes() {
        return font;
    }

    @Override
    public boolean isCapturing() {
        return true;
    }

    @Override
    public void handleText(RtfToken token) {
        name.append(token.text);
    }

    @Override
    public void close() {
        addFont();
    }

    @Override
    public void finishGroup() {
        addFont();
    }

    private void addFont() {
        if (added)
            return;
        added = true;
        // " Arial; " becomes "Arial"; a name with no semicolon is only trimmed.
        String fontName = name.toString().trim();
        if (fontName.endsWith(";"))
            fontName = fontName.substring(0, fontName.length() - 1).trim();
        font.setName(fontName);
        reader.getDocHeader().addFont(font);
    }
}
