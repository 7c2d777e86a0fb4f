/*
 * Starts a table style definition under the presentation's table style list. A new TableStyles
 * takes the styleId attribute, and an imported ParaStyle on the document header carries that id
 * and those table styles. Band handlers that later fill context.tableStyles therefore update a
 * style that is already registered.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for table styles.
 */
class TableStylesHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        context.tableStyleNode = (XmlElement) context.elementStack.getLast();
        context.presentation.getTblStyleLst().addChild(context.tableStyleNode);
        context.tableStyles = new TableStyles();
        context.tableStyles.styleId = atts.getAttribute("styleId");

        // add the styles to the tree.
        String styleName = context.document.getHeader().addImportStyle(new ParaStyle(context.document));
        ParaStyle paraStyle = context.document.getHeader().getStyle(styleName);
        paraStyle.setId(context.tableStyles.styleId);
        paraStyle.setTblStyles(context.tableStyles);

        context.setState(ParseContext.STATE_TABLE_STYLES);
    }

    /**
     * The end tag does nothing, so tableStyles and tableStyleNode stay set after it.
     */
    @Override
    public void handleEnd(ParseContext context, String qName) throws TinyException {
    }
}
