/*
 * Element properties holding left and right text strings; it is not a TextPropsBase subclass.
 */
package net.evsavo.document.model;

public class PairTextProps extends BaseElementProps {
    public String leftText;
    public String rightText;
}
