package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Adds the current element to the table styles and enters the cd state.
 *
 */
class CdStartHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        builder.presentationContext.getTableStyles().addChild(builder.elementStack.getLast());
        // The same element is appended to table styles and kept in cgElement before the state
        // switches.
        builder.cgElement=builder.elementStack.getLast();
        builder.setState(PptxOutputBuilder2.STATE_CD);
        }
    }
