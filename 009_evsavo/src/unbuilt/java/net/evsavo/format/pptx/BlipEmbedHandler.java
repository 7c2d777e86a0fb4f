/*
 * Links an embedded image to the fill element opened before it, such as one set by
 * BackgroundFillHandler, and loads the image through its r:embed relationship id.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.wordml.WordMLException;

/**
 * The image data as a blip element. This element specifies that an image is stored within the document.
 */
class BlipEmbedHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.enterState(PptxOutputBuilder2.STATE_BLIP);
        output.blipElement = output.elementStack.getLast();
        output.fillElement.addChild(output.blipElement);
        if (output.currentStyleContext instanceof Picture2) {
            // A Picture2 loads its image with the flag set to true and is added to the shape
            // container right after the load.
            output.loadImage(attrs.get("r:embed"), true);
            output.shapeContainer.addShape(output.currentStyleContext);
        } else {
            // Otherwise the returned index goes to the current container, and also to the slide
            // section's fill properties when they already exist, or, inside a theme, to the
            // current theme fill.
            int index = output.loadImage(attrs.get("r:embed"), false);
            if (output.currentContainer != null) {
                output.currentContainer.setImageIndex(index);
                if (output.currentContainer instanceof Slide && output.currentSection.fillProps != null)
                    output.currentSection.fillProps = output.currentSection.fillProps.derive(null, null, null, null, null, index);
            } else if (output.elementStack.hasAncestor("a:theme"))
                output.theme.getCurrentFill().fillIndex = index;
        }
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) throws TinyException, WordMLException {
        // Cleared so that later elements do not attach to a blip that has ended.
        output.blipElement = null;
    }
}
