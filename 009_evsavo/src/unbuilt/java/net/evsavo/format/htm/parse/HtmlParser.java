package net.evsavo.format.htm.parse;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.TemplateParser;
import net.evsavo.xmlreport.ProcessReport;

/**
 * The parser for the HTML template.
 */
public class HtmlParser implements TemplateParser {

	/**
	 * The document builder to use.
	 */
	HtmlDocumentBuilder builder;

	/**
	 * The character encoding in use.
	 */
	private String encoding = null;

	private ProcessReport report;

	/**
	 * Initializes a new instance of the <code>HtmlParser</code> class.
	 * @param header the <code>DocHeader</code> to use.
	 * @param body the <code>DocBody</code> to use.
	 * @param encoding the character encoding; UTF-8 is used if this is
	 *  <code>null</code>.
	 * @throws TemplateParseException if the parser cannot be initialized.
	 */
	public HtmlParser(DocHeader header, DocBody body, String encoding) throws TemplateParseException {
		this.builder = new HtmlDocumentBuilder(header, body);
		if (encoding == null) {
			this.encoding = "utf-8";
		} else {
			this.encoding = encoding;
		}
	}

	/**
	 * Finishes parsing the document.
	 */
	@Override
	public void finish() {
	}

	/**
	 * Gets the parsed document.
	 * @return a parsed <code>Document</code>.
	 */
	@Override
	public Document getDocument() {
		return this.builder.getDocument();
	}

	/**
	 * Sets the report to use.
	 * @param report the <code>ProcessReport</code> to use.
	 */
	@Override
	public void setReport(ProcessReport report) {
		this.report = report;
	}

	/**
	 * Loads the specified input stream data.
	 * @param inStream an <code>InputStream</code> from which to load.
	 * @throws TemplateParseException if a parsing error occurs.
	 * @throws IOException if an I/O error occurs.
	 */
	@Override
	public void load(InputStream inStream) throws TemplateParseException, IOException {
		this.encoding = EvsavoWrapper.adjustEncoding(this.encoding);
		BufferedReader reader = reencode(createReader(inStream, this.encoding), this.encoding);

		// Tokenize the source into HTML elements.
		HtmlTokenizer tokenizer = new HtmlTokenizer(reader);

		// Build the element structure.
		HtmlTreeBuilder treeBuilder = new HtmlTreeBuilder(tokenizer);
		ContainerElement root = treeBuilder.getRoot();

		// Add all nodes to the document.
		for (int i = 0; i < root.getChildCount(); i++) {
			this.addNode(root.getChild(i));
		}

		// End the last block.
		this.builder.endBlock();

		this.builder.getDocument().rebuildBody();

		this.builder.getDocument().fixPdfElements();

		this.builder.getDocument().mergeTextRuns();
	}

	private static BufferedReader createReader(InputStream inStream, String encoding)
			throws UnsupportedEncodingException {
		// Create the stream reader.
		return new BufferedReader(new InputStreamReader(inStream, encoding));
	}

	/**
	 * Copies the reader's text with HTML comments removed.
	 */
	private static BufferedReader reencode(BufferedReader reader, String encoding) throws IOException {

		boolean read = false;

		try {
			// Strip "<!-- ... -->" comments from the input.
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();
			OutputStreamWriter out = new OutputStreamWriter(outStream, encoding);
			boolean lt = false;
			boolean ex = false;
			boolean dash = false;
			boolean comment = false;
			boolean dash1 = false;
			boolean dash2 = false;

			int ich;
			while ((ich = reader.read()) != -1) {
				char ch = (char) ich;
				read = true;

				if (!comment) {
					if (!lt) {
						if (ch == '<') {
							lt = true;
						} else {
							out.write(ch);
						}
						continue;
					}

					if (!ex) {
						if (ch == '!') {
							ex = true;
						} else {
							lt = false;
							out.write('<');
							out.write(ch);
						}
						continue;
					}

					if (!dash) {
						if (ch == '-') {
							dash = true;
						} else {
							ex = false;
							lt = false;
							out.write('<');
							out.write('!');
							out.write(ch);
						}
						continue;
					}

					if (ch == '-') {
						comment = true;
						continue;
					}

					dash = false;
					ex = false;
					lt = false;
					out.write('<');
					out.write('!');
					out.write('-');
					out.write(ch);

					continue;
				}

				if (!dash1) {
					if (ch == '-') {
						dash1 = true;
					}
					continue;
				}

				if (!dash2) {
					if (ch == '-') {
						dash2 = true;
					} else {
						dash1 = false;
					}
					continue;
				}

				if (ch == '>') {
					dash2 = false;
					dash1 = false;
					comment = false;
					dash = false;
					ex = false;
					lt = false;
				} else if (ch != '-') {
					dash2 = false;
					dash1 = false;
				}
			}
			out.flush();

			return new BufferedReader(new InputStreamReader(
					new ByteArrayInputStream(outStream.toByteArray()), encoding));

		} catch (IOException ex) {
			if (!read && (ex.getMessage().contains("zero")))
				Diagnostics.logError();
			else
				throw ex;
		}
		return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(new byte[0]), encoding));
	}

	/**
	 * Adds a node to the document.
	 * @param node a <code>Node2</code> that represents the node to add.
	 * @throws HtmlParseException if the node cannot be parsed properly.
	 */
	private void addNode(Node2 node) throws HtmlParseException {
		// Add the node.
		this.builder.handleNode(node);

		// If the node is a container, process the child elements.
		if (node instanceof ContainerElement) {
			ContainerElement container = (ContainerElement) node;
			for (int i = 0; i < container.getChildCount(); i++) {
				this.addNode(container.getChild(i));
			}
		}
	}
}
