package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.Element;
import net.evsavo.document.ElementCellEnd;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementEoln;
import net.evsavo.document.ElementEscape;
import net.evsavo.document.ElementHeader;
import net.evsavo.document.ElementHeaderEnd;
import net.evsavo.document.ElementLink;
import net.evsavo.document.ElementLinkEnd;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementMarkEnd;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowEnd;
import net.evsavo.document.ElementTab;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.document.ElementText;
import net.evsavo.document.SubDocument;
import net.evsavo.document.ThemeColor;
import net.evsavo.env.EngineUtils;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.TraceException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.OutputBuilder;
import net.evsavo.format.OutputLimitationException;
import net.evsavo.util.CharsetUtils;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.ReportLocale;

/**
 * Output builder that writes HTML.
 * A tag is only output when an attribute goes from not being set to being set, and the open tags are kept
 * in tagStack so they stay nested. When formatting changes, all the tags above the one being closed are
 * closed and then output/pushed on the tagStack again.
 */
public class HtmlOutputBuilder extends OutputBuilder {
    /**
     * dest file for output.
     */
    protected BufferedWriter writer;

    /** If writing HMTL to a cell and parsing for tags, this is the final writer (writer is the one writing to the string buffer). */
    protected BufferedWriter cellWriter;

    /** If writing HMTL to a cell and parsing for tags, this is the string buffer writing to. */
    protected StringWriter cellBuffer;

    /**
     * Input document.
     */
    protected SubDocument document;

    /**
     * Options for HTML output.
     */
    protected ProcessHtml htmlOptions;

    /**
     * Scale factor of TWIPs to pixles, at 96 pixels per inch.
     */
    protected int scaleFactor = 96;
    // default DPI
    private int defaultDpi = 96;

    /**
     * Current character properties.
     */
    protected ElementChar currentChar;
    /**
     * Current paragraph properties - null if no para started yet (such as at start of table).
     */
    protected ElementPara currentPara;
    /**
     * Current tag stack.
     */
    protected LinkedList tagStack;

    protected boolean cellEmpty;
    /**
     * If false, just output a block of tags.
     */
    protected boolean fullFile;
    /**
     * charset being used to write HTML, as a string.
     */
    protected String charsetName = "utf-8";
    protected boolean isUtf8 = true;
    /**
     * Table depth - 1 when in top table, 2 when in first level nested table, etc. 0 when not in a table.
     */
    protected int tableDepth = 0;
    /** set of images used */
    ArrayList images = null;
    /**
     * False while inside the header.
     */
    private boolean outsideHeader = true;

    /**
     * internal Tag definitions.
     */
    protected static final HtmTag rootTag = new HtmTag(4, "", "", false);
    /**
     * The open text is empty; writeLink and writeMark push copies that carry the actual anchor
     * text.
     */
    protected static final HtmTag linkTag = new HtmTag(19, "", "</a>", false);

    /**
     * The last flag marks tags that carry character formatting; pushing one records currentChar so
     * it can be restored later.
     */
    protected static final HtmTag boldTag = new HtmTag(1, "<b>", "</b>", true);
    protected static final HtmTag italicTag = new HtmTag(6, "<i>", "</i>", true);
    protected static final HtmTag divTag = new HtmTag(3, "", "</div>", false);
    protected static final HtmTag spanTag = new HtmTag(10, "", "</span>", true);
    protected static final HtmTag fontTag = new HtmTag(5, "", "</font>", true);
    protected static final HtmTag centerTag = new HtmTag(2, "<center>", "</center>", false);

    /**
     * The constructor reassigns this: css type 1 ends paragraphs with "<br>" instead of wrapping
     * them in "<p>".
     */
    protected static HtmTag paraTag = new HtmTag(9, "<p>" ,"</p>", false);
    protected static final HtmTag pTag = new HtmTag(9, "<p>","</p>",false);
    protected static final HtmTag lineBreakTag = new HtmTag(9, "" ,"<br>", false);

    protected static final HtmTag tableTag = new HtmTag(14, "<table>","</table>",false);
    protected static final HtmTag rowTag = new HtmTag(16, "<tr>","</tr>",false);
    protected static final HtmTag cellTag = new HtmTag(15, "<td>","</td>",false);

    protected static final HtmTag orderedListTag = new HtmTag(8, "<ol>","</ol>",false);
    protected static final HtmTag unorderedListTag = new HtmTag(17, "<ul>","</ul>",false);
    protected static final HtmTag listItemTag = new HtmTag(7, "<li>","</li>",false);


