/*
 * Holds a named binary payload with its content type. The nested ResourceEntry records a name, an
 * offset and a length, and keeps a list of child entries that starts empty. getData returns the
 * stored array itself, so callers share its contents with this object.
 */
package net.evsavo.chart;

import java.util.ArrayList;

/**
 * An embedded binary resource with a name and a content type.
 */
public class EmbeddedResource {
    private String name;
    private String contentType;
    private byte[] data;

    public EmbeddedResource(String name, String contentType, byte[] data) {
        this.name = name;
        this.contentType = contentType;
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getData() {
        return data;
    }

    /**
     * A named entry with child entries, an offset and a length.
     */
    public static class ResourceEntry {

        private String name;

        private ArrayList childList;

        private int offset;

        private int length;

        public ResourceEntry(String name, int offset, int length) {
            this.name = name;
            childList = new ArrayList();
            this.offset = offset;
            this.length = length;
        }

        public String getName() {
            return name;
        }

        /**
         * Returns the live list, so callers add children by changing it directly; the list is
         * untyped.
         */
        public ArrayList getChildren() {
            return childList;
        }

        public int getOffset() {
            return offset;
        }

        public int getLength() {
            return length;
        }
    }
}
