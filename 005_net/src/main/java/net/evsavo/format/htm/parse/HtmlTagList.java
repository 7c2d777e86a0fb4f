package net.evsavo.format.htm.parse;

import java.util.ArrayList;

/**
 * <P>
 * A simple class to hold all the HTML tags found in HTML as defined by
 * the W3C's HTML 4.01 DTD.
 * The tags are sorted in a left-to-right top-to-bottom order according to location
 * in the HTML DTD given there.
 */
abstract class HtmlTagList
    {
    /**
     * A list of every single tag there is.
     */
    public static final ArrayList tagNames = new ArrayList();

    static {
        // The trailing numbers are the list indices that the tagRange() calls in formatTags depend
        // on. Inserting or removing a name here shifts every range that follows it.
        tagNames.add("a");					// 000     Anchor
        tagNames.add("abbr");				// 001     Abbreviation
        tagNames.add("acronym");			// 002     Acronym
        tagNames.add("address");			// 003     Address
        tagNames.add("applet");				// 004     Java Applet
        tagNames.add("area");				// 005     Client-Side Image Map Area
        tagNames.add("b");					// 006     Bold
        tagNames.add("base");				// 007     Document Base URI
        tagNames.add("basefont");			// 008     Base Font
        tagNames.add("bdo");				// 009     I18N BiDi Over-ride
        tagNames.add("big");				// 010     Big Font
        tagNames.add("blockquote");			// 011     Long Quotation
        tagNames.add("body");				// 012     Document body
        tagNames.add("br");					// 013     Forced Line Break
        tagNames.add("button");				// 014     Push Button
        tagNames.add("caption");			// 015     Table Caption
        tagNames.add("center");				// 016     Center Align Element
        tagNames.add("cite");				// 017     Citation
        tagNames.add("code");				// 018     Computer Code
        tagNames.add("col");				// 019     Table Column
        tagNames.add("colgroup");			// 020     Table Column Group
        tagNames.add("dd");					// 021     Definition Description
        tagNames.add("del");				// 022     Deleted Text
        tagNames.add("dfn");				// 023     Instance Definition
        tagNames.add("dir");				// 024     Directory List
        tagNames.add("div");				// 025     Block-Level Division
        tagNames.add("dl");					// 026     Definition List
        tagNames.add("dt");					// 027     Definition Term
        tagNames.add("em");					// 028     Emphasis
        tagNames.add("fieldset");			// 029     Form Control Group
        tagNames.add("font");				// 030     Local Font Change
        tagNames.add("form");				// 031     Interactive Form
        tagNames.add("frame");				// 032     Frame Definition
        tagNames.add("frameset");			// 033     Frameset Definition
        tagNames.add("h1");					// 034     Heading
        tagNames.add("h2");					// 035     Heading
        tagNames.add("h3");					// 036     Heading
        tagNames.add("h4");					// 037     Heading
        tagNames.add("h5");					// 038     Heading
        tagNames.add("h6");					// 039     Heading
        tagNames.add("head");				// 040     Document Head
        tagNames.add("hr");					// 041     Horizontal Rule
        tagNames.add("html");				// 042     Document Root Element
        tagNames.add("i");					// 043     Italic
        tagNames.add("iframe");				// 044     Inline SubWindow
        tagNames.add("img");				// 045     Embedded Image
        tagNames.add("input");				// 046     Form Control
        tagNames.add("ins");				// 047     Inserted Text
        tagNames.add("isindex");			// 048     Single Line Prompt
        tagNames.add("kbd");				// 049     Text to be entered
        tagNames.add("label");				// 050     Form Field Label
        tagNames.add("legend");				// 051     Fieldset Legend
        tagNames.add("li");					// 052     List item
        tagNames.add("link");				// 053     A Media-Independent Link
        tagNames.add("map");				// 054     Client-Side Image Map
        tagNames.add("menu");				// 055     Menu List
        tagNames.add("meta");				// 056     Generic MetaData
        tagNames.add("noframes");			// 057     Alternate Content Container For Non Frame-Based Rendering
        tagNames.add("noscript");			// 058     Alternate Content Container For Non Script-Based Rendering
        tagNames.add("object");				// 059     Generic Embedded Object
        tagNames.add("ol");					// 060     Ordered list
        tagNames.add("optgroup");			// 061     Option Group
        tagNames.add("option");				// 062     Selectable Option
        tagNames.add("p");					// 063     Paragraph
        tagNames.add("param");				// 064     Named Property Value
        tagNames.add("pre");				// 065     Pre-Formatted Text
        tagNames.add("q");					// 066     Short Inline Quotation
        tagNames.add("s");					// 067     Strike Through Text
        tagNames.add("samp");				// 068     Sample Program Output
        tagNames.add("script");				// 069     Script Statements
        tagNames.add("select");				// 070     Option Selector
        tagNames.add("small");				// 071     Small Font
        tagNames.add("span");				// 072     Inline Span
        tagNames.add("strike");				// 073     Strike- Through Text
        tagNames.add("strong");				// 074     Strong Emphasis
        tagNames.add("style");				// 075     Style Information
        tagNames.add("sub");				// 076     Subscript
        tagNames.add("sup");				// 077     Superscript
        tagNames.add("table");				// 078     Table
        tagNames.add("tbody");				// 079     Table Body
        tagNames.add("td");					// 080     Table Data Cell
        tagNames.add("textarea");			// 081     Multi-Line Text Input
        tagNames.add("tfoot");				// 082     Table Footer
        tagNames.add("th");					// 083     Table Header Cell
        tagNames.add("thead");				// 084     Table Header
        tagNames.add("title");				// 085     Document Title
        tagNames.add("tr");					// 086     Table Row
        tagNames.add("tt");					// 087     Teletype or Monospaced Text
        tagNames.add("u");					// 088     Underline Text
        tagNames.add("ul");					// 089     Unordered List
        // "var" is index 90, so tagNames holds 91 names.
        tagNames.add("var");				// 090     Instance of a Variable or Program Argument
    }
    
    /**
     * A list of all the tags that imply a format of some sort.
     */
    public static final ArrayList formatTags;

    /**
     * This block must stay after the tagNames block. Static initializers run in text order, and
     * tagRange() reads tagNames.
     */
    static
    {
    // Entries are the lowercase names from tagNames. HtmlParseContext creates one stack per entry
    // keyed by these exact strings, so a tag left out here has no stack there.
    formatTags = new ArrayList();
    formatTags.addAll(tagRange(0, 3)); // Anchor, abbreviation, acronym and address tags.
    formatTags.add("b"); // BOLD
    formatTags.add("big"); // BIG
    // Both indices are inclusive, so 15..18 covers four tags.
    formatTags.addAll(tagRange(15, 18)); // Caption, center, cite and code tags.
    formatTags.add("dfn"); // DEFINITION
    formatTags.add("div"); // DIV
    formatTags.add("font");// FONT
    formatTags.addAll(tagRange(34, 39)); // Headers
    formatTags.add("i"); // ITALIC
    formatTags.add("kbd");// KEYBOARD
    formatTags.add("li"); // List Item
    formatTags.add("p"); // Paragraph
    formatTags.addAll(tagRange(65, 68)); // Various pre, q, s, and samp tag.
    formatTags.addAll(tagRange(71, 74)); // Various small, span, strike, and strong tags.
    formatTags.addAll(tagRange(76, 77));			// SUBSCRIPT and SUPERSCRIPT
    // Index 89 is "ul", so the unordered list counts as a format tag here, while "ol" at 60 does
    // not.
    formatTags.addAll(tagRange(87, 89)); // Various tt, u, and ul tags.
    }

    /**
     * Returns all the tags between and including the two tags whose indices are given.  The given
     * indices are the indices in which the tagNames array would contain them.
     * @param beg The beginning index.
     * @param end The ending index.
     */
    public static ArrayList tagRange(int beg, int end)
    {
    ArrayList range = new ArrayList();
    // The end index is inclusive. An end at or past tagNames.size() throws
    // IndexOutOfBoundsException from ArrayList.get, and beg greater than end returns an empty
    // list.
    for (int i = beg; i < end + 1; ++i)
        range.add(tagNames.get(i));
    return range;
    }
    }
