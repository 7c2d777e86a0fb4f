package net.evsavo.format.pptx;

import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.util.xml.Element2;

/**
 * Handles a fill style list.
 *
 */
class BgFillStyleHandler extends ElementHandler
    {

    @Override
    public void startElement(final PptxOutputBuilder2 builder, final String name, final XmlAttributeMap attrs) {
        Element2 e = builder.elementStack.getLast();
        builder.fillContext.getStyleList().addChild(e);
        // The list stays open in bgFillStyleList so FillPropsHandler can append fill children to
        // it.
        builder.bgFillStyleList=e;
        builder.setState(PptxOutputBuilder2.STATE_BG_FILL);
        }

    /**
     * Handles the end element.
     *
     * @param name    Name of last entity.
     */
    @Override
    void endElement(final PptxOutputBuilder2 builder, final String name) {
        // Cleared at end, so later fills cannot attach to a closed list.
        builder.bgFillStyleList=null;
        }
    }
