package net.evsavo.format.htm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

import net.evsavo.document.DocumentSettings;
import net.evsavo.document.SubDocument;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.TemplateParser;

/** HtmlReader is the externally visible class that is used to parse HTML template files. It tokenizes
 * the input, builds a tree of the HTML tags and passes every node of that tree to a converter that
 * builds the document.
 */
public class HtmlReader implements TemplateParser {
    
	HtmlConverter converter;
    private String encoding = null;    
    
	/** Constructor. The list of Elements (elems) is passed on to the converter. If no encoding
	 * is given, utf-8 is used.
	 */
    public HtmlReader(DocumentSettings tooParent, LinkedList elems, String encoding) throws TemplateParseException {
		converter = new HtmlConverter(tooParent, elems);
		if (encoding == null)
			this.encoding = "utf-8";
		else
			this.encoding = encoding;
	}

    /**
     * Nothing to do here; parse resets the converter itself.
     */
    public void finish() {
	}

	public SubDocument getDocument() {
		return converter.getDocument();
	}
	
	public void parse(InputStream in) throws TemplateParseException, IOException {
	    BufferedReader inr = adjustEncoding(in, encoding);
	    HtmlTokenizer htmlTokenizer = new HtmlTokenizer(inr);
	    HtmlTreeBuilder treeBuilder = new HtmlTreeBuilder(htmlTokenizer);
	    ContainerTag root = treeBuilder.getRoot();
		// The root itself is not passed to the converter, only its children and their subtrees.
		for (int ii = 0; ii < root.childCount(); ii++) {
			walk(root.getChild(ii));
		}
		converter.reset();
	}

	private static BufferedReader adjustEncoding(InputStream sbis, String encoding)  throws UnsupportedEncodingException  {
	    // normalize the encoding name
	    encoding = EvsavoWrapper.adjustEncoding(encoding);
	    
	    // An unknown encoding name throws UnsupportedEncodingException here.
	    return new BufferedReader(new InputStreamReader(sbis, encoding));
	}

	/**
	 * Depth-first: each container is processed before its children, in document order, and its
	 * closing tag follows it as a sibling.
	 */
	private void walk(ElementHolder holder) throws HtmlParseException {
		converter.process(holder);
		if (holder instanceof ContainerTag) {
			ContainerTag container = (ContainerTag)holder;
			for (int ii = 0; ii < container.childCount(); ii++) {
				walk(container.getChild(ii));
			}
		}
	}
}
