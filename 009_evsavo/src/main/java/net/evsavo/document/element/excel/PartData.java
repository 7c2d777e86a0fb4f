/*
 * Holds a named byte array with an optional label; PivotCache stores instances of it as its
 * records.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.model.PartDataProps;

public class PartData implements Serializable
{
    private String name;
    private byte[] data;
    private String label;

    public PartData(String name, byte[] data)
    {
        this.name = name;
        this.data = data;
    }

    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }

    public byte[] getData() { return this.data; }

    public void setLabel(String label) { this.label = label; }
    public String getLabel() { return this.label; }

    /**
     * Copies only the non-null props fields; the others, including name and data, stay null.
     */
    public PartData(PartDataProps bin)
    {
        if (bin.name != null)
            this.name = bin.name;
        if (bin.data != null)
            this.data = bin.data;
        if (bin.label != null)
            this.label = bin.label;
    }
}
