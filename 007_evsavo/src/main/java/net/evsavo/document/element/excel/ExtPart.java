/*
 * Holds one extra sheet part: a reference id, its raw bytes, a filename and a text value. It is
 * built either from an id and bytes, with filename and value set later through setters, or from a
 * fields snapshot.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.fields.ExtPartFields;

public class ExtPart implements Serializable {


    /**
     * Sheet part reference Id.
     */
    private String rId;

    private byte[] content;

    private String filename;

    private String value;

    /**
     * The array is kept by reference and not copied, so getContent hands back the caller's own
     * array.
     */
    public ExtPart(String rId, byte[] content) {
        this.rId = rId;
        this.content = content;
    }

    public void setValue(String value)  {
        this.value = value;
    }

    public String getValue()  {
        return this.value;
    }

    public void setRId( String rId) {
        this.rId =  rId;
    }

    public String getRId() {
        return this.rId;
    }
    public byte[] getContent() {
        return this.content;
    }
    public void setFilename(String filename) {
        this.filename = filename;
    }
    public String getFilename() {
        return this.filename;
    }

	/**
	 * Create an ExtPart from field object.
	 * @param fields Object having snapshot of fields.
	 */
	public ExtPart(ExtPartFields fields) {
		// Each member is taken from the snapshot only when it is non-null; otherwise it stays at
		// its default of null.
		if (fields.rId != null)
			this.rId = fields.rId;

		if (fields.content != null)
			this.content = fields.content;

		if (fields.filename != null)
			this.filename = fields.filename;

		if (fields.value != null)
			this.value = fields.value;
	}
}
