/*
 * Handles a text run. On start, for a Slide, or for a layout or master shape whose style context
 * has no placeholder, it sets paragraph properties from the styles in effect and writes the
 * placeholder type and name onto currentChart. It then starts new char props from the state's
 * baseChar. Every run is stored as handler.currentRun and added to currentElement, a fresh a:t
 * element takes the run's attributes, and TEXT_RUN_STATE is pushed. On end the a:t is added to the
 * run, and RUN_END_STATE is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

class TextRun extends ElementHandler {

	@Override
    public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
    {
        // && binds tighter than ||, so a Slide always qualifies, and hasPlaceholder is consulted
        // only for a SlideLayout or a SlideMaster.
        if (handler.currentShape instanceof Slide ||
                (handler.currentShape instanceof SlideLayout || handler.currentShape instanceof SlideMaster) && !handler.currentStyleContext.hasPlaceholder())
        {
            if (handler.currentShape instanceof Slide)
            {
                // Set the element style for the font.
                String fontName = handler.loadFontName(handler.placeholderText);
                // Only slides set the section font name, taken from placeholderText.
                handler.currentSection.getFontName().setValue(fontName);
            }
            // Set the paragraph properties from the style properties in effect.
            handler.applyIndents();

            // Runs before the new ElementChar is built from currentState().baseChar at the end of
            // this block.
            handler.currentState().setBaseChar(handler.getFontSize());
            handler.applyAlignment();
            handler.applyParagraphStyle();

            handler.currentChart.getStyleName().setValue(handler.currentStyleContext.getPlaceholderType());
            handler.currentChart.getStyleBytes().setValue(handler.currentStyleContext.getPlaceholderName());

            handler.currentState().c = new ElementChar(handler.currentState().baseChar);
        }

        // Keep the run element and start a new text element for it.
        handler.currentRun = handler.elementStack.getLast();
        handler.currentElement.addChild(handler.currentRun);

        // TextCharacters appends text to this element, and endElement adds it to the run only
        // after all the text has arrived.
        handler.textElement = new Element2("a:t");
        handler.textElement.addAttributes(attributes);

        handler.pushState(PptxOutputBuilder2.TEXT_RUN_STATE);
    }

	@Override
    void endElement(PptxOutputBuilder2 handler, String qName)
    {
        handler.currentRun.addChild(handler.textElement);
        // Cleared so that the next TextCharacters call takes its non-pending branch and emits its
        // own text.
        handler.textPending = false;
        handler.pushState(PptxOutputBuilder2.RUN_END_STATE);
    }


}
