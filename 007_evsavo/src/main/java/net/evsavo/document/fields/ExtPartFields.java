/*
 * Holds an extension part's relationship id, bytes, file name and text value as nullable public
 * fields.
 */
package net.evsavo.document.fields;

/**
 * Snapshot of the fields of an ExtPart; a null field is not taken over.
 */
public class ExtPartFields {
    public String rId;
    public byte[] content;
    public String filename;
    public String value;
}
