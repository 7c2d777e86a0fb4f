package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A fill. Added to the background, fill style list or shape properties that hold it.
 */
class BackgroundFillHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // Set before attaching, so BlipEmbedHandler can add a blip to this fill.
        output.fillElement = output.elementStack.getLast();

        String name = output.elementStack.getParent().getName();
        if (name.equals("p:bgPr"))
            output.bgPr.addChild(output.fillElement);
        else if (name.equals("a:fillStyleLst"))
            output.fillStyles.addChild(output.fillElement);
        else if (name.equals("a:bgFillStyleLst")) {
            // Background fills also go to the theme. Here the FillInfo holds only the element, and
            // fillIndex and fillStyle are left unset.
            output.fillStyles.addChild(output.fillElement);
            FillInfo info = new FillInfo();
            info.element = output.fillElement;
            output.theme.addBackgroundFill(info);
        } else if (name.equals("p:spPr")) {
            // Under p:spPr the fill is both a shape property and the image fill.
            output.currentStyleContext.getShapeProps().addChild(output.fillElement);
            // if in an ImageShape, store as an image fill
            output.currentStyleContext.setImageFill(output.fillElement);
        }
        // Directly under p:pic the fill is only the image fill and is not added to the shape
        // properties.
        if (name.equals("p:pic")) {
            // if in an ImageShape, store as an image fill
            output.currentStyleContext.setImageFill(output.fillElement);
        }

        output.enterState(PptxOutputBuilder2.STATE_FILL);
    }
}
