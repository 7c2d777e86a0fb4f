/*
 * Checks a supplied license and key against a reference license read from the "license" property,
 * and rejects any mismatch. The license must match the reference in id, version, demo flag and
 * expiry flag. The reference itself must parse, be unexpired and have a version no lower than the
 * packed build number. The key is then compared with the reference key returned by findKey(1, 3).
 * Each failure is logged and raised as an IllegalArgumentException carrying a numeric code.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;

import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

public class LicenseChecker {
    private static Logger log = Logger.getLogger(ProcessReport.class);

    static void verify(License license, License.Key key) throws LicenseException {
        int err = 0x4000;
        String text = ReportLocale.getProperty("license");
        License m = License.readLicense(new ByteArrayInputStream(text.getBytes()));

        // Packs major, minor and release into one int, for example 2.1.5 gives (2 << 16) | (1 <<
        // 8) | 5 = 131333.
        int build = (ProcessReport.getVersionMajor() << 16) | (ProcessReport.getVersionMinor()
                << 8) | ProcessReport.getVersionRelease();

        if (m == null || (build > m.getVersion()) || license.getLicenseId() != m.getLicenseId() || license.getVersion() != m.getVersion() || license.isDemo() != m.isDemo() || license.hasExpiry() != m.hasExpiry() || m.isExpired()) {
            // err stays 0x4000 only when the reference did not parse; otherwise it is 0x8000 OR'd
            // with the reference id.
            if (m != null)
                err = 0x8000 | m.getLicenseId();
            log.error("Internal error " + err);
            throw new IllegalArgumentException("Internal error " + err + ". please report to support@reports.example");
        }

        License.Key nk = m.findKey(1, 3);
        if (nk == null || key.isDev() != nk.isDev() || key.isUnlimitedReports() != nk.isUnlimitedReports() || key.getNumReports() != nk.getNumReports()) {
            err = 0xE000 | m.getLicenseId();
            log.error("Internal error " + err);
            throw new IllegalArgumentException("Internal error " + err + ". please report to support@reports.example");
        }
    }
}
