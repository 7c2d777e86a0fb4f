package net.evsavo.xmlreport.layout;

import java.io.IOException;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.OutputLimitationException;

/**
 * Measures characters for the layout.
 */
public interface CharMetrics {
    /**
     * Measure text drawn with the given character's formatting.
     *
     * @param font the character (font) to measure with.
     * @param text the text to measure.
     * @return the measurements.
     */
    int[] measureChar(ElementChar font, String text) throws IOException, net.evsavo.env.OutputLimitationException;
}
