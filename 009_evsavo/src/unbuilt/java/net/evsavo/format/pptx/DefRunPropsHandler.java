package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;

/**
 * Default run properties. Added to the level paragraph properties or the paragraph properties that hold them.
 */
class DefRunPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // Set before the state is entered, so RunPropsHandler, FontDefaultsHandler and
        // ShapeStyleHandler can add children found under a:defRPr.
        output.defRunProps = output.elementStack.getLast();
        String myName = output.elementStack.getParent().getName();
        // A level paragraph parent puts the defaults in levelStyles, and an a:pPr parent puts them
        // in paraPr. Any other parent leaves them unattached.
        if (output.isLevelPara(myName))
            output.levelStyles.addChild(output.defRunProps);
        else if (myName.equals("a:pPr"))
            output.paraPr.addChild(output.defRunProps);
        output.enterState(PptxOutputBuilder2.STATE_DEF_RUN_PROPS);
    }

    @Override
    void endElement(PptxOutputBuilder2 output, String prefix) {
        // Cleared at the end, so defRunProps is null outside a:defRPr.
        output.defRunProps = null;
    }
}
