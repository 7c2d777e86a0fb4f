/*
 * Starts a picture by creating a new ElementPict and a ConnectionShape as the current style
 * context, entering the picture state and then the picture shape state. On end the shape joins the
 * shape container unless it holds a p:ph placeholder, and the context is then cleared.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementPict;
import net.evsavo.format.OpenXmlFormat;

/**
 * The start element for a picture.
 */
class PictHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        output.currentPict = new ElementPict();
        output.enterState(PptxOutputBuilder2.STATE_PICT);

        output.currentStyleContext = new ConnectionShape();
        output.enterState(PptxOutputBuilder2.STATE_PICT_SHAPE);
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
        if (output.currentStyleContext.getElement().hasDescendant("p:ph")) {
            // a placeholder picture - don't add it
        } else
            output.shapeContainer.addShape(output.currentStyleContext);
        output.currentStyleContext = null;
    }
}
