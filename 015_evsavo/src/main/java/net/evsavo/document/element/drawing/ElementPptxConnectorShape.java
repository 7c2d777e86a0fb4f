package net.evsavo.document.element.drawing;

import net.evsavo.document.element.Element;
import net.evsavo.format.pptx.PptxShape;
import net.evsavo.format.pptx.ShapeTree;

public class ElementPptxConnectorShape extends Element
{
    /**
     * The shape.
     */
    private PptxShape shape;

    /**
     * The shape tree.
     */
    private ShapeTree spTree;

    /**
     * ctor.
     *
     * @param shape the shape.
     */
    public ElementPptxConnectorShape(PptxShape shape)
    {
        // The shape tree stays null until setSpTree is called.
        this.shape = shape;
    }

    /**
     * Make a copy of this element. The copy shares the shape and the shape tree.
     *
     * @param copyProps should properties be copied
     * @param copyBody  should the objects in a body be put into the new copy
     * @return A clone of this element.
     */
    @Override
    public Element duplicate(int copyProps, int copyBody)
    {
        // The flags are not read, so every copy is the same: it holds the same shape object, not a
        // new one.
        ElementPptxConnectorShape ret = new ElementPptxConnectorShape(this.shape);
        // The constructor leaves the shape tree null, so it has to be copied here, or the copy
        // would have no shape tree.
        ret.spTree = this.spTree;
        return ret;
    }

    /**
     * @return The type of Element.
     */
    @Override
    public int getType()
    {
        // Every instance reports this same fixed type code.
        return 64;
    }

    /**
     * Access the object represented by this element.
     *
     * @return the object this shape represents.
     */
    public PptxShape getShape()
    {
        return shape;
    }

    /**
     * Save the object this shape represents.
     */
    public void setShape(PptxShape shapeObject)
    {
        this.shape = shapeObject;
    }


    /**
     * Access shape tree.
     *
     * @return spTree
     */
    public ShapeTree getSpTree()
    {
        return spTree;
    }

    /**
     * Save the shape tree.
     *
     * @param spTree The shape tree.
     */
    public void setSpTree(ShapeTree spTree)
    {
        this.spTree = spTree;
    }


}
