/*
 * Does nothing with the element itself and only hands its children over to spNvProps.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;

class PassThroughHandler extends ElementHandler {
    /**
     * p:spPr and it's children
     */
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts) {
        p.setState(p.spNvProps);
    }
}
