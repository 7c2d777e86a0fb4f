/*
 * Element properties holding an InputStream with its length, a raw entry list, a PdfColor, a
 * BaseTag, and closed and finished flags.
 */
package net.evsavo.document.model;

import java.io.InputStream;
import java.util.List;

import net.evsavo.format.pdf.output.render.PdfColor;
import net.evsavo.tags.BaseTag;

public class StreamProps extends BaseElementProps {
    public InputStream input;
    public PdfColor pdfColor;
    public Integer length;
    public List entries;
    public BaseTag tag;
    public Boolean closed;
    public Boolean finished;
}
