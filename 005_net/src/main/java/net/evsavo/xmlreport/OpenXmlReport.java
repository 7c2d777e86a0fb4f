package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * A parsed OpenXml template ready to run. Input is a template, a data source and an Output. When run,
 * generates a report from the template to the output, filling it in with the data.
 */
public abstract class OpenXmlReport extends ProcessReport implements ProcessOpenXmlAPI {

    /**
     * Stored without range checks. readSettings and setCopyMetadata accept any int, not just 0, 1
     * or 2.
     */
    private int copyMetadata = 1;//How to copy document metadata (core, app and custom). 0 = no; 1 = the document; 2 = all.
    private boolean chartsAsCharts = true;//True to generate charts as a vector chart, false to generate charts as a graphic.
    private boolean recalculateOnOpen = false;//If true, will force Excel to recalculate the document on open so formulas, charts, etc. update.
    private boolean copyShapes = true;//If true, will copy any shapes.
    private boolean copyDrawings = true;//If true, will copy any drawing/pictures.

    /**
     * Load a OpenXml template.
     *
     * @param templateStream The template input stream to convert to a ReportTemplate.
     * @throws LicenseException Thrown if there is a problem with the license.
     * @throws SetupException   Thrown if there is a problem with the initial setup.
     */
    public OpenXmlReport(InputStream templateStream) throws LicenseException, SetupException {
        // readSettings must run after super() returns, because the field initializers above only
        // run then. Otherwise they would overwrite the property values.
        super(templateStream);
        readSettings();
    }

    /**
     * Load a OpenXml template.
     *
     * @param templateStream The template input stream to convert to a ReportTemplate.
     * @param outStream      The output stream to send the resulting file to.
     * @throws LicenseException Thrown if there is a problem with the license.
     * @throws SetupException   Thrown if there is a problem with the initial setup.
     */
    public OpenXmlReport(InputStream templateStream, OutputStream outStream) throws LicenseException, SetupException {
        // Property values override the field defaults here, as in every public constructor.
        super(templateStream, outStream);
        readSettings();
    }

    /**
     * Load a OpenXml template.
     *
     * @param templateStream The template input stream to convert to a ReportTemplate.
     * @param dataStream     The data source to load the data being merged with the report.
     * @param outStream      The output stream to send the resulting file to.
     * @throws DataConnectionException Thrown if there is a problem connecting to a datasource.
     * @throws LicenseException        Thrown if there is a problem with the license.
     * @throws SetupException          Thrown if there is a problem with the initial setup.
     */
    public OpenXmlReport(InputStream templateStream, InputStream dataStream, OutputStream outStream) throws DataConnectionException,
            LicenseException, SetupException {
        // Property values override the field defaults here, as in every public constructor.
        super(templateStream, dataStream, outStream);
        readSettings();
    }

    /**
     * Create a duplicate of a report so the output can be changed before resubmitting.
     *
     * @param tr        The report to copy.
     * @param outStream The output stream to send the resulting file to.
     * @throws AlreadyProcessedException Thrown if the report was already processed.
     * @throws LicenseException  Thrown if there is a problem with the license.
     * @throws SetupException    Thrown if there is a problem with the initial setup.
     */
    protected OpenXmlReport(OpenXmlReport tr, OutputStream outStream) throws AlreadyProcessedException,
            LicenseException, SetupException {
        // Properties are not re-read for a copy; the settings assigned below are taken from tr.
        super(tr, outStream);
        copyMetadata = tr.copyMetadata;
        chartsAsCharts = tr.chartsAsCharts;
        recalculateOnOpen = tr.recalculateOnOpen;
        copyShapes = tr.copyShapes;
        copyDrawings = tr.copyDrawings;
    }

    /**
     * Read the settings from the properties.
     */
    private void readSettings() {
        // Each property overrides its default only when set and non-empty. An unset or empty
        // property keeps the current value.
        String local = EvsavoReports.getProperty("openxml.copy-metadata");
        if(local != null && local.length() > 0)
            copyMetadata = Integer.parseInt(local);

        local = EvsavoReports.getProperty("openxml.recalculate");
        if(local != null && local.length() > 0)
            recalculateOnOpen = local.toLowerCase().trim().equals("true");

        local = EvsavoReports.getProperty("openxml.write-chart-as-chart");
        if(local != null && local.length() > 0)
            chartsAsCharts = local.toLowerCase().trim().equals("true");

        local = EvsavoReports.getProperty("openxml.copy-shapes");
        if(local != null && local.length() > 0)
            copyShapes = local.toLowerCase().trim().equals("true");

        local = EvsavoReports.getProperty("openxml.copy-drawings");
        if(local != null && local.length() > 0)
            copyDrawings = local.toLowerCase().trim().equals("true");
    }

    /**
     * Return an indicator of how to copy metadata (core, app and custom) from the template to the report.
     *
     * @return 0 = copy nothing; 1 = copy document metadata; 2 = copy ALL metadata.
     */
    @Override
    public int getCopyMetadata() {
        return copyMetadata;
    }

    /**
     * Set an indicator of how to copy metadata (core, app and custom) from the template to the report.
     *
     * @param copyMetadata 0 = copy nothing; 1 = copy document metadata; 2 = copy ALL metadata.
     */
    @Override
    public void setCopyMetadata(int copyMetadata) {
        // No validation. Callers must pass 0, 1 or 2 for the documented meanings.
        this.copyMetadata = copyMetadata;
    }

    /**
     * Return whether to copy any drawings (i.e. pictures, etc.) to the report.
     *
     * @return true if copying drawings, false if not.
     */
    @Override
    public boolean isCopyDrawings() {
        return copyDrawings;
    }

    /**
     * Set whether to copy any drawings (i.e. pictures, etc.) to the report.
     *
     * @param copyDrawings true to copy any drawings to the output; else false.
     */
    @Override
    public void setCopyDrawings(boolean copyDrawings) {
        this.copyDrawings = copyDrawings;
    }

    /**
     * Return whether to copy any shapes to the report.
     *
     * @return true if copying shapes, false if not.
     */
    @Override
    public boolean isCopyShapes() {
        return copyShapes;
    }

    /**
     * Set whether to copy any shapes to the report.
     *
     * @param copyShapes true to copy any shapes to the output; else false.
     */
    @Override
    public void setCopyShapes(boolean copyShapes) {
        this.copyShapes = copyShapes;
    }

    /**
     * Return true if charts are written as charts in the client app, false if written as a chart image.
     *
     * @return true if writing charts as charts in the client app; else false.
     */
    @Override
    public boolean isChartsAsCharts() {
        return chartsAsCharts;
    }

    /**
     * Set to true to write any charts as charts in the client application, else false to write them as
     * static images.
     *
     * @param chartsAsCharts If true, charts become charts in the client application; else charts are images.
     */
    @Override
    public void setChartsAsCharts(boolean chartsAsCharts) {
        this.chartsAsCharts = chartsAsCharts;
    }

    /**
     * If true, will force Excel to recalculate the document on open so the formulas, charts, etc. will be updated.
     *
     * @return If true, will force Excel to recalculate the document on open; else false.
     */
    @Override
    public boolean isRecalculateOnOpen() {
        return recalculateOnOpen;
    }

    /**
     * If true, will force Excel to recalculate the document on open so the formulas, charts, etc. will be updated.
     *
     * @param recalculateOnOpen If true, will force Excel to recalculate the document on open; else false.
     */
    @Override
    public void setRecalculateOnOpen(boolean recalculateOnOpen) {
        this.recalculateOnOpen = recalculateOnOpen;
    }

}
