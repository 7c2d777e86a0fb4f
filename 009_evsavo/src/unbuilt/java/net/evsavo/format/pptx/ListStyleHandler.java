package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * Text List Styles.
 * This element specifies a set of text styles to be applied in the presentation.
 */
class ListStyleHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();
        // Set before the state is entered, so TextStyleHandler and DefaultTextStyleHandler add to
        // it. It is also placed under the text style sheet root.
        output.listStyles = elem;
        output.textStyleSheet.getRootElement().addChild(elem);
        output.enterState(PptxOutputBuilder2.STATE_LIST_STYLE);
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
        output.listStyles = null;
    }
}
