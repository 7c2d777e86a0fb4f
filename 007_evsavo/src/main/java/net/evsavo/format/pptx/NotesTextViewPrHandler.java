/*
 * Opens a notes text view properties element. It is kept in notesTextViewPrNode and added to
 * masterLookup's view properties, and its children go to notesTextViewPrHandlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser;

// class handles a child node of the view properties

class NotesTextViewPrHandler extends ElementHandler {
    @Override
    public void startElement(PptxParser parser, String qName, BaseParser.AttributeMap attrs) {
        // notesTextViewPrNode holds this view child so CViewPrHandler can attach nested nodes to it.
        parser.notesTextViewPrNode = parser.elementStack.getLast();
        parser.masterLookup.getViewProps().addChild(parser.notesTextViewPrNode);
        parser.setHandlers(parser.notesTextViewPrHandlers);
    }
}
