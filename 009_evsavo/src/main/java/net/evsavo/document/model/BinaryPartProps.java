/*
 * Bundles a named byte payload with its size, MIME type and a raw child list.
 */
package net.evsavo.document.model;

import java.util.ArrayList;

public class BinaryPartProps {
    public Integer size;
    public String name;
    public byte[] data;
    public String mimeType;
    public ArrayList children;
}
