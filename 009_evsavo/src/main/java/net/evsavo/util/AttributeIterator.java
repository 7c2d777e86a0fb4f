package net.evsavo.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over the attributes on an xml tag. This is tokenized based on spaces.
 */
public class AttributeIterator implements Iterator {
    /**
     * The string being iterated.
     */
    private String data;
    /**
     * The current position in data string.
     */
    private int pos = 0;
    /**
     * The next attribute to be returned (ie we are one in front).
     */
    private Attribute2 nextAttr = null;

    /**
     * Create a new attribute iterator for this string, which is the inside of a tag (attributes only).
     *
     * @param data the inside of a tag.
     * @throws java.io.UnsupportedEncodingException
     *          if the data is not well formed XML.
     */
    public AttributeIterator(String data) throws UnsupportedEncodingException {
        // Trimming keeps trailing whitespace from ever reaching getNext. The first attribute is
        // parsed here, so a malformed first attribute makes the constructor throw.
        this.data = data.trim();
        getNext();
    }

    /**
     * Parse the next attribute starting at pos in data and remember it in nextAttr. If there is not a next, set nextAttr to null.
     */
    private void getNext() throws UnsupportedEncodingException {
        // Cleared first, so reaching the end, or any exception below, leaves hasNext() false.
        nextAttr = null;
        try {
            int pos2 = pos;
            while ((pos2 < data.length()) && Character.isWhitespace(data.charAt(pos2)))
                pos2++;
            // Only whitespace remained, so there is no further attribute.
            if (pos2 >= data.length())
                return;

            // A name ends at whitespace or '='. A name that runs to the end of data throws from
            // charAt, and the catch below reports it.
            while (!Character.isWhitespace(data.charAt(pos2)) && (data.charAt(pos2) != '='))
                pos2++;
            // Starts at pos, not pos2, so the name can carry the whitespace skipped above;
            // Attribute2 trims it.
            String name = data.substring(pos, pos2);

            while (Character.isWhitespace(data.charAt(pos2)))
                pos2++;
            // A bare attribute with no '=' is rejected.
            if (data.charAt(pos2) != '=')
                throw new UnsupportedEncodingException("unknown entity: " + data.substring(pos2));
            pos2++;

            while (Character.isWhitespace(data.charAt(pos2)))
                pos2++;
            char eq = data.charAt(pos2);
            // Values must be quoted and end at the next matching quote, so the other quote may
            // appear inside, eg a="it's".
            if ((eq != '\'') && (eq != '\"'))
                throw new UnsupportedEncodingException("unknown entity: " + data.substring(pos2));
            int pos3 = data.indexOf(eq, pos2 + 1);
            if (pos3 == -1)
                throw new UnsupportedEncodingException("unknown entity: " + data.substring(pos2));
            // Entities in the value are decoded, eg a='x &lt; y' gives "x < y".
            String value = unescape(data.substring(pos2 + 1, pos3));
            nextAttr = new Attribute2(name, value);
            // pos moves only after a full parse, so on failure it still marks the start of the bad
            // attribute for the message below.
            pos = pos3 + 1;
        } catch (IndexOutOfBoundsException ex) {
            // Any read past the end of data lands here and is reported as malformed input.
            throw new UnsupportedEncodingException("unknown entity: " + data.substring(pos));
        }
    }

    //  Methods  ------------------------------------------------------

    /**
     * Determine if there are more items in the string to parse.
     */
    public boolean hasNext() {
        return (nextAttr != null);
    }

    /**
     * Return the next element in the iteration.
     *
     * @return the next element in the iteration.
     * @throws NoSuchElementException the iteration has no more elements.
     */
    public Object next()
            throws NoSuchElementException {
        if (nextAttr == null)
            throw new NoSuchElementException();
        Attribute2 ret = nextAttr;
        try {
            // The following attribute is parsed before ret is returned. If that parse fails, this
            // call throws and ret is not returned.
            getNext();
        } catch (UnsupportedEncodingException e) {
            throw new NoSuchElementException(e.getMessage());
        }
        return ret;
    }

    /**
     * Removes from the underlying collection the last element returned by the iterator.  This method can be called only once per call to next.
     *
     * @throws UnsupportedOperationException if this operation is not supported.
     */
    public void remove()
            throws UnsupportedOperationException {
        throw new UnsupportedOperationException("XmlParser does not support remove");
    }

    //  Static Methods  -----------------------------------------------

