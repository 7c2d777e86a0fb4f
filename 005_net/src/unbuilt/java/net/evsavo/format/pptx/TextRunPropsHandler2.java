/*
 * Files a newly opened element under the run property collection that matches its parent:
 * a:defRPr, a:rPr or a:endParaRPr. For any other parent, and only outside master and notes text,
 * the element goes to applyFontScheme with the current theme's font scheme and font group. Inside
 * master or notes text, nothing is done with such an element.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

/**
 * <p/>
 * <p> Keep track of the current text run properties.
 */
class TextRunPropsHandler2 extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {

        final XmlElement child = (XmlElement)i.xmlStack.getLast();
        final XmlElement parent = i.xmlStack.getParent();
        final String parentTag = parent.getTagName();

        if (parentTag.equals("a:defRPr")) {
            i.defRPr.addChild(child);
        } else if (parentTag.equals("a:rPr")) {
            i.rPr.addChild(child);
        } else if (parentTag.equals("a:endParaRPr")) {
            i.endParaRPr.addChild(child);
        } else if (!i.inMasterText && !i.inNotesText) {
            PptxImporter.applyFontScheme(
                i.currentTheme.getFontScheme(),
                i.currentFontGroup,
                child);
        }
    }
}
