package net.evsavo.format.htm.parse;

/**
 * Corresponds to an html &lt;td&gt; open/close tag pair.
 */
class TdElement extends ContainerElement {


    public TdElement(String value) {
        super("td", value);
    }

    /**
     * Constructor for another element that is really a TD tag at heart, like a TH tag.
     *
     * @param cellName Tag name of the cell
     * @param value Content of the cell element
     */
    public TdElement(String cellName, String value) {
        // Lets ThElement reuse TdElement's handling while keeping its own tag name.
        super(cellName, value);
    }
}
