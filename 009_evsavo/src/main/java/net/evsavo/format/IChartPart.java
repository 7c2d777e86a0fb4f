/*
 * Contract for a chart part: its name, its XML text, a relationship id to stamp into that XML,
 * cell data, series count, title and index range.
 */
package net.evsavo.format;

import java.util.HashMap;

public interface IChartPart {

    void setName(String name);

    String getName();

    void setXml(String xml);

    String getXml();

    void setRelationshipId(String relationshipId);

    HashMap getCellValues();

    HashMap getCellFormats();

    int getSeriesCount();

    String getTitle();

    int getStartIndex();

    int getEndIndex();
}
