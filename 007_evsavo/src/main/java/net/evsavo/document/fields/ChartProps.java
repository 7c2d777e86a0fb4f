/*
 * Holds the state of a chart element as nullable public fields: the file names and XML of the
 * part, drawing and rels, the embedded workbook bytes or zip flag, the referenced files, the
 * relationship ids and the chart data.
 */
package net.evsavo.document.fields;

import java.util.List;
import java.util.Map;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.document.Document;
import net.evsavo.chart.EmbeddedResource;

/**
 * Snapshot of the fields of a chart element; a null field is not taken over.
 */
public class ChartProps extends ElementProps {
    public String fileName;
    public Boolean excelFileInZip;
    public byte[] excelFile;
    public Document document;
    public String partXml;
    public String drawingXml;
    public List<EmbeddedResource> referencedFiles;
    public Map<String, Integer> chartRelIndexes;
    public String chartRelId;
    public ChartDataSet chartData;
    public String relsFileName;
    public String relsXml;
}
