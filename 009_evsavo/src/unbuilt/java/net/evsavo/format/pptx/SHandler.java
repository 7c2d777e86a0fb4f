/*
 * Switches the builder to STATE_SHAPE_LIST when the element opens; it keeps no element and adds
 * nothing to the tree.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Enters the shape list state.
 *
 */
class SHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        builder.setState(PptxOutputBuilder2.STATE_SHAPE_LIST);
        }
    }
