package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement2;

class DuotoneHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndDuotone = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // The node is attached to blipNode only when directly inside a:blip, but dispatch
        // switches in every case.
        if (outerElement.equals("a:blip"))
            parser.blipNode.addChild(ndDuotone);

        parser.setHandlers(PptxParser.duotoneHandlers);

        // Inside a background fill style list, the duotone fills the entry that its a:blipFill
        // added last, and its node becomes that entry's fill node.
        if (parser.elementStack.containsTag("a:bgFillStyleLst")) {
            FillStyleEntry bgFillStyle = parser.themeContext.getLastBgFillStyle();
            bgFillStyle.fill = new ColorTransform();
            bgFillStyle.fill.fillNode = ndDuotone;
        }

    }

    /**
     * This adds nothing to the base behaviour.
     */
    @Override
    void endElement(final PptxParser parser, final String elName) throws TinyException, WordMLException {
        super.endElement(parser, elName);
    }

}
