package net.evsavo.report.data;

/**
 * The base of the extended processing context (see ProcessingContext).
 */
public interface ProcessingBase {
}
