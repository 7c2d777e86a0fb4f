package net.evsavo.format.htm;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;

import net.evsavo.document.DocumentBody;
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
import net.evsavo.document.RgbColor;
import net.evsavo.env.EnvUtil;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.FormatException;
import net.evsavo.format.OutputBuilder;
import net.evsavo.util.CharsetUtil;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.LocaleUtil;
import net.evsavo.xmlreport.ProcessHtml;
import net.evsavo.xmlreport.ProcessReport;

/**
 * The base output generator for HTML.
 */
public class HtmlOutputBuilder extends OutputBuilder {
    /** the buffer for the output */
    protected BufferedWriter writer;
    /** the current document created from the input stream */
    protected DocumentBody document;
    /** the last character written */
    protected ElementChar lastChar;
    /** the currently open paragraph */
    protected ElementPara currentPara;
    /** stack of tags that are open */
    protected LinkedList tagStack;
    protected ProcessHtml options;
    /** this is true if we have not written any text in the current cell */
    protected boolean emptyCell;
    /** dpi of the screen - used to turn twips into pixels */
    protected int screenDpi = 96;
    protected boolean fullFile;
    private int imageDpi = 96;
    protected String charsetName = "utf-8";
    /** if true charsetName is utf-8 */
    protected boolean utf8Output = true;

    /**
     * create an output builder for the given document.
     * @param body document to render
     * @param options set of options on how to render
     * @param out stream we are rendering to
     * @throws java.io.IOException
     */
    protected HtmlOutputBuilder(DocumentBody body, OutputStream out, ProcessHtml options) throws IOException {
        String s = LocaleUtil.getProperty("default.image.dpi");
        // A non-numeric property value makes Integer.parseInt throw NumberFormatException here.
        if (s != null && s.length() > 0)
            imageDpi = Integer.parseInt(s);

        switch(options.getCharset()) {
        // Keeps the document's own charset only when spec is 1; otherwise uses utf-8.
        case 1:
            if (options.getSpec() == 1)
                charsetName = CharsetUtil.toCharsetName(body.getHeader().getCharset());
            else
                charsetName = "utf-8";
            break;
        case 2:
            charsetName = "utf-8";
            break;
        case 3:
            charsetName = CharsetUtil.toCharsetName(body.getHeader().getCharset());
            break;
        default:
            charsetName = CharsetUtil.toCharsetName(options.getCharset());
            break;
        }
        // Case-sensitive match; it decides whether writeText passes characters through unchanged.
        utf8Output = charsetName.equals("utf-8");

        writer = new BufferedWriter(EnvUtil.createWriter(out, charsetName));

        document = body;
        this.options = options;
        skipElements = options.isDebugMode();
        fullFile = options.isFullFile();
        imageList = options.getImageNames();

        tagStack = new LinkedList();
        // The body entry has id 4 and empty markup; it stays at the bottom so finish() can unwind
        // every tag with closeTagsUpTo(4, ...).
        pushTag(bodyTag);

        // A default character gives the first openChangedTags call a baseline, so the first styled
        // text opens its tags.
        lastChar = new ElementChar(new ElementPara(document));
        currentPara = null;
        if (options.getCssType() == 1)
            currentParaTag = lineBreakTag;
        else
            currentParaTag = paragraphTag;


        if (fullFile) {
            String contentClose = "";
            switch (options.getSpec()) {
            case 1:
                writer.write("<!DOCTYPE html PUBLIC \"-//IETF//DTD HTML 2.0//EN\">\r\n");
                break;
            case 10:
                writer.write("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\"" +
                    " \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\r\n");
                // XHTML needs self-closing meta tags, so this suffix is added to each one.
                contentClose = "/";
                break;
            default:
                writer.write("<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" " +
                    "\"http://www.w3.org/TR/html4/loose.dtd\">\r\n");
                break;
            }
            if (document.getHeader().isBidi())
                writer.write("<html dir='" + (document.getHeader().getDefaultProps().getLtr().getValue() ? "LTR" : "RTL") + "'>\r\n");
            else
                writer.write("<html>\r\n");
            writer.write("<head>\r\n<meta http-equiv=\"Content-Type\" content=\"text/html; charset=" + charsetName + "\"" +
                contentClose + ">\r\n");
            if (this.options.getLocale().getLanguage().length() > 0)
                writer.write("<meta http-equiv=\"Content-Language\" content=\"" + this.options.getLocale().getLanguage() +
                    "\"" + contentClose + ">\r\n");
            if (options.getTitle().length() > 0)
                writer.write("<meta name=\"title\" content=\"" + escapeHtml(options.getTitle()) + "\"" + contentClose + ">\r\n");
            if (options.getSubject().length() > 0)
                writer.write("<meta name=\"description\" content=\"" + escapeHtml(options.getSubject()) + "\"" + contentClose + ">\r\n");
            if (options.getKeywords().length() > 0)
                writer.write("<meta name=\"keywords\" content=\"" + escapeHtml(options.getKeywords()) + "\"" + contentClose + ">\r\n");
            if (options.getTitle().length() > 0)
                writer.write("<title>" + escapeHtml(options.getTitle()) + "</title>\r\n");
        }

        // embed the version and system info in a comment
        String embed = LocaleUtil.getProperty("report.embed.info");
        // Property absent: write version and system info; "off": write nothing; any other value is
        // written inside a comment.
        if (embed == null)
            writer.write("<!-- windwardreports ver: " + ProcessReport.getVersion() +
                (SystemWrapper.isJSharp() ? " (.net)" : " (java)") +
                ", jvm: " + System.getProperty("java.specification.version") + ". os: " +
                System.getProperty("os.name") + ", osver: " + System.getProperty("os.version") +
                ", user: " + ProcessReport.getCompany() +
                "-->\r\n");
        else if (!embed.equals("off"))
            writer.write("<!-- " + embed + " -->\r\n");

        emptyCell = true;
    }

