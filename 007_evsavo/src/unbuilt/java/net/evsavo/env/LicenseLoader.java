package net.evsavo.env;

import java.io.ByteArrayInputStream;

import net.evsavo.util.License;
import net.evsavo.util.LicenseException;
import net.evsavo.xmlreport.EvsavoReports;

/**
 * This is the class that loads the license. It uses the api-key property if set, otherwise the license property.
 */
public class LicenseLoader {

    /**
     * @return - a License object, or null if neither property is set.
     */
    public static License getLicense() throws LicenseException {
        // api-key takes precedence over license, and an empty value counts as unset.
        String licenseProp = EvsavoReports.getProperty("api-key");
        if ((licenseProp != null) && (licenseProp.length() > 0))
            return new License(licenseProp, "javaEngine");

        licenseProp = EvsavoReports.getProperty("license");
        if ((licenseProp == null) || (licenseProp.length() == 0))
            return null;

        // The property text is turned into bytes with the platform default charset before parsing.
        return License.loadFromStream(new ByteArrayInputStream(licenseProp.getBytes()), null);
    }
}
