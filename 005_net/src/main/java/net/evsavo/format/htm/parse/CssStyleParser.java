/*
 * Splits an inline style string of name:value pairs, separated by semicolons, into StyleAttribute
 * objects, and does all of it in the constructor. readName, readValue and nextChar share the
 * position cursor and the done flag, and the for loop's increment steps past each ';'. Pairs that
 * StyleAttribute.create rejects, by returning null or throwing, are skipped.
 */
package net.evsavo.format.htm.parse;

class CssStyleParser {
    private CssAttributeCollection attributes;
    private String style;
    private int position;
    private boolean done = false;

    public CssStyleParser(String style) {
        attributes = new CssAttributeCollection();


        this.style = style;

        // A null or blank style leaves the collection empty.
        if (style != null && style.trim().length() >= 1) {
            for (position = 0; position < style.length(); position++) {
                String name = readName();
                if (done)  // no complete name:value pair left
                    return;
                String value = readValue();

                try {
                    StyleAttribute attr = StyleAttribute.create(name, value);
                    if (attr != null)
                        attributes.add(attr);
                } catch (HtmlParseException ex) {
                    // swallow the exception
                }
            }
        }
    }

    public CssAttributeCollection getAttributes() {
        return attributes;
    }

    private String readName() {
        StringBuffer buf = new StringBuffer();

        char c = style.charAt(position);

        // Each step goes through nextChar, which sets done when the text runs out before a ':'. A
        // trailing name with no colon therefore ends all parsing.
        while (c != ':') {
            buf.append(c);

            Character next = nextChar();
            if (next != null)
                c = next.charValue();
            if (done)
                return null;
        }

        position++; // move past :

        // Parsing stops when the ':' is the last character.
        if (position >= style.length()) {
            done = true;
            return null;
        }

        return buf.toString().trim();
    }

    private String readValue() {
        StringBuffer buf = new StringBuffer();

        char c = style.charAt(position);
        while (c != ';') {
            buf.append(c);

            // For "color: red" the last character ends the value, so "red" is returned with
            // position on the last index, and the loop's increment then exits.
            if (position == style.length() - 1)
                return buf.toString().trim();
            position++;

            c = style.charAt(position);
        }

        return buf.toString().trim();
    }

    private Character nextChar() {
        position++;

        int length = style.length();

        if (position >= length) {
            done = true;
            return null;
        }

        return new Character(style.charAt(position));
    }
}
