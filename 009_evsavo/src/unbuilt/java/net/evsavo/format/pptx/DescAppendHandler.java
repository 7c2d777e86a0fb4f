package net.evsavo.format.pptx;

/**
 * Appends the text to the keywords of the document header.
 *
 */
class DescAppendHandler extends ElementHandler {

    @Override
    public void handleText(PptxOutputBuilder2 builder, String data, String newText){
        // Appends instead of replacing, so keyword text that arrives in several pieces is joined
        // up.
        builder.document.getHeader().setKeywords(builder.document.getHeader().getKeywords() + newText);
    }
}
