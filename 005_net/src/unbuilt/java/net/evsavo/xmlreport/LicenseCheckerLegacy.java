/*
 * Compares the license key passed in against one parsed from the license property, and throws
 * IllegalArgumentException with a numeric code when they differ. The code version, packed as
 * major<<16 | minor<<8 | release (2.5.1 packs to 0x020501), must not exceed the stored license
 * version. Serial number, version, type and features must match and the stored license must not be
 * expired. Then key type, serial, hash and access level must match between kgen and the key that
 * key1.getKey(1, 3) returns.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;

import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/** This class checks the license in the legacy version. */
public class LicenseCheckerLegacy {
    /** logger */
    private static Logger log = Logger.getLogger(ProcessReport.class);

    /**
     * Check that this is the correct license for this version.
     *
     * @param key The current key.
     * @throws LicenseException If not the correct license.
     */
    static void verifyLicense(net.evsavo.util.License key, net.evsavo.util.License.Key kgen) throws LicenseException {
        try {
            net.evsavo.env.Checks.check();
            int sn = 1 << 10;
            String licData = EvsavoReports.getProperty("license");
            net.evsavo.util.License key1 = net.evsavo.util.License.read(new ByteArrayInputStream(licData.getBytes()));
            int ver = (ProcessReport.getVersionMajor() << 16) | (ProcessReport.getVersionMinor() << 8) | ProcessReport.getVersionRelease();
            if ((key1 == null) || (ver > key1.getVersion()) || key.getSerialNumber() != key1.getSerialNumber() || key.getVersion() != key1.getVersion() || key.getLicenseType() != key1.getLicenseType() || key.getFeatures() != key1.getFeatures() || key1.isExpired()) {
                if (key1 != null)
                    sn = (1 << 11) | key1.getSerialNumber();
                log.error("Internal error " + sn);
                throw new IllegalArgumentException("Internal error " + sn + ". please report to support@vendor.example");
            }


            net.evsavo.util.License.Key kgen1 = key1.getKey(1, 3);
            if ((kgen1 == null) || (kgen.getKeyType() != kgen1.getKeyType()) || (kgen.getKeySerial() != kgen1.getKeySerial()) || (kgen.getKeyHash() != kgen1.getKeyHash()) || (kgen.getAccessLevel() != kgen1.getAccessLevel())) {
                // This code sets bits 11, 10 and 9 over the serial number, which keeps a key
                // mismatch distinct from the license mismatch above.
                sn = (1 << 11) | (1 << 10) | (1 << 9) | key1.getSerialNumber();
                log.error("Internal error " + sn);
                throw new IllegalArgumentException("Internal error " + sn + ". please report to support@vendor.example");
            }
        } catch (IllegalArgumentException ex) {
            // IllegalArgumentException is rethrown so the mismatch codes reach the caller.
            throw ex;
        } catch (Exception ex) {
            // Any other exception is passed to Checks.check() and not rethrown, so the method
            // returns normally.
            net.evsavo.env.Checks.check();
        }
    }
}