    protected static final HtmTag superscriptTag = new HtmTag(13, "<sup>","</sup>",true);
    protected static final HtmTag subscriptTag = new HtmTag(12, "<sub>","</sub>",true);
    protected static final HtmTag underlineTag = new HtmTag(18, "<u>","</u>",true);
    protected static final HtmTag strikeTag = new HtmTag(11, "<s>","</s>",true);

    /**
     * Headings share type 9 with the paragraph tags and have no open text here, so closing to type
     * 9 also ends an open heading.
     */
    protected static final HtmTag heading1Tag = new HtmTag(9, "" ,"</h1>", false);
    protected static final HtmTag heading2Tag = new HtmTag(9, "" ,"</h2>", false);
    protected static final HtmTag heading3Tag = new HtmTag(9, "" ,"</h3>", false);
    protected static final HtmTag heading4Tag = new HtmTag(9, "" ,"</h4>", false);
    protected static final HtmTag heading5Tag = new HtmTag(9, "" ,"</h5>", false);
    protected static final HtmTag heading6Tag = new HtmTag(9, "" ,"</h6>", false);
    protected static final HtmTag heading7Tag = new HtmTag(9, "" ,"</h7>", false);
    protected static final HtmTag heading8Tag = new HtmTag(9, "" ,"</h8>", false);
    protected static final HtmTag heading9Tag = new HtmTag(9, "" ,"</h9>", false);

    private static final int[] imageTypes = new int[] {1, 5, 2};

    /**
     * Constructor - writes the start of the HTML output.
     *
     * @param doc  document to be saved to the file.
     * @param str  location to output the HTML file.
     * @param html options for the output.
     * @throws java.io.IOException       thrown for all kinds of errors.
     */
    protected HtmlOutputBuilder(SubDocument doc, OutputStream str, ProcessHtml html) throws IOException {
        // A value that is set but not numeric makes Integer.parseInt throw NumberFormatException,
        // and the builder is not created.
        String dpi = ReportLocale.getProperty("default.image.dpi");
        if (dpi != null && dpi.length() > 0)
            defaultDpi = Integer.parseInt(dpi);

        // Charset 1 follows the document charset only for spec 1, 3 always follows it, 2 forces
        // utf-8, and any other value goes to CharsetUtils.
        switch (html.getCharset()) {
            case 1:
                if (html.getSpec() == 1)
                    charsetName = CharsetUtils.charsetName(doc.getHeader().getCharset());
                else
                    charsetName = "utf-8";
                break;
            case 2:
                charsetName = "utf-8";
                break;
            case 3:
                charsetName = CharsetUtils.charsetName(doc.getHeader().getCharset());
                break;
            default:
                charsetName = CharsetUtils.charsetName(html.getCharset());
                break;
        }
        // This is an exact, case-sensitive match. When it is false, writeEscapedText may cut
        // characters to their low byte.
        isUtf8 = charsetName.equals("utf-8");
        writer = new BufferedWriter(EngineUtils.createWriter(str, charsetName));
        document = doc;
        htmlOptions = html;
        started = html.isDebugMode();
        fullFile = html.isFullFile();
        images = html.getImageNames();
        tagStack = new LinkedList();
        // The root tag stays at the bottom of tagStack; closing to type 4 unwinds everything above
        // it.
        pushTag(rootTag);

        currentChar = new ElementChar(new ElementPara(document));
        currentPara = null;
        if (html.getCssType() == 1)
            paraTag = lineBreakTag;
        else
            paraTag = pTag;

        // Output that is not a full file gets no doctype, html or head markup, only the content
        // and the info comment.
        if (fullFile) {
            String breakChar = "";
            switch (html.getSpec()) {
                case 1:
                    writer.write("<!DOCTYPE html PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n");
                    break;

                case 10:
                    writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
                            "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
                    // Spec 10 is XHTML, so empty elements such as meta are written self-closed.
                    breakChar = "/";
                    break;

                default:
                    writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
                    break;
            }
            // The dir attribute is written only for bidi documents, taken from the default
            // paragraph direction.
            if (document.getHeader().isBidi())
                writer.write("<html dir='" + (document.getHeader().getDefaultProps().getLtr().getValue() ? "LTR" : "RTL") + "'>\r\n");
            else
                writer.write("<html>\r\n");

            writer.write("<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charsetName + "\"" + breakChar + ">\r\n");

            if (htmlOptions.getLocale().getLanguage().length() > 0)
                writer.write("<meta http-equiv=\"Content-Language\" content=\"" + htmlOptions.getLocale().getLanguage()
                                + "\"" + breakChar + ">\r\n");

            if (html.getTitle().length() > 0)
                writer.write("<meta name=\"title\" content=\"" + escapeAttribute(html.getTitle()) + "\"" + breakChar + ">\r\n");
            if (html.getSubject().length() > 0)
                writer.write("<meta name=\"description\" content=\"" + escapeAttribute(html.getSubject()) + "\"" + breakChar + ">\r\n");
            if (html.getKeywords().length() > 0)
                writer.write("<meta name=\"keywords\" content=\"" + escapeAttribute(html.getKeywords()) + "\"" + breakChar + ">\r\n");

            if (html.getTitle().length() > 0)
                writer.write("<title>" + escapeAttribute(html.getTitle()) + "</title>\r\n");
        }

        String version = ReportLocale.getProperty("report.embed.info");
        // If the property is unset, a build and environment comment is written. "off" suppresses
        // it, and any other value becomes the comment text.
        if (version == null) {
            writer.write("<!-- docbuilder ver: " + ProcessReport.getVersion() + (SystemWrapper.isJSharp() ? " (.net)" : " (java)") +
                            ", jvm: " + System.getProperty("java.specification.version") +
                            ". os: " + System.getProperty("os.name") + ", osver: " + System.getProperty("os.version") +
                            ", user: " + ProcessReport.getCompany() + "-->\r\n");
        }
        else if (!version.equals("off"))
            writer.write("<!-- " + version + " -->\r\n");

        // writeText clears this. writeCellEnd writes a non-breaking space when no text was
        // written, so the cell still renders.
        cellEmpty = true;
    }

