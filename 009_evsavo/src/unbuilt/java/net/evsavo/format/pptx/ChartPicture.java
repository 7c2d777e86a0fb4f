/*
 * Handles a chart picture in two steps. At the start tag it builds a GraphicFrame2 under
 * handler.chartParent, makes it the current style context, pushes GRAPHIC_FRAME_STATE, starts a
 * plain ElementPict and opens handler.xmlReader. At the end tag it checks whether currentPict has
 * by then become an ElementChartNative. If not, the captured XML is skipped and the picture is
 * dropped. If so, the XML is stored on the chart, a chart tag is built from the chart's source XML
 * with its width and height, and the picture is appended to the current state's elements. Checked
 * exceptions from the reader and tag code are rethrown as RuntimeException with the same message.
 */
package net.evsavo.format.pptx;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartXml;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;

class ChartPicture extends ElementHandler
{

	@Override
	public void startElement(PptxOutputBuilder2 handler, String qName, XmlAttributeMap attributes)
    {
        GraphicFrame2 frame = new GraphicFrame2();
        handler.chartParent.add(frame);
        // Nested handlers such as GraphicData, GroupShape and ShapeExtent cast currentStyleContext
        // to GraphicFrame2, so it must be set here before they run.
        handler.currentStyleContext = frame;
        handler.pushState(PptxOutputBuilder2.GRAPHIC_FRAME_STATE);

        // A plain ElementPict; the end tag treats anything that is still not an ElementChartNative
        // as a non-chart and discards it.
        handler.currentPict = new ElementPict();
        try {
            // The reader is opened here so that endElement can either skip or read what it has
            // gathered; both of those calls expect this open.
            handler.xmlReader.open();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }


	@Override
	void endElement(PptxOutputBuilder2 handler, String qName) throws TinyException, WordMLException
    {
        // Cleared first on both paths, so handlers after this element no longer see the frame as
        // their style context.
        handler.currentStyleContext = null;

        if (!(handler.currentPict instanceof ElementChartNative))
        {
            try {
                handler.xmlReader.skip();       // not a native chart, skip it.
            } catch (IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            handler.currentPict = null;
            return;
        }

        String chartXml;
        try {
            // The XML gathered since the open call is stored on the chart as its user-shapes XML.
            chartXml = handler.xmlReader.readXml();
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        ElementChartNative chart = (ElementChartNative)handler.currentPict;
        chart.setChartUserShapesXml(chartXml);
        ChartTag chartTag;
        try {
            // An empty chart tag is created first and is then filled by readChartTag from the
            // chart's own source XML.
            chartTag = (ChartTag)BaseTag.factory("<wr:chart/>", 0, true);
        } catch (TagException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        try {
            chartTag = ChartXml.readChartTag(handler.document.getDocument(), chartTag, chart.getSourceXml());
            // Width and height come from getWidth3 and getHeight3 and are stored as decimal
            // strings, for example 400 becomes "400".
            chartTag.getAttributes().put("width", Integer.toString(chart.getWidth3()));
            chartTag.getAttributes().put("height", Integer.toString(chart.getHeight3()));
        } catch (TagException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (TinyException e) {
            throw new RuntimeException(e.getMessage(), e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        // Appended to the element list of whichever state is current when the end tag is handled.
        handler.currentState().elements.addElement(handler.currentPict);

        handler.currentPict = null;
    }


}
