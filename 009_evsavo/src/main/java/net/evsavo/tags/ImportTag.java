package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.Diagnostics;
import net.evsavo.env.image.ImageHandler;

/**
 * The {@literal <wr:import>} tag allows you to import a new document into an existing one.
 */
public class ImportTag extends BaseTag {
    /**
     * The attribute name for whether this is being used as in 'inline' mode.
     */
    public static final String PROP_INLINE = "inline";

    /**
     * The attribute name for connection string info (Username, Password, AccessProvider, Resource).
     */
    public static final String PROP_CONNECTION_STRING = "connection-string";

    /**
     * The attribute name for whether to use the parent format (style) for the imported content.
     */
    public static final String PROP_USE_PARENT_FORMAT = "use-parent-format";

    /**
     * The attribute name for whether to use the child styles for the imported content.
     */
    public static final String PROP_USE_CHILD_STYLES = "use-child-styles";

    /**
     * The attribute name for whether to add section breaks.
     */
    public static final String PROP_BREAK = "break";

    /**
     * The attribute value for 'break' to add a page break before the import content.
     */
    public static final String BREAK_BEFORE_PAGE = "before-page";

    /**
     * The attribute value for 'break' to add a page break after the import content.
     */
    public static final String BREAK_AFTER_PAGE = "after-page";

    /**
     * The attribute value for 'break' to add an inline break before the import content.
     */
    public static final String BREAK_BEFORE_INLINE = "before-inline";

    /**
     * The attribute value for 'break' to add an inline break after the import content.
     */
    public static final String BREAK_AFTER_INLINE = "after-inline";

    /**
     * The attribute value for 'break' {@value} to put the import content in its own section.
     */
    public static final String BREAK_DISTINCT = "distinct";

    /**
     * The attribute name for the type of break.
     */
    public static final String PROP_BREAK_TYPE = "break-type";

    /**
     * The attribute value for 'break-type' of a next page break.
     */
    public static final String BREAK_TYPE_PAGE = "page";

    /**
     * The attribute value for 'break-type' of a next odd page break.
     */
    public static final String BREAK_TYPE_ODD = "odd";

    /**
     * The attribute value for 'break-type' of a next even page break.
     */
    public static final String BREAK_TYPE_EVEN = "even";

    /**
     * These entries are lowercase because they are compared against a lowercased type.
     */
    private static String[] templateExtensions = {"docx", "htm", "html", "rtf", "xlsx", "xml"};

    /**
     * Constructor when coming from toXml().
     *
     * @param tag The previous version of this tag.
     */
    ImportTag(ImportTag tag) {
        super(tag);
    }

