/*
 * Opens a cm element by storing it as cmElement, appending it to cmHolder and entering STATE_CM,
 * so that CmHandler then adds later children to it.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Starts a cm element and enters the cm state.
 *
 */
class CmStartHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        builder.cmElement=builder.elementStack.getLast();
        builder.cmHolder.addChild(builder.cmElement);
        builder.setState(PptxOutputBuilder2.STATE_CM);
        }
    }
