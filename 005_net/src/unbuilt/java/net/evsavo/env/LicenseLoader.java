package net.evsavo.env;

import java.io.ByteArrayInputStream;

import net.evsavo.util.LicenseData;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * Loads the Java version of the license.
 */
public class LicenseLoader {

    /**
     * Loads the Java version of the license from the "license" property.
     * @return the license or null if no license has been set.
     * @throws LicenseException if an error occurred in decoding the license.
     */
    static public LicenseData loadLicense() throws LicenseException {
        // A missing property is not an error; the caller gets null and must handle running without
        // a license.
        String key = EvsavoReports.getProperty("license");
        if (key == null)
            return null;

        // getBytes uses the platform default charset, so the key's bytes can differ between
        // machines if it has non-ASCII characters.
        return LicenseData.read(new ByteArrayInputStream(key.getBytes()));
    }
}
