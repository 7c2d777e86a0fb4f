// Stand-in for Saxon EE (com.saxonica, which no registry serves; Saxon-HE is served): only the members this
// program calls.
package com.saxonica.config;

import java.io.BufferedReader;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.LicenseException;

/** The Saxon-HE configuration under the enterprise name; schema awareness is not in it. */
public class EnterpriseConfiguration extends Configuration {
    /** Always refuses: the stand-in accepts no licence key. */
    public void supplyLicenseKey(BufferedReader key) {
        throw new LicenseException("Saxon EE licence key refused: this build has no Saxon EE (stand-in)", LicenseException.INVALID);
    }
}
