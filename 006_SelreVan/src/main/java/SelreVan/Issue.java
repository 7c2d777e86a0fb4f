/*
 * Converts an issue record from net.evsavo.xmlreport.errorhandling into a flat serializable form.
 * That form holds the message, the error and warning flags, the issue type as text and the full
 * tag text. The converting constructor reads the source once. After that, the object is plain
 * fields with accessors, bound by JAXB field access and Jackson UpperCamelCase naming.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import net.evsavo.xmlreport.Tag;

@XmlRootElement(name = "Issue")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class Issue implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The no-argument constructor lets JAXB and Jackson build an instance and then fill its
     * fields.
     */
    public Issue() {
    }

    /**
     * src and its type must both be non-null, because toString is called on the type. The tag is
     * optional.
     */
    public Issue(net.evsavo.xmlreport.errorhandling.Issue src) {
        setMessage(src.getMessage());
        setError(src.isError());
        setWarning(src.isWarning());
        setIssueType(src.getType().toString());
        Tag tag = src.getTag();
        // When there is no tag, the tag field stays null, which marks an issue that is not tied to
        // a tag.
        if (tag != null)
            setTag(tag.getFullTag());
    }

    /**
     * The issue message.
     */
    @XmlElement(name = "Message")
    private String message;

    /**
     * True if this issue is an error.
     */
    @XmlElement(name = "IsError")
    private boolean isError;

    /**
     * True if this issue is a warning.
     */
    @XmlElement(name = "IsWarning")
    private boolean isWarning;

    /**
     * The type of the issue.
     */
    @XmlElement(name = "IssueType")
    private String issueType;

    /**
     * The tag with the issue (null if not tag related)
     */
    @XmlElement(name = "Tag")
    private String tag;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Jackson takes the JSON name for this flag from the is-getter and the naming strategy. XML
     * uses the IsError element named on the field.
     */
    public boolean isError() {
        return isError;
    }

    public void setError(boolean error) {
        isError = error;
    }

    /**
     * As with isError, the JSON name comes from this getter, while XML uses the IsWarning element
     * on the field.
     */
    public boolean isWarning() {
        return isWarning;
    }

    public void setWarning(boolean warning) {
        isWarning = warning;
    }

    public String getIssueType() {
        return issueType;
    }

    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
