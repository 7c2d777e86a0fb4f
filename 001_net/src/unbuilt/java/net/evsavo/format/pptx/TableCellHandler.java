package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * Element handler for table cell elements.
 */
class TableCellHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // cellNode is set even when no enclosing tag matches; the node is then attached nowhere,
        // but the state still switches.
        context.cellNode = (XmlElement) context.elementStack.getLast();
        String onLastToken = context.elementStack.current().getTagName();
        // a:wholeTbl is tested before the band and cell tag groups, so it takes priority if a tag
        // matched more than one.
        if (onLastToken.equals("a:wholeTbl")) {
            // attach cell to the wholeTbl node
            context.wholeTableNode.addChild(context.cellNode);
        } else if (TagMatcher.isBandTag(onLastToken)) {
            // attach cell to one of the band nodes.
            context.bandNode.addChild(context.cellNode);
        } else if (TagMatcher.isCellTag(onLastToken)) {
            // attach cell to the cell style node.
            context.cellStyleNode.addChild(context.cellNode);
        }

        // Set whether or not the cell was attached.
        context.setState(ParseContext.STATE_TABLE_CELL);
    }
}
