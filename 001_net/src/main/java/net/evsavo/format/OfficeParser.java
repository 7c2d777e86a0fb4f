/*
 * Adds the current stack path, the element count and the Theme to document parsing and XML event
 * handling.
 */
package net.evsavo.format;

import net.evsavo.document.Theme;
import net.evsavo.env.xml.XmlEventHandler;

/**
 * Parses the template file.
 */
public interface OfficeParser extends DocumentParser, XmlEventHandler
    {
    String getStackPath();
    int getNumElements();
    Theme getTheme();
    }
