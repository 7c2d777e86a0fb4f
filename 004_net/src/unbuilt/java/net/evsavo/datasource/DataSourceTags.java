/*
 * Holds static tables that give each template tag name a small integer code and describe the
 * attributes each tag accepts. TypeToEnum and EnumToType convert between a name and its position
 * in tagNames, and getTagAttr picks, from an array such as tagAttrs, the TagAttributes whose
 * getTagType equals a code. Each tagAttrs entry is built from its tag's code, an optional TagItem
 * made from a list of attribute names such as select, test, value or url, the tag's own TagItem
 * list and two boolean flags. A change to tagNames must therefore keep its positions in step with
 * the codes passed to the TagAttributes constructors.
 */
package net.evsavo.datasource;

import net.evsavo.tags.TagAttributes;

/**
 * Every member is static and no method reads instance state, so the tables and lookups are used
 * through the class name without creating a DataSourceTags object.
 */
public class DataSourceTags
{
    /**
     * The position in this array is the tag code. Index 0 holds the empty string and stands for no
     * tag, 1 is ElseTag and 20 is GaugeTag, so valid codes run from 0 to 20. The codes given to
     * the TagAttributes constructors in tagAttrs match these positions, for example 16 for
     * matrixTag and 20 for gaugeTag. Inserting, removing or reordering a name shifts every later
     * code and pairs the attribute lists with the wrong names, and neither lookup method would
     * report it.
     */
    private static String[] tagNames =
    {
        "", "ElseTag", "EndForEachTag", "EndIfTag", "EndLinkTag", "EscapeTag", "ForEachTag", "HtmlTag", "IfTag",
        "ImportTag", "LinkTag", "QueryTag", "OutTag", "FunctionTag", "SetTag", "ChartTag", "MatrixTag", "RowTag", "ColumnTag",
        "EndMatrixTag", "GaugeTag"
    };


    /**
     * Allowed values of the enabled attribute. on comes first, matching the on default that each
     * enabled item is given. This one array is passed to every tag that has an enabled item; the
     * endMatrix, else, endForEach, endIf and endLink entries have no enabled item. It is declared
     * above tagAttrs because static fields are initialized in textual order, so it is already
     * assigned when those items are built.
     */
    private static final String[] enabledValues =
    {
        "on", "off", "engine-only", "autotag-only"
    };


    /**
     * Returns the position of a name in tagNames, using an exact, case-sensitive String.equals
     * comparison: IfTag gives 8 and OutTag gives 12. An unknown name, a name in the wrong case
     * such as iftag, a name with a trailing space and the empty string all give 0, so the result
     * cannot tell an unrecognised name from no tag. A null type throws NullPointerException,
     * because equals is called on it.
     */
    public static int TypeToEnum(String type)
    {
        // Scans from index 0 upward and returns on the first hit. The names are all distinct, so
        // at most one index can match. The empty string matches index 0 here and returns the same
        // 0 as the fallback below.
        for (int i = 0; i < DataSourceTags.tagNames.length; i++)
            if (type.equals(DataSourceTags.tagNames[i]))
                return (i);
        // Reached only when no name matched. No tagAttrs entry is constructed with code 0, so this
        // result has no attribute list in that table.
        return(0);
    }


    /**
     * Inverse of TypeToEnum for codes 0 to 20: EnumToType(12) returns OutTag and EnumToType(0)
     * returns the empty string. For any name in tagNames, EnumToType(TypeToEnum(name)) gives back
     * the same name. For any other name it gives the empty string.
     */
    public static String EnumToType(int tag)
    {
        // There is no range check. A negative code, or one equal to or above tagNames.length (21),
        // throws ArrayIndexOutOfBoundsException instead of returning a default.
        return (DataSourceTags.tagNames[tag]);
    }


