/*
 * Turns the text between angle brackets into tag objects and holds the data that every tag shares.
 * CreateTag splits the text at its first space into a name and an attribute string. It then picks
 * a result by a fixed order of checks: comment or declaration, root, excluded tag, close tag, and
 * finally an open tag looked up by lowercase name. createOpenTag and createCloseTag hold the
 * name-to-class tables; they list the same names except br and img, which have no close tag. Each
 * instance parses its attribute string in the constructor, and its depth is recorded later through
 * setNestingLevel.
 */
package net.evsavo.format.htm.parse;

import java.util.ArrayList;

/**
 * Base of every parsed tag: its name, its attributes, the CSS properties of its style attribute and
 * its depth in the tree. The static CreateTag turns the inner text of one tag, such as
 * "td colspan=2" or "/td", into tag objects.
 */
abstract class HtmlTag extends HtmlElement {
    /**
     * Tags whose content is left out of the document. CreateTag maps them to HtmlExcludedOpenTag
     * and HtmlExcludedCloseTag. Entries are lowercase because isExcludedTag lowercases the name.
     */
    private static ArrayList excludedTagNames = new ArrayList();

    static {
        // The list is filled once when the class loads, and nothing in the class adds or removes
        // entries afterwards; there are seventeen names, and contains scans them in order.
        excludedTagNames.add("applet");
        excludedTagNames.add("button");
        excludedTagNames.add("fieldset");
        excludedTagNames.add("form");
        excludedTagNames.add("frameset");
        excludedTagNames.add("head");
        excludedTagNames.add("iframe");
        excludedTagNames.add("label");
        excludedTagNames.add("legend");
        excludedTagNames.add("object");
        excludedTagNames.add("optgroup");
        excludedTagNames.add("option");
        excludedTagNames.add("select");
        excludedTagNames.add("script");
        excludedTagNames.add("style");
        excludedTagNames.add("textarea");
        excludedTagNames.add("var");
    }

    private String tagName;
    private int nestingLevel;
    private CssAttributeCollection cssAttributes;
    private HtmlTagAttributeCollection attributes;

    /**
     * Returns a two-slot array. Slot 0 holds the tag, or null when the name is not recognized.
     * Slot 1 is non-null only for a self-closed container tag such as "b/" or "div /": it holds
     * the matching close tag, so the caller sees an open directly followed by a close. Tag names
     * compare case-insensitively.
     */
    public static HtmlTag[] CreateTag(String s) throws HtmlParseException {
        String tagName = s;
        String attributeString = null;
        // Set only when the text ends in a slash. It later decides whether slot 1 of the result
        // gets a close tag.
        boolean closedElement = false;

        // Only the first space splits the name from the attributes.
        int spacePosition = s.indexOf(' ');
        if (spacePosition != -1) {
            tagName = s.substring(0, spacePosition);
            // A space at the very end, as in "p ", leaves the attribute string null and the name
            // "p".
            if ((spacePosition + 1) < s.length()) {
                attributeString = s.substring(spacePosition + 1);
                // Tests the whole input, so "div /" qualifies: the attribute string "/" loses its
                // last character, becomes empty, and is then dropped by the length check.
                if (s.endsWith("/")) {
                    closedElement = true;
                    // Example: "img src=a.png /" leaves "src=a.png " with its trailing space still
                    // in place.
                    attributeString = attributeString.substring(0, attributeString.length() - 1);
                }
                // Text shorter than three characters or without '=' holds no name=value pair.
                if (attributeString.length() < 3 || attributeString.indexOf('=') == -1)
                    attributeString = null;
            }
        } else if (s.indexOf('/') > 0) {
            // "br/" gives the name "br"; a leading slash, as in "/p", stays in the name.
            closedElement = true;
            // Everything after the first slash is discarded, so "br/x" also gives the name "br".
            tagName = s.substring(0, s.indexOf('/'));
        }

        // Processing instructions, comments and declarations carry nothing for the document.
        if (tagName.startsWith("?") || tagName.startsWith("!"))
            return new HtmlTag[]{new HtmlCommentTag(tagName), null};
        // Checked before the exclusion and close-tag tests, so "ROOT" or "root" always yields
        // HtmlRootTag. Any attributes are not passed on, because HtmlRootTag takes none.
        if (tagName.equalsIgnoreCase("root"))
            return new HtmlTag[]{new HtmlRootTag(), null};
        // Exclusion is tested before the close-tag branch, so "/style" becomes an
        // HtmlExcludedCloseTag named "style" and never reaches createCloseTag.
        if (isExcludedTag(tagName.trim())) {
            if (tagName.startsWith("/"))
                return new HtmlTag[]{new HtmlExcludedCloseTag(tagName.substring(1).trim().toLowerCase()), null};
            return new HtmlTag[]{new HtmlExcludedOpenTag(tagName.trim().toLowerCase()), null};
        }
        // The slash is removed and the rest lowercased: "/TD" looks up "td", while an unlisted
        // name such as "/nav" gives null in slot 0.
        if (tagName.startsWith("/"))
            return new HtmlTag[]{createCloseTag(tagName.substring(1).toLowerCase()), null};

        // Only the name is lowercased; the attribute string keeps its case. For example, "FONT
        // COLOR=Red" gives the name "font" and the attributes "COLOR=Red".
        String name = tagName.toLowerCase();
        // Null for an unlisted name. The instanceof test below then fails, so an unknown tag
        // yields {null, null}.
        HtmlTag open = createOpenTag(name, attributeString);
        // A self-closed container gets its close tag at once; self-contained tags have none.
        HtmlTag close = (open instanceof HtmlOpenTag && closedElement) ? createCloseTag(name) : null;
        return new HtmlTag[]{open, close};
    }

