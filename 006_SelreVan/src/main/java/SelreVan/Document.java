/*
 * Carries a generated document back to the caller: the request Guid, the bytes of the whole
 * document, optional bytes for each page, the page count, a tag, nested import metrics, issues and
 * the output format. It holds no logic. JAXB binds the private fields by their @XmlElement names.
 * Jackson writes the properties in UpperCamelCase, in the order given by @JsonPropertyOrder, and
 * leaves out any that are null.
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

@XmlRootElement(name = "Document")
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@XmlAccessorType(XmlAccessType.FIELD)
@JsonPropertyOrder({"Guid", "Data", "Pages", "NumberOfPages", "Tag", "ImportInfo", "Errors", "OutputFormat"})
public class Document implements Serializable {
    // A fixed serialVersionUID keeps Java-serialized instances compatible while the field layout
    // stays compatible.
    private static final long serialVersionUID = 1L;

    /**
     * The Guid of the original request.
     */
    @XmlElement(name = "Guid")
    private String Guid;

    /**
     * The actual bytes of the generated document.
     */
    @XmlElement(name = "Data")
    private byte[] Data;

    /**
     * The actual bytes of the generated document, one entry per page.
     */
    @XmlElementWrapper(name = "Pages")
    @XmlElement(name = "item")
    private byte[][] Pages;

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

    /**
     * The output format.
     */
    @XmlElement(name = "OutputFormat")
    private String OutputFormat;

    public String getGuid() {
        return Guid;
    }

    public void setGuid(String guid) {
        Guid = guid;
    }

    public byte[] getData() {
        return Data;
    }

    public void setData(byte[] data) {
        Data = data;
    }

    // Returns one byte array per page. In XML, each one is written as an item element inside a
    // Pages wrapper. The outer array is the stored array itself, not a copy.
    public byte[][] getPages() {
        return Pages;
    }

    public void setPages(byte[][] pages) {
        Pages = pages;
    }

    // This count is stored separately from Pages. Nothing in this class ties it to Pages.length,
    // and the setter accepts any int, including 0 or a negative value.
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

    public String getOutputFormat() {
        return OutputFormat;
    }

    // Stores the given format unchanged. No check is made against a set of known formats.
    public void setOutputFormat(String format) {
        OutputFormat = format;
    }
}
