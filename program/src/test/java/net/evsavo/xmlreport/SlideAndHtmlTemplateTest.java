/*
 * Runs PowerPoint and HTML templates through the PPTX, HTML, PDF and TXT drivers against
 * order.xml, then checks the output by matching its text. PPTX reports are unzipped, and their
 * slide, master, theme or relationship parts are searched with regular expressions. HTML reports
 * are flattened to lines by stripping their tags. Many tests take the stock order.pptx or
 * order-master.pptx and swap one snippet of one part through TableRowLoopTest.rewritten, so each
 * case differs from the stock template by that snippet alone. Every driver comes from
 * BehindTheCheck.driver, and the data is always order.xml.
 */
package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import net.evsavo.datasource.xml.SaxonDataSource;

/** PowerPoint and HTML templates (text boxes, a table) filled from XML data. */
class SlideAndHtmlTemplateTest {

    /**
     * Reads the named template and order.xml from TxtReportTest's resources.
     */
    static byte[] report(ProcessReport p, String template) throws Exception {
        return BehindTheCheck.report(p, TxtReportTest.resource(template), new SaxonDataSource(TxtReportTest.resource("order.xml")));
    }

    /**
     * Returns the inner text of each tag element, matched non-greedily so it stops at the first
     * closing tag.
     */
    static List<String> texts(String xml, String tag) {
        List<String> found = new ArrayList<>();
        // The name must be followed by a space or '>', so for "a:p" the pattern skips "<a:pPr>".
        // Self-closed elements and nested elements of the same name are not split out.
        for (Matcher m = Pattern.compile("<" + tag + "(?: [^>]*)?>(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml); m.find(); )
            found.add(m.group(1));
        return found;
    }

    /** Each text box of the written slide: its paragraphs' text, blank ones left out (the slide's table: TableRowLoopTest). */
    @Test
    void pptxTemplateKeepsItsShapesFilled() throws Exception {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report(BehindTheCheck.driver(ProcessPptx.class), "order.pptx")));
        String slide = null;
        // readAllBytes on the zip stream reads only the current entry.
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            if (e.getName().equals("ppt/slides/slide1.xml"))
                slide = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        List<List<String>> shapes = new ArrayList<>();
        // Each p:sp shape, matched non-greedily; the slide's table lies outside them, so it yields
        // no list here.
        for (Matcher m = Pattern.compile("<p:sp>.*?</p:sp>", Pattern.DOTALL).matcher(slide); m.find(); ) {
            List<String> lines = new ArrayList<>();
            for (String p : texts(m.group(), "a:p"))
                if (!String.join("", texts(p, "a:t")).isEmpty())
                    lines.add(String.join("", texts(p, "a:t")));
            shapes.add(lines);
        }
        assertEquals(List.of(List.of("Customer: Ada Lovelace"),
                List.of("Pen costs 1.50", "Ink costs 4.25", "Paper costs 3.00", "Total items: 3")), shapes, slide);
    }

    /** The HTML report's paragraphs and table rows (cells joined by '|'). */
    @Test
    void htmlTemplateFillsParagraphsAndTableRows() throws Exception {
        ProcessHtml p = BehindTheCheck.driver(ProcessHtml.class);
        // Sets CSS mode 2 on the driver before the report is made.
        p.setCss(2, null, null);
        String html = new String(report(p, "order.html"), StandardCharsets.UTF_8);
        // Cell ends become '|' and paragraph and row ends become newlines. For example,
        // "<td><p>Pen</p></td><td><p>1.50</p></td></tr>" becomes "<td><p>Pen|<p>1.50|</tr>", and
        // then "<td><p>Pen|<p>1.50\n".
        String body = html.substring(html.indexOf("<body")).replaceAll("</p>\\s*</td>\\s*(<td[^>]*>\\s*)?", "|").replaceAll("</p>|\\|?</tr>", "\n");
        assertEquals(List.of("Customer: Ada Lovelace", "Pen|1.50", "Ink|4.25", "Paper|3.00", "Total items: 3"),
                WriterReportTest.lines(body.replaceAll("<[^>]*>|&nbsp;", "")), html);
    }

