/*
 * Performs the same license and key comparison as LicenseChecker, but first calls
 * TraceException.trace() and uses different error codes. The code is 1024 when the reference
 * license from the "license" property does not parse. It is 0x800 OR'd with the reference id for a
 * license mismatch, and 3584 OR'd with that id for a key mismatch.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;

import net.evsavo.env.TraceException;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

public class LicenseCheckerWithTrace {
    private static Logger log = Logger.getLogger(ProcessReport.class);

    static void verify(License license, License.Key key) throws LicenseException {
        TraceException.trace();
        int err = 1024;
        String text = ReportLocale.getProperty("license");
        License m = License.readLicense(new ByteArrayInputStream(text.getBytes()));

        int build = (ProcessReport.getVersionMajor() << 16) | (ProcessReport.getVersionMinor()
                << 8) | ProcessReport.getVersionRelease();
        if (m == null || (build > m.getVersion()) || license.getLicenseId() != m.getLicenseId() || license.getVersion() != m.getVersion() || license.isDemo() != m.isDemo() || license.hasExpiry() != m.hasExpiry() || m.isExpired()) {
            if (m != null) {
                err = 0x800 | m.getLicenseId();
            }
            log.error("Internal error " + err);
            throw new IllegalArgumentException("Internal error " + err + ". please report to support@reports.example");
        }

        // Reached only after m has passed every check above, so m is non-null here.
        License.Key nk = m.findKey(1, 3);
        if (nk == null || key.isDev() != nk.isDev() || key.isUnlimitedReports() != nk.isUnlimitedReports() || key.getNumReports() != nk.getNumReports()) {
            err = 3584 | m.getLicenseId();
            log.error("Internal error " + err);
            throw new IllegalArgumentException("Internal error " + err + ". please report to support@reports.example");
        }
    }
}
