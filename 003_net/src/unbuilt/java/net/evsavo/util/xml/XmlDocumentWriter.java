package net.evsavo.util.xml;

import java.io.IOException;

import net.evsavo.env.xml.TinyException;

/**
 * The document-level writer: the root node of one XML output, which can also declare a DOCTYPE and
 * is finished by close.
 */
public interface XmlDocumentWriter extends XmlElementWriter {

    @Override
    XmlElementWriter addChild(String nodeName) throws TinyException;

    @Override
    XmlElementWriter addChildWithValue(String nodeName, String value) throws TinyException;

    /**
     * Add DOCTYPE.
     *
     * @param name     Name of root node.
     * @param location Location of DTD.
     * @return XML writer.
     */
    XmlDocumentWriter withDoctype(String name, String location) throws TinyException;

    /**
     * Finish file and close.
     *
     * @throws IOException
     */
    void close() throws IOException, TinyException;
}