    /**
     * Given the data string that contains xml characters/escaped characters, this returns the string that has inserted all the characters, ie
     * &amp;lt; becomes '&lt;' etc.
     *
     * @param data the data that contains the various escaped characters (&amp;lt; etc).
     * @return a copy of the string with the escaped characters inserted back into it, ie &amp;lt; becomes '&lt;' etc.
     */
    public static String unescape(String data)
            throws UnsupportedEncodingException {
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < data.length(); i++) {
            if (data.charAt(i) != '&') {
                ret.append(data.charAt(i));
                continue;
            }
            // An entity runs from '&' to the next ';' anywhere after it. If there is no ';' at
            // all, the whole string is rejected.
            int pos = data.indexOf(';', i);
            if (pos == -1)
                throw new UnsupportedEncodingException("unknown entity: " + data.substring(i));
            String entity = data.substring(i, pos + 1);
            // The loop increment then resumes just past the ';'.
            i = pos;

            // Named entities other than these five are copied through unchanged, ';' included.
            if (entity.equals("&lt;"))
                ret.append('<');
            else if (entity.equals("&gt;"))
                ret.append('>');
            else if (entity.equals("&amp;"))
                ret.append('&');
            else if (entity.equals("&apos;"))
                ret.append('\'');
            else if (entity.equals("&quot;"))
                ret.append('\"');
            else if (entity.startsWith("&#x")) {
                try {
                    // Eg "&#x41;" yields "41", parsed as hex to 'A'.
                    int c1 = Integer.parseInt(entity.substring(3, entity.length() - 1), 16);
                    if (Character.isValidCodePoint(c1))
                        ret.appendCodePoint(c1);
                    else
                        ret.append((char) c1);
                } catch (NumberFormatException ex) {
                    // A non-numeric reference is dropped: nothing is appended for it.
                    continue;
                }
            } else if (entity.startsWith("&#")) {
                try {
                    String s2 = entity.substring(2, entity.length() - 1);
                    // Eg "&#65;" yields "65", parsed as decimal to 'A'.
                    int c2 = Integer.parseInt(s2, 10);
                    if (Character.isValidCodePoint(c2))
                        ret.appendCodePoint(c2);
                    else
                        ret.append((char) c2);
                } catch (NumberFormatException ex) {
                    continue;
                }
            } else
                ret.append(entity);
        }

        // Trimmed, so leading or trailing whitespace is removed, including whitespace decoded from
        // references such as &#x20;.
        return ret.toString().trim();
    }

    /**
     * Escapes characters and optionally collapses white space.
     * @param data the data.
     * @param collapseWhite true to collapse white space, false to not collapse white space.
     * @return the escaped data.
     */
    public static String escape(String data, boolean collapseWhite) {
        StringBuffer ret = new StringBuffer();

        for (int i = 0; i < data.length(); i++) {
            char aChar = data.charAt(i);
            if (collapseWhite && Character.isWhitespace(aChar)) {
                ret.append(' ');
                // Eg "a \t\n b" becomes "a b": the whole run becomes one space.
                while ((i < data.length()) && Character.isWhitespace(data.charAt(i)))
                    i++;
                // Steps back because the for loop increments i again.
                i--;
            } else
                switch (aChar) {
                    case '<':
                        ret.append("&lt;");
                        break;
                    case '>':
                        ret.append("&gt;");
                        break;
                    case '&':
                        ret.append("&amp;");
                        break;
                    case '\'':
                        ret.append("&apos;");
                        break;
                    case '\"':
                        ret.append("&quot;");
                        break;
                    // Newline, CR and tab are written as references so XML attribute-value
                    // normalization does not turn them into spaces.
                    case '\n':
                        ret.append("&#x0A;");
                        break;
                    case '\r':
                        ret.append("&#x0D;");
                        break;
                    case '\t':
                        ret.append("&#x09;");
                        break;
                    default:
                        // Eg 'é' (0xE9) becomes "&#xe9;"; hex digits come out lower case.
                        if (aChar > 127) {
                            int cp = data.codePointAt(i);
                            ret.append("&#x").append(Integer.toHexString(cp)).append(";");
                            i += Character.charCount(cp) - 1;
                        } else
                            ret.append(aChar);
                        break;
                }
        }

        // Trimmed, so a collapsed leading or trailing space is dropped.
        return ret.toString().trim();
    }

    //  Inner Classes  --------------------------------------------------

    /**
     * An attribute of an XML tag.
     */
    static public class Attribute2 {
        private String name;
        private String value;

        public Attribute2(String name, String value) {
            // Both parts are trimmed; a null name or value throws NullPointerException.
            this.name = name.trim();
            this.value = value.trim();
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
