package net.evsavo.format.pptx;

import net.evsavo.document.element.word.TextAnchor;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.StringUtil;

class BodyHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        String anchor = attrs.getAttribute("anchor");
        // A missing or empty anchor leaves the textbox anchor unchanged.
        if (!StringUtil.isNullOrEmpty(anchor))
            parser.textbox.getTextAnchor().setValue(TextAnchor.parse(anchor));

        // bodyPrNode is the attach point for this element's children and is cleared when it
        // ends.
        parser.bodyPrNode = parser.elementStack.getLast();

        parser.txBodyNode.addChild(parser.bodyPrNode);

        parser.setHandlers(PptxParser.bodyPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.bodyPrNode = null;
    }
}
