/*
 * Adds the element just opened under the p:cNvPicPr descendant of the current shape, so
 * currentShape must be set and must already contain that descendant.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.util.xml.XmlElement;

class PicPropsHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes attributes)
    {
        XmlElement elem = importer.xmlStack.getLast();
        importer.currentShape.getFirstDescendent("p:cNvPicPr").addChild(elem);
    }
}
