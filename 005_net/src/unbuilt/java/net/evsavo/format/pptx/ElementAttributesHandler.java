/*
 * Passes the start tag's attributes straight to the importer's processAttributes; the element
 * itself is neither read nor attached here.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class ElementAttributesHandler extends OfficeMLHandler
{
    @Override
    public void onStartTag(PptxImporter importer, String rawName, OfficeMLAttributes atts)
    {
        importer.processAttributes(atts);
    }
}
