/*
 * Reads the font table. While it is open, the font tokenizer is flagged as in the table. A font
 * destination is pushed for each font group, and each finished group adds that font's attributes
 * to the document header. At the end the table is marked done and the default font is applied.
 */
package net.evsavo.format.rtf;

/**
 * Handles the fonttbl destination.
 */
public class FontTableHandler extends RtfDestination {

    private RtfFontDestination current;
    private int startDepth;

    public FontTableHandler(RtfParser sink) {
        super(sink);
        sink.getFontTokenizer().setInTable(true);
        current = null;

        startDepth = sink.getFontTokenizer().getGroupDepth();
    }

    @Override
    public void onToken(RtfToken tk) throws RtfException {
        // A new font destination starts only when none is pending and the tokenizer depth is not
        // below the depth recorded at construction.
        if (current == null && sink.getFontTokenizer().getGroupDepth() >= startDepth) {
            current = new RtfFontDestination(sink);
            sink.addCommand(current);
        }
    }

    @Override
    public void onFinishGroup() throws RtfException {
        sink.getDocument().getHeader().addFont(current.getFontAttributes());
        current = null;
    }

    @Override
    public void onEnd() throws RtfException {
        sink.getFontTokenizer().setInTable(false);
        sink.getFontTokenizer().setFontTableDone(true);

        sink.applyDefaultFont();
    }

}
