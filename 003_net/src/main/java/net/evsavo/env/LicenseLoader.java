/*
 * Reads the "license" property from EvsavoReports and parses its text into a License, giving null
 * when the property is unset.
 */
package net.evsavo.env;

import java.io.ByteArrayInputStream;

import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.EvsavoReports;

public class LicenseLoader {
    public static License loadLicense() throws LicenseException {
        final String xml = EvsavoReports.getProperty("license");
        if (xml == null) {
            return null;
        }

        // getBytes() encodes the XML text in the platform default charset before it is parsed.
        return License.readLicense(new ByteArrayInputStream(xml.getBytes()));
    }
}