    /**
     * return given font size as a number for HTML's <font size=x> attribute
     * @param fontSize size of the font
     * @return font size suitable for HTML output
     */
    protected int toHtmlFontSize (int fontSize) {
        // Sizes below 20, including zero and negatives, map to 1; 80 and up map to 7. Example: 23
        // gives 2 and 24 gives 3.
        if (fontSize < 20)
            return 1;
        if (fontSize < 24)
            return 2;
        if (fontSize < 32)
            return 3;
        if (fontSize < 48)
            return 4;
        if (fontSize < 64)
            return 5;
        if (fontSize < 80)
            return 6;
        return 7;
    }

    /**
     * close tags up to and including the one with the given id
     * @param tagId id of the tag to close
     * @param write true if the tags closed above the given one should be opened again
     * @return the tags closed above the given one if write is false, otherwise null
     */
    protected LinkedList closeTagsUpTo (int tagId, boolean write) throws IOException {
        LinkedList closedTags = new LinkedList();

        // first check if there is such a tag in our list
        boolean found = false;
        ListIterator iterator = tagStack.listIterator(tagStack.size());
        while (iterator.hasPrevious()) {
            if (((TagChairPair) iterator.previous()).tag.id == tagId) {
                found = true;
                break;
            }
        }
        // An id that is not open leaves the stack and output untouched and returns an empty list,
        // never null.
        if (!found)
            return closedTags;

        // now pull them off the stack until we've hit the one we want
        ElementChar saveStyle = null;
        // Pops from the top, writing each close tag; because popping goes top-down, saveStyle ends
        // as the snapshot of the lowest style tag closed, i.e. the character style before that tag
        // opened.
        while (!tagStack.isEmpty()) {
            TagChairPair pair = (TagChairPair) tagStack.removeLast();
            writer.write(pair.tag.closeHtml);
            if (pair.savedChar != null)
                saveStyle = pair.savedChar;

            if (pair.tag.id == tagId)
                break;
            // addFirst keeps the returned tags in their original bottom-to-top order, so
            // writeTagEnds reopens them outermost first.
            closedTags.addFirst(pair);
        }
        // lastChar is reset to that snapshot so later openChangedTags comparisons match the tags
        // still open. Example: with bold then italic open, closing bold (id 1) pops italic, then
        // bold, and restores the style from before bold.
        ElementChar openStyle = new ElementChar(lastChar);
        if (saveStyle != null)
            lastChar.assign(saveStyle);

        if (!write)
            return closedTags;

        // The reopened tags are pushed again, so their saved styles are taken from the restored
        // lastChar.
        writeTagEnds(closedTags);
        // The reopened tags are in effect again, so lastChar returns to the style from before
        // the call.
        lastChar.assign(openStyle);
        return null;
    }

