/*
 * Supplies empty start-tag, text and end-tag callbacks that the pptx parser's handlers override.
 * The subclasses shown call the super method first, then read or update the parser's fields and
 * switch its handler set.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

import org.apache.log4j.Logger;

/**
 * Base class for the various XML-to-node handlers.
 */
public class ElementHandler {
    static Logger LOG = Logger.getLogger( ElementHandler.class );

    void startElement( PptxParser parser, String qName, AttributeMap attrs ) throws WordMLException {
    }

    void characters( PptxParser parser, String qName, String text ) throws WordMLException {
    }

    void endElement( PptxParser parser, String qName ) throws TinyException, WordMLException {
    }
}
