/*
 * Holds the numeric tag-type codes and, for each supported code, the attribute definitions a tag
 * of that type accepts. The position of each name in typeNames is its numeric code, and TypeToEnum
 * and EnumToType convert between the two by scanning or indexing that one array. tagAttrs lists
 * one TagAttributes entry per supported code, and each entry's leading number matches a typeNames
 * position, e.g. 15 is ChartTag and 6 is ForEachTag. getTagAttr finds an entry by comparing that
 * code, so a caller usually turns a name into a code with TypeToEnum and then passes the code to
 * getTagAttr. All state is static and built once, when the class initializes.
 */
package net.evsavo.datasource;

import net.evsavo.document.RgbColor;
import net.evsavo.tags.TagAttributes;

/**
 * Tag Attributes, for the default Microsoft Word template command to data source mapping.
 */
public class DataSourceTags {
    /**
     * The index of each name is its numeric code, so the 27 slots run from 0 to 26: for example, 8
     * is IfTag, 12 is OutTag and 26 is BookmarkTag. Slots 0 and 20 hold empty strings and name no
     * tag. Inserting, removing or reordering a name shifts every later code. The leading numbers
     * in tagAttrs and any stored codes would then point at different names.
     */
    private static String[] typeNames = {
            "", "ElseTag", "EndForEachTag", "EndIfTag", "EndLinkTag", "EscapeTag",
            "ForEachTag", "HtmlTag", "IfTag", "ImportTag", "LinkTag", "QueryTag", "OutTag",
            "FunctionTag", "SetTag", "ChartTag", "MatrixTag", "RowTag", "ColumnTag", "EndMatrixTag", "", "SwitchTag", "EndSwitchTag", "CaseTag",
            "DrillDownTag", "EndDrillDownTag", "BookmarkTag"
    };


    /**
     * Convert a tag type name to its index in the list of tag types.
     *
     * @param sztype the tag type name.
     * @return the index of the tag type, 0 if the name is not known.
     */
    public static int TypeToEnum(String sztype) {
        // Linear scan from index 0 that returns the first equal name, so the empty name matches
        // slot 0 before slot 20 and TypeToEnum("") returns 0. sztype is the receiver of equals, so
        // a null argument throws NullPointerException instead of returning 0. The match is
        // case-sensitive: "iftag" returns 0, not 8.
        for (int ii = 0; ii < typeNames.length; ii++)
            if (sztype.equals(typeNames[ii]))
                return ii;
        // Zero serves both for an unknown name and for the empty name in slot 0, so callers cannot
        // tell the two apart. Passing the result to getTagAttr with tagAttrs then throws, because
        // no entry in tagAttrs uses code 0.
        return 0;
    }

    /**
     * Returns the name stored at the given code by indexing typeNames directly, the reverse of
     * TypeToEnum. EnumToType(6) gives "ForEachTag" and EnumToType(6) passed back to TypeToEnum
     * gives 6 again. Codes 0 and 20 both give the empty string. TypeToEnum(EnumToType(20))
     * therefore yields 0, not 20.
     */
    public static String EnumToType(int engineType) {
        // No range check happens here. A code below 0 or above 26 throws
        // ArrayIndexOutOfBoundsException from the array access, not the IndexOutOfBoundsException
        // message that getTagAttr builds.
        return typeNames[engineType];
    }

    /**
     * The four choices offered by every entry's "enabled" item, each with "on" as its default. The
     * same array reference is passed to all eighteen enabled items. It must stay declared above
     * tagAttrs, because Java runs static initializers in textual order and rejects a simple-name
     * forward reference from tagAttrs's initializer.
     */
    private static final String[] enabledValues = new String[]{"on", "off", "engine-only", "autotag-only"};

