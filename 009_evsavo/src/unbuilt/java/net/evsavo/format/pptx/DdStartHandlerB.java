package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Enters the dd state and keeps the current element in the dd holder.
 *
 */
class DdStartHandlerB extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        builder.setState(PptxOutputBuilder2.STATE_DD);
        Element2 e = builder.elementStack.getLast();
        builder.ddHolder.addChild(e);
        // ddElement is overwritten on each start, so it always refers to the newest element added
        // to ddHolder.
        builder.ddElement=e;
        }
    }
