// Stand-in for PDFNet (com.pdftron, a PDF conversion SDK that no registry serves): only the members this program
// calls; it converts nothing.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;

public class Convert {
    /**
     * Always throws, where PDFNet converts the office file into the document.
     */
    public static void officeToPdf(PDFDoc doc, String inputPath, Object options) throws PDFNetException {
        throw new PDFNetException("PDFNet is not in this build (stand-in): cannot convert " + inputPath + " to PDF");
    }
}
