/*
 * Handles a graphic frame from start tag to end tag. The start tag adds a new GraphicFrame to the
 * shape tree as currentShape, switches to graphicFrameProps, resets pictElem and starts recording
 * the raw XML source. Nested handlers may replace pictElem with an ElementChartNative. In that
 * case the end tag stores the recorded XML on it, builds a chart tag from its chart XML and
 * display size, and adds pictElem to the current position's charts. Otherwise the recording is
 * discarded, and both paths clear currentShape and pictElem.
 */
package net.evsavo.format.pptx;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementPict;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ChartTagXmlConverter;
import net.evsavo.format.OfficeMLReader.OfficeMLAttributes;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ChartTag;
import net.evsavo.tags.TagException;

// p:??, like p:sp
class GraphicFrameHandler extends ElementHandler
{
    @Override
    public void startElement(PptxParser p, String name, OfficeMLAttributes atts)
    {
        /* GraphicFrame object */
        GraphicFrame sp = new GraphicFrame();
        p.shapeTree.addShape(sp);
        p.currentShape = sp;
        p.setState(p.graphicFrameProps);

        // Starting with a plain ElementPict lets endElement tell charts apart by their type.
        p.pictElem = new ElementPict();

        try {
            // Each frame's end tag calls either finish or discard on this recording, depending on
            // the element type.
            p.xmlSource.begin();        // this will record all the text until we hit end
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    void endElement(PptxParser p, String name)
            throws TinyException, WordMLException {
        p.currentShape = null;

        // only charts are set up as tags, the recorded XML of the rest is discarded.
        if (p.pictElem instanceof ElementChartNative) {
	        String nativeChart;
	        try {
	            nativeChart = p.xmlSource.finish();
	        } catch (IOException e) {
	            throw new RuntimeException(e.getMessage(), e);
	        }
            ElementChartNative nativeChartData = (ElementChartNative)p.pictElem;
            nativeChartData.setPptxGraphicFrame(nativeChart);
			ChartTag chartTag2;
			try {
				chartTag2 = (ChartTag) BaseTag.factory("<wr:chart/>", 0, true);
			} catch (TagException e1) {
				throw new RuntimeException(e1.getMessage(), e1);
			}
			try {
				ChartTag chartTag = ChartTagXmlConverter.extractChartTag(p.document.getHeader(), chartTag2, nativeChartData.getChartXmlString());
				// Width and height are written onto the returned chart tag as decimal strings.
				chartTag.getAttributes().put("width", Integer.toString(nativeChartData.getDisplayWidth()));
				chartTag.getAttributes().put("height", Integer.toString(nativeChartData.getDisplayHeight()));
			} catch (TagException e) {
				throw new RuntimeException(e.getMessage(), e);
			} catch (TinyException e) {
				throw new RuntimeException(e.getMessage(), e);
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage(), e);
			}

			p.currentPos().charts.add(p.pictElem);
        }
        else {
	        try {
	            p.xmlSource.discard();
	        } catch (IOException e) {
	            throw new RuntimeException(e.getMessage(), e);
	        }
        }
        p.pictElem = null;
    }
}
