/*
 * Adds a document name, path, index and count to ExtShapeProps.
 */
package net.evsavo.document.model;

public class ExtDocProps extends ExtShapeProps {
    public String docName;
    public Integer docIndex;
    public String docPath;
    public Integer docCount;
}
