package net.evsavo.format;

import net.evsavo.env.xml.TinyHandler;

/**
 * A template parser that is also a TinyHandler. It reports the tag ID and line of a failure, which
 * DefaultTemplateParser puts into its WordMLException.
 */
public interface FormatParser extends TemplateParser, TinyHandler {

    /**
     * Get the ID from the tag that was being worked on when the error occurred.
     *
     * @return the ID from the tag that was being worked on when the error occurred.
     */
    public abstract String getErrorLocation();

    /**
     * Return the line number the error occured on.  Note there are cases where we don't
     * know this (or the report is not on multiple lines), in that case we return 0.
     */
    public abstract int getErrorLine();
}
