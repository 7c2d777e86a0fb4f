/*
 * Adds indent configuration and reset to the FormatParser contract.
 */
package net.evsavo.format;

public abstract class AbstractFormatParser implements FormatParser {

    public abstract void setIndent(int indent);

    public abstract void reset();

}
