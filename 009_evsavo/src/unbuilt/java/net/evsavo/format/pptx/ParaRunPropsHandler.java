package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A child of the paragraph properties. Added to the level paragraph properties, the pPr or the defRPr that holds it.
 */
class ParaRunPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();

        // add the element
        String myName = output.elementStack.getParent().getName();
        // Attached to levelStyles, paraPr or defRunProps according to the parent. Other parents
        // attach nothing.
        if (output.isLevelPara(myName))
            output.levelStyles.addChild(elem);
        else if (myName.equals("a:pPr"))
            output.paraPr.addChild(elem);
        else if (myName.equals("a:defRPr"))
            output.defRunProps.addChild(elem);
    }
}
