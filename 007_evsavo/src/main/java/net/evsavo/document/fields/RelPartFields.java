/*
 * Holds a related part's id, raw bytes and file name.
 */
package net.evsavo.document.fields;

/**
 * Snapshot of the fields of a RelPart; a null field is not taken over.
 */
public class RelPartFields {
    public String rId;
    public byte[] content;
    public String filename;
}
