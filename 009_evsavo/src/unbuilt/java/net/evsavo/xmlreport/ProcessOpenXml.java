package net.evsavo.xmlreport;

import java.io.InputStream;
import java.io.OutputStream;

import net.evsavo.env.DataConnectionException;
import net.evsavo.util.LicenseException;

/**
 * Shared base for the OpenXml processors. It reads the openxml.* properties after the base
 * constructor, so those properties override the field initializers below.
 */
public abstract class ProcessOpenXml extends ProcessReport implements ProcessOpenXmlAPI {
    /** what metadata to copy when duplicating.  */
    private int copyMetadata = 1;
    /**
     * Property openxml.write-chart-as-chart. Copied by both copy constructors.
     */
    private boolean chartsAsCharts = true;
    /**
     * Property openxml.recalculate. Copied by both copy constructors.
     */
    private boolean recalculateOnOpen = false;
    /** See setCopyShapes(). */
    private boolean copyShapes = true;
    /** See setCopyDrawings(). */
    private boolean copyDrawings = true;

    /**
     * Create a new object to create a formatted OpenXml Office document from a template. The report will be saved in an internal
     *   byte[] and can be retrieved from getInternalResult().
     * @param pub a non-null stream containing the .pub file to process.
     */
    public ProcessOpenXml(InputStream pub) throws LicenseException, SetupException {
        // Properties are read after the base constructor so that they override the field
        // initializers.
        super(pub);

        // if we can pick up OpenXml-specific pub.properies and such, do so here.
        canUseExternalBuilder();
    }


    /**
     * Create a new object to create a formatted OpenXml Office document from a template. It will use the specified Stream
     *   for output (which will cause the setInternalResult and getInternalResult methods to be invalid)
     * @param pub a non-null stream containing the .pub file to process.
     * @param output the stream where the generated file will be written.
     */
    public ProcessOpenXml(InputStream pub, OutputStream output) throws LicenseException, SetupException {
        super(pub, output);

        // if we can pick up OpenXml-specific pub.properies and such, do so here.
        canUseExternalBuilder();
    }

    /**
     * Used to create the "." versions.
     * @param pub a non-null stream containing the .pub file to process.
     * @param unzippedOutputFile if not null, a second input stream passed on to the base class.
     * @param output if not null, the stream where the generated file will be written.
     * @throws DataConnectionException if the data stream could not be converted into a key-based file.
     * @throws LicenseException if a valid license was not found.
     * @throws SetupException if the jar files are not setup properly.
     */
    public ProcessOpenXml(InputStream pub, InputStream unzippedOutputFile, OutputStream output)
            throws DataConnectionException, LicenseException, SetupException {
        super(pub, unzippedOutputFile, output);

        // if we can pick up OpenXml-specific pub.properies and such, do so here.
        canUseExternalBuilder();
    }

    /**
     * helper protected constructor
     * @param temp the original object to inherit from.
     * @param output where the result is going.
     * @throws AlreadyProcessedException
     * @throws LicenseException
     * @throws SetupException
     */
    protected ProcessOpenXml(ProcessOpenXml temp, OutputStream output)
            throws AlreadyProcessedException, LicenseException, SetupException {
        // The settings are taken from temp, because properties are not reread here.
        super(temp, output);

        copyMetadata = temp.copyMetadata;
        chartsAsCharts = temp.chartsAsCharts;
        recalculateOnOpen = temp.recalculateOnOpen;
        copyShapes = temp.copyShapes;
        copyDrawings = temp.copyDrawings;
    }

    /**
     * set the fields that match the once specified in its inherited class.
     * @param report the other object to read field values from.
     * @throws AlreadyProcessedException if process() was already called.
     * @throws LicenseException if a valid license was not found.
     * @throws SetupException if the jar files are not setup properly.
     */
    protected ProcessOpenXml(ProcessReport report) throws AlreadyProcessedException, LicenseException, SetupException {
        super(report);

        // When the source is not an OpenXml processor, all fields keep their initializer values.
        // Properties are not reread in this constructor.
        if (report instanceof ProcessOpenXml)
        {
            ProcessOpenXml temp = (ProcessOpenXml) report;
            copyMetadata = temp.copyMetadata;
            chartsAsCharts = temp.chartsAsCharts;
            recalculateOnOpen = temp.recalculateOnOpen;
            copyShapes = temp.copyShapes;
            copyDrawings = temp.copyDrawings;
        }
    }

