/*
 * Attaches a fill element to the builder element that owns it, chosen by the name of the element
 * peek() returns on elementStack, and folds builder.currentColor into the model when the fill
 * ends. startElement records the element as currentFillNode and attaches it for the first matching
 * name. It pushes the fill state even when no name matches. endElement acts on only two names,
 * a:tcPr and p:bgPr. The currentColor it reads is whatever SchemeColorHandler or RunColorHandler
 * last assigned.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.Background;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * One of the catch-all handlers: more or less the default handler for fill elements,
 * which are attached according to the parent element's name.
 * </p>
 */


class FillHandler extends ElementHandler {

    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){
        Element2 newNode = builder.elementStack.getLast();
        builder.currentFillNode = newNode;
        String parentName = builder.elementStack.peek().getName();
        if (parentName.equals("a:fill")) {
            builder.fillElement.addChild(newNode);
        } else if (parentName.equals("a:tcPr")) {
            builder.currentState().cellState.getBorders().addChild(newNode);
        } else if (parentName.equals("a:lnB")) {
            builder.lineElement.addChild(newNode);
        } else if (parentName.equals("a:lnT")) {
            builder.lineElement.addChild(newNode);
        } else if (parentName.equals("a:lnR")) {
            builder.lineElement.addChild(newNode);
        } else if (parentName.equals("a:lnL")) {
            builder.lineElement.addChild(newNode);
        } else if (parentName.equals("a:lnBlToTr")) {
            builder.lineElement.addChild(newNode);
        } else if (parentName.equals("a:lnTlToBr")) {
            builder.lineElement.addChild(newNode);
        } else if (parentName.equals("a:ln")) {
            builder.lnElement.addChild(newNode);
        } else if (parentName.equals("a:defRPr")) {
            builder.defaultRunPr.addChild(newNode);
        } else if (parentName.equals("a:rPr")) {
            builder.runPropsElement.addChild(newNode);
        } else if (parentName.equals("a:fillStyleLst")) {
            builder.fillStyleList.addChild(newNode);
        } else if (parentName.equals("a:bgFillStyleLst")) {
            builder.fillStyleList.addChild(newNode);
            builder.fontScheme.setFillInfo((FillInfo) null);
        } else if (parentName.equals("a:endParaRPr")) {
            builder.endRunPropsElement.addChild(newNode);
        } else if (parentName.equals("p:bgPr")) {
            builder.bgPrElement.addChild(newNode);
        } else if (parentName.equals("p:spPr")) {
            builder.currentStyleContext.getSpPr().addChild(newNode);
        }
        builder.pushState(PptxOutputBuilder2.BG_FILL_HANDLER);
    }


    @Override
    void endElement(PptxOutputBuilder2 builder, String name) {

        // Here the tested name belongs to the element at the end of elementStack, not to the
        // element peek() returns as in startElement.
        String parentName = builder.elementStack.getLast().getName();

        if (parentName.equals("a:fill")) {

        } else if (parentName.equals("a:tcPr")) {
            // Merges the cell's base fill with currentColor in the second mergeWith slot and
            // stores the result back as the cell fill.
            builder.currentState().
                            cellState.getFill().setFill(builder.currentState().cellState.getFill().getFillBase().
                            mergeWith(null, builder.currentColor, null, null, null, null));
        } else if (parentName.equals("a:lnB")) {
        } else if (parentName.equals("a:lnT")) {
        } else if (parentName.equals("a:lnR")) {
        } else if (parentName.equals("a:lnL")) {
        } else if (parentName.equals("a:lnBlToTr")) {
        } else if (parentName.equals("a:lnTlToBr")) {
        } else if (parentName.equals("a:ln")) {
        } else if (parentName.equals("a:defRPr")) {
        } else if (parentName.equals("a:rPr")) {
        } else if (parentName.equals("a:fillStyleLst")) {
        } else if (parentName.equals("a:bgFillStyleLst")) {
        } else if (parentName.equals("a:endParaRPr")) {
        } else if (parentName.equals("p:bgPr")) {
            // Only ordinary slides record a background color; layout and master slides leave both
            // backgrounds untouched.
            if (builder.currentSlide instanceof Slide) {
                // Both backgrounds are created on first use, so mergeWith always has a receiver.
                // Each merge returns a Background that replaces the one held.
                if (builder.currentSection.background == null)
                    builder.currentSection.background = new Background();
                if (builder.document.getMainPart().defaultBackground == null)
                    builder.document.getMainPart().defaultBackground = new Background();
                builder.currentSection.background = builder.currentSection.background.
                                mergeWith(null, builder.currentColor, null, null, null, null);
                // With backgroundPhase 1 the document's default background also takes the color.
                // In phase 0, for example, only the current section's background changes.
                if (builder.backgroundPhase == 1) {
                 builder.document.getMainPart().defaultBackground = builder.document.getMainPart().defaultBackground.
                                    mergeWith(null, builder.currentColor, null, null, null, null);
                }
            }
        } else if (parentName.equals("p:spPr")) {

        }
    }
}
