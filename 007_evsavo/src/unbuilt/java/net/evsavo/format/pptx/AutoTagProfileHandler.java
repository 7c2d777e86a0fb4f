/*
 * Handles an element whose name attribute is AUTOTAGPROFILE: its val attribute is added to the
 * parser's text buffer, which is flushed at once. A missing, empty or different name, or an empty
 * val, is ignored. Any exception from the flush is rethrown as a WordMLException.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.AttributeMap;

class AutoTagProfileHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) throws WordMLException {
        String attrName = attrs.getAttribute("name");
        if (attrName == null || attrName.length() == 0)
            return;
        // ignore non-AutoTagProfile elements
        else if (!attrName.equals("AUTOTAGPROFILE"))
            return;
        String autoTagProfile = attrs.getAttribute("val");
        if (autoTagProfile == null || autoTagProfile.length() == 0)
            return;
        parser.textBuffer.add(autoTagProfile);
        try {
            parser.flushTextBuffer();
        } catch (Exception e) {
            throw new WordMLException(e, 2, parser.getSourceName(), parser.elementDepth);
        }
    }
}
