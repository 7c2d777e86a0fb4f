/*
 * Reads the license text from the "license" report property and parses it with
 * License.readLicense; returns null when the property is not set.
 */
package net.evsavo.env;

import java.io.ByteArrayInputStream;

import net.evsavo.util.LicenseException;
import net.evsavo.util.License;
import net.evsavo.xmlreport.ReportLocale;

/**
 * defines the default license. otherwise there is no license.
 */
public class LicenseLoader {

    public static License loadLicense() throws LicenseException {

        String lic = ReportLocale.getProperty("license");
        if (lic == null)
            return null;

        // The bytes come from the platform default charset.
        return License.readLicense(new ByteArrayInputStream(lic.getBytes()));
    }
}
