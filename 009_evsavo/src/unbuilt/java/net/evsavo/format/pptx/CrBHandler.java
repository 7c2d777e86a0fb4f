package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Adds the current element to the line effects.
 *
 */
class CrBHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        // colorMods must already be set, and the element joins its line effects.
        builder.colorMods.getLineEffects().addChild(builder.elementStack.getLast());
        }
    }
