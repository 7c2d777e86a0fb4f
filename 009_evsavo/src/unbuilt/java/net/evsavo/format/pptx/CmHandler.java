package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Adds the current element to the cm element.
 *
 */
class CmHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        // cmElement must have been set by CmStartHandler before any child arrives.
        builder.cmElement.addChild(builder.elementStack.getLast());
        }
    }
