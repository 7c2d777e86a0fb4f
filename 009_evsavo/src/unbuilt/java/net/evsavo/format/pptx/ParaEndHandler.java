package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.format.OpenXmlFormat;

/**
 * End of a paragraph. On a slide it closes the paragraph with a paragraph character when needed and an end of line.
 */
class ParaEndHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // add the element
        output.paraElement = output.elementStack.getLast();
        // Always attached under currentElement. Only slides also add text elements.
        output.currentElement.addChild(output.paraElement);

        if (output.currentContainer instanceof Slide) {
            // If the last text element is a paragraph, a paragraph character follows it. Then a
            // single end of line is always appended.
            if (output.getTextContext().elements.last() instanceof ElementPara)
                output.getTextContext().elements.append(new ElementChar(output.getTextContext().paraChar));
            output.getTextContext().elements.append(new ElementEoln(1));
        }

        output.enterState(PptxOutputBuilder2.STATE_PARA_END);
    }
}
