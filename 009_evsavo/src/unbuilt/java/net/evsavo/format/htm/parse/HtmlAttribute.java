/*
 * Base class for parsed HTML attributes, storing a name, a value and the owning element. Its
 * static factory maps an attribute name, in any letter case, to the subclass that handles it.
 * Subclasses call the protected constructor, and the getters return the stored fields.
 */
package net.evsavo.format.htm.parse;

import java.io.Serializable;

abstract class HtmlAttribute implements Serializable {
    private HtmlElement2 owner;
    private String name;
    private String value;

    /**
     * Matches name against fifteen known names ignoring case, so "BGCOLOR" and "bgcolor" both give
     * BgColorAttribute, and "size" maps to SizeAttribute2. Any other name returns null, which
     * callers must treat as an unsupported attribute. A null name throws NullPointerException at
     * the first comparison. Each subclass receives the value and parent; the name it stores is
     * whatever it passes up to the protected constructor.
     */
    public static HtmlAttribute createAttribute(String name, String value, HtmlElement2 parent) throws HtmlParseException {
        if (name.equalsIgnoreCase("alt")) {
            return new AltAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("align")) {
            return new AlignAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("border")) {
            return new BorderAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("bgcolor")) {
            return new BgColorAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("class")) {
            return new ClassAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("colspan")) {
            return new ColspanAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("color")) {
            return new ColorAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("face")) {
            return new FaceAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("href")) {
            return new HrefAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("rowspan")) {
            return new RowspanAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("size")) {
            return new SizeAttribute2(value, parent);
        }
        else if (name.equalsIgnoreCase("src")) {
            return new SrcAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("style")) {
            return new StyleAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("width")) {
            return new WidthAttribute(value, parent);
        }
        else if (name.equalsIgnoreCase("height")) {
            return new HeightAttribute(value, parent);
        }
        else {
            return null;
        }
    }

    /**
     * Only subclasses can construct; owner is the element handed in as parent by createAttribute.
     */
    protected HtmlAttribute(String name, String value, HtmlElement2 owner) {
        super();
        this.name = name;
        this.value = value;
        this.owner = owner;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }

    public HtmlElement2 getOwner() {
        return this.owner;
    }


}
