/*
 * Text properties plus a form index, prefix, format, suffix, wrap text, separator and hidden flag.
 */
package net.evsavo.document.model;

public class FormTextProps extends TextPropsBase {
    public Integer formIndex;
    public String prefix;
    public String format;
    public String suffix;
    public String wrapText;
    public String separator;
    public Boolean hidden;
}