    /**
     * open the given list of tags again, in order
     * @param oldTags tags to be opened up again
     */
    protected void writeTagEnds (LinkedList oldTags) throws IOException {
        while (!oldTags.isEmpty()) {
            TagChairPair pair = (TagChairPair) oldTags.removeFirst();
            writer.write(pair.tag.openHtml);
            pushTag(pair.tag);
        }
    }

    /**
     * push the given tag onto the stack
     * @param tag tags to be pushed
     */
    protected void pushTag (HtmTag tag) {
        tagStack.add(new TagChairPair(tag));
    }

    /**
     * handle the given header.
     * @param header Header element
     * @throws IOException 
     */
    public void handleHeader(ElementHeader header) throws IOException {
        // While false, acceptElement drops everything but type 22 elements until the header ends.
        writeEnabled = false;
    }

    /**
     * handle the end of the given header
     * @param headerEnd EndHeader element
     * @throws IOException 
     */
    public void handleHeaderEnd(ElementHeaderEnd headerEnd) throws IOException {
        writeEnabled = true;
    }

    /**
     * return true if we should pass this element to the handle method
     * @param ele Element to test if we want it
     * @return true if ele should be passed to us, false if not
     */
    public boolean acceptElement(Element ele) throws IOException, FormatException {
        // we ignore the Header contents, except for escapes
        return writeEnabled || (ele.getTypeCode() == 22);
    }

    /**
     * handle the given table.
     * @param table Table element
     * @throws IOException 
     */
    public void handleTable(ElementTable table) throws IOException {
        // make sure we are not in the middle of a paragraph
        if (currentPara != null) {
            // A table can't sit inside a paragraph, so the paragraph-level tag (id 9) and
            // everything above it are closed and not reopened.
            closeTagsUpTo(9, false);
            writer.write("\r\n");
            currentPara = null;
        }

        // we make the table border the same as the top border
        int tableBorder = 0;
        // The top border is used only when it exists and its style is nonzero; otherwise the table
        // border is 0.
        if (table.getProps().getTopBorder().hasBorder()) {
            if (table.getProps().getTopBorder().getStyle() != 0)
                tableBorder = table.getProps().getTopBorder().getWidth();
        }

        writer.write("<table border=\"" + twipsToPixels(tableBorder) + "\" cellpadding=\"" +
            twipsToPixels(table.getProps().getPadLeft().getValue()) + "\" ");
        // width type 2 is a percentage in fiftieths of a percent
        if (table.getProps().getWidthType() == 2)
            writer.write("width=\"" + table.getProps().getPercentWidth() / 50 + "%\" ");
        else
            writer.write("width=\"" + twipsToPixels(table.getProps().getWidth()) + "\" ");
        // bordercolor is written only when the IE option is set.
        if (options.isIE() && table.getProps().getTopBorder().getColor().isUseColor()) {
            RgbColor color = table.getProps().getTopBorder().getColor();
            writer.write("bordercolor=\"#" + toHexByte(color.getRed()) + toHexByte(color.getGreen()) + toHexByte(color.getBlue()) + "\" ");
        }
        if (!document.getHeader().isBidi())
            writer.write(">");
        else if (table.getProps().getLtr())
            writer.write(" dir='LTR'>");
        else
            writer.write(" dir='RTL'>");
        pushTag(tableTag);

        // Every handleTableEnd decrements this again.
        tableDepth++;
    }

