package net.evsavo.format;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.chart.EmbeddedResource;

/**
 * A chart built from a chart tag (ChartTagXmlConverter.createChartFromTag) rather than read from a
 * template package: it has the ChartML of its chart part and, until a writer places it, no drawing,
 * relationships or referenced files.
 */
public class ChartScaleMath implements ChartMLDocument {
    private String partFileName;
    private String partXml;
    private String drawingXml;
    private String chartRelId;
    private String relsXml;
    private List<EmbeddedResource> referencedFiles = new ArrayList<EmbeddedResource>();
    private Map<String, Integer> chartRelIndexes = new HashMap<String, Integer>();

    /**
     * Sets the ChartML of the chart part.
     */
    public void setChartXmlString(String chartXml) {
        partXml = chartXml;
    }

    @Override
    public void setPart(String partFileName, String partXml) {
        this.partFileName = partFileName;
        this.partXml = partXml;
    }

    @Override
    public String getPartXml() {
        return partXml;
    }

    @Override
    public void setDrawingXml(String drawingElement) {
        drawingXml = drawingElement;
    }

    @Override
    public String getDrawingXml() {
        return drawingXml;
    }

    @Override
    public void setChartRelId(String newChartRelId) {
        if (drawingXml != null && chartRelId != null)
            drawingXml = drawingXml.replace("\"" + chartRelId + "\"", "\"" + newChartRelId + "\"");
        chartRelId = newChartRelId;
    }

    @Override
    public List<EmbeddedResource> getReferencedFiles() {
        return referencedFiles;
    }

    @Override
    public Map<String, Integer> getChartRelIndexes() {
        return chartRelIndexes;
    }

    @Override
    public String getRelsXml() {
        return relsXml;
    }
}