    /**
     * Constructor.
     * See also {@link BaseTag#BaseTag(java.util.Map, int, int)}.
     *
     * @param attrs      All three sets of attributes (original, properties, extras).
     * @param close      If true then the tag is self-closing.
     * @param notAsText  True means we are supporting compliance attributes rather than text markup.
     */
    public ImportTag(Map attrs, boolean close, boolean notAsText)
            throws TagException {
        // Import is always built at level 0, whatever nesting it sits in.
        super(attrs, IMPORT, 0);

        if (attributes.containsKey("break")) {
            // Shorthand values are expanded into two entries. For example, "both-page" becomes
            // "before-page;after-page". Other values are left as written.
            if (attributes.get("break").equals("both-page"))
                attributes.put("break", "before-page;after-page");
            else if (attributes.get("break").equals("both-inline"))
                attributes.put("break", "before-inline;after-inline");
        }

        // compatibility with the old 'url' attribute.
        if (containsAttribute("url")) {
            // The old url value becomes the select with a leading "!". For example, "a/b.docx"
            // becomes "!a/b.docx", and a value that already starts with "!" is kept unchanged. Any
            // existing select is overwritten.
            if (!getAttribute("url").startsWith("!"))
                attributes.put("select", "!" + getAttribute("url"));
            else
                attributes.put("select", getAttribute("url"));
            attributes.remove("url");
        }

        if (containsAttribute("type")) {
            // Template extensions match case-insensitively, so "DOCX" or "rtf" become "TEMPLATE".
            String ext = getAttribute("type").toLowerCase();
            for (int i = 0; i < templateExtensions.length; i++) {
                if (ext.equals(templateExtensions[i])) {
                    // break stops at the first match. The rewritten type then goes through the
                    // image check below as "template".
                    attributes.put("type", "TEMPLATE");
                    break;
                }
            }
        }

        // image types are imported as bitmaps.
        if (containsAttribute("type") && ImageHandler.CanHandle(getAttribute("type").toLowerCase())) {
            // This check runs after the template mapping, so it sees "TEMPLATE" for template
            // extensions. Any type the image handler accepts becomes "BITMAP".
            attributes.put("type", "BITMAP");
        }

        // get all the right stuff on connection string for url access
        StringBuilder connectString = new StringBuilder();
        boolean hasCredentials = containsAttribute("credentials");
        if (containsAttribute("credentials")) {
            Diagnostics.throwIfDebug();
            // Only the first two colon-separated pieces are used. For example, "ann:pw" gives
            // "Username=ann;Password=pw;AccessProvider=Basic;".
            String[] words = getAttribute("credentials").split(":");
            // An empty user or password piece is simply left out, but AccessProvider=Basic is
            // still added.
            if (words[0].length() > 0)
                connectString.append("Username=" + words[0] + ';');
            if (words.length > 1 && words[1].length() > 0)
                connectString.append("Password=" + words[1] + ';');
            connectString.append("AccessProvider=Basic;");
            // Removed so that the raw credentials do not stay on the tag once they are folded into
            // the connection string.
            attributes.remove("credentials");
        }
        if (containsAttribute("source")) {
            String src = getAttribute("source");
            // Source names match case-sensitively. An unlisted value, for example "DB", becomes
            // "Resource=DB;".
            if (src.equals("FILE"))
                connectString.append("AccessProvider=FileSystem;");
            else if (src.equals("URL") || src.equals("REST"))
                connectString.append(hasCredentials ? "" : "AccessProvider=Anonymous;");
            else if (src.equals("APP-CLASS"))
                connectString.append("AccessProvider=AllHttp;Resource=app-class;");
            else if (src.equals("ASSEMBLY"))
                connectString.append("AccessProvider=AllHttp;Resource=assembly;");
            else if (src.equals("SYSTEM-CLASS"))
                connectString.append("AccessProvider=AllHttp;Resource=system-class;");
            else if (src.equals("THREAD"))
                connectString.append("AccessProvider=AllHttp;Resource=thread;");
            else
                connectString.append("Resource=" + src + ';');

            attributes.remove("source");
            // SHAREPOINT goes through the generic branch first. The result is
            // "Resource=SHAREPOINT;AccessProvider=SharePoint;".
            if (src.equals("SHAREPOINT")) {
                Diagnostics.throwIfDebug();
                connectString.append("AccessProvider=SharePoint;");
            }

            // REST adds its protocol after the provider entry that the branch above appended.
            if (src.equals("REST")) {
                connectString.append("CommunicationProtocol=rest;");
            }
        }

        // The connection string is set only when credentials or source added something. Otherwise
        // any connection-string already on the tag is left as it was.
        if (connectString.length() > 0)
            attributes.put("connection-string", connectString.toString());

        // This check runs after all rewriting. Import is accepted only when self-closing or
        // with compliance attributes, and otherwise fails with error 12.
        if (!close && !notAsText)
            throw new TagException(TagException.NOT_SELF_CONTAINED, this);
    }

    /**
     * Make a duplicate copy of this tag and all underlying tags contained in it. This is used when a template is
     * processed multiple times and we want a fresh tree of tag elements at no link level with the first tree.
     *
     * @param scope  the scope to handle resolving relative tags in descendents (0=outside of whole, 1=inside of whole).
     * @param number tag instance number for ForEach and Select.
     * @return the duplicated tag.
     */
    public ImportTag duplicate(int scope, int number) {
        // Scope and number are ignored. The copy comes entirely from the copy constructor.
        return new ImportTag(this);
    }

    public String tagNodeName() {
        return "Import";
    }

    /**
     * This creates the tag text that represents this tag. This is then placed in the word document.
     *
     * @return The tag text that represents this tag.
     */
    public String toText() throws TagException {
        // The true flag is shared with bookmark, case and else.
        return toTagText("<wr:import", IMPORT, true);
    }

    /**
     * This creates the short display text for this tag. This is visible in the Java app when editing tags.
     *
     * @param maxLen the maximum length the display text can be.
     * @return The display text for this tag.
     */
    public String toDisplay(int maxLen) {
        return toDisplay(maxLen, "[import]");
    }

    /**
     * Get the XML type for this tag.
     *
     * @return The integer type that represents this tag type. Note types are not sequential.
     */
    public int getXmlType() {
        return IMPORT;
    }

    /**
     * This gets a readable version of the tag element in case debugging is needed.
     */
    public String toString() {
        return "<wr:import ... />";
    }

    /**
     * This enumeration dictates what to do with the first few paragraphs.
     */
    public static enum StripMode {
        NOTHING, SINGLE_LEADING_PARA, FULL
    }

    ;

    /**
     * Extract whether this is inline and if so which leading paragraphs to strip.
     *
     * @return whether this is inline.
     */
    public StripMode getInlineMode() {
        // Only the exact lowercase "true" yields FULL. Any other value, or no value, gives
        // NOTHING, and this method never returns SINGLE_LEADING_PARA.
        String block = getAttribute(ImportTag.PROP_INLINE);

        if ("true".equals(block))
            return StripMode.FULL;
        return StripMode.NOTHING;
    }
}