    /**
     * handle the end of the given table
     * @param tableEnd EndTable element
     * @throws IOException 
     */
    public void handleTableEnd(ElementTableEnd tableEnd) throws IOException {
        closeTagsUpTo(14, false);
        tableDepth--;
    }

    /**
     * handle the given row
     * @param row Row element
     * @throws IOException 
     */
    public void handleRow(ElementRow row) throws IOException {
        writer.write("<tr>");
        pushTag(rowTag);

        // A blank spanning cell stands in for grid columns before the first real cell.
        if (row.getProps().getCellsBefore() > 0)
            writer.write("<td colspan='" + row.getProps().getCellsBefore() + "'></td>");
        toHtmlFontSize(new Integer(0));
    }

    /**
     * handle the end of the given row
     * @param rowEnd EndRow element
     * @throws IOException 
     */
    public void handleRowEnd(ElementRowEnd rowEnd) throws IOException {
        // Trailing filler must go out before the row is closed.
        if (rowEnd.getRow().getProps().getCellsAfter() > 0)
            writer.write("<td colspan='" + rowEnd.getRow().getProps().getCellsAfter() + "'></td>");
        // Closing up to the row (id 16) also closes any cell still open inside it.
        closeTagsUpTo(16, false);
    }

    /**
     * handle the end of the given cell
     * @param cellEnd EndCell element
     * @throws IOException 
     */
    public void handleCellEnd(ElementCellEnd cellEnd) throws IOException {
        // Keeps a cell with no text from collapsing in the browser.
        if (emptyCell)
            writer.write("&nbsp;");
        closeTagsUpTo(15, false);
    }

    /**
     * Closes run in the reverse of openChangedTags' order (superscript first, bold last), so the
     * innermost kinds go first and fewer tags above them must be closed and reopened.
     */
    protected void closeChangedTags (ElementChar next) throws IOException {
        if (lastChar.getSuperscript().getValue() && !next.getSuperscript().getValue())
            closeTagsUpTo(13, true);
        if (lastChar.getSubscript().getValue() && !next.getSubscript().getValue())
            closeTagsUpTo(12, true);
        // Underline and strike are ints with 0 meaning off; moving between two nonzero values
        // keeps the open tag.
        if ((lastChar.getStrikeThrough().getValue() != next.getStrikeThrough().getValue()) &&
            (next.getStrikeThrough().getValue() == 0)) {
            closeTagsUpTo(11, true);
        }
        if ((lastChar.getUnderline().getValue() != next.getUnderline().getValue()) &&
            (next.getUnderline().getValue() == 0)){
            closeTagsUpTo(18, true);
        }
        if (lastChar.getItalic(0).getValue() && !next.getItalic(0).getValue())
            closeTagsUpTo(6, true);
        if (lastChar.getBold(0).getValue() && !next.getBold(0).getValue())
            closeTagsUpTo(1, true);
    }

    protected void openChangedTags (ElementChar next) throws IOException {
        if (next.getBold(0).getValue() && !lastChar.getBold(0).getValue()) {
            writer.write(boldTag.openHtml);
            pushTag(boldTag);
        }
        if (next.getItalic(0).getValue() && !lastChar.getItalic(0).getValue()) {
            writer.write(italicTag.openHtml);
            pushTag(italicTag);
        }
        if ((next.getUnderline().getValue() != 0) &&
            (lastChar.getUnderline().getValue() == 0)) {
            writer.write(underlineTag.openHtml);
            pushTag(underlineTag);
        }
        if ((next.getStrikeThrough().getValue() != 0) && (lastChar.getStrikeThrough().getValue() == 0)) {
            writer.write(strikeTag.openHtml);
            pushTag(strikeTag);
        }
        if (next.getSubscript().getValue() && !lastChar.getSubscript().getValue()) {
            writer.write(subscriptTag.openHtml);
            pushTag(subscriptTag);
        }
        if (next.getSuperscript().getValue() && !lastChar.getSuperscript().getValue()) {
            writer.write(superscriptTag.openHtml);
            pushTag(superscriptTag);
        }

        // Must come last: every later comparison treats lastChar as the style already in effect.
        lastChar.assign(next);
    }

