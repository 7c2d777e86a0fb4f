package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.image.ImageHandler;

/**
 * An import of a new document to merge in.
 */
public class ImportTag extends BaseTag {
    /**
     * Attribute key for an inline import.
     */
    public static final String PROP_INLINE = "inline";
    /**
     * Attribute key for the credentials used by the import.
     */
    public static final String PROP_CREDENTIALS = "credentials";
    /**
     * Attribute key for the source to use for this import. One of the SOURCE_ values.
     */
    public static final String PROP_SOURCE = "source";
    /**
     * Source value for a file.
     */
    public static final String SOURCE_FILE = "FILE";
    /**
     * Source value for a URL.
     */
    public static final String SOURCE_URL = "URL";
    /**
     * Source value for a REST server.
     */
    public static final String SOURCE_REST = "REST";
    /**
     * Source value for an assembly resource.
     */
    public static final String SOURCE_ASSEMBLY = "ASSEMBLY";
    /**
     * Source value for SharePoint.
     */
    public static final String SOURCE_SHAREPOINT = "SHAREPOINT";
    /**
     * Source value for an application class resource.
     */
    public static final String SOURCE_APP_CLASS = "APP-CLASS";
    /**
     * Source value for a system class resource.
     */
    public static final String SOURCE_SYSTEM_CLASS = "SYSTEM-CLASS";
    /**
     * Source value for the thread.
     */
    public static final String SOURCE_THREAD = "THREAD";
    /**
     * Attribute key for using the parent format.
     */
    public static final String PROP_USE_PARENT_FORMAT = "use-parent-format";
    /**
     * Attribute key for breaks.
     */
    public static final String PROP_BREAK = "break";
    /**
     * Add a page break before the import.
     */
    public static final String BREAK_BEFORE_PAGE = "before-page";
    /**
     * Add a page break after the import.
     */
    public static final String BREAK_AFTER_PAGE = "after-page";
    /**
     * Add an inline break before the import.
     */
    public static final String BREAK_BEFORE_INLINE = "before-inline";
    /**
     * Add an inline break after the import.
     */
    public static final String BREAK_AFTER_INLINE = "after-inline";
    /**
     * Break value for a distinct import.
     */
    public static final String BREAK_DISTINCT = "distinct";
    /**
     * Attribute to be added to a page break to indicate type.
     */
    public static final String PROP_BREAK_TYPE = "break-type";
    /**
     * Value for break-type=page.
     */
    public static final String BREAK_TYPE_PAGE = "page";
    /**
     * Value for break-type=odd.
     */
    public static final String BREAK_TYPE_ODD = "odd";
    /**
     * Value for break-type=even.
     */
    public static final String BREAK_TYPE_EVEN = "even";
    /**
     * These are lower-case document types that are turned into TEMPLATE. The type attribute is
     * lower-cased before it is matched against them.
     */
    private static String[] CanHandle = {"docx", "htm", "html", "rtf", "xlsx", "xml"};

    /**
     * Make a copy of this tag for a different location.
     *
     * @param template the template this tag came from.
     */
    ImportTag(ImportTag template) {
        super(template);
    }

    /**
     * This constructor builds the tag from its attributes.
     *
     * @param tag the attributes to process.
     * @throws TagException
     */
    public ImportTag(Map tag, boolean fElementsOk, boolean fAtTop) throws TagException {
        super(tag, 9, 0);

        // expand the combined break values
        if (attributes.containsKey(PROP_BREAK)) {
            // A combined value is split into its two single values joined by ';'. For example,
            // "both-page" becomes "before-page;after-page". Any other value is kept as given.
            if (attributes.get(PROP_BREAK).equals("both-page"))
                attributes.put(PROP_BREAK, BREAK_BEFORE_PAGE + ";" + BREAK_AFTER_PAGE);
            else if (attributes.get(PROP_BREAK).equals("both-inline"))
                attributes.put(PROP_BREAK, BREAK_BEFORE_INLINE + ";" + BREAK_AFTER_INLINE);
        }
        // move "url" to "select"
        if (this.containsAttribute("url")) {
            // The select value must start with '!'. A url of "a.docx" becomes select "!a.docx",
            // while "!a.docx" is kept as is. Any existing select is overwritten, and url is
            // removed afterwards.
            if (!getAttribute("url").startsWith("!"))
                attributes.put("select", "!" + getAttribute("url"));
            else
                attributes.put("select", getAttribute("url"));
            attributes.remove("url");
        }
        // document types become TEMPLATE
        if (this.containsAttribute("type")) {
            // Matching is case-insensitive, so "DOCX" also becomes TEMPLATE.
            String type = getAttribute("type").toLowerCase();
            for (int ix = 0; ix < CanHandle.length; ix++) {
                if (type.equals(CanHandle[ix])) {
                    attributes.put("type", "TEMPLATE");
                    break;
                }
            }
        }
        // This runs after the TEMPLATE rewrite, so for document types it tests the rewritten value
        // rather than the original one.
        if (this.containsAttribute("type")) {
            if (ImageHandler.CanHandle(getAttribute("type").toLowerCase()))
                attributes.put("type", "BITMAP");
        }

        // This is the reverse of the end tags. An import is rejected only when elements are not
        // allowed and it is not at the top.
        if (!fElementsOk && !fAtTop)
            throw new TagException(12, this);
    }

    /**
     * Make a copy of this tag for a different location.
     */
    @Override
    public ImportTag duplicate(int pos, int subSectionIdx) {
        // pos and subSectionIdx are ignored, and the copy is made from this tag alone.
        return new ImportTag(this);
    }

    /**
     * The name associated with this tag.
     */
    @Override
    public String tagNodeName() {
        return "import";
    }

    /**
     * Return this tag as a string.
     *
     * @throws TagException
     */
    @Override
    public String toText() throws TagException {
        return toTagText("<wr:import", 9, true);
    }

    /**
     * Return this tag as a short string.
     */
    @Override
    public String toDisplay(int tabs) {
        return toDisplay(tabs, "[import]");
    }

    /**
     * The corresponding XML type.
     */
    @Override
    public int getXmlType() {
        // Must match the type passed to super in the attribute constructor.
        return 9;
    }

    /**
     * Return this tag as a string.
     */
    @Override
    public String toString() {
        return "<wr:import ... />";
    }

}
