package net.evsavo.xmlreport.layout;

import net.evsavo.document.DocHeader;
import net.evsavo.xmlreport.ProcessReport;

/** held so we can do several passes through the data. */
public class DocState {
    /** The formatter. */
    private net.evsavo.xmlreport.ReportFormatter formatter;

    /** The overall processing controller. */
    private ProcessReport process;

    /** The header we are updating. */
    private DocHeader header;

    /** Whether breaks being processed should be hyphenated (true == hyphenate). */
    private boolean hyphenateBreaks;

    /**
     * hyphenateBreaks is fixed for the state's life; there is no setter.
     */
    public DocState(ProcessReport process, DocHeader header, net.evsavo.xmlreport.ReportFormatter formatter, boolean hyphenateBreaks) {
        this.process = process;
        this.header = header;
        this.formatter = formatter;
        this.hyphenateBreaks = hyphenateBreaks;
    }

    /**
     * Shares the source's process, header and formatter objects, so header changes are seen
     * through both.
     */
    public DocState(DocState src) {
        formatter = src.formatter;
        process = src.process;
        header = src.header;
        hyphenateBreaks = src.hyphenateBreaks;
    }

    /** Get the formatter being used. */
    public net.evsavo.xmlreport.ReportFormatter getFormatter() {
        return formatter;
    }

    public ProcessReport getProcess() {
        return process;
    }

    /** Get the doc header being processed. */
    public DocHeader getHeader() {
        return header;
    }

    /** Get if breaks being processed should be hyphenated (true = hyphenate). */
    public boolean isHyphenateBreaks() {
        return hyphenateBreaks;
    }
}
