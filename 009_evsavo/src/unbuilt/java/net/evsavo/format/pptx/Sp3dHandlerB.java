/*
 * Appends an element to builder.sp3d only when its direct parent is a:sp3d; any other element is
 * skipped and nothing else changes.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles a child of a:sp3d.
 *
 */
class Sp3dHandlerB extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        if(builder.elementStack.getParent().getName().equals("a:sp3d"))
            {
            builder.sp3d.addChild(e);
            }
        }
    }
