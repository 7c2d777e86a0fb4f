package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import net.evsavo.datasource.json.JsonDataSource;
import net.evsavo.datasource.xml.SaxonDataSource;
import net.evsavo.document.Document;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.ElementPara;
import net.evsavo.tags.TagException;

/** The tags besides out/forEach/if: set, query, else, switch/case, import, link, bookmark, html, drillDown. */
class TemplateTagsTest {

    static final String DATA = "<order><customer>Ada Lovelace</customer><part>part.rtf</part><url>http://example.com/o/7</url>"
            + "<note>&lt;b&gt;Bold&lt;/b&gt; note</note><item><name>Pen</name><price>1.50</price></item>"
            + "<item><name>Ink</name><price>4.25</price></item></order>";

    static InputStream bytes(String s) {
        return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
    }

    /** An RTF template of the given paragraphs. */
    static InputStream rtf(String... paras) {
        return bytes("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}" + Arrays.stream(paras).map(p -> "\\pard " + p + "\\par\n")
                .collect(Collectors.joining()) + "}");
    }

    static String run(ProcessReport p, InputStream template) throws Exception {
        return new String(BehindTheCheck.report(p, template, new SaxonDataSource(bytes(DATA))), StandardCharsets.UTF_8);
    }

    /** The TXT report's non-blank lines, trimmed. */
    static List<String> txt(ProcessTxt p, InputStream template) throws Exception {
        return Arrays.stream(run(p, template).split("\r?\n")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    @Test
    void valueTagsSetQueryIfElse() throws Exception {
        assertEquals(List.of("Set: Ada Lovelace", "Query: Ink", "Few items", "More than one"), txt(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "<wr:set var=\"c\" select=\"/order/customer\"/>Set: <wr:out select=\"$\\{c\\}\"/>",
                "<wr:query var=\"q\" select=\"/order/item[price &gt; 2]\"/>Query: <wr:out select=\"$\\{q\\}/name\"/>",
                "<wr:if select=\"count(/order/item) &gt; 5\">Many<wr:else/>Few</wr:if> items",
                "<wr:if select=\"count(/order/item) &gt; 1\">", "More than one", "<wr:else/>", "At most one", "</wr:if>")));
    }

    @Test
    void forEachSortAscendingDescendingAndOrderBy() throws Exception {
        assertEquals(List.of("A: Ink Pen", "D: Pen Ink", "O: Ink Pen"), txt(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "A:<wr:forEach select=\"/order/item\" var=\"i\" sort=\"name\"> <wr:out select=\"$\\{i\\}/name\"/></wr:forEach>",
                "D:<wr:forEach select=\"/order/item\" var=\"i\" sort=\"name descending\"> <wr:out select=\"$\\{i\\}/name\"/></wr:forEach>",
                "O:<wr:forEach select=\"/order/item order by name\" var=\"i\"> <wr:out select=\"$\\{i\\}/name\"/></wr:forEach>")));
    }

