/*
 * Puts a placeholder on the reader's handler stack; its only choice is whether it captures the
 * group, which follows the dropText flag fixed at construction.
 */
package net.evsavo.format.rtf;

/**
 * A handler that only marks a group on the reader's stack: it holds the place of a table position
 * and stands for a destination whose text is not wanted (such as \docvar when no WR_DATA list is
 * made).
 */
public class RtfDefaultHandler extends DocumentBuilder {
    /**
     * true if the text of the group is dropped instead of going into the document.
     */
    private boolean dropText;

    public RtfDefaultHandler(RtfReader reader, boolean dropText) {
        super(reader);
        this.dropText = dropText;
    }

    @Override
    public boolean isCapturing() {
        return dropText;
    }
}
