/*
 * Name, bytes and MIME type as in BinaryPartPropsB, plus a separate extension string.
 */
package net.evsavo.document.model;

public class BinaryPartPropsC {
    public String name;
    public byte[] data;
    public String mimeType;
    public String extension;
}
