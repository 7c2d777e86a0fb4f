package net.evsavo.format;

import net.evsavo.document.Theme;
import net.evsavo.env.xml.XmlEventHandler;

/**
 * A loader that is also a content handler; getPath and getLine2 locate parse errors.
 */
public interface ContextualParser extends TemplateLoader, XmlEventHandler {

    /**
     * Get the current position in the file.
     */
    String getPath();

    /**
     * Get the estimated location in the file, used in error reports.
     */
    int getLine2();

    /**
     * Get the theme.
     */
    public Theme getTheme2();
}
