/*
 * Passes each started element's attributes to the parser as an a:off transform child.
 */
package net.evsavo.format.pptx;

class OffsetDispatchHandler extends ElementHandler {
    @Override
    public void startElement(net.evsavo.format.pptx.PptxParser pptx, String name, net.evsavo.format.BaseParser.AttributeMap xmlAttributes)
    {
        pptx.addTransformChild("a:off", xmlAttributes);
    }
}
