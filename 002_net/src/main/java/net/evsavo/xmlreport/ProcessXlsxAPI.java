package net.evsavo.xmlreport;

/**
 * Process an XML Report, from XML to Excel (XLSX).
 */
public interface ProcessXlsxAPI extends ProcessOpenXmlAPI
{
    /**
     * This is redeclared here. ProcessXlsx returns TYP_XLSX, which is 9.
     */
    public int getReportType();
}
