/*
 * Extends ParaBase with a style name, level, frame, indents, keep flags, left and right borders, a
 * ListBody, and first and last paragraphs.
 */
package net.evsavo.document.model;

import net.evsavo.document.ListBody;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.XmlElementProperty;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaProps;

public class ParaProps extends ParaBase {
    public String styleName;
    public Integer level;
    public RectangleInt frame;
    public Boolean keepNext;
    public Integer indentLeft;
    public Integer indentRight;
    public Boolean keepLines;
    public XmlElementProperty leftBorder;
    public XmlElementProperty rightBorder;
    public ElementParaProps paraProps;
    public ListBody body;
    /**
     * first and last are independent references, and nothing here ties them to the contents of
     * body.
     */
    public ElementPara first;
    public ElementPara last;
}
