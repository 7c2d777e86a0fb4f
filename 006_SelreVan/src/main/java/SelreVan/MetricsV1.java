/*
 * Builds a second metrics shape from a single TemplateInfo; the static Create factory assigns the
 * fields directly. Unlike Metrics it has no guid or tag. It adds the template's tags, its pod
 * guids and two more autotag strings, and it wraps datasource profiles as TemplateDatasourceV1
 * objects. Type names and variable conversion come from Metrics.TemplateTypeToString and
 * Metrics.makeVariablesArray. The two private helpers here handle tag flattening and datasource
 * flattening.
 */
package SelreVan;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evsavo.tags.BaseTag;
import net.evsavo.xmlreport.TemplateInfo;

/**
 * JAXB binds the capitalized fields directly. Jackson uses the getters with upper camel case
 * naming, so getTemplateVariables gives "TemplateVariables", and null properties are left out of
 * the JSON.
 */
@XmlRootElement(name = "MetricsV1")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MetricsV1 implements Serializable {

    private static final long serialVersionUID = 1L;

    @XmlElement(name = "TemplateType")
    private String TemplateType;

    /**
     * These XML element names differ from those in Metrics: items are "string" and "item" instead
     * of "Datasource" and "Item", and the variables wrapper is named TemplateVariable.
     */
    @XmlElementWrapper(name = "Datasources")
    @XmlElement(name = "string")
    private String[] Datasources;

    @XmlElementWrapper(name = "Tags")
    @XmlElement(name = "TagV1")
    private TagV1[] Tags;

    @XmlElementWrapper(name = "Vars")
    @XmlElement(name = "item")
    private String[] Vars;

    @XmlElementWrapper(name = "PodGuids")
    @XmlElement(name = "item")
    private String[] PodGuids;

    /**
     * Unlike the other fields this one is public. With FIELD access, JAXB binds it the same way as
     * the private ones.
     */
    @XmlElementWrapper(name = "TemplateVariable")
    @XmlElement(name = "Variable")
    public Variable[] TemplateVariables;

    @XmlElementWrapper(name = "TemplateDatasources")
    @XmlElement(name = "TemplateDatasource")
    private TemplateDatasourceV1[] TemplateDatasources;

    @XmlElement(name = "AutoTagData")
    private String AutoTagData;

    @XmlElement(name = "AutotagVersion")
    private String AutotagVersion;

    @XmlElement(name = "AutotagXml")
    private String AutotagXml;

    /**
     * The tags, template variables and datasource profiles returned by ti are iterated, so each
     * must be non-null or Create throws NullPointerException. The other arrays and strings are
     * stored as returned and may be null, in which case the JSON leaves them out.
     */
    public static MetricsV1 Create(TemplateInfo ti) {
        MetricsV1 m = new MetricsV1();
        m.TemplateType = Metrics.TemplateTypeToString(ti.getTemplateType());
        m.Datasources = ti.getDatasources();
        m.Tags = makeTagsArray(ti.getTags());
        m.Vars = ti.getVars();
        m.PodGuids = ti.getPodGuids();
        m.TemplateVariables = Metrics.makeVariablesArray(ti.getTemplateVariables());
        m.TemplateDatasources = makeTemplateDatasourcesArray(ti.getDatasourceProfiles());
        m.AutoTagData = ti.getAutotagData();
        m.AutotagVersion = ti.getAutotagVersion();
        m.AutotagXml = ti.getAutotagXml();

        return m;
    }

    /**
     * Flattens the two-level array row by row, converting each BaseTag with TagV1.Create. For
     * example, {{a,b},{c}} becomes [a,b,c]. An empty outer array gives a zero-length result, and a
     * null inner array throws NullPointerException.
     */
    private static TagV1[] makeTagsArray(BaseTag[][] tags) {
        List<TagV1> allTags = new ArrayList<>();
        for (
                BaseTag[] tagsArray : tags) {
            for (
                    BaseTag baseTag : tagsArray) {
                allTags.add(TagV1.Create(baseTag));
            }
        }
        return allTags.toArray(new TagV1[0]);
    }

    /**
     * Uses the same entry layout as the profile conversion in Metrics: map properties, then
     * "full-type", "simple-type" and "datasource-name", stored through setDictionary on a
     * TemplateDatasourceV1. A change to the vendor mapping must be made in both places to keep the
     * two outputs consistent.
     */
    private static TemplateDatasourceV1[] makeTemplateDatasourcesArray(List<TemplateInfo.DataSourceProfile> datasources) {
        List<TemplateDatasourceV1> allEntries = new ArrayList<>();
        for (TemplateInfo.DataSourceProfile dSProfile : datasources) {
            Map<String, String> datasource = dSProfile.getProperties();

            TemplateDatasourceV1 tds = new TemplateDatasourceV1();
            List<Entry> entries = new ArrayList<>();
            for (Map.Entry<String, String> entry :
                    datasource.entrySet()) {
                Entry ent = new Entry(entry.getKey(), entry.getValue());
                entries.add(ent);
            }
            entries.add(new Entry("full-type", dSProfile.getVendorType()));

            String simpleType = "";
            // For example, "SaxonDataSourceInfo" gives "xml2", while a vendor string not listed
            // here leaves simple-type empty.
            switch (dSProfile.getVendorType()) {
                case "AdoDataSourceInfo":
                    simpleType = "sql";
                    break;
                case "ODataSourceInfo":
                    simpleType = "odata";
                    break;
                case "JsonDataSourceInfo":
                    simpleType = "json";
                    break;
                case "XmlDataSourceInfo":
                    simpleType = "xml";
                    break;
                case "SaxonDataSourceInfo":
                    simpleType = "xml2";
                    break;
                case "SFDataSourceInfo":
                    simpleType = "salesforce";
                    break;
            }

            entries.add(new Entry("simple-type", simpleType));
            entries.add(new Entry("datasource-name", dSProfile.getName()));

            tds.setDictionary(entries.toArray(new Entry[0]));
            allEntries.add(tds);
        }

        return allEntries.toArray(new TemplateDatasourceV1[0]);
    }


    public String getTemplateType() {
        return TemplateType;
    }

    public void setTemplateType(String templateType) {
        TemplateType = templateType;
    }

    public String[] getDatasources() {
        return Datasources;
    }

    public void setDatasources(String[] datasources) {
        Datasources = datasources;
    }

    public TagV1[] getTags() {
        return Tags;
    }

    public void setTags(TagV1[] tags) {
        Tags = tags;
    }

    public String[] getVars() {
        return Vars;
    }

    public void setVars(String[] vars) {
        Vars = vars;
    }

    public String[] getPodGuids() {
        return PodGuids;
    }

    public void setPodGuids(String[] podGuids) {
        PodGuids = podGuids;
    }

    public Variable[] getTemplateVariables() {
        return TemplateVariables;
    }

    public void setTemplateVariables(Variable[] templateVariables) {
        TemplateVariables = templateVariables;
    }

    public TemplateDatasourceV1[] getTemplateDatasources() {
        return TemplateDatasources;
    }

    public void setTemplateDatasources(TemplateDatasourceV1[] templateDatasources) {
        TemplateDatasources = templateDatasources;
    }

    public String getAutoTagData() {
        return AutoTagData;
    }

    public void setAutoTagData(String autoTagData) {
        AutoTagData = autoTagData;
    }

    public String getAutotagVersion() {
        return AutotagVersion;
    }

    public void setAutotagVersion(String autotagVersion) {
        AutotagVersion = autotagVersion;
    }

    public String getAutotagXml() {
        return AutotagXml;
    }

    public void setAutotagXml(String autotagXml) {
        AutotagXml = autotagXml;
    }
}
