package net.evsavo.util.xml;

import java.io.IOException;

import net.evsavo.env.xml.TinyException;

/**
 * Build up a document (one element per method). Use XmlWriterFactory to get a writer.
 */
public interface XmlDocumentWriter extends XmlElementWriter
{
    /**
     * Add a singly named element as the next node.
     *
     * @param name the name of the element (no namespace).
     * @return the generated XML for it.
     * @throws TinyException if there is an error.
     */
    @Override
    public XmlElementWriter addChild(String name) throws TinyException;

    /**
     * Add a namespace'd element as the next node.
     *
     * @param namespace in selected format for this file (typically the short version).
     * @param name      the name of the element.
     * @return the generated XML for it.
     * @throws TinyException if there is an error.
     */
    @Override
    public XmlElementWriter addChildWithValue(String name, String namespace) throws TinyException;

    /**
     * Add the next processing instruction to the document.
     *
     * @param target the target environment for this instruction.
     * @param text   optional text for this processing instruction.
     * @return XmlDocumentWriter so caller can continue.
     * @throws TinyException if there is an error.
     */
    public XmlDocumentWriter withDoctype(String target, String text) throws TinyException;

    /**
     * Signal this document is complete (clean up).
     *
     * @throws TinyException if there is an error.
     * @throws IOException   if there is an I/O error.
     */
    public void close() throws IOException, TinyException;
}
