/*
 * Makes the element the current run and attaches it by the name peek() returns. Under a:p it goes
 * to the paragraph element and, on ordinary slides, to the model paragraph; under a:fld it goes to
 * fieldElement. Any other parent leaves the run unattached, but the state is still pushed.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

class RunStartHandler extends ElementHandler {
    @Override
    public void startElement(PptxOutputBuilder2 builder, String name, XmlAttributeMap attributes){

        builder.currentRun = builder.elementStack.getLast();
        String parentName = builder.elementStack.peek().getName();

        if (parentName.equals("a:p")) {
            builder.currentElement.addChild(builder.currentRun);

            if (builder.currentSlide instanceof Slide) {
                builder.currentState().para.addChild(builder.currentRun);
            }
        } else if (parentName.equals("a:fld")) {
            builder.fieldElement.addChild(builder.currentRun);
        }

        builder.pushState(PptxOutputBuilder2.RUN_START_HANDLER);

    }
}
