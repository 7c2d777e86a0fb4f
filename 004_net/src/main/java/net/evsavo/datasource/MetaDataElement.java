/*
 * Describes one node of a metadata tree: a name, a select string, a description, a data-type code
 * from the DATA_ constants and a node-kind code from the TYPE_ constants, plus an array of child
 * nodes. Only the children can change after construction, through setChildren, so nodes can be
 * created first and linked into a tree afterwards.
 */
package net.evsavo.datasource;

public class MetaDataElement
{
    public static final int DATA_OTHER = 0;
    public static final int DATA_LONG = 1;
    public static final int DATA_DOUBLE = 2;
    public static final int DATA_STRING = 3;
    public static final int DATA_BLOB = 4;
    public static final int DATA_DECIMAL = 5;
    public static final int DATA_DATETIME = 6;

    public static final int TYPE_OTHER = 0;
    public static final int TYPE_TABLES = 1;
    public static final int TYPE_TABLE = 2;
    public static final int TYPE_COLUMN = 3;
    public static final int TYPE_NODE = 4;
    public static final int TYPE_ATTRIBUTE = 5;
    public static final int TYPE_STATUS = 6;
    public static final int TYPE_STAT = 7;


    private String name;
    private String select;
    private String description;
    private int dataType;
    private MetaDataElement[] children;
    private int metaType;

    public MetaDataElement(String name, String select, String description, int dataType, int metaType)
    {
        this.name = name;
        this.select = select;
        this.description = description;
        this.dataType = dataType;
        this.metaType = metaType;
        // An empty array rather than null, so a leaf built this way can have getChildren looped
        // over with no null check; the six-argument constructor stores whatever array it is given,
        // null included.
        this.children = new MetaDataElement[0];
    }

    public MetaDataElement(String name, String select, String description, int dataType, int metaType, MetaDataElement[] children)
    {
        this.name = name;
        this.select = select;
        this.description = description;
        this.dataType = dataType;
        this.metaType = metaType;
        this.children = children;
    }

    public String getName()
    {
        return(name);
    }


    public String getSelect()
    {
        return(select);
    }


    public String getDescription()
    {
        return(description);
    }


    public int getDataType()
    {
        return(dataType);
    }

    public int getMetaType()
    {
        return(metaType);
    }


    /**
     * Returns the stored array itself, so writing into it changes this node's children.
     */
    public MetaDataElement[] getChildren()
    {
        return(children);
    }


    public void setChildren(MetaDataElement[] children)
    {
        this.children = children;
    }
}
