/*
 * Maps tag type names to integer codes and back, and holds the table of attribute definitions for
 * each tag type. typeNames is the single name table: a position in it is the code, TypeToEnum
 * scans it for a name, and EnumToType reads it by position. tagAttrs holds one TagAttributes entry
 * per supported code, carrying a color, an optional leading TagItem built from
 * select/value/evaluate names, the list of attribute items and a boolean flag. getTagAttr finds an
 * entry by scanning for a matching code. All state is static and built once at class
 * initialization, and enabledValues must be set before tagAttrs is built.
 */
package net.evsavo.datasource;

import net.evsavo.document.RgbColor;
import net.evsavo.tags.TagAttributes;

/**
 * Attribute definitions for the template tags, plus conversions between tag type names and their enum values.
 */
public class DataSourceTags {

    /**
     * The array position is the tag code, so the numbers in the trailing comments are the values
     * TypeToEnum returns and EnumToType accepts. Positions 0 and 20 hold the empty string. The
     * first argument of every TagAttributes entry in tagAttrs is one of these positions, so
     * inserting, removing or reordering a name here shifts every later code and breaks those
     * entries silently. The table runs from 0 to 26, giving 27 slots.
     */
    private static String[] typeNames = {
        "",                 // 0
        "ElseTag",          // 1
        "EndForEachTag",    // 2
        "EndIfTag",         // 3
        "EndLinkTag",       // 4
        "EscapeTag",        // 5
        "ForEachTag",       // 6
        "HtmlTag",          // 7
        "IfTag",            // 8
        "ImportTag",        // 9
        "LinkTag" ,         //10
        "QueryTag",         //11
        "OutTag",           //12
        "FunctionTag",      //13
        "SetTag",           //14
        "ChartTag",         //15
        "MatrixTag",        //16
        "RowTag",           //17
        "ColumnTag",        //18
        "EndMatrixTag",     //19
        "",                 //20 unused
        "SwitchTag",        //21
        "EndSwitchTag",     //22
        "CaseTag",          //23
        "DrillDownTag",     //24
        "EndDrillDownTag",  //25
        "BookmarkTag"       //26
    };

    /**
     * Returns the position of the first name in typeNames that equals typeName under the
     * case-sensitive String.equals. For example, "IfTag" gives 8 and "BookmarkTag" gives 26, but
     * "iftag" matches nothing and gives 0. A null argument throws NullPointerException, because
     * equals is called on typeName itself.
     */
    public static int TypeToEnum(String typeName) {
        // The scan starts at 0, so the empty string always matches slot 0 first. Slot 20 can
        // therefore never be returned, even though it also holds "".
        for (int ind = 0; ind < typeNames.length; ind++) {
            // An unlisted name and the empty string both end up as 0. A caller cannot tell
            // "unknown" from an empty name by the result alone.
            if (typeName.equals(typeNames[ind])) {
                // Names in the table are unique apart from the two empty slots, so the first match
                // is the only match for any non-empty name.
                return ind;
            }
        }

        // Falls back to 0 rather than throwing, so an unrecognised name is treated like slot 0.
        // Passing that result to getTagAttr then throws, because tagAttrs has no entry with code
        // 0.
        return 0;
    }

    /**
     * Reads the name directly by position, with no range check of its own. For example, 12 gives
     * "OutTag", while 0 and 20 give "". Any value below 0 or above 26 throws
     * ArrayIndexOutOfBoundsException. For every non-empty listed name n, EnumToType(TypeToEnum(n))
     * returns n again.
     */
    public static String EnumToType(int tagEnum) {
        // The result is the shared table element itself, so the same String instance is returned
        // on every call for a given code.
        return typeNames[tagEnum];
    }

    /**
     * Searches any array of TagAttributes, not only this class's tagAttrs, by comparing each
     * entry's getTagType() with tagType. The position of an entry does not equal its code: in
     * tagAttrs, code 15 sits at position 0, code 12 at position 9 and code 11 at position 10.
     * Lookup must therefore go through this scan and not through array indexing. An empty array
     * goes straight to the exception, and a null element reached before a match throws
     * NullPointerException.
     */
    public static TagAttributes getTagAttr(TagAttributes[] tagAttrs, int tagType) {
        // The scan runs in array order, so if two entries carried the same code, the earlier one
        // would always win and the later one would never be returned.
        for (int ind = 0; ind < tagAttrs.length; ind++) {
            if (tagAttrs[ind].getTagType() == tagType)  {
                // Returns the array element itself, so the caller gets the same TagAttributes
                // instance that tagAttrs holds.
                return tagAttrs[ind];
            }
        }

        // A code with a name in typeNames but no entry in the given array ends here. In tagAttrs
        // that covers 0, 5, 7, 13, 16 to 20, and any value outside 0 to 26.
        // IndexOutOfBoundsException is unchecked, so callers are not forced to handle it.
        throw new IndexOutOfBoundsException("unknown tag type " + tagType);
    }

