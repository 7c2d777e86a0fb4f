/*
 * Takes the root view properties node, adds namespace declarations and mc:Ignorable to it, stores
 * it as the master lookup's view properties, and switches to the view properties handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement2;

// class handles the root node of the view properties

class ViewPrHandler extends ElementHandler {
    @Override
    void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException {
        super.startElement(parser, qName, attrs);
        XmlElement2 ndViewPr = parser.elementStack.getLast();
        ndViewPr.addAttribute(PptxOutputBuilder.XMLNS_A);
        ndViewPr.addAttribute(PptxOutputBuilder.XMLNS_R);
        ndViewPr.addAttribute(PptxOutputBuilder.XMLNS_P);
        ndViewPr.addAttribute(PptxOutputBuilder.XMLNS_MC);
        ndViewPr.addAttribute(PptxOutputBuilder.XMLNS_P14);
        ndViewPr.addAttribute(PptxOutputBuilder.XMLNS_A14);
        // This lists the p14 and a14 prefixes declared above, so readers that lack those
        // extensions may skip them.
        ndViewPr.addAttribute(new XmlAttribute2("mc:Ignorable", "p14 a14"));
        // NormalViewPrHandler later appends its node to this stored element, so it must be set
        // before those children are parsed.
        parser.masterLookup.setViewProps(ndViewPr);
        parser.setHandlers(PptxParser.viewPrHandlers);
    }
}
