/*
 * Wraps a font-family value under the font-family property name, stored exactly as given with no
 * trimming or checks.
 */
package net.evsavo.format.htm.parse;

class FontFamilyStyle extends CssProperty {
    private String fontFamily;

    public FontFamilyStyle(String fontFamily) {
        super(CssProperties.FONT_FAMILY);
        this.fontFamily = fontFamily;
    }

    public String getFontFamily() {
        return this.fontFamily;
    }
}
