/*
 * Handles an element opened under a:blip: a direct child is appended to blipHolder, the builder
 * enters STATE_BLIP_FILL, and inside a background fill style list the element also becomes the
 * fill reference of a new ColorScheme.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.xml.Element2;

/**
 * Handles a child of a:blip.
 *
 */
class BlipFillHandler2 extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        if(builder.elementStack.getParent().getName().equals("a:blip"))
            {
            builder.blipHolder.addChild(e);
            }
        builder.setState(PptxOutputBuilder2.STATE_BLIP_FILL);
        // hasAncestor looks at the whole open-element stack, so an element at any depth under
        // a:bgFillStyleLst replaces the current FillInfo's fillStyle with a new ColorScheme that
        // points at it.
        if(builder.elementStack.hasAncestor("a:bgFillStyleLst"))
            {
            FillInfo fillInfo= builder.fillContext.getFillInfo();
            fillInfo.fillStyle=new ColorScheme();
            fillInfo.fillStyle.fillRef=e;
            }
        }

    @Override
    void endElement(final PptxOutputBuilder2 builder, final String name) throws TinyException, WordMLException {
        super.endElement(builder, name);
        }
    }
