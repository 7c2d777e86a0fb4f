package net.evsavo.tools;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.evsavo.document.Document;
import net.evsavo.xmlreport.BehindTheCheck;
import net.evsavo.xmlreport.ProcessDocx;
import net.evsavo.xmlreport.ProcessReport;

import org.junit.jupiter.api.Test;

/** ProcessReport.clean, as CleanTemplates calls it, after the ProcessDocx constructor's licence check. */
class CleanTemplatesTest {

    @Test
    void writesTheRtfTemplateAsDocxWithQuotesDroppedAroundVars() throws Exception {
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard <wr:forEach select=\"/shop/product[@owner='$\\{ownerId\\}']\" var=\"p\">"
                + "\\par\\pard <wr:out select=\"$\\{p\\}/title\"/>\\par\\pard </wr:forEach>\\par}";
        ProcessDocx p = BehindTheCheck.driver(ProcessDocx.class);
        p.setCopyMetadata(2);
        p.setRemoveUnusedFormats(true);
        p.setWriteTags(2);
        Document doc = BehindTheCheck.load(p, new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)));
        p.cleanSelects(new ProcessReport.CleanDatasource[] {new ProcessReport.CleanDatasource(2, "", true)}, 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        BehindTheCheck.write(p, doc, out);

        String document = "";
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(out.toByteArray()))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; )
                if (e.getName().equals("word/document.xml"))
                    document = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(document.contains("/shop/product[@owner=${ownerId}]"), document);
    }
}