    /**
     * Both quote characters are escaped, so the value can sit in single- or double-quoted
     * attributes or in element text. Null is returned as is.
     */
    private static String escapeAttribute(String value) {
        if (value == null)
            return value;
        StringBuffer buf = new StringBuffer(value.length());
        for (int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            switch (ch) {
                case '&': buf.append("&amp;"); break;
                case '<': buf.append("&lt;"); break;
                case '>': buf.append("&gt;"); break;
                case '"': buf.append("&quot;"); break;
                case '\'': buf.append("&#39;"); break;
                default: buf.append(ch); break;
            }
        }
        return buf.toString();
    }

    /**
     * This maps a size onto HTML font sizes 1 to 7 by fixed thresholds. For example, 24 gives 3,
     * and anything from 80 up gives 7.
     */
    protected int htmlFontSize(int pointSize) {
        if (pointSize < 20)
            return 1;
        if (pointSize < 24)
            return 2;
        if (pointSize < 32)
            return 3;
        if (pointSize < 48)
            return 4;
        if (pointSize < 64)
            return 5;
        if (pointSize < 80)
            return 6;
        return 7;
    }

    /**
     * Close all the tags currently open back to the tag of the type provided.
     */
    protected LinkedList closeToTag(int type, boolean reOpen) throws IOException {
        // first make sure this tag is open someplace so we need to preform this operation.
        LinkedList tagList = new LinkedList();
        // The stack is searched first, so closing a tag type that is not open writes nothing and
        // returns an empty list.
        boolean blnFound = false;
        // start and end before the start
        for (ListIterator li = tagStack.listIterator(tagStack.size()); li.hasPrevious(); ) {
            TagChairPair tp = (TagChairPair) li.previous();
            if (tp.tag.type == type) {
                blnFound = true;
                break;
            }
        }
        if (!blnFound)
            return tagList;

        // collapse till we come back to the tag.
        ElementChar saveChar = null;
        while (!tagStack.isEmpty()) {
            // we pop off everything above and including it.
            TagChairPair tp = (TagChairPair) tagStack.removeLast();
            writer.write(tp.tag.closeText);
            // Popping runs top-down, so the snapshot kept is from the lowest format tag popped.
            // That is the state from before any of the closed formats were opened.
            if (tp.savedChar != null)
                saveChar = tp.savedChar;
            // The matching tag is closed but not returned; only the tags that were above it are
            // listed.
            if (tp.tag.type == type)
                break;
            else {
                // if told to do reopen, put on the front of array to bring it back.
                tagList.addFirst(tp);
            }
        }
        ElementChar openChar = new ElementChar(currentChar);
        if (saveChar != null) {
            // we just went back to same point, so undo any changes that are a result of having issued the tag we just closed.
            currentChar.assign(saveChar, 47);
        }
        // With reOpen false the caller gets the closed tags, oldest first, and decides what to
        // reopen. With reOpen true, null is returned.
        if (!reOpen)
            return tagList;
        reopenTags(tagList);
        // the reopened tags are in effect again, so currentChar returns to the style from before the call.
        currentChar.assign(openChar, 47);
        return null;
    }

