package net.evsavo.util.xml;

import net.evsavo.env.xml.TinyException;

/**
 * Writes one node of a document. The add methods return a writer for the new child, so calls on
 * that writer target the child, while this writer stays on the current node.
 */
public interface XmlElementWriter {

    /**
     * Add a child to the current node.
     *
     * @param nodeName
     * @return The wrapper of child for setting value and attributes.
     * @throws TinyException
     */
    XmlElementWriter addChild(String nodeName) throws TinyException;

    /**
     * Add a child to the current node and set its value.
     *
     * @param nodeName
     * @param value
     * @throws TinyException
     */
    XmlElementWriter addChildWithValue(String nodeName, String value) throws TinyException;

    /**
     * Adds a comment under the current node rather than creating an element child.
     */
    public XmlElementWriter addComment2(String text) throws TinyException;

    /**
     * Add a child to the current node and set a key and value into it.
     *
     * @param nodeName
     * @param key
     * @param value
     * @throws TinyException
     */
    XmlElementWriter addChildWithAttribute(String nodeName, String key, String value)
            throws TinyException;

    /**
     * Add a named child node.
     *
     * @param nodeName
     * @param attributeValue
     * @throws TinyException
     */
    XmlElementWriter addNamedChild(String nodeName, String attributeValue) throws TinyException;

    /**
     * Get value for the attribute on current node.
     *
     * @param attributeName
     * @return The attribute value.
     * @throws TinyException
     */
    String getAttribute(String attributeName) throws TinyException;

    /**
     * Set value for the attribute on current node.
     *
     * @param att
     * @param value
     * @throws TinyException
     */
    XmlElementWriter setAttribute(String att, String value) throws TinyException;

    /**
     * Set block text (inner text) for the current node.
     *
     * @param value
     * @throws TinyException
     */
    void setText2(String value) throws TinyException;

    /**
     * Add characters to the current node.
     *
     * @param chars
     * @param offset
     * @param len
     * @throws TinyException
     */
    void addCharacters(char[] chars, int offset, int len) throws TinyException;

    /**
     * Add CDATA to the current node.
     *
     * @param data
     * @throws TinyException
     */
    void addCData(String data) throws TinyException;

    /**
     * Add inner XML.
     *
     * @param xml
     * @throws TinyException
     */
    void addInnerXml(String xml) throws TinyException;
}
