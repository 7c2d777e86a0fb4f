/*
 * Builds a model paragraph in the current state for each paragraph element when the slide kind
 * calls for one, and always mirrors the element into paraContainer as currentElement. endElement
 * applies spacing on ordinary slides, clears the per-paragraph fields, and starts a new section
 * when needsSection is set. RunStartHandler relies on currentElement and the state's para while
 * the paragraph is open.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.ParaStyle;
import net.evsavo.document.SpacingProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.Diagnostics;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * The handler for paragraph.
 * </p>
 */
class ParagraphHandler2 extends ElementHandler {


    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        // Because && binds tighter than ||, ordinary slides always get a paragraph. Layout and
        // master slides get one only when the style context has no placeholder.
        if (builder.currentSlide instanceof Slide ||
                (builder.currentSlide instanceof LayoutSlide || builder.currentSlide instanceof MasterSlide) &&!builder.currentStyleContext.hasPlaceholder()) {

            builder.currentState().para = new ElementPara();
            ParaStyle elemStyle = builder.document.getMainPart().getParaStyle(1);
            if (elemStyle != null)
                builder.currentState().para.getProps().applyParaProps(elemStyle.getParaProps());

            builder.currentState().container.add(builder.currentState().para);

            builder.currentState().charElem = new ElementChar();
            // Without paragraph style 1, the character element falls back to a font size of 20.
            if (elemStyle != null) {
                builder.currentState().charElem.applyCharProps(elemStyle.getCharProps());
            } else {
                Diagnostics.check(builder.currentState().charElem.getFontSize() != 20);
                builder.currentState().
                        charElem.
                        setFontSize(20);
            }

            builder.currentState().resetTabCount();

        }
        builder.currentElement = builder.elementStack.getLast();



        builder.paraContainer.addChild(builder.currentElement);
        builder.pushState(PptxOutputBuilder2.PARAGRAPH_HANDLER);
    }


    @Override
    void endElement(PptxOutputBuilder2 builder, String name){
        // The cast below requires currentStyleContext to be a PlaceholderShape or null. The
        // a:spcBef lookup uses the level pPr name taken from the paragraph element.
        if (builder.currentSlide instanceof Slide) {
            // Spacing
            Element2 newBase = builder.findElement("a:spcBef",
                    (PlaceholderShape) builder.currentStyleContext, StyleUtil.getLevelPPrName(builder.currentElement), true);
            if (newBase != null) {
                // The tab count reset in startElement feeds computeSpacing. Without an a:spcBef
                // match, the paragraph keeps its styled spacing.
                int ttSpacing = StyleUtil.computeSpacing(newBase, builder.currentState().getTabCount());
                builder.currentState().para.getProps().setSpacing(new SpacingProperty(ttSpacing, null, null, null));
            }
            // keepTogether is set before the new section is opened below, so it marks this
            // paragraph, the last one of the old section.
            if (builder.needsSection)
                builder.currentState().para.setKeepTogether(true);
        }
        builder.currentState().para = null;
        builder.currentElement = null;
        builder.currentState().sectionRef = null;
        builder.currentState().charElem = null;
        // The new section goes into the same container, and clearing needsSection makes each
        // request start exactly one section.
        if (builder.needsSection) {
            builder.currentSection = new ElementSection(builder.document.getMainPart());
            builder.currentState().container.add(builder.currentSection);
            builder.needsSection = false;
        }


        if (builder.elementStack.peek().getName().equals("p:txBody")) {
            builder.pushState(PptxOutputBuilder2.TEXT_BODY_END_HANDLER);
        }
    }

}