    /**
     * convert the given number of twips to a string point size, for use in a
     * style statement.
     * @param twips number of twips (twentieths of a point)
     * @return point size as a string
     */
    protected String toPointString (int twips) {
        // Whole points, then tenths from the remainder, then a trailing 5 for an odd twip count.
        // Example: 25 twips gives 1, 2 and "5", i.e. "1.25pt"; 30 gives "1.5pt".
        return Integer.toString(twips / 20) + '.' + Integer.toString((twips % 20) / 2) +
            ((twips & 1) != 0 ? "5" : "") + "pt";
    }

    /**
     * convert the given number of twips to screen pixels
     * @param twips twips to be converted
     * @return an integer number of pixels, rounded, and 1 instead of 0 for non-zero twips
     */
    protected int twipsToPixels (int twips) {
        if (twips == 0)
            return 0;

        // we round up if greater than a half
        int ret = (twips * screenDpi + 720) / 1440;
        return ret == 0 ? 1 : ret;
    }
    
    private static String escapeHtml (String value) {
        // A null value becomes the text "null".
        String s = String.valueOf(value);
        StringBuffer buf = new StringBuffer(s.length());
        for (int ii = 0; ii < s.length(); ii++) {
            char ch = s.charAt(ii);
            switch (ch) {
            case '<':
                buf.append("&lt;");
                break;
            case '>':
                buf.append("&gt;");
                break;
            case '&':
                buf.append("&amp;");
                break;
            case '\"':
                buf.append("&quot;");
                break;
            // Apostrophes are escaped too, since these values go inside attributes.
            case '\'':
                buf.append("&#39;");
                break;
            default:
                buf.append(ch);
                break;
            }
        }
        return buf.toString();
    }

    protected String toHexByte (int value) {
        // Expects 0-255; single digits get a leading zero, e.g. 10 gives "0a".
        String ret = Integer.toHexString(value);
        if (ret.length() == 2)
            return ret;
        else
            return "0" + ret;
    }

    public void handleTab(ElementTab ele) throws IOException {
        // converting original twips to characters
        int numSpaces = Math.max((ele.getWidth() * 12 / 1440), 1);

        String tabString;
        switch (ele.getLeader()) {
        case '-':
            tabString = "-";
            break;
        case '.':
            tabString = ".";
            break;
        case '_':
            tabString = "_";
            break;
        default:
            tabString = "&nbsp;";
            break;
        }
        while (numSpaces-- > 0)
            writer.write(tabString);
    }

    public void handleEoln(ElementEoln ele) throws IOException {
        // Only break type 1 writes a line break; spec 10 uses the XHTML form.
        if (ele.getBreak() == 1) {
            if (options.getSpec() == 10)
                writer.write("<br/>");
            else
                writer.write("<br>");
        }
    }

    public void handleText(ElementText ele) throws IOException {
        writeText(ele.getText());
        // Set even when the text was empty or hidden.
        emptyCell= false;
    }

    protected void writeText (String s) throws IOException {
        // Hidden text is dropped entirely, including its escaping.
        if (lastChar.getHidden().getValue())
            return;

        for (int ii = 0; ii < s.length(); ii++) {
            switch (s.charAt(ii)) {
            case '<':
                writer.write("&lt;");
                break;
            case '>':
                writer.write("&gt;");
                break;
            case '&':
                writer.write("&amp;");
                break;
            case '\"':
                writer.write("&quot;");
                break;
            default:
                // Only non-UTF-8 output with a charset-0 font is narrowed to the low byte.
                if (utf8Output || (document.getHeader().getFont(lastChar.getFont(3).getValue()).getCharset() != 0))
                    writer.write(s.charAt(ii));
                else
                    // fonts with charset 0 only get the low byte of the character
                    writer.write(s.charAt(ii) & 0xff);
                break;
            }
        }
    }

