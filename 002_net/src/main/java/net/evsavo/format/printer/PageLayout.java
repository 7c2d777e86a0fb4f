package net.evsavo.format.printer;

/**
 * Defines a page in the printer format.
 */
public class PageLayout {
    /**
     * All six values are in twips, as given by the caller.
     */
    private int paperHeight;
    private int paperWidth;
    private int marginLeft;
    private int marginRight;
    private int marginTop;
    private int marginBottom;

    /** Constructor. */
    public PageLayout(int paperHeight, int paperWidth, int marginLeft, int marginRight, int marginTop, int marginBottom) {
        // Height comes before width in this constructor. PrinterRenderer.setBorders takes width
        // first and swaps them when it calls here.
        this.paperHeight = paperHeight;
        this.paperWidth = paperWidth;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.marginTop = marginTop;
        this.marginBottom = marginBottom;
    }

    /** Returns the paper height, in twips. */
    public int getPaperHeight() {
        return paperHeight;
    }

    /** Returns the paper width, in twips. */
    public int getPaperWidth() {
        return paperWidth;
    }

}
