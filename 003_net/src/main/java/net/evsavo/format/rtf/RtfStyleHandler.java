/*
 * Collects one style entry into a ParaStyle: getPara() and getChar() hand out the style's own
 * paragraph and character elements for the entry's controls to change, hasChar() reports that
 * character formatting is taken, and text tokens build the name. When the group finishes, or the
 * handler is closed first, addStyle names the style once and adds it to the header.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

/**
 * Reads one entry of the style sheet ({\s1\sbasedon0\snext0 heading 1;}). The paragraph, character
 * and table controls of the entry go to the style; the text is its name, ended by a semicolon. The
 * style is added to the document header when the entry ends.
 */
public class RtfStyleHandler extends DocumentBuilder {
    private ParaStyle style;
    private StringBuilder name;
    private boolean added;

    public RtfStyleHandler(RtfReader reader) {
        super(reader);
        style = new ParaStyle(reader.getDocHeader());
        name = new StringBuilder();
        added = false;
    }

    public ParaStyle getStyle() {
        return style;
    }

    @Override
    public ElementPara getPara() {
        return style.getPara();
    }

    @Override
    public boolean hasChar() {
        return true;
    }

    @Override
    public ElementChar getChar() {
        return style.getChar();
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
        addStyle();
    }

    @Override
    public void finishGroup() {
        addStyle();
    }

    private void addStyle() {
        // The added flag stops a second header entry when both close() and finishGroup() run.
        if (added)
            return;
        added = true;
        // For " heading 1; " the name is "heading 1"; only one trailing semicolon is removed.
        String styleName = name.toString().trim();
        if (styleName.endsWith(";"))
            styleName = styleName.substring(0, styleName.length() - 1).trim();
        style.setName(styleName);
        // the style's paragraph names it, as a paragraph of the style does
        style.getPara().getProps().getStyle().setValue(styleName);
        reader.getDocHeader().addStyle(style);
    }
}
