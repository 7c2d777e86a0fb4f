package net.evsavo.format.htm.parse;

/**
 * Corresponds to an html &lt;th&gt; open/close tag pair.
 */
class ThElement extends TdElement {
    public ThElement(String value) {
        // Passes "th" as the cell name so it is handled like a td.
        super("th", value);
    }
}
