/*
 * Attaches the element on top of the XML stack to the paragraph parent, or to the paragraph
 * properties when its parent is a:pPr. It is kept as paragraphElement until its end tag clears it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader2;
import net.evsavo.util.xml.XmlElement;

/**
 * Attaches a paragraph level element to its parent and tracks it until its end tag.
 */
class ParagraphHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter pptxImporter, String drawn, OfficeMLReader2.OfficeMLAttributes atts) {
        XmlElement xmlEl = (XmlElement) pptxImporter.xmlStack.getLast();
        String parent = ((XmlElement) pptxImporter.xmlStack.get(pptxImporter.xmlStack.size() - 2)).getTagName();
        if (pptxImporter.isParagraphParent(parent)) {
            pptxImporter.paragraphParent.addChild(xmlEl);
        } else if (parent.equals("a:pPr"))
            pptxImporter.paraProps.addChild(xmlEl);
        // This is set even when neither parent matched, so the element is tracked without being
        // attached.
        pptxImporter.paragraphElement = xmlEl;
        pptxImporter.setState(PptxImporter.STATE_PARAGRAPH);
    }

    @Override
    void onEndTag(PptxImporter pptxImporter, String drawn) {
        pptxImporter.paragraphElement = null;
    }

}
