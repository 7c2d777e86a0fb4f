package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.DocumentBody;
import net.evsavo.env.DebugTrap;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.docx.DocxParser;
import net.evsavo.format.excel.SpreadsheetMLParser;
import net.evsavo.format.pptx.PptxReader;
import net.evsavo.format.wordml.CellReferences;
import net.evsavo.format.wordml.WordMlException;
import net.evsavo.format.xlsx.XlsxParser;

/**
 * Loads a document template, choosing the parser from the template kind. OpenXML packages of unknown kind are
 * detected from their content types.
 */
public class DocumentLoader implements TemplateLoader {
    /**
     * Template kind. Kinds 6 and 7 are single-stream formats; any other kind is opened as a
     * package, and 0 lets the package pick its own kind from its content types.
     */
    private int kind;

    private ColorRef parser;
    
    private int flags;

    /**
     * Constructs a new loader for a template.
     *
     * @param sKind    The template kind.
     * @param nFlags   Flags passed on to the parsers.
     */
    public DocumentLoader(int sKind, int nFlags) {
        this.kind = sKind;
        this.flags = nFlags;
    }

    /**
     * Loads (reads and parses) the template.
     *
     * @param is        The template.
     * @throws IOException            If there was an error reading the template.
     * @throws TemplateParseException If the template is invalid.
     */
    public void load(InputStream is)
            throws IOException, TemplateParseException {
        try {
            // Kinds 7 and 6 are parsed straight from the stream; everything else goes through
            // PackageReader.
            if (kind == 7) {
                parser = new CellReferences(flags);
                parser.load(is);
            } else if (kind == 6) {
                DebugTrap.check();
                parser = new SpreadsheetMLParser();
                parser.load(is);
            } else {
                // Switch on the reader's kind, not the field, because a kind of 0 is resolved from
                // the content types inside the PackageReader constructor.
                PackageReader reader = new PackageReader(kind, is);
                // package kinds: 8 docx, 9 xlsx, 11 xlsm, 10 pptx
                switch (reader.getKind()) {
                    case 8:
                        parser = new DocxParser(reader, flags);
                        break;
                    case 9:
                    case 11:
                        parser = new XlsxParser(reader, flags);
                        break;
                    case 10:
                        parser = new PptxReader(reader);
                        break;
                    default:
                        DebugTrap.check();
                        throw new TemplateParseException();
                }

                // The reader drives the parser part by part, so it must run before reset, which
                // drops the package contents and relationship maps.
                reader.process(parser);
                // free up any memory we aren't using.
                reader.reset();
            }

        } catch (TinyException ee) {
            // A WordMlException raised inside parsing is rethrown as is, so it is not wrapped a
            // second time.
            if (ee.getCause() instanceof WordMlException)
                throw (WordMlException) ee.getCause();

            // parser is still null when the failure comes before any parser is created, so there
            // is no part or position to report.
            if (parser == null)
                throw new WordMlException(ee, 2, "", 0);
            throw new WordMlException(ee, 2, parser.getColorValue(), parser.getIndex());
        }
    }

    /* (non-Javadoc)
    * @see net.evsavo.format.TemplateLoader#close()
    */
    public void close() {
        // Only valid after load has created a parser.
        parser.close();
    }

    public DocumentBody getDocument() {
        return parser.getDocument();
    }
}