    /**
     * Gets any OpenXml specific options from the properties.
     */
    private void canUseExternalBuilder() {
        // Each property is applied only when present and non-empty. openxml.copy-metadata is
        // parsed as a decimal int, and non-numeric text throws NumberFormatException.
        String temp = EvsavoReports.getProperty("openxml.copy-metadata");
        if (temp != null && temp.length() > 0)
            copyMetadata = Integer.parseInt(temp);
        // The boolean properties are trimmed and lowercased before comparing to "true", so " TRUE
        // " is true and any other text is false.
        temp = EvsavoReports.getProperty("openxml.recalculate");
        if (temp != null && temp.length() > 0)
            recalculateOnOpen = temp.toLowerCase().trim().equals("true");
        temp = EvsavoReports.getProperty("openxml.write-chart-as-chart");
        if (temp != null && temp.length() > 0)
            chartsAsCharts = temp.toLowerCase().trim().equals("true");
        temp = EvsavoReports.getProperty("openxml.copy-shapes");
        if (temp != null && temp.length() > 0)
            copyShapes = temp.toLowerCase().trim().equals("true");
        temp = EvsavoReports.getProperty("openxml.copy-drawings");
        if (temp != null && temp.length() > 0)
            copyDrawings = temp.toLowerCase().trim().equals("true");
    }

    /**
     * when duplicating, what "metadata" to copy from the source document to the target.
     * @return what to copy - from the supplied flags.
     */
    @Override
    public int getCopyMetadata() {
        return copyMetadata;
    }

    /**
     * when duplicating, what "metadata" to copy from the source document to the target.
     * @param flags what to copy.
     */
    @Override
    public void setCopyMetadata(int flags) {
        copyMetadata = flags;
    }

    /**
     * when duplicating this document, copy any drawings from the template to the ouput (drawings are charts
     * and shapes).
     * DEFAULT: true.
     * @return true if drawings are copied.
     */
    @Override
    public boolean isCopyDrawings() {
        return copyDrawings;
    }

    /**
     * when duplicating this document, copy any drawings from the template to the ouput (drawings are charts
     * and shapes).
     * DEFAULT: true.
     * @param copyDrawings
     */
    @Override
    public void setCopyDrawings(boolean copyDrawings) {
        this.copyDrawings = copyDrawings;
    }

    /**
     * when duplicating this document, copy any shapes from the template to the ouput.
     * DEFAULT: true.
     * @return true if shapes are copied.
     */
    @Override
    public boolean isCopyShapes() {
        return copyShapes;
    }

    /**
     * when duplicating this document, copy any shapes from the template to the ouput.
     * DEFAULT: true.
     * @param copyShapes
     */
    @Override
    public void setCopyShapes(boolean copyShapes) {
        this.copyShapes = copyShapes;
    }

    /**
     * See setChartsAsCharts.
     * @return true if charts stay charts.
     */
    @Override
    public boolean isChartsAsCharts() {
        return chartsAsCharts;
    }

    /**
     * When a chart is encountered in the template, what should be done. true: chart stays as a chart.
     * false: turn the chart into a set of shapes.    DEFAULT: true.
     * @param chartsAsCharts
     */
    @Override
    public void setChartsAsCharts(boolean chartsAsCharts) {
        this.chartsAsCharts = chartsAsCharts;
    }

    /**
     * When we are done populating a document, if this value is true then fields and such will have to be
     * recalculated on open.    DEFAULT: false.
     * @param recalculateOnOpen
     */
    @Override
    public void setRecalculateOnOpen(boolean recalculateOnOpen) {
        this.recalculateOnOpen = recalculateOnOpen;
    }

    /**
     * See setRecalculateOnOpen.
     * @return true if fields are recalculated on open.
     */
    @Override
    public boolean isRecalculateOnOpen() {
        return recalculateOnOpen;
    }
}
