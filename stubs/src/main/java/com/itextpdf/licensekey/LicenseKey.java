// Stand-in for the licence loader of iText (com.itextpdf.licensekey, which no registry serves): it accepts no key.
package com.itextpdf.licensekey;

import java.io.InputStream;

public class LicenseKey {
    /** Always refuses: the stand-in holds no licence and checks none. */
    public static void loadLicenseFile(InputStream licenseFile) {
        throw new IllegalStateException("iText licence key refused: this build has no iText licence loader (stand-in)");
    }
}
