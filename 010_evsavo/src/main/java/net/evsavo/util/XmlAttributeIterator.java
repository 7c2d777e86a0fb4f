package net.evsavo.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * iterator to handle XML attributes. This iterator parses a String containing the attributes
 * of an XML entity, ie key=value pairs. It parses each key/value pair and returns them as Attribute
 * objects. It expects the String to hold only attributes, and throws
 * an UnsupportedEncodingException if it encounters anything else.
 * Note that it returns a
 * {@link net.evsavo.util.XmlAttributeIterator.Attribute} on next().
 */
public class XmlAttributeIterator implements Iterator {
    /**
     * The trimmed attribute text. position indexes into it and only ever moves forward.
     */
    private String attributes;

    /**
     * Simple encapsulation of an attribute
     */
    public static class Attribute {
        private String key;
        private String value;

        public Attribute(String key, String value) {
            this.key = key.trim();
            this.value = value.trim();
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Index just past the closing quote of the last parsed attribute. The scan for the next key
     * starts here.
     */
    private int position = 0;
    /**
     * One-step lookahead: the attribute next() will return, or null once the text is used up.
     * hasNext() depends only on this.
     */
    private Attribute current = null;

    /**
     * Parse all the properties of an xml object
     *
     * @param attr String constaining all of the attributes. Example: 'attr1="value1" attr2="value2"'. Note this is not complete; it does not include the entity name or the <>.
     */

    public XmlAttributeIterator(String attr) throws UnsupportedEncodingException {
        // The first pair is parsed here, so malformed text fails in the constructor rather than on
        // the first next().
        attributes = attr.trim();
        parseNext();
    }

    /**
     * Parses one key="value" pair starting at position into current, and leaves current null at
     * the end of the text. Reading past the end partway through a pair becomes an
     * UnsupportedEncodingException in the catch below. Example: for 'a = "x" b='y'' the first call
     * yields a/x and sets position to 7.
     */
    private void parseNext() throws UnsupportedEncodingException {
        current = null;
        try {
            // if at end, done.
            int ind = position;
            while (ind < attributes.length() && Character.isWhitespace(attributes.charAt(ind)))
                ++ind;

            if (ind >= attributes.length()) {
                return;
            }

            // read the key
            while (!Character.isWhitespace(attributes.charAt(ind)) && attributes.charAt(ind) != '=') {
                ++ind;
            }
            // The key is taken from position, not from the first non-space character, so it can
            // carry leading whitespace. The Attribute constructor trims it.
            String key = attributes.substring(position, ind);

            // Whitespace is allowed between the key and '=', as in 'a = "x"'.
            while (Character.isWhitespace(attributes.charAt(ind))) {
                ++ind;
            }

            if (attributes.charAt(ind) != '=') {
                throw new UnsupportedEncodingException("unknown entity: " + attributes.substring(ind));
            }
            ++ind;
            while (Character.isWhitespace(attributes.charAt(ind))) {
                ++ind;
            }

            char quot = attributes.charAt(ind);
            // Values must be quoted with ' or ". A bare value such as a=x is rejected.
            if ((quot != '\'') && (quot != '\"')) {
                throw new UnsupportedEncodingException("unknown entity: " + attributes.substring(ind));
            }

            // The value ends at the next quote of the same kind, so the other kind may appear
            // inside, e.g. a="it's". A quote of the same kind can only be written as an entity for
            // unescape to decode.
            int end = attributes.indexOf(quot, ind + 1);
            if (end == -1) {
                throw new UnsupportedEncodingException("unknown entity: " + attributes.substring(ind));
            }

            current = new Attribute(key, unescape(attributes.substring(ind + 1, end)));
            // Advanced only after a complete pair, so on failure position still marks the start of
            // the bad pair, which the catch reports.
            position = end + 1;
            return;
        }
        catch (IndexOutOfBoundsException ioobe) {
            throw new UnsupportedEncodingException("unknown entity: " + attributes.substring(position));
        }
    }

    /**
     * True if there are more attributes, False otherwise.
     */

    @Override
    public boolean hasNext() {
        return current != null;
    }

    /**
     * Returns the next attribute as an Attribute object.
     */
    @Override
    public Object next() throws NoSuchElementException {
        if (current == null) {
            throw new NoSuchElementException();
        }
        Attribute rtn = current;
        try {
            // Parses ahead so that hasNext() reflects the following pair. If that pair is
            // malformed, this call throws NoSuchElementException with the parse message instead of
            // returning rtn.
            parseNext();
        }
        catch (UnsupportedEncodingException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        return rtn;
    }

    /**
     * Not supported.
     *
     * @throws UnsupportedOperationException
     */

    @Override
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("XmlParser does not support remove");
    }

    /**
     * This function returns a string stripped of all the HTML escape sequences. It also *strips out*
     * all leading and trailing whitespace (from outside the &*; expressions). Unknown &*; sequences
     * are returned as is; an '&' without a closing ';' throws an UnsupportedEncodingException.
     *
     * @param src source HTML to get string from.
     * @return the extracted text
     */
    public static String unescape(String src) throws UnsupportedEncodingException {
        StringBuffer cnv = new StringBuffer();

        for (int ind = 0; ind < src.length(); ++ind) {
            if (src.charAt(ind) != '&') {
                cnv.append(src.charAt(ind));
                continue;
            }

            // The whole "&...;" run is one token, and ind jumps to its ';'. Example: "a&lt;b"
            // gives "a<b".
            int end = src.indexOf(';', ind);
            if (end == -1) {
                throw new UnsupportedEncodingException("unknown &*; sequence: " + src.substring(ind));
            }
            String code = src.substring(ind, end + 1);
            ind = end;

            if (code.equals("&lt;")) {
                cnv.append('<');
            }
            else if (code.equals("&gt;")) {
                cnv.append('>');
            }
            else if (code.equals("&amp;")) {
                cnv.append('&');
            }
            else if (code.equals("&apos;")) {
                cnv.append('\'');
            }
            else if (code.equals("&quot;")) {
                cnv.append('\"');

            }
            else if (code.startsWith("&#x")) {
                try {
                    // "&#x41;" parses "41" in base 16. A value that is no code point keeps only its
                    // low 16 bits. If the digits don't parse, the sequence is dropped from the output.
                    int ch = Integer.parseInt(code.substring(3, code.length() - 1), 16);
                    if (Character.isValidCodePoint(ch))
                        cnv.appendCodePoint(ch);
                    else
                        cnv.append((char) ch);
                }
                catch (NumberFormatException e) {
                }

            }
            else if (code.startsWith("&#")) {
                try {
                    // Decimal form, e.g. "&#65;". The same cast applies, and unparseable digits
                    // are dropped the same way.
                    int ch = Integer.parseInt(code.substring(2, code.length() - 1), 10);
                    if (Character.isValidCodePoint(ch))
                        cnv.appendCodePoint(ch);
                    else
                        cnv.append((char) ch);
                }
                catch (NumberFormatException e) {
                }

            }
            else {
                // Unknown named entities are copied through unchanged, including the '&' and ';'.
                cnv.append(code);
            }
        }
        // The trim runs on the decoded text, so whitespace that entities produce at either end is
        // removed too.
        return cnv.toString().trim();
    }

    /**
     * This function returns a string where most HTML/XML characters are converted to their escaped forms.
     *
     * @param src              source text to escape.
     * @param compressWhitespc if true, all series of whitespace characters are replaced with a space. If false, text is preserved, EXCEPT the escape characters are escaped
     * @return the XML/HTML
     */
    public static String escape(String src, boolean compressWhitespc) {
        StringBuffer xml = new StringBuffer();

        for (int ind = 0; ind < src.length(); ++ind) {
            char ch = src.charAt(ind);

            // With compression on, any whitespace run, including tabs and newlines, becomes one
            // space. The tab, newline and CR cases below only apply when compression is off.
            if (compressWhitespc && Character.isWhitespace(ch)) {
                xml.append(' ');
                while (ind < src.length() && Character.isWhitespace(src.charAt(ind))) {
                    ++ind;
                }
                // Step back one so the loop's ++ind lands on the first non-whitespace character.
                --ind;
                continue;
            }

            switch (ch) {
                // these we just default pass through.
                case ' ':
                default:
                    // Characters above 127 become lowercase hex references without padding, e.g.
                    // 0xE9 gives "&#xe9;". A surrogate pair is escaped as one code point.
                    if (ch > 127) {
                        int cp = src.codePointAt(ind);
                        xml.append("&#x").append(Integer.toHexString(cp)).append(";");
                        ind += Character.charCount(cp) - 1;
                    }
                    else
                        xml.append(ch);
                    break;

                // these we treat special
                case '\t':
                    xml.append("&#x09;");
                    break;
                case '\n':
                    xml.append("&#x0A;");
                    break;
                case '\r':
                    xml.append("&#x0D;");
                    break;
                case '<':
                    xml.append("&lt;");
                    break;
                case '>':
                    xml.append("&gt;");
                    break;
                case '&':
                    xml.append("&amp;");
                    break;
                case '\'':
                    xml.append("&apos;");
                    break;
                case '\"':
                    xml.append("&quot;");
                    break;
            }
        }
        // Only literal spaces at the ends are trimmed. Escaped tabs and newlines stay.
        return xml.toString().trim();
    }

}
