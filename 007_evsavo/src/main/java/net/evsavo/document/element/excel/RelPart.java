/*
 * Holds one relationship part: a reference id, its raw bytes and a filename, built from an id and
 * bytes or from a fields snapshot.
 */
package net.evsavo.document.element.excel;

import java.io.Serializable;

import net.evsavo.document.fields.RelPartFields;

public class RelPart implements Serializable {


    /**
     * Sheet part reference Id.
     */
    private String rId;

    private byte[] content;

    private String filename;

    /**
     * The array is kept by reference and not copied, so getContent returns the same array that was
     * passed in.
     */
    public RelPart(String rId, byte[] content) {
        this.rId = rId;
        this.content = content;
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
	 * Create a RelPart from field object.
	 * @param fields Object having snapshot of fields.
	 */
	public RelPart(RelPartFields fields) {
		// Each member is set only when the snapshot value is non-null; otherwise it stays null.
		if (fields.rId != null)
			this.rId = fields.rId;

		if (fields.content != null)
			this.content = fields.content;

		if (fields.filename != null)
			this.filename = fields.filename;
	}
}
