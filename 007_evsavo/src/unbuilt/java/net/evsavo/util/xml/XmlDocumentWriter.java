package net.evsavo.util.xml;

import java.io.IOException;

import net.evsavo.env.xml.TinyException;

/**
 * A streaming XML writer for a whole document.
 */

public interface XmlDocumentWriter extends XmlWriter {

    /**
     * Redeclared here so a document writer offers the same tag and attribute calls as XmlWriter.
     */
    @Override
    public XmlWriter startTag(String gi) throws TinyException;

    /**
     * Adds an attribute to the current tag.
     *
     * @param name the name with which the attribute will appear
     * @param value string value of the attribute
     * @return the XmlWriter itself, so that calls to attribute() can be chained
     * @throws TinyException
     */
    @Override
    public XmlWriter attribute(String name, String value) throws TinyException;

    /**
     * Declares a namespace.
     *
     * @param prefix    for the non-default namespace
     * @param namespace for the non-default namespace
     * @return the writer itself, so that calls can be chained
     * @throws TinyException
     */

    public XmlDocumentWriter namespace(String prefix, String namespace) throws TinyException;

    /**
     * Ends the document, and unlike the other calls it declares IOException as well as
     * TinyException.
     */
    public void finish() throws IOException, TinyException;
}
