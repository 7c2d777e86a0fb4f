package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.parser.PdfTextExtractor;

import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementSection;
import net.evsavo.format.pdf.PdfOutputBuilder;

import org.junit.jupiter.api.Test;

/** JoinReports.joinPdf: its checks, then its joining after the ProcessPdf constructor's licence check. */
class JoinReportsTest {

    @Test
    void joinsTwoPdfReportsOnePageEach() throws Exception {
        assertThrows(IllegalArgumentException.class, () -> JoinReports.joinPdf(new ProcessReport[] {BehindTheCheck.driver(ProcessTxt.class)}, null));

        ProcessPdf[] reports = {BehindTheCheck.driver(ProcessPdf.class), BehindTheCheck.driver(ProcessPdf.class)};
        byte[][] pdfs = {pdf(reports[0], "First report: the cover"), pdf(reports[1], "Second report: the appendix")};
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        PdfOutputBuilder pOut = new PdfOutputBuilder(reports[0].docToken, joined, BehindTheCheck.driver(ProcessPdf.class));
        for (int j = 0; j < reports.length; j++) {
            ElementSection s = reports[j].docToken.getHeader().getSection();
            s.setNumPageBreaksOutput(0);
            pOut.handleElement(s);
            pOut.visitSection(s);
            pOut.updateTablePos(s);
            ElementPdf e = new ElementPdf(null, new ByteArrayInputStream(pdfs[j]));
            pOut.handleElement(e);
            pOut.visitPdf(e);
            pOut.updateTablePos(e);
        }
        pOut.endDocument();
        pOut.finishOutput();

        PdfReader reader = new PdfReader(joined.toByteArray());
        assertEquals(2, reader.getNumberOfPages());
        assertTrue(PdfTextExtractor.getTextFromPage(reader, 2).contains("Second report: the appendix"));
    }

    private static byte[] pdf(ProcessPdf p, String text) throws Exception {
        String rtf = "{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\pard " + text + "\\par}";
        return BehindTheCheck.report(p, new ByteArrayInputStream(rtf.getBytes(StandardCharsets.US_ASCII)), List.of(), List.of());
    }
}