    /**
     * The open (or self-contained) tag for a lowercase name, or null for a name with no tag class.
     */
    private static HtmlTag createOpenTag(String name, String attrs) {
        // A switch on a String compares with equals, so the name must already be lowercase. "s"
        // and "strike" share one class.
        switch (name) {
            case "html": return new HtmlDocRootOpenTag(attrs);
            case "a": return new HtmlAnchorOpenTag(attrs);
            case "abbr": return new HtmlAbbrOpenTag(attrs);
            case "acronym": return new HtmlAcronymOpenTag(attrs);
            case "address": return new HtmlAddressOpenTag(attrs);
            case "big": return new HtmlBigOpenTag(attrs);
            case "body": return new HtmlBodyOpenTag(attrs);
            case "b": return new HtmlBoldOpenTag(attrs);
            case "caption": return new HtmlCaptionOpenTag(attrs);
            case "cite": return new HtmlCiteOpenTag(attrs);
            case "code": return new HtmlCodeOpenTag(attrs);
            case "div": return new HtmlDivOpenTag(attrs);
            case "dd": return new HtmlDefnDescOpenTag(attrs);
            case "dfn": return new HtmlDefnOpenTag(attrs);
            case "dt": return new HtmlDefnTermOpenTag(attrs);
            case "em": return new HtmlEmphasisOpenTag(attrs);
            case "font": return new HtmlFontOpenTag(attrs);
            case "h1": return new HtmlH1OpenTag(attrs);
            case "h2": return new HtmlH2OpenTag(attrs);
            case "h3": return new HtmlH3OpenTag(attrs);
            case "h4": return new HtmlH4OpenTag(attrs);
            case "h5": return new HtmlH5OpenTag(attrs);
            case "h6": return new HtmlH6OpenTag(attrs);
            case "i": return new HtmlItalicOpenTag(attrs);
            case "kbd": return new HtmlKbdOpenTag(attrs);
            case "li": return new HtmlListItemOpenTag(attrs);
            case "ol": return new HtmlOrderedListOpenTag(attrs);
            case "p": return new HtmlParaOpenTag(attrs);
            case "pre": return new HtmlPreOpenTag(attrs);
            case "q": return new HtmlQuoteOpenTag(attrs);
            case "samp": return new HtmlSampOpenTag(attrs);
            case "small": return new HtmlSmallOpenTag(attrs);
            case "span": return new HtmlSpanOpenTag(attrs);
            case "s":
            case "strike": return new HtmlStrikeOpenTag(attrs);
            case "strong": return new HtmlStrongOpenTag(attrs);
            case "sub": return new HtmlSubscriptOpenTag(attrs);
            case "sup": return new HtmlSuperscriptOpenTag(attrs);
            case "table": return new HtmlTableOpenTag(attrs);
            case "tr": return new HtmlTableRowOpenTag(attrs);
            // A header cell is read as a plain cell; the close tags match by the name "td".
            case "td":
            case "th": return new HtmlTableCellOpenTag(attrs);
            case "u": return new HtmlUnderlineOpenTag(attrs);
            case "ul": return new HtmlUnorderedListOpenTag(attrs);
            // br and img are the only names here with no entry in createCloseTag.
            case "br": return new HtmlBreakTag(attrs);
            case "img": return new HtmlImageTag(attrs);
            default: return null;
        }
    }

