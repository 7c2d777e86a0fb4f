/*
 * Text properties plus paragraph text, an inline flag and an ElementPara.
 */
package net.evsavo.document.model;

import net.evsavo.document.element.ElementPara;

public class ParaTextProps extends TextPropsBase {
    public String paraText;
    public Boolean inline;
    public ElementPara paragraph;
}
