/*
 * Picks a ContextualParser from the format code and template type, loads the stream through it,
 * then serves the parsed Document from that parser. Formats 7 and 6 are read straight from the
 * stream. Any other format is first opened as an OoxmlPackage, whose template type selects a
 * parser that the package then drives through convertDocument. setReport only stores the report,
 * which is handed over when load creates the parser, so it must be called before load to take
 * effect; getDocument needs a finished load.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.docx.DocxParser;
import net.evsavo.format.excel.SpreadsheetMLReader;
import net.evsavo.format.pptx.PptxParser;
import net.evsavo.format.wordml.WordMLReader;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.xlsx.XlsxReader;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Parses an Office document into objects.
 *
 */
public class DocumentParserImpl implements TemplateLoader {

	/**
	 * Null until load picks a parser; kept afterwards so getDocument and the error handler can
	 * reach it.
	 */
	private ContextualParser parser;
    private int format;
    private int mode;
    private ProcessReport report;

    /**
     * Creates a TemplateLoader of the given format.
     * @param format Type of file it is.
     * @param mode Mode that this is running in.
     */
    public DocumentParserImpl(int format, int mode) {
        this.format = format;
        this.mode = mode;
    }

    @Override
    public void load(InputStream inputStream) throws TemplateParseException, IOException {
        try {
            if (format == 7) {
                parser = new WordMLReader(mode);
                parser.setReport(report);
                parser.load(inputStream);
                return;
            }
            if (format == 6) {
                DebugTrace.trace();
                parser = new SpreadsheetMLReader();
                parser.setReport(report);
                parser.load(inputStream);
                return;
            }

            OoxmlPackage ooxmlPackage = new OoxmlPackage(format, inputStream);
            // Two template types share each parser, for example type 12 takes the same branch as
            // type 8; an unlisted type throws before convertDocument runs.
            switch (ooxmlPackage.getTemplateType()) {
                case 8:
                case 12:
                    parser = new DocxParser(ooxmlPackage, mode);
                    parser.setReport(report);
                    break;

                case 9:
                case 11:
                    parser = new XlsxReader(ooxmlPackage, mode);
                    parser.setReport(report);
                    break;

                case 10:
                case 13:
                    parser = new PptxParser(ooxmlPackage);
                    parser.setReport(report);
                    break;

                default:
                    DebugTrace.trace();
                    throw new TemplateParseException();
            }
            ooxmlPackage.convertDocument(parser);
            ooxmlPackage.clear2();
        } catch (TinyException e) {
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            if (parser == null)
                throw new WordMLException(e, 2, "", 0);
            throw new WordMLException(e, 2, parser.getPath(), parser.getLine2());
        }
    }

    @Override
    public Document getDocument() {
        return parser.getDocument();
    }

    @Override
    public void setReport(ProcessReport report) {
        this.report = report;
    }
}
