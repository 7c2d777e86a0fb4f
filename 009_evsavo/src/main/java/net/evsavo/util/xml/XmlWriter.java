/*
 * Declares a streaming XML writer. startElement, text, attribute and the namespace-writing methods
 * return an XmlWriter so calls can be chained. endElement and the character, comment and
 * processing-instruction writers return nothing. Every method except depth can throw
 * TinyException.
 */
package net.evsavo.util.xml;

import net.evsavo.env.xml.TinyException;

public interface XmlWriter {
    int depth();

    XmlWriter startElement(String name) throws TinyException;

    XmlWriter text(String content) throws TinyException;

    XmlWriter attribute(String name, String value) throws TinyException;

    XmlWriter writeQualifiedAttribute(String localName, String prefix, String namespaceUri) throws TinyException;

    XmlWriter declareNamespace(String prefix, String namespaceUri) throws TinyException;

    String resolvePrefix(String uri) throws TinyException;

    XmlWriter writeNamespace2(String prefix, String namespaceUri) throws TinyException;

    void endElement(String name) throws TinyException;

    void writeCharacters2(char[] buffer, int startPos, int length) throws TinyException;

    void writeComment2(String comment) throws TinyException;

    void writeProcessingInstruction(String piSource) throws TinyException;
}