    /** The style parser's colour, background colour and width reach the HTML builder: a red span, a green cell, a 300px table. */
    @Test
    void htmlTemplateKeepsItsCssStyles() throws Exception {
        // The field tag is escaped as text, as it is written inside an HTML template.
        String template = "<html><body><p><span style=\"color:#ff0000\">&lt;wr:out select=\"/order/customer\"/&gt;</span></p>"
                + "<table style=\"width:300px\"><tr><td style=\"background-color:#00ff00\">x</td></tr></table></body></html>";
        String html = new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessHtml.class),
                new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), new SaxonDataSource(TxtReportTest.resource("order.xml"))), StandardCharsets.UTF_8);
        // Three slices of the output: the styled span with its text, the table style's first
        // declaration, and the cell's background declaration. Colours come out in upper case with
        // a space after the colon.
        assertEquals(List.of("<span style=\"color: #FF0000;\">Ada Lovelace", "width:300px;", "background-color: #00FF00;"),
                List.of(html.replaceAll("(?s).*(<span style=\"[^\"]*\">[^<]*).*", "$1"), html.replaceAll("(?s).*<table style='\\s*([^;]*;).*", "$1"),
                        html.replaceAll("(?s).*<td style='[^']*(background-color:[^;]*;).*", "$1")), html);
    }

    /** A style's last property whose value is one character (HTML font size 7) is kept. */
    @Test
    void htmlTemplateKeepsALastOneCharacterStyleValue() throws Exception {
        // "red" is named and the font size is HTML size 7, with no unit.
        String template = "<html><body><p><span style=\"color:red;font-size:7\">&lt;wr:out select=\"/order/customer\"/&gt;</span></p></body></html>";
        String html = new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessHtml.class),
                new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), new SaxonDataSource(TxtReportTest.resource("order.xml"))), StandardCharsets.UTF_8);
        // Size 7 comes out as 18.0pt and is written before the colour, the reverse of the
        // template's order.
        assertEquals("<span style=\"font-size:18.0pt; color: #FF0000;\">Ada Lovelace", html.replaceAll("(?s).*(<span style=\"[^\"]*\">[^<]*).*", "$1"), html);
    }

    /** A font colour named with capitals ("Red") is read as red. */
    @Test
    void htmlTemplateFontColorNamedWithCapitals() throws Exception {
        String template = "<html><body><p><font color=\"Red\">&lt;wr:out select=\"/order/customer\"/&gt;</font></p></body></html>";
        String html = new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessHtml.class),
                new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), new SaxonDataSource(TxtReportTest.resource("order.xml"))), StandardCharsets.UTF_8);
        assertTrue(html.contains("<span style=\"color: #FF0000;\">Ada Lovelace"), html);
    }

    /** A valueless attribute (nowrap) before a style keeps the style: the cell's background colour. */
    @Test
    void htmlTemplateValuelessAttributeBeforeAStyle() throws Exception {
        // nowrap has no value, so the parser must step past it to reach style.
        String template = "<html><body><table><tr><td nowrap style=\"background-color:#00ff00\">&lt;wr:out select=\"/order/customer\"/&gt;</td></tr></table></body></html>";
        String html = new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessHtml.class),
                new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), new SaxonDataSource(TxtReportTest.resource("order.xml"))), StandardCharsets.UTF_8);
        assertTrue(html.contains("background-color: #00FF00;"), html);
    }

    /** A default text style whose first level has no a:defRPr (no default run size; its fonts left in an a:extLst) gives its report. */
    @Test
    void pptxTemplateWithoutADefaultRunSize() throws Exception {
        // The default run properties of the presentation's text style, as the stock template
        // writes them.
        String defRPr = "<a:defRPr sz=\"1800\" kern=\"1200\"><a:solidFill><a:schemeClr val=\"tx1\"/></a:solidFill><a:latin typeface=\"+mn-lt\"/>"
                + "<a:ea typeface=\"+mn-ea\"/><a:cs typeface=\"+mn-cs\"/></a:defRPr>";
        // Renames just that element to a:extLst, so the fonts stay in place but the level has no
        // a:defRPr and no size.
        byte[] pptx = TableRowLoopTest.report(BehindTheCheck.driver(ProcessPptx.class), TableRowLoopTest.rewritten("order.pptx", "ppt/presentation.xml", defRPr,
                defRPr.replace("a:defRPr sz=\"1800\" kern=\"1200\"", "a:extLst").replace("/a:defRPr", "/a:extLst")));
        String slide = new String(ExcelReportTest.zipEntry(pptx, "ppt/slides/slide1.xml"), StandardCharsets.UTF_8);
        assertTrue(slide.contains("<a:t>Ada Lovelace</a:t>"), slide);
    }

    /** A theme without the optional a:extraClrSchemeLst gives its PPTX report, the theme written with an empty list. */
    @Test
    void pptxTemplateWhoseThemeHasNoExtraColorSchemes() throws Exception {
        // The theme's empty a:extraClrSchemeLst is removed from the template.
        byte[] pptx = TableRowLoopTest.report(BehindTheCheck.driver(ProcessPptx.class), TableRowLoopTest.rewritten("order.pptx", "ppt/theme/theme1.xml",
                "<a:extraClrSchemeLst/>", ""));
        // The written theme has the element again, as an empty list.
        assertTrue(new String(ExcelReportTest.zipEntry(pptx, "ppt/theme/theme1.xml"), StandardCharsets.UTF_8).contains("<a:extraClrSchemeLst/>"));
    }

    /** Bold italic, then italic, then plain text: italic is opened once and closed before the plain text. */
    @Test
    void htmlReportClosesItalicAfterBoldItalic() throws Exception {
        String template = "<html><body><p><b><i>BI</i></b><i>I</i>P</p></body></html>";
        String html = new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessHtml.class),
                new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), new SaxonDataSource(TxtReportTest.resource("order.xml"))), StandardCharsets.UTF_8);
        // The output keeps the template's markup exactly.
        assertTrue(html.contains("<b><i>BI</i></b><i>I</i>P</p>"), html);
    }

    /** Lists without CSS inside bold: the text after each list is still bold. */
    @Test
    void htmlTemplateListsInsideBoldKeepTheBoldAfterThem() throws Exception {
        String template = "<html><body><b><ol><li>one</li></ol><p>mid</p><ul><li>two</li></ul><p>after</p></b></body></html>";
        String html = new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessHtml.class),
                new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)), new SaxonDataSource(TxtReportTest.resource("order.xml"))), StandardCharsets.UTF_8);
        // Both paragraphs after a list are still wrapped in b.
        assertTrue(html.contains("<p><b>mid</b></p>") && html.contains("<p><b>after</b></p>"), html);
    }

    /** Slide parts numbered from 2 (the first slide deleted): the slide is still read and filled. */
    @Test
    void pptxTemplateWhoseSlideNumbersStartAtTwo() throws Exception {
        ByteArrayOutputStream template = new ByteArrayOutputStream();
        // Renames slide1.xml to slide2.xml both in entry names and inside every entry, so
        // relationships and content types point to the renamed part.
        try (ZipInputStream in = new ZipInputStream(TxtReportTest.resource("order.pptx")); ZipOutputStream zip = new ZipOutputStream(template)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(e.getName().replace("slide1.xml", "slide2.xml")));
                // Each entry is decoded as UTF-8 and re-encoded; for the template's XML parts this
                // gives back the same bytes apart from the renaming.
                zip.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("slide1.xml", "slide2.xml").getBytes(StandardCharsets.UTF_8));
            }
        }
        // The template bytes are read after the try block, because closing the ZipOutputStream
        // writes the zip's central directory.
        byte[] pptx = BehindTheCheck.report(BehindTheCheck.driver(ProcessPptx.class), new ByteArrayInputStream(template.toByteArray()),
                new SaxonDataSource(TxtReportTest.resource("order.xml")));
        // The report names its slide slide1.xml again.
        String slide = new String(ExcelReportTest.zipEntry(pptx, "ppt/slides/slide1.xml"), StandardCharsets.UTF_8);
        assertTrue(slide.contains("<a:t>Ada Lovelace</a:t>") && slide.contains("<a:t>Total items: </a:t>"), slide);
    }

    /** A slide table's cell that spans two rows (a:tc rowSpan="2", then vMerge="1" below) keeps its span in PPTX and HTML. */
    @Test
    void pptxTableCellKeepsItsRowSpan() throws Exception {
        // A table cell with a slot for its attributes and one for its text.
        String cell = "<a:tc%s><a:txBody><a:bodyPr/><a:p><a:r><a:t>%s</a:t></a:r></a:p></a:txBody></a:tc>";
        // The start of the template table's header row serves as an anchor: the two new rows are
        // put in front of it.
        String header = "<a:tr h=\"370840\"><a:tc><a:txBody><a:bodyPr/><a:lstStyle/><a:p><a:r><a:rPr lang=\"en-US\" sz=\"1800\" dirty=\"0\"/><a:t>Name</a:t>";
        // Row one: "Customer" spanning two rows, then the customer field. Row two: the merged-over
        // cell, empty and marked vMerge, then "Items".
        String rows = "<a:tr h=\"370840\">" + String.format(cell, " rowSpan=\"2\"", "Customer") + String.format(cell, "", "&lt;wr:out select=\"/order/customer\"/&gt;")
                + "</a:tr><a:tr h=\"370840\">" + String.format(cell, " vMerge=\"1\"", "") + String.format(cell, "", "Items") + "</a:tr>";
        byte[] pptx = TableRowLoopTest.report(BehindTheCheck.driver(ProcessPptx.class), TableRowLoopTest.rewritten("order.pptx", "ppt/slides/slide1.xml", header, rows + header));
        String slide = new String(ExcelReportTest.zipEntry(pptx, "ppt/slides/slide1.xml"), StandardCharsets.UTF_8);
        List<String> cells = new ArrayList<>();
        // The inserted rows come first, so they are the first two a:tr matches.
        for (String tr : texts(slide, "a:tr").subList(0, 2)) {   // each of the first two rows' first two cells: attributes and text
            Matcher m = Pattern.compile("<a:tc( [^>]*)?>(.*?)</a:tc>", Pattern.DOTALL).matcher(tr);
            for (int i = 0; i < 2 && m.find(); i++)
                cells.add((m.group(1) == null ? "" : m.group(1).trim() + " ") + String.join("", texts(m.group(2), "a:t")));
        }
        assertEquals(List.of("rowSpan=\"2\" Customer", "Ada Lovelace", "vMerge=\"1\" ", "Items"), cells, slide);
        String html = new String(TableRowLoopTest.report(BehindTheCheck.driver(ProcessHtml.class),
                TableRowLoopTest.rewritten("order.pptx", "ppt/slides/slide1.xml", header, rows + header)), StandardCharsets.UTF_8);
        // Takes the first td's attributes before its style and the first word inside it; the span
        // comes out as rowspan="2".
        assertEquals("<td rowspan=\"2\" Customer", html.replaceAll("(?s).*?(<td[^>]*?)\\s*style=[^>]*>(?:<[^>]*>|\\s)*(\\w+).*", "$1 $2"), html);
        assertEquals("<td Items", html.replaceAll("(?s).*?</tr><tr>\\s*(<td)[^>]*>(?:<[^>]*>|\\s)*(\\w+).*", "$1 $2"), html);   // the merged-over cell writes nothing
    }

    /** The report has the template's slide master (its background colour, logo and title placeholder), layout and theme (its colours and fonts). */
    @Test
    void pptxReportKeepsTheTemplatesMastersLayoutsAndTheme() throws Exception {
        // ISO-8859-1 turns each byte into one char, so binary parts such as the PNG can be
        // searched too.
        Map<String, String> parts = new HashMap<>();
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report(BehindTheCheck.driver(ProcessPptx.class), "order-master.pptx")));
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            parts.put(e.getName(), new String(zip.readAllBytes(), StandardCharsets.ISO_8859_1));
        List<String> missing = new ArrayList<>();
        // Pairs of a part name and text that the part must contain. Failures are gathered so that
        // one assertion lists them all, and an absent part counts as missing.
        for (String[] want : new String[][]{{"ppt/slideMasters/slideMaster1.xml", "<p:bg><p:bgPr><a:solidFill><a:srgbClr val=\"336699\"/>"},
                {"ppt/slideMasters/slideMaster1.xml", "<a:blip r:embed=\"rId3\"/>"}, {"ppt/slideMasters/slideMaster1.xml", "<p:nvPr><p:ph type=\"title\"/></p:nvPr>"},
                {"ppt/slideMasters/_rels/slideMaster1.xml.rels", "Id=\"rId3\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/image\" Target=\"../media/image1.png\""},
                {"ppt/media/image1.png", "PNG"}, {"[Content_Types].xml", "Extension=\"png\""},
                {"ppt/slideLayouts/slideLayout1.xml", "<p:cSld name=\"Title Only\">"}, {"ppt/theme/theme1.xml", "<a:clrScheme name=\"Harbour\">"},
                {"ppt/theme/theme1.xml", "<a:accent1><a:srgbClr val=\"FF6600\"/>"}, {"ppt/theme/theme1.xml", "<a:majorFont><a:latin typeface=\"Georgia\"/>"}})
            if (!parts.getOrDefault(want[0], "").contains(want[1]))
                missing.add(want[0] + " " + want[1]);
        assertEquals(List.of(), missing, parts.get("ppt/slideMasters/slideMaster1.xml"));
    }

    /** A slide's title placeholder without an a:xfrm of its own takes its master's placeholder's position, its master's title style
     *  (not the body style: 32pt, Verdana, black) and its layout placeholder's alignment. */
    @Test
    void pptxSlidePlaceholderTakesItsMastersPositionAndTitleStyle() throws Exception {
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(report(BehindTheCheck.driver(ProcessPptx.class), "order-master.pptx")));
        String slide = "";
        for (ZipEntry e; (e = zip.getNextEntry()) != null; )
            if (e.getName().equals("ppt/slides/slide1.xml"))
                slide = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        // Finds the last a:xfrm followed, before the next p:sp begins, by "Order of" and then "Ada
        // Lovelace", which is the title shape's position as taken from the master.
        assertEquals("<a:off x=\"457200\" y=\"274955\"/><a:ext cx=\"8229600\" cy=\"1143000\"/>",
                slide.replaceAll("(?s).*<a:xfrm>(.*?)</a:xfrm>(?:(?!<p:sp>).)*Order of (?:(?!</p:sp>).)*Ada Lovelace.*", "$1"), slide);
        // The alignment and run properties of the paragraph holding "Order of". sz 4400 means
        // 44pt, since sizes are in hundredths of a point. The colour and the Georgia font come
        // from the master's title style.
        assertEquals("<a:pPr algn=\"ctr\"> <a:rPr sz=\"4400\"><a:solidFill><a:srgbClr val=\"123456\"/></a:solidFill><a:latin typeface=\"Georgia\"/>",
                slide.replaceAll("(?s).*(<a:pPr[^>]*>)(?:(?!</a:p>).)*?(<a:rPr[^>]*><a:solidFill>.*?</a:solidFill><a:latin[^>]*>)<a:cs[^>]*></a:rPr><a:t>Order of .*", "$1 $2"), slide);
    }

    /** A master title style whose bold is written as the schema's word true: the placeholder's run is bold. */
    @Test
    void pptxMasterTitleStyleWithBoldTrue() throws Exception {
        // Adds b="true" to the master title level's default run properties.
        byte[] pptx = TableRowLoopTest.report(BehindTheCheck.driver(ProcessPptx.class), TableRowLoopTest.rewritten("order-master.pptx",
                "ppt/slideMasters/slideMaster1.xml", "<a:defRPr sz=\"4400\" kern=\"1200\">", "<a:defRPr sz=\"4400\" b=\"true\" kern=\"1200\">"));
        String slide = new String(ExcelReportTest.zipEntry(pptx, "ppt/slides/slide1.xml"), StandardCharsets.UTF_8);
        // The word comes out as b="1" on the run that holds "Order of".
        assertTrue(slide.matches("(?s).*<a:rPr sz=\"4400\" b=\"1\">(?:(?!</a:r>).)*Order of .*"), slide);
    }

    /** A PDF of the template whose master holds its logo before the placeholders: the slide's text, and the logo drawn. */
    @Test
    void pptxTemplateWithAMasterLogoGivesAPdf() throws Exception {
        PdfReader pdf = new PdfReader(report(BehindTheCheck.driver(ProcessPdf.class), "order-master.pptx"));
        // The title comes before the body text on the page.
        assertEquals(List.of("Order of Ada Lovelace", "Customer: Ada Lovelace"),
                WriterReportTest.lines(PdfTextExtractor.getTextFromPage(pdf, 1)).subList(0, 2));
        // A non-empty XObject dictionary on page 1 means an image or form was drawn there.
        assertTrue(pdf.getPageN(1).getAsDict(PdfName.RESOURCES).getAsDict(PdfName.XOBJECT).size() > 0);
    }

    /** An HTML report of a PowerPoint template: its text boxes' text. */
    @Test
    void pptxTemplateGivesAnHtmlReport() throws Exception {
        String html = new String(report(BehindTheCheck.driver(ProcessHtml.class), "order.pptx"), StandardCharsets.UTF_8);
        // Only the first five lines, those of the text boxes, are compared.
        assertEquals(List.of("Customer: Ada Lovelace", "Pen costs 1.50", "Ink costs 4.25", "Paper costs 3.00", "Total items: 3"),
                WriterReportTest.lines(html.substring(html.indexOf("<body")).replaceAll("<[^>]*>|&nbsp;", "")).subList(0, 5), html);
    }

    /** A comment closed by three dashes ("--->") ends there: the template after it is filled and kept. */
    @Test
    void htmlTemplateCommentClosedByThreeDashes() throws Exception {
        String template = "<html><body><!-- note ---><p>Customer: &lt;wr:out select=\"/order/customer\"/&gt;</p></body></html>";
        // The HTML template is reported through the TXT driver, and the text is trimmed before
        // comparing.
        byte[] txt = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(template.getBytes(StandardCharsets.UTF_8)),
                new SaxonDataSource(TxtReportTest.resource("order.xml")));
        assertEquals("Customer: Ada Lovelace", new String(txt, StandardCharsets.UTF_8).trim());
    }

    /** Two runs of one paragraph with their own sizes (18pt, then 36pt) keep each its size. */
    @Test
    void pptxRunsKeepTheirOwnFontSizes() throws Exception {
        // Adds a run "Big" ahead of "Customer: ". "Big" keeps the template run's properties, and
        // "Customer: " moves into a new run of size 3600.
        byte[] pptx = TableRowLoopTest.report(BehindTheCheck.driver(ProcessPptx.class), TableRowLoopTest.rewritten("order.pptx", "ppt/slides/slide1.xml",
                "<a:t>Customer: ", "<a:t>Big</a:t></a:r><a:r><a:rPr lang=\"en-US\" sz=\"3600\" dirty=\"0\"/><a:t>Customer: "));
        String slide = new String(ExcelReportTest.zipEntry(pptx, "ppt/slides/slide1.xml"), StandardCharsets.UTF_8);
        // The first two sized runs, with their text: "Big" at 1800, then "Customer: " at 3600.
        assertEquals("1800 Big 3600 Customer: ", slide.replaceAll("(?s).*?<a:rPr sz=\"(\\d+)\">.*?<a:t>(Big)</a:t>.*?<a:rPr sz=\"(\\d+)\">.*?<a:t>(Customer: ).*", "$1 $2 $3 $4"), slide);
    }

    /** A slide table whose a:tblPr flags are written as words (firstRow="true", an xsd:boolean as 1 is) gives its report. */
    @Test
    void pptxTableWithWordFlagsGivesAReport() throws Exception {
        // The stock flags, written as 1, are swapped for true and false.
        byte[] pptx = TableRowLoopTest.report(BehindTheCheck.driver(ProcessPptx.class), TableRowLoopTest.rewritten("order.pptx", "ppt/slides/slide1.xml",
                "<a:tblPr firstRow=\"1\" bandRow=\"1\"/>", "<a:tblPr firstRow=\"true\" bandRow=\"false\"/>"));
        String slide = new String(ExcelReportTest.zipEntry(pptx, "ppt/slides/slide1.xml"), StandardCharsets.UTF_8);
        assertTrue(slide.contains("<a:t>Ada Lovelace</a:t>"), slide);
    }

    /** A shape whose extension holds VML (v:shape, which the reader skips) leaves the slide's later shapes read as before. */
    @Test
    void pptxShapeWithVmlInItsExtensionGivesAReport() throws Exception {
        // Ends the first shape's text body with a p:extLst holding a VML shape, just before the
        // next p:sp starts.
        byte[] pptx = TableRowLoopTest.report(BehindTheCheck.driver(ProcessPptx.class), TableRowLoopTest.rewritten("order.pptx", "ppt/slides/slide1.xml",
                "</p:txBody></p:sp><p:sp>", "</p:txBody><p:extLst><p:ext uri=\"{E0000000-0000-0000-0000-000000000001}\">"
                + "<v:shape xmlns:v=\"urn:schemas-microsoft-com:vml\"><v:fill color=\"red\"/></v:shape></p:ext></p:extLst></p:sp><p:sp>"));
        String slide = new String(ExcelReportTest.zipEntry(pptx, "ppt/slides/slide1.xml"), StandardCharsets.UTF_8);
        // Text from the first shape and from a later one are both still there.
        assertTrue(slide.contains("<a:t>Ada Lovelace</a:t>") && slide.contains("<a:t>Total items: </a:t>"), slide);
    }
}
