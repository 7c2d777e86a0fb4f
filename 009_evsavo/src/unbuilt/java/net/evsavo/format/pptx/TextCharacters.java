/*
 * Handles the character text of a run. It picks the latin font from the run's a:rPr, falling back
 * to the presentation's default level element. It writes the font name into four font indexes of
 * the current char props and applies color props. It then emits char and text elements according
 * to textPending and fieldDepth, and finally closes any pending link.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.FontProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementText;
import net.evsavo.util.xml.Element2;

class TextCharacters extends ElementHandler
{

	@Override
	void handleText(PptxOutputBuilder2 handler, String qName, String s)
    {
        // findDescendant may return null when the run has no a:rPr, in which case latin stays null
        // and the default is used.
        Element2 run = handler.currentRun.findDescendant("a:rPr");
        Element2 latin = null;
        if (run != null)
            latin = run.findDescendant("a:latin");
        if (latin == null)
            latin = handler.presentationContext.getDefaultLevelElement("latin");

        String fontName = handler.loadFontName(latin);

        // Set the element style for the font.
        for (int i = 0; i < 4; ++i)
        {
            // The null check only creates a FontProperty on the first pass when none exists. Each
            // pass sets one index, so indexes 0 through 3 all end up holding fontName.
            if (handler.currentState().c.getFont() == null)
                handler.currentState().c.setFont(new FontProperty());
            handler.currentState().c.setFont(handler.currentState().c.getFont().withIndex(i, fontName));
        }
        handler.applyColorProps();
        // With text pending and a "[" start, fieldDepth becomes 0, so the third branch below emits
        // fieldText.
        if (s.startsWith("[") && handler.textPending)
        {
            // Text starting with [ while field text is pending resets the field depth.
            handler.fieldDepth = 0;
        }
        // There are three cases. When text is not pending, s itself is emitted. When text is
        // pending and fieldDepth is above 0, nothing is emitted. Otherwise, for example with
        // fieldDepth 0 or -1, fieldText is emitted instead of s.
        if (!handler.textPending)
        {
            // Add section props to struct and add char props.
            handler.currentState().section.getProps().getParagraphs().add(handler.currentState().c);
            // The char props are registered with the section's paragraph list and added to the
            // elements before the text that uses them.
            handler.currentState().elements.addElement(handler.currentState().c);

            // A new ElementChar built from the old one becomes current, so later property changes
            // go to the new object rather than to the one just added.
            handler.currentState().c = new ElementChar(handler.currentState().c);
            // The link element is placed between the char props and the text it covers.
            if (handler.pendingLink != null)
                handler.currentState().elements.addElement(handler.pendingLink);
            handler.currentState().elements.addElement(new ElementText(s));
            handler.textElement.appendText(s);
        }
        else if (handler.fieldDepth > 0)
        {
            // Inside a field the text is no longer pending.
            handler.textPending = false;
        }
        else
        {
            // The field text is already the last element, so nothing more is done.
            if (handler.currentState().elements.getLastElement() instanceof ElementText && handler.fieldText.equals(((ElementText)handler.currentState().elements.getLastElement()).getText()))
                return;

            // Add char props.
            handler.currentState().elements.addElement(handler.currentState().c);

            // As in the first branch, a new char props object replaces the one just added.
            handler.currentState().c = new ElementChar(handler.currentState().c);
            if (handler.pendingLink != null)
                handler.currentState().elements.addElement(handler.pendingLink);
            // s is not used in this branch; the stored fieldText is emitted and appended to
            // textElement in its place.
            handler.currentState().elements.addElement(new ElementText(handler.fieldText));
            handler.textElement.appendText(handler.fieldText);
        }
        // Reached after every branch except the early return. pendingLink is cleared, and an
        // ElementLinkEnd is appended.
        if (handler.pendingLink != null)
        {
            handler.pendingLink = null;
            handler.currentState().elements.addElement(new ElementLinkEnd());
        }

    }

}
