package net.evsavo.util.xml;

import net.evsavo.env.xml.TinyException;

/**
 * Build up a document (one element per method).
 */
public interface XmlElementWriter
{
    /**
     * Return the integer used as the reference id for this writer.
     *
     * @return the integer used as the reference id for this writer.
     */
    public int getReferenceId();

    /**
     * Add a comment as the next line of a document, after the current element.
     *
     * @param text the comment to add.
     * @return XmlElementWriter so caller can continue.
     * @throws TinyException if there is an error.
     */
    public XmlElementWriter addComment(String text) throws TinyException;

    /**
     * Add a singly named element as the next node (child of current node).
     *
     * @param name the name of the element (no namespace).
     * @return the generated XML for it.
     * @throws TinyException if there is an error.
     */
    public XmlElementWriter addElement(String name) throws TinyException;

    /**
     * Add a namespace'd element as the next node (child of current node).
     *
     * @param namespace in selected format for this file (typically the short version).
     * @param name      the name of the element.
     * @return the generated XML for it.
     * @throws TinyException if there is an error.
     */
    public XmlElementWriter addElement(String namespace, String name) throws TinyException;

    /**
     * Add a namespace to an element.
     *
     * @param namespace in selected format for this file (typically the short version).
     * @param uri       the text for the namespace.
     * @return the generated XML for it.
     * @throws TinyException if there is an error.
     */
    public XmlElementWriter addNamespace(String namespace, String uri) throws TinyException;

    /**
     * Get the namespace associated with the current element.
     *
     * @param namespace the namespace.
     * @return the current text for the specified namespace for the current element.
     * @throws TinyException if there is an error.
     */
    public String getNamespaceURI(String namespace) throws TinyException;

    /**
     * Add an attribute to the current node.
     *
     * @param name  the name of the attribute (non-namespace'd).
     * @param value the attribute value.
     * @return XmlElementWriter so caller can continue.
     * @throws TinyException if there is an error.
     */
    public XmlElementWriter addAttribute(String name, String value) throws TinyException;

    /**
     * Add an attribute to the current node.
     *
     * @param namespace the namespace for the attribute (typically the short version).
     * @param name      the name of the attribute.
     * @param value     the attribute value.
     * @return XmlElementWriter so caller can continue.
     * @throws TinyException if there is an error.
     */
    public XmlElementWriter addAttribute(String namespace, String name, String value) throws TinyException;

    /**
     * Set this element's contents to a string.
     *
     * @param s the contents to fill this element.
     * @throws TinyException if there is an error.
     */
    public void setText(String s) throws TinyException;

    /**
     * Set this element's contents to a character array.
     *
     * @param ch the characters to fill this element.
     * @param s  the first index to use in ch.
     * @param n  the number of characters to copy.
     * @throws TinyException if there is an error.
     */
    public void setText(char[] ch, int s, int n) throws TinyException;


    /**
     * Set this element's contents to a string, written as is.
     *
     * @param s the contents to write to this element.
     * @throws TinyException if there is an error.
     */
    public void setRawText(String s) throws TinyException;

    /**
     * Add the text string as the raw xml to this element.
     *
     * @param text the text string (raw Xml).
     * @throws TinyException if there is an error.
     */
    public void addInnerXml(String text) throws TinyException;

}
