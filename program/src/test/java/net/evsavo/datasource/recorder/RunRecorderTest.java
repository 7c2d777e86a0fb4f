package net.evsavo.datasource.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.xmlreport.BehindTheCheck;
import net.evsavo.xmlreport.ProcessWordML;

import org.junit.jupiter.api.Test;

/** RunRecorder.main after the licence check: a WordML report from recorded XML data, then from the recording alone. */
class RunRecorderTest {

    static final String RTF = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard Shop: <wr:out select=\"/shop/name\"/>\\par"
            + "\\pard <wr:forEach select=\"/shop/product\" var=\"p\">\\par\\pard <wr:out select=\"$\\{p\\}/title\"/> costs "
            + "<wr:out select=\"$\\{p\\}/price\"/>\\par\\pard </wr:forEach>\\par}";

    @Test
    void playsBackTheReportItRecorded() throws Exception {
        RecorderDataSource recorder = new RecorderDataSource(new Dom4jDataSource("<shop><name>Corner Shop</name>"
                + "<product><title>Tea</title><price>3.20</price></product><product><title>Milk</title><price>1.10</price></product></shop>"));
        String recorded = report(recorder);
        ByteArrayOutputStream recording = new ByteArrayOutputStream();
        recorder.save(recording);
        recorder.close();

        assertTrue(recorded.contains("Corner Shop") && recorded.contains("Tea costs 3.20") && recorded.contains("Milk costs 1.10"), recorded);
        assertEquals(recorded, report(new RecorderDataSource(new ByteArrayInputStream(recording.toByteArray()))));
    }

    private static String report(RecorderDataSource data) throws Exception {
        return new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessWordML.class),
                new ByteArrayInputStream(RTF.getBytes(StandardCharsets.US_ASCII)), data), StandardCharsets.UTF_8);
    }
}
