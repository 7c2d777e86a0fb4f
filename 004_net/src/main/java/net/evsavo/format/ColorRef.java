package net.evsavo.format;

import net.evsavo.env.xml.TinyReadHandler;

/**
 * A color reference.
 *
 */
public interface ColorRef extends TemplateLoader, TinyReadHandler {
    /**
     * Implementers supply both the index and the color value; no range or format is fixed here.
     */
    public int getIndex();

    public String getColorValue();
}
