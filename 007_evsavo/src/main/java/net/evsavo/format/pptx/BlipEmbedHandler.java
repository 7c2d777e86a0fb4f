package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;

// handler for a node holding an r:embed image reference

class BlipEmbedHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        // always add:
        parser.setHandlers(parser.blipHandlers);
        // add other style node to hold stuff:
        parser.blipNode = parser.elementStack.getLast();
        // parser.blipFillNode must already be set by an enclosing handler.
        parser.blipFillNode.addChild(parser.blipNode);

        // Picture shapes are added here rather than in PlaceholderHandler.
        if (parser.currentShape instanceof PictureShape) {
            parser.registerImage(attrs.getAttribute("r:embed"), true);
            parser.shapeTree.addShape(parser.currentShape);
        } else {
            int ind = parser.registerImage(attrs.getAttribute("r:embed"), false);
            if (parser.ownerContext != null) {
                parser.ownerContext.setIndex(ind);
                // A slide whose section background is already set gets the new image index on that
                // background.
                if ((parser.ownerContext instanceof Slide) && parser.currentSection.getBackground().isSet()) {
                    parser.currentSection.getBackground().setPicInd(ind);
                }
            } else if (parser.elementStack.containsTag("a:theme")) {
                // Inside a theme the index goes to the most recent background fill entry, which
                // must exist or getLast throws.
                FillStyleEntry bgFillStyle = parser.themeContext.getLastBgFillStyle();
                bgFillStyle.index = ind;
            }
        }
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, WordMLException {
        parser.blipNode = null;
    }
}
