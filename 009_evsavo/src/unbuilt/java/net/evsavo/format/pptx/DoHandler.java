package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Adds the current element to the text options.
 *
 */
class DoHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        // textOptions must already exist, and every element is appended without a parent check.
        builder.textOptions.addChild(builder.elementStack.getLast());
        }
    }
