package net.evsavo.xmlreport;

/**
 * Provides additional information about reports being run from within the report.
 */
public interface ProcessReportInfo extends ProcessReportAPI {

    /**
     * Return the number of reports being created in this group.
     *
     * @return the number of reports in this group.
     */
    public int getCount();

    /**
     * Return the secondary name of the report group.
     *
     * @return the secondary group name.
     */
    public String getName2();

    /**
     * Return the index of the currently running report in its group.
     *
     * @return the index of the currently running report in its group.
     */
    public int getIndex();
}
