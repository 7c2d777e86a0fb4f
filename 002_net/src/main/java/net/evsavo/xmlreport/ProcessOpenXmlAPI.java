package net.evsavo.xmlreport;

/**
 * Settings shared by docx and pptx output. copyMetadata uses the three constants below, and both
 * implementations start at COPY_METADATA_IF_NO_DATASOURCE.
 */
public interface ProcessOpenXmlAPI extends ProcessReportAPI {
    /**
     * 0=do not copy any metadata we don't create (e.g. title)
     */
    public static final int COPY_METADATA_NEVER = 0;
    /**
     * 1=copy the metadata if there is no data source (tags)
     */
    public static final int COPY_METADATA_IF_NO_DATASOURCE = 1;
    /**
     * 2=copy the metadata always
     */
    public static final int COPY_METADATA_ALWAYS = 2;

    /**
     * 0=do not copy any metadata we don't create (e.g. title), 1=copy the metadata if there is no data source,
     * 2=copy the metadata
     */
    int getCopyMetadata();

    /**
     * 0=do not copy any metadata we don't create (e.g. title), 1=copy the metadata if there is no data source,
     * 2=copy the metadata
     */
    void setCopyMetadata(int copyMetadata);

    /**
     * Write charts as charts.
     */
    boolean isChartsAsCharts();

    /**
     * Write charts as charts.
     */
    void setChartsAsCharts(boolean chartsAsCharts);

    /**
     * When writing the file, tell the application to calculate all the formula results on open.
     */
    boolean isRecalculateOnOpen();

    /**
     * When writing the file, tell the application to calculate all the formula results on open.
     */
    void setRecalculateOnOpen(boolean recalculateOnOpen);

    /**
     * Copy the drawings (pictures, etc.) to the report.
     */
    boolean isCopyDrawings();

    /**
     * Copy the drawings (pictures, etc.) to the report.
     */
    void setCopyDrawings(boolean copyDrawings);

    /**
     * Copy the shapes to the report.
     */
    boolean isCopyShapes();

    /**
     * Copy the shapes to the report.
     */
    void setCopyShapes(boolean copyShapes);
}
