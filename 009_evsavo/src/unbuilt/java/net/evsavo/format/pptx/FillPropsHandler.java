/*
 * Routes a fill property element to the container that matches its direct parent: the fill holder,
 * the current cell's properties, the line holder or line element, run or end-of-paragraph run
 * properties, a fill style list, the shape properties or the background properties. The inFill
 * flag is cleared after every element, matched or not.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles the fill property elements.
 *
 */
class FillPropsHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        String parent= builder.elementStack.getParent().getName();
        if(parent.equals("a:fill"))
            {
            builder.fillHolder.addChild(e);
            }
        else if(parent.equals("a:tcPr"))
            {
            // The a:tcPr target comes from the current state object rather than from a builder
            // field.
            builder.currentState().tcPr.getProps().addChild(e);
            }
        // line properties
        else if(parent.equals("a:lnB")){
            // All six cell border parents feed the same lnHolder, so this step does not record
            // which side of the cell the element came from.
            builder.lnHolder.addChild(e);
            }
        else if(parent.equals("a:lnT")){
            builder.lnHolder.addChild(e);
            }
        else if(parent.equals("a:lnR")){
            builder.lnHolder.addChild(e);
            }
        else if(parent.equals("a:lnL")){
            builder.lnHolder.addChild(e);
            }
        else if(parent.equals("a:lnBlToTr")){
            builder.lnHolder.addChild(e);
            }
        else if(parent.equals("a:lnTlToBr")){
            builder.lnHolder.addChild(e);
            }
        else if(parent.equals("a:ln"))
            builder.lnElement.addChild(e);
        // text and text formatting properties
        else if(parent.equals("a:defRPr")){
            builder.defRPr.addChild(e);
            }
        else if(parent.equals("a:rPr")){
            builder.rPr.addChild(e);
            }
        // style references
        else if(parent.equals("a:fillStyleLst"))
            {
            // Children of both a:fillStyleLst and a:bgFillStyleLst go to bgFillStyleList, which
            // BgFillStyleHandler sets while its list is open and resets to null on close.
            builder.bgFillStyleList.addChild(e);
            }
        else if(parent.equals("a:bgFillStyleLst"))
            {
            builder.bgFillStyleList.addChild(e);
            }
        else if(parent.equals("p:spPr")){
            builder.currentStyleContext.getSpPr().addChild(e);
            }
        else if(parent.equals("a:endParaRPr"))
            builder.endParaRPr.addChild(e);
        else if(parent.equals("p:bgPr"))
            builder.bgPr.addChild(e);
        // An element whose parent matches none of the names is left unattached, yet the flag is
        // still reset.
        builder.inFill = false;
        }
    }
