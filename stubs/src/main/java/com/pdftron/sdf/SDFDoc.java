// Stand-in for PDFNet (com.pdftron, a PDF conversion SDK that no registry serves): only the members this program
// calls; it converts nothing.
package com.pdftron.sdf;

public class SDFDoc {
    public enum SaveMode {
        INCREMENTAL
    }
}
