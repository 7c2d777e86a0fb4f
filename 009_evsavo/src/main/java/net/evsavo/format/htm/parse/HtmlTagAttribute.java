package net.evsavo.format.htm.parse;

import java.io.Serializable;

/**
 * Abstract class for all HTML tag attributes. In the below <td align='center">, align is the tag attribute.
 */
abstract class HtmlTagAttribute implements Serializable {
    private String name;
    private String value;
    private HtmlTag tag;

    /**
     * If you add a new tag attribute, you need to add it here. Note if it is not listed here,
     * it will not be returned, though no error is generated.
     *
     * @param name  The tag attribute name (e.g. "align" for <td align='center">).
     * @param value The value.
     * @param tag   The tag this is associated with.
     * @return The created tag attribute, or null if the name is not known.
     * @throws HtmlParseException If the attribute cannot be created.
     */
    public static HtmlTagAttribute CreateAttribute(String name, String value, HtmlTag tag) throws HtmlParseException {

        // Names compare ignoring case. The value is passed on unchanged and each subclass
        // interprets it. The tests are independent, so their order does not matter.
        if (name.equalsIgnoreCase("alt"))
            return new HtmlAltAttribute(value, tag);                            // <img alt=
        if (name.equalsIgnoreCase("align"))
            return new HtmlAlignAttribute(value, tag);                          // <td align=
        if (name.equalsIgnoreCase("border"))
            return new HtmlBorderAttribute(value, tag);                         // <table border=
        if (name.equalsIgnoreCase("bgcolor"))
            return new HtmlBgcolorAttribute(value, tag);                        // <table bgcolor=
        if (name.equalsIgnoreCase("class"))
            return new HtmlClassAttribute(value, tag);                          // <span class="Header2">
        if (name.equalsIgnoreCase("colspan"))
            return new HtmlColspanAttribute(value, tag);                        // <td colspan=
        if (name.equalsIgnoreCase("color"))
            return new HtmlColorAttribute(value, tag);                          // <font color=
        if (name.equalsIgnoreCase("face"))
            return new HtmlFaceAttribute(value, tag);                           // <font face=
        if (name.equalsIgnoreCase("href"))
            return new HtmlHrefAttribute(value, tag);                           // <a href=
        if (name.equalsIgnoreCase("rowspan"))
            return new HtmlRowspanAttribute(value, tag);                        // <td rowspan=
        if (name.equalsIgnoreCase("size"))
            return new HtmlSizeAttribute(value, tag);                           // <font size=
        if (name.equalsIgnoreCase("src"))
            return new HtmlSrcAttribute(value, tag);                            // <img src=
        if (name.equalsIgnoreCase("style"))
            return new HtmlStyleAttribute(value, tag);                          // <div style=
        if (name.equalsIgnoreCase("width"))
            return new HtmlWidthAttribute(value, tag);                          // <table width=

        // An unlisted name yields null rather than an exception, so callers must skip a null
        // result and unknown attributes are dropped quietly.
        return null;
    }

    /**
     * The attribute name (e.g. "align" for <td align='center">).
     *
     * @return The attribute name (e.g. "align" for <td align='center">).
     */
    public String getName() {
        return name;
    }

    /**
     * The attribute value. Derived classes may give it more structure.
     *
     * @return The attribute value.
     */
    public String getValue() {
        return value;
    }

    /**
     * The tag this is associated with.
     *
     * @return The tag this is associated with.
     */
    public HtmlTag getTag() {
        return tag;
    }

    protected HtmlTagAttribute(String name, String value, HtmlTag tag) {
        // Stored exactly as given, with no trimming or validation; a null tag is accepted.
        this.name = name;
        this.value = value;
        this.tag = tag;
    }
}
