package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

/**
 * <p/>
 * <p> Enter the special text state; leaving the element clears the flag.
 */
class BooleanResetHandler extends OfficeMLHandler {
    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {
        // Entering only sets the state; leaving clears the flag and does not restore the state.
        i.setState(i.SPECIAL_TEXT);
    }

    @Override
    void onEndTag(PptxImporter i, String elementName) {
        i.inSpecialText = false;
    }
}
