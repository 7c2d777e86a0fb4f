/*
 * Checks the "license" property against an expected license and key, throwing
 * IllegalArgumentException with a numeric code on any mismatch. It first calls DebugTrace.trace().
 * The packed running version must not exceed the license version. Id, version, demo and expiry
 * flags must match, and the license must not be expired. Key (1, 3) must exist and agree on dev,
 * report count, dcl and unlimited flags. IllegalArgumentException is rethrown, while any other
 * exception is traced and the method returns without error.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;

import net.evsavo.env.DebugTrace;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

public class LicenseVerifierAlt {
    private static Logger logger = Logger.getLogger(ProcessReport.class);

    static void verifyLicense(License expectedLicense, License.Key expectedKey) throws LicenseException {
        try {
            DebugTrace.trace();
            int i = 0x400;
            String p = EvsavoReports.getProperty("license");
            License license = License.readLicense(new ByteArrayInputStream(p.getBytes()));
            // Major, minor and release take one byte each, so 2.5.1 packs to 0x020501 before it is
            // compared with the license version.
            int version = (ProcessReport.getVersionMajor() << 16) | (ProcessReport.getVersionMinor() << 8) | ProcessReport.getVersionRelease();
            if (license == null || version > license.getVersion() || expectedLicense.getLicenseId() != license.getLicenseId() ||
                    expectedLicense.getVersion() != license.getVersion() || expectedLicense.isDemo() != license.isDemo() || expectedLicense.hasExpiry() != license.hasExpiry() ||
                    license.isExpired()) {
                // A missing license leaves the code at its initial value; otherwise it becomes
                // 0x800 OR the id, so id 5 gives 0x805.
                if (license != null)
                    i = 0x800 | license.getLicenseId();
                logger.error("Internal error " + i);
                throw new IllegalArgumentException("Internal error " + i + ". please report to support@vendor.example");
            }
            License.Key key = license.findKey(1, 3);
            if (key == null || expectedKey.isDev() != key.isDev() || expectedKey.getNumReports() != key.getNumReports() ||
                    expectedKey.isDcl() != key.isDcl() || expectedKey.isUnlimitedReports() != key.isUnlimitedReports()) {
                // The license cannot be null here, since the first check threw otherwise; i is
                // still 0x400, which 0xe00 already contains, so id 5 gives 0xe05.
                i |= 0xe00 | license.getLicenseId();
                logger.error("Internal error " + i);
                throw new IllegalArgumentException("Internal error " + i + ". please report to support@vendor.example");
            }
        } catch (IllegalArgumentException e) {
            // Rethrowing keeps mismatch errors visible; only other exceptions fall through to the
            // trace below.
            throw e;
        } catch (Exception e) {
            DebugTrace.trace();
        }
    }
}
