/*
 * Attaches an element opened in the a:ahLst context to the current custom geometry element, keeps
 * it as ahListFirst and enters STATE_AH_FIRST.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles a child of a:ahLst, kept as the first list element.
 *
 */
class AhListFirstHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        // Only a direct child of a:ahLst is attached to custGeomElement; a deeper element is still
        // kept and still changes the state.
        if(builder.elementStack.getParent().getName().equals("a:ahLst"))
            {
            builder.custGeomElement.addChild(e);
            }
        builder.ahListFirst=e;
        builder.setState(PptxOutputBuilder2.STATE_AH_FIRST);
        }
    }
