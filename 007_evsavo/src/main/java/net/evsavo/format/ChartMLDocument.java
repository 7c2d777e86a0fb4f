/*
 * Describes a chart part of a template package as mutable state: the part's file name and ChartML,
 * the drawing element that places it, its relationship id and rels XML, and the files it refers
 * to. setChartRelId also keeps the drawing XML in step with the new id.
 */
package net.evsavo.format;

import java.util.List;
import java.util.Map;

import net.evsavo.chart.EmbeddedResource;
import net.evsavo.env.xml.TinyException;

/**
 * A chart as it stands in a template package: the chart part (file name and ChartML), the drawing
 * element that places it, its relationships and the files the chart refers to.
 */
public interface ChartMLDocument {

    /**
     * Sets the file name and the XML of the chart part.
     */
    void setPart(String partFileName, String partXml);

    String getPartXml();

    /**
     * Takes the whole drawing element as XML text; setChartRelId later rewrites the id inside it.
     */
    void setDrawingXml(String drawingElement);

    String getDrawingXml();

    /**
     * Sets the relationship id of the chart, also in the drawing XML that points at it.
     */
    void setChartRelId(String newChartRelId) throws TinyException;

    /**
     * @return the files the chart refers to, with their data.
     */
    List<EmbeddedResource> getReferencedFiles();

    /**
     * @return relationship id in the chart rels XML, mapped to the picture index in the DocHeader.
     */
    Map<String, Integer> getChartRelIndexes();

    /**
     * Returns the relationship XML whose ids are the keys of getChartRelIndexes.
     */
    String getRelsXml();
}
