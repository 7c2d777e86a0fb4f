/*
 * Hands the PDF joiner a TXT driver built behind the licence check, with null as its second
 * argument, and expects an IllegalArgumentException.
 */
package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** JoinReports.joinPdf checks its reports before the ProcessPdf constructor's licence check, behind which it joins them. */
class JoinReportsTest {

    @Test
    void refusesAReportThatIsNoPdf() {
        assertThrows(IllegalArgumentException.class, () -> JoinReports.joinPdf(new ProcessReport[] {BehindTheCheck.driver(ProcessTxt.class)}, null));
    }
}
