/*
 * Keeps a chart made from a tag as plain strings and collections behind two interfaces:
 * ChartMLDocument for the writer that places the chart, and IChartPart for readers of the chart.
 * Both interfaces share the same fields. The part XML set through setChartXmlString, setPart,
 * setName or setXml is therefore what getPartXml, getName and getXml all return. The referenced
 * file list and the relationship index map start empty and are handed out live, so callers fill
 * them through the getters.
 */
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
public class ChartTagDocument implements ChartMLDocument, IChartPart {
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
        // Renames the old relationship id wherever it appears in quotes in the drawing XML. For
        // example, r:id="rId1" becomes r:id="rId4" when newChartRelId is rId4. The first call only
        // records the id, because there is no old one to replace yet.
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

    // IChartPart: the chart renderer and the chart data sets read the chart through it: the
    // ChartML (as name and as xml), the chart r:id, the referenced files by name, the picture
    // index of each chart relationship and the rels XML.
    @Override
    public void setName(String name) {
        partXml = name;
    }

    @Override
    public String getName() {
        return partXml;
    }

    @Override
    public void setXml(String xml) {
        partXml = xml;
    }

    @Override
    public String getXml() {
        return partXml;
    }

    @Override
    public void setRelationshipId(String relationshipId) {
        setChartRelId(relationshipId);
    }

    @Override
    public HashMap getCellValues() {
        // Builds a fresh map from each referenced file's name to its data on every call; when two
        // files share a name, the later one in the list wins.
        HashMap<String, byte[]> files = new HashMap<String, byte[]>();
        for (EmbeddedResource file : referencedFiles)
            files.put(file.getName(), file.getData());
        return files;
    }

    @Override
    public HashMap getCellFormats() {
        // Returns a copy, so changes made by the caller leave chartRelIndexes as it was.
        return new HashMap<String, Integer>(chartRelIndexes);
    }

    /**
     * A chart built from a tag has no chart drawing (c:userShapes): -1.
     */
    @Override
    public int getSeriesCount() {
        return -1;
    }

    @Override
    public String getTitle() {
        return relsXml;
    }

    @Override
    public int getStartIndex() {
        return -1;
    }

    @Override
    public int getEndIndex() {
        return -1;
    }
}
