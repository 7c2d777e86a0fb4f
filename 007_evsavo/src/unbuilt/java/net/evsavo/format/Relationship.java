package net.evsavo.format;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.util.xml.XmlAttr;
import net.evsavo.util.xml.XmlNode;

/**
 * A single package relationship between source and target.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Relationship extends BaseXmlProperty implements Serializable {

    /**
     * Target mode codes. MODE_UNSPECIFIED and MODE_INTERNAL both count as not external, so
     * isInternal() is true for either and toNode() writes no TargetMode for them.
     */
    public static final int MODE_UNSPECIFIED = 0;
    public static final int MODE_INTERNAL = 1;
    public static final int MODE_EXTERNAL = 2;

    public static final String CHART_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/chart";
    public static final String DRAWING_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
    public static final String EXTERNAL_LINK_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink";
    public static final String HYPERLINK_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
    public static final String IMAGE_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
    public static final String SLIDE_LAYOUT_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout";
    public static final String OLE_OBJECT_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject";
    public static final String PACKAGE_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/package";
    public static final String PIVOT_CACHE_DEFINITION_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition";
    public static final String PIVOT_CACHE_RECORDS_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords";
    public static final String PIVOT_TABLE_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";
    public static final String PRES_PROPS_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/presProps";
    public static final String SLIDE_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slide";
    public static final String SLIDE_MASTER_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideMaster";
    public static final String STYLES_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";
    public static final String TABLE_STYLES_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tableStyles";
    public static final String TAGS_TYPE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/tags";
    public static final String THEME_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
    public static final String VBA_PROJECT_TYPE =
            "http://schemas.microsoft.com/office/2006/relationships/vbaProject";
    public static final String VIEW_PROPS_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/viewProps";
    public static final String WORKSHEET_TYPE =
            "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";

    /**
     * ID of relationship, referenced from source part (e.g. "rId1")
     */
    @XmlAttribute(name = "Id")
    private String relationshipId;

    /**
     * Type of relationship
     */
    @XmlAttribute(name = "Type")
    private String relationshipType;

    /**
     * Target pathname (e.g. "/word/media/image1.jpeg")
     */
    @XmlAttribute(name = "Target")
    private String targetPath;

    /**
     * Target mode code, one of MODE_UNSPECIFIED, MODE_INTERNAL or MODE_EXTERNAL.
     */
    private int targetMode;

    /**
     * Maps a TargetMode attribute value to a code. Null or empty gives MODE_UNSPECIFIED. Matching
     * is case-sensitive, so "external" or any other text throws AssertionError, which is an Error
     * rather than an exception.
     */
    public static int parseTargetMode(String mode) {
        if ((mode == null) || (mode.isEmpty()))
            return MODE_UNSPECIFIED;
        if (mode.equals("Internal"))
            return MODE_INTERNAL;
        if (mode.equals("External"))
            return MODE_EXTERNAL;
        throw new AssertionError(mode);
    }

    /**
     * Builds a Relationship from one Relationship element. Id, Type and Target are read without a
     * null check, unlike TargetMode; an absent TargetMode leaves the mode at MODE_UNSPECIFIED.
     */
    public static Relationship parseRelationship(XmlNode ndRelationship) {
        String id = ndRelationship.getAttribute("Id").getValue();
        String type = ndRelationship.getAttribute("Type").getValue();
        String target = ndRelationship.getAttribute("Target").getValue();
        int mode = MODE_UNSPECIFIED;
        XmlAttr atTargetMode = ndRelationship.getAttribute("TargetMode");
        if (atTargetMode != null) mode = parseTargetMode(atTargetMode.getValue());
        return new Relationship(id, type, target, mode);
    }

    /**
     * Constructs a Relationship for an internal target.
     *
     * @param id   Relationship ID
     * @param type Relationship type URI
     * @param target Target pathname
     */
    public Relationship(String id, String type, String target) {
        // This constructor defaults to MODE_INTERNAL, whereas Relationships.addRelationship uses
        // MODE_UNSPECIFIED. Both give the same isExternal() and toNode() results, but only this
        // one has a name from getTargetModeName().
        this(id, type, target, MODE_INTERNAL);
    }

    /**
     * Constructs a Relationship.
     *
     * @param id   Relationship ID
     * @param type Relationship type URI
     * @param target Target pathname
     * @param targetMode Target mode
     */
    public Relationship(String id, String type, String target, int targetMode) {
        this.relationshipId = id;
        this.relationshipType = type;
        this.targetPath = target;
        this.targetMode = targetMode;
    }

    /**
     * Default constructor needed by JAXB
     */
    Relationship() {
    }

    /**
     * @return ID of relationship, referenced from source part (e.g. "rId1")
     */
    public String getRelationshipId() {
        return relationshipId;
    }

    /**
     * @return Type of relationship
     */
    public String getRelationshipType() {
        return relationshipType;
    }

    /**
     * @return Target pathname (e.g. "/word/media/image1.jpeg")
     */
    public String getTargetPath() {
        return targetPath;
    }

    /**
     * Sets the target pathname.
     *
     * @param setTarget the new target path name.
     */
    public void setTargetPath(String setTarget) {
        targetPath = setTarget;
    }

    /**
     * @return Target mode as a code, one of MODE_UNSPECIFIED, MODE_INTERNAL or MODE_EXTERNAL
     */
    public int getTargetMode() {
        return targetMode;
    }

    /**
     * @return Target mode as string, either "Internal" or "External"
     */
    public String getTargetModeName() {
        // Only internal and external have names; MODE_UNSPECIFIED or any other code throws
        // AssertionError.
        switch (targetMode) {
            case MODE_INTERNAL:
                return "Internal";
            case MODE_EXTERNAL:
                return "External";
            default:
                throw new AssertionError(targetMode);
        }
    }

    /**
     * @return true if target is external
     */
    public boolean isExternal() {
        return (targetMode == MODE_EXTERNAL);
    }

    /**
     * @return true if target is internal
     */
    public boolean isInternal() {
        return !isExternal();
    }

    /**
     * Returns xml node for this Relationship
     */
    public XmlNode toNode() {
        // Writes Id, Type and Target. TargetMode is added only for external targets, and always as
        // "External".
        XmlNode ndRelationship = new XmlNode("Relationship");
        ndRelationship.addAttribute(new XmlAttr("Id", getRelationshipId()));
        ndRelationship.addAttribute(new XmlAttr("Type", getRelationshipType()));
        XmlAttr Target = new XmlAttr("Target", getTargetPath());
        // The change applies only to the written attribute; targetPath itself keeps ".jpg".
        // replace() rewrites every ".jpg" in the value, for example "/media/image1.jpg" becomes
        // "/media/image1.jpeg".
        if (Target.getValue().endsWith(".jpg"))
            Target.setValue(Target.getValue().replace(".jpg", ".jpeg"));
        ndRelationship.addAttribute(Target);
        if (isExternal()) {
            ndRelationship.addAttribute(new XmlAttr("TargetMode", "External"));
        }
        return ndRelationship;
    }
}
