/*
 * Builds xlsx reports on top of ProcessOpenXml. Every constructor, including the two copy
 * constructors, runs the parent setup and then turns recalculate-on-open on, so a duplicate has it
 * on even if the source had turned it off. The protect override keeps the parent's handling and
 * then writes fixed protection markup into the workbook header and into each top-level element of
 * type 28.
 */
package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;

import net.evsavo.document.StringProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * <p>External API for EvsavoReports class.
 *
 */
public class ProcessXlsx extends ProcessOpenXml implements ProcessXlsxAPI {

    public ProcessXlsx(InputStream inTemplate)  throws LicenseException, SetupException {
        super(inTemplate);
        setRecalculateOnOpen(true);
    }

    public ProcessXlsx(InputStream inTemplate, OutputStream report)  throws LicenseException, SetupException {
        super(inTemplate, report);
        setRecalculateOnOpen(true);
    }

    public ProcessXlsx(InputStream xmlData, InputStream inTemplate, OutputStream report) throws DataConnectionException, LicenseException, SetupException {
        super(xmlData, inTemplate, report);
        setRecalculateOnOpen(true);
    }

    private ProcessXlsx(ProcessXlsx src, OutputStream out)  throws AlreadyProcessedException, LicenseException, SetupException {
        super(src, out);
        setRecalculateOnOpen(true);
    }

    /**
     * Accepts any ProcessReport, not only another ProcessXlsx, and hands it to the ProcessOpenXml
     * copy constructor without an output stream.
     */
    public ProcessXlsx(ProcessReport src) throws AlreadyProcessedException, LicenseException, SetupException {
        super(src);
        setRecalculateOnOpen(true);
    }

    /**
     * @see ProcessReportAPIBase#duplicate(java.io.OutputStream)
     */
    public ProcessReportAPIBase duplicate(OutputStream out)
            throws AlreadyProcessedException, LicenseException, SetupException {
        return new ProcessXlsx(this, out);
    }

    public int getReportType() {
        return TYP_XLSX;
    }

    public String getReportTypeString() {
        return "xlsx";
    }

    protected void protect(net.evsavo.util.License lic, net.evsavo.util.License.Key key)  {
        // The parent protection runs first; the workbook property assignment below then replaces
        // whatever value it held.
        super.protect(lic, key);

        StringProperty fld = docToken.getHeader().getWorkbook().getProtection();
        fld.setValue("<workbookProtection xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" workbookAlgorithmName=\"SHA-512\" workbookHashValue=\"AsUBLqoNgb9cxu3ZGb2YWJjWQl2YC20vdhBxOXjT4Obm4Fk3wXX3omZw7Vgdv9dbrkEyS7eILg65cTDqRy30xg==\" workbookSaltValue=\"lN2si99HJuVMhUd0ljktuw==\" workbookSpinCount=\"100000\" lockStructure=\"1\"/>");

        // Only docToken's top-level elements are visited; elements of other types are left
        // untouched.
        for (Iterator iterator = docToken.getElements().iterator(); iterator.hasNext();) {
            Element el = (Element) iterator.next();
            // worksheet element
            if (el.getType() == 28) {
                ElementWorksheet wks = (ElementWorksheet)el;
                // The sheetProtection markup is stored through this worksheet's getDataSource
                // property.
                fld = wks.getDataSource();
                fld.setValue("<sheetProtection xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" algorithmName=\"SHA-512\" hashValue=\"IuyH4GHn3AeA+7kR+lwGotqPrRjWKDKmSQ4zNhUkmfDA0nYNUv+po2JNgl66dDTDLuLtr6I1l3vVuKkacqHSKA==\" saltValue=\"EHV08jUtcdoBUC4dmmhX3g==\" spinCount=\"100000\" sheet=\"1\" objects=\"1\" scenarios=\"1\"/>");
            }
        }
    }

}
