/*
 * Captures the font table group and pushes a fresh RtfFontHandler for each nested group, so every
 * font entry gets its own name buffer and attributes.
 */
package net.evsavo.format.rtf;

/**
 * Reads the font table (\fonttbl): each group inside it is one font, read by an RtfFontHandler.
 */
public class FontTableGroup extends DocumentBuilder {
    public FontTableGroup(RtfReader reader) {
        super(reader);
    }

    @Override
    public boolean isCapturing() {
        return true;
    }

    @Override
    public void startGroup() throws RtfException {
        reader.addHandler(new RtfFontHandler(reader));
    }
}
