package net.evsavo.document.element.excel;

import java.io.Serializable;

/**
 * Represents a named "style" in excel.
 */
public final class NamedStyle implements Serializable {
    /**
     * Both the class and its fields are final, so an instance never changes after construction.
     */
    private final String name;
    private final int id;
    private final int builtInId;

    public NamedStyle(String name, int id, int builtInId) {
        this.name = name;
        this.id = id;
        this.builtInId = builtInId;
    }

    /**
     * Returns the name of the style.
     *
     * @return the name of the style.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the style ID.
     *
     * @return the style ID.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the built-in style ID.
     *
     * @return the built-in style ID.
     */
    public int getBuiltInId() {
        return builtInId;
    }

    /**
     * Create a NamedStyle from a NamedStyleFields.  NOTE: This method does not copy
     * the source values, which can be a problem if the source object is used for
     * something else too.  Care must be taken in using this method.
     * @param fields the source fields data to copy from.
     */
    public NamedStyle(net.evsavo.document.fields.NamedStyleFields fields) {
        // A missing name stays null. A missing id or builtInId becomes 0, so an absent value
        // cannot be told apart from an explicit 0.
        if (fields.name != null)
            this.name = fields.name;
        else
            this.name = null;
        if (fields.id != null)
            this.id = fields.id;
        else
            this.id = 0;
        if (fields.builtInId != null)
            this.builtInId = fields.builtInId;
        else
            this.builtInId = 0;
    }
}
