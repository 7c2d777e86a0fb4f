/*
 * Gives the master the slide layout id list element. The handler set is unchanged, so its children
 * use the current handlers.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;

class MasterLayoutIdLstHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser handler, String name, AttributeMap attrs) {
        // The master keeps the element just opened as its slide layout id list.
        handler.masterRef.setSldLayoutIdLst(handler.elementStack.getLast());
    }
}
