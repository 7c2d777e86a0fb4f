// Stand-in for PDFNet (com.pdftron, a PDF conversion SDK that no registry serves): only the members this program
// calls; it converts nothing.
package com.pdftron.common;

public class PDFNetException extends Exception {
    public PDFNetException(String message) {
        super(message);
    }
}
