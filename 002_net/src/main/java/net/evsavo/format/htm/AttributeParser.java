package net.evsavo.format.htm;

import java.util.ArrayList;

/**
 * Parse the attributes from a string.
 */
class AttributeParser {
    /**
     * Create a new attribute parser.
     *
     * @param s   The string containing attributes.
     * @param tag The tag to which these attributes are attached.
     * @throws HtmlParseException If the attributes are not the proper form.
     */
    public AttributeParser(String s, HtmlTag tag) throws HtmlParseException {
        // Null or blank input leaves the attribute list empty, and text stays null.
        if (s == null || s.trim().equals("")) {
            this.text = null;
            return;
        }

        this.text = s.trim();
        position = 0;
        // Each pass reads one NAME=VALUE pair. The increment then steps past the separator left
        // after the value, or past the end when the input is used up.
        while (position < text.length()) {
            // Java evaluates arguments left to right, so readName consumes the '=' before
            // readValue starts.
            Attribute2 a = Attribute2.create(readName(), readValue(), tag);
            // Unsupported names come back null and are dropped silently.
            if (a != null)
                attributes.add(a);

            position++;
        }
    }

    /**
     * Get the attribute with a given name.
     *
     * @param name The name to search for.
     * @return The attribute with the given name or null if none found.
     */
    public Attribute2 getAttribute(String name) {
        // Case-insensitive linear scan; if a name repeats, the first one parsed wins.
        for (int i = 0; i < attributes.size(); i++) {
            Attribute2 a = (Attribute2) attributes.get(i);
            if (a.getName().equalsIgnoreCase(name))
                return a;
        }

        return null;
    }

    /**
     * Read the name of an atribute.
     *
     * @return The name of an attribute.
     * @throws HtmlParseException Thrown if an invalid value for the attribute name was found.
     */
    private String readName() throws HtmlParseException {
        StringBuffer sb = new StringBuffer();
        char currentCharacter = text.charAt(position);
        // Stops only at '='. A bare name such as "checked" runs to the end, and advance throws; one
        // followed by another name is dropped.
        while (currentCharacter != '=') {
            if (currentCharacter == ' ' && sb.toString().trim().length() > 0 && text.substring(position).trim().charAt(0) != '=')
                sb.setLength(0);
            sb.append(currentCharacter);
            currentCharacter = advance();
        }

        // Steps past '='. If '=' is the last character, this throws, so "NAME=" with nothing after
        // is rejected.
        advance();
        String name = sb.toString().trim();
        if (name.equals(""))
            throw new HtmlParseException("An invalid attribute name was encountered. The name was empty.");
        return name;
    }

    /**
     * Read the value of an attribute. This assumes that the current position is just after the equal sign. Once complete,
     * the current position is just after the trailing quote mark.
     *
     * @return The value of the attribute.
     */
    private String readValue() throws HtmlParseException {
        char currentCharacter = text.charAt(position);
        int len = text.length();
        // Skips spaces after '='; running out of text here throws.
        while (currentCharacter == ' ')
            currentCharacter = advance();

        // A space ends an unquoted value; the matching quote ends a quoted one.
        int matcher = ' ';

        if (currentCharacter == '\'')
            matcher = '\'';
        else if (currentCharacter == '"')
            matcher = '"';

        currentCharacter = skipOpenQuote(currentCharacter, (char) matcher);
        StringBuffer sb = new StringBuffer();
        // A quoted value with no closing quote throws once advance runs off the end.
        while (currentCharacter != matcher) {
            sb.append(currentCharacter);
            // An unquoted value may end at the last character rather than at a space. For
            // "width=50", the loop stops on '0' at index 7 and the value is "50".
            if (matcher == ' ' && position == len - 1)
                break;
            currentCharacter = advance();
        }

        // Steps past the closing quote when more text follows. Otherwise it marks the input
        // consumed so the outer loop ends.
        if (position < len - 1)
            skipOpenQuote(currentCharacter, (char) matcher);
        else
            position = len;

        return sb.toString().trim();
    }

    /**
     * Skip an open quote in the text. (Move forward 1 character if the current character is an opening quote)
     *
     * @param character The current character.
     * @param closeTo   The closing character. Must be the same as the opening character.
     * @return The new current character.
     * @throws HtmlParseException Thrown if the skip would result in the position going past the end.
     */
    private char skipOpenQuote(char character, char closeTo) throws HtmlParseException {
        // Only a real quote is skipped; for an unquoted value the character comes back unchanged.
        if (closeTo == '\'' || closeTo == '"')
            character = advance();

        return character;
    }

    /**
     * Advance to the next character in the string.
     *
     * @return The next character.
     * @throws HtmlParseException Thrown if no more characters are available.
     */
    private char advance() throws HtmlParseException {
        // Never moves past the last character. Truncated input is rejected through this exception.
        int p = position + 1;
        int len = text.length();
        if (p >= len)
            throw new HtmlParseException("An invalid attribute was encountered. Attributes must be of form NAME=VALUE or NAME=\"VALUE\".");

        position = p;
        return text.charAt(position);
    }

    private final String text;
    private ArrayList attributes = new ArrayList();
    private int position;
}
