/*
 * Ignores the element and its attributes and moves the parser into connectorNvProps for what
 * follows.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeXmlUtil.OfficeMLAttributes;

// only switches the parser state.
class StateJumpHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser p, String raw, OfficeMLAttributes atts) {
        p.changeState(PptxParser.connectorNvProps);
    }

}
