// Stand-in for PDFNet (com.pdftron, a PDF conversion SDK that no registry serves): only the members this program
// calls; it converts nothing.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

public class PDFNet {
    /** Always refuses: the stand-in accepts no licence key (and has no native library to start). */
    public static void initialize(String licenseKey) throws PDFNetException {
        throw new PDFNetException("PDFNet is not in this build (stand-in): no licence key is accepted");
    }

    /**
     * Does nothing here; PDFNet frees its resources.
     */
    public static void terminate() {
    }
}
