/*
 * Opens and closes p:presentation parsing. On start it sets blipPending, attaches the parser's
 * Presentation to the document header, gives the parser empty color and theme color maps and
 * switches to the handlers for presentation children. On end it clears blipPending.
 */
package net.evsavo.format.pptx;

import java.util.HashMap;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * Handler class which tracks XML elements from the p:presentation level.
 */
class PresentationStartHandler extends ElementHandler {
    @Override
    void startElement( PptxParser parser, String qName, AttributeMap attrs ) throws WordMLException {
        super.startElement( parser, qName, attrs );
        parser.blipPending = true;
        parser.document.getHeader().setPresentation( parser.masterLookup );
        parser.colorMap = new HashMap<String, String>();  // fresh maps for this presentation
        parser.themeColors = new HashMap<>();
        // The switch comes after all setup, so child elements are handled once the maps and header
        // link are ready.
        parser.setHandlers( PptxParser.presentationChildHandlers );
    }

    @Override
    void endElement( PptxParser parser, String qName ) throws TinyException, WordMLException {
        super.endElement( parser, qName );
        parser.blipPending = false;
    }
}
