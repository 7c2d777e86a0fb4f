/*
 * Translates between tag type names and integer codes, and holds a static table of attribute
 * definitions, one per tag type. A name's code is its position in tagNames, so TypeToEnum and
 * EnumToType undo each other for codes 0 to 25. Code 0 is also what an empty or unknown name maps
 * to. getTagAttr then finds the TagAttributes entry whose getTagType() equals a code, scanning
 * whatever array it is given, normally tagAttrs. A name reaches its attribute definition through
 * these two calls only when the number written first in its tagAttrs entry equals its position in
 * tagNames.
 */
package net.evsavo.datasource;

import net.evsavo.tags.TagAttributes;

/**
 * Every member is static and no instance state is kept, so the lookups are called on the class
 * itself and the tables are shared by all callers.
 */
public class DataSourceTags {
    /**
     * The position of each name is its tag type code: ElseTag is 1, IfTag is 8, ChartTag is 15,
     * GaugeTag is 20 and EndDrillDownTag is 25, giving 26 slots in all. Slot 0 holds the empty
     * string, so 0 is both the code TypeToEnum falls back to and the name EnumToType returns for
     * 0. Inserting or reordering names shifts every later code and breaks the match with the
     * numeric types written in tagAttrs. The names are all distinct, so each one maps to a single
     * code.
     */
    private static String[] tagNames = { "", "ElseTag", "EndForEachTag",
            "EndIfTag", "EndLinkTag", "EscapeTag", "ForEachTag", "HtmlTag",
            "IfTag", "ImportTag", "LinkTag", "QueryTag", "OutTag",
            "FunctionTag", "SetTag", "ChartTag", "MatrixTag", "RowTag",
            "ColumnTag", "EndMatrixTag", "GaugeTag", "SwitchTag",
            "EndSwitchTag", "CaseTag", "DrillDownTag", "EndDrillDownTag" };
    /**
     * These are the choices for the enabled attribute in the definitions below, and index 0, "on",
     * is the default each of those items is given. The cast to String[] in each use is a no-op, so
     * every enabled item is handed this same array object. This field must stay declared above
     * tagAttrs. Its uses there are simple names in a static field initialiser, so moving it below
     * would make them illegal forward references, a compile-time error.
     */
    private static final String[] enabledValues = { "on", "off", "engine-only",
            "autotag-only" };

    /**
     * Searches tagNames in order with exact, case-sensitive String.equals and returns the first
     * matching index. For "IfTag" the loop stops at i = 8 and returns 8. A name not in the table,
     * such as "iftag" or "", returns 0, so a caller cannot tell an unknown name from slot 0 by the
     * result alone. A null type throws NullPointerException at type.equals.
     */
    public static int TypeToEnum(String type) {
        // Stopping at the first match is enough because no name repeats, so the loop length only
        // matters for names that are absent.
        for (int i = 0; i < tagNames.length; i++)
            if (type.equals(tagNames[i]))
                return i;
        // No tagAttrs entry has type 0, so passing this fallback on to getTagAttr with tagAttrs
        // throws IndexOutOfBoundsException rather than returning a definition.
        return 0;
    }

    /**
     * This is the inverse of TypeToEnum for codes 0 to 25: EnumToType(15) gives "ChartTag",
     * EnumToType(8) gives "IfTag" and EnumToType(0) gives the empty string.
     */
    public static String EnumToType(int value) {
        // There is no range check here. A value below 0 or above 25 throws
        // ArrayIndexOutOfBoundsException from the array access itself.
        return tagNames[value];
    }

    /**
     * Finds a definition by its own getTagType() value rather than by array position, because
     * tagAttrs is not ordered by code. In tagAttrs, index 2 holds the type 1 entry and index 8
     * holds the type 13 entry. For tagType 8 the scan passes nine entries and returns attrs[9]. A
     * null attrs array throws NullPointerException at attrs.length.
     */
    public static TagAttributes getTagAttr(TagAttributes[] attrs, int tagType) {
        // If two entries share a type, the earlier one wins. In tagAttrs each type appears once,
        // so the order of entries there does not change the result.
        for (int index = 0; index < attrs.length; index++)
            if (attrs[index].getTagType() == tagType)
                return attrs[index];

        // Reached for an empty array or any type with no entry. With tagAttrs this covers 0, 7
        // (HtmlTag) and 16 to 19 (MatrixTag, RowTag, ColumnTag, EndMatrixTag), so those throw,
        // with a message such as "unknown tag type 7".
        throw new IndexOutOfBoundsException("unknown tag type " + tagType);
    }

