package net.evsavo.format;

import net.evsavo.document.Theme;
import net.evsavo.env.xml.XmlEventSink;

/**
 * Document part interface. A parser for one part of a document, fed by the XML events of that part.
 */
public interface DocumentPart extends XmlEventSink, TemplateParser {
    /**
     * DocumentParser uses getPartName and getLineNumber to say where a failed parse stopped.
     */
    public abstract String getPartName();                      // this is ONLY for error output
    public abstract int getLineNumber();          // this is ONLY for error output

    /** The current theme being used. */
    public Theme getTheme();
}
