package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat;
import net.evsavo.util.xml.Element2;

/**
 * A child of the run properties. It is added to the defRPr, rPr or endParaRPr that holds it,
 * otherwise it is stored with the theme text styles.
 */
class RunPropsHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 output, String prefix, OpenXmlFormat.XmlAttributeMap attrs) {
        Element2 elem = output.elementStack.getLast();

        // store the attributes in the right place
        String myName = output.elementStack.getParent().getName();
        // The parent picks which run properties to extend. Any other parent stores the element as
        // the theme text style under fontKey, unless runs or text are being skipped.
        if (myName.equals("a:defRPr"))
            output.defRunProps.addChild(elem);
        else if (myName.equals("a:rPr"))
            output.currentRunProps.addChild(elem);
        else if (myName.equals("a:endParaRPr"))
            output.endRunProps.addChild(elem);
        else if (!output.skipRuns && !output.skipText)
            output.theme.getTextStyles().put(output.fontKey, elem);
    }
}
