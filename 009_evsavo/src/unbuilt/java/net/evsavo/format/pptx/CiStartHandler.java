package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Starts a ci element in the table styles and enters the ci state.
 *
 */
class CiStartHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        // ciElement is kept so CkStartHandler can nest elements under it.
        builder.ciElement=builder.elementStack.getLast();
        builder.presentationContext.getTableStyles().addChild(builder.ciElement);
        builder.setState(PptxOutputBuilder2.STATE_CI);
        }
    }
