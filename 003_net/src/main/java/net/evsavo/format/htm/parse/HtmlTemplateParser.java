/*
 * Loads an HTML template stream into a Document. load reads the bytes in the chosen encoding,
 * strips comments, tokenizes, builds a tag tree, and then walks that tree depth first, handing
 * each element to the HtmlDocumentBuilder made in the constructor. It finishes by having the
 * builder and the document tidy the result. The builder is the state shared between load and
 * getDocument, so getDocument gives the converted content only after load has run.
 */
package net.evsavo.format.htm.parse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.ElementStackWalker;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateLoader;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ProcessReport;

public class HtmlTemplateParser implements TemplateLoader {
    /**
     * Created once per parser; every element of the tree goes through it, and it owns the
     * resulting document.
     */
    HtmlDocumentBuilder documentBuilder;
    private String encoding = null;
    private ProcessReport report;

    public HtmlTemplateParser(DocHeader header, ElementStackWalker walker, String enc)
            throws TemplateParseException {
        documentBuilder = new HtmlDocumentBuilder(header, walker);
        if (enc == null) {
            // A null encoding defaults to utf-8 before load adjusts it.
            this.encoding = "utf-8";
        } else {
            this.encoding = enc;
        }
    }

    @Override
    public Document getDocument() {
        return documentBuilder.getDocument();
    }

    @Override
    public void setReport(ProcessReport report) {
        this.report = report;
    }

    @Override
    public void load(InputStream templStream) throws TemplateParseException, IOException {
        // The adjusted name is stored back, so toReader and stripComments both use it.
        encoding = EvsavoWrapper.adjustEncoding(encoding);
        BufferedReader data = stripComments(toReader(templStream, encoding), encoding);

        HtmlTokenizer tokenizer = new HtmlTokenizer(data);
        HtmlTreeBuilder treeBuilder = new HtmlTreeBuilder(tokenizer);

        // The root tag itself is not passed to the builder; only its children and their
        // descendants are.
        HtmlOpenTag root = treeBuilder.getRoot();
        for (int i = 0; i < root.getNumChildren(); i++) {
            HtmlElement child = root.getChild(i);
            convertToParaBodies(child);
        }
        // Body preparation and the document's own passes run only after every element has been
        // processed, and in this order.
        documentBuilder.prepareBody();

        documentBuilder.getDocument().convertToParaBodies();
        documentBuilder.getDocument().normalize();
        documentBuilder.getDocument().removeRedundancies();
    }

    /**
     * An unknown encoding name fails here with UnsupportedEncodingException before any bytes are
     * read.
     */
    private static BufferedReader toReader(InputStream is, String encoding) throws UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(is, encoding));
    }

    /**
     * Removes every "<!--" ... "-->" comment with a character state machine. A partial opener such
     * as "<", "<!" or "<!-" followed by anything else is written back unchanged, so "<!DOCTYPE"
     * passes through. Inside a comment, "--" followed by any character other than '>' or '-' restarts the
     * search for the closer. An unterminated comment drops the rest of the input. The whole result
     * is buffered in memory and re-read with the same encoding.
     */
    private static BufferedReader stripComments(BufferedReader data, String encoding) throws IOException {
        // Set on the first character read, so the catch below can tell a failure on empty input
        // from one that happens mid-stream.
        boolean haveContent = false;
        try {
            int ch;
            // leftAngle, bang and firstDash record how much of "<!--" has been seen; comment is
            // set once the second dash arrives.
            boolean leftAngle = false;
            boolean bang = false;
            boolean firstDash = false;
            boolean comment = false;
            // The two dashes of the closing "-->" while inside a comment.
            boolean secondDash1 = false;
            boolean secondDash2 = false;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            OutputStreamWriter wtr = new OutputStreamWriter(baos, encoding);
            while ((ch = data.read()) != -1) {
                char c = (char) ch;
                haveContent = true;
                if (!comment) {
                    if (!leftAngle) {
                        if (c == '<') {
                            leftAngle = true;
                        } else {
                            wtr.write(c);
                        }
                    } else if (!bang) {
                        if (c == '!') {
                            bang = true;
                        } else {
                            // Example: for "<p>" the 'p' lands here, so "<p" is written and
                            // scanning resumes outside any opener.
                            leftAngle = false;
                            wtr.write('<');
                            wtr.write(c);
                        }
                    } else if (!firstDash) {
                        if (c == '-') {
                            firstDash = true;
                        } else {
                            leftAngle = false;
                            bang = false;
                            wtr.write('<');
                            wtr.write('!');
                            wtr.write(c);
                        }
                    } else if (c == '-') {
                        // The opener flags stay set for the whole comment and are cleared together
                        // with the closer flags on '>'.
                        comment = true;
                    } else {
                        bang = false;
                        firstDash = false;
                        leftAngle = false;
                        wtr.write('<');
                        wtr.write('!');
                        wtr.write('-');
                        wtr.write(c);
                    }
                } else {
                    if (!secondDash1) {
                        if (c == '-') {
                            secondDash1 = true;
                        }
                    } else if (!secondDash2) {
                        if (c == '-') {
                            secondDash2 = true;
                        } else {
                            // A single dash followed by another character does not start the
                            // closer.
                            secondDash1 = false;
                        }
                    } else if (c == '>') {
                        secondDash2 = false;
                        secondDash1 = false;
                        comment = false;
                        firstDash = false;
                        bang = false;
                        leftAngle = false;
                    } else if (c != '-') {
                        secondDash2 = false;
                        secondDash1 = false;
                    }
                }
            }

            // Without the flush, characters still buffered in the OutputStreamWriter would be
            // missing from the byte array.
            wtr.flush();
            return new BufferedReader(new InputStreamReader(
                    new ByteArrayInputStream(baos.toByteArray()), encoding));
        } catch (IOException e) {
            // a "zero" read error before any content arrived is treated as empty input rather than bad data.
            if (!haveContent && e.getMessage().contains("zero")) {
                DebugTrace.trace();
                return new BufferedReader(new InputStreamReader(
                        new ByteArrayInputStream(new byte[0]), encoding));
            } else
                throw e;
        }
    }

    /**
     * Passes the element and all its descendants to the document builder.
     *
     * @throws HtmlParseException
     */
    private void convertToParaBodies(HtmlElement eleObj) throws HtmlParseException {
        // Each element is processed before its children, so the builder sees tags in document
        // order; recursion depth follows tag nesting.
        documentBuilder.processElement(eleObj);

        // Only open tags have children; text and other elements stop here.
        if (!(eleObj instanceof HtmlOpenTag))
            return;
        HtmlOpenTag tag = (HtmlOpenTag) eleObj;
        for (int i = 0; i < tag.getNumChildren(); i++) {
            HtmlElement child = tag.getChild(i);
            convertToParaBodies(child);
        }
    }

}
