package net.evsavo.format.htm;

/** CSS styles have specific syntax and format. This class parses the text within a style property
 * to turn it into CssProperty objects. This class is used internally by the reader, not directly by
 * an application.
 */
class StyleParser {

    private AttributeList styles;
    private String text;
    private int pos;
    private boolean finished = false;

    public StyleParser(String rawText) throws HtmlParseException {
        this.styles = new AttributeList();
        this.text = rawText;
        // Null or blank text gives an empty style list.
        if (rawText == null || rawText.trim().length() < 1)
            return;

        this.pos = 0;

        // Reads "name: value;" pairs, so "width: 50%; color: red" gives up to two properties.
        while (this.pos < this.text.length()) {
            String name = this.readName();
            if (!finished) {
                String value = this.readValue();
                CssProperty cssProp = CssProperty.create(name, value);
                // A null result from CssProperty.create is skipped.
                if (cssProp != null) {
                    this.styles.addItem(cssProp);
                }                
                // Steps past the ';' that ended the value.
                this.pos++;
            }
            else {
                return;
            }            
        }        
    }

    public AttributeList getStyles() {
        return this.styles;
    }

    private String readName() {
        char c;
        StringBuffer nameBuf = new StringBuffer();
        c = text.charAt(this.pos);
        // Text after the last ';' with no ':' ends parsing.
        while (c != ':') { // we don't need to check/use seperator char ';'
            nameBuf.append(c);
            Character next = this.nextChar();
            if (this.finished)
                return null;
            c = next.charValue();
        }
        this.pos++; // for the expecting ':'
		// Parsing stops when no character follows the ':', so "a:" yields no
		// property.
		if (this.pos >= text.length()) {
			// we check it this way because returning null means the finished flag must be set
			this.finished = true;
			return null;
		}

		return nameBuf.toString().trim(); 
    }

    private String readValue() {
        char c;
        StringBuffer valueBuf = new StringBuffer();
        c = text.charAt(this.pos);
        while (c != ';') {
            valueBuf.append(c);
            // The last value may end without a ';'.
            if (this.pos == text.length() - 1)
                return valueBuf.toString().trim();
            this.pos++;
            c = text.charAt(this.pos);            
        }
        
        return valueBuf.toString().trim();
    }

    private Character nextChar() {        
        this.pos++;
        int len = this.text.length();
        if (this.pos >= len) {
            this.finished = true;
            return null;
        }
        
        return new Character(this.text.charAt(this.pos));
    }


}
