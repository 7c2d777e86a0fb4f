/*
 * Gathers one font table entry. Each text token replaces the font name, trimmed, in a
 * FontAttributes object, so the last text in the group wins. When the group finishes, the parser
 * runs its pending commands through processCommands.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.FontAttributes;

public class RtfFontDestination extends RtfDestination {
    private FontAttributes fontAttributes;

    public RtfFontDestination(RtfParser sink) {
        super(sink);
        this.fontAttributes = new FontAttributes();
    }

    public FontAttributes getFontAttributes() {
        return this.fontAttributes;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onFinishGroup() throws RtfException {
        this.sink.processCommands();
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public boolean acceptsText() {
        return true;
    }

    @Override // net.evsavo.format.rtf.RtfDestination
    public void onText(RtfToken s) {
        this.fontAttributes.setName(s.text.trim());
    }
}
