/*
 * Names the ways line breaks, tabs and runs of spaces in template text can be handled. Helpers
 * copy the constant list and read a mode from its name. The declaration order fixes both the order
 * of values() and the ordinal of each constant.
 */
package net.evsavo.util.whitespace;

/**
 * How linebreak, tab, and space characters are treated. This affects both and XML tag that is marked with <i>prettyPrint</i>
 * or a text Font which has <i>prettyPrint</i> (see below).
 * <p/>
 * The input file is parsed into a stream of characters. First all whitespace (like tabs and multiple spaces) is
 * converted to a single space, and then the whitespace is added back if <i>prettyPrint</i> is true.
 * <p/>
 * <b><i>prettyPrint</i></b> means to try to print the text exactly "as is" in the input file (the template XML or
 * the spreadsheet cell). This means if the writer does:
 * <pre>
 * &lt;root&gt;
 * Animal
 *    List:
 * ----Cat
 * </pre>
 * It will be printed (exactly) as:<br>
 * <i>Animal<br>
 * . . . List:<br>
 * --&nbsp;Cat</i><br>
 * (". . ." is used here instead of tab in order to make the leading tab obvious).
 * <p/>
 * ** <i>Warning: The data does not look like this and this is simply showing you exactly what any linebreaks, tabs,
 * and multiple spaces are in the input.</i>
 * <p/>
 * If <i>prettyPrint</i> is false (default), then the whitespace is reduced (all runs of whitespace are converted to a
 * single space). Hence, for the above example, you would get:<br>
 * <i>Animal List: Cat</i><br>
 * <p/>
 * Using <i>prettyPrint</i> on font is rare. It is used to handle the case when someone cuts and pastes text with
 * extra formatting. This could easily add some extra tags into the XML. To handle this problem, we provide prettyPrint
 * on both the XML and the spreadsheet cell (where the exports to Excel add a lot of extra stuff).
 * <ul>
 * <li><b>IGNORE</b> - Treat linebreaks, tabs, and multiple spaces like any other whitespace (space and orphan words
 * inside a paragraph, paragraph and word at end of document are discarded).</li>
 * <li><b>NEWLINE</b> - Translate linebreaks, tab, and multiple spaces to the appropriate characters. Runs of spaces
 * (i.e., two or more spaces) are converted to a single space and a tab with space. An odd number of leading spaces
 * after a newline are discarded.</li>
 * <li><b>PARAGRAPH</b> - Translate linebreaks, tab, and multiple spaces to the appropriate characters.
 * Runs of spaces (i.e., two or more spaces) are converted to a single space and a tab with space.
 * <b>Paragraph start and paragraph end are set as spaces, not linebreaks.</b> Thus each paragraph start scenarios in
 * the below example must be a paragraph, rather than a linebreak:
 * <pre>
 * [/Listitems]
 * \ \ \ \ &lt;p><i>[ListItem]</i>&lt;/p>
 * [/Listitems]
 *
 * \ \ [ListItem.Text: dot,bold]
 * \ \&lt;p>[Item]&lt;/p>
 * \ \[/ListItem.Text]
 *
 * \ \[ListItem.Sublist],
 * \ \[SubItem.Text: dot,indent=1]
 * \ \&lt;p>[SubItem]&lt;/p>
 * \ \[/SubItem]
 * \ \[/Sublist]
 * [/ListItem]
 * </pre>
 * If this were <b>NEWLINE</b>, then each [ListItem] would have been a line, rather than paragraph.</li>
 * <li><b>LINEBREAK</b> - Deprecated.</li>
 * </ul>
 */
public enum WhitespaceMode {
    /**
     * LINEBREAK is deprecated but still a constant, so parse accepts it and values() includes it.
     */
    IGNORE, @Deprecated
    LINEBREAK, NEWLINE, PARAGRAPH;

    public static WhitespaceMode[] copyValues() {
        // values() already builds a new array and the clone adds a second copy, so callers may
        // change the result freely.
        return values().clone();
    }

    public static WhitespaceMode parse(String whitespace) {
        // Matching is exact and case-sensitive against the constant names: "NEWLINE" works, while
        // "newline" or " NEWLINE" throws IllegalArgumentException, and null throws
        // NullPointerException.
        return WhitespaceMode.valueOf(WhitespaceMode.class, whitespace);
    }

}
