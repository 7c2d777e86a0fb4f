/*
 * When the presentation properties element starts, takes the element the parser has just pushed
 * and adds the namespace declarations and the mc:Ignorable list to it. It then stores that element
 * as the Presentation's properties node and switches the parser to the clrMru handler set.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.XmlAttribute2;

/**
 * Sets the presentation properties.
 */
class PresentationPropsHandler extends ElementHandler {
    @Override
    void startElement( PptxParser parser, String qName, AttributeMap attrs ) throws WordMLException {
        super.startElement( parser, qName, attrs );
        // Kept in parser.fillNode so the handlers switched in below can still reach this element.
        parser.fillNode = parser.elementStack.getLast();
        parser.fillNode.addAttribute( PptxOutputBuilder.XMLNS_A );
        parser.fillNode.addAttribute( PptxOutputBuilder.XMLNS_R );
        parser.fillNode.addAttribute( PptxOutputBuilder.XMLNS_P );
        parser.fillNode.addAttribute( PptxOutputBuilder.XMLNS_MC );
        parser.fillNode.addAttribute( PptxOutputBuilder.XMLNS_P14 );
        parser.fillNode.addAttribute( PptxOutputBuilder.XMLNS_A14 );
        // The p14 and a14 prefixes named here are the ones declared just above.
        parser.fillNode.addAttribute( new XmlAttribute2( "mc:Ignorable", "p14 a14" ) );

        parser.masterLookup.setPresentationPr( parser.fillNode );
        parser.setHandlers( PptxParser.clrMruHandlers );
    }
}
