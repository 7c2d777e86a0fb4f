/*
 * Declares what a drawing part exposes: its chart XML and DOCX drawing element as strings, a chart
 * relationship id setter, maps of referenced files and pictures, an index and a chart rels part.
 */
package net.evsavo.format;

import java.util.HashMap;

public interface DrawingReferences
    {

    public void setChartXmlString(String chartXmlString);
    public String getChartXmlString();
    public void setDocxDrawingElement(String docxDrawingElement);
    public String getDocxDrawingElement();
    public void setDocxDrawingChartRelID(String docxDrawingChartRelID);
    public HashMap getReferencedFiles();
    public HashMap getReferencedPics();

    int getRefDrawingInd();


    String getChartRelsPart();
    }
