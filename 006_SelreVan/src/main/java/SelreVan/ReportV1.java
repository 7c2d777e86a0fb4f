/*
 * Carries a produced report for XML and JSON transport: a guid, the document bytes, per-page byte
 * arrays and any issues. It is filled either from a Document or directly from the four values.
 * Each constructor stores the given references as they are, with no copy made here.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "ReportV1")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class ReportV1 {

    @XmlElement(name = "Guid")
    private String Guid;

    /**
     * Both JAXB and Jackson write byte arrays as base64 text; Pages gives one base64 item per
     * page.
     */
    @XmlElement(name = "Data")
    private byte[] Data;

    @XmlElementWrapper(name = "Pages")
    @XmlElement(name = "item")
    private byte[][] Pages;

    @XmlElementWrapper(name = "Errors")
    @XmlElement(name = "Issue")
    private Issue[] Errors;

    /**
     * JAXB and Jackson use this no-argument constructor when reading a ReportV1 back.
     */
    public ReportV1() {
    }

    public ReportV1(Document src) {
        this.Guid = src.getGuid();
        this.Data = src.getData();
        this.Pages = src.getPages();
        this.Errors = src.getErrors();
    }

    public ReportV1(String guid, byte[] data, byte[][] pages, Issue[] errors) {
        this.Guid = guid;
        this.Data = data;
        this.Pages = pages;
        this.Errors = errors;
    }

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

    public byte[][] getPages() {
        return Pages;
    }

    public void setPages(byte[][] pages) {
        Pages = pages;
    }

    public Issue[] getErrors() {
        return Errors;
    }

    public void setErrors(Issue[] errors) {
        Errors = errors;
    }
}
