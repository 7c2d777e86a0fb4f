package net.evsavo.document.element;

/**
 * A special character in the document.
 */
public class ElementSymbol extends ElementDisplay {

    /**
     * If at end of page then acts like a regular hyphen. If not at end then acts like nothing.
     * Once a break that would use this as a hyphen has happened, asks that it be just deleted/ignored.
     */
    public static final int SOFT_HYPHEN = 1;

    /**
     * no-break hyphen: just like a SOFT_HYPHEN, but doesn't need to be deleted/ignored.
     */
    public static final int NO_BREAK_HYPHEN = 2;

    /**
     * page and line separator.
     */
    public static final int SEPARATOR = 3;

    /**
     * line separator (for multi-line fields)..
     */
    public static final int CONTINUATION_SEPARATOR = 4;

    /**
     * One of the symbol constants above.
     */
    private int symbol;
    /**
     * Defaults to false. The copy constructor copies it; dup() leaves it false in the copy.
     */
    private boolean display;

    /**
     * Create a symbol.
     *
     * @param symbol Symbol id in array.
     */
    public ElementSymbol(int symbol) {
        this.symbol = symbol;
    }

    /**
     * Duplicate a symbol.
     *
     * @param symbol symbol to duplicate.
     */
    public ElementSymbol(ElementSymbol symbol) {
        // The copy keeps the base element state and the display flag.
        super(symbol);

        this.symbol = symbol.symbol;
        this.display = symbol.display;
    }

    /**
     * Get the symbol type.
     *
     * @return the symbol type.
     */
    public int getSymbol() {
        return symbol;
    }

    /**
     * If true, should be displayed as if it were a regular character.
     *
     * @return true if is display.
     */
    public boolean isDisplay() {
        return display;
    }

    /**
     * Set if should be displayed as if it were a regular character.
     *
     * @param display If true then should be displayed as a regular character.
     */
    public void setDisplay(boolean display) {
        this.display = display;
    }

    /**
     * Set the symbol.
     *
     * @param symbol New symbol id in array.
     */
    public void setSymbol(int symbol) {
        this.symbol = symbol;
    }

    /**
     * Get text of symbol. Only a no-break hyphen has text.
     *
     * @return text of symbol.
     */
    @Override
    public String getText() {
        // Only a no-break hyphen yields visible text. Soft hyphens, separators and unknown ids
        // give an empty string.
        switch (symbol) {
            case NO_BREAK_HYPHEN:
                return "-";
            default:
                return "";
        }
    }

    /**
     * Duplicate an element.
     *
     * @param numFields  not used here.
     * @param dupHeaders not used here.
     * @return the new object.
     */
    @Override
    public ElementSymbol duplicate(int numFields, int dupHeaders) {
        return new ElementSymbol(this);
    }

    /**
     * Duplicate an element. Only the symbol id is copied.
     *
     * @param numFields not used here.
     * @return the new object.
     */
    public Element dup(boolean numFields) {
        // Unlike duplicate(), the base element state is not carried over.
        return new ElementSymbol(symbol);
    }

    /**
     * Get the type id of this element.
     *
     * @return type id of this element.
     */
    @Override
    public int getType() {
        return Element.TYPE_SYMBOL;
    }
}
