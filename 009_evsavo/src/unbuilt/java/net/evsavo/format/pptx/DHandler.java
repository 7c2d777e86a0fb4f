/*
 * Appends every element it handles to dHolder with no parent check or state change, so dHolder
 * must already be set when this runs.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the current element to the d holder.
 *
 */
class DHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e = builder.elementStack.getLast();
        builder.dHolder.addChild(e);
        }
    }
