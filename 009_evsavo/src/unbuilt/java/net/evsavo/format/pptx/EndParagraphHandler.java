/*
 * Switches the builder to STATE_END_PARA when the element opens; it keeps no element and leaves
 * end handling to the base class.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Enters the end of paragraph state.
 *
 */
class EndParagraphHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        builder.setState(PptxOutputBuilder2.STATE_END_PARA);
        }
    }
