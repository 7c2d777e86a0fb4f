/*
 * Wraps an iText BaseFont so callers can measure text widths in points. The font is either loaded
 * by BaseFont.createFont from a path with an encoding and embedding flag, or an existing BaseFont
 * is wrapped as is, in which case path stays null.
 */
package app.print;

import com.lowagie.text.DocumentException;
import com.lowagie.text.pdf.BaseFont;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

public class BaseFontHolder {
    private BaseFont baseFont;
    private String path;
    
    public static BaseFontHolder createBaseFont(String path, String encoding, boolean embedded) 
    throws IOException
    {
        return new BaseFontHolder(path, encoding,  embedded);
    }
    public BaseFontHolder(String path, String encoding, boolean embedded) 
        throws IOException
    {
        try {
            // A DocumentException from iText is rethrown as IOException whose message carries the
            // full stack trace text, so callers only handle IOException.
            baseFont = BaseFont.createFont(path, encoding, embedded);
        }
        catch (DocumentException e) {
            StringWriter stack = new StringWriter();
            e.printStackTrace(new PrintWriter(stack));
            throw new IOException("Error adding final images for printing.\n"+stack.toString());
        }
        this.path = path;
    }
    
    public BaseFontHolder(BaseFont baseFont) {
        this.baseFont = baseFont;
    }
    
    public float getWidth(String text, float size) {
        return baseFont.getWidthPoint(text, size);
    }
    public float getWidth(char ltr, float size) {
        return baseFont.getWidthPoint(ltr, size);
    }
    public BaseFont getBaseFont() {
        return baseFont;
    }
}
