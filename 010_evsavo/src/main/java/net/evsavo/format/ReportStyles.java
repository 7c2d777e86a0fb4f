package net.evsavo.format;

/**
 * The styles of a report's document, as a FormatContext returns them (FormatContext.getStyles).
 * Its users call no members of it.
 */
public class ReportStyles {
}
