package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Adds the current element to the line element.
 *
 */
class DMHandlerB extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        // lnElement must already be set, for example by SpPrHandler.
        builder.lnElement.addChild(builder.elementStack.getLast());
        }
    }
