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

        // lstStyleNode2 is the attach point for this element's children and is cleared when it
        // ends.
        parser.lstStyleNode2 = parser.elementStack.getLast();

        parser.tblNode.addChild(parser.lstStyleNode2);

        parser.setHandlers(PptxParser.bodyPrHandlers);
    }

    @Override
    void endElement(PptxParser parser, String qName) {
        parser.lstStyleNode2 = null;
    }
}
