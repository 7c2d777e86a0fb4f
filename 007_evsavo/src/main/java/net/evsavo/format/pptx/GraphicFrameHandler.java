/*
 * Builds a graphic frame shape for p:graphicFrame and keeps it as the current shape while the
 * frame's children are parsed. On start it adds the frame to the active shape tree, calls newPict
 * and begins capturing the frame's raw XML. On end, a chart picture receives that captured XML and
 * joins the render state's list body. An untagged chart that has part XML is first replaced by an
 * ElementChartNative, except under ProcessOpenXml. For any other picture the capture is discarded.
 */
package net.evsavo.format.pptx;

import java.io.IOException;

import net.evsavo.document.element.ElementChartBase;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser.AttributeMap;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.xmlreport.ProcessOpenXml;

/**
 * Handles a p:graphicFrame node.
 */
class GraphicFrameHandler extends ElementHandler {

    @Override
    public void startElement(PptxParser parser, String qName, AttributeMap attrs) {
        GraphicFrameShape graphicFrame = new GraphicFrameShape();
        // The frame joins whichever tree is current, so inside a group it is added to the group
        // wrapper.
        parser.shapeTree.addShape(graphicFrame);
        parser.currentShape = graphicFrame;

        parser.setHandlers(parser.graphicFrameHandlers);
        parser.newPict();
        // Capture the frame's XML so a chart can read it when the frame ends.
        try {
            parser.xmlHandler.beginFragment();
        } catch (IOException e) {
            // startElement declares no checked exceptions, so an IOException from starting the
            // capture is rethrown unchecked.
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    @Override
    void endElement(PptxParser parser, String qName) throws TinyException, WordMLException {
        parser.currentShape = null;
        if (parser.picture instanceof ElementChartBase) {
            String fragment;
            try {
                // endFragment closes the capture begun in startElement. Every frame ends with
                // exactly one call to either endFragment or discardFragment.
                fragment = parser.xmlHandler.endFragment();
                ((ElementChartBase) parser.picture).setDrawingXml(fragment);
                // Outside the Office writers, a chart without a tag is the Word and Excel readers'
                // native chart, which updateNativeCharts reads and the layout draws.
                ElementChartBase chart = (ElementChartBase) parser.picture;
                // Conversion needs all three conditions. A tagged chart, a chart with no part XML,
                // or a ProcessOpenXml run keeps the original picture.
                if ((chart.getTag() == null) && (chart.getPartXml() != null) && !(parser.getProcess() instanceof ProcessOpenXml)) {
                    ElementChartNative chartNative = new ElementChartNative(chart, parser.getDocument());
                    chartNative.setChartXmlString(chart.getPartXml());
                    chartNative.setAxisTitles();
                    // The embedded workbook is attached only when the chart has a document.
                    if (chart.getDocument() != null)
                        chartNative.setExcelFile(chart.getFileName(), chart.getDocument());
                    parser.picture = chartNative;
                }
            } catch (java.io.IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
            // Only chart pictures are added here. Any other picture is dropped when picture is
            // reset below.
            parser.currentRenderState().listBody.add(parser.picture);
        }
        else {
            try {
                parser.xmlHandler.discardFragment();
            } catch (java.io.IOException e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }

        parser.picture = null;
    }
}
