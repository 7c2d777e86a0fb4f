/*
 * Reads a key and a value from a group's text and stores them through storeWrData when the group
 * ends. The first text token is the key and each later one replaces the value, so tokens a, b, c
 * store a with c, while a single token stores nothing.
 */
package net.evsavo.format.rtf;

public class RtfPairDestination extends RtfDestination {
    private String key;
    private String value;

    public RtfPairDestination(RtfParser sink) {
        super(sink);
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public boolean acceptsText() {
        return true;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onText(RtfToken s) throws RtfException {
        if (this.key == null) {
            this.key = s.text;
        } else {
            this.value = s.text;
        }
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onEnd() throws RtfException {
        if (this.value != null) {
            this.sink.storeWrData(this.key, this.value);
        }
    }
}
