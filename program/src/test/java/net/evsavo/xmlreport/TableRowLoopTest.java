/*
 * Runs templates whose forEach has been edited in place through the TXT or PPTX driver against
 * order.xml, and checks how the loop repeats table rows. rewritten copies a template package entry
 * by entry and changes one text in a single named part. report binds a driver, that rewritten
 * stream and the order data through BehindTheCheck.report. Each test then reads the output back,
 * as TXT lines or as the slide's table cells, and compares rows.
 */
package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import net.evsavo.datasource.xml.SaxonDataSource;

/** A forEach that repeats a table row, in the two forms the engine expands inside one table. */
class TableRowLoopTest {

    /** A template package with one text replaced in one of its parts. */
    static InputStream rewritten(String template, String part, String from, String to) throws Exception {
        // The whole package is rebuilt in memory; the try block closes the ZipOutputStream before
        // toByteArray below, because closing writes the zip's central directory and without it the
        // bytes are not a readable package.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(TxtReportTest.resource(template)); ZipOutputStream zip = new ZipOutputStream(out)) {
            // getNextEntry returns null after the last entry; readAllBytes reads only the current
            // entry, so each part is copied whole and in its original order.
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                // Only an exact name match is edited, and String.replace is literal: if from is
                // absent the part is copied unchanged, and the test fails later on its assertion
                // rather than here.
                if (e.getName().equals(part))
                    bytes = new String(bytes, StandardCharsets.UTF_8).replace(from, to).getBytes(StandardCharsets.UTF_8);
                // A fresh ZipEntry carries over only the name, so every part is written with the
                // stream's default compression.
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(bytes);
            }
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    static byte[] report(ProcessReport p, InputStream template) throws Exception {
        return BehindTheCheck.report(p, template, new SaxonDataSource(TxtReportTest.resource("order.xml")));
    }

    /** order="row" on a forEach that starts in the row's first cell and ends in its last: the table grid gives a row an item. */
    @Test
    void rowOrderForEachInOneRowRepeatsTheRow() throws Exception {
        // The forEach tag is plain text inside document.xml, so its closing bracket appears there
        // as &gt;; the replace adds order="row" just before it.
        String txt = new String(report(BehindTheCheck.driver(ProcessTxt.class), rewritten("order.docx", "word/document.xml",
                "var=\"it\"&gt;", "var=\"it\" order=\"row\"&gt;")), StandardCharsets.UTF_8);
        // TXT table cells are padded with spaces, so runs of whitespace collapse to one space and
        // blank lines are dropped; the comparison then tests cell text and row order, not column
        // widths.
        List<String> lines = Arrays.stream(txt.split("\r?\n")).map(s -> s.replaceAll("\\s+", " ").trim()).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        assertEquals(List.of("Customer: Ada Lovelace", "Item Price", "Pen 1.50", "Ink 4.25", "Paper 3.00", "Many items", "Total items: 3"), lines, txt);
    }

    /** PowerPoint: the end tag alone in the table's last row; each pass fills that row and the one left after the last is dropped. */
    @Test
    void endTagInTheLastRowLeavesNoEmptyRow() throws Exception {
        // The end tag is cut from the last cell of the item row and put into a new row of two
        // cells, the first holding only the end tag and the second an empty paragraph.
        byte[] pptx = report(BehindTheCheck.driver(ProcessPptx.class), rewritten("order.pptx", "ppt/slides/slide1.xml",
                "&lt;/wr:forEach&gt;</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc></a:tr>",
                "</a:t></a:r></a:p></a:txBody><a:tcPr/></a:tc></a:tr><a:tr h=\"370840\"><a:tc><a:txBody><a:bodyPr/><a:p><a:r>"
                        + "<a:t>&lt;/wr:forEach&gt;</a:t></a:r></a:p></a:txBody></a:tc><a:tc><a:txBody><a:bodyPr/><a:p/></a:txBody></a:tc></a:tr>"));
        // The filled slide is read back out of the generated package, and its table rows are
        // compared instead of rendered text.
        String slide = new String(ExcelReportTest.zipEntry(pptx, "ppt/slides/slide1.xml"), StandardCharsets.UTF_8);
        List<String> rows = new ArrayList<>();
        // Each row becomes its cells joined by "|", and each cell is the concatenation of all its
        // a:t runs, so a cell's text split over runs still compares as one string.
        for (String tbl : SlideAndHtmlTemplateTest.texts(slide, "a:tbl"))
            for (String tr : SlideAndHtmlTemplateTest.texts(tbl, "a:tr"))
                rows.add(String.join("|", SlideAndHtmlTemplateTest.texts(tr, "a:tc").stream()
                        .map(tc -> String.join("", SlideAndHtmlTemplateTest.texts(tc, "a:t"))).collect(Collectors.toList())));
        // A header and exactly three item rows, with nothing after Paper: the extra row left by
        // the pass after the last item is gone.
        assertEquals(List.of("Name|Price", "Pen|1.50", "Ink|4.25", "Paper|3.00"), rows, slide);
    }
}
