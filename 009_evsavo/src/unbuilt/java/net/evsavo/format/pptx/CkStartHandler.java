package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Starts a ck element inside the ci element and enters the ck state.
 *
 */
class CkStartHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        // ciElement must already be set by CiStartHandler, and ckElement is then kept for
        // CkHandler children.
        builder.ckElement=builder.elementStack.getLast();
        builder.ciElement.addChild(builder.ckElement);
        builder.setState(PptxOutputBuilder2.STATE_CK);
        }
    }
