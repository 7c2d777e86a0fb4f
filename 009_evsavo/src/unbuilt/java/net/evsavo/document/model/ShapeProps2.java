/*
 * Abstract shape properties built mostly from property objects: fill, outline, glow, shadow and
 * effect, rotation, alpha, visibility and hidden flags, alt text, z-order, size and position,
 * geometry, text box, border, background and margin, plus layer and group ids, a colour scheme and
 * a theme.
 */
package net.evsavo.document.model;

import net.evsavo.document.Background;
import net.evsavo.document.BoolProperty;
import net.evsavo.document.Border;
import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.drawing.AxisSet;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.MarginReference;
import net.evsavo.document.element.drawing.PageRegion;
import net.evsavo.document.element.drawing.PositionType;
import net.evsavo.format.pptx.Shape2;
import net.evsavo.util.xml.Element2;

public abstract class ShapeProps2 extends BaseProps {
    public Dimensions fill;
    public EdgeProperty outline;
    public IntProperty rotation;
    public AxisSet shadow;
    public EdgeProperty glow;
    public PositionType effect;
    public IntProperty alpha;
    /**
     * visible and the later hidden are independent BoolProperty fields, and nothing here keeps
     * them opposite.
     */
    public BoolProperty visible;
    public StringProperty altText;
    public BoolProperty hidden;
    public IntProperty zOrder;
    public IntProperty width;
    public PageRegion geometry;
    public MarginReference textBox;
    public IntProperty left;
    public IntProperty top;
    public Border border;
    public Background background;
    public IntProperty height;
    public IntProperty margin;

    /**
     * Plain boxed Integers, unlike the IntProperty fields above.
     */
    public Integer layerId;

    public Integer groupId;

    public Element2 colorScheme;
    public Shape2 theme;
}
