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
}
