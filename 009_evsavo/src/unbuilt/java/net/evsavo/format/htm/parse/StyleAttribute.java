package net.evsavo.format.htm.parse;

/**
 * Parses the style attribute of an element tag, and sets the owner tag's styles
 * property based on the local style information parsed out.
 */
class StyleAttribute extends HtmlAttribute {

    public StyleAttribute(String value, HtmlElement2 owner) {
        super("style", value, owner);
        // The style string is parsed once, here, and its result is set as the owner's styles.
        owner.setStyles((new StyleParser(value)).getStyles());
    }
}
