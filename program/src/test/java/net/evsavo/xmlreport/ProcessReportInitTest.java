/*
 * Calls ProcessReport.init with no licence set up and expects a LicenseException whose message
 * mentions the missing licence entry.
 */
package net.evsavo.xmlreport;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.evsavo.util.LicenseException;
import org.junit.jupiter.api.Test;

class ProcessReportInitTest {

    @Test
    void initLoadsItsSettingsAndStopsAtTheLicenceCheck() {
        LicenseException e = assertThrows(LicenseException.class, ProcessReport::init);
        assertTrue(e.getMessage().contains("no license entry"), e.getMessage());
    }
}
