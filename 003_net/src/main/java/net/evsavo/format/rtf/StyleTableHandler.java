/*
 * Captures the style sheet group and pushes a fresh RtfStyleHandler for each nested group, so each
 * style entry collects its own name and properties.
 */
package net.evsavo.format.rtf;

/**
 * Reads the style sheet (\stylesheet): each group inside it is one style, read by an
 * RtfStyleHandler.
 */
public class StyleTableHandler extends DocumentBuilder {
    public StyleTableHandler(RtfReader reader) {
        super(reader);
    }

    @Override
    public boolean isCapturing() {
        return true;
    }

    @Override
    public void startGroup() throws RtfException {
        reader.addHandler(new RtfStyleHandler(reader));
    }
}
