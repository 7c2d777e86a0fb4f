/*
 * Text properties with first and second strings; the EmptyTextProps classes extend it.
 */
package net.evsavo.document.model;

public class PairTextProps2 extends TextPropsBase {
    public String firstText;
    public String secondText;
}
