package net.evsavo.format.htm.parse;

/**
 * Style attribute whose CSS declarations become separate attributes of the tag; the tag must not
 * be null.
 */
class StyleAttribute extends Attribute {

    public StyleAttribute(String value, HtmlTag2 tag) {
        super("style", value, tag);
        StyleParser decBlock=new StyleParser(value);

        // the parsed declarations are handed over to the owning tag
        tag.addAttributes(decBlock.getAttributes());
    }
}
