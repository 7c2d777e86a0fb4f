package net.evsavo.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * XML attribute parser.
 */
public class AttributeParser implements Iterator {
    /**
     * Iterates AttribPair values over text such as a="1" b='2', with each value entity-decoded.
     */
    private String input;     // input data we are reading from
    private int position = 0;      // index of position in input data
    private AttribPair current = null;  // current attribute pair

    public AttributeParser(String attributes) throws UnsupportedEncodingException {
        input = attributes.trim();
        // Parses the first pair right away so hasNext() is correct before the first next(). A
        // malformed first attribute throws from the constructor.
        advance();
    }


    private void advance() throws UnsupportedEncodingException {
        // Cleared first, so both end of input and a parse error leave hasNext() false.
        current = null;

        try {
            // read until we get to the next attribute.
            int index = position;
            // guys sometimes use spaces - I don't think that is allowed, but it is not my problem. Just report an error.
            while (index < input.length() && Character.isWhitespace(input.charAt(index)))
                index++;

            // Only whitespace is left, so the iteration ends normally.
            if (index >= input.length())
                return;

            while (!Character.isWhitespace(input.charAt(index)) && input.charAt(index) != '=')
                index ++;

            // The substring starts at position, not at index, so it can include skipped leading
            // whitespace. AttribPair trims it off.
            String name = input.substring(position, index);

            // Whitespace is allowed on both sides of '='.
            while (Character.isWhitespace(input.charAt(index)))
                index ++;
            if (input.charAt(index) != '=')
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(index));
            index ++;
            while (Character.isWhitespace(input.charAt(index)))
                index ++;

            char c = input.charAt(index);
            if (c != '\'' && c != '"')
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(index));
            // The value ends at the next quote of the same kind, so the other quote may appear
            // inside it. For example, a="it's".
            int end = input.indexOf(c, index + 1);
            if (end == -1)
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(index));

            // Decoding happens after the quotes are located, so an encoded &quot; cannot end the
            // value early.
            current = new AttribPair(name, decodeEntities(input.substring(index + 1, end)));

            // The next parse starts just past the closing quote.
            position = end + 1;

        } catch (IndexOutOfBoundsException e) {
            // Running past the end, for example a name with no '=', is reported as a malformed
            // attribute instead of an index error.
            throw new UnsupportedEncodingException("unknown entity: " + input.substring(position));
        }
    }


    /**
     * Returns {@code true} if the iteration has more elements. (In other
     * words, returns {@code true} if {@link #next} would return an element
     * rather than throwing an exception.)
     *
     * @return {@code true} if the iteration has more elements
     */
    @Override
    public boolean hasNext() {
        return current != null;
    }


    /**
     * Returns the next element in the iteration.
     *
     * @return the next element in the iteration
     * @exception java.util.NoSuchElementException iteration has no more elements
     */
    @Override
    public Object next() throws NoSuchElementException {
        if (current == null)
            throw new NoSuchElementException();

        AttribPair retval = current;
        try {
            // Parses the following pair now. If that pair is malformed, this call throws
            // NoSuchElementException and retval is not returned.
            advance();

        } catch (UnsupportedEncodingException e) {
            throw new NoSuchElementException(e.getMessage());
        }

        return retval;
    }


    /**
     * Not supported.
     *
     * @exception java.lang.UnsupportedOperationException remove operation is not supported by this Iterator.
     */
    @Override
    public void remove() throws UnsupportedOperationException {
        throw new UnsupportedOperationException("XmlParser does not support remove");
    }



    /**
     * Look for entities (start with &) and decode them.
     * @param line
     */
    public static String decodeEntities(String line) throws UnsupportedEncodingException {
        // Handles the five named XML entities plus decimal and hex references. An unknown named
        // entity is copied as written. An '&' with no later ';' throws.
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            if (line.charAt(i) != '&')
                b.append(line.charAt(i));
            else {
                int p = line.indexOf(';', i);
                if (p == -1)
                    throw new UnsupportedEncodingException("unknown entity: " + line.substring(i));

                String entity = line.substring(i, p + 1);
                // Moves i onto the ';' so the loop continues after the entity.
                i = p;

                if (entity.equals("&lt;"))
                    b.append('<');
                else if (entity.equals("&gt;"))
                    b.append('>');
                else if (entity.equals("&amp;"))
                    b.append('&');
                else if (entity.equals("&apos;"))
                    b.append('\'');
                else if (entity.equals("&quot;"))
                    b.append('"');
                else if (entity.startsWith("&#x")) {
                    try {
                        // For example, "&#x41;" gives 'A'. A value that is not a valid code point
                        // keeps only its low 16 bits.
                        int v = Integer.parseInt(entity.substring(3, entity.length() - 1), 16);
                        if (Character.isValidCodePoint(v))
                            b.appendCodePoint(v);
                        else
                            b.append((char)v);
                    }
                    catch (NumberFormatException e) {
                        // If the digits do not parse, nothing is appended, so the entity text is
                        // dropped.
                        ;                   // I guess the "entity" was just text...         
                    }

                } else if (entity.startsWith("&#")) {
                    try {
                        int v = Integer.parseInt(entity.substring(2, entity.length() - 1), 10);
                        if (Character.isValidCodePoint(v))
                            b.appendCodePoint(v);
                        else
                            b.append((char)v);
                    }
                    catch (NumberFormatException e) {
                        ;                   // I guess the "entity" was just text...
                    }

                } else
                    b.append(entity);
            }
        }
        // Trimmed, so a leading or trailing space that came from a reference such as &#x20; is
        // removed as well.
        return b.toString().trim();
    }

    /**
     * Escapes XML markup characters and writes characters above 127 as lowercase hex references.
     * For example, 'é' becomes "&#xe9;". The result is trimmed.
     */
    public static String encodeEntities(String line, boolean isAttribute) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // In attribute mode, each run of whitespace collapses to one space. This means the \r,
            // \n and \t cases below are reached only when isAttribute is false.
            if (isAttribute && Character.isWhitespace(c)) {
                b.append(' ');
                while (i < line.length() && Character.isWhitespace(line.charAt(i)))
                    i++;
                // Steps back one so the outer i++ lands on the first non-whitespace character.
                i--;

            } else {
                switch (c) {
                    case '\r':
                        b.append("&#x0D;");
                        break;
                    case '\n':
                        b.append("&#x0A;");
                        break;
                    case '\t':
                        b.append("&#x09;");
                        break;
                    case '<':
                        b.append("&lt;");
                        break;
                    case '>':
                        b.append("&gt;");
                        break;
                    case '&':
                        b.append("&amp;");
                        break;
                    case '\'':
                        b.append("&apos;");
                        break;
                    case '"':
                        b.append("&quot;");
                        break;
                    default:
                        if (c > 127) {
                            int cp = line.codePointAt(i);
                            b.append("&#x").append(Integer.toHexString(cp)).append(";");
                            i += Character.charCount(cp) - 1;
                        } else
                            b.append(c);
                        break;
                }
            }
        }
        return b.toString().trim();
    }

    public static class AttribPair {
        private String name;    // name (key) part of the key=value pair
        private String value;   // value part of the key=value pair

        public AttribPair(String name, String value) {
            // Both name and value are trimmed, so surrounding spaces never reach callers.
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
