package net.evsavo.document.element;

import net.evsavo.document.model.ExtDocProps;

/***
 * Record indicating an ole object (embedded image).
 */
public class ElementObject extends ElementPict
    {
    /** Program ID to embed object. */
    private String progId;
    /** The object index, else -1. */
    private int objectId;
    /** Embedded data. */
    private String data;
    /** ShapeType of the object. */
    private int shapeType;

    public ElementObject(int _shapeType)
        {
        // -1 means no object index. data starts empty and progId stays null.
        objectId = -1;
        shapeType = _shapeType;
        data = "";
        }

    /***
     *  Create a copy.
     */
    public ElementObject(ElementObject src)
        {
        super(src);
        // The copy shares the progId and data strings, which are immutable.
        progId = src.progId;
        objectId = src.objectId;
        data = src.data;
        shapeType = src.shapeType;
        }

    public ElementObject copyAt(int options, int goodContent)
        {
        return new ElementObject(this);
        }

    public int getType()
        {
        return 45;
        }

    /** ShapeType of the object. */
    public int getShapeType()
        {
        return shapeType;
        }

    /** Program ID to embed object. */
    public String getProgId()
        {
        return progId;
        }

    /** Program ID to embed object. */
    public void setProgId(String val)
        {
        progId = val;
        }

    /** The object index, else -1. */
    public int getObjectId()
        {
        return objectId;
        }

    /** The object index, else -1. */
    public void setObjectId(int val)
        {
        objectId = val;
        }

    public String getData()
        {
        return data;
        }

    /** store embedded data. */
    public void setData(String objData)
        {
        data = objData;
        }

    /**
     * create an ElementObject based on ExtDocProps.
     */
    public ElementObject(ExtDocProps src)
        {
        super(src);
        // Each source field is applied only when it is non-null. Otherwise progId and data stay
        // null, and objectId and shapeType stay 0 rather than -1.
        if (src.docName != null) progId = src.docName;
        if (src.docIndex != null) objectId = src.docIndex;
        if (src.docPath != null) data = src.docPath;
        if (src.docCount != null) shapeType = src.docCount;
        }

    /**
     * Create a copy of this object.
     *
     * @return a copy.
     */
    @Override
    public ElementPict copy(int options, int goodContent)
        {
        // copy and duplicate both go through copyAt, which ignores options and goodContent.
        return copyAt(options, goodContent);
        }

    /**
     * Create a copy of this object.
     *
     * @return a copy.
     */
    public Element duplicate(int options, int goodContent)
        {
        return copyAt(options, goodContent);
        }

    }
