package net.evsavo.format.pptx;

// adds an empty background fill style to the theme

class ClearBgFillHandler extends ElementHandler {
    // methods

    @Override
    public void startElement(PptxParser parser, String qName, net.evsavo.format.BaseParser.AttributeMap attrs) {
        // The null placeholder keeps list positions aligned with idx minus 1001;
        // BgFillStyleHandler checks for null.
        parser.themeContext.addBgFillStyle((FillStyleEntry) null);
    }
}
