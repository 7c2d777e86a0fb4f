/*
 * Only passes the reader to DocumentBuilder; subclasses supply the endDocument() work the reader
 * calls.
 */
package net.evsavo.format.rtf;

/**
 * A handler that is still open when the document ends; the reader calls its endDocument() then
 * and stops finishing handlers there.
 */
public abstract class EndHandler extends DocumentBuilder {
    protected EndHandler(RtfReader reader) {
        super(reader);
    }
}
