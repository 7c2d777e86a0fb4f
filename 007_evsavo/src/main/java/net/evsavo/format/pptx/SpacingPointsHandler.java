package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.util.xml.XmlElement2;

/**
 * Defines the handler for the &lt;a:spcPts&gt; element, which might appear in the
 * &lt;a:spcBef&gt;, &lt;a:spcAft&gt; or &lt;a:lnSpc&gt; elements.
 *
 */
class SpacingPointsHandler extends ElementHandler {

    /**
     * the SAX callback for the opening &lt;a:spcPts&gt; tag.
     *
     * @param handler    the parser
     * @param name       the name of the element (&lt;a:spcPts&gt;)
     * @param attrs       the element's attributes
     */
    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        XmlElement2 ndSpcPts = handler.elementStack.getLast();
        String outerElement = handler.elementStack.peek().getTagName();

        // <a:spcBef> is for space before the paragraph,
        // and <a:lnSpc> is for spaces around the lines in the paragraph.
        if (outerElement.equals("a:spcBef")) {
            // Routing is the same as for spcPct. A parent other than these three leaves the node
            // unattached.
            handler.spcBefNode.addChild(ndSpcPts);
        } else if (outerElement.equals("a:lnSpc")) {
            handler.lnSpcNode.addChild(ndSpcPts);
        } else if (outerElement.equals("a:spcAft")) {
            // a:spcAft points go to spcAftNode, which the spacing-after handler sets.
            handler.spcAftNode.addChild(ndSpcPts);
        }

    }
}
