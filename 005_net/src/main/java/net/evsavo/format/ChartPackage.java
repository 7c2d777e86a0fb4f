/*
 * Lets an exporter get and replace a chart's XML and read the files, pictures, drawing index and
 * relationships part that go with it.
 */
package net.evsavo.format;

import java.util.HashMap;

/**
 * A chart XML file to export, with the files and pictures it references.
 */
public interface ChartPackage
    {

    public void setChartXmlString(String chartXmlString);
    public String getChartXmlString();
    public HashMap getReferencedFiles();
    public HashMap getReferencedPics();

    int getRefDrawingInd();


    String getChartRelsPart();
    }
