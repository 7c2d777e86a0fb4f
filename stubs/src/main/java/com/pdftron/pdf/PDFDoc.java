// Stand-in for PDFNet (com.pdftron, a PDF conversion SDK that no registry serves): only the members this program
// calls; it converts nothing.
package com.pdftron.pdf;

import com.pdftron.common.PDFNetException;
import com.pdftron.sdf.SDFDoc;

/** An empty document: it has no pages and nothing to save. */
public class PDFDoc {
    public PDFDoc() throws PDFNetException {
    }

    /**
     * Always throws; PDFNet writes the document to the path.
     */
    public void save(String path, SDFDoc.SaveMode mode, Object progress) throws PDFNetException {
        throw new PDFNetException("PDFNet is not in this build (stand-in): no PDF to save to " + path);
    }

    public int getPageCount() throws PDFNetException {
        return 0;
    }

    public void close() throws PDFNetException {
    }
}
