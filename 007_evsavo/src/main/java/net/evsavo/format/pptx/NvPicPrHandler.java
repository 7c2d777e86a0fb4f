package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

/**
 * Non-visual picture properties.
 */
class NvPicPrHandler extends ElementHandler {
    /**
     * Stores nothing; it only switches handlers so the children of p:nvPicPr are dispatched with
     * picNvHandlers.
     */
    @Override
    public void startElement(PptxParser par, String qName, AttributeMap att) {
        // <p:nvPicPr>
        //    <p:cNvPr id="3" name="Picture 2" />
        //    <p:cNvPicPr>
        //      <a:picLocks noChangeAspect="1" />
        //    </p:cNvPicPr>
        //    <p:nvPr />
        //  </p:nvPicPr>
        par.setHandlers(PptxParser.picNvHandlers);
    }
}