    /**
     * Holds 20 definitions, each keyed by the code passed first to its constructor; the codes are
     * 1 to 6, 8 to 15 and 20 to 25, in no numeric order, so lookups go through getTagAttr. Types
     * 1, 2, 3, 4, 15, 20, 22 and 25 pass null as the second argument. Types 5, 6, 11 and 13
     * instead pass a leading item built from the single name "select" with index 0. Types 8, 9,
     * 10, 12, 14, 21, 23 and 24 pass one built from "select", "value" and "evaluate" with indexes
     * 0, 1, 2. Most entries end with nickname, description and an enabled item taking its default
     * and choices from enabledValues. The type 22 entry has only nickname and description.
     */
    public static final TagAttributes[] tagAttrs = { new TagAttributes(15,
            null, new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("width", "The chart width", 1,
                            false),
                    new TagAttributes.TagItem("height", "The chart height", 1,
                            false),
                    new TagAttributes.TagItem("style", "The chart style", 1,
                            false),
                    new TagAttributes.TagItem("layout-chart",
                            "Detailed layout settings", 1, false),
                    new TagAttributes.TagItem("format-title",
                            "Format the chart title", 1, false),
                    new TagAttributes.TagItem("format-legend",
                            "Format the legend", 1, false),
                    new TagAttributes.TagItem("format-background",
                            "Format the background of the chart", 1, false),
                    new TagAttributes.TagItem("format-wall",
                            "Format the wall of a 3-D chart", 1, false),
                    new TagAttributes.TagItem("format-floor",
                            "Format the floor of a 3-D chart", 1, false),
                    new TagAttributes.TagItem("format-plot",
                            "Format the plot area of a chart", 1, false),
                    new TagAttributes.TagItem("chart-title",
                            "The title of the chart", 1, false),
                    new TagAttributes.TagItem(1, "nickname",
                            "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description",
                            "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled",
                            "If true this tag is processed, if false it is ignored",
                            3, enabledValues[0],
                            (java.lang.String[]) enabledValues) }, true, false),