    /**
     * Reopen the tags already closed.
     */
    protected void reopenTags(LinkedList tagList) throws IOException {
        // tag list is sorted with the last tag to be closed first (the oldest tag on the stack),
        // so just go through and open them in that order.
        while (!tagList.isEmpty()) {
            // Reopened tags are pushed again, so format tags record currentChar as it stands after
            // the restore above.
            TagChairPair tp = (TagChairPair) tagList.removeFirst();
            // This uses the tag's own open text, which for links and marks is the full anchor with
            // its attributes.
            writer.write(tp.tag.openText);
            pushTag(tp.tag);
        }
    }

    protected void pushTag(HtmTag tag) {
        tagStack.add(new TagChairPair(tag));
    }

    /**
     * Marks the start of the header; nothing is written.
     *
     * @param hdr header being started.
     */
    public void writeHeader(ElementHeader hdr) throws IOException {
        outsideHeader = false;
    }

    /**
	 *         Marks the end of the header.
     */
	public void writeHeaderEnd(ElementHeaderEnd hdrEnd) throws IOException
    {
        outsideHeader = true;
    }
   /**
	 *         Elements are accepted outside the header; inside the header only elements of type 22 are.
     *
     * @param element    element to be processed.
     * @return true if the element is to be processed by the output builder.
     */
    public boolean acceptsElement(Element element) throws IOException, OutputLimitationException
    {
        // Inside the header only type 22 passes; everything else is skipped until writeHeaderEnd.
        return (outsideHeader || element.getType() == 22);
    }

    /**
     * Writes the table to the output.
     *
     * @param elem table to be written.
     */
    public void writeTable(ElementTable elem) throws IOException {
        // close any open paragraph.
        if (currentPara != null) {
            // The paragraph and everything opened inside it close without reopening, since a table
            // cannot sit inside a paragraph.
            closeToTag(9, false);
            writer.write("\r\n");
            currentPara = null;
        }
        int width = 0;
        // The border width comes only from the top border.
        if (elem.getProps().getTopBorder().isNotNull())
            width = elem.getProps().getTopBorder().getWidth();
        // cell padding = (distance between a cell's border and the cell's content)
        writer.write("<table border=\"" + scaleTwips(width) + "\" cellpadding=\"" + scaleTwips(elem.getProps().getPadLeft().getValue()) + "\" ");
        // Width units 2 is stored in fiftieths of a percent, so 5000 gives width="100%". Otherwise
        // the twips width is scaled to pixels.
        if (elem.getProps().getWidthUnits() == 2)
            writer.write("width=\"" + (elem.getProps().getWidth() / 50) + "%\" ");
        else
            writer.write("width=\"" + scaleTwips(elem.getProps().getWidthTwips()) + "\" ");
        // bordercolor is written only when the IE option is set and the border color is in use.
        if (htmlOptions.isIE() && elem.getProps().getTopBorder().getColor().isUseColor()) {
            ThemeColor cr = elem.getProps().getTopBorder().getColor();
            writer.write("bordercolor=\"#" + toHexByte(cr.getRed()) + toHexByte(cr.getGreen()) + toHexByte(cr.getBlue()) + "\" ");
        }
        if (!document.getHeader().isBidi())
            writer.write(">");
        else if (elem.getProps().getLtr().getValue())
            writer.write(" dir='LTR'>");
        else
            writer.write(" dir='RTL'>");
        pushTag(tableTag);
        // writeTableEnd decrements this, so the depth stays balanced only if every table gets its
        // end.
        ++tableDepth;
    }

    /**
     * Writes the table end to the output.
     *
     * @param elem table end to be written.
     */
    public void writeTableEnd(ElementTableEnd elem) throws IOException {
        // Any rows and cells still open close with the table; the tags above are not reopened.
        closeToTag(14, false);
        --tableDepth;
    }

    /**
     * Writes the table row to the output.
     *
     * @param elem row to be written.
     */
    public void writeRow(ElementRow elem) throws IOException {
        // A single spanning empty cell stands in for the leading blank cells. For example, 2 gives
        // colspan='2'.
        writer.write("<tr>");
        pushTag(rowTag);

        // add any cells that are blanks before.
        if (elem.getProps().getCellsBefore() > 0)
            writer.write("<td colspan='" + elem.getProps().getCellsBefore() + "'></td>");

        // start the row's user data at zero.
        this.setUserData(new Integer(0));
    }

