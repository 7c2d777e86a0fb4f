/*
 * Pairs an integer id with a name and compares pairs by both values.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.model.IdNamePairProps;

public class IdNamePair implements Serializable
{
    private int id;
    private String name;

    public IdNamePair(int id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public IdNamePair(IdNamePair source)
    {
        this.id = source.id;
        this.name = source.name;
    }

    public int getId() { return id; }
    public String getName() { return name; }

    /**
     * Formats any number through its own toString alone; the id and name play no part.
     */
    public String format(Number value)
    {
        return value.toString();
    }

    public boolean equals(Object other)
    {
        if (this == other)
            return true;
        if (other == null || getClass() != other.getClass())
            return false;

        final IdNamePair that = (IdNamePair)other;

        if (id != that.id)
            return false;
        // name.equals and name.hashCode are called directly, so equals and hashCode expect a
        // non-null name.
        if (!name.equals(that.name))
            return false;

        return true;
    }

    public int hashCode()
    {
        int result;
        result = id;
        // XORs the id into the name's hash, so id 0 gives just name.hashCode().
        result = result ^ name.hashCode();
        return result;
    }

    /**
     * A null id in the props leaves id at 0, and a null name leaves name null.
     */
    public IdNamePair(IdNamePairProps bin)
    {
        if (bin.id != null)
            this.id = bin.id;
        if (bin.name != null)
            this.name = bin.name;
    }
}
