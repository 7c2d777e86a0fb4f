/*
 * Reads the stylesheet. Each subgroup pushes a new style handler on the parser with character
 * properties reset. When it closes, the style goes into the document header if text made it legit.
 * At the end the default styles are ensured. Based-on and link values stored as style numbers are
 * replaced by the name of the style they refer to, and the header is set up.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ParaStyle;

/**
 * Handles the stylesheet destination.
 */
public class StyleSheetHandler extends RtfDestination {

    /** The style currently being created. */
    private StyleHandler current;

    public StyleSheetHandler(RtfParser sink) {
        super(sink);
        sink.getFontTokenizer().setInTable(true);
        current = null;
    }

    @Override
    public void onStart() throws RtfException {
        current = new StyleHandler(sink);
        sink.addCommand(current);
        sink.resetCharProps();
    }

    @Override
    public void onClose() throws RtfException {
        // only add legit styles.
        if (current.getStyle().isLegit()) {
            sink.getDocument().getHeader().addStyle(current.getStyle());
            // Only legit styles clear current; an unnamed one stays until the next onStart
            // replaces it.
            current = null;
        }
    }

    @Override
    public void onEnd() throws RtfException {
        sink.getFontTokenizer().setInTable(false);
        sink.clearBorder();

        // make sure the default styles exist.
        sink.ensureDefStyle("Normal", 1);
        sink.ensureDefStyle("DefaultParagraphFont", 2);
        sink.ensureDefStyle("TableNormal", 3);
        sink.ensureDefStyle("NoList", 4);

        // fix up the based-on and link stuff.
        for (Object aStyles : sink.getHeader4().styleCollection()) {
            ParaStyle style = (ParaStyle) aStyles;
            if (style.getBasedOn().getValue() != null) {
                // A non-numeric value throws NumberFormatException; a number matching no style
                // leaves the value unchanged.
                int num = Integer.parseInt(style.getBasedOn().getValue());
                ParaStyle other = sink.getHeader4().getStyle(num);
                if (other != null)
                    style.getBasedOn().setValue(other.getName());
            }
            if (style.getLinkStyle().getValue() != null) {
                int num = Integer.parseInt(style.getLinkStyle().getValue());
                ParaStyle other = sink.getHeader4().getStyle(num);
                if (other != null)
                    style.getLinkStyle().setValue(other.getName());
            }
        }

        sink.setupHeader(false);
    }

}
