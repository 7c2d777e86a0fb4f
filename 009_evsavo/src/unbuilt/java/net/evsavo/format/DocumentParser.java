/*
 * Loads one office document by opening it as an OfficePackage, choosing a part parser from the
 * package's document type, and letting the package feed its parts to that parser; finish and
 * getDocument then delegate to the chosen parser. setReport must be called before load, because
 * the report is handed to the parser only when the parser is created.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.pptx.PptxOutputBuilder2;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.format.xml.XmlFormat;
import net.evsavo.trace.Trace;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Parser for a document (e.g., docx) file. This class handles a single document, which can be one or more part files.
 */
public class DocumentParser implements TemplateParser {
    private int parseMode;
    private DocumentPart parser;
    /**
     * Passed to the XmlFormat and XlsxParser constructors; the PptxOutputBuilder2 branch does not
     * use it.
     */
    private int limit;
    private ProcessReport report;

    /**
     * Create a document parser.
     */
    public DocumentParser(int parseMode, int limit) {
        this.parseMode = parseMode;
        this.limit = limit;
    }

    /**
     * Load a document into library storage format.
     *
     * @param docFile bytes of the document
     */
    @Override
    public void load(InputStream docFile)
            throws TemplateParseException, IOException {
        if (Trace.enabled)
            Trace.startEvent(this.getClass().getName() + ".parse()", this.getClass().getName());
        try {
            OfficePackage reader = new OfficePackage(this.parseMode, docFile);
            // Each pair of type codes selects one parser class; any other code is reported and
            // fails with TemplateParseException before any part is read.
            switch (reader.getDocumentType()) {
                case 8:
                case 12:
                    parser = new XmlFormat(reader, this.limit);
                    parser.setReport(this.report);
                    break;
                case 9:
                case 11:
                    parser = new XlsxParser(reader, this.limit);
                    parser.setReport(this.report);
                    break;
                case 10:
                case 13:
                    parser = new PptxOutputBuilder2(reader);
                    parser.setReport(this.report);
                    break;
                default:
                    Diagnostics.reportUnexpected();
                    throw new TemplateParseException();
            }
            reader.readPackage(parser);
            reader.close();
        } catch (TinyException e) {
            // Part handlers such as ThemeParser wrap their WordMLException in a TinyException to
            // pass it through the XML reader, so it is unwrapped here and rethrown unchanged.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            if (this.parser == null)
                throw new WordMLException(e, 2, "", 0);
            throw new WordMLException(e, 2, this.parser.getPartName(), this.parser.getLineNumber());
        } finally {
            // In finally so the trace event is closed even when loading throws.
            if (Trace.enabled)
                Trace.endEvent(this.getClass().getName() + ".parse()");
        }
    }

    /** done loading - clean up. */
    @Override
    public void finish(){
        // Requires load to have assigned a parser; before that, parser is null.
        parser.finish();
    }

    public int getParseMode() {
        return this.parseMode;
    }

    @Override
    public Document getDocument() {
        return this.parser.getDocument();
    }

    @Override
    public void setReport(ProcessReport report) {
        this.report = report;
    }
}
