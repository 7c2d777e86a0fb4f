/*
 * While a background element is open, pendingLayout points at the presentation's default text
 * style and the builder is in STATE_BG; closing the element clears pendingLayout and the
 * inDefaultStyle flag.
 */
package net.evsavo.format.pptx;

import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;

/**
 * Handles the background state.
 *
 */
class BgStartHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        builder.pendingLayout=builder.presentationContext.getDefaultTextStyle();
        builder.setState(PptxOutputBuilder2.STATE_BG);
        }

    /**
     * Handles the end element.
     *
     * @param name    Name of last entity.
     */
    @Override
    void endElement(final PptxOutputBuilder2 builder, final String name) throws TinyException, WordMLException {
        builder.pendingLayout = null;
        // inDefaultStyle is set false here even though startElement never sets it, so it ends
        // false after every background element.
        builder.inDefaultStyle =false;
        }
    }
