/*
 * Picks a document parser from the format code and runs it. Codes 7 and 6 pass the raw stream to
 * WordMLParser or SpreadsheetMLReader. Any other code opens an OoxmlPackageLoader, picks
 * DocxParser, WorkbookXmlParser or ParseContext from its template type, and hands that parser to
 * the loader. The parser is kept so getDocument and close can delegate to it. setProc must come
 * before parse, because the report is handed over when the parser is created.
 */
package net.evsavo.format;

import java.io.IOException;
import java.io.InputStream;

import net.evsavo.document.Document;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.docx.DocxParser;
import net.evsavo.format.excel.SpreadsheetMLReader;
import net.evsavo.format.pptx.ParseContext;
import net.evsavo.format.wordml.WordMLParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.format.xlsx.WorkbookXmlParser;
import net.evsavo.xmlreport.ProcessReport;

/**
 * Chooses the appropriate parser to parse the given file based on the file type.
 */
public class ParserDispatcher implements DocumentParser
    {
    private int formatCode;
    private OfficeParser parser;
    /**
     * Passed to WordMLParser, DocxParser and WorkbookXmlParser, but not to SpreadsheetMLReader or
     * ParseContext.
     */
    private int variant;
    /**
     * Null until setProc is called; whatever value it holds when parse runs goes to the new
     * parser.
     */
    private ProcessReport processReport;

    public ParserDispatcher(int formatCode, int variant)
        {
        this.formatCode = formatCode;
        this.variant = variant;
        }

    public void parse(InputStream in) throws TemplateParseException, IOException
        {
        try
            {
            if (formatCode == 7)
                {
                parser = new WordMLParser(variant);
                parser.setProc(processReport);
                parser.parse(in);
                return;
                }
            if (formatCode == 6)
                {
                Checks.trap();
                parser = new SpreadsheetMLReader();
                parser.setProc(processReport);
                parser.parse(in);
                return;
                }

            OoxmlPackageLoader loader = new OoxmlPackageLoader(formatCode, in);
            switch (loader.getTemplateType())
                {
                case 8:
                case 12:
                    parser = new DocxParser(loader, variant);
                    parser.setProc(processReport);
                    break;
                case 9:
                case 11:
                    parser = new WorkbookXmlParser(loader, variant);
                    parser.setProc(processReport);
                    break;
                case 10:
                case 13:
                    parser = new ParseContext(loader);
                    parser.setProc(processReport);
                    break;
                default:
                    Checks.trap();
                    throw new TemplateParseException();
                }
            // Unlike the 7 and 6 branches, parse(in) is never called on this parser; the loader is
            // given it instead, and clear2 runs only if loadInto returns normally.
            loader.loadInto(parser);
            loader.clear2();
            }
        catch( TinyException te)
            {
            // A WordMLException carried as the cause is rethrown unchanged. Any other
            // TinyException is wrapped with code 2, plus the parser's stack path and element count
            // when a parser exists; parser is still null if the loader constructor or
            // getTemplateType failed.
            if (te.getCause() instanceof  WordMLException)
                throw (WordMLException)te.getCause();

            if (parser == null)
                throw new WordMLException(te, 2, "", 0);
            throw new WordMLException(te, 2, parser.getStackPath(), parser.getNumElements());
            }
        }

    /**
     * Needs a parser chosen by an earlier parse call; before that, parser is null.
     */
    public Document getDocument()
        {
        return parser.getDocument();
        }

	public void close()
		{
		parser.close();
		}

	public void setProc(ProcessReport processReport)
        {
        this.processReport = processReport;
        }
    }
