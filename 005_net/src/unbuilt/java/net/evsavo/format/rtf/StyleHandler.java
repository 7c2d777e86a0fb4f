/*
 * Collects one stylesheet entry into a fresh paragraph style. Its text gives the name and id and
 * marks it legit. Because it reports being in a paragraph, formatting read inside the group is
 * applied to the style's own char and para elements.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;

/**
 * Handles one style of the stylesheet.
 */
public class StyleHandler extends RtfDestination {

    private ParaStyle style;

    public StyleHandler(RtfParser sink) {
        super(sink);
        style = new ParaStyle(sink.getDocument());
    }

    public ParaStyle getStyle() {
        return style;
    }

    /** True is we are accepting text elements. */
    @Override
    public boolean acceptsText() {
        return true;
    }

    /** Process text data. */
    @Override
    public void onText(RtfToken tk) {
        style.setName(tk.text);
        style.setId(tk.text);
        style.setLegit();
        // Known default names in spaced and unspaced forms make this the default style; each text
        // token overwrites name and id.
        if (tk.text.equals("Normal") || tk.text.equals("DefaultParagraphFont") || tk.text.equals("Default Paragraph Font") ||
                tk.text.equals("Table Normal") || tk.text.equals("Table Normal") || tk.text.equals("NormalTable") ||
                tk.text.equals("Normal Table") || tk.text.equals("NoList"))
            style.setDefaultStyle(true);
    }

    @Override
    public boolean isInParagraph() {
        return true;
    }

    @Override
    public ElementChar getCharFormat() {
        return style.getChar();
    }

    @Override
    public ElementPara getParagraph() {
        return style.getPara();
    }

}
