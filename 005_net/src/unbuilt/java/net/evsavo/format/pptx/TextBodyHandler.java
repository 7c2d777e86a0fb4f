/*
 * Keeps the text body element from its start tag to its end tag. At the end tag it becomes the
 * text body of the current wrapper's element, but only if attachTextBody is true.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader2;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlElement;

/**
 * Tracks the text body element and hands it to the current element at its end tag.
 */
class TextBodyHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        pptxImporter.textBody = (XmlElement) pptxImporter.xmlStack.getLast();
        pptxImporter.setState(PptxImporter.STATE_TEXT_BODY);
    }

    @Override
    void onEndTag(PptxImporter pptxImporter, String drawn) throws TinyException, WordMLException {
        if (pptxImporter.attachTextBody) {
            pptxImporter.getCurrentWrapper().element.setTxBody(pptxImporter.textBody);
        }
        // Cleared whether or not the body was attached, so a later text body starts from null.
        pptxImporter.textBody = null;
    }
}
