/*
 * Wraps an imported PDF stream as a document element. The tag-and-stream constructor parses the
 * stream with PdfColor at once and keeps the page count and the page list read by PdfPages, while
 * the copy and props constructors only take over existing values. Copies share the same stream,
 * reader and page list, so close, which closes the reader and then the stream, ends them for every
 * copy. The paragraph-break flags only store values for IElementParaBreak callers.
 */
package net.evsavo.document.element;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.evsavo.document.model.StreamProps;
import net.evsavo.format.pdf.output.reader.PdfColor;
import net.evsavo.format.pdf.output.reader.PdfPages;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.ImportTag;

public class ElementPdf extends Element implements IElementParaBreak {

    private BaseTag tag;
    private InputStream inputStream;
    private PdfColor reader;
    private int pageCount;
    private List pages;
    private boolean paraBreak;
    private boolean paraBreakEnd;

    /**
     * Parsing must come before getPageCount and readPages, which both read from the parsed reader;
     * an IOException from any of these steps propagates out of the constructor.
     */
    public ElementPdf(ImportTag tag, InputStream stream) throws IOException {
        this.tag = tag;
        inputStream = stream;
        reader = new PdfColor(inputStream);
        reader.parse();
        pageCount = reader.getPageCount();
        pages = PdfPages.readPages(reader);
    }


    public ElementPdf(ElementPdf c) {
        super(c);
        inputStream = c.inputStream;
        reader = c.reader;
        pageCount = c.pageCount;
        pages = c.pages;
        tag = c.tag;
        paraBreak = c.paraBreak;
        paraBreakEnd = c.paraBreakEnd;
    }

    public BaseTag getTag() {
        return tag;
    }

    public PdfColor getReader() {
        return reader;
    }

    public int getPageCount() {
        return pageCount;
    }

    public List getPages() {
        return pages;
    }

    @Override
    public boolean getParaBreak() {
        return paraBreak;
    }

    @Override
    public void setParaBreak(boolean value) {
        paraBreak = value;
    }

    @Override
    public boolean getParaBreakEnd() {
        return paraBreakEnd;
    }

    @Override
    public void setParaBreakEnd(boolean value) {
        paraBreakEnd = value;
    }

    public void close() throws IOException {
        reader.close();
        inputStream.close();
    }

    @Override
    public int getType() {
        return 26;
    }

    /**
     * offset and length are ignored; the result is always a whole copy made by the copy
     * constructor.
     */
    public ElementPdf copy(int offset, int length) {
        return new ElementPdf(this);
    }

    /**
     * Each field is taken from props only when that prop is non-null; the others keep their Java
     * defaults.
     */
    public ElementPdf(StreamProps props) {
        super(props);
        if (props.inputStream != null)
            this.inputStream = props.inputStream;
        if (props.reader != null)
            this.reader = props.reader;
        if (props.pageCount != null)
            this.pageCount = props.pageCount;
        if (props.pages != null)
            this.pages = props.pages;
        if (props.tag != null)
            this.tag = props.tag;
        if (props.paraBreak != null)
            this.paraBreak = props.paraBreak;
        if (props.paraBreakEnd != null)
            this.paraBreakEnd = props.paraBreakEnd;
    }

    @Override
    public Element duplicate(int offset, int length) {
        return copy(offset, length);
    }
}
