package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** GetSchemaVisitor.main after the licence check: the template set up, then buildSchema. */
class GetSchemaVisitorTest {

    @Test
    void writesTheTemplatesTagsNestedAsInTheTemplate() throws Exception {
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard Shop: <wr:out select=\"/shop/name\"/>\\par"
                + "\\pard <wr:forEach select=\"/shop/product\" var=\"p\">\\par\\pard <wr:out select=\"$\\{p\\}/title\"/>\\par"
                + "\\pard </wr:forEach>\\par}";
        ProcessTxt p = BehindTheCheck.driver(ProcessTxt.class);
        BehindTheCheck.load(p, new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.buildSchema(out);

        String schema = out.toString(StandardCharsets.UTF_8);
        assertTrue(schema.contains("<out select=\"/shop/name\"/><ForEach "), schema);
        assertTrue(schema.matches("(?s).*<out select=\"\\$\\{p\\}/title\"/><end-forEach[/>].*</ForEach></tags>.*"), schema);
    }

    @Test
    void writesATablesTagsInsideItsCellsOnce() throws Exception {
        for (String template : new String[] {"order.docx", "order.xlsx"}) {
            ProcessTxt p = BehindTheCheck.driver(ProcessTxt.class);
            BehindTheCheck.load(p, GetSchemaVisitorTest.class.getResourceAsStream("/behind/" + template));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.buildSchema(out);

            String schema = out.toString(StandardCharsets.UTF_8);
            assertTrue(schema.contains("<cell><out select=\"${it}/price\"/>"), schema);
            assertEquals(1, schema.split("/price").length - 1, schema);
        }
    }

    /** The Word row loop: the forEach starts in the row's first cell and ends in the paragraph after the table. */
    @Test
    void writesAWordRowLoopWithItsEndAfterTheTable() throws Exception {
        ProcessTxt p = BehindTheCheck.driver(ProcessTxt.class);
        BehindTheCheck.load(p, TableRowLoopTest.rewritten("order.docx", "word/document.xml", "&lt;/wr:forEach&gt;</w:t></w:r></w:p></w:tc></w:tr></w:tbl>",
                "</w:t></w:r></w:p></w:tc></w:tr></w:tbl><w:p><w:r><w:t>&lt;/wr:forEach&gt;</w:t></w:r></w:p>"));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        p.buildSchema(out);

        String schema = out.toString(StandardCharsets.UTF_8);
        assertTrue(schema.matches("(?s).*<cell><ForEach [^>]*/><out select=\"\\$\\{it\\}/name\"/></cell><cell><out select=\"\\$\\{it\\}/price\"/></cell>"
                + "</row></table><end-forEach/><If .*<out select=\"count\\(/order/item\\)\">.*</out></tags>.*"), schema);
    }
}
