/*
 * Parses the value as an int. A non-number, null (Integer.parseInt throws NumberFormatException)
 * or any value below 1 becomes 1. For example, "0" and "abc" give 1 and "3" stays 3. setValue does
 * not clamp.
 */
package net.evsavo.format.htm.parse;

class IntegerAttribute extends Attribute {
    private int value;

    protected IntegerAttribute(String name, String value, HtmlTag2 tag) {
        super(name, value, tag);

        try {
            this.value = Integer.parseInt(value);
        }
        catch (NumberFormatException ex) {
            this.value = 1;
        }

        if (this.value < 1)
            this.value = 1;
    }

    public int getValue() {
        return value;
    }

    public void setValue(int newval) {
        value = newval;
    }

}
