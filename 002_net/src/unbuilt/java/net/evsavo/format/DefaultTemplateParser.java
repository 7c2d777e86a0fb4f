/*
 * Chooses a format-specific FormatParser from the format type and delegates parsing to it, then
 * forwards finish and getDocument to that same parser, so parse must succeed before either is
 * called. Types 7 and 6 parse the stream directly; every other type is first wrapped in a
 * TemplateArchive whose own reported type selects the parser, which the archive then feeds through
 * load.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.env.TraceException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

public class DefaultTemplateParser implements TemplateParser {

    private int formatType;
    private int variant;
    private FormatParser parser;

    public DefaultTemplateParser(int formatType, int variant) {
        this.formatType = formatType;
        this.variant = variant;
    }

    public void parse(InputStream inp) throws TemplateParseException, IOException {
        try {
            if (formatType == 7) {
                parser = new net.evsavo.format.wordml.CharsetResolver(variant);
                parser.parse(inp);
            } else if (formatType == 6) {
                TraceException.trace();
                parser = new net.evsavo.format.excel.SpreadsheetMLReader();
                parser.parse(inp);
            } else {
                // The archive's getFormatType, not the constructor's formatType, decides the
                // parser here; an unrecognised value throws TemplateParseException before load.
                TemplateArchive report = new TemplateArchive(formatType, inp);
                switch (report.getFormatType()) {
                    case 8:
                    case 12:
                        parser = new net.evsavo.format.docx.DocxParser(report, variant);
                        break;
                    case 9:
                    case 11:
                        parser = new net.evsavo.format.xlsx.XlsxTemplateParser(report, variant);
                        break;
                    case 10:
                    case 13:
                        parser = new net.evsavo.format.pptx.PptxParser(report);
                        break;
                    default:
                        TraceException.trace();
                        throw new TemplateParseException();
                }
                report.load(parser);
                // The archive is disposed only when load returns normally.
                report.dispose();
            }
        } catch (TinyException e) {
            // A WordMLException already wrapped in the TinyException is rethrown unchanged;
            // otherwise the error is wrapped with code 2 and, when a parser exists, its error
            // location and line.
            if (e.getCause() instanceof WordMLException)
                throw (WordMLException) e.getCause();
            if (parser == null)
                throw new WordMLException(e, 2, "", 0);
            throw new WordMLException(e, 2, parser.getErrorLocation(), parser.getErrorLine());
        }
    }

    public void finish() {
        parser.finish();
    }

    public net.evsavo.document.SubDocument getDocument() {
        return parser.getDocument();
    }

}
