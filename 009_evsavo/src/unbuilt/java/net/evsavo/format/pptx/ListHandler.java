/*
 * Appends every element it handles straight to the presentation's table styles element, with no
 * parent check and no change of state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the current element to the table styles.
 *
 */
class ListHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        builder.presentationContext.getTableStyles().addChild(e);
        }
    }
