/*
 * Holds a loaded format file as its name and raw bytes, plus an optional thumbnail and any number
 * of named parts, each with its own bytes and content type; the class and its parts are
 * Serializable so a loaded package can be stored whole.
 */
package net.evsavo.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Holding place for the files that had been loaded from a format file.
 */
public class FormatPackage implements Serializable {
    private String name;
    private byte[] data;
    private byte[] thumbnail;
    /**
     * Raw list of DataPart entries in the order addPart added them; it starts empty and is never
     * null.
     */
    private List parts;

    public FormatPackage(String name, byte[] data) {
        this.name = name;
        this.data = data;
        this.parts = new ArrayList();
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns the stored array itself, not a copy, so changes made by the caller show in the
     * package.
     */
    public byte[] getData() {
        return this.data;
    }

    /**
     * Null until setThumbnail is called.
     */
    public byte[] getThumbnail() {
        return this.thumbnail;
    }

    public void setThumbnail(byte[] value) {
        this.thumbnail = value;
    }

    public void addPart(FormatPackage.DataPart part) {
        this.parts.add(part);
    }

    public List getParts() {
        return this.parts;
    }

    public static class DataPart implements Serializable {
        private String name;
        private byte[] data;
        private String contentType;

        public DataPart(String name, byte[] data, String contentType) {
            this.name = name;
            this.data = data;
            this.contentType = contentType;
        }

        public String getName() {
            return this.name;
        }

        public byte[] getData() {
            return this.data;
        }

        public String getContentType() {
            return this.contentType;
        }
    }
}
