/*
 * Attaches the just-opened complex-script font node to the run-properties node the parser holds
 * for its enclosing tag. The a:defRPr, a:rPr and a:endParaRPr handlers must have set that node
 * before this child is dispatched.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class ComplexScriptFontHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 csNode = parser.elementStack.getLast();

        // The parent tag picks the target node. Under any other parent the node goes into the
        // theme font scheme, and only when neither hasColorMap nor blipPending is set.
        String outerElement = parser.elementStack.peek().getTagName();
        if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(csNode);
        else if (outerElement.equals("a:rPr"))
            parser.rPrNode.addChild(csNode);
        else if (outerElement.equals("a:endParaRPr"))
            parser.endParaRPrNode.addChild(csNode);
        else if (!parser.hasColorMap && !parser.blipPending) {
            // The font scheme receives the node under whatever value layoutFontName holds at this
            // moment.
            parser.themeContext.getFontScheme().addDescendant(parser.layoutFontName, csNode);
        }
    }
}
