package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.tags.TagException;

/** The path every report takes: template tags filled from XML data, written as TXT. */
class TxtReportTest {

    static InputStream resource(String name) {
        // getResourceAsStream returns null for a missing name, so a mistyped template or data file
        // fails inside the report call and not here.
        return TxtReportTest.class.getResourceAsStream("/behind/" + name);
    }

    /** The report's non-blank lines, trimmed. */
    static List<String> txt(String template) throws Exception {
        // A new TXT driver and a new data stream are created on every call, so tests share no
        // driver state or consumed stream.
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), resource(template), new SaxonDataSource(resource("order.xml")));
        return Arrays.stream(new String(out, StandardCharsets.UTF_8).split("\r?\n")).map(String::trim)
                .filter(s -> !s.isEmpty()).collect(Collectors.toList());
    }

    /**
     * The expected lines for the order data: the customer, the three items with their prices, the
     * if result and the item count.
     */
    static final List<String> ORDER = List.of("Customer: Ada Lovelace", "Item: Pen costs 1.50", "Item: Ink costs 4.25",
            "Item: Paper costs 3.00", "Many items", "Total items: 3");

    @Test
    void rtfTemplateFillsOutForEachAndIf() throws Exception {
        assertEquals(ORDER, txt("order.rtf"));
    }

    /** A slide's text and table are placed from the slide's edge: no column is dropped as a page margin. */
    @Test
    void pptxTemplateKeepsWholeLines() throws Exception {
        // Only the first six lines are compared, and runs of spaces are collapsed, so the test
        // checks that each line is complete, not the slide's spacing.
        assertEquals(List.of("Customer: Ada Lovelace", "Pen costs 1.50", "Ink costs 4.25", "Paper costs 3.00", "Total items: 3", "Name Price"),
                txt("order.pptx").subList(0, 6).stream().map(s -> s.replaceAll(" +", " ")).collect(Collectors.toList()));
    }

    /** A macro select that ends in a variable (the tokenizer's look-ahead at the end of the text). */
    @Test
    void macroSelectEndingInAVariable() throws Exception {
        // In "=${s.last}" the variable is the last thing in the select, and s.last is true only on
        // the third pass, so " last" follows only Paper.
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard <wr:forEach select=\"/order/item\" var=\"it\" varStatus=\"s\">"
                + "<wr:out select=\"$\\{it\\}/name\"/><wr:if select=\"=$\\{s.last\\}\"> last</wr:if>\\par\\pard </wr:forEach>\\par}";
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)),
                new SaxonDataSource(resource("order.xml")));
        assertEquals(List.of("Pen", "Ink", "Paper last"), Arrays.stream(new String(out, StandardCharsets.UTF_8).split("\r?\n"))
                .map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList()));
    }

    /** A relative select on the descendant axis (".//") inside a loop. */
    @Test
    void relativeDescendantSelectInALoop() throws Exception {
        // .//name is read relative to the loop's /order node; as the expected text shows, only the
        // first name in document order, Pen, is written.
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard <wr:forEach select=\"/order\" var=\"o\">"
                + "First: <wr:out select=\".//name\"/>\\par\\pard </wr:forEach>\\par}";
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)),
                new SaxonDataSource(resource("order.xml")));
        assertEquals("First: Pen", new String(out, StandardCharsets.UTF_8).trim());
    }

    /** A loop variable's field named as its own leaf element gives its value; a child of the row's name stays the child. */
    @Test
    void fieldNamedAsTheRowElement() throws Exception {
        // Under /r/c, ${c.c} finds a child c and gives "inner", not the sibling n. Under /r/n the
        // node has no child n, so ${n.n} gives the node's own text, "Pen". The A inside c is never
        // selected, because only direct children of r are looped.
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard <wr:forEach select=\"/r/c\" var=\"c\">[<wr:out select=\"$\\{c.c\\}\"/>]\\par\\pard </wr:forEach>"
                + "<wr:forEach select=\"/r/n\" var=\"n\">[<wr:out select=\"$\\{n.n\\}\"/>]\\par\\pard </wr:forEach>\\par}";
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)),
                new SaxonDataSource(new ByteArrayInputStream("<r><c><n>A</n><c>inner</c></c><n>Pen</n></r>".getBytes(StandardCharsets.UTF_8))));
        assertEquals(List.of("[inner]", "[Pen]"), Arrays.stream(new String(out, StandardCharsets.UTF_8).split("\r?\n"))
                .map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList()));
    }

    /** A windows-1252 RTF's 0x80-0x9F characters after a group (the font table, a bold run), in its own code page. */
    @Test
    void windows1252CharactersAfterAGroup() throws Exception {
        // Each \'hh byte comes after a closed group (the font table, then the bold group) and must
        // still be read in the declared code page 1252. The output is read back as windows-1252,
        // so the TXT report keeps the template's code page.
        String rtf = "{\\rtf1\\ansi\\ansicpg1252\\deff0{\\fonttbl{\\f0 Arial;}}\\pard \\'80 <wr:out select=\"/order/customer\"/>"
                + " {\\b \\'84\\'8a}\\'85\\'99\\'9f\\par}";
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)),
                new SaxonDataSource(resource("order.xml")));
        assertEquals("\u20ac Ada Lovelace \u201e\u0160\u2026\u2122\u0178", new String(out, "windows-1252").trim());
    }

    /** An ignored \\* group holding escaped braces is skipped whole, and a \\u escape below 256 is a character, not a code page byte. */
    @Test
    void rtfEscapedBracesInASkippedGroupAndAUnicodeEscape() throws Exception {
        String rtf = "{\\rtf1\\ansi\\ansicpg850\\deff0{\\fonttbl{\\f0 Arial;}}\\pard {\\*\\comment a\\}b}Caf\\u233?\\par}";
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)),
                new SaxonDataSource(resource("order.xml")));
        assertEquals("Caf\u00e9", new String(out, "Cp850").trim());
    }

    /** A \\u escape with no fallback character at a group's end: the brace still closes the hidden group. */
    @Test
    void unicodeEscapeWithoutFallbackBeforeAGroupEnd() throws Exception {
        assertEquals(List.of("A shown, Ada Lovelace"), txtOf("A{\\v hid\\u8364} shown, <wr:out select=\"/order/customer\"/>"));
    }

    /** A style sheet as Word writes it: a style based on Normal by its number (\\sbasedon0). */
    @Test
    void rtfStyleBasedOnAnotherByNumber() throws Exception {
        // Style 1 refers to style 0 by number through \sbasedon0; the template must load and give
        // both paragraphs' text.
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}{\\stylesheet{\\ql\\fs24\\snext0 Normal;}{\\s1\\ql\\b\\fs32\\sbasedon0\\snext0 heading 1;}}"
                + "\\pard\\s1 Title\\par\\pard Name: <wr:out select=\"/order/customer\"/>\\par}";
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)),
                new SaxonDataSource(resource("order.xml")));
        assertEquals(List.of("Title", "Name: Ada Lovelace"), Arrays.stream(new String(out, StandardCharsets.UTF_8).split("\r?\n"))
                .map(String::trim).filter(l -> !l.isEmpty()).collect(Collectors.toList()));
    }

    /** An out tag's type TEXT keeps plain text as it is. */
    @Test
    void outTypeTextKeepsPlainText() throws Exception {
        assertEquals(List.of("Name: Ada Lovelace"), txtOf("Name: <wr:out select=\"/order/customer\" type=\"TEXT\"/>"));
    }

    /** A format whose zero section is empty shows nothing for zero; the text section keeps its place. */
    @Test
    void outFormatWithAnEmptyZeroSection() throws Exception {
        // Sections are separated by ~. The third section, for zero, is empty, so count - 3 = 0
        // writes nothing between the brackets, while 3 uses the first section and gives "3".
        assertEquals(List.of("[] [3]"), txtOf("[<wr:out select=\"count(/order/item) - 3\" type=\"NUMBER\" format=\"0~-0~~@\"/>]"
                + " [<wr:out select=\"count(/order/item)\" type=\"NUMBER\" format=\"0~-0~~@\"/>]"));
    }

    /** A "$" in a format, in a report whose locale has no country, stays the format's own sign. */
    @Test
    void outCurrencyFormatInALocaleWithoutCountry() throws Exception {
        ProcessTxt p = BehindTheCheck.driver(ProcessTxt.class);
        // The locale "en" has no country, so there is no local currency to put in place of "$";
        // count 3 with "$0.00" gives "$3.00".
        p.setLocale(new Locale("en"));
        String rtf = "{\\rtf1\\ansi\\pard <wr:out select=\"count(/order/item)\" type=\"NUMBER\" format=\"$0.00\"/>\\par}";
        byte[] out = BehindTheCheck.report(p, new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)), new SaxonDataSource(resource("order.xml")));
        assertEquals("$3.00", new String(out, StandardCharsets.UTF_8).trim());
    }

    /** An xs:dateTime with a Z or an hh:mm offset is read with its offset. */
    @Test
    void dateTimeWithAZoneOffset() throws Exception {
        // Each value is written with the offset it was given, Z and +02:00, and not moved to a
        // different zone.
        assertEquals(List.of("2024-05-06T07:08:09Z 2024-05-06T07:08:09+02:00"), txtOf("<wr:out select=\"xs:dateTime('2024-05-06T07:08:09Z')\"/>"
                + " <wr:out select=\"xs:dateTime('2024-05-06T07:08:09+02:00')\"/>"));
    }

    /** The report's non-blank lines for an RTF template of one paragraph holding body. */
    static List<String> txtOf(String body) throws Exception {
        // Same RTF header as the other inline templates; the body goes into a single paragraph.
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard " + body + "\\par}";
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)),
                new SaxonDataSource(resource("order.xml")));
        return Arrays.stream(new String(out, StandardCharsets.UTF_8).split("\r?\n")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    @Test
    void unknownTagAndUnmatchedEndTagAreTagErrors() {
        // An unknown tag name and an end tag with no matching start both fail at load time with a
        // TagException whose message includes the offending tag text.
        for (String body : new String[] {"<wr:frobnicate select=\"/order\"/>", "</wr:forEach>"}) {
            String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard " + body + "\\par}";
            TagException e = assertThrows(TagException.class, () -> BehindTheCheck.load(BehindTheCheck.driver(ProcessTxt.class),
                    new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII))));
            assertTrue(e.getMessage().contains(body), e.getMessage());
        }
    }

    /** A table of contents as Word saves it: a w:sdt holding a TOC field from its first entry's paragraph to its last one's. */
    @Test
    void docxTableOfContentsOverSeveralParagraphs() throws Exception {
        // Runs of whitespace collapse, so tab leaders and page-number spacing do not matter: the
        // contents heading, three entries each followed by "1", then the body with its headings.
        assertEquals(List.of("Contents", "Order 1", "Items 1", "Total 1", "Order", "Customer: Ada Lovelace", "Items", "Pen Ink Paper",
                "Total", "Total items: 3"), txt("order-toc.docx").stream().map(s -> s.replaceAll("\\s+", " ")).collect(Collectors.toList()));
    }

    /** An index whose words differ only in case ("Fruit", "fruit") gathers every entry under one word. */
    @Test
    void indexJoinsWordsDifferingInCase() throws Exception {
        // A complete XE field (begin, instruction, end) with %s for the entry; "Main:Sub" makes a
        // main word with a subentry.
        String xe = "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText> XE \"%s\" </w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(resource("order.docx")); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                // Every part is rewritten, but only the document part holds the anchor text, so
                // replace changes nothing elsewhere. Before the "Total items" paragraph it adds
                // one paragraph with two XE entries whose main words differ only in case, then an
                // INDEX field whose stored result is "x".
                zip.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("<w:p><w:r><w:t xml:space=\"preserve\">Total items: ",
                        "<w:p>" + String.format(xe, "Fruit:Apple") + String.format(xe, "fruit:Pear") + "</w:p><w:p><w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>"
                        + "<w:r><w:instrText> INDEX </w:instrText></w:r><w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>x</w:t></w:r><w:r><w:fldChar w:fldCharType=\"end\"/></w:r></w:p><w:p><w:r><w:t xml:space=\"preserve\">Total items: ").getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] txt = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(out.toByteArray()), new SaxonDataSource(resource("order.xml")));
        // Both subentries appear under a single "Fruit" heading, each with page 1; two headings
        // that differ only in case would break this text.
        assertTrue(new String(txt, StandardCharsets.UTF_8).replaceAll("\\s+", " ").contains("Fruit Apple, 1 Pear, 1"), new String(txt, StandardCharsets.UTF_8));
    }

    /** A colour table entry as Word writes it, with theme words (\ctextone, \ctint, \cshade) before its components: the template is read. */
    @Test
    void rtfColourTableWithThemeWords() throws Exception {
        // \ctextone, \ctint255 and \cshade255 come before the red, green and blue values of entry
        // 1. The preemptive 30-second limit makes the test fail if reading the template does not
        // finish.
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}{\\colortbl;\\ctextone\\ctint255\\cshade255\\red0\\green0\\blue255;}"
                + "\\pard {\\cf1 Name:} <wr:out select=\"/order/customer\"/>\\par}";
        byte[] out = assertTimeoutPreemptively(Duration.ofSeconds(30), () -> BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class),
                new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)), new SaxonDataSource(resource("order.xml"))));
        assertEquals("Name: Ada Lovelace", new String(out, StandardCharsets.UTF_8).trim());
    }

    /** A paragraph dropped from the TOC (its runs' character styles link to different headings, or none) gives none of its text to the next heading's entry. */
    @Test
    void tocEntryTakesNoTextOfADroppedParagraph() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(resource("order-toc.docx")); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                // Adds a character style H1Char linked to Heading1 and an unlinked style Em, then
                // starts the customer paragraph with a "Note " run in H1Char followed by its own
                // text in Em; the two runs point to different headings, so the paragraph is
                // dropped from the contents.
                zip.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("</w:styles>", "<w:style w:type=\"character\" w:styleId=\"H1Char\">"
                        + "<w:name w:val=\"H1 Char\"/><w:link w:val=\"Heading1\"/></w:style><w:style w:type=\"character\" w:styleId=\"Em\"><w:name w:val=\"Em\"/></w:style></w:styles>")
                        .replace("<w:p><w:r><w:t xml:space=\"preserve\">Customer: ", "<w:p><w:r><w:rPr><w:rStyle w:val=\"H1Char\"/></w:rPr><w:t xml:space=\"preserve\">Note </w:t></w:r>"
                                + "<w:r><w:rPr><w:rStyle w:val=\"Em\"/></w:rPr><w:t xml:space=\"preserve\">Customer: ").getBytes(StandardCharsets.UTF_8));
            }
        }
        byte[] txt = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(out.toByteArray()), new SaxonDataSource(resource("order.xml")));
        // The first four lines are the contents heading and the original three entries; "Note"
        // never becomes an entry and adds nothing to the Order entry.
        assertEquals(List.of("Contents", "Order 1", "Items 1", "Total 1"), Arrays.stream(new String(txt, StandardCharsets.UTF_8).split("\r?\n"))
                .map(s -> s.trim().replaceAll("\\s+", " ")).filter(s -> !s.isEmpty()).limit(4).collect(Collectors.toList()));
    }

    /** Excel number formats on out: '.' is the decimal point whatever the locale, a negative fraction keeps its own fraction, and a date keeps quoted text. */
    @Test
    void outFormatDecimalsFractionAndQuotedDateText() throws Exception {
        // Item 2 costs 4.25. 4250 in de-DE with "0.00" gives "4250,00"; -4.25 with "# ?/4" gives
        // "-4 1/4", keeping the sign on the whole part; 42500 as a date gives "10 of 5 2016", with
        // the quoted "of" kept as literal text.
        assertEquals(List.of("[4250,00] [-4 1/4] [10 of 5 2016]"), txtOf("[<wr:out select=\"/order/item[2]/price * 1000\" type=\"NUMBER\" format=\"locale:de-DE;format:0.00\"/>]"
                + " [<wr:out select=\"/order/item[2]/price * -1\" type=\"NUMBER\" format=\"# ?/4\"/>]"
                + " [<wr:out select=\"/order/item[2]/price * 10000\" type=\"NUMBER\" format='d \"of\" m yyyy'/>]"));
    }

    /** Excel time and weekday formats on out: a serial just below a whole second shows that second, dddd is the weekday's name, and [h] stays an hour field. */
    @Test
    void outFormatTimeSecondsAndWeekdayName() throws Exception {
        // price * 0 adds nothing, so each value is the serial 45000, plus 14.5 hours as a fraction
        // of a day in the first and third. As the expected text shows, each ^ in the format comes
        // out as a colon, the time rounds to 14:30:00, 45000 is a Wednesday, and [h] gives 14.
        assertEquals(List.of("[14:30:00] [Wednesday] [14:30]"), txtOf("[<wr:out select=\"/order/item[2]/price * 0 + 45000 + 14.5 div 24\" type=\"NUMBER\" format=\"h^mm^ss\"/>]"
                + " [<wr:out select=\"/order/item[2]/price * 0 + 45000\" type=\"NUMBER\" format=\"locale:en-US;format:dddd\"/>]"
                + " [<wr:out select=\"/order/item[2]/price * 0 + 45000 + 14.5 div 24\" type=\"NUMBER\" format=\"[h]^mm\"/>]"));
    }

    /** A field result that Word split over runs (here one of them bold) is written once: PRINTDATE and PAGE. */
    @Test
    void fieldResultSplitOverRunsIsWrittenOnce() throws Exception {
        // A complete field whose stored result is split over two runs, the second bold: %s is the
        // instruction, then the two result pieces.
        String fld = "<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r><w:r><w:instrText xml:space=\"preserve\"> %s </w:instrText></w:r>"
                + "<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r><w:r><w:t>%s</w:t></w:r><w:r><w:rPr><w:b/></w:rPr><w:t>%s</w:t></w:r>"
                + "<w:r><w:fldChar w:fldCharType=\"end\"/></w:r>";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(resource("order.docx")); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                zip.putNextEntry(new ZipEntry(e.getName()));
                zip.write(new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("<w:p><w:r><w:t xml:space=\"preserve\">Total items: ",
                        "<w:p><w:r><w:t xml:space=\"preserve\">Printed </w:t></w:r>" + String.format(fld, "PRINTDATE \\@ \"yyyy\"", "20", "19")
                        + "<w:r><w:t xml:space=\"preserve\"> page </w:t></w:r>" + String.format(fld, "PAGE", "1", "0")
                        + "</w:p><w:p><w:r><w:t xml:space=\"preserve\">Total items: ").getBytes(StandardCharsets.UTF_8));
            }
        }
        // PRINTDATE is given "20" and "19" as its stored result and PAGE "1" and "0", so a result
        // copied from both runs, or written twice, does not match.
        byte[] txt = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), new ByteArrayInputStream(out.toByteArray()), new SaxonDataSource(resource("order.xml")));
        // The PRINTDATE result must be the current year and PAGE must be 1, each written once,
        // with the line ending in CRLF.
        assertTrue(new String(txt, StandardCharsets.UTF_8).contains("Printed " + java.time.Year.now() + " page 1\r\n"), new String(txt, StandardCharsets.UTF_8));
    }

    /** An out format's "E-" exponent shows a sign only when the exponent is negative. */
    @Test
    void outFormatScientificWithMinusOnlyExponent() throws Exception {
        // 42500 gives 4.25E04 with no plus sign, and 0.000425 gives 4.25E-04: the "E-" form writes
        // a sign only for a negative exponent.
        assertEquals(List.of("[4.25E04] [4.25E-04]"), txtOf("[<wr:out select=\"/order/item[2]/price * 10000\" type=\"NUMBER\" format=\"0.00E-00\"/>]"
                + " [<wr:out select=\"/order/item[2]/price div 10000\" type=\"NUMBER\" format=\"0.00E-00\"/>]"));
    }
}