    /**
     * Writes the table row end to the output.
     *
     * @param elem row end to be written.
     */
    public void writeRowEnd(ElementRowEnd elem) throws IOException {
        // add any cells that are blanks after.
        if (elem.getRow().getProps().getCellsAfter() > 0)
            writer.write("<td colspan='" + elem.getRow().getProps().getCellsAfter() + "'></td>");

        // The trailing filler is written before the close so it lands inside the row.
        closeToTag(16, false);
    }

    /**
     * Writes the table cell end to the output.
     * We need an end to a cell to get the extra.
     *
     * @param elem cell end to be written.
     */
    public void writeCellEnd(ElementCellEnd elem) throws IOException {
        // This runs only at the top table level and only while output is being buffered. In that
        // state writer points at cellBuffer and cellWriter at the real destination.
        if (cellWriter != null && getTableDepth() == 1) {
            //we were telling the parser to see if any WR HTML tags are in here. Turn off.
            writer.flush();
            // The writer is flushed first so the buffer holds all of the cell's text.
            String cellText = cellBuffer.getBuffer().toString();
            // Cell text has already been escaped, so tags show up as "&lt;wr:". A cell is
            // rewritten only when write-tags is on, the text is under 256 characters and it holds
            // an opening or closing wr tag.
            if (htmlOptions.getWriteTags() != 0 && cellText.length() < 256
                    && (cellText.indexOf("&lt;wr:") != -1 || cellText.indexOf("&lt;/wr:") != -1)) {
                String tag = cellText.trim(); //remove leading and trailing spaces
                StringBuffer newText = new StringBuffer();
                // A leading "<p>" is kept outside the wrapper. Text that does not start with "<p>"
                // is traced but still processed.
                if (tag.startsWith("<p>")) {
                    newText.append("<p>");
                    tag = tag.substring(3).trim();
                }
                else {
                    TraceException.trace();
                }
                //if its a single tag (no other <p> or </p>), wrap it as =autotag("...")
                if (tag.indexOf("<p>")  == -1 && tag.indexOf("</p>") == -1) {
                    // For example, "<p>&lt;wr:x/&gt;" becomes "<p>=autotag("&lt;wr:x/&gt;")". Text
                    // with another paragraph tag in it is left unchanged.
                    newText.append("=autotag(\"");
                    newText.append(tag);
                    newText.append("\")");
                    cellText = newText.toString();
                }
            }
            // The buffered text goes to the real destination, then writer switches back so later
            // output is no longer buffered.
            cellWriter.write(cellText);
            cellBuffer.close();
            writer.close();
            writer = cellWriter;
            cellWriter = null;
        }

        if (cellEmpty)
            writer.write("&nbsp;");
        closeToTag(15, false);
    }

    /**
     * Close various fields if specific formatting options change (they are no longer on).
     */
    protected void closeFormatting(ElementChar newChar) throws IOException {
        // see if any formatting options were closed. close them in reverse order.
        if (currentChar.getSuperscript().getValue() && !newChar.getSuperscript().getValue())
            closeToTag(13, true);
        if (currentChar.getSubscript().getValue() && !newChar.getSubscript().getValue())
            closeToTag(12, true);

        // Strike and underline are numeric. A tag is closed only when the value becomes 0; a
        // change between two nonzero values leaves the open tag in place.
        if (currentChar.getStrikeThrough().getValue() != newChar.getStrikeThrough().getValue() && newChar.getStrikeThrough().getValue() == 0)
            closeToTag(11, true);
        if (currentChar.getUnderline().getValue() != newChar.getUnderline().getValue() && newChar.getUnderline().getValue() == 0)
            closeToTag(18, true);

        if (currentChar.getItalic(0).getValue() && !newChar.getItalic(0).getValue())
            closeToTag(6, true);

        // Checks run in reverse of openFormatting's order, so within one run of opened tags the
        // top ones close first and fewer are reopened.
        if (currentChar.getBold(0).getValue() && !newChar.getBold(0).getValue())
            closeToTag(1, true);
    }

