package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;

import net.evsavo.env.Diagnostics;
import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

/**
 * Code to handle all license checking.
 */
public class LicenseChecker {


    private static Logger log = Logger.getLogger(ProcessReport.class);


    /**
     * Checks the license to make sure it is ok and that it matches the passed in license and key.
     * Any failure is handed to {@link Diagnostics#check()}.
     *
     * @param procLicense    The reports version of license.
     * @param procLicenseKey The reports version of license key.
     */
    static void verifyLicense(License procLicense, License.Key procLicenseKey)
            throws LicenseException {
        try {
            int num = 0x4000;
            String licenseProp = EvsavoReports.getProperty("license");
            License license = License.loadFromStream(new ByteArrayInputStream(licenseProp.getBytes()), null);
            // Packs the running version one byte per part, so 3.2.1 becomes 0x030201; a license
            // whose version is below this is rejected.
            int ver = ((ProcessReport.getVersionMajor() << 16) | (ProcessReport.getVersionMinor() << 8) | ProcessReport.getVersionRelease());
            if ((null == license) || (ver > license.getVersion())
                    || (procLicense.getId() != license.getId()) || (procLicense.getVersion() != license.getVersion())
                    || (procLicense.isDemo() != license.isDemo()) || (procLicense.hasExpiry() != license.hasExpiry())
                    || (license.isExpired())) {
                // With a loaded license the logged number is 0x8000 ORed with its id; with none it
                // stays 0x4000.
                if (null != license)
                    num = 0x8000 | license.getId();
                log.error("Internal error " + num);
                throw new IllegalArgumentException("Internal error " + num + ". please report to support@vendor.example");
            }

            // The key found must agree with procLicenseKey on the dev, client and unlimited flags
            // and on the report count.
            License.Key licenseKey = license.findKey(1, 3);
            if ((null == licenseKey)
                    || (procLicenseKey.isDev() != licenseKey.isDev())
                    || (procLicenseKey.isClient() != licenseKey.isClient())
                    || (procLicenseKey.isUnlimitedReports() != licenseKey.isUnlimitedReports())
                    || (procLicenseKey.getNumReports() != licenseKey.getNumReports())) {
                num = 0xe000 | license.getId();
                log.error("Internal error " + num);
                throw new IllegalArgumentException("Internal error " + num + ". please report to support@vendor.example");
            }
        } catch (Exception ex) {
            // The IllegalArgumentExceptions thrown above are caught here too, so every failure
            // ends in Diagnostics.check() rather than reaching the caller.
            Diagnostics.check();
        }
    }

}
