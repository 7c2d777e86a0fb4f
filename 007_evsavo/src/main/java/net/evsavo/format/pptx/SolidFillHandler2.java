package net.evsavo.format.pptx;

import net.evsavo.document.Background;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Attaches an a:solidFill element to the node chosen by its enclosing tag, and applies it to
 * table-cell or slide backgrounds when the element ends.
 */
class SolidFillHandler2 extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        XmlElement2 ndSolidFill = parser.elementStack.getLast();
        // solidFillNode is set even when no enclosing tag below matches.
        parser.solidFillNode = ndSolidFill;
        String outerElement = parser.elementStack.getParentElement().getTagName();
        // All six cell border lines (lnB, lnT, lnR, lnL and both diagonals) share buFontNode.
        if (outerElement.equals("a:fill"))
            parser.cellFillNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:tcPr"))
            parser.currentRenderState().tcPr.addChild(ndSolidFill);
        else if (outerElement.equals("a:lnB"))
            parser.buFontNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:lnT"))
            parser.buFontNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:lnR"))
            parser.buFontNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:lnL"))
            parser.buFontNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:lnBlToTr"))
            parser.buFontNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:lnTlToBr"))
            parser.buFontNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:ln"))
            parser.lnNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:rPr"))
            parser.rPrNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:fillStyleLst"))
            parser.fillStyleLstNode.addChild(ndSolidFill);
        else if (outerElement.equals("a:bgFillStyleLst")) {
            parser.fillStyleLstNode.addChild(ndSolidFill);
            // A solid background fill style takes an empty entry, so the theme's entries stay
            // aligned with the idx - 1001 lookup.
            parser.themeContext.addBgFillStyle((FillStyleEntry) null);
        } else if (outerElement.equals("a:endParaRPr"))
            parser.endParaRPrNode.addChild(ndSolidFill);
        else if (outerElement.equals("p:bgPr"))
            parser.bgPrNode.addChild(ndSolidFill);
        else if (outerElement.equals("p:spPr"))
            parser.currentShape.getSpPr().addChild(ndSolidFill);
        // Handlers switch whether or not the fill was attached anywhere.
        parser.setHandlers(PptxParser.solidFillHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        // Dispatches on the tag of the last element on the stack, using the same tags as
        // startElement. Only a:tcPr, p:bgPr and p:spPr take action.
        String outerElement = parser.elementStack.getLast().getTagName();
        if (outerElement.equals("a:fill"))
            ;
        else if (outerElement.equals("a:tcPr")) {
            // The current colour, when there is one, becomes the cell's background colour.
            if (parser.currentColor != null)
                parser.currentRenderState().cell.getProps().getBackground().getColorBackground().assign(parser.currentColor, 47);
        }
        else if (outerElement.equals("a:lnB"))
            ;
        else if (outerElement.equals("a:lnT"))
            ;
        else if (outerElement.equals("a:lnR"))
            ;
        else if (outerElement.equals("a:lnL"))
            ;
        else if (outerElement.equals("a:lnBlToTr"))
            ;
        else if (outerElement.equals("a:lnTlToBr"))
            ;
        else if (outerElement.equals("a:ln"))
            ;
        else if (outerElement.equals("a:defRPr"))
            ;
        else if (outerElement.equals("a:rPr"))
            ;
        else if (outerElement.equals("a:fillStyleLst"))
            ;
        else if (outerElement.equals("a:bgFillStyleLst"))
            ;
        else if (outerElement.equals("a:endParaRPr"))
            ;
        else if (outerElement.equals("p:bgPr")) {
            // Backgrounds are applied only for Slides, and only when there is a current colour.
            if ((parser.ownerContext instanceof Slide) && (parser.currentColor != null)) {
                parser.currentSection.getBackground().getColorBackground().assign(parser.currentColor, 47);
                // The document-wide background is updated only when slideCount is 1.
                if (parser.slideCount == 1)
                    parser.document.getHeader().getBackground().getColorBackground().assign(parser.currentColor, 47);
            }
        } else if (outerElement.equals("p:spPr")) {
            // The shape's text box comes after its p:spPr: TextboxShapeHandler takes the colour.
            parser.shapeFill = parser.currentColor;
        }
    }
}
