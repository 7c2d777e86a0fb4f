package net.evsavo.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Used to iterate over the attribute/value pairs in an XML tag
 * (element) like: &lt;table name="mytable" joe='5'&gt; - it will return two
 * pairs "name", "mytable" and "joe", "5". Values must be quoted.
 * The attribute values are XML unescaped.
 * To translate non-XML Strings to XML attributes, use escapeXml. To reverse this use unescapeXml.
 * <p/>
 * Like all Iterators, the remove() method may not be called.
 *
 */
public class XmlAttribIterator implements Iterator {
    private String text;
    private int position = 0;
    /**
     * Pairs are parsed one step ahead, so this holds the pair next() returns and is null once the
     * text is used up.
     */
    private AttribPair current = null;  // current node

    public static class AttribPair {
        private String name;
        private String value;

        public AttribPair(String name, String value) {
            // Trimming here also removes the leading whitespace that the name picks up because it
            // is cut from position, not from the first non-blank character.
            this.name = name.trim();
            this.value = value.trim();
        }

        /**
         * @return Returns the name.
         */
        public String getName() {
            return name;
        }

        /**
         * @return Returns the value.
         */
        public String getValue() {
            return value;
        }
    }

    public XmlAttribIterator(String text) throws UnsupportedEncodingException {
        this.text = text.trim();
        // The first pair is parsed immediately, so a malformed first attribute throws from the
        // constructor.
        advance();
    }

    //
    // advance the iterator.
    //
    private void advance() throws UnsupportedEncodingException {

        // Cleared first so that reaching the end of the text leaves hasNext() false.
        current = null;
        try {
            int ptr = position;
            while ((ptr < text.length()) && Character.isWhitespace(text.charAt(ptr)))
                ptr++;
            if (ptr >= text.length())
                return;

            // read name
            while (!Character.isWhitespace(text.charAt(ptr)) && (text.charAt(ptr) != '='))
                ptr++;
            String name = text.substring(position, ptr);

            // move to '=' sign
            while (Character.isWhitespace(text.charAt(ptr)))
                ptr++;
            // A name not followed by '=' or a value not starting with a quote is rejected;
            // unquoted values are not supported.
            if (text.charAt(ptr) != '=')
                throw new UnsupportedEncodingException("unknown entity: " + text.substring(ptr));

            // move to start of value
            ptr++;
            while (Character.isWhitespace(text.charAt(ptr)))
                ptr++;
            char ch = text.charAt(ptr);
            if ((ch != '\'') && (ch != '"'))
                throw new UnsupportedEncodingException("unknown entity: " + text.substring(ptr));
            // The value ends at the next quote of the same kind, so the other kind may appear
            // inside: joe="it's" gives it's.
            int end = text.indexOf(ch, ptr + 1);
            if (end == -1)
                throw new UnsupportedEncodingException("unknown entity: " + text.substring(ptr));
            String value = text.substring(ptr + 1, end);

            current = new AttribPair(name, unescapeXml(value));
            // Parsing resumes after the closing quote.
            position = end + 1;
        } catch (IndexOutOfBoundsException ex) {
            // Running past the end of the text, as with "name" or "name=", is reported as the same
            // parse error with the remaining text.
            throw new UnsupportedEncodingException("unknown entity: " + text.substring(position));
        }
    }

    public boolean hasNext() {
        return (current != null);
    }

    /**
     * Errors in the following pair only show up here, as NoSuchElementException, after hasNext()
     * already returned true for this pair.
     */
    public Object next() throws NoSuchElementException {
        if (current == null)
            throw new NoSuchElementException();
        AttribPair ret = current;
        try {
            advance();
        } catch (UnsupportedEncodingException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        return (ret);
    }

    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("XmlParser does not support remove");
    }


    /**
     * Unescape the xml string. This replaces all the predefined entities like &lt; with the actual character,
     * and the &#nnnn and &#xnn with the character code point nn. Unknown entities are kept as they are.
     *
     * @param name The name to unescape.
     * @return The unescaped name.
     * @throws UnsupportedEncodingException
     */
    public static String unescapeXml(String name) throws UnsupportedEncodingException {
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) != '&') {
                sb.append(name.charAt(i));
                continue;
            }

            // find entity
            int j = name.indexOf(';', i);
            // An '&' with no later ';' is an error rather than literal text.
            if (j == -1)
                throw new UnsupportedEncodingException("unknown entity: " + name.substring(i));
            String ent = name.substring(i, j + 1);
            // Moving i to the ';' lets the loop's i++ resume just after the entity.
            i = j;

            // translate entity
            if (ent.equals("&lt;"))
                sb.append('<');
            else if (ent.equals("&gt;"))
                sb.append('>');
            else if (ent.equals("&amp;"))
                sb.append('&');
            else if (ent.equals("&apos;"))
                sb.append('\'');
            else if (ent.equals("&quot;"))
                sb.append('"');
            else if (ent.startsWith("&#x")) {
                try {
                    // A value that is no code point is cast to char and loses its high bits.
                    // Entities whose digits do not parse are dropped from the output.
                    int ch = Integer.parseInt(ent.substring(3, ent.length() - 1), 16);
                    if (Character.isValidCodePoint(ch))
                        sb.appendCodePoint(ch);
                    else
                        sb.append((char) ch);
                } catch (NumberFormatException e) {
                }
            } else if (ent.startsWith("&#")) {
                try {
                    int ch = Integer.parseInt(ent.substring(2, ent.length() - 1), 10);
                    if (Character.isValidCodePoint(ch))
                        sb.appendCodePoint(ch);
                    else
                        sb.append((char) ch);
                } catch (NumberFormatException e) {
                }
            } else  // unknown entity - kept as is
                sb.append(ent);
        }

        // The result is trimmed, so leading or trailing spaces in the value are lost.
        return (sb.toString().trim());
    }

    /**
     * Escape the non-XML string so it can be put in an XML element as an attribute. All whitespace
     * (including tabs and line feeds) are mapped to spaces, any multiple spaces are mapped into a single
     * space, and all non 7-bit ascii chars are converted to their hexadecimal code points (e.g. &#x99;).
     *
     * @param name The name to escape.
     * @return The escaped name.
     */
    public static String escapeXml(String name) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            // A run of whitespace becomes one space. The inner loop stops on the first non-blank
            // character, and i-- undoes the for loop's i++ so that character is not skipped.
            if (Character.isWhitespace(ch)) {
                sb.append(' ');
                while ((i < name.length()) && Character.isWhitespace(name.charAt(i)))
                    i++;
                i--;
                continue;
            }

            switch (ch) {
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '&':
                    sb.append("&amp;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;

                default:    // hex escape for non 7-bit ASCII chars
                    // Characters above 127 become hex entities: 'é' (0xE9) becomes "&#xe9;".
                    // Control characters below 128 are left as they are.
                    if (ch > 127) {
                        int cp = name.codePointAt(i);
                        sb.append("&#x").append(Integer.toHexString(cp)).append(";");
                        i += Character.charCount(cp) - 1;
                    }
                    else
                        sb.append(ch);
            }
        }

        return (sb.toString().trim());
    }
}