    /**
     * Open any of the specified fields if they changed from the current field values.
     *
     * @param newChar new character properties.
     * @throws java.io.IOException I/O occurred
     */
    protected void openFormatting(ElementChar newChar) throws IOException {
        if (newChar.getBold(0).getValue() && !currentChar.getBold(0).getValue()) {
            writer.write(boldTag.openText);
            pushTag(boldTag);
        }
        if (newChar.getItalic(0).getValue() && !currentChar.getItalic(0).getValue()) {
            writer.write(italicTag.openText);
            pushTag(italicTag);
        }
        // The tag opens whenever the value goes from 0 to nonzero; every nonzero style writes the
        // same plain tag.
        if (newChar.getUnderline().getValue() != 0 && currentChar.getUnderline().getValue() == 0) {
            writer.write(underlineTag.openText);
            pushTag(underlineTag);
        }
        if (newChar.getStrikeThrough().getValue() != 0 && currentChar.getStrikeThrough().getValue() == 0) {
            writer.write(strikeTag.openText);
            pushTag(strikeTag);
        }
        if (newChar.getSubscript().getValue() && !currentChar.getSubscript().getValue()) {
            writer.write(subscriptTag.openText);
            pushTag(subscriptTag);
        }
        if (newChar.getSuperscript().getValue() && !currentChar.getSuperscript().getValue()) {
            writer.write(superscriptTag.openText);
            pushTag(superscriptTag);
        }
        // This must follow the pushes. Each pushTag above recorded currentChar before this update,
        // and closeToTag relies on that earlier state to undo a closed format.
        currentChar.assign(newChar, 47);
    }


    /**
     * Displays points in STD format.
     * @param size point size to display.
     */
    protected String formatPointSize(int size) {
        // There are 20 units per point, and an odd value adds a trailing 5. So 230 gives "11.5pt"
        // and 231 gives "11.55pt".
        return new StringBuffer().append(Integer.toString(size / 20)).append('.').append(Integer.toString((size % 20) / 2)).append(((size & 1) != 0) ? "5" : "").append("pt").toString();
    }

    protected int scaleTwips(int twips) {
        if (twips == 0)
            return 0;               // do not set below 0 or above 0 as part of a rounding operation (as zero is special).
        // There are 1440 twips per inch, and adding 720 rounds halves up. At 96, 1440 twips gives
        // 96 and 15 twips gives 1.
        int pixels = ((twips * scaleFactor) + 720) / 1440;
        if (pixels == 0)
            pixels = 1;     // special case, if rounded to zero, set to one. Can never turn an item on or off due to rounding.
        return pixels;
    }

    /**
     * This expects 0 to 255. A single digit gets a leading zero, so 10 gives "0a".
     */
    protected String toHexByte(int i) {
        String s = Integer.toHexString(i);
        if (s.length() == 2)
            return s;
        return "0" + s;
    }

    /**
     * Writes a tab to the output.
     *
     * @param elem       tab to be written.
     * @throws java.io.IOException for IO exceptions writing out the data.
     */
    public void writeTab(ElementTab elem) throws IOException {
        // The width is in twips at 12 characters per inch, so 720 gives 6 characters. Anything
        // under 120 still writes one.
        int spaces = Math.max(elem.getWidth() * 12 / 1440, 1);
        String tab = "&nbsp;";
        // Other leaders fall back to non-breaking spaces.
        switch (elem.getLeader()) {
            case '.':
                tab = ".";
                break;

            case '-':
                tab = "-";
                break;

            case '_':
                tab = "_";
                break;
        }
        while (spaces-- > 0)
            writer.write(tab);
    }

    /**
     * Writes a break to the output.
     *
     * @param elem break to be written.
     * @throws java.io.IOException for IO exceptions writing out the data.
     */
    public void writeEoln(ElementEoln elem) throws IOException {
        // Other break types write nothing here.
        if (elem.getBreak() == 1) {
            if (htmlOptions.getSpec() == 10)
                writer.write("<br/>");
            else
                writer.write("<br>");
        }
    }

    /**
     * Writes a block of text to the output.
     *
     * @param elem input text buffer to be written.
     * @throws java.io.IOException for IO exceptions writing out the data.
     */
    public void writeText(ElementText elem) throws IOException {
        writeEscapedText(elem.getText());
        cellEmpty = false;
    }