    /**
     * The close tag for a lowercase name without its slash, or null for a name with no tag class.
     */
    private static HtmlTag createCloseTag(String name) {
        // Lists the names of createOpenTag except br and img, so "/br" or "/img" yields null.
        switch (name) {
            case "html": return new HtmlDocRootCloseTag();
            case "a": return new HtmlAnchorCloseTag();
            case "abbr": return new HtmlAbbrCloseTag();
            case "acronym": return new HtmlAcronymCloseTag();
            case "address": return new HtmlAddressCloseTag();
            case "big": return new HtmlBigCloseTag();
            case "body": return new HtmlBodyCloseTag();
            case "b": return new HtmlBoldCloseTag();
            case "caption": return new HtmlCaptionCloseTag();
            case "cite": return new HtmlCiteCloseTag();
            case "code": return new HtmlCodeCloseTag();
            case "div": return new HtmlDivCloseTag();
            case "dd": return new HtmlDefnDescCloseTag();
            case "dfn": return new HtmlDefnCloseTag();
            case "dt": return new HtmlDefnTermCloseTag();
            case "em": return new HtmlEmphasisCloseTag();
            case "font": return new HtmlFontCloseTag();
            case "h1": return new HtmlH1CloseTag();
            case "h2": return new HtmlH2CloseTag();
            case "h3": return new HtmlH3CloseTag();
            case "h4": return new HtmlH4CloseTag();
            case "h5": return new HtmlH5CloseTag();
            case "h6": return new HtmlH6CloseTag();
            case "i": return new HtmlItalicCloseTag();
            case "kbd": return new HtmlKbdCloseTag();
            case "li": return new HtmlListItemCloseTag();
            case "ol": return new HtmlOrderedListCloseTag();
            case "p": return new HtmlParaCloseTag();
            case "pre": return new HtmlPreCloseTag();
            case "q": return new HtmlQuoteCloseTag();
            case "samp": return new HtmlSampCloseTag();
            case "small": return new HtmlSmallCloseTag();
            case "span": return new HtmlSpanCloseTag();
            case "s":
            case "strike": return new HtmlStrikeCloseTag();
            case "strong": return new HtmlStrongCloseTag();
            case "sub": return new HtmlSubscriptCloseTag();
            case "sup": return new HtmlSuperscriptCloseTag();
            case "table": return new HtmlTableCloseTag();
            case "tr": return new HtmlTableRowCloseTag();
            case "td":
            case "th": return new HtmlTableCellCloseTag();
            case "u": return new HtmlUnderlineCloseTag();
            case "ul": return new HtmlUnorderedListCloseTag();
            default: return null;
        }
    }

    /**
     * s must not be null. It is compared, lowercased and minus one leading slash, against
     * excludedTagNames.
     */
    private static boolean isExcludedTag(String s) {
        // Only one leading slash is removed: "//form" tests "/form", which is not in the list.
        String t = s.startsWith("/") ? s.substring(1) : s;
        return excludedTagNames.contains(t.toLowerCase());
    }

    /**
     * attributes may be null. The CSS collection is made first, because a style attribute sets it
     * while the attribute collection is being parsed.
     */
    protected HtmlTag(String tagName, String attributes) {
        this.tagName = tagName;
        this.cssAttributes = new CssAttributeCollection();
        // Passing this lets attribute parsing reach back into the tag. CreateTag passes null
        // whenever it found no name=value text.
        this.attributes = new HtmlTagAttributeCollection(attributes, this);
    }

    public String getTagName() {
        return tagName;
    }

    public HtmlTagAttributeCollection getAttributes() {
        return attributes;
    }

    public HtmlTagAttribute getAttribute(String name) {
        return attributes.getAttribute(name);
    }

    public boolean hasAttribute(String name) {
        // True only when getAttribute returns a non-null attribute for that name.
        return attributes.getAttribute(name) != null;
    }

    public CssAttributeCollection getCssAttributes() {
        return cssAttributes;
    }

    /**
     * Replaces the collection that attribute parsing may already have filled, so style properties
     * parsed in the constructor are lost unless the new collection carries them.
     */
    public void setCssAttributes(CssAttributeCollection cssAttributes) {
        this.cssAttributes = cssAttributes;
    }

    /**
     * Depth in the tree: the root is -1, its children 0.
     */
    public int getNestingLevel() {
        return nestingLevel;
    }

    public void setNestingLevel(int nestingLevel) {
        this.nestingLevel = nestingLevel;
    }
}
