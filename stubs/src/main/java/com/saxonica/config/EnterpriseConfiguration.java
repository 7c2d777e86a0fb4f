// Stand-in for Saxon EE (com.saxonica, which no registry serves; Saxon-HE is served): only the members this
// program calls.
package com.saxonica.config;

import java.io.BufferedReader;

import net.sf.saxon.Configuration;

/**
 * The Saxon-HE configuration under the enterprise name; schema awareness is not in it (HE's own
 * schema calls say so).
 */
public class EnterpriseConfiguration extends Configuration {
    /** The library's key is taken without reading it: this stand-in works as Saxon-HE. */
    public void supplyLicenseKey(BufferedReader key) {
    }
}
