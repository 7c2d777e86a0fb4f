/*
 * Same name, bytes and MIME type as BinaryPartProps, without size or children.
 */
package net.evsavo.document.model;

public class BinaryPartPropsB {
    public String name;
    public byte[] data;
    public String mimeType;
}
