package net.evsavo.format.rtf;

import net.evsavo.document.FontInfo;

/**
 * Handler that collects the trimmed text of its group.
 * <p/>
 */

public class TextHandler extends RtfHandler {
    private FontInfo trimmed;

    public TextHandler(RtfDocumentReader context) {
        super(context);
        trimmed = new FontInfo();
    }

    public FontInfo getTrimmedText() {
        return trimmed;
    }

    /**
     * Flushes the reader's pending commands.
     *
     * @throws RtfException
     */
    public void onParagraphEnd() throws RtfException {
        // The end of a paragraph flushes the reader's pending commands.
        context.flushCommands();
    }

    public boolean collectsText() {
        return true;
    }

    public void onValue(RtfToken token) {
        // Each value replaces the name, so only the last trimmed value is kept.
        trimmed.setName(token.text.trim());
    }

}
