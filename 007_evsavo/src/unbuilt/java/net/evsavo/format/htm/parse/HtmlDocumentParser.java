/*
 * Turns an HTML byte stream into the document held by HtmlDocumentBuilder. parse decodes the
 * stream with the chosen encoding and drops <!-- --> comments through a character state machine.
 * It then tokenizes the rest, builds a tag tree, and walks that tree depth-first, handing each
 * element to the builder in document order. After the walk it closes the last paragraph and has
 * the document rebuild its structure, apply PDF insertions and clean up runs.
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

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.format.FormatParser;
import net.evsavo.format.TemplateParseException;
import net.evsavo.xmlreport.ProcessReport;

public class HtmlDocumentParser implements FormatParser {

  /**
   * Built from the parent header and body in the constructor. Every element reaches it through
   * handleElement, and getDocument reads the result back from it.
   */
  HtmlDocumentBuilder docBuilder;
  private String encoding = null;
  private ProcessReport report;

  public HtmlDocumentParser(DocHeader parentHdr, DocBody parentDoc, String encoding) throws TemplateParseException {
    docBuilder = new HtmlDocumentBuilder(parentHdr, parentDoc);
    // A null encoding falls back to utf-8. parse still passes the value through
    // EvsavoWrapper.adjustEncoding before any bytes are decoded.
    if (encoding == null)
      this.encoding = "utf-8";
    else
      this.encoding = encoding;
  }

  @Override
  public void initialize() {
  }

  @Override
  public Document getDocument() {
    return docBuilder.getDocument();
  }

  @Override
  public void setProcessReport(ProcessReport proc) {
    report = proc;
  }

  @Override
  public ProcessReport getProcessReport() {
    return report;
  }

  @Override
  public void parse(InputStream in) throws TemplateParseException, IOException {
    // The adjusted value is stored back, so the stripped text is encoded and decoded again with
    // this same charset.
    encoding = EvsavoWrapper.adjustEncoding(encoding);
    // Discard comments.
    BufferedReader reader = stripComments(wrapReader(in, encoding), encoding);

    // Tokenize the HTML.
    HtmlTokenizer htmlTokenizer = new HtmlTokenizer(reader);

    // Organize the HTML into a tree structure.
    HtmlTreeBuilder htmlFragment = new HtmlTreeBuilder(htmlTokenizer);
    ContainerTag rootTag = htmlFragment.getRoot();

    // Only the root's direct children are looped over here; processElement recurses into each
    // container, so the whole tree is visited.
    for (int i = 0; i < rootTag.getChildCount(); i++) {
      HtmlElement elem = rootTag.getChild(i);
      processElement(elem);
    }

    // The builder's open paragraph is closed only after every element has been handled; the three
    // document passes then run in this fixed order.
    docBuilder.closeParagraph();

    docBuilder.getDocument().rebuildStructure();
    docBuilder.getDocument().applyPdfInsertions();
    docBuilder.getDocument().cleanupRuns();
  }

  private static BufferedReader wrapReader(InputStream in, String encoding) throws UnsupportedEncodingException {
    return new BufferedReader(new InputStreamReader(in, encoding));
  }

  /**
   * Copies every character except those of <!-- ... --> comments into an in-memory buffer and
   * returns a reader over it. The flags form a chain of states: inTag after <, inTagBang after <!,
   * inTagBangDash after <!-, inComment after <!--, and the two comment-dash flags while matching
   * -->. For example 'a<!--x-->b' comes out as 'ab', while the broken opener in 'a<!-b' is written
   * back in full and comes out unchanged.
   */
  private static BufferedReader stripComments(BufferedReader reader, String encoding) throws IOException {
    // Stays false until the first character arrives; only then can the empty-input exception below
    // be turned into an empty reader.
    boolean readSomething = false;
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();
      OutputStreamWriter writer = new OutputStreamWriter(bos, encoding);
      boolean inTag = false;
      boolean inTagBang = false;
      boolean inTagBangDash = false;
      boolean inComment = false;
      boolean inCommentDash = false;
      boolean inCommentDashDash = false;

      int i;
      while ((i = reader.read()) != -1) {
        char c = (char) i;
        readSomething = true;
        // Inside a comment nothing is written. Extra dashes as in '--->' keep the double-dash
        // state, so that sequence still closes the comment.
        if (inComment) {
          if (!inCommentDash) {
            // Look for start of comment terminator (-->).
            if (c == '-')
              inCommentDash = true;
          } else if (!inCommentDashDash) {
            // Look for second dash in comment terminator (-->).
            if (c == '-')
              inCommentDashDash = true;
            else
              inCommentDash = false;
          } else {
            // Look for end of comment terminator (-->).
            if (c == '>') {
              // Found end of comment.
              inCommentDashDash = false;
              // Clearing all six flags returns the scanner to plain text; nothing of the comment,
              // opener included, was written.
              inCommentDash = false;
              inComment = false;
              inTagBangDash = false;
              inTagBang = false;
              inTag = false;
            } else if (c != '-') {
              // Dashes were not followed by >.
              inCommentDashDash = false;
              inCommentDash = false;
            }
          }
        } else {
          // Outside comments, the characters held back while matching <!-- are written only once
          // the match fails.
          if (!inTag) {
            // Look for start of tag (<).
            if (c == '<')
              inTag = true;
            else
              writer.write(c);
          } else if (!inTagBang) {
            // Look for bang (!) in comment start (<!--).
            if (c == '!')
              inTagBang = true;
            else {
              // The held '<' and the current character are written together, so a second '<' right
              // after the first is written as text and does not start a new match.
              inTag = false;
              writer.write('<');
              writer.write(c);
            }
          } else if (!inTagBangDash) {
            // Look for first dash in comment start (<!--).
            if (c == '-')
              inTagBangDash = true;
            else {
              inTagBang = false;
              inTag = false;
              writer.write('<');
              writer.write('!');
              writer.write(c);
            }
          } else {
            // Look for second dash in comment start (<!--).
            if (c == '-')
              inComment = true;
            else {
              inTagBangDash = false;
              inTagBang = false;
              inTag = false;
              writer.write('<');
              writer.write('!');
              writer.write('-');
              writer.write(c);
            }
          }
        }
      }
      // Flushing pushes the writer's buffered characters into bos before its bytes are taken; the
      // whole stripped input is held in memory.
      writer.flush();
      return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bos.toByteArray()), encoding));
    } catch (IOException e) {
      // nothing was read, return an empty reader instead of failing
      if (!readSomething && e.getMessage().contains("zero")) {
        // Reached only when the exception came before any character was read and its message
        // contains "zero"; parse then continues over empty text. Any other failure is rethrown
        // below.
        Diagnostics.trap();
        return new BufferedReader(new InputStreamReader(new ByteArrayInputStream(new byte[0]), encoding));
      }
      throw e;
    }
  }

  /**
   * Pre-order walk: an element reaches the builder before its children. Because the tree builder
   * stores an end tag as the next sibling of its open tag, the end tag is handled right after that
   * tag's content.
   */
  private void processElement(HtmlElement elem) throws HtmlParseException {
    docBuilder.handleElement(elem);

    if (elem instanceof ContainerTag) {
      ContainerTag openTag = (ContainerTag) elem;
      for (int i = 0; i < openTag.getChildCount(); i++) {
        processElement(openTag.getChild(i));
      }
    }
  }

}
