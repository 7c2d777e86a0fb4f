package net.evsavo.document;

import java.io.Serializable;
import java.util.Random;

import net.evsavo.document.model.DocHeaderProps;

/**
 * The list formatting used with paragraphs.
 */
public class ParaList extends ParaSubCollection implements Serializable, Comparable
{
    public final static int STYLE_NONE = 0;
    public final static int STYLE_BULLET = 1;
    public final static int STYLE_NUMBER = 2;

    /**
     * The permanent ID within file.
     */
    private int id;

    /**
     * The temp ID while processing.
     */
    private int tempId;

    /**
     * Display name of the list.
     */
    private String name;

    private int level;

    /**
     * True if the list is hidden.
     */
    private boolean hidden = false;

    /**
     * Flag that says any change to this list is prohibited.
     */
    private boolean locked;

    private String prefix;

    private String suffix;

    private static Random RANDOM = new Random();

    private DocHeader docHeader;

    /**
     * Create a default ParaList object.
     */
    public ParaList(DocHeader docHeader)
    {
        super();
        this.docHeader = docHeader;
        // Both IDs start at -1 until they are set.
        id = tempId = -1;
        name = "";
        level = 1;
        locked = false;
    }

    /**
     * Create a copy of a ParaList object.
     *
     * @param list - ParaList object to copy
     */
    public ParaList(DocHeader docHeader, ParaList list)
    {
        super(list);
        this.docHeader = docHeader;
        this.id = list.id;
        // The copy keeps the permanent id but gets a new random temp ID, which may repeat another
        // list's. The hidden flag is not copied and stays false.
        this.tempId = RANDOM.nextInt();
        this.name = list.name;
        this.level = list.level;
        this.locked = list.locked;
        this.prefix = list.prefix;
        this.suffix = list.suffix;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public int getId()
    {
        return id;
    }

    public void setTempId(int id)
    {
        this.tempId = id;
    }

    public int getTempId()
    {
        return tempId;
    }

    public String getTempIdHex()
    {
        // Integer.toHexString gives unsigned two's-complement digits, so a negative ID is already
        // 8 digits long. For example, 255 gives "ff", which is padded to "000000ff".
        String hexId = Integer.toHexString(tempId);

        // pad to 8 hex digits
        while (hexId.length() < 8)
        {
            if ((hexId.length() > 0) && (hexId.charAt(0) == -1))
                hexId = "-0" + hexId.substring(1);
            else
                hexId = "0" + hexId;
        }
        return hexId;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setLevel(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean isLocked()
    {
        return locked;
    }

    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    public String getPrefix()
    {
        return prefix;
    }

    public void setPrefix(String prefix)
    {
        this.prefix = prefix;
    }

    public String getSuffix()
    {
        return suffix;
    }

    public void setSuffix(String suffix)
    {
        this.suffix = suffix;
    }

    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public DocHeader getDocHeader()
    {
        return docHeader;
    }

    public String toString()
    {
        StringBuffer b = new StringBuffer("list{" +
                "id:" + id + ",tempId:" + tempId + (name != null ? ",name:" + name : "") + ", ");
        b.append(super.toString());
        return b.toString();
    }

    public int compareTo(Object o)
    {
        // if we get null, throw NullPointerException immediately.
        if (o == null)
            throw new NullPointerException();

        if (!(o instanceof ParaList))
            throw new ClassCastException();

        ParaList list = (ParaList) o;

        // Lists are ordered by id, then by name only when both names are non-null. If either name
        // is null, equal ids compare as 0.
        int ret = this.id - list.id;
        if (ret != 0)
            return ret;

        if ((this.name == null) || (list.name == null))
            return ret;
        return this.name.compareTo(list.name);
    }

    public boolean equals(Object o)
    {
        // Equality ignores id, tempId, name and hidden, while compareTo orders by id and name.
        if ((o == null) || (!(o instanceof ParaList)))
            return false;
        ParaList list2 = (ParaList) o;

        if (list2.locked != this.locked)
            return false;
        if (list2.level != this.level)
            return false;
        // A null prefix matches only another null prefix.
        if ((this.prefix == null) != (list2.prefix == null))
            return false;
        if ((this.prefix != null) && (!this.prefix.equals(list2.prefix)))
            return false;
        if ((this.suffix == null) ? (list2.suffix != null) : !(this.suffix.equals(list2.suffix)))
            return false;

        return super.equals(o);
    }

    /**
     * Creates a ParaList from a stored model.
     *
     * @param model - the stored model
     */
    public ParaList(DocHeaderProps model)
    {
        // The model fields are reused under other names, such as majorVersion for id and pageCount
        // for level. Unset fields keep the defaults of the other constructor: ids -1, name "" and
        // level 1.
        super(model);
        id = tempId = -1;
        name = "";
        level = 1;
        if (model.majorVersion != null)
            this.id = model.majorVersion;
        if (model.minorVersion != null)
            this.tempId = model.minorVersion;
        if (model.producer != null)
            this.name = model.producer;
        if (model.pageCount != null)
            this.level = model.pageCount;
        if (model.encrypted != null)
            this.hidden = model.encrypted;
        if (model.protectedFlag != null)
            this.locked = model.protectedFlag;
        if (model.title != null)
            this.prefix = model.title;
        if (model.author != null)
            this.suffix = model.author;
        if (model.header != null)
            this.docHeader = model.header;
    }

}
