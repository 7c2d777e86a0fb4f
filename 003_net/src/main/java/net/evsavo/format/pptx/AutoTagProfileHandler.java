/*
 * Handles an element whose name attribute is AUTOTAGPROFILE: its non-empty val attribute is added
 * to the parser's text buffer and flushed at once, while a missing or empty name, any other name,
 * or an empty val is ignored.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

class AutoTagProfileHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, AttributeMap atts) throws WordMLException {
        String name = atts.getAttribute("name");
        if (name == null || name.length() == 0)
            return;

        if (!name.equals("AUTOTAGPROFILE"))
            return;

        String val = atts.getAttribute("val");
        if (val == null || val.length() == 0)
            return;

        p.textBuffer.add(val);
        try {
            p.flushTextBuffer();
        } catch (Exception e) {
            // Any flush failure is rethrown wrapped with the parser's path and current element
            // depth.
            throw new WordMLException(e, 2, p.getPath(), p.elementDepth);
        }
    }

}
