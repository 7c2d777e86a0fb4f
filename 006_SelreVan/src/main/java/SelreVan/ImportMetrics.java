/*
 * Mirrors a tree of net.evsavo.xmlreport ImportInfo records as a serializable tree of
 * ImportMetrics. The converting constructor copies the type, tag and file name. When the source
 * has children, it calls Factory, which builds one ImportMetrics per child through that same
 * constructor, so the recursion follows the source tree down to its leaves. For leaves, children
 * stays null rather than becoming an empty array.
 */
package SelreVan;

import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;

import net.evsavo.xmlreport.ImportInfo;

/**
 * In XML, children nest as ImportMetrics elements inside a Children wrapper, at any depth.
 */
@XmlRootElement(name = "ImportMetrics")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(value = PropertyNamingStrategy.UpperCamelCaseStrategy.class)
public class ImportMetrics implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Needed by JAXB and Jackson to create instances during deserialization.
     */
    public ImportMetrics() {
    }

    /**
     * The type of import.
     */
    @XmlElement(name = "Type")
    private String type;

    /**
     * The tag of the file.
     */
    @XmlElement(name = "Tag")
    private String tag;

    /**
     * The filename of the file.
     */
    @XmlElement(name = "FileName")
    private String fileName;

    /**
     * The children of the file (if the file logically has children).
     */
    @XmlElementWrapper(name = "Children")
    @XmlElement(name = "ImportMetrics")
    private ImportMetrics[] children;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public ImportMetrics[] getChildren() {
        return children;
    }

    public void setChildren(ImportMetrics[] children) {
        this.children = children;
    }

    /**
     * src must not be null.
     */
    public ImportMetrics(ImportInfo src) {
        // The concatenation with "" turns whatever getType returns into a String. A null reference
        // would become the text "null".
        setType("" + src.getType());
        setTag(src.getTag());
        setFileName(src.getFilename());
        // A null children array and a zero-length one are treated the same: children is left null.
        if (src.getChildren() != null && src.getChildren().length > 0) {
            setChildren(Factory(src.getChildren()));
        }
    }

    /**
     * The input array must not be null, and neither may any of its elements. The result has the
     * same length and order as the input; for example, three ImportInfo entries give three
     * ImportMetrics at the same indices. Each entry converts its own subtree recursively.
     */
    public static ImportMetrics[] Factory(ImportInfo[] generatedReportImportInfo) {
        ImportMetrics[] list = new ImportMetrics[generatedReportImportInfo.length];
        for (int i = 0; i < list.length; i++)
            list[i] = new ImportMetrics(generatedReportImportInfo[i]);
        return list;
    }
}