    /**
     * write an HTML reference to the given picture. If the picture has not been rendered yet it is
     * converted to a bitmap and saved, either to a file or to the image list.
     * @param pict picture element
     * @throws IOException when an writing error occurs
     */
    public void handlePict(ElementPict pict) throws IOException {
        String str;
        // pict.getNum() indexes imageList; an index already filled reuses that image's name and
        // renders nothing.
        if (pict.getNum() < imageList.size()) {
            // already created the ImageBuffer
            HtmlImage bfr = (HtmlImage) imageList.get(pict.getNum());
            // With a file path, only the file name is placed under the HTML path, since the images
            // sit in one directory.
            if (this.options.getFilePath() != null)
                str = this.options.getHtmlPath() + '/' + new File(bfr.getName()).getName();
            else
                str = bfr.getName();
        } else {
            FullImage image = ImageHandler.bitmapToBitmap(document.getHeader().getImage(pict.getImageIndex()).getBitmap(),
                pict.getBitmapType(), bitmapFormats, imageDpi, imageDpi, pict.getDisplayWidth(), pict.getDisplayHeight());
            String fileExt = HtmlImage.typeToStr(image.getFormat());

            HtmlImage bfr;
            if (this.options.getFilePath() != null) {
                // Lower indexes get blank placeholders so the list can be indexed by number.
                while (pict.getNum() >= imageList.size())
                    imageList.add(new HtmlImage(""));
                bfr = (HtmlImage) imageList.get(pict.getNum());
                StringBuffer prefix = new StringBuffer(this.options.getFilePrefix());
                // Padded with 'a' to at least three characters; "x" becomes "xaa".
                while (prefix.length() < 3)
                    prefix.append('a');

                File file;
                try {
                    file = EnvUtil.createTempFile(this.options.getFilePath(), prefix.toString(), "." + fileExt);
                } catch (IOException e) {
                    // The path is appended so the failure names the directory, but the original
                    // exception is not kept as the cause.
                    throw new IOException(e.getMessage() + " - " + this.options.getFilePath());
                }

                bfr.buffer.setName(file.getAbsolutePath());
                // if doing absolute paths, still we have to take just the filename (we know they are in same dir...)
                str = this.options.getHtmlPath() + '/' + file.getName();

                // now write the rendered bitmap to the file
                FileOutputStream fOut = new FileOutputStream(file);

                fOut.write(image.getData());
                fOut.close();

            } else {
                // if the picture is not already rendered then we need to render it out, the picture buffer array
                // is only extended when needed
                while (pict.getNum() >= imageList.size()) {
                    // Every index up to the requested one gets a name, using the current image's
                    // extension. Example: HTML path "img", prefix "p", index 2 gives "img/p2" plus
                    // the extension; with no HTML path, "image2" plus the extension.
                    imageList.add(new HtmlImage());
                    bfr = (HtmlImage) imageList.get(imageList.size() - 1);
                    if (this.options.getHtmlPath() != null) {
                        // A separator is added only when the path is non-empty and lacks a
                        // trailing slash or backslash.
                        if ((this.options.getHtmlPath().length() == 0) || this.options.getHtmlPath().endsWith("/") || this.options.getHtmlPath().endsWith("\\"))
                            bfr.buffer.setName(this.options.getHtmlPath() +
                                (this.options.getFilePrefix() == null ? "" : this.options.getFilePrefix()) + (imageList.size() - 1) + "." + fileExt);
                        else
                            bfr.buffer.setName(this.options.getHtmlPath() + '/' +
                                (this.options.getFilePrefix() == null ? "" : this.options.getFilePrefix()) + (imageList.size() - 1) + "." + fileExt);
                    } else
                        bfr.buffer.setName("image" + (imageList.size() - 1) + "." + fileExt);
                }
                bfr = ((HtmlImage) imageList.get(pict.getNum()));
                str = bfr.getName();
                // Only the requested entry receives image data.
                bfr.buffer.writeData(image.getData());
            }
            bfr.buffer.setType(pict.getBitmapType());
        }

        // now write the HTML image reference
        writer.write("<img src=\"" + str + "\" width=\"" +
            twipsToPixels(pict.getDisplayWidth()) + "\" height=\"" +
            twipsToPixels(pict.getDisplayHeight()) + "\">");
    }

