package net.evsavo.xmlreport;

/**
 * Settings for CSV output: separator, quote char, line ending and whitespace trimming. The
 * implementation reads their starting values from the csv.* config keys, and setters override
 * them.
 */
public interface ProcessCsvAPI extends ProcessReportAPI {
    /**
     * @return Returns the CSV report type.
     */
    int getReportType();

    /**
     * Normally the CSV output does not trim extra white space. E.g. if you have two cells next to
     * each other and pass in "   Name" and " Address" as the values, you get the spaces preserved.
     * Turn this on if you want both strings trimmed -e.g. "Name" and "Address" in this case.
     */
    boolean isTrimWhitespace();

    /**
     * Normally the CSV output does not trim extra white space. E.g. if you have two cells next to
     * each other and pass in "   Name" and " Address" as the values, you get the spaces preserved.
     * Turn this on if you want both strings trimmed -e.g. "Name" and "Address" in this case.
     */
    void setTrimWhitespace(boolean trimWhitespace);

    /**
     * The cell separator used to separate values. Defaults to comma, ','.
     */
    char getCellSeparator();

    /**
     * The cell separator used to separate values. Defaults to comma, ','.
     */
    void setCellSeparator(char cellSeparator);

    /**
     * The char used to quote values.
     */
    char getQuoteChar();

    /**
     * The char used to quote values.
     */
    void setQuoteChar(char quoteChar);

    /**
     * String used for newline.
     */
    String getNewline();

    /**
     * String used for newline.
     */
    void setNewline(String newline);
}
