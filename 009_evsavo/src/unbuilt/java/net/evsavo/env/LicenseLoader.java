/*
 * Builds a License from configuration: a non-empty api-key property wins, otherwise the raw
 * license property text is parsed as a stream, and with neither set the result is null.
 */
package net.evsavo.env;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.EvsavoReports;

public class LicenseLoader {

  /**
   * Load the license from the "api-key" or "license" property.
   *
   * @return license The license, or null if neither property is set.
   * @throws LicenseException If the license is invalid.
   */
  static public License loadLicense() throws LicenseException {
    License license;

    // check for API key
    String apiKey = EvsavoReports.getProperty("api-key");
    // An empty api-key counts as unset and falls through to the license property.
    if (apiKey != null && apiKey.length() > 0) {
      license = new License(apiKey, "javaEngine");

      // if no API key, see if have raw license text.
    } else {
      String strLicense = EvsavoReports.getProperty("license");
      if (strLicense == null || strLicense.length() == 0)
        return null;
      // The license text becomes bytes using the platform default charset before
      // License.fromStream reads it.
      InputStream reader = new ByteArrayInputStream(strLicense.getBytes());
      license = License.fromStream(reader, null);
    }

    return license;
  }
}
