package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

/**
 * <p/>
 * <p> Start an 'a:ext' child with the given attributes.
 */
class ExtHandler extends OfficeMLHandler {

    @Override
    public void onStartTag(PptxImporter i, String elementName,
        OfficeMLAttributes attributes) {
        // The child is always named "a:ext", whatever elementName is.
        i.startChild("a:ext", attributes);
    }
}
