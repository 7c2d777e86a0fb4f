package net.evsavo.format;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

import net.evsavo.document.xml.BaseXmlProperty;
import net.evsavo.util.xml.Attribute2;
import net.evsavo.util.xml.Element2;

/**
 * Represents a relationship in OOXML.
 *
 * A relationship associates two parts in an OOXML package. In other words, since parts cannot point directly to other part URIs, relationship items
 * are used to express the one part is in some way related to another. For example, a word document contains a picture: the document
 * part is related to an image part with a
 * <code>Relationship</code> where
 * <pre> source = /word/document.xml target = image;</pre>
 *
 * <p>
 * Relationships may also point to external resources.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Relationship extends BaseXmlProperty implements Serializable {
    /**
     * Means no TargetMode attribute. isInternal still returns true for it, and targetModeName
     * throws on it.
     */
    public static final int MODE_NONE = 0;

    public static final int MODE_INTERNAL = 1;
    public static final int MODE_EXTERNAL = 2;

    /**
     * Relationship type for drawings.
     */
    public static final String TYPE_DRAWING = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/drawing";
    /**
     * Relationship type for external link.
     */
    public static final String TYPE_EXTERNAL_LINK = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/externalLink";
    /**
     * Relationship type for hyperlinks.
     */
    public static final String TYPE_HYPERLINK = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/hyperlink";
    /**
     * Relationship type for images.
     */
    public static final String TYPE_IMAGE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image";
    /**
     * Relationship type for package.
     */
    public static final String TYPE_PACKAGE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/package";
    /**
     * Namespace for <code>_rels xmlns</code>
     */
    public static final String TYPE_RELATIONSHIPS_NS = "http://schemas.openxmlformats.org/package/2006/relationships";
    /**
     * Relationship type for OLE objects.
     */
    public static final String TYPE_OLE_OBJECT = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/oleObject";

    public static final String TYPE_PIVOT_CACHE_DEFINITION = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheDefinition";
    public static final String TYPE_PIVOT_CACHE_RECORDS = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotCacheRecords";
    public static final String TYPE_PIVOT_TABLE = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/pivotTable";
    public static final String TYPE_STYLES = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles";
    public static final String TYPE_THEME = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/theme";
    public static final String TYPE_VBA_PROJECT = "http://schemas.microsoft.com/office/2006/relationships/vbaProject";
    public static final String TYPE_WORKSHEET = "http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet";

    /**
     * Relationship id. Corresponds to
     * <code>r:id</code> attribute in the document xml.
     */
    @XmlAttribute(name = "Id")
    private String relId;

    /**
     * Relationship type.
     */
    @XmlAttribute(name = "Type")
    private String relType;

    /**
     * Either relative (with respect to the location of this part) or absolute URI. For internal relationship the URI is a pointer to a
     * directory inside the package. For external relationships it can point to a web site, file or another package.
     */
    @XmlAttribute(name = "Target")
    private String target;

    private int targetMode;

    /**
     * Null or empty gives MODE_NONE. Matching is case-sensitive, so "external" is not accepted.
     * Any other text throws AssertionError, an Error that a catch of Exception does not stop.
     */
    public static int parseTargetMode(String s) {
        if (s == null || s.isEmpty())
            return MODE_NONE;
        else if (s.equals("Internal"))
            return MODE_INTERNAL;
        else if (s.equals("External"))
            return MODE_EXTERNAL;
        else
            throw new AssertionError(s);
    }

    /**
     * Only TargetMode is checked for absence; Id, Type and Target are read as if always present.
     */
    public static Relationship fromXml(Element2 element) {
        String id = element.getAttribute("Id").getValue();
        String type = element.getAttribute("Type").getValue();
        String target = element.getAttribute("Target").getValue();
        int targetMode = MODE_NONE;
        Attribute2 attribute = element.getAttribute("TargetMode");
        if (attribute != null)
            targetMode = parseTargetMode(attribute.getValue());
        return new Relationship(id, type, target, targetMode);
    }

    /**
     * Creates a new internal instance of
     * <code>Relationship</code> and sets necessary fields (i.e. target and type).
     *
     * @param type   Relationship type.
     * @param target Either relative (with respect to the location of this part) or absolute URI.
     */
    public Relationship(String relId, String type, String target) {
        // This form defaults to MODE_INTERNAL, while Relationships.createRelationship(type,
        // target) uses MODE_NONE; isInternal is true for both.
        this(relId, type, target, MODE_INTERNAL);
    }

    /**
     * Creates a new instance of
     * <code>Relationship</code> and sets necessary fields
     *
     * @param type       Relationship type.
     * @param target     Either relative (with respect to the location of this part) or absolute URI.
     * @param targetMode Target mode.
     */
    public Relationship(String relId, String type, String target, int targetMode) {
        this.relId = relId;
        this.relType = type;
        this.target = target;
        this.targetMode = targetMode;
    }

    // For JAXB.
    Relationship() {
    }

    /**
     * Relationship id. Corresponds to
     * <code>r:id</code> attribute in the document xml.
     */
    public String getId() {
        return relId;
    }

    /**
     * Relationship type.
     */
    public String getType() {
        return relType;
    }

    /**
     * Either relative (with respect to the location of this part) or absolute URI. For internal relationship the URI is a pointer to a
     * directory inside the package. For external relationships it can point to a web site, file or another package.
     */
    public String getTarget() {
        return target;
    }

    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * Target mode.
     */
    public int getTargetMode() {
        return targetMode;
    }

    /**
     * Only external and internal have a name. MODE_NONE and any other value throw AssertionError.
     */
    public String targetModeName() {
        switch (targetMode) {
            case MODE_EXTERNAL:
                return "External";
            case MODE_INTERNAL:
                return "Internal";
            case MODE_NONE:
            default:
                throw new AssertionError(targetMode);
        }
    }

    /**
     * returns true if this relationship points to a module external to the package.
     *
     * @return True if external.
     */
    public boolean isExternal() {
        return targetMode == MODE_EXTERNAL;
    }

    /**
     * Returns true if this relationship points to a module internal to the package.
     *
     * @return True if internal.
     */
    public boolean isInternal() {
        // Anything other than MODE_EXTERNAL, including MODE_NONE, counts as internal.
        return !isExternal();
    }

    public Element2 toXml() {
        Element2 relElement = new Element2("Relationship");
        relElement.addAttribute(new Attribute2("Id", getId()));
        relElement.addAttribute(new Attribute2("Type", getType()));

        // move .jpg to .jpeg.
        Attribute2 attribute = new Attribute2("Target", getTarget());
        // Only the written attribute changes; getTarget still returns the .jpg name. replace swaps
        // every ".jpg" in the value, so "media/a.jpg" is written as "media/a.jpeg".
        if (attribute.getValue().endsWith(".jpg")) {
            attribute.setValue(attribute.getValue().replace(".jpg", ".jpeg"));
        }

        relElement.addAttribute(attribute);

        // TargetMode is written only for external targets, so an internal or MODE_NONE
        // relationship reads back through fromXml as MODE_NONE.
        if (isExternal())
            relElement.addAttribute(new Attribute2("TargetMode", "External"));
        return relElement;
    }
}
