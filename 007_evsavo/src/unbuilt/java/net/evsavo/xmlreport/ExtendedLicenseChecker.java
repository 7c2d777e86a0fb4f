package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * Code to handle all license checking.
 */
public class ExtendedLicenseChecker {


    private static Logger log = Logger.getLogger(ProcessReport.class);


    /**
     * Checks the license to make sure it is ok and that it matches the passed in license and key.
     * Any failure is handed to {@link Diagnostics#check()}.
     *
     * @param procLicense    The reports version of license.
     * @param procLicenseKey The reports version of license key.
     */
    static void verifyLicenseExtended(License procLicense, License.Key procLicenseKey)
            throws LicenseException {
        try {
            // Diagnostics.check() runs before any license is read, and runs again in the catch
            // below on any failure.
            Diagnostics.check();
            int num = 0x0400;
            String licenseProp = EvsavoReports.getProperty("license");
            License license = License.loadFromStream(new ByteArrayInputStream(licenseProp.getBytes()), null);
            // Same packing as in LicenseChecker: 3.2.1 becomes 0x030201, and the loaded license
            // version must be at least that.
            int ver = ((ProcessReport.getVersionMajor() << 16) | (ProcessReport.getVersionMinor() << 8) | ProcessReport.getVersionRelease());
            if ((null == license) || (ver > license.getVersion())
                    || (procLicense.getId() != license.getId()) || (procLicense.getVersion() != license.getVersion())
                    || (procLicense.isDemo() != license.isDemo()) || (procLicense.hasExpiry() != license.hasExpiry())
                    || (license.isExpired())) {
                // With a loaded license the number is 0x800 ORed with its id; with none it stays
                // 0x0400.
                if (null != license)
                    num = 0x800 | license.getId();
                log.error("Internal error " + num);
                throw new IllegalArgumentException("Internal error " + num + ". please report to support@vendor.example");
            }

            License.Key licenseKey = license.findKey(1, 3);
            if ((null == licenseKey)
                    || (procLicenseKey.isDev() != licenseKey.isDev())
                    || (procLicenseKey.isClient() != licenseKey.isClient())
                    || (procLicenseKey.isUnlimitedReports() != licenseKey.isUnlimitedReports())
                    || (procLicenseKey.getNumReports() != licenseKey.getNumReports())) {
                num = 0xe00 | license.getId();
                log.error("Internal error " + num);
                throw new IllegalArgumentException("Internal error " + num + ". please report to support@vendor.example");
            }
        } catch (Exception ex) {
            // Exceptions thrown above are caught here, so callers see only what
            // Diagnostics.check() does, never the IllegalArgumentException.
            Diagnostics.check();
        }

    }

}
