/*
 * Extends ExtShapeProps with chart data: series and category counts, titles and a legend, two raw
 * HashMaps, a data reference and formula, workbook, template and image bytes with their documents
 * or names, category names, axis settings, a StandardChartDataSet, and drawing and image parts.
 */
package net.evsavo.document.model;

import java.util.HashMap;

import net.evsavo.chart.StandardChartDataSet;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementChartNative;

public class ChartDataProps extends ExtShapeProps {
    public Integer seriesCount;
    public Integer categoryCount;
    public String title;
    public String xAxisTitle;
    public String yAxisTitle;
    public String legendText;
    public HashMap cache;
    public HashMap labels;
    public Integer rowCount;
    public String dataRef;
    public String formula;
    public Boolean autoTitle;
    public byte[] workbookBytes;
    public Document sourceDoc;
    public String sheetName;
    public String sheetRef;
    public StandardChartDataSet chart;
    public Document templateDoc;
    public String templateName;
    public byte[] templateBytes;
    public String imageName;
    public byte[] imageBytes;
    public String[] categoryNames;
    public String axisFormat;
    public String axisId;
    public ElementChartNative.ChartDrawingPart drawingPart;
    /**
     * An array of nested ImagePart objects, held apart from the imageBytes field.
     */
    public ElementChartNative.ImagePart[] imageParts;
}
