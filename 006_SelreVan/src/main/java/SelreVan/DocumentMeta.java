/*
 * Describes a generated document without its content bytes: the request guid, a Uri where the
 * result can be fetched, the page count, a tag, import metrics and issues. It uses the same
 * binding scheme as Document, with field access for XML and UpperCamelCase names for JSON. Null
 * properties are omitted from JSON. Every member is a plain field or accessor, so the class only
 * carries values set by whoever builds it.
 */
package SelreVan;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

@XmlRootElement(name = "DocumentMeta")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonPropertyOrder({"Guid", "Uri", "NumberOfPages", "Tag", "ImportInfo", "Errors"})
public class DocumentMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    // The public no-argument constructor lets JAXB and Jackson create the object before setting
    // its fields.
    public DocumentMeta() {
    }

    /**
     * The guid for this request.
     */
    @XmlElement(name = "Guid")
    private String Guid;

    /**
     * The URL of the document, if it is stored as a link instead of returned in the data.
     */
    @XmlElement(name = "Uri")
    private String Uri;

    /**
     * The actual number of pages in the document.
     */
    @XmlElement(name = "NumberOfPages")
    private int NumberOfPages;

    /**
     * Optional tag for the request.
     */
    @XmlElement(name = "Tag")
    private String Tag;


    /**
     * The import files used.
     */
    @XmlElementWrapper(name = "ImportInfo")
    @XmlElement(name = "ImportMetrics")
    private ImportMetrics[] ImportInfo;


    /**
     * Any errors (or warnings) found during processing.
     */
    @XmlElementWrapper(name = "Errors")
    @XmlElement(name = "Issue")
    private Issue[] Errors;

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public int getNumberOfPages() {
        return NumberOfPages;
    }

    public void setNumberOfPages(int numberOfPages) {
        NumberOfPages = numberOfPages;
    }

    public String getTag() {
        return Tag;
    }

    public void setTag(String tag) {
        Tag = tag;
    }

    // Returns the stored array, which may be null. Each entry may nest further ImportMetrics
    // children.
    public ImportMetrics[] getImportInfo() {
        return ImportInfo;
    }

    public void setImportInfo(ImportMetrics[] importInfo) {
        ImportInfo = importInfo;
    }

    public Issue[] getErrors() {
        return Errors;
    }

    public void setErrors(Issue[] errors) {
        Errors = errors;
    }

    // Jackson pairs setUri with getUri by name, so their position at the end of the class does not
    // matter.
    public void setUri(String uri) {
        Uri = uri;
    }

    public String getUri() {
        return Uri;
    }
}
