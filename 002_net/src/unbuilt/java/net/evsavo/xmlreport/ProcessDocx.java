package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * ProcessDocx is a class for running .docx files. It takes as input a docx template file in Word 2007+ format
 * and an xml data source and produces a Word 2007+ .docx file.
 * You need to set the InputStream holding the Word docx file and the InputStream holding
 * an xml data source stream
 * and the output stream to write the .docx file to.
 */
public class ProcessDocx extends ProcessReport implements ProcessDocxAPI {
    /**
     * 0=do not copy any metadata we don't create (e.g. title), 1=copy the metadata if there is no data source,
     * 2=copy the metadata
     */
    private int copyMetadata = COPY_METADATA_IF_NO_DATASOURCE;
    /**
     * Write charts as charts.
     */
    private boolean chartsAsCharts = true;
    /**
     * When writing the docx, tell Word to calculate all the formula results on open.
     */
    private boolean recalculateOnOpen = false;

    /**
     * Constructor.
     *
     * @param is Input stream holding a docx report.
     */
    public ProcessDocx(InputStream is) throws LicenseException, SetupException {
        // Every public constructor reads the openxml.* config keys after the base constructor
        // returns. Missing keys keep the field defaults.
        super(is);
        loadSettings();
    }

    /**
     * Constructor.
     *
     * @param is Input stream holding a docx report.
     * @param os Output stream to write the result to.
     */
    public ProcessDocx(InputStream is, OutputStream os) throws LicenseException, SetupException {
        super(is, os);
        loadSettings();
    }

    /**
     * Constructor.
     *
     * @param is  Input stream holding a docx report.
     * @param ds  Input stream holding the xml datasource.
     * @param fos Output stream to write the result to.
     */
    public ProcessDocx(InputStream is, InputStream ds, OutputStream fos) throws DataSourceException, LicenseException, SetupException {
        super(is, ds, fos);
        loadSettings();
    }

    /**
     * Used internally to make a copy with a different output stream. Should
     * only be called after the template and data source are all loaded.
     * This should be a copy of source just before process() is called.
     * This allows re-use of the expensive parts - same template and datasource.
     *
     * @param report Document from here is copied.
     * @param os     Output stream to write the result to.
     */
    private ProcessDocx(ProcessDocx report, OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        super(report, os);
        // Settings come from the source object, not the config, so values set before duplicate()
        // carry into the copy.
        this.copyMetadata = report.copyMetadata;
        this.chartsAsCharts = report.chartsAsCharts;
        this.recalculateOnOpen = report.recalculateOnOpen;
    }

    private void loadSettings() {
        // A key that is missing or empty leaves its field unchanged.
        String s = ReportConfig.getProperty("openxml.copy-metadata");
        if (s != null && s.length() > 0)
            this.copyMetadata = Integer.parseInt(s);
        s = ReportConfig.getProperty("openxml.recalculate");
        if (s != null && s.length() > 0)
            this.recalculateOnOpen = s.toLowerCase().trim().equals("true");
        s = ReportConfig.getProperty("openxml.write-chart-as-chart");
        if (s != null && s.length() > 0)
            this.chartsAsCharts = s.toLowerCase().trim().equals("true");
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        // The copy reuses this object's template and data source and writes to os.
        return new ProcessDocx(this, os);
    }

    @Override
    /**
     * @return Returns the docx report type.
     */
    public int getReportType() {
        // Fixed type ID for docx output.
        return 8;
    }

    @Override
    /**
     * 0=do not copy any metadata we don't create (e.g. title), 1=copy the metadata if there is no data source,
     * 2=copy the metadata
     */
    public int getCopyMetadata() {
        return copyMetadata;
    }

    @Override
    /**
     * 0=do not copy any metadata we don't create (e.g. title), 1=copy the metadata if there is no data source,
     * 2=copy the metadata
     */
    public void setCopyMetadata(int copyMetadata) {
        this.copyMetadata = copyMetadata;
    }

    @Override
    /**
     * Write charts as charts.
     */
    public boolean isChartsAsCharts() {
        return chartsAsCharts;
    }

    @Override
    /**
     * Write charts as charts.
     */
    public void setChartsAsCharts(boolean chartsAsCharts) {
        this.chartsAsCharts = chartsAsCharts;
    }

    @Override
    /**
     * When writing the docx, tell Word to calculate all the formula results on open.
     */
    public boolean isRecalculateOnOpen() {
        return recalculateOnOpen;
    }

    @Override
    /**
     * When writing the docx, tell Word to calculate all the formula results on open.
     */
    public void setRecalculateOnOpen(boolean recalculateOnOpen) {
        this.recalculateOnOpen = recalculateOnOpen;
    }
}
