/*
 * Runs DebugTrap.check first, then makes the same license and platform key comparison as
 * LicenseChecker against the "license" property. Its mismatches log and throw
 * IllegalArgumentException using a separate set of error codes.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;

import net.evsavo.util.License;
import net.evsavo.util.LicenseException;

import org.apache.log4j.Logger;

public class LicenseValidator {
  private static Logger log = Logger.getLogger(ProcessReport.class);

  static void checkLicense(License lic, License.Key key) throws LicenseException {
    net.evsavo.env.DebugTrap.check();

    // read internal copy of license - make sure it matches.
    int errNum = 0x0400;
    String licenseCode = LocaleUtil.getProperty("license");
    License licI = License.read(new ByteArrayInputStream(licenseCode.getBytes()));
    int ver = (net.evsavo.xmlreport.ProcessReport.getVersionMajor() << 16) | (net.evsavo.xmlreport.ProcessReport.getVersionMinor() << 8) | net.evsavo.xmlreport.ProcessReport.getVersionRelease();
    if ((licI == null) || (ver > licI.getVersion()) || (lic.getId() != licI.getId())
        || (lic.getVersion() != licI.getVersion()) || (lic.isDemo() != licI.isDemo())
        || (lic.hasExpire() != licI.hasExpire()) || licI.isExpired()) {
      // The code stays 0x0400 when no license parsed; otherwise the id is ORed into 0x0800, so id
      // 5 gives 0x0805, which appears in the message as 2053.
      if (licI != null) errNum = 0x0800 | licI.getId();
      log.error("Internal error " + errNum);
      throw new IllegalArgumentException("Internal error " + errNum + ". please report to support@vendor.example");
    }
    License.Key keyI = licI.findKey(License.Key.getPlatform());
    if ((keyI == null) || (key.isDev() != keyI.isDev()) || (key.isUnlimitedReports() != keyI.isUnlimitedReports())
        || (key.getNumReports() != keyI.getNumReports())) {
      // licI is non-null at this point, because a null license already threw above; id 5 here
      // gives 0x0e05, or 3589.
      int errNum2 = 0x0e00 | licI.getId();
      log.error("Internal error " + errNum2);
      throw new IllegalArgumentException("Internal error " + errNum2 + ". please report to support@vendor.example");
    }
  }
}
