/*
 * Adds an index and color value to template loading and XML event handling.
 */
package net.evsavo.format;

import net.evsavo.env.xml.XmlEventHandler;

/**
 * A color reference.
 *
 */
public interface ColorRef extends TemplateLoader, XmlEventHandler {
    public int getIndex();

    public String getColorValue();
}
