/*
 * Passes each start tag's attributes to addXfrmElement under the fixed name a:chOff, whatever the
 * actual tag name is.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

// a:chOff
class ChildOffsetHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        p.addXfrmElement("a:chOff", atts);
    }
}
