package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Handles the &lt;a:sp3d&gt; element inside an &lt;a:effectStyle&gt; or &lt;a:bodyPr&gt; element.
 *
 */
class Sp3dHandler extends ElementHandler {

    /**
     * The SAX callback for the opening tag ("&lt;a:sp3d&gt;").
     *
     * @param handler    the parser to which this handler belongs
     * @param name       the element's name
     * @param attrs       the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndSp3d = handler.elementStack.getLast();

        String outerElement = handler.elementStack.peek().getTagName();
        // Effect style and body properties have separate parents. Under any other parent the node
        // is not attached, but it still becomes sp3dNode.
        if (outerElement.equals("a:effectStyle")) {
            handler.effectStyleNode.addChild(ndSp3d);
        } else if (outerElement.equals("a:bodyPr")) {
            handler.bodyPrNode.addChild(ndSp3d);
        }

        handler.sp3dNode = ndSp3d;
        handler.setHandlers(PptxParser.sp3dHandlers);
    }

}
