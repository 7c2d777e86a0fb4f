package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles a: gradFill node.
 */
class GradFillHandler extends ElementHandler {

    /**
     * Attaches the gradient to a holder picked by its parent tag, then makes it the current node
     * for its stop list.
     */
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        //<a:gradFill
        XmlElement2 ndGradFill = parser.elementStack.getLast();

        String outerElement = parser.elementStack.getParentElement().getTagName();
        if (outerElement.equals("p:bgPr"))
            parser.bgPrNode.addChild(ndGradFill);
        else if (outerElement.equals("a:lnB"))
            parser.buFontNode.addChild(ndGradFill);
        else if (outerElement.equals("a:lnT"))
            parser.buFontNode.addChild(ndGradFill);
        else if (outerElement.equals("a:lnR"))
            parser.buFontNode.addChild(ndGradFill);
        else if (outerElement.equals("a:lnL"))
            parser.buFontNode.addChild(ndGradFill);
        else if (outerElement.equals("a:lnBlToTr"))
            parser.buFontNode.addChild(ndGradFill);
        else if (outerElement.equals("a:lnTlToBr"))
            parser.buFontNode.addChild(ndGradFill);
        else if (outerElement.equals("a:fillStyleLst"))
            parser.fillStyleLstNode.addChild(ndGradFill);
        else if (outerElement.equals("a:bgFillStyleLst")) {
            // A background fill-style gradient takes an empty entry, so the theme's entries stay
            // aligned with the idx - 1001 lookup.
            parser.fillStyleLstNode.addChild(ndGradFill);
            parser.themeContext.addBgFillStyle((FillStyleEntry) null);
        } else if (outerElement.equals("p:spPr"))
            parser.currentShape.getSpPr().addChild(ndGradFill);
        else if (outerElement.equals("a:ln"))
            parser.lnNode.addChild(ndGradFill);
        else if (outerElement.equals("a:fillOverlay"))
            parser.fillOverlayNode.addChild(ndGradFill);

        // gradFillNode must point here before the children arrive, because GsLstHandler adds a:gsLst
        // to it.
        parser.gradFillNode = ndGradFill;
        parser.setHandlers(PptxParser.gradFillHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Cleared so that no later element attaches to this gradient through gradFillNode.
        parser.gradFillNode = null;
    }
}
