package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Adds the element to the color choice holder when its parent is a color choice.
 *
 */
class ShapeTagHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        final Element2 e = builder.elementStack.getLast();
        // Elements whose parent is not a color choice are ignored, and nothing else, including the
        // state, changes.
        if(StyleUtil.isColorChoice(builder.elementStack.getParent().getName())){
            builder.colorChoiceHolder.addChild(e);
            }
        }
    }
