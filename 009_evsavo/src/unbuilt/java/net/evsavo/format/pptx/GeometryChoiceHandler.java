/*
 * Appends the element opened under a:prstTxWarp, a:prstGeom or a:custGeom to the matching builder
 * holder, then makes it geometryElement and enters STATE_GEOMETRY.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles the possible custom or preset geometries.
 *
 */
class GeometryChoiceHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        String parent= builder.elementStack.getParent().getName();
        if(parent.equals("a:prstTxWarp"))
            {
            builder.prstTxWarp.addChild(e);
            }
        else if(parent.equals("a:prstGeom"))
            {
            builder.prstGeom.addChild(e);
            }
        else if(parent.equals("a:custGeom"))
            {
            builder.custGeom.addChild(e);
            }
        // geometryElement and the state change even when the parent is none of the three names, so
        // such an element is remembered but left unattached.
        builder.geometryElement=e;
        builder.setState(PptxOutputBuilder2.STATE_GEOMETRY);
        }
    }
