package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLParser.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;

/**
 * Base class for XML element handlers.
 *
 *
 */
public class  ElementHandler {
    /**
     * Called on start of element.
     *
     * @param nsName If a ElementHandler exists for this string
     *               it has been assigned for this element.
     */
    void startElement(PptxParser parser,String nsName, OfficeMLAttributes atts) throws WordMLException {
    }

    /**
     * Handle attribute.
     *
     * @param sVal       Will be exactly what was in the XML (attibs omitted are not included).
     * @param attribName If a ElementHandler exists for this string
     *                   it has been assigned for this attribute.
     */
    void handleAttribute(PptxParser parser, String attribName, String sVal) throws WordMLException {
    }

    /**
     * Handle the end of this element.
     *
     * @param nsName If a EventHandler exists for this string
     *               it has been assigned for this element.
     */
    void endElement(PptxParser parser,String nsName) throws TinyException, WordMLException {
    }
}
