/*
 * Appends each text chunk to the end of the document main part's text, in the order of the calls.
 */
package net.evsavo.format.pptx;

class TextAppendHandler2 extends ElementHandler {

    @Override
    public void  handleText(PptxOutputBuilder2 builder, String stack, String text) {

        builder.document.getMainPart().setText(builder.document.getMainPart().getText() + text);
    }
}
