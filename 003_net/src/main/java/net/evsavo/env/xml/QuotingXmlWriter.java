package net.evsavo.env.xml;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * An XMLWriter that keeps the attribute quote character of its output format.
 *
 */
public class QuotingXmlWriter extends XMLWriter
{
    private StringBuffer buffer = new StringBuffer();

    /** Attribute quote character taken from the output format */
    private char attributeQuoteChar;

    /**
     * Constructor
     *
     * @param out OutputStream to write to
     * @param format The format to use when writing the XML
     * @exception java.io.UnsupportedEncodingException
     */
    public QuotingXmlWriter(OutputStream out, org.dom4j.io.OutputFormat format)
            throws java.io.UnsupportedEncodingException
    {
        // The super constructor can fail on the format's encoding, which is why
        // UnsupportedEncodingException is declared.
        super(out, format);
        // The character is copied once here, so later changes to the format do not reach this
        // writer.
        attributeQuoteChar = format.getAttributeQuoteCharacter();
    }
}
