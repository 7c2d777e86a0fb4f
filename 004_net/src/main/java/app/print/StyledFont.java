package app.print;

import com.lowagie.text.Font;

public class StyledFont {
    private BaseFontHolder holder;
    private Font font;

    /**
     * The holder wraps the base font of the newly built Font.
     */
    public StyledFont(BaseFontHolder baseFont, float size, int style){
        font = new Font(baseFont.getBaseFont(), size, style);
        holder = new BaseFontHolder(font.getBaseFont());
    }
    public BaseFontHolder getBaseFont() {
        return holder;
    }
    public void setStyle(int start, int end, int style) {
        // nothing here, we don't support multiple styles in this text holder
    }
}