    /**
     * Writes a block of text to the output.
     *
     * @param tx input text buffer to be written.
     * @throws java.io.IOException for IO exceptions writing out the data.
     */
    protected void writeEscapedText(String tx) throws IOException {
        // Hidden text writes nothing, yet writeText still marks the cell as not empty.
        if (currentChar.getHidden().getValue())
            return; // skip if hidden

        for (int i = 0; i < tx.length(); ++i) {
            // Single quotes are left as is, since this text goes into element content.
            switch (tx.charAt(i)) {
                case '&':
                    writer.write("&amp;");
                    break;
                case '<':
                    writer.write("&lt;");
                    break;
                case '>':
                    writer.write("&gt;");
                    break;
                case '"':
                    writer.write("&quot;");
                    break;
                default:
                    // Only the low byte is kept, so U+0141 is written as 0x41. The font charset is
                    // looked up for each character.
                    if (!isUtf8 && document.getHeader().getFont(currentChar.getFont(3).getValue()).getCharset() == 0) {
                        // font charset 0 and the output is not UTF-8 - write only the low byte
                        writer.write(tx.charAt(i)&0xff);
                        break;
                    }

                    writer.write(tx.charAt(i));
                    break;
            }
        }
    }

    /**
     * Writes a picture to the output.
     *
     * @param elem picture to be written.
     * @throws java.io.IOException for IO exceptions writing out the data.
     */
    public void writePicture(ElementPict elem) throws IOException {
        // First, check to see if the user already specified an image for us to use
        String imgFilename;
        // An index already in images uses the name supplied there; no bitmap is converted or
        // written.
        if (elem.getNum() < images.size()) {
            HtmlImage img = (HtmlImage)images.get(elem.getNum());
            // With a file path, only the base name is kept and placed under the HTML path.
            if (htmlOptions.getFilePath() != null)
                imgFilename = htmlOptions.getHtmlPath() + '/' + (new File(img.getName()).getName());
            else
                imgFilename = img.getName();
        }
        else {
            // get original full bitmap.
            FullImage full = ImageHandler.bitmapToBitmap(
                    document.getHeader().getImage(elem.getImageIndex()).getData(),
                    elem.getBitmapType(), imageTypes, defaultDpi, defaultDpi, elem.getDisplayWidth(), elem.getDisplayHeight());
            String format = HtmlImage.typeToStr(full.getFormat());
            HtmlImage img;
            if (htmlOptions.getFilePath() != null) {
                // The list is padded with unnamed entries so this picture's index exists.
                while (elem.getNum() >= images.size())
                    images.add(new HtmlImage(""));
                img = (HtmlImage)images.get(elem.getNum());

                // write these out right here.
                File file;
                StringBuffer fileName = new StringBuffer(htmlOptions.getFilePrefix() == null ? "" : htmlOptions.getFilePrefix());
                // The prefix is padded to at least three characters, so "x" becomes "xaa"; a null
                // prefix gives "aaa".
                while (fileName.length() < 3)
                    fileName.append('a');
                try {
                    file = EngineUtils.createTempFile(htmlOptions.getFilePath(), fileName.toString(), "." + format);
                } catch (IOException ex) {
                    // The exception is rethrown with the directory appended to the message.
                    throw new IOException(ex.getMessage() + " - " + htmlOptions.getFilePath());
                }
                // The stored name is the absolute file path, while src uses the HTML path plus the
                // file name.
                img.impl.setName(file.getAbsolutePath());
                imgFilename = htmlOptions.getHtmlPath() + '/' + file.getName();

                // Here the data goes straight to disk; the other branch keeps it on the entry
                // instead.
                FileOutputStream tempstr = new FileOutputStream(file);
                tempstr.write(full.getData());
                tempstr.close();
            }
            else {
                // Each new entry is named by its index. With HTML path "img", prefix "p" and
                // format "png", index 2 becomes "img/p2.png"; with no HTML path it becomes
                // "image2.png".
                while (elem.getNum() >= images.size()) {
                    // if the name is imageN, and the size of the images array is larger than N, this image has already been used - use the name imageM, where
                    // M is the last image.
                    images.add(new HtmlImage());
                    img = (HtmlImage)images.get(images.size()-1);
                    if (htmlOptions.getHtmlPath() != null) {
                        // A separator is added only when the path is nonempty and lacks a trailing
                        // slash or backslash.
                        if (htmlOptions.getHtmlPath().length() != 0&& !htmlOptions.getHtmlPath().endsWith("/")&& !htmlOptions.getHtmlPath().endsWith("\\"))
                            img.impl.setName(htmlOptions.getHtmlPath() + '/' + ((htmlOptions.getFilePrefix() == null) ? "" : htmlOptions.getFilePrefix()) +
                                    (images.size() - 1) + "." + format);
                        else
                            img.impl.setName(htmlOptions.getHtmlPath() + ((htmlOptions.getFilePrefix() == null) ? "" : htmlOptions.getFilePrefix()) +
                                    (images.size() - 1) + "." + format);
                    }
                    else
                        img.impl.setName("image" + (images.size() - 1) + "." + format);
                }
                img = (HtmlImage)images.get(elem.getNum());

                imgFilename = img.getName();
                //write the image then set it as used.
                img.impl.setData(full.getData());
            }
            img.impl.setBitmapType(elem.getBitmapType());
        }
        // The display size in twips is scaled to pixels the same way as table widths.
        writer.write ("<img src=\"" + imgFilename + "\" width=\"" + scaleTwips(elem.getDisplayWidth()) +
                "\" height=\"" + scaleTwips(elem.getDisplayHeight()) + "\">");
    }

