/*
 * Base type for parsed HTML tags; parseTag turns a tag string such as "p class=x" or "/p" into
 * element objects. Each element keeps its tag name, an AttributeParser built from its attribute
 * text, a StyleList and a nesting level. parseTag splits off the tag name at the first space and
 * detects a trailing '/' as self-closing. It then walks a long case-insensitive chain of names:
 * known container tags yield an opening element plus, when self-closed, a matching closing tag.
 * Names in the shared embeddedTagNames list map to NullElement or UnknownTag, and anything else
 * yields no element.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;

abstract class HtmlElement2 extends Node2 {
    /**
     * Nesting depth, 0 until a caller sets it through setLevel; nothing in this class reads it.
     */
    private int level;
    private String tagName;
    /**
     * Built in the constructor from the attribute text with this element as owner, so it is never
     * null after construction.
     */
    private AttributeParser attributes;
    /**
     * Never null: the constructor starts with an empty StyleList, and setStyles swaps a null
     * argument for a new empty one.
     */
    private StyleList styles;
    /**
     * Seventeen lower-case tag names, shared by all instances and filled once by the static block.
     * isEmbeddedTag lowercases its input before the lookup, so entries must stay lower case to
     * match.
     */
    private static ArrayList embeddedTagNames = new ArrayList();

    static {
        embeddedTagNames.add("applet");
        embeddedTagNames.add("button");
        embeddedTagNames.add("fieldset");
        embeddedTagNames.add("form");
        embeddedTagNames.add("frameset");
        embeddedTagNames.add("head");
        embeddedTagNames.add("iframe");
        embeddedTagNames.add("label");
        embeddedTagNames.add("legend");
        embeddedTagNames.add("object");
        embeddedTagNames.add("optgroup");
        embeddedTagNames.add("option");
        embeddedTagNames.add("select");
        embeddedTagNames.add("script");
        embeddedTagNames.add("style");
        embeddedTagNames.add("textarea");
        embeddedTagNames.add("var");
    }

    /**
     * Returns an array of exactly two slots. Slot 0 is the opening or standalone element; slot 1
     * is a closing tag, set only for a self-closed paired tag such as "b/" and otherwise null.
     * Slot 0 is null only for an unrecognised name. The first branch whose test passes wins, so
     * order in the chain matters wherever one prefix covers another.
     */
    public static HtmlElement2[] parseTag(String s) throws HtmlParseException {
        String tagName = s;
        String attributeString = null;
        boolean closedElement = false;

        // Only a space separates the tag name from the attributes: for "td colspan=2", tagName is
        // "td" and attributeString is "colspan=2". Other whitespace such as a tab stays inside
        // tagName.
        int spacePosition = s.indexOf(' ');
        if (spacePosition != -1) {
            tagName = s.substring(0, s.indexOf(' '));
            // A space as the last character, as in "p ", leaves attributeString null because
            // nothing follows it.
            if ((spacePosition + 1) < s.length()) {
                attributeString = s.substring(s.indexOf(' ') + 1);

                // A self-closing mark counts only at the very end of s. "img src=a.gif/" sets
                // closedElement and trims the attributes to "src=a.gif", while "br /" trims "/" to
                // "", which the length test below turns into null.
                if (s.endsWith("/")) {
                    closedElement = true;
                    attributeString = attributeString.substring(0, attributeString.length() - 1);

                    // Attribute text shorter than three characters or without '=' is discarded, so
                    // a bare flag like "nowrap" never reaches the AttributeParser; "a=b" is the
                    // shortest string kept.
                    if (attributeString.length() < 3 || attributeString.indexOf('=') == -1) {
                        attributeString = null;
                    }
                } else {
                    // The same discard rule applies to tags without a trailing '/', e.g. "td
                    // nowrap" gives a TdElement built from null attribute text.
                    if (attributeString.length() < 3 || attributeString.indexOf('=') == -1) {
                        attributeString = null;
                    }
                }
            }
        } else if (s.indexOf('/') > 0) {
            closedElement = true;
            tagName = s.substring(0, s.indexOf('/'));
        }

        // Processing instructions such as "?xml" become a FlagAttribute holding just the first
        // word; attributes and the self-closing flag are ignored.
        if (tagName.startsWith("?")) {
            return new HtmlElement2[]{new FlagAttribute(tagName), null};
        }
        else if (tagName.startsWith("!--")) {
            return new HtmlElement2[]{new GenericTag(tagName), null};
        }
        else if (tagName.startsWith("!")) {
            // Other '!' names, e.g. "!DOCTYPE", become a PlainAttribute holding only the name.
            return new HtmlElement2[]{new PlainAttribute(tagName), null};
        }
        else if (tagName.equalsIgnoreCase("root")) {
            // root takes no attribute text and never fills the closing slot.
            return new HtmlElement2[]{new RootElement(), null};
        }
        else if (tagName.equalsIgnoreCase("html")) {
            // html is the first paired tag: "html/" returns {HtmlElement(null), HtmlTag}, while
            // "html lang=en" returns the element built from "lang=en" with a null slot 1.
            HtmlElement2[] tags = new HtmlElement2[]{new HtmlElement(attributeString), null};

            if (closedElement) {
                tags[1] = new HtmlTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("a")) {
            // Each paired branch follows this shape: the opening class receives the attribute
            // string, and the closing class is created only when closedElement is true.
            HtmlElement2[] tags = new HtmlElement2[]{new AnchorTagWithValue(attributeString), null};

            if (closedElement) {
                tags[1] = new AnchorTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("abbr")) {
            // abbr uses AbbrElement and AbbrCloseTag, the same closing class the "/abbr" branch
            // below builds.
            HtmlElement2[] tags = new HtmlElement2[]{new AbbrElement(attributeString), null};

            if (closedElement) {
                tags[1] = new AbbrCloseTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("acronym")) {
            HtmlElement2[] tags = new HtmlElement2[]{new AcronymTagWithValue(attributeString), null};

            if (closedElement) {
                tags[1] = new AcronymTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("address")) {
            HtmlElement2[] tags = new HtmlElement2[]{new AddressTagWithValue(attributeString), null};

            if (closedElement) {
                tags[1] = new AddressTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("big")) {
            HtmlElement2[] tags = new HtmlElement2[]{new BigTagWithValue(attributeString), null};

            if (closedElement) {
                tags[1] = new BigTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("body")) {
            // Opening and closing class names differ per tag: body gives BodyElement here, and
            // BodyTag both here and in the "/body" branch below.
            HtmlElement2[] tags = new HtmlElement2[]{new BodyElement(attributeString), null};

            if (closedElement) {
                tags[1] = new BodyTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("b")) {
            // Names are compared whole, ignoring case, so "b" does not match "big" or "body",
            // which have their own branches.
            HtmlElement2[] tags = new HtmlElement2[]{new BoldElement(attributeString), null};

            if (closedElement) {
                tags[1] = new BoldTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("caption")) {
            HtmlElement2[] tags = new HtmlElement2[]{new CaptionElement(attributeString), null};

            if (closedElement) {
                tags[1] = new CaptionTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("cite")) {
            HtmlElement2[] tags = new HtmlElement2[]{new CiteElement(attributeString), null};

            if (closedElement) {
                tags[1] = new CiteTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("code")) {
            HtmlElement2[] tags = new HtmlElement2[]{new CodeElement(attributeString), null};

            if (closedElement) {
                tags[1] = new CodeTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("div")) {
            HtmlElement2[] tags = new HtmlElement2[]{new DivElement(attributeString), null};

            if (closedElement) {
                tags[1] = new DivTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("dd")) {
            HtmlElement2[] tags = new HtmlElement2[]{new DdElement(attributeString), null};

            if (closedElement) {
                tags[1] = new DdTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("dfn")) {
            HtmlElement2[] tags = new HtmlElement2[]{new DfnElement(attributeString), null};

            if (closedElement) {
                tags[1] = new DfnTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("dt")) {
            HtmlElement2[] tags = new HtmlElement2[]{new DtElement(attributeString), null};

            if (closedElement) {
                tags[1] = new DtTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("em")) {
            HtmlElement2[] tags = new HtmlElement2[]{new EmElement(attributeString), null};

            if (closedElement) {
                tags[1] = new EmTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("font")) {
            HtmlElement2[] tags = new HtmlElement2[]{new FontElement(attributeString), null};

            if (closedElement) {
                tags[1] = new FontTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("h1")) {
            // Each heading level from h1 to h6 has its own element and closing classes; there is
            // no shared heading branch.
            HtmlElement2[] tags = new HtmlElement2[]{new H1Element(attributeString), null};

            if (closedElement) {
                tags[1] = new H1Tag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("h2")) {
            HtmlElement2[] tags = new HtmlElement2[]{new H2Element(attributeString), null};

            if (closedElement) {
                tags[1] = new H2Tag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("h3")) {
            HtmlElement2[] tags = new HtmlElement2[]{new H3Element(attributeString), null};

            if (closedElement) {
                tags[1] = new H3Tag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("h4")) {
            HtmlElement2[] tags = new HtmlElement2[]{new H4Element(attributeString), null};

            if (closedElement) {
                tags[1] = new H4Tag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("h5")) {
            HtmlElement2[] tags = new HtmlElement2[]{new H5Element(attributeString), null};

            if (closedElement) {
                tags[1] = new H5Tag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("h6")) {
            HtmlElement2[] tags = new HtmlElement2[]{new H6Element(attributeString), null};

            if (closedElement) {
                tags[1] = new H6Tag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("i")) {
            HtmlElement2[] tags = new HtmlElement2[]{new ItalicElement(attributeString), null};

            if (closedElement) {
                tags[1] = new ItalicTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("kbd")) {
            HtmlElement2[] tags = new HtmlElement2[]{new KbdElement(attributeString), null};

            if (closedElement) {
                tags[1] = new KbdTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("li")) {
            // For lists, li gives ListItemElement, ol gives OlElement, and ul further down gives
            // ListElement with ListTag.
            HtmlElement2[] tags = new HtmlElement2[]{new ListItemElement(attributeString), null};

            if (closedElement) {
                tags[1] = new ListItemTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("ol")) {
            HtmlElement2[] tags = new HtmlElement2[]{new OlElement(attributeString), null};

            if (closedElement) {
                tags[1] = new OlTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("p")) {
            HtmlElement2[] tags = new HtmlElement2[]{new ParagraphElement(attributeString), null};

            if (closedElement) {
                tags[1] = new ParagraphTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("pre")) {
            HtmlElement2[] tags = new HtmlElement2[]{new PreElement(attributeString), null};

            if (closedElement) {
                tags[1] = new PreTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("q")) {
            HtmlElement2[] tags = new HtmlElement2[]{new QuoteElement(attributeString), null};

            if (closedElement) {
                tags[1] = new QuoteTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("samp")) {
            HtmlElement2[] tags = new HtmlElement2[]{new SampElement(attributeString), null};

            if (closedElement) {
                tags[1] = new SampTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("small")) {
            HtmlElement2[] tags = new HtmlElement2[]{new SmallElement(attributeString), null};

            if (closedElement) {
                tags[1] = new SmallTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("span")) {
            HtmlElement2[] tags = new HtmlElement2[]{new SpanElement(attributeString), null};

            if (closedElement) {
                tags[1] = new SpanTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("strike") || tagName.equalsIgnoreCase("s")) {
            HtmlElement2[] tags = new HtmlElement2[]{new StrikeElement(attributeString), null};

            if (closedElement) {
                tags[1] = new StrikeTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("strong")) {
            HtmlElement2[] tags = new HtmlElement2[]{new StrongElement(attributeString), null};

            if (closedElement) {
                tags[1] = new StrongTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("sub")) {
            HtmlElement2[] tags = new HtmlElement2[]{new SubElement(attributeString), null};

            if (closedElement) {
                tags[1] = new SubTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("sup")) {
            HtmlElement2[] tags = new HtmlElement2[]{new SupElement(attributeString), null};

            if (closedElement) {
                tags[1] = new SupTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("td")) {
            HtmlElement2[] tags = new HtmlElement2[]{new TdElement(attributeString), null};

            if (closedElement) {
                tags[1] = new TdTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("th")) {
            HtmlElement2[] tags = new HtmlElement2[]{new ThElement(attributeString), null};

            if (closedElement) {
                tags[1] = new ThTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("tr")) {
            HtmlElement2[] tags = new HtmlElement2[]{new TrElement(attributeString), null};

            if (closedElement) {
                tags[1] = new TrTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("table")) {
            HtmlElement2[] tags = new HtmlElement2[]{new TableElement(attributeString), null};

            if (closedElement) {
                tags[1] = new TableTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("tt")) {
            HtmlElement2[] tags = new HtmlElement2[]{new TeletypeElement(attributeString), null};

            if (closedElement) {
                tags[1] = new TeletypeTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("u")) {
            HtmlElement2[] tags = new HtmlElement2[]{new UnderlineElement(attributeString), null};

            if (closedElement) {
                tags[1] = new UnderlineTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("ul")) {
            HtmlElement2[] tags = new HtmlElement2[]{new ListElement(attributeString), null};

            if (closedElement) {
                tags[1] = new ListTag();
            }
            return tags;
        }
        else if (tagName.equalsIgnoreCase("br")) {
            return new HtmlElement2[]{new BreakTag(attributeString), null};
        }
        else if (tagName.equalsIgnoreCase("img")) {
            return new HtmlElement2[]{new ImgTag(attributeString), null};
        }
        else if (tagName.equalsIgnoreCase("/html")) {
            return new HtmlElement2[]{new HtmlTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/a")) {
            return new HtmlElement2[]{new AnchorTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/abbr")) {
            return new HtmlElement2[]{new AbbrCloseTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/acronym")) {
            return new HtmlElement2[]{new AcronymTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/address")) {
            return new HtmlElement2[]{new AddressTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/big")) {
            return new HtmlElement2[]{new BigTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/body")) {
            return new HtmlElement2[]{new BodyTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/b")) {
            return new HtmlElement2[]{new BoldTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/caption")) {
            return new HtmlElement2[]{new CaptionTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/cite")) {
            return new HtmlElement2[]{new CiteTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/code")) {
            return new HtmlElement2[]{new CodeTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/div")) {
            return new HtmlElement2[]{new DivTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/dd")) {
            return new HtmlElement2[]{new DdTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/dfn")) {
            return new HtmlElement2[]{new DfnTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/dt")) {
            return new HtmlElement2[]{new DtTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/em")) {
            return new HtmlElement2[]{new EmTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/font")) {
            return new HtmlElement2[]{new FontTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/h1")) {
            return new HtmlElement2[]{new H1Tag(), null};
        }
        else if (tagName.equalsIgnoreCase("/h2")) {
            return new HtmlElement2[]{new H2Tag(), null};
        }
        else if (tagName.equalsIgnoreCase("/h3")) {
            return new HtmlElement2[]{new H3Tag(), null};
        }
        else if (tagName.equalsIgnoreCase("/h4")) {
            return new HtmlElement2[]{new H4Tag(), null};
        }
        else if (tagName.equalsIgnoreCase("/h5")) {
            return new HtmlElement2[]{new H5Tag(), null};
        }
        else if (tagName.equalsIgnoreCase("/h6")) {
            return new HtmlElement2[]{new H6Tag(), null};
        }
        else if (tagName.equalsIgnoreCase("/i")) {
            return new HtmlElement2[]{new ItalicTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/kbd")) {
            return new HtmlElement2[]{new KbdTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/li")) {
            return new HtmlElement2[]{new ListItemTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/ol")) {
            return new HtmlElement2[]{new OlTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/p")) {
            return new HtmlElement2[]{new ParagraphTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/pre")) {
            return new HtmlElement2[]{new PreTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/q")) {
            return new HtmlElement2[]{new QuoteTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/samp")) {
            return new HtmlElement2[]{new SampTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/small")) {
            return new HtmlElement2[]{new SmallTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/span")) {
            return new HtmlElement2[]{new SpanTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/strike") || tagName.equalsIgnoreCase("/s")) {
            return new HtmlElement2[]{new StrikeTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/strong")) {
            return new HtmlElement2[]{new StrongTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/sub")) {
            return new HtmlElement2[]{new SubTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/sup")) {
            return new HtmlElement2[]{new SupTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/th")) {
            return new HtmlElement2[]{new ThTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/td")) {
            return new HtmlElement2[]{new TdTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/tr")) {
            return new HtmlElement2[]{new TrTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/table")) {
            return new HtmlElement2[]{new TableTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/tt")) {
            return new HtmlElement2[]{new TeletypeTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/u")) {
            return new HtmlElement2[]{new UnderlineTag(), null};
        }
        else if (tagName.equalsIgnoreCase("/ul")) {
            return new HtmlElement2[]{new ListTag(), null};
        }
        else if (isEmbeddedTag(tagName.trim())) {
            if (tagName.startsWith("/")) {
                // A closing embedded name becomes an UnknownTag with the '/' removed and the name
                // lower-cased, e.g. "/Script" gives "script".
                return new HtmlElement2[]{new UnknownTag(tagName.substring(1).trim().toLowerCase()), null};
            }
            else {
                // An opening embedded name becomes a NullElement with the lower-cased name.
                // closedElement and attributes are ignored, so "select/" yields no closing slot.
                return new HtmlElement2[]{new NullElement(tagName.trim().toLowerCase()), null};
            }
        }
        else {
            // Unknown names give two null slots rather than throwing, so callers must check slot 0
            // for null.
            return new HtmlElement2[]{null, null};
        }
    }

    /**
     * Returns the name the subclass passed to the constructor, such as "abbr", not the text that
     * parseTag read.
     */
    public String getTagName() {
        return this.tagName;
    }

    /**
     * Strips one leading '/', lowercases the rest and checks the list. "/SELECT" becomes "select"
     * and matches, while "//select" keeps one '/' and does not.
     */
    private static boolean isEmbeddedTag(String s) {
        // substring(0) gives the same characters, so t equals s when there is no leading '/'.
        String t = s.substring(0);
        if (s.startsWith("/")) {
            t = s.substring(1);
        }
        t = t.toLowerCase();

        // contains uses equals, so surrounding whitespace would prevent a match; parseTag trims
        // the name before calling.
        return embeddedTagNames.contains(t);
    }

    /**
     * Every subclass passes its tag name and raw attribute text. Attribute parsing happens here,
     * before the subclass constructor body runs, with this element as owner.
     */
    protected HtmlElement2(String tagName, String attributeText) {
        super();
        this.tagName = tagName;
        this.attributes = new AttributeParser(attributeText, this);
        // styles has no initializer, so this always creates a fresh empty list for each new
        // element.
        if (this.styles == null) {
            this.styles = new StyleList();
        }
    }

    public AttributeParser getAttributes() {
        return this.attributes;
    }

    /**
     * Delegates to AttributeParser.getAttribute, so name matching, including case, follows
     * AttributeParser.
     */
    public boolean hasAttribute(String name) {
        if (this.attributes == null) {
            return false;
        }
        else {
            return this.attributes.getAttribute(name) != null;
        }
    }

    /**
     * Same lookup as hasAttribute, but returns the HtmlAttribute itself, or null when absent.
     */
    public HtmlAttribute getAttribute(String name) {
        if (this.attributes == null) {
            return null;
        }
        else {
            return this.attributes.getAttribute(name);
        }
    }

    public StyleList getStyles() {
        return this.styles;
    }

    /**
     * A null argument resets to an empty list, keeping getStyles free of null. A non-null list is
     * stored by reference, so later changes to it show here.
     */
    public void setStyles(StyleList list) {
        if (list == null) {
            this.styles = new StyleList();
        }
        else {
            this.styles = list;
        }
    }

    public int getLevel() {
        return level;
    }

    /**
     * There is no range check: any int, including a negative one, is stored.
     */
    public void setLevel(int level) {
        this.level = level;
    }

}
