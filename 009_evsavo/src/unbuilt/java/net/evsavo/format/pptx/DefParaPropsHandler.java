package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;

/**
 * A child of the paragraph properties. Added to the level paragraph properties, the pPr or the defPPr that holds it.
 */
class DefParaPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        // Set before the state is entered. Under a:defPPr it goes to defaultTextStyle, which
        // DefaultTextStyleHandler sets and clears.
        output.paraDefaults = output.elementStack.getLast();
        String myName = output.elementStack.getParent().getName();
        // A level paragraph parent uses levelStyles, and a:pPr uses paraPr. Any other parent
        // except a:defPPr leaves it unattached.
        if (output.isLevelPara(myName))
            output.levelStyles.addChild(output.paraDefaults);
        else if (myName.equals("a:pPr"))
            output.paraPr.addChild(output.paraDefaults);
        else if (myName.equals("a:defPPr"))
            output.defaultTextStyle.addChild(output.paraDefaults);
        output.enterState(PptxOutputBuilder2.STATE_DEF_PARA_PROPS);
    }
}
