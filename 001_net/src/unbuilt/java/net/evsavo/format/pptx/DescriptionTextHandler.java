package net.evsavo.format.pptx;

/**
 * Element handler for text within the description element.
 */
class DescriptionTextHandler extends ElementHandler {
    @Override
    public void handleText(ParseContext context, String qName, String text) {
        // Text may arrive in several chunks, so each chunk is appended to the description built so
        // far.
        context.document.getHeader().setDescription(context.document.getHeader().getDescription() + text);
    }
}