    /** order by a path that one item lacks, order by "." in a default namespace, comma lists read part by part. */
    @Test
    void forEachOrderByAPathOrSelfAndCommaLists() throws Exception {
        String each = "<wr:out select=\"$\\{i\\}\"/></wr:forEach>";
        assertEquals(List.of("P: Paper Pen Ink", "C: Pen Paper Ada", "E: Pen Ada"), Arrays.asList(new String(BehindTheCheck.report(
                BehindTheCheck.driver(ProcessTxt.class), rtf(
                "P:<wr:forEach select=\"/order/item order by info/rank\" var=\"i\"> <wr:out select=\"$\\{i\\}/name\"/></wr:forEach>",
                "C:<wr:forEach select=\"/order/item[1]/name,/order/item[2]/name,/order/customer,\" var=\"i\"> " + each,
                "E:<wr:forEach select=\"/order/item[1]/name,/order/nothing,/order/customer,\" var=\"i\"> " + each),
                new SaxonDataSource(bytes("<order><customer>Ada</customer><item><name>Pen</name><info><rank>2</rank></info></item>"
                        + "<item><name>Paper</name><info><rank>1</rank></info></item><item><name>Ink</name></item></order>"))),
                StandardCharsets.UTF_8).trim().split("\\s*\r?\n\\s*")));
        assertEquals("S: Pen Paper Ink", new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "S:<wr:forEach select=\"/def:order/def:item/def:name order by . descending\" var=\"i\"> " + each),
                new SaxonDataSource(bytes("<order xmlns=\"urn:shop\"><item><name>Ink</name></item><item><name>Pen</name></item>"
                        + "<item><name>Paper</name></item></order>"))), StandardCharsets.UTF_8).trim());
    }

    @Test
    void forEachAndCountOverAQueryVariable() throws Exception {
        assertEquals(List.of("Loop: [Pen][Ink]", "Count: 2"), txt(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "<wr:query var=\"q\" select=\"/order/item[price &gt; 1]\"/>Loop: <wr:forEach select=\"$\\{q\\}\" var=\"i\">[<wr:out select=\"$\\{i\\}/name\"/>]</wr:forEach>",
                "Count: <wr:out select=\"count($\\{q\\})\"/>")));
        assertEquals("Loop: [Ink][Paper] Ink", new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "<wr:query var=\"q\" select=\"$.order.item[?(@.price &gt; 2)]\"/>Loop: <wr:forEach select=\"$\\{q\\}\" var=\"i\">[<wr:out select=\"$\\{i\\}.name\"/>]</wr:forEach> <wr:out select=\"$\\{q\\}.name\"/>"),
                new JsonDataSource(TxtReportTest.resource("order.json"), "UTF-8")), StandardCharsets.UTF_8).trim());
    }

    @Test
    void switchPicksItsCaseInlineAndOnItsOwnLineElseTheDefault() throws Exception {
        assertEquals(List.of("Inline: pen.", "Default: nobody", "Line ink"), txt(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "Inline: <wr:switch select=\"/order/item[1]/name\"><wr:case value=\"Ink\"/>ink<wr:case value=\"Pen\"/>pen</wr:switch>.",
                "Default: <wr:switch select=\"/order/customer\"><wr:case value=\"Bob\"/>bob<wr:case defaultCase=\"true\"/>nobody</wr:switch>",
                "<wr:switch select=\"/order/item[2]/name\">", "<wr:case value=\"Pen\"/>", "Line pen", "<wr:case value=\"Ink\"/>",
                "Line ink", "</wr:switch>")));
        TagException e = assertThrows(TagException.class, () -> BehindTheCheck.load(BehindTheCheck.driver(ProcessTxt.class),
                rtf("<wr:switch select=\"/order\"><wr:case value=\"a\">a</wr:case></wr:switch>")));
        assertTrue(e.getMessage().startsWith("Tag must be self-contained"), e.getMessage());
    }

    @Test
    void oldEvaluateWithACallInsideTheEnclosingCall() throws Exception {
        assertEquals(List.of("2"), txt(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "<wr:query var=\"o\" select=\"/order\"/><wr:out evaluate=\"count($\\{o\\}/item[string-length(name) = 3])\"/>")));
    }

    /** A paragraph holding only an out tag hidden by display=notEmpty or notNull is dropped, not left blank. */
    @Test
    void aParagraphOfOnlyAHiddenOutTagIsDropped() throws Exception {
        assertEquals("Before\nShown Ada Lovelace\nAfter", run(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "Before", "<wr:out select=\"/order/nothing\" display=\"notEmpty\"/>",
                "Shown <wr:out select=\"/order/customer\" display=\"notEmpty\"/>",
                "<wr:out select=\"/order/nothing\" display=\"notNull\"/>", "After")).trim().replace("\r", ""));
    }

    /** A less-than sign in the text before a tag leaves the tag a tag. */
    @Test
    void aLessThanSignInTheTextBeforeATag() throws Exception {
        assertEquals(List.of("Under 5 < price: Ada Lovelace"), txt(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "Under 5 < price: <wr:out select=\"/order/customer\"/>")));
    }

    /** A switch on a node that the data lacks takes its default case. */
    @Test
    void switchOnAMissingNodeTakesTheDefault() throws Exception {
        assertEquals(List.of("Missing: nobody"), txt(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "Missing: <wr:switch select=\"/order/nothing\"><wr:case value=\"Bob\"/>bob<wr:case defaultCase=\"true\"/>nobody</wr:switch>")));
    }

    /** Without a select, each case is a condition read through the case's own data source. */
    @Test
    void switchWithoutSelectReadsEachCaseFromItsOwnDataSource() throws Exception {
        byte[] out = BehindTheCheck.report(BehindTheCheck.driver(ProcessTxt.class), rtf(
                "<wr:switch><wr:case select=\"/stock/low\" datasource=\"stock\"/>reorder<wr:case defaultCase=\"true\"/>enough</wr:switch>"),
                List.of(new SaxonDataSource(bytes(DATA)), new SaxonDataSource(bytes("<stock><low>true</low></stock>"))), List.of("", "stock"));
        assertEquals("reorder", new String(out, StandardCharsets.UTF_8).trim());
    }

    @Test
    void importBySelectInsideForEachAndByLiteralPath() throws Exception {
        ProcessTxt p = BehindTheCheck.driver(ProcessTxt.class);
        p.setBaseDirectory(new File(TemplateTagsTest.class.getResource("/behind/part.rtf").toURI()).getParent());
        assertEquals(List.of("Before", "Imported for Ada Lovelace", "Item part: Pen", "Item part: Ink", "Imported for Ada Lovelace", "After"),
                txt(p, rtf("Before", "<wr:import select=\"/order/part\"/>", "<wr:forEach select=\"/order/item\" var=\"it\">",
                        "<wr:import value=\"item.rtf\"/>", "</wr:forEach>", "<wr:import value=\"part.rtf\"/>", "After")));
    }

    /** A text file imported from a URL whose stream has only part of it available at first: all of it. */
    @Test
    void importOfATextFileFromAUrlReadsAllOfIt() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/note.txt", x -> {
            x.sendResponseHeaders(200, 0);
            try (OutputStream body = x.getResponseBody()) {
                body.write("First half,".getBytes(StandardCharsets.UTF_8));
                body.flush();
                Thread.sleep(300);
                body.write(" second half".getBytes(StandardCharsets.UTF_8));
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
        try {
            assertEquals(List.of("First half, second half"), txt(BehindTheCheck.driver(ProcessTxt.class),
                    rtf("<wr:import value=\"http://127.0.0.1:" + server.getAddress().getPort() + "/note.txt\"/>")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    void importOfAMissingRelativeFileIsReportedNotFound() throws Exception {
        ProcessTxt p = BehindTheCheck.driver(ProcessTxt.class);
        String base = new File(TemplateTagsTest.class.getResource("/behind/part.rtf").toURI()).getParent();
        p.setBaseDirectory(base);
        p.setDebugMode(true);
        assertEquals(List.of("File not found: " + new File(base, "none.rtf").getCanonicalPath()),
                txt(p, rtf("<wr:import value=\"none.rtf\"/>")));
    }

    @Test
    void linkBookmarkHtmlAndDrillDownInHtml() throws Exception {
        ProcessHtml p = BehindTheCheck.driver(ProcessHtml.class);
        p.setDrillDownInfo(new ProcessReport.DrillDownTemplate("/dd", "pipe", "g1"));
        String html = run(p, rtf("<wr:bookmark value=\"Top mark\"/>Top", "See <wr:link select=\"/order/url\">the order</wr:link>.",
                "<wr:link type=\"bookmark\" value=\"Top mark\">Up</wr:link>", "Note: <wr:html select=\"/order/note\"/>",
                "<wr:drillDown value=\"d.rtf\">More</wr:drillDown>"));
        for (String s : new String[] {"<a name=\"Top_mark\">Top</a>", "<a href=\"http://example.com/o/7\">the order</a>",
                "<a href=\"#Top_mark\">Up</a>", "Note: <b>Bold</b> note", "<a href=\"wddp:/file%3A%2F%2F%2Fdd%2Fd.rtf?pipe=g1\">More</a>"})
            assertTrue(html.contains(s), s + " in " + html);
        // the bookmark is closed in its own paragraph: the mark's end follows its text
        ProcessHtml p2 = BehindTheCheck.driver(ProcessHtml.class);
        Document doc = BehindTheCheck.fill(p2, BehindTheCheck.load(p2, rtf("<wr:bookmark value=\"b\"/>Mark", "Next")),
                List.of(new SaxonDataSource(bytes(DATA))), List.of(""));
        List<?> first = ((ElementPara) doc.getBody().get(0)).getElementBody();
        assertTrue(first.get(first.size() - 1) instanceof ElementMarkEnd, first.toString());
    }
}
