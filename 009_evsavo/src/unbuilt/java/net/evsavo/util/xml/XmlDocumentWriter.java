/*
 * Extends XmlWriter with a way to start the document's root element in a namespace, and a close
 * that may also throw IOException.
 */
package net.evsavo.util.xml;

import java.io.IOException;

import net.evsavo.env.xml.TinyException;

public interface XmlDocumentWriter extends XmlWriter {
    @Override
    XmlWriter text(String content) throws TinyException;

    @Override
    XmlWriter attribute(String name, String value) throws TinyException;

    XmlDocumentWriter startDocumentElement(String name, String namespace) throws TinyException;

    void close() throws IOException, TinyException;
}
