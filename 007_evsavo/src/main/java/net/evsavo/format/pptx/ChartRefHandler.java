/*
 * Builds the chart element referred to by the chart reference attributes and keeps it as the
 * parser's current picture.
 */
package net.evsavo.format.pptx;

import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;

class ChartRefHandler extends ElementHandler {

    @Override
    public void startElement(final PptxParser parser, final String qName, final AttributeMap attrs) throws WordMLException {

        // The previous picture is passed in, and the returned one replaces it.
        parser.picture = parser.chartPart.buildChartElement(parser.picture, attrs);

    }

}