    /**
     * handle the given Link
     * @param link XHTML Link element
     * @throws IOException when an writing error occurs
     */
    public void handleLink(ElementLink link) throws IOException {
        String link_html;
        // Any nonzero link type is an in-document target, so "#" is prepended.
        if (link.getLinkType() != 0)
            link_html = "<a href=\"#" + escapeHtml(link.getUrl()) + "\">";
        else
            link_html = "<a href=\"" + escapeHtml(link.getUrl()) + "\">";

        writer.write(link_html);
        // A copy of anchorTag that carries the actual href, so reopening after closeTagsUpTo
        // writes the same link rather than the empty template.
        pushTag(new HtmTag(anchorTag, link_html));
    }

    /**
     * handle the end of the given Link
     * @param linkEnd XHTML EndLink element
     * @throws IOException when an writing error occurs
     */
    public void handleLinkEnd(ElementLinkEnd linkEnd) throws IOException {
        // Closes the innermost anchor, link or mark, since both use id 19, and reopens the tags
        // that were above it.
        closeTagsUpTo(19, true);
    }

    /**
     * handle the given Mark
     * @param mark XHTML Mark element
     * @throws IOException when an writing error occurs
     */
    public void handleMark(ElementMark mark) throws IOException {
        String mark_html = "<a name=\"" + escapeHtml(mark.getName()) + "\">";

        writer.write(mark_html);
        pushTag(new HtmTag(anchorTag, mark_html));
    }

    /**
     * handle the end of the given Mark
     * @param markEnd XHTML EndMark element
     * @throws IOException when an writing error occurs
     */
    public void handleMarkEnd(ElementMarkEnd markEnd) throws IOException {
        closeTagsUpTo(19, true);
    }

    /**
     * handle the given escape
     * @param escape escape element
     * @throws IOException when an writing error occurs
     */
    public void handleEscape(ElementEscape escape) throws IOException {
        // Written raw with no escaping, and reaches here even inside the header.
        writer.write(escape.getEscape());
    }

    /**
     * called when no other elements are to be processed. Closes the open tags, ends the file
     * and flushes the buffer.
     */
    public void finish() throws IOException, FormatException {
        // Unwinds every open tag down to and including the body entry.
        closeTagsUpTo(4, false);
        writer.write("\r\n");
        if (fullFile)
            writer.write("</body>\r\n</html>\r\n");
        // Flushes but does not close, so the caller's stream stays open.
        writer.flush();
    }

    /**
     * the list of images
     */
    ArrayList imageList = null;

    private boolean writeEnabled = true;

    protected static class HtmTag {
        int id;
        String openHtml;
        String closeHtml;
        /**
         * True for inline style tags; only their TagChairPair snapshots the character style.
         */
        boolean keepsStyle;

        HtmTag (int id, String openHtml, String closeHtml, boolean keepsStyle) {
            this.id = id;
            this.openHtml = openHtml;
            this.closeHtml = closeHtml;
            this.keepsStyle = keepsStyle;
        }

        /**
         * Same id and close tag as the template, with a different opening string.
         */
        HtmTag (HtmTag tag, String reset) {
            id = tag.id;
            openHtml = reset;
            closeHtml = tag.closeHtml;
            keepsStyle = tag.keepsStyle;
        }

