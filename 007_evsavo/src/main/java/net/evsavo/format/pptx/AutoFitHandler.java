package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:spAutoFit&gt; element and attaches it to the enclosing &lt;a:bodyPr&gt; element.
 *
 */
class AutoFitHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag.
     *
     * @param handler    the parser
     * @param name       the name of the element
     * @param attrs       the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndSpAutoFit = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();
        // The element is attached only when directly inside a:bodyPr. By then bodyPrNode must
        // point at that body properties node.
        if (outerElement.equals("a:bodyPr")) {
            handler.bodyPrNode.addChild(ndSpAutoFit);
            // the text box grows with its text
            handler.textbox.getFitShapeToText().setValue(true);
        }
    }
}
