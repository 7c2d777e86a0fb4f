package net.evsavo.tags;

import java.util.Map;

/**
 * The {@literal <wr:link>} tag enables you to create links in a document, or link between documents.
 * <ul type="disc">
 * <li>A "bookmark" is a link to another part of the document you are generating.</li>
 * <li>A "link" is a URL to another location like a web page.</li>
 * <li>A "drill-down" is a link to a document created by the {@literal <wr:drillDown>} tag.</li>
 * </ul>
 */
public class LinkTag extends BaseTag
{
    /** The attribute (select) specifies a URL link rather than a drill down or bookmark link. */
    public static final String LINK_HYPERLINK  = "link";
    /** The attribute (select) specifies a bookmark link rather than a URL link. */
    public static final String LINK_BOOKMARK  = "bookmark";
    /** The attribute (select) specifies a drill-down link rather than a URL link. */
    public static final String LINK_DRILLDOWN = "drill-down";

    /** Constructor when coming from toXml().
    * @param tag  The previous version of this tag. */
    LinkTag(LinkTag tag)
    {
        super(tag);
    }

    /**
    * Constructor.
    * @param attrs All three sets of attributes (original, properties, extras).
    * @param close If true then the tag is self-closing.
    * @param level The 'level' or depth of nesting of the field (based on nested For brackets) that are contained in the field.
    * @param notAsText True means we are supporting compliance attributes rather than text markup.
    */
    public LinkTag(Map attrs, boolean close, int level, boolean notAsText)  throws TagException
    {
        // The nesting level is passed straight to the base constructor.
        super(attrs, LINK, level);

        // compatibility with the old 'url' attribute.
        if (containsAttribute("url"))
        {
            // Unlike import, the old url value is copied to select unchanged, with no "!" prefix.
            // It overwrites any existing select.
            attributes.put("select", getAttribute("url"));
            // Removed so that only the select carries the link target.
            attributes.remove("url");
        }

        // This check runs after the url rewrite. A self-closing link is rejected with error 11
        // unless compliance attributes are used.
        if (close  &&  !notAsText)
            throw new TagException(TagException.SELF_CONTAINED, this);
    }

    /** Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     * @param scope the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag. */
    public LinkTag duplicate(int scope, int number)
    {
        // Scope and number are ignored. The copy comes entirely from the copy constructor.
        return new LinkTag(this);
    }

    public String tagNodeName() {    return "Link";    }

    /** This creates the tag text that represents this tag. This is then placed in the word document.
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException
    {
        // link passes false here, like forEach and if.
        return toTagText("<wr:link", LINK, false);
    }

    /**
     * This creates the short display text for this tag. This is visible in the Java app when editing tags.
     *
     * @param maxLen the maximum length the display text can be.
     * @return The display text for this tag.
     */
    public String toDisplay(int maxLen)
    {
        // Display pieces pair with the closing tag's ":link]".
        return toDisplay(maxLen, "[link:");
    }

    /** Get the XML type for this tag.
    * @return The integer type that represents this tag type. Note types are not sequential.
    */
    public int getXmlType()
    {
        return LINK;
    }

    /**
    * This gets a readable version of the tag element in case debugging is needed.
    */
    public String toString()
    {
        // Fixed text. It does not show the level or the select.
        return "<wr:link >";
    }

}
