/*
 * Handles a picture shape. On start it creates an ElementPict, wraps it in a Picture2 that becomes
 * the style context, and pushes PICTURE_STATE. On end it gives the picture a z-order from one of
 * two counters and sets its behind-document flag. Locked pictures on a Slide are also inserted
 * into the list body. Both currentStyleContext and currentPict are cleared at the end.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class PictureShape extends ElementHandler
{
	@Override
    public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
    {
        // A picture that directly follows a table gets an empty para and char before it.
	    if (handler.currentState().elements != null && handler.currentState().elements.size() > 0 &&
                handler.currentState().elements.getLastElement() instanceof ElementTable)
	    {
	        // The para and char are added only when the element list exists, is not empty, and
	        // ends in an ElementTable.
	        handler.currentState().elements.addElement(new ElementPara());
		    handler.currentState().elements.addElement(new ElementChar());
	    }

        handler.currentPict = new ElementPict();
        handler.currentStyleContext = new Picture2(handler.currentPict);
        handler.pushState(PptxOutputBuilder2.PICTURE_STATE);
    }
	
	@Override
    void endElement(PptxOutputBuilder2 handler, String qName)
    {
        handler.currentStyleContext = null;

        if (handler.isPlaceholder)
        {
            // Post-increment, so the picture takes the counter's old value. For example, a counter
            // of 0 gives order 0 and leaves the counter at 1.
            int order = handler.placeholderCounter++;
            handler.currentPict.getZIndex2().setValue(order);
            // Behind-document is set only if the counter is still negative after the increment. A
            // counter starting at -3 gives order -3 and then -2, so the flag is set; a counter
            // starting at -1 or higher leaves it unset.
            if (handler.placeholderCounter < 0)
               handler.currentPict.getBehindDoc().setValue(true);
        }
        else
        {
            // Non-placeholder pictures are all placed behind text.
            int order = handler.nonPlaceholderCounter++;
            // This uses its own counter, separate from placeholderCounter, so the two kinds of
            // picture are numbered independently.
            handler.currentPict.getZIndex2().setValue(order);
            handler.currentPict.getBehindDoc().setValue(true);
        }

        // Post-increment of currentSectionIndex puts successive locked pictures at consecutive
        // positions, for example 2 and then 3.
        if (handler.currentShape instanceof Slide && handler.currentPict.isLocked())
        {
            // Locked pictures on a slide are inserted into the list body at the current section index.
            handler.getListBody().insert(handler.currentSectionIndex++, handler.currentPict);
        }

        handler.currentPict = null;
    }


}
