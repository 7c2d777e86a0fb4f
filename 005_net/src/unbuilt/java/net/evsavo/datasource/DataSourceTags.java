/*
 * Holds a fixed catalogue of template tag kinds and the attributes each one accepts, and converts
 * between tag names and their integer codes. A tag's code is its position in the private name
 * array, so TypeToEnum and EnumToType are inverse lookups over that one array. The public
 * attribute table describes the items each tag carries, each item with a name and help text and,
 * for some, a fixed list of choices and a default. A caller can turn a name into a code with
 * TypeToEnum and then pass that code, with tagAttrs, to getTagAttr to fetch that tag's attribute
 * description. All state is static and built once when the class loads, and nothing in the class
 * changes it afterwards.
 */
package net.evsavo.datasource;

import net.evsavo.tags.TagAttributes;

/**
 * Tag name,attribute names, etc used by our data sources.
 */

public class DataSourceTags {
    /**
     * Position in this array is the tag's integer code, used by TypeToEnum, EnumToType and the
     * numbers that open each tagAttrs entry; for example IfTag sits at 8 and ChartTag at 15.
     * Reordering or removing a name shifts every later code and would break those table numbers,
     * so new names belong at the end. Index 0 holds the empty string, which doubles as the code
     * TypeToEnum returns for names it does not know. There are 27 slots, giving valid codes 0 to
     * 26.
     */
    private static String[] tagNames = (new String[]{
            "",
            "ElseTag",
            "EndForEachTag",
            "EndIfTag",
            "EndLinkTag",
            "EscapeTag",
            "ForEachTag",
            "HtmlTag",
            "IfTag",
            "ImportTag",
            "LinkTag",
            "QueryTag",
            "OutTag",
            "FunctionTag",
            "SetTag",
            "ChartTag",
            "MatrixTag",
            "RowTag",
            "ColumnTag",
            "EndMatrixTag",
            "GaugeTag",
            "SwitchTag",
            "EndSwitchTag",
            "CaseTag",
            "DrillDownTag",
            "EndDrillDownTag",
            "BookmarkTag"
    });

    /**
     * Shared choice list for every enabled item in tagAttrs; those items give "on" as their
     * default, which is this array's first element. All of them are built from this one array
     * reference, so a change here alters the choices for every tag at once. The EndSwitchTag entry
     * (code 22) is the only entry in the table with no enabled item.
     */
    private final static String[] enabledValues = {"on", "off", "engine-only", "autotag-only"};


