package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Defines the handler for the &lt;a:spcPct&gt; element, which might appear in the
 * &lt;a:spcBef&gt;, &lt;a:spcAft&gt; or &lt;a:lnSpc&gt; elements.
 *
 */
class SpacingPercentHandler extends ElementHandler {

    /**
     * the SAX callback for the opening &lt;a:spcPct&gt; tag.
     *
     * @param handler    the parser
     * @param name       the name of the element (&lt;a:spcPct&gt;)
     * @param attrs       the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndSpcPct = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();

        // <a:spcBef> is for space before the paragraph, <a:lnSpc>
        // is for spaces around the lines in the paragraph,
        // and <a:spcAft> is for space after the paragraph.
        if (outerElement.equals("a:spcBef")) {
            // Each spacing kind goes to the node its parent handler stored: spcBef to spcBefNode,
            // lnSpc to lnSpcNode, spcAft to spcAftNode. Under any other parent the element is not
            // attached.
            handler.spcBefNode.addChild(ndSpcPct);
        } else if (outerElement.equals("a:lnSpc")) {
            handler.lnSpcNode.addChild(ndSpcPct);
        } else if (outerElement.equals("a:spcAft")) {
            handler.spcAftNode.addChild(ndSpcPct);
        }
    }

}
