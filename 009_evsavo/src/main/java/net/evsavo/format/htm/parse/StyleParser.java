/*
 * Splits an inline declaration string such as "color: red; width: 50%" into name/value pairs, all
 * inside the constructor. Each pair goes to CssProperty.create, and the results are collected in a
 * StyleList. The fields position, text and done form a shared cursor. readName moves it to the
 * next ':' through advance, readValue moves it on to the next ';' or the end, and the constructor
 * loop steps over that ';'. A pair whose create call throws or returns null is skipped, and
 * parsing goes on with the rest.
 */
package net.evsavo.format.htm.parse;

class StyleParser {
    private int position;
    private String text;
    private StyleList styles;
    private boolean done = false;

    public StyleParser(String styleText) {
        super();
        this.styles = new StyleList();
        text = styleText;

        if (styleText == null || styleText.trim().length() < 1) {
            return;
        }

        position = 0;

        while (position < styleText.length()) {
            String name = readName();
            if (done) {
                return;
            }
            String value = readValue();

            try {
                CssProperty prop = CssProperty.create(name, value);

                if (prop != null) {
                    this.styles.add(prop);
                }
            }
            catch (HtmlParseException ex) {
                // ignore this one but continue parsing
            }

            // Skips the ';' that readValue left under the cursor; for "a:b;c:d" position goes from
            // 3 to 4, landing on 'c'. When the value ran to the end, this pushes position to the
            // length and ends the loop.
            position++;
        }

    }

    public StyleList getStyles() {
        return this.styles;
    }

    /**
     * Reads up to ':'. If no ':' remains, done is set, the outer loop ends and the trailing text
     * is dropped, as is a ':' at the very end, as in "a:".
     */
    private String readName() {
        StringBuffer buff = new StringBuffer();
        char ch = text.charAt(position);

        while (ch != ':') {
            buff.append(ch);
            Character c = this.advance();
            if (c != null) {
                ch = c.charValue();
            }
            if (done) {
                return null;
            }
        }

        position++;
        if (position >= text.length()) {
            done = true;
            return null;
        }

        return buff.toString().trim();
    }

    /**
     * Starts at the first character after ':' and stops at ';' without consuming it. At the end of
     * text it returns what it has, so for "a:b" it yields "b" with position on 'b'.
     */
    private String readValue() {
        StringBuffer buff = new StringBuffer();

        char ch = text.charAt(position);

        while (ch != ';') {
            buff.append(ch);

            if (position == text.length() - 1) {
                return buff.toString().trim();
            }

            position++;
            ch = text.charAt(position);
        }

        return buff.toString().trim();

    }

    /**
     * Moves the cursor one step and returns the new character, or returns null and sets done once
     * position passes the last index.
     */
    private Character advance() {
        position++;
        int len = this.text.length();
        if (position >= len) {
            done = true;
            return null;
        }
        else {
            return new Character(this.text.charAt(position));
        }
    }

}
