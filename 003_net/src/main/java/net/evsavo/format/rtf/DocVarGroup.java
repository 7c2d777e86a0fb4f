/*
 * Collects a document variable's text into two buffers and hands both to the reader when the group
 * closes. The buffer is chosen by how many inner groups have opened so far.
 */
package net.evsavo.format.rtf;

/**
 * Reads a document variable ({\*\docvar {name}{value}}) into the reader's WR_DATA list: the first
 * group inside it is the name, the second the value.
 */
public class DocVarGroup extends DocumentBuilder {
    private StringBuilder name;
    private StringBuilder value;
    private int part;

    public DocVarGroup(RtfReader reader) {
        super(reader);
        name = new StringBuilder();
        value = new StringBuilder();
        part = 0;
    }

    @Override
    public boolean isCapturing() {
        return true;
    }

    @Override
    public void startGroup() {
        part++;
    }

    @Override
    public void handleText(RtfToken token) {
        // Text before the first inner group (part 0) is dropped, and so is text after the second
        // (part 3 and up).
        if (part == 1)
            name.append(token.text);
        else if (part == 2)
            value.append(token.text);
    }

    @Override
    public void finishGroup() {
        reader.storeWrData(name.toString(), value.toString());
    }
}
