package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;
import net.evsavo.env.image.ImageHandler;

/**
 * One of the RDT tags supported by the template engine.  This is used internally.
 */
public class ImportTag extends BaseTag {

    public static final String PROP_INLINE = "inline";


    public static final String PROP_CREDENTIALS = "credentials";

    public static final String PROP_SOURCE = "source";
    /** source on filesystem */
    public static final String SOURCE_FILE = "FILE";
    /** source is a URL */
    public static final String SOURCE_URL = "URL";
    /** source is a REST server */
    public static final String SOURCE_REST = "REST";
    /** source is an assembly */
    public static final String SOURCE_ASSEMBLY = "ASSEMBLY";
    /** source is a SharePoint document library */
    public static final String SOURCE_SHAREPOINT = "SHAREPOINT";
    /** source is an application class */
    public static final String SOURCE_APP_CLASS = "APP-CLASS";
    /** source is a system class */
    public static final String SOURCE_SYSTEM_CLASS = "SYSTEM-CLASS";
    /** source is in the current thread */
    public static final String SOURCE_THREAD = "THREAD";



    public static final String PROP_USE_PARENT_FORMAT = "use-parent-format";
    public static final String PROP_BREAK = "break";
    public static final String BREAK_BEFORE_PAGE = "before-page", BREAK_AFTER_PAGE = "after-page",
                            BREAK_BEFORE_INLINE = "before-inline", BREAK_AFTER_INLINE = "after-inline",
                            BREAK_DISTINCT = "distinct";

    /**
     * These extensions are matched against the lower-cased type attribute. A match turns the type
     * into TEMPLATE.
     */
    private static String[] CanHandle = {"docx", "htm", "html", "rtf", "xlsx", "xml"};

    ImportTag(ImportTag copy) {
        super(copy);
    }

    public ImportTag(Map atts, boolean nodeBody, boolean isEmpty) throws TagException {
        super(atts, 9, 0);
        // "both-page" expands to "before-page;after-page" and "both-inline" to
        // "before-inline;after-inline". Other values are left unchanged.
        if (attributes.containsKey(PROP_BREAK)) {
            if (attributes.get(PROP_BREAK).equals("both-page"))
                attributes.put(PROP_BREAK, BREAK_BEFORE_PAGE + ";" + BREAK_AFTER_PAGE);
            else if (attributes.get(PROP_BREAK).equals("both-inline"))
                attributes.put(PROP_BREAK, BREAK_BEFORE_INLINE + ";" + BREAK_AFTER_INLINE);
        }
        // url is moved to select, with "!" added in front unless it is already there. For example,
        // "a.docx" becomes "!a.docx". An existing select is overwritten.
        if (containsAttribute("url")) {
            if (false == getAttribute("url").startsWith("!"))
                attributes.put("select", "!" + getAttribute("url"));
            else
                attributes.put("select", getAttribute("url"));

            attributes.remove("url");
        }
        // Matching ignores case, so "DOCX" and "docx" both become TEMPLATE.
        if (containsAttribute("type")) {
            String side = getAttribute("type").toLowerCase();
            for (int i = 0; i < CanHandle.length; i++) {
                if (side.equals(CanHandle[i])) {
                    attributes.put("type", "TEMPLATE");
                    break;
                }
            }
        }
        // This runs after the template mapping. A type already set to TEMPLATE is checked against
        // ImageHandler in lower case, and any type it accepts becomes BITMAP.
        if ((containsAttribute("type")) && (ImageHandler.CanHandle(getAttribute("type").toLowerCase())))
            attributes.put("type", "BITMAP");


        // Construction fails unless the tag is a node body or is empty. This check comes after all
        // the attribute rewrites.
        if ((false == nodeBody) && (false == isEmpty))
            throw new TagException(12, this);
    }

    @Override
    public ImportTag duplicate(int offset, int numtimes) {
        // offset and numtimes are ignored.
        return new ImportTag(this);
    }

    /** @return the tag node name for this node. */
    @Override
    public String tagNodeName() {
        return "import";
    }

    /** Convert to the tag's text.
     * @return The corresponding text.
     */
    @Override
    public String toText() throws TagException {
        // The type passed here matches getXmlType.
        return toTagText("<wr:import", 9, true);
    }

    /** Convert to a nice text version for this node.
     * @return The corresponding text.
     */
    @Override
    public String toDisplay(int pnMaxLength) {
        return toDisplay(pnMaxLength, "[import]");
    }

    @Override
    public Element dup(boolean deep) {
        return new ImportTag(this);
    }

    @Override
    public int getXmlType() {
        return 9;
    }


    @Override
    public String toString() {
        return "<wr:import ... />";
    }

}
