package net.evsavo.format.pptx;

import net.evsavo.format.OfficeML.OfficeMLAttributes;

/**
 * Element handler that switches the parser to the pass-through state.
 */
class PassThroughHandler extends ElementHandler {
    @Override
    public void handleStart(ParseContext context, String qName, OfficeMLAttributes atts) {
        // Only switches state; the element itself is not attached to any node.
        context.setState(ParseContext.STATE_PASS_THROUGH);
    }
}
