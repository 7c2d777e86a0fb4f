package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.util.xml.XmlElement2;

// handles p:ph

class PlaceholderHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        String type = attrs.getAttribute("type");
        String idx = attrs.getAttribute("idx");

        XmlElement2 ndPh = parser.elementStack.getLast();
        // The current shape's nvSpPr must already contain p:nvPr.
        parser.currentShape.getNvSpPr().findDescendant("p:nvPr").addChild(ndPh);

        // this placeholder belongs to a table
        if (parser.elementStack.containsTag("p:graphicFrame"))
            return;

        // handle this differently if it belongs to the image
        if (parser.elementStack.containsTag("p:pic")) {
            // A picture gets its placeholder here, but BlipEmbedHandler adds the shape once its
            // image is registered.
            parser.currentShape.setPlaceholder(type, idx);
            return;
        }
        // add the shape to the current context
        parser.currentShape.setPlaceholder(type, idx);
        // Other shapes are added to the shape list only here, when their p:ph is read.
        parser.shapeTree.addShape(parser.currentShape);
    }
}
