package net.evsavo.format;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.ProcessReport;

/**
 * An office package parser as its chart part writer (ChartPartWriter) and the document reader
 * see it: the package being read, the document being built and the report it is read for.
 */
public interface PackageParser {

    /**
     * Drop the parse state so that the parser can be used again.
     */
    void reset();

    /**
     * @return the package (zip) being read.
     */
    OoxmlPackage getPackage();

    /**
     * Add an image part to the document.
     *
     * @return the index of the picture in the document header
     */
    int addImage(String filename, int bitmapType, byte[] data, boolean isLink);

    /**
     * @return the document being built.
     */
    Document getDocument();

    /**
     * Tell the parser what report processor is using it.
     */
    void setReport(ProcessReport proc);

    /**
     * @return the report processor set by setReport.
     */
    ProcessReport getProcess();

    /**
     * @return the current position in the package, for error reports.
     */
    String getPath();

    /**
     * @return the estimated location in the part, for error reports.
     */
    int getLine2();
}