    /**
     * Holds the four choices, with "on" first, offered by the "enabled" item of every tag; the
     * same array instance is passed to every one of those items. It must stay declared above
     * tagAttrs, because static field initializers run in textual order. Placed below it, every
     * "enabled" item would be built while this field is still null.
     */
    private static final String[] enabledValues = {"on", "off", "engine-only", "autotag-only"};

    /**
     * Holds 18 entries, one per supported code, listed in an order unrelated to the codes (15, 1,
     * 2, 3, 4, 6, 8, 9, 10, 12, 11, 14, 21 to 26). Each entry passes, in order: its code from
     * typeNames, an RgbColor, either null or a TagItem built from parallel name and position
     * arrays such as select/value/evaluate with 0/1/2, its attribute items, and a boolean. Within
     * one entry, some items share a name and differ only in their integer second argument, as with
     * anchor, type and break. A name alone therefore does not identify an item, and adding an
     * entry with a code already present would leave it unreachable through getTagAttr.
     */
    public final static TagAttributes[] tagAttrs = {
        // # a chart
        new TagAttributes(15, RgbColor.BLACK, null, new TagAttributes.TagItem[]{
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
            new TagAttributes.TagItem("anchor", 9, "Place chart tag after the forEach with this ${var} value.", 14, false, "Advanced", null),
            new TagAttributes.TagItem("anchor",10, "Place chart tag after the forEach with this ${var} value.", 14, false, "Advanced", null),
            new TagAttributes.TagItem(2, "series-per-graph", "Series per graph in the form \"[3,5,2]\"", 1, false),
            new TagAttributes.TagItem(1, "nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
        }, true),
        // # the else branch of an IF block
        new TagAttributes(1, new RgbColor(0, 255, 0), null, new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
        }, false),
        // # the end of a forEach block
        new TagAttributes(2, new RgbColor(255, 125, 10), null, new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("deleteRow", "Suppress this row on output (requires foreach order be set to 'row' or 'column').", 3, "false", new String[]{"false", "true"}),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
        }, false),
        // # the end of an IF block
        new TagAttributes(3, new RgbColor(0, 153, 0), null, new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
        }, false),
        // # the end of a link
        new TagAttributes(4, new RgbColor(222, 169, 0), null, new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
        }, false),
        // # a place to control forEach blocks.
        new TagAttributes(6, new RgbColor(255, 125, 10),
                new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("var", "The name used to access this node in the loop.", 2, false),
            new TagAttributes.TagItem("varStatus", "The name used to access the loop status.", 2, false),
            new TagAttributes.TagItem("begin", "The row to start with (default 0).", 0, false, "Advanced"),
            new TagAttributes.TagItem("step", "How many rows to advance each loop (default 1)", 0, false, "Advanced"),
            new TagAttributes.TagItem("end", "The last row to process (default infinity).", 0, false, "Advanced"),
            new TagAttributes.TagItem("restart", "Restart numbered lists each loop.", 3, "false", new String[]{"false", "true"}, "Advanced"),
            new TagAttributes.TagItem("break", 8, "Place a section break at the start of each iteration.", 3, "", new String[]{"", "page", "even", "odd"}, "Advanced"),
            new TagAttributes.TagItem("break", 9, "Place a worksheet break at the start of each iteration.", 3, "", new String[]{"", "sheet", "page"}, "Advanced"),
            new TagAttributes.TagItem("break", 10, "Create new slides after this many iterations.", 0, false, "Advanced", null),
            new TagAttributes.TagItem("name", 9, "The worksheet name when creating new worksheet.", 4, false, "Advanced", "break:sheet"),
            new TagAttributes.TagItem("order", "How to expand the foreach (default legacy).", 3, "legacy", new String[]{"legacy", "row", "column"}),
            new TagAttributes.TagItem("block", "Expand the foreach as a block (entire foreach must be in a table).", 3, "false", new String[]{"false", "true"}),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // # an IF block
        new TagAttributes(8, new RgbColor(0, 153, 0),
                new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false),
            new TagAttributes.TagItem("notEmpty", "The node cannot be empty.", 3, "false",  new String[]{"false", "true"}),
            new TagAttributes.TagItem("deleteRow", "Attempt to delete the last empty row after the IF block is skipped.", 3, "true", new String[]{"false", "true"}),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // # a place to import other files
        new TagAttributes(9, new RgbColor(112, 48, 160),
                new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("type", 8, "Force the file type.", 7, false, new String[]{"", "BITMAP", "PDF", "TEMPLATE", "TXT"}),
            new TagAttributes.TagItem("type", 9, "Force the file type.", 7, false, new String[]{"", "BITMAP", "PDF", "TEMPLATE", "TXT"}),
            new TagAttributes.TagItem("type", 10, "Force the file type.", 7, false, new String[]{"", "BITMAP", "TEMPLATE", "TXT"}),
            new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false),
            new TagAttributes.TagItem("connection-string", "Specify the connection string used to access the file.", 13, false),

            new TagAttributes.TagItem("image-size", "How to determine the bitmap size.", 3, "", new String[]{"", "bitmap", "specified", "specified-width", "specified-height", "fill-width"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("height", "The height of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("width", "The width of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("horz-align", "Horizontal alignment for the bitmap.", 3, "", new String[]{"", "left", "center", "right"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("vert-align", "Vertical alignment for the bitmap.", 3, "", new String[]{"", "top", "center", "bottom"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("horz-position", "Horizontal positioning for the bitmap.", 3, "", new String[]{"", "column", "inline", "margin", "page"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("vert-position", "Vertical positioning for the bitmap.", 3, "", new String[]{"", "inline", "line", "margin", "para", "page"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("wrap", "How to wrap text arond the image.", 3, "", new String[]{"", "INLINE", "FRONT", "BEHIND", "SQUARE"}, "Bitmap", "type:BITMAP"),

            new TagAttributes.TagItem("inline", "If the imported file should be inserted inline in the document.", 3, "false", new String[]{"true", "false"}, "Document", "type:TEMPLATE"),
            new TagAttributes.TagItem("use-parent-format", "If the imported file use the parent's formatting at the start.", 3, "false", new String[]{"true", "false"}, "Document", "type:TEMPLATE"),
            new TagAttributes.TagItem("use-child-styles", "Use styles of the document being imported.", 3, "", new String[]{"", "true", "false"}, "Document", "type:TEMPLATE"),
            new TagAttributes.TagItem("break", 8, "If the imported file should have section breaks before/after it.", 12, "", new String[]{"", "before-page", "after-page", "before-inline", "after-inline", "distinct", "continuous", "page", "even", "odd"}, "Document", "type:TEMPLATE"),

            new TagAttributes.TagItem("anchor", 9, "Place import (bitmap) tag after the forEach with this ${var} value.", 14, false, "Advanced", "type:BITMAP"),
            new TagAttributes.TagItem("anchor",10, "Place import (bitmap) tag after the forEach with this ${var} value.", 14, false, "Advanced", "type:BITMAP"),
            new TagAttributes.TagItem("default", "The file location if the node does not exist.", 1, false),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // # a place to control hyperlinks
        new TagAttributes(10, new RgbColor(222, 169, 0),
                new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false),
            new TagAttributes.TagItem("type", "What type of link.", 7, "", new String[]{"", "link", "bookmark"}),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // format a data value
        new TagAttributes(12, new RgbColor(0, 0, 255),
                new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("default", "The text to substitute in if the node does not exist (text only).", 1, false, "Advanced"),
            new TagAttributes.TagItem("type", 8, "What type of data this will display.", 7, "",
                    new String[]{"", "BASE64_TEMPLATE", "BITMAP", "DATE", "HEX_TEMPLATE", "NUMBER", "PDF", "TEMPLATE", "TXT"}),
            new TagAttributes.TagItem("type", 9, "What type of data this will display.", 7, "",
                    new String[]{"", "BASE64_TEMPLATE", "BITMAP", "DATE", "HEX_TEMPLATE", "NUMBER", "PDF", "TEMPLATE", "TXT"}),
            new TagAttributes.TagItem("type", 10, "What type of data this will display.", 7, "",
                    new String[]{"", "BASE64_TEMPLATE", "BITMAP", "DATE", "HEX_TEMPLATE", "NUMBER", "TEMPLATE", "TXT"}),
            new TagAttributes.TagItem("input", "This pattern is passed to DecimalFormat/SimpleDateFormat to read the data.", 1, false, "Advanced", "type:DATE:NUMBER"),
            new TagAttributes.TagItem(2,  "pattern", "This pattern is passed to DecimalFormat/SimpleDateFormat to format the data.", 1, false),
            new TagAttributes.TagItem("format", "This pattern will format the data. It uses the Excel format commands.", 8, false),
            new TagAttributes.TagItem("condition", "This is used to set up conditional formatting rules", 9, false, null, "type:DATE:NUMBER"),

            new TagAttributes.TagItem("image-size", "How to determine the bitmap size.", 3, "", new String[]{"", "bitmap", "specified", "specified-width", "specified-height", "fill-width"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("height", "The height of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("width", "The width of the bitmap in twips.", 0, false, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("horz-align", "Horizontal alignment for the bitmap.", 3, "", new String[]{"", "left", "center", "right"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("vert-align", "Vertical alignment for the bitmap.", 3, "", new String[]{"", "top", "center", "bottom"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("horz-position", "Horizontal positioning for the bitmap.", 3, "", new String[]{"", "column", "inline", "margin", "page"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("vert-position", "Vertical positioning for the bitmap.", 3, "", new String[]{"", "inline", "line", "margin", "para", "page"}, "Bitmap", "type:BITMAP"),
            new TagAttributes.TagItem("wrap", "How to wrap text arond the image.", 3, "", new String[]{"", "INLINE", "FRONT", "BEHIND", "SQUARE"}, "Bitmap", "type:BITMAP"),

            new TagAttributes.TagItem("use-parent-format", "If the imported file use the parent's formatting at the start.", 3, "false", new String[]{"true", "false"}, "Document", "type:TEMPLATE"),
            new TagAttributes.TagItem("use-child-styles", "Use styles of the document being imported.", 3, "", new String[]{"", "true", "false"}, "Document", "type:TEMPLATE"),
            new TagAttributes.TagItem("anchor", 9, "Place out (bitmap) tag after the forEach with this ${var} value.", 14, false, "Advanced", "type:BITMAP"),
            new TagAttributes.TagItem("anchor",10, "Place out (bitmap) tag after the forEach with this ${var} value.", 14, false, "Advanced", "type:BITMAP"),

            new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false),
            new TagAttributes.TagItem("display", "If an empty value should be displayed.", 1, false, "Advanced"),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // declare a query
        new TagAttributes(11, new RgbColor(255, 0, 102),
                new TagAttributes.TagItem(new String[]{"select"}, new int[]{0}, 4, false),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("var", "The name of this query.", 2, true),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // declare a variable
        new TagAttributes(14, new RgbColor(128, 128, 0),
                new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("var", "The name of this variable.", 2, true),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem("type", "Convert value to this type (if set)..", 7, "", new String[]{"", "DATE", "NUMBER", "TXT"}),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // # a SWITCH block
        new TagAttributes(21, new RgbColor(192, 0, 0),
                new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("var", "The name of this query.", 2, false),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // # the end of a SWITCH block
        new TagAttributes(22, new RgbColor(192, 0, 0), null, new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
        }, false),
        // # a case inside a SWITCH block.
        new TagAttributes(23, new RgbColor(255, 0, 0),
            new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("var", "The name used to access this value later in the document.", 2, false),
            new TagAttributes.TagItem("notEmpty", "The node cannot be empty.", 3, "false", new String[]{"false", "true"}),
            new TagAttributes.TagItem("defaultCase", "If true this tag is the default setting if no cases above were true.", 3, "false", new String[]{"true", "false"}),
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),
        // # a drill down to a linked template.
        new TagAttributes(24, RgbColor.BLACK,
            new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("variables", "The variables to pass to the linked template.", 11, false),
            new TagAttributes.TagItem("nickname", "The display text for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true),


        // # the end of a drill down
        new TagAttributes(25, RgbColor.BLACK, null, new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues)
        }, false),
        // # a bookmark
        new TagAttributes(26, new RgbColor(0, 102, 255),
            new TagAttributes.TagItem(new String[]{"select", "value", "evaluate"}, new int[]{0, 1, 2}, 4, false),
            new TagAttributes.TagItem[]{
            new TagAttributes.TagItem("nickname", "The title for this tag.", 1, false),
            new TagAttributes.TagItem(1, "description", "A full description of this tag.", 1, false),
            new TagAttributes.TagItem(1, "enabled", "If true this tag is processed, if false it is ignored", 3, "on", enabledValues),
            buildErrorHandlingAttribute()
        }, true)
    };

    /**
     * Builds a new "error-handling" TagItem on every call, so each of the 13 entries that list it
     * gets its own instance and its own option array. It offers six fixed options and is grouped
     * under "Advanced". As a static method, it can be called from the tagAttrs initializer
     * wherever it is declared, since method bodies are not subject to the textual order that
     * governs static fields.
     */
    private static TagAttributes.TagItem buildErrorHandlingAttribute() {
        // The default "" is not one of the six listed options, unlike the "enabled" item, whose
        // default "on" appears in enabledValues. The option strings double as the shown text, so
        // renaming one changes the value the item offers.
        return new TagAttributes.TagItem("error-handling", "Select how to handle the errors during the template generation.", 12, "", new String[]{"Ignore type error",
                "Ignore formatting error", "Ignore select error", "Node must exist", "Node must not return NULL",
                "Treat warning as error"}, "Advanced");
    }
}
