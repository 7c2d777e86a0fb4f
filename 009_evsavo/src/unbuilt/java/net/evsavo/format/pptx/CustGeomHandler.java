/*
 * Appends an element whose direct parent is a:custGeom to builder.custGeom, and makes every
 * element it handles custGeomElement, the parent that AhListFirstHandler and AhListSecondHandler
 * attach a:ahLst children to.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles a child of a:custGeom.
 *
 */
class CustGeomHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        if(builder.elementStack.getParent().getName().equals("a:custGeom"))
            {
            builder.custGeom.addChild(e);
            }
        builder.custGeomElement=e;
        builder.setState(PptxOutputBuilder2.STATE_CUST_GEOM);
        }
    }
