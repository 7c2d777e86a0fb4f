package net.evsavo.format.pptx;

import net.evsavo.document.Border;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser;
import net.evsavo.util.xml.XmlElement2;

// handles top, left, bottom and right borders

//todo EVSAVO: Is this ever called?

abstract class BorderSideHandler extends ElementHandler {
    // methods

    /**
     * This is called when an element is started. All attributes are in the AttributeMap.
     * @param parser The current parser.
     * @param qName The qName of the element node.
     * @param attrs The attributes of the element node.
     */
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        XmlElement2 ndBdrSide = parser.elementStack.getLast();
        // The border node is stored in parser.bdrSideNode before the ln handlers are pushed, so it is
        // already in place when they run.
        parser.bdrSideNode = ndBdrSide;

        // parser.tcStyleNode must already be set by an enclosing handler.
        parser.tcStyleNode.addChild(ndBdrSide);
        parser.setHandlers(PptxParser.bdrSideHandlers);
    }

    /**
     * This is called when an element is ended.
     * @param parser The current parser.
     * @param qName The qName of the element node.
     */
    @Override
    public void endElement(PptxParser parser, String qName) throws TinyException {
        // Only the current border is cleared; bdrSideNode keeps pointing at this node.
        parser.currentBorder = null;
    }

    /**
     * Returns the Border affected by this border side.
     * @param parser The current parser.
     * @return The Border affected.
     */
    protected abstract Border readBorder(PptxParser parser);
}