    /**
     * Attribute descriptions, one entry per tag code, not in code order (the chart entry, 15,
     * comes first), so getTagAttr must search rather than index. Codes 0, 5, 7, 13, 16, 17, 18 and
     * 19 have no entry, so asking getTagAttr for EscapeTag, HtmlTag, FunctionTag, MatrixTag,
     * RowTag, ColumnTag or EndMatrixTag throws. ElseTag and the End tags pass null second and
     * false last; every other entry passes true last. Item names can repeat within an entry, as
     * the foreach entry's two break items do with different choice lists, so code reading an entry
     * cannot treat item names as unique keys.
     */
    public final static TagAttributes[] tagAttrs = new TagAttributes[]{
    new TagAttributes(15, null, new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("width", "The chart width", 1, false),
        new TagAttributes.TagItem("height", "The chart height", 1, false),
        new TagAttributes.TagItem("style", "The chart style", 1, false),
        new TagAttributes.TagItem("layout-chart", "Detailed layout settings", 1, false),
        new TagAttributes.TagItem("format-title", "Format the chart title", 1, false),
        new TagAttributes.TagItem("format-legend", "Format the legend", 1, false),
        new TagAttributes.TagItem("format-background", "Format the background of the chart", 1, false),
        new TagAttributes.TagItem("format-wall", "Format the wall of a 3-D chart", 1, false),
        new TagAttributes.TagItem("format-floor", "Format the floor of a 3-D chart", 1, false),
        new TagAttributes.TagItem("format-plot", "Format the plot area of a chart", 1, false),
        new TagAttributes.TagItem("chart-title", "The title of the chart", 1, false),
        new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(20, null, new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("width", "The gauge width", 1, false),
        new TagAttributes.TagItem("height", "The gauge height", 1, false),
        new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(1, null, new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, false),
    new TagAttributes(2, null, new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("deleteRow", "Suppress this row on output (requires foreach order be set to 'row' or 'column').", 3, "false", new String[]{"false", "true"}),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, false),
    new TagAttributes(3, null, new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, false),
    new TagAttributes(4, null, new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, false),
    new TagAttributes(6, new TagAttributes.TagItem(new String[]{"select"}, new int[]{0},
            4), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("var", "The name used to access this node in the loop.", 2, false),
        new TagAttributes.TagItem("varStatus", "The name used to access the loop status.", 2, false),
        new TagAttributes.TagItem("begin", "The row to start with (default 0).", 0, false, "Advanced"),
        new TagAttributes.TagItem("step", "How many rows to advance each loop (default 1)", 0, false, "Advanced"),
        new TagAttributes.TagItem("end", "The last row to process (default infinity).", 0, false, "Advanced"),
        new TagAttributes.TagItem("restart", "Restart numbered lists each loop.", 3, "false", new String[]{"false", "true"}, "Advanced"),
        new TagAttributes.TagItem("break", 8, "Place a section break at the start of each iteration.", 3, "", new String[]{"", "page", "even", "odd"}, "Advanced"),
        new TagAttributes.TagItem("break", 9, "Place a worksheet break at the start of each iteration.", 3, "", new String[]{"", "sheet", "page"}, "Advanced"),
        new TagAttributes.TagItem("name", 9, "The worksheet name when creating new worksheet.", 4, false, "Advanced","break:sheet"),
        new TagAttributes.TagItem("order", "How to expand the foreach (default legacy).", 3, "legacy", new String[]{"legacy", "row", "column"}),
        new TagAttributes.TagItem("block", "Expand the foreach as a block (entire foreach must be in a table).", 3, "false", new String[]{"false", "true"}),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(8, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("notEmpty", "The node cannot be empty.", 3, "false", new String[]{"false", "true"}),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(9, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("type", "Force the file type.", 7, false, new String[]{"", "BITMAP", "PDF", "TEMPLATE", "TXT"}),
        new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false),
        new TagAttributes.TagItem("credentials", "Specify the username and password used to access the file.", 1, false),
        new TagAttributes.TagItem("source", "Set the protocol used to read the imported file.", 3, "", new String[]{"", "FILE", "URL", "REST", "ASSEMBLY", "SHAREPOINT", "APP-CLASS", "SYSTEM-CLASS", "THREAD"}),
        new TagAttributes.TagItem("image-size", "How to determine the bitmap size.", 3, "", new String[]{"", "bitmap", "specified", "specified-width", "specified-height", "fill-width"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("height", "The height of the bitmap in twips.", 0, false,"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("width", "The width of the bitmap in twips.", 0, false,"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("horz-align", "Horizontal alignment for the bitmap.", 3, "", new String[]{"", "left", "center", "right"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("vert-align", "Vertical alignment for the bitmap.", 3, "", new String[]{"", "top", "center", "bottom"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("horz-position", "Horizontal positioning for the bitmap.", 3, "", new String[]{"", "column", "inline", "margin", "page"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("vert-position", "Vertical positioning for the bitmap.", 3, "", new String[]{"", "inline", "line", "margin", "para", "page"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("wrap", "How to wrap text arond the image.", 3, "", new String[]{"", "INLINE", "FRONT", "BEHIND", "SQUARE"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("inline", "If the imported file should be inserted inline in the document.", 3, "false", new String[]{"true", "false"},"Document","type:TEMPLATE"),
        new TagAttributes.TagItem("use-parent-format", "If the imported file use the parent's formatting at the start.", 3, "false", new String[]{"true", "false"},"Document","type:TEMPLATE"),
        new TagAttributes.TagItem("break", 8, "If the imported file should have section breaks before/after it.", 12, "", new String[]{"", "before-page", "after-page", "before-inline", "after-inline", "distinct"},"Document","type:TEMPLATE"),
        new TagAttributes.TagItem("default", "The file location if the node does not exist.", 1, false),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(10, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("type", "What type of link.", 7, "", new String[]{"", "link", "bookmark"}),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(12, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("default", "The text to substitute in if the node does not exist (text only).", 1, false, "Advanced"),
        new TagAttributes.TagItem("type", "What type of data this will display.", 7, "", new String[]{"", "BITMAP", "DATE", "NUMBER", "TEMPLATE"}),
        new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false, "Advanced"),
        new TagAttributes.TagItem("input", "This pattern is passed to DecimalFormat/SimpleDateFormat to read the data.", 1, false, "Advanced", "type:DATE:NUMBER:"),
        new TagAttributes.TagItem(2, "pattern", "This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false),
        new TagAttributes.TagItem("format", "This pattern will format the data. It uses the Excel format commands.", 8, false, null, "type:DATE:NUMBER:"),
        new TagAttributes.TagItem("condition", "This is used to set up conditional formatting rules", 9, false, null, "type:DATE:NUMBER:"),
        new TagAttributes.TagItem("image-size", "How to determine the bitmap size.", 3, "", new String[]{"", "bitmap", "specified", "specified-width", "specified-height", "fill-width"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("height", "The height of the bitmap in twips.", 0, false,"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("width", "The width of the bitmap in twips.", 0, false,"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("horz-align", "Horizontal alignment for the bitmap.", 3, "", new String[]{"", "left", "center", "right"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("vert-align", "Vertical alignment for the bitmap.", 3, "", new String[]{"", "top", "center", "bottom"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("horz-position", "Horizontal positioning for the bitmap.", 3, "", new String[]{"", "column", "inline", "margin", "page"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("vert-position", "Vertical positioning for the bitmap.", 3, "", new String[]{"", "inline", "line", "margin", "para", "page"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("wrap", "How to wrap text arond the image.", 3, "", new String[]{"", "INLINE", "FRONT", "BEHIND", "SQUARE"},"Bitmap","type:BITMAP"),
        new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false, null, "type:DATE:NUMBER:"),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(11, new TagAttributes.TagItem(new String[]{"select"},
            new int[]{0}, 4, false), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("var", "The name of this query.", 2, true),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(14, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4, false), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("var", "The name of this variable.", 2, true),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(21, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4, false), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("var", "The name of this query.", 2, false),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(22, null, new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
    }, false),
    new TagAttributes(23, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("notEmpty", "The node cannot be empty.", 3, "false", new String[]{"false", "true"}),
        new TagAttributes.TagItem("defaultCase", "If true this tag is the default setting if no cases above were true.", 3, "false", new String[]{"true", "false"}),
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(24, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("variables", "The variables to pass to the linked template.", 11, false),
        new TagAttributes.TagItem("nickname", "The display text for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    new TagAttributes(25, null, new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
       }, false),
    new TagAttributes(26, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"},
            new int[]{0, 1, 2}, 4, false), new TagAttributes.TagItem[]{
        new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
        new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
        new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
    }, true),
    };

/**
 * This returns the enum used as an array index from the String tag name.
 * @return the enum used as an array index from the String tag name
 */
    public static int TypeToEnum(String namen) {
        // Linear scan over all 27 names using String.equals, so the match is exact and
        // case-sensitive: "IfTag" gives 8, while "iftag" or "IfTag " matches nothing. A null
        // argument throws NullPointerException on the first comparison, because equals is called
        // on the argument rather than on the array element. The names are all distinct, so at most
        // one position can match.
        for (int i=0; i<tagNames.length; i++) {
            // The loop starts at 0, so an empty name matches the first slot and returns 0 here
            // rather than falling through to the final return.
            if (namen.equals(tagNames[i]))
                return i;
        }
        // Fallback for names not in the array. Since 0 is also the empty-name slot, callers cannot
        // tell an unknown name from an empty one. Passing this 0 on to getTagAttr with tagAttrs
        // throws IndexOutOfBoundsException, because no entry there starts with 0, while
        // EnumToType(0) just returns the empty string.
        return 0;
    }

    /**
     * This returns the String for this tag.
     * @return the String for this tag
     */
    public static String EnumToType(int namen) {
            // Plain array index with no range check: codes 0 to 26 return a name, and anything
            // else, including a negative code, throws ArrayIndexOutOfBoundsException. For any name
            // in the array, EnumToType(TypeToEnum(name)) gives back that name; for an unknown name
            // the round trip yields the empty string, e.g. "Foo" gives 0, which gives "".
            return tagNames[namen];
    }

    /**
     * Return the attributes information for this tag type.
     * @return the attributes information for this tag type
     */
    public static TagAttributes getTagAttr(TagAttributes[] attrs, int tagType) {
        // The table to search is passed in rather than fixed to tagAttrs, so a caller may supply
        // its own array. A linear scan is needed because entries are matched by the code each
        // reports through getTagType(), not by their position. With tagAttrs, code 15 is found at
        // position 0 and code 26 at the last position, so a lookup can take one comparison per
        // entry. A null array, or a null element reached before a match, throws
        // NullPointerException.
        for (int i=0; i<attrs.length; i++){
            // The first entry with a matching code is returned, so if an array held two entries
            // for one code, the later one would never be found.
            if (attrs[i].getTagType() == tagType)
                return attrs[i];
        }
        // Reached only when no entry matches, including when the array is empty. It throws rather
        // than returning null, with a message naming the code, e.g. "unknown tag type 16" for the
        // MatrixTag code against tagAttrs. Callers that may pass codes without an entry need to
        // catch this exception or check the code first.
        throw new IndexOutOfBoundsException("unknown tag type " + tagType);
    }
}
