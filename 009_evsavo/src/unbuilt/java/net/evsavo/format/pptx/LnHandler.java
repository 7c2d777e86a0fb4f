/*
 * Appends every element it handles to lnHolder, the same holder FillPropsHandler uses for cell
 * border children.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the current element to the line holder.
 *
 */
class LnHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        final Element2 e = builder.elementStack.getLast();
        builder.lnHolder.addChild(e);
        }
    }
