/*
 * Handles a run-properties element. It stores the element as handler.runElement and attaches it by
 * parent: a:r and a:fld go to currentRun, and a:br goes to breakHolder. For a:r on a Slide whose
 * style context is a PlaceholderShape without a placeholder, it copies bold, italic, strike and,
 * inside a paragraph sublist, the size onto the current char props. Whatever the parent, an
 * err="1" attribute sets fieldDepth to -1, and RUN_PROPERTIES_STATE is pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.element.ToggleProp;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class RunProperties extends ElementHandler
{
	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
    {
        handler.runElement = handler.elementStack.getLast();

        String parentName = handler.elementStack.getParent().getElementName();
        if (parentName.equals("a:r"))
        {
            handler.currentRun.addChild(handler.runElement);
            // The run element is linked to the char props only when a char props object exists on
            // the current state.
            if (handler.currentState().c != null)
                handler.currentState().c.setRunElement(handler.runElement);

            // Attributes are all default values, so we only set them
            // if it differs from the default.
            if (handler.currentShape instanceof Slide &&
                    (handler.currentStyleContext instanceof PlaceholderShape) &&
                    !handler.currentStyleContext.hasPlaceholder())
            {
                // Only the value "1" acts here: bold and italic are switched ON, and an absent or
                // other value leaves the char props unchanged.
                if (handler.runElement.hasAttribute("b") &&
                        handler.runElement.getAttribute("b").getText().equals("1"))
                    handler.currentState().c.setBold(ToggleProp.ON);
                if (handler.runElement.hasAttribute("i") &&
                        handler.runElement.getAttribute("i").getText().equals("1"))
                    handler.currentState().c.setItalic(ToggleProp.ON);

                if (handler.runElement.hasAttribute("strike"))
                {
                    // sngStrike maps to 1 and dblStrike to 2. Any other value maps to 0, and
                    // setStrike is still called whenever the attribute is present.
                    String strikeVal = handler.runElement.getAttribute("strike").getText();
                    int strike = 0;
                    if (strikeVal.equals("sngStrike"))
                        strike = 1;
                    else if (strikeVal.equals("dblStrike"))
                        strike = 2;
                    handler.currentState().c.setStrike(strike);
                }
                if (handler.isInParaSub() && handler.currentParaSubList() != null)
                {
                    // sz is read from the incoming attribute map, not from runElement as the other
                    // properties are.
                    String sz = attributes.get("sz");

                    if (sz != null)
                    {

                        // Override the default size so that it applies within sublist
                        int size = Integer.parseInt(sz);
                        // Integer division, so "1800" gives 18 and "1850" also gives 18. A
                        // non-numeric sz makes parseInt throw NumberFormatException.
                        size = size / 100;
                        handler.currentParaSubList().getSizeProp().setValue(size);
                    }
                }
            }
        }
        else if (parentName.equals("a:br"))
        {
            handler.breakHolder.addChild(handler.runElement);
        }
        else if (parentName.equals("a:fld"))
            handler.currentRun.addChild(handler.runElement);

        // A run flagged with err="1" sets the field depth to -1.
        String err = attributes.get("err");
        // This check sits outside the parent branches, so it applies to a:r, a:br, a:fld and
        // unmatched parents alike.
        if (err != null && err.equals("1"))
            handler.fieldDepth = -1;
        handler.pushState(PptxOutputBuilder2.RUN_PROPERTIES_STATE);
    }
}