    new TagAttributes(20, null,
            new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("width", "The gauge width", 1,
                            false),
                    new TagAttributes.TagItem("height", "The gauge height", 1,
                            false),
                    new TagAttributes.TagItem(1, "nickname",
                            "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description",
                            "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled",
                            "If true this tag is processed, if false it is ignored",
                            3, enabledValues[0],
                            (java.lang.String[]) enabledValues) }, true, false),

    new TagAttributes(1, null, new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, false, false),

    // EndForEachTag
    new TagAttributes(2, null, new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("deleteRow",
                    "Suppress this row on output (requires foreach order be set to 'row' or 'column').",
                    3, "false", new String[] {
                            "false", "true" }),
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, false, false),

    // EndIfTag
    new TagAttributes(3, null, new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, false, false),

    // EndLinkTag
    new TagAttributes(4, null, new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, false, false),

    // EscapeTag
    new TagAttributes(5, new TagAttributes.TagItem(new String[] { "select" },
            new int[] { 0 }, 4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem(
                    "type",
                    "Set the report type for this escape.",
                    3,
                    true,
                    new String[] { "ALL", "HTM", "RTF", "TXT" }),
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, false),

    // ForEachTag
    new TagAttributes(6, new TagAttributes.TagItem(new String[] { "select" },
            new int[] { 0 }, 4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("var",
                    "The name used to access this node in the loop.", 2, false),
            new TagAttributes.TagItem("varStatus",
                    "The name used to access the loop status.", 2, false),
            new TagAttributes.TagItem("begin", "The row to start with (default 0).", 0, false, "Advanced"),
            new TagAttributes.TagItem("step",
                    "How many rows to advance each loop (default 1)", 0, false, "Advanced"),
            new TagAttributes.TagItem("end", "The last row to process (default infinity).", 0,
                    false, "Advanced"),
            new TagAttributes.TagItem("restart",
                    "Restart numbered lists each loop.",
                    3, "false", new String[] {
                            "false", "true" }, "Advanced"),
            new TagAttributes.TagItem(
                    "break",
                    "Place a worksheet or section break at the start of each iteration.",
                    3,
                    "",
                    new String[] { "", "sheet", "page", "even", "odd" }, "Advanced"),
            new TagAttributes.TagItem(
                    "name",
                    "The worksheet name when creating new worksheet.",
                    4, false, "Advanced",
                    "break:sheet"),
            new TagAttributes.TagItem("order",
                    "How to expand the foreach (default legacy).",
                    3, "legacy", new String[] {
                            "legacy", "row", "column" }),
            new TagAttributes.TagItem(
                    "block",
                    "Expand the foreach as a block (entire foreach must be in a table).",
                    3, "false", new String[] {
                            "false", "true" }),
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, true),

    // FunctionTag
    new TagAttributes(13, new TagAttributes.TagItem(new String[] { "select" },
            new int[] { 0 }, 4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("function",
                    "What function to call.", 3, true,
                    new String[] { "AVERAGE", "COUNT", "MAX", "MIN", "SUM" }),
            new TagAttributes.TagItem("default",
                    "The text to substitute in if the node does not exist.", 1,
                    false),
            new TagAttributes.TagItem("type",
                    "How to format the returned value.",
                    3, "", new String[] { "", "NUMBER",
                            "CURRENCY", "PERCENT", "DATE", "TIME", "BOTH",
                            "RTF", "XML", "BITMAP" }),
            new TagAttributes.TagItem("display",
                    "If an empty value should be displayed.", 1, false),
            new TagAttributes.TagItem("input",
                    "This pattern is passed to DecimalFormat/SimpleDateFormat to read the data.", 1, false),
            new TagAttributes.TagItem(
                    "pattern",
                    "This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false),
            new TagAttributes.TagItem(
                    "var",
                    "The name used to access this value later in the document.",
                    2, false),
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, true),

    // IfTag
    new TagAttributes(8, new TagAttributes.TagItem(new String[] { "select",
            "value", "evaluate" }, new int[] { 0, 1, 2 },
            4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("notEmpty",
                    "The node cannot be empty.", 3,
                    "false", new String[] { "false", "true" }),
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, true),

    // ImportTag
    new TagAttributes(9, new TagAttributes.TagItem(new String[] { "select",
            "value", "evaluate" }, new int[] { 0, 1, 2 },
            4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("type",
                    "Force the file type.", 7, false,
                    new String[] { "", "BITMAP", "PDF", "TEMPLATE", "TXT" }),
            new TagAttributes.TagItem("display",
                    "If an empty value should be displayed.", 1, false),
            new TagAttributes.TagItem(
                    "credentials",
                    "Specify the username and password used to access the file.",
                    1, false),
            new TagAttributes.TagItem("source",
                    "Set the protocol used to read the imported file.",
                    3, "", new String[] { "", "FILE",
                            "URL", "REST", "ASSEMBLY", "SHAREPOINT",
                            "APP-CLASS", "SYSTEM-CLASS", "THREAD" }),
            new TagAttributes.TagItem("image-size",
                    "How to determine the bitmap size.",
                    3, "", new String[] { "",
                            "bitmap", "specified", "specified-width",
                            "fill-width" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("height",
                    "The height of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("width",
                    "The width of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("horz-align",
                    "Horizontal alignment for the bitmap.",
                    3, "", new String[] { "", "left",
                            "center", "right" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("vert-align",
                    "Vertical alignment for the bitmap.",
                    3, "", new String[] { "", "top",
                            "center", "bottom" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("horz-position",
                    "Horizontal positioning for the bitmap.",
                    3, "", new String[] { "", "column",
                            "inline", "margin", "page" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("vert-position",
                    "Vertical positioning for the bitmap.",
                    3, "", new String[] { "", "inline",
                            "line", "margin", "para", "page" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("wrap",
                    "How to wrap text arond the image.",
                    3, "", new String[] { "", "INLINE",
                            "FRONT", "BEHIND", "SQUARE" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem(
                    "inline",
                    "If the imported file should be inserted inline in the document.",
                    3, "false", new String[] { "true",
                            "false" }, "Document", "type:TEMPLATE"),
            new TagAttributes.TagItem(
                    "break",
                    "If the imported file should have section breaks before/after it.",
                    3, "", new String[] { "",
                            "before-page", "after-page", "both-page" }, "Document", "type:TEMPLATE"),
            new TagAttributes.TagItem("default",
                    "The file location if the node does not exist.", 1, false),
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, false),

    // LinkTag
    new TagAttributes(10, new TagAttributes.TagItem(new String[] { "select",
            "value", "evaluate" }, new int[] { 0, 1, 2 },
            4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, false),

    // OutTag
    new TagAttributes(12, new TagAttributes.TagItem(new String[] { "select",
            "value", "evaluate" }, new int[] { 0, 1, 2 },
            4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem(
                    "default",
                    "The text to substitute in if the node does not exist (text only).",
                    1, false, "Advanced"),
            new TagAttributes.TagItem("type",
                    "What type of data this will display.",
                    7, "", new String[] { "",
                            "BITMAP", "DATE", "NUMBER", "TEMPLATE" }),
            new TagAttributes.TagItem("display",
                    "If an empty value should be displayed.", 1, false, "Advanced"),
            new TagAttributes.TagItem(
                    "input",
                    "This pattern is passed to DecimalFormat/SimpleDateFormat to read the data.", 1, false, "Advanced",
                    "type:DATE:NUMBER:"),
            new TagAttributes.TagItem(
                    2,
                    "pattern",
                    "This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false),
            new TagAttributes.TagItem(
                    "format",
                    "This pattern will format the data. It uses the Excel format commands.",
                    8, false, null, "type:DATE:NUMBER:"),
            new TagAttributes.TagItem(
                    "condition",
                    "This is used to set up conditional formatting rules",
                    9, false, null, "type:DATE:NUMBER:"),
            new TagAttributes.TagItem("image-size",
                    "How to determine the bitmap size.",
                    3, "", new String[] { "",
                            "bitmap", "specified", "specified-width",
                            "fill-width" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("height",
                    "The height of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("width",
                    "The width of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("horz-align",
                    "Horizontal alignment for the bitmap.",
                    3, "", new String[] { "", "left",
                            "center", "right" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("vert-align",
                    "Vertical alignment for the bitmap.",
                    3, "", new String[] { "", "top",
                            "center", "bottom" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("horz-position",
                    "Horizontal positioning for the bitmap.",
                    3, "", new String[] { "", "column",
                            "inline", "margin", "page" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("vert-position",
                    "Vertical positioning for the bitmap.",
                    3, "", new String[] { "", "inline",
                            "line", "margin", "para", "page" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("wrap",
                    "How to wrap text arond the image.",
                    3, "", new String[] { "", "INLINE",
                            "FRONT", "BEHIND", "SQUARE" }, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem(
                    "var",
                    "The name used to access this value later in the document.",
                    2, false, null, "type:DATE:NUMBER:"),
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, true),

    // QueryTag
    new TagAttributes(11, new TagAttributes.TagItem(new String[] { "select" },
            new int[] { 0 }, 4, false),
            new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("var",
                            "The name of this query.",
                            2, true),
                    new TagAttributes.TagItem("nickname",
                            "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description",
                            "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(
                            1,
                            "enabled",
                            "If true this tag is processed, if false it is ignored",
                            3,
                            enabledValues[0],
                            (java.lang.String[]) enabledValues) }, true,
            false),

    // SetTag
    new TagAttributes(14, new TagAttributes.TagItem(new String[] { "select",
            "value", "evaluate" }, new int[] { 0, 1, 2 },
            4, false),
            new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("var",
                            "The name of this variable.",
                            2, true),
                    new TagAttributes.TagItem("nickname",
                            "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description",
                            "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(
                            1,
                            "enabled",
                            "If true this tag is processed, if false it is ignored",
                            3,
                            enabledValues[0],
                            (java.lang.String[]) enabledValues) }, true,
            false),

    // SwitchTag
    new TagAttributes(21, new TagAttributes.TagItem(new String[] { "select",
            "value", "evaluate" }, new int[] { 0, 1, 2 },
            4, false),
            new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("var",
                            "The name of this query.",
                            2, false),
                    new TagAttributes.TagItem("nickname",
                            "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description",
                            "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(
                            1,
                            "enabled",
                            "If true this tag is processed, if false it is ignored",
                            3,
                            enabledValues[0],
                            (java.lang.String[]) enabledValues) }, true,
            false),

    new TagAttributes(22, null, new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false) }, false,
            false),

    // CaseTag
    new TagAttributes(23, new TagAttributes.TagItem(new String[] { "select",
            "value", "evaluate" }, new int[] { 0, 1, 2 },
            4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("notEmpty",
                    "The node cannot be empty.", 3,
                    "false", new String[] { "false", "true" }),
            new TagAttributes.TagItem("defaultCase",
                    "If true this tag is the default setting if no cases above were true.",
                    3, "false", new String[] {
                            "true", "false" }),
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, false),

    // DrillDownTag
    new TagAttributes(24, new TagAttributes.TagItem(new String[] { "select",
            "value", "evaluate" }, new int[] { 0, 1, 2 },
            4), new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("variables",
                    "The variables to pass to the linked template.",
                    11, false),
            new TagAttributes.TagItem("nickname",
                    "The display text for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, true, false),

    // EndDrillDownTag
    new TagAttributes(25, null, new TagAttributes.TagItem[] {
            new TagAttributes.TagItem("nickname",
                    "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description",
                    "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled",
                    "If true this tag is processed, if false it is ignored",
                    3, enabledValues[0],
                    (java.lang.String[]) enabledValues) }, false, false) };
}
