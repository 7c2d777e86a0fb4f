/*
 * Cell formatting built on CellHostProps' width layout and parent: horizontal and vertical
 * alignment, an EdgeProperty, border, background, text direction, wrap and fit flags, top and
 * bottom margins, and an Element reference.
 */
package net.evsavo.document.model;

import net.evsavo.document.Background;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.TextDirection;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.drawing.EdgeProperty;

public class TableCellProps extends CellHostProps {
    public HorzAlignProperty horzAlign;
    public VertAlignProperty vertAlign;
    public EdgeProperty drawing;
    public BorderProperty border;
    public Background background;
    public TextDirection textDirection;
    public Boolean wrap;
    public Integer marginTop;
    public Integer marginBottom;
    public Boolean fitToCell;
    public Element element;
}
