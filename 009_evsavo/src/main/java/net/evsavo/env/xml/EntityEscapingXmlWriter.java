package net.evsavo.env.xml;

import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

/**
 * Simple subclass of XMLWriter with its own escaping of attribute entities.
 */
public class EntityEscapingXmlWriter extends XMLWriter {

    /**
     * Buffer reused to build escaped text, and the quote character used for attributes.
     */
    private StringBuffer buffer = new StringBuffer();
    /**
     * Read once from the format; only this quote character is escaped in attribute values, and the
     * other one passes through.
     */
    private char quoteChar;

    /**
     * @param out    the OutputStream to write to
     * @param format is the format used when writing the XML
     */
    public EntityEscapingXmlWriter(OutputStream out, OutputFormat format)
            throws UnsupportedEncodingException {
        super(out, format);
        quoteChar = format.getAttributeQuoteCharacter();
    }

    /**
     * Escapes attribute entities &lt; &gt; &amp; and the quote character in use. Control characters and
     * characters that should be encoded are written as &#nn; entities.
     *
     * @param text The text to escape.
     */
    protected String escapeAttributeEntities(String text) {
        // Returns text itself when nothing needs escaping. With quoteChar '"', the value a<"b'
        // becomes a&lt;&quot;b', and a tab (code 9) becomes &#9;.
        char[] block = null;
        int i, last, start;

        last = text.length();

        for (i = 0, start = 0; i < last; ++i) {
            String entity = null;
            char c = text.charAt(i);
            switch (c) {
                case '<':
                    entity = "&lt;";
                    break;
                case '>':
                    entity = "&gt;";
                    break;
                case '&':
                    entity = "&amp;";
                    break;
                case '"':
                    if (quoteChar == '"') {
                        entity = "&quot;";
                        break;
                    }
                    break;
                case '\'':
                    if (quoteChar == '\'') {
                        entity = "&apos;";
                        break;
                    }
                    break;
                default:
                    // Characters below 32, tab and newline included, and those shouldEncodeChar
                    // rejects become numeric references.
                    if (!(c < 32 || shouldEncodeChar(c))) break;
                    entity = "&#" + (int)c + ";";
                    break;
            }

            if (entity == null) continue;

            if (block == null) {
                // The char array is only built once the first entity is found.
                block = text.toCharArray();
            }

            buffer.append(block, start, i - start);

            buffer.append(entity);
            // remember last written pos
            start = i + 1;
        }
        // start is still 0 only if no entity was found, since every entity sets it to at least 1.
        if (start == 0) return text;

        // i equals last here, so this appends the tail after the final entity.
        if (start < last) {
            if (block == null) {
                block = text.toCharArray();
            }
            buffer.append(block, start, i - start);
        }

        String abc = buffer.toString();
        // The buffer is an instance field shared across calls, so it is cleared before returning.
        buffer.setLength(0); // ready for reuse

        return abc;
    }
}
