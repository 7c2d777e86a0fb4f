/*
 * Single-method callback that measures text for a character element, returning an array of widths.
 */
package layout2;

import java.io.IOException;

import net.evsavo.document.element.ElementChar;
import net.evsavo.env.OutputLimitationException;

/**
 * Measures character widths for line layout.
 */
public interface CharWidthProvider {
    int[] measureWidths(ElementChar ch, String text) throws IOException, OutputLimitationException;
}
