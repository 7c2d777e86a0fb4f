/*
 * Creates a table style for a:band2Horz when the element opens and registers it in tableStyleMap
 * under the key band2Horz when it closes.
 */
package net.evsavo.format.pptx;

import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles the a:band2Horz.
 *
 */
class Band2HorzStyleHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e=builder.elementStack.getLast();
        // The element becomes tableStyleElement and is appended to tableStylesHolder, so the band
        // markup is kept in the tree next to the style object.
        builder.tableStyleElement=e;
        builder.tableStylesHolder.addChild(e);
        // A fresh style based on "Normal" replaces any earlier builder.tableStyle; its name
        // matches the key used on close.
        builder.tableStyle=new TableStyle(builder.document, "Normal");
        builder.tableStyle.setName("band2Horz");
        builder.setState(PptxOutputBuilder2.STATE_TABLE_BAND);
        }

    @Override
    public void endElement(final PptxOutputBuilder2 builder, final String name)throws TinyException{
        builder.tableStyleMap.put("band2Horz", builder.tableStyle);
        }
    }
