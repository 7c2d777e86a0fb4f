package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * Base class for element handlers.
 * Each element handler 'handles' a certain xml element; it provides
 * methods that are called when this element is started, ended, or when text
 * occurs inside the element. This class contains empty default
 * implementations of these methods.
 */
public class ElementHandler {
    /**
     * The default ignores the event; subclasses override only the events their element needs.
     */
    void startElement(PptxOutputBuilder2 builder, String localName, XmlAttributeMap attributes)
            throws WordMLException {
    }

    void handleText(PptxOutputBuilder2 builder, String localName, String text) throws WordMLException {
    }

    /**
     * The end event may also throw TinyException, which the start and text events do not declare.
     */
    void endElement(PptxOutputBuilder2 builder, String localName) throws TinyException, WordMLException {
    }
}
