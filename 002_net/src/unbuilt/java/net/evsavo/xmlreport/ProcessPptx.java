package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataSourceException;
import net.evsavo.util.LicenseException;

/**
 * ProcessPptx is a class for running .pptx files. It takes as input a pptx template file
 * and an xml data source and produces a .pptx file.
 * You need to set the InputStream holding the pptx file and the InputStream holding
 * an xml data source stream
 * and the output stream to write the .pptx file to.
 */
public class ProcessPptx extends ProcessReport implements ProcessPptxAPI {
    /**
     * 0=do not copy any metadata we don't create (e.g. title), 1=copy the metadata if there is no data source,
     * 2=copy the metadata
     */
    private int copyMetadata = COPY_METADATA_IF_NO_DATASOURCE;

    /**
     * Constructor.
     *
     * @param is Input stream holding a pptx report.
     */
    public ProcessPptx(InputStream is) throws LicenseException, SetupException {
        // No config is read for pptx, so copyMetadata keeps COPY_METADATA_IF_NO_DATASOURCE until
        // setCopyMetadata is called.
        super(is);
    }

    /**
     * Constructor.
     *
     * @param is Input stream holding a pptx report.
     * @param os Output stream to write the result to.
     */
    public ProcessPptx(InputStream is, OutputStream os) throws LicenseException, SetupException {
        super(is, os);
    }

    /**
     * Constructor.
     *
     * @param is  Input stream holding a pptx report.
     * @param ds  Input stream holding the xml datasource.
     * @param fos Output stream to write the result to.
     */
    public ProcessPptx(InputStream is, InputStream ds, OutputStream fos) throws DataSourceException, LicenseException, SetupException {
        super(is, ds, fos);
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
    private ProcessPptx(ProcessPptx report, OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        super(report, os);
        copyMetadata = report.copyMetadata;
    }

    @Override
    public ProcessReportAPIBase duplicate(OutputStream os) throws AlreadyProcessedException, LicenseException, SetupException {
        // The copy reuses this object's template and data source and writes to os.
        return new ProcessPptx(this, os);
    }

    @Override
    /**
     * @return Returns the pptx report type.
     */
    public int getReportType() {
        // Fixed type ID for pptx output.
        return 10;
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
     * Not supported for pptx; always false.
     */
    public boolean isChartsAsCharts() {
        return false;
    }

    @Override
    /**
     * Not supported for pptx; the value is ignored.
     */
    public void setChartsAsCharts(boolean chartsAsCharts) {
    }

    @Override
    /**
     * Not supported for pptx; always false.
     */
    public boolean isRecalculateOnOpen() {
        return false;
    }

    @Override
    /**
     * Not supported for pptx; the value is ignored.
     */
    public void setRecalculateOnOpen(boolean recalculateOnOpen) {
    }
}
