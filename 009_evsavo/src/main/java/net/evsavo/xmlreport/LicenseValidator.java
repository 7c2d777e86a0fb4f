/*
 * Reads the license text from the "license" report property, parses it, and compares it field by
 * field with an expected license and key. When any field differs it logs and throws an
 * IllegalArgumentException carrying a numeric internal error code. Every other exception, such as
 * a parse failure or a missing property, goes to Diagnostics.throwIfDebug instead of propagating.
 * Diagnostics.throwIfDebug is also called before any work starts.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * Checks the license and logs an error if it does not match.
 */
public class LicenseValidator {
    private static Logger log = Logger.getLogger(ProcessReport.class);

    /**
     * Verify license info.
     * @param expectedKey Key expected
     * @param expected License expected
     */
    static void verifyLicense(License expected, License.Key expectedKey) throws LicenseException {
        try {

            Diagnostics.throwIfDebug();
            // This is the default code, and it stays in use only when the parsed license is null.
            // Both failure branches below replace it with a code built from the license id.
            int errNum = 0x400;

            //from the license property
            String s = EvsavoReports.getProperty("license");

            // If the property is absent, s is null. The getBytes call then throws, and that
            // exception ends in the general catch below rather than reaching the caller.
            InputStream str = new ByteArrayInputStream(s.getBytes());
            License license = License.readLicense(str);

            // Packs the running version into one int: major from bit 16 up, minor in bits 8 to 15,
            // release in the low 8 bits. For example, 3.2.1 gives 0x030201 (197121). The check
            // below fails when this value is greater than the license's version.
            int buildNum = (ProcessReport.getVersionMajor() << 16) | (ProcessReport.getVersionMinor() << 8) | ProcessReport.getVersionRelease();

            if (license == null || buildNum > license.getVersion() || expected.getLicenseId() != license.getLicenseId() || expected.getVersion() != license.getVersion() || expected.isDemo() != license.isDemo() ||
                    expected.hasExpiry() != license.hasExpiry() || license.isExpired()) {
                if (license != null)
                    errNum = 0x800 | license.getLicenseId();
                log.error("Internal error " + errNum);
                throw new IllegalArgumentException("Internal error " + errNum + ". please report to support@evsavo.net");
            }

            // license cannot be null here, because the check above throws on null. The key that
            // findKey returns must match the expected key on every flag and on the report count.
            License.Key grantedKey = license.findKey(1, 3);
            if (grantedKey == null || expectedKey.isDev() != grantedKey.isDev() || expectedKey.isDcl() != grantedKey.isDcl() ||
                    expectedKey.isUnlimitedReports() != grantedKey.isUnlimitedReports() || expectedKey.getNumReports() != grantedKey.getNumReports()) {
                // For example, license id 5 gives 0xe05.
                errNum = 0xe00 | license.getLicenseId();
                log.error("Internal error " + errNum);
                throw new IllegalArgumentException("Internal error " + errNum + ". please report to support@evsavo.net");
            }

        } catch (IllegalArgumentException e) {
            // Mismatch errors are rethrown here so the broad catch below does not absorb them.
            throw e;
        } catch (Exception e) {
            Diagnostics.throwIfDebug();
        }
    }
}
