/*
 * Declares a streaming XML writer. The calls that open elements or add attributes and namespaces
 * return an XmlWriter, so they can be chained, while endTag and the text-writing calls return
 * nothing.
 */
package net.evsavo.util.xml;

import net.evsavo.env.xml.TinyException;

/**
 * A streaming XML writer.
 */

public interface XmlWriter {

    /**
     * @return the depth of the current element being worked on.
     */
    int getDepth();

    XmlWriter openElement(String name) throws TinyException;

    XmlWriter startTag(String name) throws TinyException;

    XmlWriter attribute(String name, String value) throws TinyException;

    XmlWriter namespacedAttribute(String prefix, String name, String value) throws TinyException;

    XmlWriter declareNamespace(String declare, String use) throws TinyException;

    String getAttributeValue(String name) throws TinyException;

    XmlWriter elementWithText(String name, String text) throws TinyException;

    void endTag(String name) throws TinyException;

    void writeChars(char ch[], int start, int length) throws TinyException;

    void writeText(String ch) throws TinyException;

    void writeCData(String text) throws TinyException;
}
