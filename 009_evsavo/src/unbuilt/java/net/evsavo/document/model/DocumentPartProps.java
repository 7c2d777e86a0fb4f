/*
 * Shape properties extended with a part type, name, path and index, a compression flag and two raw
 * relation maps.
 */
package net.evsavo.document.model;

import java.util.HashMap;

public class DocumentPartProps extends ExtShapeProps {
    public String partType;
    public String partName;
    public Boolean compressed;
    public HashMap relations;
    public HashMap relationIds;
    public Integer partIndex;
    public String partPath;
}
