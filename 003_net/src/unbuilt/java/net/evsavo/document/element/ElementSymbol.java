package net.evsavo.document.element;

/**
 * A character.
 */
public class ElementSymbol extends ElementDisplay {
    // Symbols & invisible chars that are good to know about
    public static final int SOFT_HYPHEN=1;
    public static final int NO_BREAK_HYPHEN=2;
    // w:separator; separator used to separate footnotes / endnotes from the main body of the document
    public static final int SEPARATOR=3;
    // w:contSep; continuation separator used to separate footnotes / endnotes from the main body of the document
    public static final int CONTINUATION_SEPARATOR=4;


    private int symbol;

    private boolean display;


    public ElementSymbol(int symbol) {
        this.symbol = symbol;
    }

    public ElementSymbol(ElementSymbol duplicate) {
        super(duplicate);
        symbol = duplicate.symbol;
        display = duplicate.display;
    }


    public int getSymbol() {
        return symbol;
    }

    public boolean isDisplay()
    {
        return display;
    }

    public void setDisplay(boolean display)
    {
        this.display = display;
    }

    public void setSymbol(int symbol) {
        this.symbol = symbol;
    }

    public java.lang.String getText() {
        // Only the non-breaking hyphen contributes text. Soft hyphens, separators and any other
        // code return an empty string, so they add no characters.
        switch (symbol) {
            case NO_BREAK_HYPHEN:
                return "-";
            default:
                return "";
        }
    }

    /**
     * Create a copy of this element.
     * @return The copy.
     */
    public ElementSymbol
    duplicate(int startPos, int endPos)
    {
        // The symbol is copied whole; startPos and endPos are ignored.
        return new ElementSymbol(this);
    }

    public int getType() {
        return 55;
    }

}
