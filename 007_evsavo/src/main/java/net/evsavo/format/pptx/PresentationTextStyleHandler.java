/*
 * Routes the presentation's default text style: on open it points the parser's list node at the
 * master lookup's default text style and switches to the default text style handler set. On close
 * it clears that node and the pending blip flag.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

class PresentationTextStyleHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) {
        // The default text style of the presentation collects this element's content.
        parser.lstNode = parser.masterLookup.getDefaultTextStyle();
        parser.setHandlers(PptxParser.defaultTextStyleHandlers);
    }

    @Override
    void endElement(final PptxParser parser, final String elName) throws TinyException, WordMLException {
        // Both fields are reset on close so this state does not carry into the next element.
        parser.lstNode = null;
        parser.blipPending = false;
    }
}