    /**
     * Writes a link start to the output.
     *
     * @param elem link to be written.
     */
    public void writeLink(ElementLink elem) throws IOException {
        String str;
        // Link type 1 is written as a fragment reference, "#" followed by the url.
        if (elem.getLinkType() != 1)
            str = "<a href=\"" + escapeAttribute(elem.getUrl()) + "\">";
        else
            str = "<a href=\"#" + escapeAttribute(elem.getUrl()) + "\">";
        writer.write(str);
        // The copy keeps type 19 and "</a>" but carries this anchor text, so closeToTag can reopen
        // it with the same href.
        pushTag(new HtmTag(linkTag, str));
    }

    /**
     * Writes a link end to the output.
     *
     * @param elem link end to be written.
     */
    public void writeLinkEnd(ElementLinkEnd elem) throws IOException {
        // Links and marks share type 19, so this closes the most recently opened anchor of either
        // kind and reopens whatever was nested above it.
        closeToTag(19, true);
    }

    /**
     * Writes a mark start to the output.
     *
     * @param elem mark to be written.
     */
    public void writeMark(ElementMark elem) throws IOException {
        String str = "<a name=\"" + escapeAttribute(elem.getName()) + "\">";
        writer.write(str);
        pushTag(new HtmTag(linkTag, str));
    }

    /**
     * Writes a mark end to the output.
     *
     * @param elem mark end to be written.
     */
    public void writeMarkEnd(ElementMarkEnd elem) throws IOException {
        closeToTag(19, true);
    }

    /**
     * Writes an escape to the output.
     *
     * @param elem escape to be written.
     */
    public void writeEscape(ElementEscape elem) throws IOException {
        writer.write(elem.getEscape());
    }

    /**
     * Closes all open tags, ends the HTML file if writing a full file, and flushes the output.
     *
     * @throws java.io.IOException                  thrown for various IO errors.
     * @throws OutputLimitationException thrown if cannot convert the report for any reason.
     */
    public void endDocument() throws IOException, OutputLimitationException
    {
        // Type 4 is only the root tag, so this closes every tag still open, writing their close
        // text innermost first.
        closeToTag(4, false);
        writer.write("\r\n");
        if (fullFile)
            writer.write("</body>\r\n</html>\r\n");
        writer.flush();
    }

    /**
     * This is one tagStack entry: the tag plus, for format-carrying tags, the character state to
     * restore when it closes.
     */
    protected class TagChairPair
    {
        HtmTag tag;
        ElementChar savedChar;

        /**
         * A format-carrying tag records currentChar as it is when pushed. openFormatting pushes
         * before its assign, so this is the state from before the format was switched on, which
         * closeToTag restores.
         */
        public TagChairPair(HtmTag tag) {
            this.tag = tag;
            if (tag.carriesFormat)
                savedChar = new ElementChar(currentChar);
            else
                savedChar = null;
        }
    }

    /**
     * Types group tags for closeToTag, and several tags share one type; 9 covers paragraphs, line
     * breaks and headings.
     */
    protected static class HtmTag
    {
        int type;
        // open and close text are here to not have to do a bunch of switches. For some tags we add attributes.
        String openText;
        String closeText;
        boolean carriesFormat;

        HtmTag(int type, String openText, String closeText, boolean carriesFormat) {
            this.type = type;
            this.openText = openText;
            this.closeText = closeText;
            this.carriesFormat = carriesFormat;
        }

        /**
         * Same type, close text and format flag; only the open text changes.
         */
        HtmTag(HtmTag rhs, String newOpen) {
            this.type = rhs.type;
            this.openText = newOpen;
            this.closeText = rhs.closeText;
            this.carriesFormat = rhs.carriesFormat;
        }

        public String toString() {
            return new StringBuffer().append(openText).append(".").append(closeText).toString();
        }
    }
}
