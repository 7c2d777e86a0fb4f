/*
 * Records the element at the end of builder.elementStack as backgroundRel, appends it to the
 * presentation relationships, and pushes the background-relationship state.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 *
 * Adds the element to the presentation rels.
 *
 */
class BackgroundRelHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        builder.backgroundRel = builder.elementStack.getLast();
        builder.presentationContext.getRels().addChild(builder.backgroundRel);
        builder.pushState(PptxOutputBuilder2.BACKGROUND_REL_HANDLER);
    }
}
