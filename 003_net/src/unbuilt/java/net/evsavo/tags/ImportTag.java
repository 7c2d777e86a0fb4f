/*
 * The constructor normalises the attributes of an import tag so later code sees fixed forms: break
 * shorthands are split in two, a url becomes the select, and the type is collapsed to TEMPLATE or
 * BITMAP. The tag has level 0 and xml type 9, and toText writes it as a closed "<wr:import" tag.
 */
package net.evsavo.tags;

import java.util.Map;

import net.evsavo.env.image.ImageHandler;

/**
 * The &lt;wr:import&gt; tag.
 */
public class ImportTag extends BaseTag {
    public static final String PROP_INLINE = "inline";
    public static final String PROP_CREDENTIALS = "credentials";

    public static final String PROP_SOURCE = "source";
    public static final String SOURCE_FILE = "FILE";
    public static final String SOURCE_URL = "URL";
    public static final String SOURCE_REST = "REST";
    public static final String SOURCE_ASSEMBLY = "ASSEMBLY";
    public static final String SOURCE_SHAREPOINT = "SHAREPOINT";
    public static final String SOURCE_APP_CLASS = "APP-CLASS";
    public static final String SOURCE_SYSTEM_CLASS = "SYSTEM-CLASS";
    public static final String SOURCE_THREAD = "THREAD";

    public final static String PROP_USE_PARENT_FORMAT = "use-parent-format";
    public final static String PROP_BREAK = "break";

    public final static String BREAK_BEFORE_PAGE = "before-page";
    public final static String BREAK_AFTER_PAGE = "after-page";
    public final static String BREAK_BEFORE_INLINE = "before-inline";
    public final static String BREAK_AFTER_INLINE = "after-inline";
    public final static String BREAK_DISTINCT = "distinct";

    /**
     * List of file extensions we can handle.
     */
    static private String[] CanHandle = {"docx", "htm", "html", "rtf", "xlsx", "xml"};

    ImportTag(ImportTag org) {
        super(org);
    }

    public ImportTag(Map att, boolean hasSelect, boolean closedOnSelect) throws TagException {
        super(att, 9, 0);
        // "both-page" is stored as "before-page;after-page" and "both-inline" as
        // "before-inline;after-inline". Other values stay as given.
        if (attributes.containsKey(PROP_BREAK)) {
            if (attributes.get(PROP_BREAK).equals("both-page"))
                attributes.put(PROP_BREAK, BREAK_BEFORE_PAGE + ";" + BREAK_AFTER_PAGE);
            else if (attributes.get(PROP_BREAK).equals("both-inline"))
                attributes.put(PROP_BREAK, BREAK_BEFORE_INLINE + ";" + BREAK_AFTER_INLINE);
        }

        // a "url" attribute becomes the select, prefixed with "!"
        if (containsAttribute("url")) {
            // The select always ends up starting with exactly one "!": url "a.docx" gives
            // "!a.docx", while "!a.docx" is copied unchanged. Any select already present is
            // replaced, and url is removed.
            if (!getAttribute("url").startsWith("!"))
                attributes.put("select", "!" + getAttribute("url"));
            else
                attributes.put("select", getAttribute("url"));
            attributes.remove("url");
        }

        if (containsAttribute("type")) {
            // The type is compared in lower case, so "XLSX" matches "xlsx" in CanHandle and
            // becomes TEMPLATE. Unmatched types keep their original case.
            String ext = getAttribute("type").toLowerCase();
            for (int i = 0; i < CanHandle.length; i++)
                if (ext.equals(CanHandle[i])) {
                    attributes.put("type", "TEMPLATE");
                    break;
                }
        }

        // This runs after the TEMPLATE rewrite, so a type turned into TEMPLATE above reaches
        // ImageHandler.CanHandle as "template". A type that check accepts is replaced with BITMAP.
        if (containsAttribute("type") && ImageHandler.CanHandle(getAttribute("type").toLowerCase()))
            attributes.put("type", "BITMAP");

        // hasSelect comes from the caller, so a select made here from url does not count. With
        // closedOnSelect also false, the tag fails with code 12.
        if (!hasSelect && !closedOnSelect)
            throw new TagException(12, this);
    }


    @Override
    public ImportTag duplicate(int newXmlType, int newLevel) {
        return new ImportTag(this);
    }

    @Override
    public String tagNodeName() {
        return "import";
    }

    @Override
    public String toText() throws TagException {
        return toTagText("<wr:import", 9, true);
    }

    /**
     * Returns a segment of text for displaying in a text area.
     *
     * @return The display text.
     */
    @Override
    public String toDisplay(int idx) {
        return toDisplay(idx, "[import]");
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
