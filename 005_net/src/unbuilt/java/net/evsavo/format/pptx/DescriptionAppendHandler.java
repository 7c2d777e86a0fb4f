package net.evsavo.format.pptx;

/**
 * <p/>
 * <p> Appends the text to the document description.
 */
class DescriptionAppendHandler extends OfficeMLHandler {

    @Override
    public void onText(PptxImporter i, String elementName,
        String text) {

        // The text is appended without a separator, so text delivered in several pieces joins into
        // one description.
        i.document.getHeader().setDescription(i.document.getHeader().getDescription() + text);
    }
}
