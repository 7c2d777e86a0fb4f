/*
 * Records the element as styleRefElement and attaches it by the name peek() returns, to the
 * whole-table, band or first/last container. Any other name leaves it unattached, and the state is
 * always pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * The handler for styling props
 * </p>
 */
class TableStyleRefHandler extends ElementHandler {


    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes) {

        builder.styleRefElement = builder.elementStack.getLast();
        String parentName = builder.elementStack.peek().getName();

        // a:wholeTbl is tested first, so it takes this branch even if the StyleUtil tests would
        // also accept it.
        if (parentName.equals("a:wholeTbl")) {
            builder.wholeTableElement.addChild(builder.styleRefElement);
        } else if (StyleUtil.isBandStyle(parentName)) {
            builder.bandStyleElement.addChild(builder.styleRefElement);
        } else if (StyleUtil.isFirstLastStyle(parentName)) {
            builder.firstLastStyleElement.addChild(builder.styleRefElement);
        }
        builder.pushState(PptxOutputBuilder2.TABLE_STYLE_REF_HANDLER);
    }
}
