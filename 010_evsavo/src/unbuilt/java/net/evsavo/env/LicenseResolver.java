package net.evsavo.env;

import java.io.ByteArrayInputStream;

import net.evsavo.util.License;

public class LicenseResolver {
    /**
     * When set and non-empty, this text is used ahead of the "license" property.
     */
    public static String licenseText = null;

    // The core engine name to load the license by
    public static String licenseMode;

    public static License resolveLicense() {
        License license = null;
        boolean fromRestful = false;

        // licenseMode is static and is rewritten on every call.
        if (License.isRestful()) {
            fromRestful = true;
            licenseMode = "RESTfulEngine";
        } else {
            licenseMode = "javaengine";
        }

        if (null != licenseText && licenseText.length() > 0) {
            // This license is returned without any key check and may be null. getBytes uses the
            // platform default charset.
            license = License
                    .load(new ByteArrayInputStream(licenseText.getBytes()), licenseMode);
            return license;
        }

        // The license may also be supplied through the "license" property.
        String licenseProp = EvsavoWrapper.getProperty("license");

        if (null != licenseProp && licenseProp.length() > 0) {
            license = License
                    .load(new ByteArrayInputStream(licenseProp.getBytes()), licenseMode);
            if (null != license) {
                License.Key keySomething = license.getKey(1, 3);
                if (null != keySomething) {
                    return license;
                }
            }
        }
        if (null == license) {
            return null;
        }
        License.Key keyEngine = license.getKey(1, 3);
        if (null != keyEngine) {
            return license;
        }
        // In RESTful mode, use the license derived for key type 7 when the license has one.
        if (fromRestful && null != license.getKey(7, 3)) {
            return license.derive(7, 1, false);
        }
        return license;
    }

}
