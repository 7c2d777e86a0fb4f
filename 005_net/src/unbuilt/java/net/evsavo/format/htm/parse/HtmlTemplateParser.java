/*
 * Reads an HTML template stream into a Document. It decodes the bytes with the chosen charset,
 * removes HTML comments, tokenizes, builds an element tree, and then feeds each element to
 * HtmlDocumentBuilder in source order. After the walk, builder.finish and three Document passes
 * run in a fixed order. The charset defaults to utf-8 and is adjusted at the start of each parse.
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
import net.evsavo.document.ElementStack;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.TemplateParseException;

/**
 * A class for dealing with HTML formatted templates
 */
public class HtmlTemplateParser implements DocumentParser {
    /**
     * Receives every element during the walk and owns the Document that getDocument returns.
     */
    HtmlDocumentBuilder builder;
    private String charset = null;

    // constructor
    public HtmlTemplateParser(DocHeader docHead, ElementStack elementStack, String charset) throws TemplateParseException
    {
        builder = new HtmlDocumentBuilder(docHead, elementStack);
        // A null charset falls back to utf-8.
        if (charset == null)
            this.charset = "utf-8";
        else
            this.charset = charset;
    }

    /**
     * Gets the document built by parse.
     *
     * @return A Document instance
     */
    @Override
    public Document getDocument() {
        return builder.getDocument();
    }

    /**
     * parses a document.
     *
     * @param inStream InputStream containing the HTML template
     * @throws net.evsavo.format.TemplateParseException
     *
     * @throws java.io.IOException
     */
    @Override
    public void parse(InputStream inStream) throws TemplateParseException, IOException
    {
        // The adjusted charset is stored back in the field, so the reader and the comment stripper
        // decode and re-encode with the same one.
        charset = EvsavoWrapper.adjustEncoding(charset);
        BufferedReader reader = openReader(inStream, charset);
        // Comments must be gone before tokenizing, so the tokenizer reads only the stripped copy.
        reader = stripComments(reader, charset);

        HtmlTokenizer tokenizer = new HtmlTokenizer(reader);

        // HtmlTreeBuilder builds the whole tree in its constructor from the tokenizer's element
        // list, and getRoot returns the finished tree.
        HtmlTreeBuilder treeBuilder = new HtmlTreeBuilder(tokenizer);

        HtmlOpenTag root = treeBuilder.getRoot();

        // Only the root's direct children start the walk; processElement descends into open tags.
        for (int i = 0; i < root.getNumChildren(); i++) {
            HtmlElement element = root.getChild(i);
            processElement(element);
        }

        // finish runs before the three Document passes, and those passes run in this fixed order.
        builder.finish();
        builder.getDocument().convertToParaBodies();
        builder.getDocument().normalize();
        builder.getDocument().removeRedundancies();
    }

    private static BufferedReader openReader(InputStream inStream, String charset) throws UnsupportedEncodingException {
        return new BufferedReader(new InputStreamReader(inStream, charset));
    }

    /**
     * Copies the whole stream through a character state machine into memory, dropping each comment
     * from its opening to the first closing sequence after it. It returns a new reader over that
     * copy.
     */
    private static BufferedReader stripComments(BufferedReader reader, String charset) throws IOException {
        // we must strip out all comments in html because comments may contain brackets.
        ByteArrayOutputStream bos = null;

        // an input that is empty (zero bytes) fails here; return an empty document then.
        boolean read = false;
        try {
            bos = new ByteArrayOutputStream();
            OutputStreamWriter wtr = new OutputStreamWriter(bos, charset);

            // inElement2, inElement3 and inElement4 record how much of the opener has been seen:
            // '<', then '<!', then '<!-'. Those characters are held back and written only when the
            // next character breaks the pattern.
            boolean inElement2 = false;
            boolean inElement3 = false;
            boolean inElement4 = false;
            // commenting is set once the four-character opener is complete; commenting2 and
            // commenting3 track one and two dashes seen toward the closing '-->'.
            boolean commenting = false;
            boolean commenting2 = false;
            boolean commenting3 = false;

            int i;
            while ((i = reader.read()) != -1) {
                char c = (char) i;
                read = true;

                if (!commenting) {
                    if (!inElement2) {
                        if (c == '<')
                            inElement2 = true;
                        else
                            wtr.write(c);
                    } else if (!inElement3) {
                        // For "<p>", the '<' is held, then 'p' fails this test, so "<p" is written
                        // together and the tag passes through unchanged.
                        if (c == '!') {
                            inElement3 = true;
                        } else {
                            inElement2 = false;
                            wtr.write('<');
                            wtr.write(c);
                        }
                    } else if (!inElement4) {
                        if (c == '-') {
                            inElement4 = true;
                        } else {
                            inElement3 = false;
                            inElement2 = false;
                            wtr.write('<');
                            wtr.write('!');
                            wtr.write(c);
                        }
                    } else {
                        // The second dash completes the opener, and none of its four characters is
                        // written. For "a<!-- x -->b" the output is "ab".
                        if (c == '-') {
                            commenting = true;
                        } else {
                            inElement4 = false;
                            inElement3 = false;
                            inElement2 = false;
                            wtr.write('<');
                            wtr.write('!');
                            wtr.write('-');
                            wtr.write(c);
                        }
                    }
                } else {  // commenting
                    // Inside a comment nothing is written; only dashes and '>' change the state.
                    if (!commenting2) {
                        if (c == '-')
                            commenting2 = true;
                    } else if (!commenting3) {
                        if (c == '-')
                            commenting3 = true;
                        else
                            commenting2 = false;
                    } else {
                        // A '>' after two or more dashes ends the comment. Extra dashes keep
                        // commenting3 set, so "--->" also closes it.
                        if (c == '>') {
                            commenting3 = false;
                            commenting2 = false;
                            commenting = false;
                            inElement4 = false;
                            inElement3 = false;  // just to make sure a comment is deleted
                            inElement2 = false;
                        } else if (c != '-') {
                            commenting3 = false;
                            commenting2 = false;
                        }
                    }
                }
            }

            // flush pushes the writer's buffered characters into bos before its bytes are copied,
            // and the new reader decodes them with the same charset.
            wtr.flush();
            reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bos
                    .toByteArray()), charset));
        }
        catch (IOException ex) {
            // Only an IOException raised before any character was read, with a message containing
            // "zero", becomes an empty reader; every other exception is rethrown.
            if (!read && ex.getMessage().contains("zero")) {
				Checks.check();
                reader = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(new byte[0]), charset));
            } else
                throw ex;
        }
        return reader;
    }


    /**
     * Converts an element before its children, which makes this a pre-order walk. HtmlTreeBuilder
     * places each close tag after its open tag as a sibling, so the builder sees elements in
     * source order.
     */
    private void processElement(HtmlElement element) throws HtmlParseException {
        builder.convertElement(element);

        if (element instanceof HtmlOpenTag) {
            HtmlOpenTag openTag = (HtmlOpenTag) element;

            for (int i = 0; i < openTag.getNumChildren(); i++) {
                HtmlElement child = openTag.getChild(i);
                processElement(child);
            }
        }
    }
}
