package net.evsavo.util;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Class for iterating the attributes of an XML tag in an XHTML input stream.
 */
public class AttributeIterator implements Iterator
{
    /** contents to process. **/
    private String  input;
    /** current position for processing. **/
    private int     position = 0;
    /** the current element. **/
    private AttribPair  current  = null;

    /**
     * Create an iterator for the attributes part of an XML tag.
     * @param str The attributes part of the tag.
     * @throws UnsupportedEncodingException if a syntax error or unknown special character is encountered.
     */
    public AttributeIterator (String str) throws UnsupportedEncodingException
    {
        // Trimming means only leading whitespace before each attribute has to be skipped, and
        // trailing blanks never produce an extra attribute.
        this.input = str.trim();
        advance ();
    }

    /**
     * Advance the iterator and create the current value. current is null if there is none.
     */
    private void advance () throws UnsupportedEncodingException
    {
        // This stays null when the input is used up or a syntax error is thrown, so hasNext then
        // reports false.
        this.current = null;

        int i;
        // A scan below that runs off the end (for example "name" with no '=') throws
        // IndexOutOfBoundsException, which is turned into a syntax error below.
        try
        {
            // skip white space
            for (i = position; i < input.length() && Character.isWhitespace(input.charAt(i)); ++i)
                ;
            // Only whitespace is left, so there are no more attributes.
            if (i >= input.length())
                return;

            // the name
            for (; !Character.isWhitespace(input.charAt(i)) && input.charAt(i) != '='; ++i)
                    ;
            // The name starts at position, not at i, so it includes the skipped whitespace.
            // AttribPair trims it.
            String name = input.substring(this.position, i);
            for (; Character.isWhitespace(input.charAt(i)); ++i)
                    ;
            // Every attribute needs '=' and a value. A bare name such as "checked" is rejected.
            if (input.charAt(i) != '=')
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(i));
            // the value
            ++i;
            for (; Character.isWhitespace(input.charAt(i)); ++i)
                    ;
            char quote = input.charAt(i);
            // Values must be quoted. The value ends at the next matching quote, so the other quote
            // kind may appear inside: a="it's" gives it's.
            if (quote != '\'' && quote != '"')
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(i));
            int j = input.indexOf(quote, i + 1);
            if (j == -1)
                throw new UnsupportedEncodingException("unknown entity: " + input.substring(i));
            this.current = new AttribPair(name, decodeEntities(input.substring(i + 1, j)));
            // Step past the closing quote so the next call starts scanning there.
            this.position = j + 1;
        }
        catch (IndexOutOfBoundsException e)
        {
            throw new UnsupportedEncodingException("unknown entity: " + input.substring(position));
        }
    }

    /**
     * true if the iterator has more elements.
     */
    @Override
    public boolean hasNext ()
    {
        return this.current != null;
    }

    /**
     * Returns the next element in the iteration.  The element is an AttribPair.
     */
    @Override
    public Object next () throws NoSuchElementException
    {
        if (current == null)
            throw new NoSuchElementException();

        // next() reads one pair ahead. A malformed following attribute makes this call throw
        // NoSuchElementException, and this pair is not returned.
        AttribPair result = this.current;
        try
        {
            advance();
        }
        catch (UnsupportedEncodingException e)
        {
            throw new NoSuchElementException(e.getMessage());
        }
        return result;
    }

    /**
     * Not supported, always throws.
     */
    @Override
    public void remove () throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException("XmlParser does not support remove");
    }

    /**
     * Converts the embedded entities (&lt; &gt; &amp; &apos; &quot; and numeric entities) to the
     * special characters. Unknown named entities are kept as they are.
     * @param str String that may contain XML entities in it.
     * @return The modified string, trimmed (prior string is not modified).
     * @throws UnsupportedEncodingException if an entity is not terminated by a ';'.
     */
    static public String decodeEntities (String str) throws UnsupportedEncodingException
    {
        StringBuffer result = new StringBuffer();

        for (int i = 0; i < str.length(); ++i)
        {
            if (str.charAt(i) != '&')
            {
                result.append(str.charAt(i));
                continue;
            }
            // An entity runs to the first ';' after the '&'. An unknown name is copied unchanged,
            // so "a & b;" keeps "& b;".
            int j = str.indexOf(';', i);
            if (j == -1)
                throw new UnsupportedEncodingException("unknown entity: " + str.substring(i));
            String entity = str.substring(i, j + 1);
            // Resume after the ';'. The loop increment moves past it.
            i = j;
            if (entity.equals("&lt;"))
                result.append('<');
            else if (entity.equals("&gt;"))
                result.append('>');
            else if (entity.equals("&amp;"))
                result.append('&');
            else if (entity.equals("&apos;"))
                result.append('\'');
            else if (entity.equals("&quot;"))
                result.append('"');
            else if (entity.startsWith("&#x"))
            {
                try
                {
                    // "&#x41;" gives 'A'. A value that is no code point keeps only its low 16
                    // bits, and an unparsable number drops the entity silently.
                    int v = Integer.parseInt(entity.substring(3, entity.length() - 1), 16);
                    if (Character.isValidCodePoint(v))
                        result.appendCodePoint(v);
                    else
                        result.append((char)v);
                }
                catch (NumberFormatException e)
                {
                    // ignore
                }
            }
            else if (entity.startsWith("&#"))
            {
                try
                {
                    // "&#65;" gives 'A'. Same truncation and silent drop as the hex case.
                    int v = Integer.parseInt(entity.substring(2, entity.length() - 1), 10);
                    if (Character.isValidCodePoint(v))
                        result.appendCodePoint(v);
                    else
                        result.append((char)v);
                }
                catch (NumberFormatException e)
                {
                    // ignore
                }
            }
            else
                result.append(entity);
        }
        // Leading and trailing spaces are lost, even ones decoded from an entity such as "&#32;".
        return result.toString().trim();
    }

    /**
     * The following characters are converted to entities:
     * &lt; &gt; &amp; &apos; &quot;
     * Tab, line feed and carriage return are escaped as hex values, as are all characters above 0x7F.
     * 
     * Converts special (non us-ascii) and the embedded special characters to entities.
     * @param value String that may contain special characters in it.
     * @param xmlOnly True - each run of whitespace is replaced by a single space,
     * False - whitespace characters other than the space are encoded as entities.
     * @return The modified string, trimmed (prior string is not modified).
     */
    static public String encodeEntities (String value, boolean xmlOnly)
    {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < value.length(); ++i)
        {
            char c = value.charAt(i);
            // With xmlOnly, a run of any whitespace (including \t, \n and \r) becomes one space,
            // so the tab, newline and return cases below are only reached when xmlOnly is false.
            if (xmlOnly && Character.isWhitespace(c))
            {
                result.append(' ');
                for (; i < value.length() && Character.isWhitespace(value.charAt(i)); ++i)
                    ;
                // Step back onto the last whitespace character, since the outer loop increments i
                // again.
                --i;
                continue;
            }
            switch (c)
            {
                case '<' :
                    result.append("&lt;");
                    break;
                case '>' :
                    result.append("&gt;");
                    break;
                case '&' :
                    result.append("&amp;");
                    break;
                case '\'' :
                    result.append("&apos;");
                    break;
                case '\"' :
                    result.append("&quot;");
                    break;
                case '\t' :
                    result.append("&#x09;");
                    break;
                case '\n' :
                    result.append("&#x0A;");
                    break;
                case '\r' :
                    result.append("&#x0D;");
                    break;
                default :
                    // Above 127, the hex value is lowercase and unpadded: 0xE9 gives "&#xe9;". A
                    // surrogate pair becomes one entity of its code point.
                    if (c <= 127)
                        result.append(c);
                    else
                    {
                        int cp = value.codePointAt(i);
                        result.append("&#x").append(Integer.toHexString(cp)).append(";");
                        i += Character.charCount(cp) - 1;
                    }
                    break;
            }
        }
        return result.toString().trim();
    }

    /** Name and value of an attribute. **/
    static public class AttribPair
    {
        private String name;
        private String value;

        public AttribPair (String name, String value)
        {
            // Both parts are trimmed, so a null name or value throws here.
            this.name = name.trim();
            this.value = value.trim();
        }

        public String getName ()
        {
            return name;
        }

        public String getValue ()
        {
            return value;
        }
    };
};
