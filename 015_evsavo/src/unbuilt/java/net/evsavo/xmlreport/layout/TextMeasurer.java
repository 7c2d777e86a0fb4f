/*
 * Measures how wide a text run renders by giving the output formatter one font item built from the
 * character element (or the document default) and one string item, laying it out, then scaling the
 * width by 20 and adding fixed padding.
 */
package net.evsavo.xmlreport.layout;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.xmlreport.TextFormatter;
import net.evsavo.xmlreport.text.FontItem;
import net.evsavo.xmlreport.text.StringItem;
import net.evsavo.xmlreport.text.TextItem;

public class TextMeasurer {

    public static int measureTextWidth(DocState docState, ElementChar charOn, String text, int fontSize, String fontName ) throws IOException, OutputLimitationException {
        // Null or empty text measures 0 and never touches the document state.
        if ((text == null) || text.isEmpty())
            return 0;

        if (charOn == null) {
            // no character element passed in, use the document default
            net.evsavo.env.Checkpoint.hit();
            charOn = docState.getDocument().getDefaultChar();
        }

        TextFormatter writ = docState.getOutput().getFormatter();

        FontAttributes font = docState.getDocument().getFontAttributes(fontName);
        new OutputEnvironmentJava(docState);

        String family = charOn.getFontName(docState);
        // Any font scaler adjusts the size before it goes into the font item.
        if (docState.getFontScaler() != null)
            fontSize = docState.getFontScaler().adjustFontSize(fontSize);

        // Without font attributes for fontName, the family stays 4.
        int fontFamily = 4;
        if (font != null)
            fontFamily = font.getFamily();
        ArrayList<TextItem> arrItems = new ArrayList<TextItem>();
        arrItems.add(new FontItem(charOn.getBoldProp(), charOn.getItalicProp(), charOn.getUnderlineProp(), charOn.getStrikeProp(), charOn.getForeColor(), charOn.getBackColor(), family, fontSize, fontFamily, charOn.getLocale()));
        arrItems.add(new StringItem(text));
        // The formatter comes from the shared output, so its items are set right before layout.
        writ.setItems(arrItems);
        // Integer.MAX_VALUE is the layout width; a width of 12.34 gives 246 after truncation, so
        // 257 is returned.
        int width = (int) (writ.layout(Integer.MAX_VALUE, false, false).getWidth() * 20.0);
        return width + 11; // padding added to the measured width
    }
}
