package net.evsavo.format;

import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Class for exporting chart XML-file.
 */
public class ChartXmlPart implements ChartPackage
{
    private static Logger log = Logger.getLogger(ChartXmlPart.class);

    /**
    * Chart XML-file to export.
    */
    private String chartXmlString;

    /**
     * Sets chart XML-file
     */
    public void setChartXmlString(String value)
    {
        // Stored as given; null is accepted and later returned unchanged by the getter.
        chartXmlString = value;
    }

    /**
     * Gets chart XML-file
     */
    public String getChartXmlString()
    {
        return chartXmlString;
    }

    /**
     * No referenced files for this package; always null.
     */

    public HashMap getReferencedFiles()
    {
        // Callers must check for null here rather than expect an empty map.
        return null;
    }

    /**
     * No referenced pictures for this package; always null.
     */

    public HashMap getReferencedPics()
    {
        return null;
    }

     /**
     * Not implemented for current exporting package
     */
    public int getRefDrawingInd()
    {
        // Callers must not ask this package for a drawing index; the call always throws.
        throw new UnsupportedOperationException();
    }

    /**
    * No relationships part for this package; always null.
    */
    public String getChartRelsPart()
    {
        return null;
    }
}
