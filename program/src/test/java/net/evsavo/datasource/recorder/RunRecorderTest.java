package net.evsavo.datasource.recorder;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import net.evsavo.datasource.DataSourceProvider;
import net.evsavo.datasource.OrderReport;

import net.evsavo.datasource.dom4j.Dom4jDataSource;
import net.evsavo.datasource.jdbc.JdbcDataSource;
import net.evsavo.datasource.xml.SaxonDataSource;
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

    @Test
    void playsBackNumbersAndDatesAsTheLiveSourceGaveThem() throws Exception {
        assertEquals(List.of("Products: 2"), recordAndPlayBack(new SaxonDataSource("<shop><product/><product/></shop>"),
                "Products: <wr:out select=\"count(/shop/product)\"/>"));
        assertEquals(List.of("Price: 12.40"), recordAndPlayBack(new JdbcDataSource("org.h2.Driver", "jdbc:h2:mem:recorder", "sa", ""),
                "Price: <wr:out select=\"SELECT CAST(12.40 AS NUMERIC(8,2))\"/>"));
        assertEquals(List.of("When: 2024-02-29 09:30:15 2024-02-29 09:30:15.25"), recordAndPlayBack(new JdbcDataSource("org.h2.Driver",
                "jdbc:h2:mem:recorder", "sa", ""), "When: <wr:out select=\"SELECT DATE '2024-02-29'\"/> <wr:out select=\"SELECT TIME '09:30:15'\"/> "
                + "<wr:out select=\"SELECT TIMESTAMP '2024-02-29 09:30:15.25'\"/>"));
    }

    /** The report from the live source, after checking that its recording plays back the same report. */
    private static List<String> recordAndPlayBack(DataSourceProvider live, String tags) throws Exception {
        RecorderDataSource recorder = new RecorderDataSource(live);
        List<String> recorded = OrderReport.lines(OrderReport.rtf(tags), recorder);
        ByteArrayOutputStream recording = new ByteArrayOutputStream();
        recorder.save(recording);
        recorder.close();
        assertEquals(recorded, OrderReport.lines(OrderReport.rtf(tags), new RecorderDataSource(new ByteArrayInputStream(recording.toByteArray()))));
        return recorded;
    }

    private static String report(RecorderDataSource data) throws Exception {
        return new String(BehindTheCheck.report(BehindTheCheck.driver(ProcessWordML.class),
                new ByteArrayInputStream(RTF.getBytes(StandardCharsets.US_ASCII)), data), StandardCharsets.UTF_8);
    }
}
