package net.evsavo.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A quick and dirty (but fast) parser for XML attributes. Note it assumes any use of def characters
 * (ie not ASCII)  are not encoded.
 */

public class XmlAttributeParser implements Iterator {

    /*--------------------------------------------
       I N N E R     C L A S S E S
     --------------------------------------------*/

    public static class XmlAttribute {

        private String name;
        private String value;

        public XmlAttribute(String key, String value) {
            // The key substring starts before the leading whitespace is skipped, so this trim is
            // what removes that whitespace. Values are trimmed a second time, after unescape.
            this.name = key.trim();
            this.value = value.trim();
        }

        /**
         * Returns the name associated with the attribute.
         *
         * @return the name associated with the attribute
         */
        public String getName() {
            return name;
        }

        /**
         * Returns the value associated with the attribute.
         *
         * @return the value associated with the attribute
         */
        public String getValue() {
            return value;
        }
    }

    /*------------------------------------------------------------------------*/

    private int position = 0;
    /**
     * Holds the entry parsed ahead of time. It is null once the input is used up, and hasNext
     * reports exactly that.
     */
    private XmlAttribute current = null;
    private String input;

    /**
     * Parses the first entry on construction; call {@link Iterator#hasNext()} to check whether there
     * is one.
     *
     * @param attributes Entries of the form key='value', separated with whitespace.
     */
    public XmlAttributeParser(String attributes) throws UnsupportedEncodingException {
        // The first entry is parsed right away, so a malformed first entry makes the constructor
        // throw.
        this.input = attributes.trim();
        parseNext();
    }

    /*
     *  Parse the next entry. If there is none, current is set to null.
     */
    private void parseNext() throws UnsupportedEncodingException {
        // Cleared first so that a failed parse leaves hasNext false.
        current = null;
        try {
            int ind;

            //  skip the leading whitespace
            for (ind = position; (ind < input.length()) && Character.isWhitespace(input.charAt(ind)); ind++)
                ;
            // Only whitespace is left, which is a normal end of input and not an error.
            if (ind >= input.length())
                return;

            // The key ends at whitespace or '='. Running off the end, as with the input "a",
            // throws IndexOutOfBoundsException, and the catch below turns it into
            // UnsupportedEncodingException.
            for (; !Character.isWhitespace(input.charAt(ind)) && (input.charAt(ind) != '='); ind++)
                ;
            String key = input.substring(position, ind);

            //  now get the value
            for (; Character.isWhitespace(input.charAt(ind)); ind++)
                ;
            // Whitespace is allowed on both sides of '=', e.g. a = 'b'.
            if (input.charAt(ind) != '=')
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(ind));
            ind++;
            for (; Character.isWhitespace(input.charAt(ind)); ind++)
                ;
            char quot = input.charAt(ind);
            if ((quot != '\'') && (quot != '"'))
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(ind));
            // The value ends at the next quote of the same kind, so the other kind may appear
            // inside: title="it's" yields it's.
            int end = input.indexOf(quot, ind + 1);
            if (end == -1)
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(ind));
            current = new XmlAttribute(key, unescape(input.substring(ind + 1, end)));
            // Parsing resumes just after the closing quote. No whitespace is needed between
            // entries, so a='1'b='2' yields two attributes.
            position = end + 1;
        }
        catch (IndexOutOfBoundsException ioobe) {
            // The message shows the text from the start of the entry that failed.
            throw new UnsupportedEncodingException("unknown entity: " + input.substring(position));
        }
    }

    @Override
    public boolean hasNext() {
        return current != null;
    }

    @Override
    public Object next() throws NoSuchElementException {
        if (current == null)
            throw new NoSuchElementException();

        XmlAttribute rtn = current;
        try {
            // The next entry is parsed before this one is returned. If that next entry is
            // malformed, this call throws NoSuchElementException carrying the parse message.
            parseNext();
        }
        catch (UnsupportedEncodingException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        return rtn;
    }

    @Override
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException(
                "XmlParser does not support remove");
    }

    /*----------------------------------------------------------------------------------------------*/

    /**
     * Convert from the XML format to the def format.
     */
    public static String unescape(String src)
            throws UnsupportedEncodingException {
        StringBuffer cnv = new StringBuffer();

        // The five named entities and decimal or hex character references are decoded. Any other
        // &...; text is copied unchanged, so &nbsp; stays &nbsp;.
        for (int ind = 0; ind < src.length(); ind++) {
            if (src.charAt(ind) != '&') {
                cnv.append(src.charAt(ind));
                continue;
            }

            //  this is a escaped character
            int end = src.indexOf(';', ind);
            // An '&' with no ';' after it is rejected.
            if (end == -1)
                throw new UnsupportedEncodingException("unknown entity: "
                                                       + src.substring(ind));
            String code = src.substring(ind, end + 1);
            // The loop increment then steps past the ';'.
            ind = end;

            if (code.equals("&lt;"))
                cnv.append('<');
            else if (code.equals("&gt;"))
                cnv.append('>');
            else if (code.equals("&amp;"))
                cnv.append('&');
            else if (code.equals("&apos;"))
                cnv.append('\'');
            else if (code.equals("&quot;"))
                cnv.append('"');
            else if (code.startsWith("&#x")) {
                try {
                    // &#x41; gives 'A'; the decimal branch below gives the same for &#65;.
                    int ch = Integer.parseInt(code.substring(3,
                            code.length() - 1), 16);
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
                    int ch = Integer.parseInt(code.substring(2,
                            code.length() - 1), 10);
                    if (Character.isValidCodePoint(ch))
                        cnv.appendCodePoint(ch);
                    else
                        cnv.append((char) ch);
                }
                catch (NumberFormatException e) {
                }
            }
            else
                cnv.append(code);
        }

        // The trim runs after decoding, so a leading or trailing space written as &#x20; is
        // removed as well.
        return cnv.toString().trim();
    }

    /**
     * Converts characters which may not be included in XML entities to their correct escape sequence.
     *
     * @param src A string which will, when returned, only contain valid XML characters.
     * @return A string which will, when returned, only contain valid XML characters.
     */
    public static String escape(String src, boolean compressWhitespace) {
        StringBuffer xml = new StringBuffer();

        for (int ind = 0; ind < src.length(); ind++) {
            char ch = src.charAt(ind);
            // A run of whitespace, including tabs and line breaks, becomes one space. The inner
            // loop stops on the first non-whitespace character and ind-- undoes the for-loop
            // increment. "a \t\n b" gives "a b".
            if (compressWhitespace && Character.isWhitespace(ch)) {
                xml.append(' ');
                for (; (ind < src.length()) && Character.isWhitespace(src.charAt(ind)); ind++)
                    ;
                ind--;
                continue;
            }

            switch (ch) {
                // Tab, LF and CR reach this switch only when whitespace is not being compressed.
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
                case '"':
                    xml.append("&quot;");
                    break;
                default:
                    // Non-ASCII becomes a hex reference, e.g. 'é' (0xE9) gives &#xe9;, which
                    // unescape reads back.
                    if (ch > 127) {
                        int cp = src.codePointAt(ind);
                        xml.append("&#x").append(Integer.toHexString(cp)).append(";");
                        ind += Character.charCount(cp) - 1;
                    }
                    else
                        xml.append(ch);
            }
        }

        // When compressing, leading and trailing runs have become single spaces, and this trim
        // drops them.
        return xml.toString().trim();
    }

}
