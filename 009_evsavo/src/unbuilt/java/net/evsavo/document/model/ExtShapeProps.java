/*
 * Concrete shape properties extending ShapeProps2 with position, fill, name, rotation angle, text
 * and alt text, flip flags, z-index, id, lock and visibility, a ShapeTree style, an XmlDocument
 * node, raw bytes, a BaseTag and content flags.
 */
package net.evsavo.document.model;

import net.evsavo.document.BoolProperty;
import net.evsavo.document.IntProperty;
import net.evsavo.document.StringProperty;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.pptx.ShapeTree;
import net.evsavo.tags.BaseTag;

public class ExtShapeProps extends ShapeProps2 {
    public IntProperty shapeLeft;
    public IntProperty shapeTop;
    public EdgeProperty shapeFill;
    public StringProperty shapeName;
    /**
     * An Integer separate from the inherited IntProperty rotation; the two are not synchronised
     * here.
     */
    public Integer rotationAngle;
    public String shapeText;
    public Integer flipFlags;
    public String shapeAlt;
    public Integer zIndex;
    public Integer shapeId;
    public Boolean locked;
    public BoolProperty visibility;
    public ShapeTree shapeStyle;
    public XmlDocument xmlNode;
    public byte[] rawData;
    public BaseTag tag;
    public Boolean hasText;
    public Boolean hasImage;
}
