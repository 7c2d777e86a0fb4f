package net.evsavo.tags;

import java.util.Map;

/**
 * A link tag, with its attributes.
 *
 */
public class LinkTag extends BaseTag {

    public static final String LINK_HYPERLINK = "link";
    public static final String LINK_BOOKMARK = "bookmark";
    public static final String LINK_DRILLDOWN = "drill-down";

    /**
     * This copy constructor is package-private and is reached through duplicate.
     */
    LinkTag(final LinkTag src) {
        super(src);
    }

    /**
     * Creates a LinkTag tag.
     * @param attributes    the tag props.
     * @param selfContained    true if this is ["/>"].
     * @param nestLevel        how deep we have forEach tags open at this point.
     * @param ignoreErrors    if true, don't throw an error for a self-contained tag.
     */
    public LinkTag(
            final Map attributes, final boolean selfContained, final int nestLevel, final boolean ignoreErrors)
            throws TagException {
        // This type value must match the one in getXmlType and toText.
        super(attributes, 10, nestLevel);

        // transform old parameter name into new
        if (containsAttribute("url")) {
            // The old "url" attribute is renamed to "select". If both are present, the url value
            // replaces any existing select value.
            this.attributes.put("select", getAttribute("url"));
            this.attributes.remove("url");
        }

        // A link needs an end tag, so the "/>" form is rejected unless errors are ignored.
        if (selfContained && !ignoreErrors)
            throw new TagException(11, this);
    }

    /**
     * Create a duplicate of this link tag.
     * @param copyProps    not used.
     * @param copyBody     not used.
     * @return a duplicate of this link tag.
     */
    @Override
    public LinkTag duplicate(int copyProps, int copyBody) {
        // The copy ignores copyProps and copyBody; it always uses the copy constructor.
        LinkTag nt = new LinkTag(this);
        return nt;
    }

    /**
     * The tag node part for toDisplay.
     * @return the name of this tag for toDisplay. This is not the actual text used.
     */
    @Override
    public String tagNodeName() {
        return "Link";
    }

    /**
     * Creates the text of this tag.
     * @param obfuscatePasswords    if true, passwords in the tag are obfuscated.
     * @return the text for the output xml file describing a link tag.
     */
    @Override
    public String toText(boolean obfuscatePasswords) throws TagException {
        return toTagText("<wr:link", 10, false, obfuscatePasswords);
    }

    /**
     * Returns the tag text for toDisplay.
     * @param type     how the tag is to be displayed.
     * @return the name of this tag for toDisplay. This is not the actual text used.
     */
    @Override
    public String toDisplay(int type) {
        return toDisplay(type, "[link:");
    }

    /**
     * Returns the type of the link tag, as an int.
     * @return The type of the link tag, as an int.
     */
    @Override
    public int getXmlType() {
        return 10;
    }

    /**
     * Debug information.
     * @return String for displaying debug information on this node.
     */
    @Override
    public String toString() {
        return "<wr:link >";
    }

}
