package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.docx.WordMlParser;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.xmlreport.ProcessReport;

/**
 * A class to import three different office pack formats (Word, PowerPoint, Excel), converting
 * it into a Document structure.
 * <p/>
 */
public class OfficeDocumentReader implements TemplateReader {
    private int version;
    private ChartWriter processor;
    private int parseFlags;
    private ProcessReport report;

    /**
     * Constructor.
     * @param version version
     * @param parseFlags flags of what to load
     */
    public OfficeDocumentReader(int version, int parseFlags) {
        this.version = version;
        this.parseFlags = parseFlags;
    }

    /**
     * Read the template into Document structure.
     *
     * @throws TemplateParseException on parse failure
     * @throws IOException on i/o failure
     */
    @Override
    public void read(InputStream in) throws TemplateParseException, IOException {
        try {
            ZipArchive zipParser = new ZipArchive(version, in);
            // The package type selects the parser; any code outside these pairs is rejected.
            switch (zipParser.getPackageType()) {
                // Word
                case 8:
                case 12:
                    processor = new WordMlParser(zipParser, parseFlags);
                    // The report is handed over here, so setReport must come before read.
                    processor.setReport(report);
                    break;
                // Excel
                case 9:
                case 11:
                    processor = new XlsxParser(zipParser, parseFlags);
                    processor.setReport(report);
                    break;
                // PowerPoint
                case 10:
                case 13:
                    processor = new PptxParser(zipParser);
                    processor.setReport(report);
                    break;
                default:
                    Diagnostics.logWarning();
                    // Thrown directly; the catch below handles only TinyException.
                    throw new TemplateParseException();
            }
            zipParser.process(processor);
            zipParser.close();
        }
        catch (TinyException te) {
            // A WordMLException raised inside a handler arrives wrapped and is rethrown as is.
            // Other failures are wrapped with the parser's location once a parser exists.
            if (te.getCause() instanceof WordMLException)
                throw (WordMLException) te.getCause();
            else if (processor == null)
                throw new WordMLException(te, 2, "", 0);
            else
                throw new WordMLException(te, 2, processor.getLocation(), processor.getOffset());
        }
    }


    /**
     * Get rid of any structures we created that might take a lot of memory.
     */
    @Override
    public void dispose() {
        // processor stays null until read has selected a parser, so this and getDocument need a
        // prior read.
        processor.dispose();
    }

    /**
     * @return the version expected to be used to process this document.
     */
    public int getVersion() {
        return version;
    }

    /**
     * @return a Document representing the template.
     */
    @Override
    public Document getDocument() {
        return processor.getDocument();
    }

    /**
     * Tells the document reader what report processor is using it.
     * @param proc report processor.
     */
    @Override
    public void setReport(ProcessReport proc) {
        report = proc;
    }

    /**
     * Return report processor.
     * @return report
     */
    @Override
    public ProcessReport getReport() {
        return report;
    }
}
