/*
 * Holds a named binary payload with an optional MIME type and description. The content array is
 * set only at construction or from props.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.model.EmbeddedPartProps;

public class EmbeddedPart implements Serializable
{
    private String name;
    private byte[] content;
    private String mimeType;
    private String description;

    public EmbeddedPart(String name, byte[] content)
    {
        this.name = name;
        this.content = content;
    }

    public void setDescription(String description) { this.description = description; }
    public String getDescription() { return this.description; }

    public void setName(String name) { this.name = name; }
    public String getName() { return this.name; }

    /**
     * Returns the stored array itself, so changes the caller makes to it show up in this part.
     */
    public byte[] getContent() { return this.content; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }
    public String getMimeType() { return this.mimeType; }

    /**
     * Copies only the non-null props fields, so an absent name, content, MIME type or description
     * stays null.
     */
    public EmbeddedPart(EmbeddedPartProps bin)
    {
        if (bin.name != null)
            this.name = bin.name;
        if (bin.content != null)
            this.content = bin.content;
        if (bin.mimeType != null)
            this.mimeType = bin.mimeType;
        if (bin.description != null)
            this.description = bin.description;
    }
}
