/*
 * Attaches an a:buSzTx element to level paragraph properties, paragraph properties or default run
 * properties, as its direct parent decides.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

class BuSzTxHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {

        XmlElement2 ndBuSzTx = parser.elementStack.getLast();
        String outerElement = parser.elementStack.getParentElement().getTagName();

        // parser.isLevelPPr is tested before a:pPr. Under any other parent the node is left
        // unattached.
        if (parser.isLevelPPr(outerElement))
            parser.lvlPPrNode.addChild(ndBuSzTx);
        else if (outerElement.equals("a:pPr"))
            parser.paragraphNode.addChild(ndBuSzTx);
        else if (outerElement.equals("a:defRPr"))
            parser.defRPrNode.addChild(ndBuSzTx);

    }

}
