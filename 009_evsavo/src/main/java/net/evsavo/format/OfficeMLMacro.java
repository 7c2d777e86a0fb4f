/*
 * Holds a macro project file's name and bytes, plus an optional copy of relationship-file bytes
 * and a list of related files, so they can be carried together and serialized. The relationship
 * bytes are set separately after construction, and related files are appended one at a time
 * through addFile. Every getter hands back the stored array or list itself rather than a copy.
 */
package net.evsavo.format;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Contains the vbaProject.bin file and (Excel only) the worksheet .rels files that listed the oleObject
 * entries for each worksheet containing a drawing and its corresponding drawing# files.
 */
public class OfficeMLMacro implements Serializable {
    private String filename;
    private byte[] fileContents;
    /**
     * Stays null until setRelsFileContents is called.
     */
    private byte[] relsFileContents;
    private List files;                    // each entry is a MacroFile

    public OfficeMLMacro(String filename, byte[] fileContents) {
        this.filename = filename;
        this.fileContents = fileContents;

        // Starts empty; addFile appends in call order and accepts duplicates.
        files = new ArrayList();
    }

    public String getFilename() {
        return filename;
    }

    public byte[] getFileContents() {
        return fileContents;
    }

    public byte [] getRelsFileContents() {
        return relsFileContents;
    }

    public void setRelsFileContents(byte [] fileContents) {
        relsFileContents = fileContents;
    }

    public void addFile( MacroFile mf ) {
        files.add( mf );
    }

    /**
     * Returns the live list, so changes made by callers alter this object.
     */
    public List getFiles() { return files; }

    /**
     * One related file, fixed at construction by its name, bytes and content type.
     */
    public static class MacroFile implements Serializable {
        private String filename;
        private byte[] fileContents;
        private String contentType;

        public MacroFile( String filename, byte[] fileContents, String contentType ) {
            this.filename = filename;
            this.fileContents = fileContents;
            this.contentType = contentType;
        }

        public String getFilename() {
            return filename;
        }

        public byte[] getFileContents() {
            return fileContents;
        }

        public String getContentType() {
            return contentType;
        }
    }

}