    /**
     * Finds, by linear scan, the entry of the given array whose getTagType equals tag. The array
     * need not be sorted by code. This matters because tagAttrs is not in code order: its first
     * entry is built with code 16 for matrixTag, so it cannot be indexed by code directly. A null
     * array or a null element throws NullPointerException when it is dereferenced.
     */
    public static TagAttributes getTagAttr(TagAttributes[] tagAttributes, int tag)
    {
        // The first match wins, so if two entries report the same type, the later one is never
        // returned. The number of comparisons grows with the array length; for tagAttrs it is at
        // most 20.
        for (int i = 0; i < tagAttributes.length; i++)
            if (tagAttributes[i].getTagType() == tag)
                return (tagAttributes[i]);

        // Thrown when nothing matched, rather than returning null. Callers get no null to check,
        // but must expect this unchecked exception; the message carries the code, as in unknown
        // tag type 0.
        throw new IndexOutOfBoundsException("unknown tag type " + tag);
    }


    // Attribute definitions per tag; the tag type is the index into tagNames.
    public static final TagAttributes[] tagAttrs =
    {
        //matrixTag
        new TagAttributes(16, null,
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),

        //endMatrixTag
        new TagAttributes(19, null,
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false)
                 },
                 false, false),

        //rowTag
        new TagAttributes(17, new TagAttributes.TagItem(new String[] {"select"}, 4),
                 new TagAttributes.TagItem[] {
                   new TagAttributes.TagItem("rowPatterns", "The number of sets of rows.", 0, false),
                   new TagAttributes.TagItem("rowsPerSet", "The number of rows in each set.", 0, false),
                   new TagAttributes.TagItem("var", "The name used to access this node in the loop.", 2, true),
                   new TagAttributes.TagItem("varStatus", "The name used to access the loop status.", 2, false),
                   new TagAttributes.TagItem("begin", "The row to start with (default 0).", 0, false),
                   new TagAttributes.TagItem("step", "How many rows to advance each loop (default 1)", 0, false),
                   new TagAttributes.TagItem("end", "The last row to process (default infinity).", 0, false),
                   new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                   new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                   new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 false, false),

        //columnTag
        new TagAttributes(18, new TagAttributes.TagItem(new String[] {"select"}, 4),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("columnPatterns", "The number of sets of columns.", 0, false),
                    new TagAttributes.TagItem("columnsPerSet", "The number of columns in each set.", 0, false),
                    new TagAttributes.TagItem("var", "The name used to access this node in the loop.", 2, true),
                    new TagAttributes.TagItem("varStatus", "The name used to access the loop status.", 2, false),
                    new TagAttributes.TagItem("begin", "The row to start with (default 0).", 0, false),
                    new TagAttributes.TagItem("step", "How many rows to advance each loop (default 1)", 0, false),
                    new TagAttributes.TagItem("end", "The last row to process (default infinity).", 0, false),
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 false, false),

          //chartTag
        new TagAttributes(15, null,
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("width", "The chart width", 1, false),
                    new TagAttributes.TagItem("height", "The chart height", 1, false),
                    new TagAttributes.TagItem("style", "The chart style", 1, false),
                    new TagAttributes.TagItem("layout", "The chart layout", 1, false),
                    new TagAttributes.TagItem("layout-format", "Detailed layout settings", 1, false),
                    new TagAttributes.TagItem("format-title", "Format the shart title", 1, false),
                    new TagAttributes.TagItem("format-label", "Format the axis labels", 1, false),
                    new TagAttributes.TagItem("format-legend", "Format the legend", 1, false),
                    new TagAttributes.TagItem("format-background", "Format the background of the chart", 1, false),
                    new TagAttributes.TagItem("format-wall", "Format the wall of a 3-D chart", 1, false),
                    new TagAttributes.TagItem("format-floor", "Format the floor of a 3-D chart", 1, false),
                    new TagAttributes.TagItem("format-plot", "Format the plot area of a chart", 1, false),
                    new TagAttributes.TagItem("chart-title", "The title of the chart", 1, false),
                    new TagAttributes.TagItem("x-label", "The label for the X axis", 1, false),
                    new TagAttributes.TagItem("y-label", "The label for the Y axis", 1, false),
                    new TagAttributes.TagItem("z-label", "The label for the Z axis", 1, false),
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),

         //gaugeTag
        new TagAttributes(20, null,
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("width", "The gauge width", 1, false),
                    new TagAttributes.TagItem("height", "The gauge height", 1, false),
                     new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),

        //elseTag
        new TagAttributes(1, null,
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false)
                 },
                 false, false),

        //endForEachTag
        new TagAttributes(2, null,
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false)
                 },
                 false, false),

        //endIfTag
        new TagAttributes(3, null,
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false)
                 },
                 false, false),

        //endLinkTag
        new TagAttributes(4, null,
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false)
                 },
                 false, false),

        //escapeTag
        new TagAttributes(5, new TagAttributes.TagItem(new String[] {"select"}, 4),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("type", "Set the report type for this escape.", 3, true, new String[] {"ALL", "HTM", "RTF", "TXT"}),
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),

        //forEachTag
        new TagAttributes(6, new TagAttributes.TagItem(new String[] {"select"}, 4),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("var", "The name used to access this node in the loop.", 2, false),
                    new TagAttributes.TagItem("varStatus", "The name used to access the loop status.", 2, false),
                    new TagAttributes.TagItem("begin", "The row to start with (default 0).", 0, false),
                    new TagAttributes.TagItem("step", "How many rows to advance each loop (default 1)", 0, false),
                    new TagAttributes.TagItem("end", "The last row to process (default infinity).", 0, false),
                    new TagAttributes.TagItem("restart", "Restart numbered lists each loop.", 3, "false", new String[] {"false", "true"}),
                    new TagAttributes.TagItem("break", "Place a worksheet or section break at the start of each iteration.",
                            3, "", new String[] {"", "sheet", "page", "even", "odd"}),
                    new TagAttributes.TagItem("name", "The worksheet name if break=sheet.", 4, false),
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, true),

        //functionTag
        new TagAttributes(13, new TagAttributes.TagItem(new String[] {"select"}, 4),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("function", "What function to call.", 3, true, new String[] {"AVERAGE", "COUNT", "MAX", "MIN", "SUM"}),
                    new TagAttributes.TagItem("default", "The text to substitute in if the node does not exist.", 1, false),
                    new TagAttributes.TagItem("type", "How to format the returned value.", 3, "", new String[] {"", "NUMBER", "CURRENCY", "PERCENT", "DATE", "TIME", "BOTH", "RTF", "XML", "BITMAP"}),
                    new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false),
                    new TagAttributes.TagItem("input", "This pattern is passed to DecimalFormat/SimpleDateFormat to read the data.", 1, false),
                    new TagAttributes.TagItem("pattern", "This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false),
                    new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false),
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, true),

        //htmlTag
        new TagAttributes(7, new TagAttributes.TagItem(new String[] {"select"}, 4),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false),
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),

        //ifTag
        new TagAttributes(8, new TagAttributes.TagItem(new String[] {"select", "test"}, 4),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("notEmpty", "The node cannot be empty.", 3, "false", new String[] {"false", "true"}),
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                     new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, true),

        //importTag
        new TagAttributes(9, new TagAttributes.TagItem(new String[] {"select", "value", "url"}, 4),
                 new TagAttributes.TagItem[] {
                     new TagAttributes.TagItem("type", "Force the file type.", 3, false, new String[] {"", "BITMAP", "PDF", "TEMPLATE", "TXT"}),
                     new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false),
                     new TagAttributes.TagItem("source", "Force the file location.", 3, "", new String[] {"", "THREAD", "APP-CLASS", "SYSTEM-CLASS", "FILE", "URL"}),
                     new TagAttributes.TagItem("height", "The height of the bitmap in twips.", 0, false, "Bitmap"),
                     new TagAttributes.TagItem("width", "The width of the bitmap in twips.", 0, false, "Bitmap"),
                     new TagAttributes.TagItem("horz-align", "Horizontal alignment for the bitmap.", 3, "", new String[] {"", "left", "center", "right"}, "Bitmap"),
                     new TagAttributes.TagItem("vert-align", "Vertical alignment for the bitmap.", 3, "", new String[] {"", "top", "center", "bottom"}, "Bitmap"),
                     new TagAttributes.TagItem("horz-position", "Horizontal positioning for the bitmap.", 3, "", new String[] {"", "column", "inline", "margin", "page"}, "Bitmap"),
                     new TagAttributes.TagItem("vert-position", "Vertical positioning for the bitmap.", 3, "", new String[] {"", "inline", "line", "margin", "para", "page"}, "Bitmap"),
                     new TagAttributes.TagItem("wrap", "How to wrap text arond the image.", 3, "", new String[] {"", "INLINE", "FRONT", "BEHIND", "SQUARE"}, "Bitmap"),
                     new TagAttributes.TagItem("inline", "If the imported file should be inserted inline in the document.", 3, "false", new String[] {"true", "false"}, "Document"),
                     new TagAttributes.TagItem("default", "The file location if the node does not exist.", 1, false),
                     new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                     new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                     new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),


        //linkTag
        new TagAttributes(10, new TagAttributes.TagItem(new String[] {"select", "value", "url"}, 4),
                 new TagAttributes.TagItem[] {
                     new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                     new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                     new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),

        //outTag
        new TagAttributes(12, new TagAttributes.TagItem(new String[] {"select", "value", "evaluate"}, 4),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("default", "The text to substitute in if the node does not exist (text only).", 1, false),
                    new TagAttributes.TagItem("type", "How to format the returned value. Values from BOTH on are deprecated.", 3, "", new String[] {"", "BITMAP", "DATE", "NUMBER", "TEMPLATE", "BOTH", "CURRENCY", "PERCENT", "TIME"}),
                    new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false),
                    new TagAttributes.TagItem("input", "This pattern is passed to DecimalFormat/SimpleDateFormat to read the data.", 1, false),
                    new TagAttributes.TagItem("pattern", "(deprecated) This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false),
                    new TagAttributes.TagItem("format", "This pattern will format the data. It uses the Excel format commands.", 1, false),
                    new TagAttributes.TagItem("height", "The height of the bitmap in twips (bitmap only).", 0, false, "Bitmap"),
                    new TagAttributes.TagItem("width", "The width of the bitmap in twips (bitmap only).", 0, false, "Bitmap"),
                    new TagAttributes.TagItem("horz-align", "Horizontal alignment for the bitmap.", 3, "", new String[] {"", "left", "center", "right"}, "Bitmap"),
                    new TagAttributes.TagItem("vert-align", "Vertical alignment for the bitmap.", 3, "", new String[] {"", "top", "center", "bottom"}, "Bitmap"),
                    new TagAttributes.TagItem("horz-position", "Horizontal positioning for the bitmap.", 3, "", new String[] {"", "column", "inline", "margin", "page"}, "Bitmap"),
                    new TagAttributes.TagItem("vert-position", "Vertical positioning for the bitmap.", 3, "", new String[] {"", "inline", "line", "margin", "para", "page"}, "Bitmap"),
                    new TagAttributes.TagItem("wrap", "How to wrap text arond the image.", 3, "", new String[] {"", "INLINE", "FRONT", "BEHIND", "SQUARE"}, "Bitmap"),
                    new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false),
                    new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                    new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                    new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, true),

        //queryTag
        new TagAttributes(11, new TagAttributes.TagItem(new String[] {"select"}, 4, false),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("var", "The name of this query.", 2, true),
                     new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                     new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                     new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),

        //setTag
        new TagAttributes(14, new TagAttributes.TagItem(new String[] {"value", "evaluate"}, 4, false),
                 new TagAttributes.TagItem[] {
                    new TagAttributes.TagItem("var", "The name of this variable.", 2, true),
                     new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
                     new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
                     new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
                 },
                 true, false),
    };
}
