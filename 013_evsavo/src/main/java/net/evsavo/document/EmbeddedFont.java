/*
 * Carries an embedded font's bytes, its part name and its relationship id. All fields are final,
 * and the constructor fills both oldRelationshipId and relationshipId from the same argument. So
 * getOldRelationshipId and getRelationshipId always return the same string for one instance.
 */
package net.evsavo.document;

/**
 * A font embedded in a presentation (a ppt/fonts part), with the relationship id that the
 * template's p:embeddedFontLst refers to it by.
 */
public class EmbeddedFont {

    private final byte[] data;
    private final String fileName;
    private final String oldRelationshipId;
    private final String relationshipId;

    /**
     * @param data the font part's bytes
     * @param fileName the part name, relative to the presentation (e.g. "fonts/font1.fntdata")
     * @param relationshipId the id of the relationship from the presentation to the part in the template
     */
    public EmbeddedFont(byte[] data, String fileName, String relationshipId) {
        this.data = data;
        this.fileName = fileName;
        // Both ids start equal, and because the fields are final, a different output id takes a
        // new instance.
        this.oldRelationshipId = relationshipId;
        this.relationshipId = relationshipId;
    }

    /**
     * @return the relationship id the template used for the font
     */
    public String getOldRelationshipId() {
        return oldRelationshipId;
    }

    /**
     * @return the relationship id the font has in the output
     */
    public String getRelationshipId() {
        return relationshipId;
    }
}