        public String toString() {
            return openHtml + "." + closeHtml;
        }
    }

    // the tags we know about
    protected static final HtmTag bodyTag = new HtmTag(4, "", "", false);
    protected static final HtmTag anchorTag = new HtmTag(19, "", "</a>", false);
    protected static final HtmTag boldTag = new HtmTag(1, "<b>", "</b>", true);
    protected static final HtmTag italicTag = new HtmTag(6, "<i>", "</i>", true);
    protected static final HtmTag divTag = new HtmTag(3, "", "</div>", false);
    protected static final HtmTag spanTag = new HtmTag(10, "", "</span>", true);
    protected static final HtmTag fontTag = new HtmTag(5, "", "</font>", true);
    protected static final HtmTag centerTag = new HtmTag(2, "<center>", "</center>", false);
    /**
     * Static, so the constructor's choice applies to every builder.
     */
    protected static HtmTag currentParaTag = new HtmTag(9, "<p>", "</p>", false);
    protected static final HtmTag paragraphTag = new HtmTag(9, "<p>", "</p>", false);
    /**
     * Opening writes nothing and closing writes a line break, so paragraphs become line-separated
     * text.
     */
    protected static final HtmTag lineBreakTag = new HtmTag(9, "", "<br>", false);
    protected static final HtmTag tableTag = new HtmTag(14, "<table>", "</table>", false);
    protected static final HtmTag rowTag = new HtmTag(16, "<tr>", "</tr>", false);
    protected static final HtmTag cellTag = new HtmTag(15, "<td>", "</td>", false);
    protected static final HtmTag orderedListTag = new HtmTag(8, "<ol>", "</ol>", false);
    protected static final HtmTag unorderedListTag = new HtmTag(17, "<ul>", "</ul>", false);
    protected static final HtmTag listItemTag = new HtmTag(7, "<li>", "</li>", false);

    protected static final HtmTag superscriptTag = new HtmTag(13, "<sup>", "</sup>", true);
    protected static final HtmTag subscriptTag = new HtmTag(12, "<sub>", "</sub>", true);
    protected static final HtmTag underlineTag = new HtmTag(18, "<u>", "</u>", true);
    protected static final HtmTag strikeTag = new HtmTag(11, "<s>", "</s>", true);
    /**
     * Headings share id 9 with paragraphs, so closeTagsUpTo(9, ...) ends whichever of them is
     * open.
     */
    protected static final HtmTag heading1Tag = new HtmTag(9, "", "</h1>", false);
    protected static final HtmTag heading2Tag = new HtmTag(9, "", "</h2>", false);
    protected static final HtmTag heading3Tag = new HtmTag(9, "", "</h3>", false);
    protected static final HtmTag heading4Tag = new HtmTag(9, "", "</h4>", false);
    protected static final HtmTag heading5Tag = new HtmTag(9, "", "</h5>", false);
    protected static final HtmTag heading6Tag = new HtmTag(9, "", "</h6>", false);
    protected static final HtmTag heading7Tag = new HtmTag(9, "", "</h7>", false);
    protected static final HtmTag heading8Tag = new HtmTag(9, "", "</h8>", false);
    protected static final HtmTag heading9Tag = new HtmTag(9, "", "</h9>", false);

    protected int tableDepth = 0;

    /** ordered list of types to use in bitmap conversion, ordered with best first. */
    private final static int[] bitmapFormats = new int[] {1, 5, 2};

    /** an open tag plus, for style tags, the character style in effect when it was opened */
    protected class TagChairPair {
        HtmTag tag;
        ElementChar savedChar;

        /**
         * Style tags keep a separate ElementChar built from lastChar, which assign later changes
         * in place; closeTagsUpTo restores it.
         */
        public TagChairPair (HtmTag tag) {
            this.tag = tag;
            if (tag.keepsStyle)
                savedChar = new ElementChar(lastChar);
            else
                savedChar = null;
        }
    }
}
