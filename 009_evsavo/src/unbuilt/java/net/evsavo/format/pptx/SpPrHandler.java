/*
 * Appends the element opened under p:spPr, a:rPr or a:endParaRPr to the matching properties
 * element, then enters STATE_SP_PR and makes the element lnElement.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles a child of p:spPr, a:rPr or a:endParaRPr.
 *
 */
class SpPrHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        String parent= builder.elementStack.getParent().getName();
        if(parent.equals("p:spPr"))
            builder.currentStyleContext.getSpPr().addChild(e);
        else if(parent.equals("a:rPr"))
            builder.rPr.addChild(e);
        else if(parent.equals("a:endParaRPr"))
            builder.endParaRPr.addChild(e);
        builder.setState(PptxOutputBuilder2.STATE_SP_PR);
        // lnElement is where DMHandler and FillPropsHandler, for a:ln parents, add children, and
        // it changes even when the parent matched no branch.
        builder.lnElement=e;
        }
    }
