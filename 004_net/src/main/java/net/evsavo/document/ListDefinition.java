package net.evsavo.document;

import java.io.Serializable;
import java.util.Random;

/**
 * A list definition: an id, name, type, styles and its levels.
 *
 */
public class ListDefinition extends ListLevelCollection implements Serializable, Comparable {

    /**
     * Serialization ID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * the unique id for this listDefinition.
     */
    private int id;

    /**
     * The template id. A copy gets a new random one.
     */
    private int templateId;

    /**
     * optional name of this reference
     */
    private String name;

    /**
     * list type.
     */
    private int listType;

    /**
     * True if we have any real items.
     */
    private boolean legit;

    /**
     * True if used in this document.
     */
    private boolean used = false;

    /**
     * True if this is an outline listing.
     */
    private boolean outline;

    /**
     * The list style. Default leave unset.
     */
    private StringProperty listStyle;

    /**
     * The style link. Default leave unset.
     */
    private StringProperty styleLink;

    /**
     * Random generator for the template ids of copies.
     */
    private static Random random = new Random();

    /**
     * Create a new set of formatting data.
     */
    public ListDefinition() {
        // -1 marks id and templateId as not yet assigned.
        templateId = -1;
        id = -1;
        name = "";
        // List type 1 is the default for a new definition.
        listType = 1;
        legit = false;
        outline = false;
        listStyle = new StringProperty();
        styleLink = new StringProperty();
    }

    /**
     * Create a new copy of the formatting data.
     *
     * @param other List definition to copy values from.
     */
    public ListDefinition(final ListDefinition other) {
        // The levels are copied by the ListLevelCollection copy constructor.
        super(other);
        id = other.id;
        // A copy keeps the id but draws a new random templateId. used is not copied, so a copy
        // starts as unused.
        templateId = random.nextInt();
        name = other.name;
        listType = other.listType;
        legit = other.legit;
        outline = other.outline;
        // New StringProperty objects, so the copy and the source do not hold the same style
        // objects.
        listStyle = new StringProperty(other.listStyle);
        styleLink = new StringProperty(other.styleLink);
    }

    /**
     * @param id The id to set.
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * the unique id for this listDefinition.
     *
     * @return Returns the id.
     */
    public int getId() {
        return id;
    }

    /**
     * @param templateId The templateId to set.
     */
    public void setTemplateId(int templateId) {
        this.templateId = templateId;
    }

    /**
     * @return Returns the templateId.
     */
    public int getTemplateId() {
        return templateId;
    }

    /**
     * @param name The name to set.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * optional name of this reference
     */
    public String getName() {
        return name;
    }

    /**
     * @param listType The listType to set.
     */
    public void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * @return Returns the listType.
     */
    public int getListType() {
        return listType;
    }

    /**
     * @param outline The outline to set.
     */
    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    /**
     * @return the listStyle
     */
    public StringProperty getListStyle() {
        return listStyle;
    }

    /**
     * @return the styleLink
     */
    public StringProperty getStyleLink() {
        return styleLink;
    }

    /**
     * Mark that this definition holds real data.
     */
    public void markLegit() {
        legit = true;
    }

    /**
     * @return True if we have any real items.
     */
    public boolean isLegit() {
        return legit;
    }

    /**
     * @param inUse True if used in this document.
     */
    public void setUsed(boolean inUse) {
        used = inUse;
    }

    /**
     * @return True if used in this document.
     */
    public boolean isUsed() {
        return used;
    }

    /**
     * Generate a string for this object (used in testing/debugging).
     *
     * @return The string to print for this object.
     */
    public String toString() {
        // The name part is left out when name is null.
        StringBuffer buf = new StringBuffer(("list{id:" + id) + ",tempId:" + templateId + ((name != null) ? (",name:" + name) : "") + ", ");
        buf.append(super.toString());
        return buf.toString();
    }

    /*
    * Default comparator. Sorts by id value.
    *
    * @param o Object to compare to.
    *
    * @return Proper sort for passed in comparitor.
    * @see java.lang.Comparable#compareTo(java.lang.Object)
    */
    public int compareTo(final Object o) {
        // Sorts by id in ascending order; o must be a ListDefinition or the cast throws.
        return id - ((ListDefinition) o).id;
    }
}
