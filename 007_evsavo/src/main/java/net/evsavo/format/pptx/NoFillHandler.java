/*
 * Records an a:noFill element by appending it to the node that its direct parent selects. The
 * candidates are table cell, border line, line, run, default run, fill style list, shape and
 * background holders. The handler then clears hasCellBorder. Each receiving node must already have
 * been set by the handler of the enclosing element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class NoFillHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndNoFill = parser.elementStack.getLast();
        // Only the immediate parent's tag is compared. An a:noFill nested deeper is matched by
        // whatever element directly encloses it.
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // The direct parent picks the receiving node. All six cell border lines share buFontNode,
        // and both fill style lists share fillStyleLstNode. Under any unlisted parent the node is not
        // attached.
        if (outerElement.equals("a:fill"))
            parser.cellFillNode.addChild(ndNoFill);
        else if (outerElement.equals("a:tcPr"))
            parser.currentRenderState().tcPr.addChild(ndNoFill);
        else if (outerElement.equals("a:lnB"))
            parser.buFontNode.addChild(ndNoFill);
        else if (outerElement.equals("a:lnT"))
            parser.buFontNode.addChild(ndNoFill);
        else if (outerElement.equals("a:lnR"))
            parser.buFontNode.addChild(ndNoFill);
        else if (outerElement.equals("a:lnL"))
            parser.buFontNode.addChild(ndNoFill);
        else if (outerElement.equals("a:lnBlToTr"))
            parser.buFontNode.addChild(ndNoFill);
        else if (outerElement.equals("a:lnTlToBr"))
            parser.buFontNode.addChild(ndNoFill);
        else if (outerElement.equals("a:ln"))
            parser.lnNode.addChild(ndNoFill);
        else if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(ndNoFill);
        else if (outerElement.equals("a:rPr"))
            parser.pPrNode.addChild(ndNoFill);
        else if (outerElement.equals("a:fillStyleLst"))
            parser.fillStyleLstNode.addChild(ndNoFill);
        else if (outerElement.equals("a:bgFillStyleLst"))
            parser.fillStyleLstNode.addChild(ndNoFill);
        else if (outerElement.equals("p:spPr"))
            parser.currentShape.getSpPr().addChild(ndNoFill);
        else if (outerElement.equals("a:endParaRPr"))
            parser.endParaRPrNode.addChild(ndNoFill);
        else if (outerElement.equals("p:bgPr"))
            parser.bgPrNode.addChild(ndNoFill);

        // The flag is cleared on every a:noFill, whatever its parent and whether or not the node
        // was attached, so later reads of hasCellBorder see false.
        parser.hasCellBorder = false;

    }

}
