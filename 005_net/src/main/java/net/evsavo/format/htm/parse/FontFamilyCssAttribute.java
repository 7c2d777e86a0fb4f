/*
 * Keeps a font-family value exactly as given, without parsing or validation, under the name
 * font-family.
 */
package net.evsavo.format.htm.parse;

class FontFamilyCssAttribute extends StyleAttribute {
    private String fontFamily;

    public FontFamilyCssAttribute(String fontFamily) {
        super("font-family");

        this.fontFamily = fontFamily;
    }

    public String getFontFamily() {
        return fontFamily;
    }
}
