package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;

/**
 * End Paragraph Run Properties. This element defines the run properties for the
 * invisible run delimiter at the end (and therefore beyond) the last run of this paragraph.
 */
class EndRunPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // Set first, so RunPropsHandler can add children found under a:endParaRPr.
        output.endRunProps = output.elementStack.getLast();

        // Only slides record the end paragraph properties in the text context. Every container
        // still gets the element under currentElement.
        if (output.currentContainer instanceof Slide) {
            output.getTextContext().runStyles.setEndParaProps(output.endRunProps);
        }

        output.currentElement.addChild(output.endRunProps);
        output.enterState(PptxOutputBuilder2.STATE_END_PARA_RUN_PROPS);
    }
}
