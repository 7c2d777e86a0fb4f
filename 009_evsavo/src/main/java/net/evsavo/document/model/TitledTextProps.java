/*
 * Text properties plus a heading, a caption, underline and strikethrough flags, and width bounds.
 */
package net.evsavo.document.model;

public class TitledTextProps extends TextPropsBase {
    public String heading;
    public Boolean underlined;
    public Boolean strikethrough;
    public String caption;
    public Integer maxWidth;
    public Integer minWidth;
}