    /**
     * Eighteen entries, not sorted by code: chart (15) comes first and OutTag (12) precedes
     * QueryTag (11), which is harmless because getTagAttr scans the whole array. Codes 0, 5, 7,
     * 13, 16 to 20 have no entry. The six entries built with a null third argument and a trailing
     * false (1, 2, 3, 4, 22, 25) carry only nickname, description and enabled. Every other entry
     * has a select-based item and a trailing true, and all of these except chart (15) end with the
     * shared error-handling item.
     */
    public static final TagAttributes[] tagAttrs = new TagAttributes[]{new TagAttributes(15, RgbColor.BLACK, new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4),
            new TagAttributes.TagItem[]{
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
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                            3, "on", enabledValues)
            }, true),
            new TagAttributes(1, new RgbColor(0, 255, 0), null,
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues)
                    }, false),
            new TagAttributes(2, new RgbColor(255, 125, 10), null,
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("deleteRow", "Suppress this row on output (requires foreach order be set to 'row' or 'column').",
                                    3, "false", new String[]{"false", "true"}),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues)
                    }, false),
            new TagAttributes(3, new RgbColor(0, 153, 0), null,
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues)
                    }, false),
            new TagAttributes(4, new RgbColor(222, 169, 0), null,
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues)
                    }, false),
            new TagAttributes(6, new RgbColor(255, 125, 10), new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("var", "The name used to access this node in the loop.", 2, false),
                            new TagAttributes.TagItem("varStatus", "The name used to access the loop status.", 2, false),
                            new TagAttributes.TagItem("begin", "The row to start with (default 0).", 0, false, "Advanced"),
                            new TagAttributes.TagItem("step", "How many rows to advance each loop (default 1)", 0, false, "Advanced"),
                            new TagAttributes.TagItem("end", "The last row to process (default infinity).", 0, false, "Advanced"),
                            new TagAttributes.TagItem("restart", "Restart numbered lists each loop.",
                                    3, "false", new String[]{"false", "true"}, "Advanced"),
                            new TagAttributes.TagItem("break", 8, "Place a section break at the start of each iteration.",
                                    3, "", new String[]{"", "page", "even", "odd"}, "Advanced"),
                            new TagAttributes.TagItem("break", 9, "Place a worksheet break at the start of each iteration.",
                                    3, "", new String[]{"", "sheet", "page"}, "Advanced"),
                            new TagAttributes.TagItem("break", 10, "Create new slides after this many iterations.", 0, false, "Advanced", null),
                            new TagAttributes.TagItem("name", 9, "The worksheet name when creating new worksheet.", 4, false, "Advanced", "break:sheet"),
                            new TagAttributes.TagItem("order", "How to expand the foreach (default legacy).",
                                    3, "legacy", new String[]{"legacy", "row", "column"}),
                            new TagAttributes.TagItem("block", "Expand the foreach as a block (entire foreach must be in a table).",
                                    3, "false", new String[]{"false", "true"}),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(8, new RgbColor(0, 153, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("notEmpty", "The node cannot be empty.", 3, "false", new String[]{"false", "true"}),
                            new TagAttributes.TagItem("deleteRow", "Attempt to delete the last empty row after the IF block is skipped.", 
                                    3, "true", new String[]{"false", "true"}),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(9, new RgbColor(112, 48, 160), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("type", 8, "Force the file type.", 7, false, new String[]{"", "BITMAP", "PDF", "TEMPLATE", "TXT"}),
                            new TagAttributes.TagItem("type", 9, "Force the file type.", 7, false, new String[]{"", "BITMAP", "PDF", "TEMPLATE", "TXT"}),
                            new TagAttributes.TagItem("type", 10, "Force the file type.", 7, false, new String[]{"", "BITMAP", "TXT"}),
                            new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false),
                            new TagAttributes.TagItem("connection-string", "Specify the connection string used to access the file.", 13, false),
                            new TagAttributes.TagItem("image-size", "How to determine the bitmap size.", 3, "",
                                    new String[]{"","bitmap", "specified", "specified-width", "specified-height", "fill-width"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("height", "The height of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("width", "The width of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("horz-align", "Horizontal alignment for the bitmap.", 3, "",
                                    new String[]{"","left", "center", "right"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("vert-align", "Vertical alignment for the bitmap.", 3, "", new String[]{"","top", "center", "bottom"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("horz-position", "Horizontal positioning for the bitmap.", 3, "", new String[]{"","column", "inline", "margin", "page"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("vert-position", "Vertical positioning for the bitmap.", 3, "", new String[]{"","inline", "line", "margin", "para", "page"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("wrap", "How to wrap text arond the image.", 3, "", new String[]{"","INLINE", "FRONT", "BEHIND", "SQUARE"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("inline", "If the imported file should be inserted inline in the document.", 3, "false", new String[]{"true", "false"}, "Document", "type:TEMPLATE"),
                            new TagAttributes.TagItem("use-parent-format", "If the imported file use the parent's formatting at the start.", 3, "false", new String[]{"true", "false"}, "Document", "type:TEMPLATE"),
                            new TagAttributes.TagItem("use-child-styles", "Use styles of the document being imported.", 3, "",
                                    new String[]{"", "true", "false"}, "Document", "type:TEMPLATE"),
                            new TagAttributes.TagItem("break", 8, "If the imported file should have section breaks before/after it.",
                                    12, "", new String[]{"", "before-page", "after-page", "before-inline", "after-inline", "distinct",
                                    "page", "even", "odd"}, "Document", "type:TEMPLATE"),
                            new TagAttributes.TagItem("default", "The file location if the node does not exist.", 1, false),

                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(10, new RgbColor(222, 169, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("type", "What type of link.", 7, "", new String[]{"", "link", "bookmark"}),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(12, new RgbColor(0, 0, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("default", "The text to substitute in if the node does not exist (text only).", 1, false, "Advanced"),
                            new TagAttributes.TagItem("type", 8, "What type of data this will display.", 7, "",
                                    new String[]{"", "BASE64_TEMPLATE", "BITMAP", "DATE", "HEX_TEMPLATE", "NUMBER", "PDF", "TEMPLATE", "TXT"}),
                            new TagAttributes.TagItem("type", 9, "What type of data this will display.", 7, "",
                                    new String[]{"", "BASE64_TEMPLATE", "BITMAP", "DATE", "HEX_TEMPLATE", "NUMBER", "PDF", "TEMPLATE", "TXT"}),
                            new TagAttributes.TagItem("type", 10, "What type of data this will display.", 7, "",
                                    new String[]{"", "BITMAP", "DATE", "NUMBER", "TXT"}),
                            new TagAttributes.TagItem("input", "This pattern is passed to DecimalFormat/SimpleDateFormat to read the data.", 1, false, "Advanced", "type:DATE:NUMBER"),
                            new TagAttributes.TagItem(2, "pattern", "This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false),
                            new TagAttributes.TagItem("format", "This pattern will format the data. It uses the Excel format commands.", 8, false),
                            new TagAttributes.TagItem("condition", "This is used to set up conditional formatting rules", 9, false, null, "type:DATE:NUMBER"),
                            new TagAttributes.TagItem("image-size", "How to determine the bitmap size.", 3, "",
                                    new String[]{"","bitmap", "specified", "specified-width", "specified-height", "fill-width"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("height", "The height of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("width", "The width of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("horz-align", "Horizontal alignment for the bitmap.", 3, "",
                                    new String[]{"","left", "center", "right"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("vert-align", "Vertical alignment for the bitmap.", 3, "", new String[]{"","top", "center", "bottom"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("horz-position", "Horizontal positioning for the bitmap.", 3, "", new String[]{"","column", "inline", "margin", "page"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("vert-position", "Vertical positioning for the bitmap.", 3, "", new String[]{"","inline", "line", "margin", "para", "page"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("wrap", "How to wrap text arond the image.", 3, "", new String[]{"","INLINE", "FRONT", "BEHIND", "SQUARE"}, "Bitmap", "type:BITMAP"),
                            new TagAttributes.TagItem("use-parent-format", "If the imported file use the parent's formatting at the start.", 3, "false", new String[]{"true", "false"}, "Document", "type:TEMPLATE"),
                            new TagAttributes.TagItem("use-child-styles", "Use styles of the document being imported.", 3, "",
                                    new String[]{"", "true", "false"}, "Document", "type:TEMPLATE"),
                            new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false),
                            new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false, "Advanced"),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(11, new RgbColor(255, 0, 102), new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4, false),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("var", "The name of this query.", 2, true),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(14, new RgbColor(128, 128, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("var", "The name of this variable.", 2, true),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(21, new RgbColor(192, 0, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("var", "The name of this query.", 2, false),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(22, new RgbColor(192, 0, 0), null,
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues)
                    }, false),
            new TagAttributes(23, new RgbColor(255, 0, 0), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("notEmpty", "The node cannot be empty.", 3, "false", new String[]{"false", "true"}),
                            new TagAttributes.TagItem("defaultCase", "If true this tag is the default setting if no cases above were true.",
                                    3, "false", new String[]{"true", "false"}),
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(24, RgbColor.BLACK, new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("variables", "The variables to pass to the linked template.",
                                    11, false),
                            new TagAttributes.TagItem("nickname", "The display text for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true),
            new TagAttributes(25, RgbColor.BLACK, null,
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues)
                    }, false),
            new TagAttributes(26, new RgbColor(0, 102, 255), new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false),
                    new TagAttributes.TagItem[]{
                            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
                            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored",
                                    3, "on", enabledValues),
                            buildErrorHandlingAttribute()
                    }, true)
    };

    /**
     * Builds the "error-handling" item that eleven entries of tagAttrs end with. It is a method
     * rather than a field so that it can be called from tagAttrs's initializer regardless of
     * declaration order. Each call constructs a new TagItem, so no two entries share the same item
     * instance. It reads no static field, so it does not depend on which fields are already
     * initialized when tagAttrs is built.
     */
    private static TagAttributes.TagItem buildErrorHandlingAttribute() {
        // The offered values are the six fixed error-handling strings, with an empty default and
        // the "Advanced" group, matching the other advanced items in tagAttrs. Changing this list
        // changes the error-handling choices of every entry that calls this method at once.
        // Entries cannot be tailored individually without building their own item.
        return new TagAttributes.TagItem("error-handling", "Select how to handle the errors during the template generation.", 
                12, "", 
                        new String[] {"Ignore type error", "Ignore formatting error", "Ignore select error", "Node must exist", "Node must not return NULL", "Treat warning as error"}, "Advanced");
    }

    /**
     * Lookup the TagAttributes of a particular tag type.
     *
     * @param atta         all the attributes.
     * @param engineTagTyp the tag type.
     * @return the TagAttributes.
     * @throws IndexOutOfBoundsException if no attributes exist for the tag type.
     */
    public static TagAttributes getTagAttr(TagAttributes[] atta, int engineTagTyp) {
        // The array searched is the caller's atta, not necessarily tagAttrs, and it is scanned
        // from the front with the first entry whose type code equals engineTagTyp winning. For
        // example, getTagAttr(tagAttrs, 11) passes the ten entries for 15, 1, 2, 3, 4, 6, 8, 9, 10
        // and 12 and returns the one at index 10. A null atta or a null element reached before the
        // match throws NullPointerException.
        for (int ii = 0; ii < atta.length; ii++) {
            // If an array held two entries with the same code, only the earlier one could ever be
            // returned. Each code appears once in tagAttrs, so order matters there only for how
            // far the scan runs.
            if (atta[ii].getTagType() == engineTagTyp)
                return atta[ii];
        }
        // An unknown code throws instead of returning null, so callers need no null check but must
        // handle or avoid the exception. getTagAttr(tagAttrs, 7) reaches this line because HtmlTag
        // has no entry, and fails with "unknown tag type 7". A name that TypeToEnum did not
        // recognize becomes 0 and also ends here.
        throw new IndexOutOfBoundsException("unknown tag type " + engineTagTyp);
    }
}
