package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Adds the current element to the ck element.
 *
 */
class CkHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        // ckElement must already be set by CkStartHandler, and children are appended in order.
        builder.ckElement.addChild(builder.elementStack.getLast());
        }
    }
