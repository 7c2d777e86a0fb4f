/*
 * Passes the attributes to builder.startChild under the fixed name a:off, whatever name the parser
 * reported.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;

/**
 * Handles the a:off.
 *
 */
class OffHandler extends ElementHandler
    {


    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        builder.startChild("a:off", attrs);
        }
    }
