/*
 * Builds a snapshot of a template's metadata for XML (JAXB) and JSON (Jackson) output, using the
 * two-argument constructor. Guid and tag come from the Template and every other field comes from
 * the TemplateInfo. On the way in, the numeric template type goes through TemplateTypeToString,
 * template variables become Variable objects, and each datasource profile is flattened into a list
 * of Entry key/value pairs. MetricsV1 also calls TemplateTypeToString and makeVariablesArray, so a
 * change to either one affects both output shapes.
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

import net.evsavo.xmlreport.TemplateInfo;
import net.evsavo.xmlreport.TemplateVariable;

/**
 * With FIELD access, JAXB reads and writes the annotated fields directly. Jackson goes through the
 * getters, names each property in upper camel case (getGuid becomes "Guid") and leaves out any
 * property that is null.
 */
@XmlRootElement(name = "Metrics")
@XmlAccessorType(XmlAccessType.FIELD)
@JsonNaming(PropertyNamingStrategy.UpperCamelCaseStrategy.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Metrics implements Serializable {

    private static final long serialVersionUID = 1L;


    @XmlElement(name = "Guid")
    private String guid;

    @XmlElement(name = "Tag")
    private String tag;

    @XmlElement(name = "TemplateType")
    private String templateType;

    @XmlElementWrapper(name = "Datasources")
    @XmlElement(name = "Datasource")
    private String[] datasources;

    @XmlElementWrapper(name = "Vars")
    @XmlElement(name = "Item")
    private String[] vars;

    @XmlElementWrapper(name = "Variables")
    @XmlElement(name = "Variable")
    private Variable[] variables;

    @XmlElementWrapper(name = "DatasourceProfiles")
    @XmlElement(name = "DataSourceProfile")
    private DataSourceProfile[] datasourceProfiles;

    @XmlElement(name = "AutotagVersion")
    private String autotagVersion;

    /**
     * JAXB and Jackson use this no-argument constructor to create an empty instance before they
     * fill its fields while reading.
     */
    public Metrics() {
    }

    /**
     * Both arguments must be non-null. src must also return non-null variable and profile
     * collections, because the helpers iterate over them directly and a null one throws
     * NullPointerException. The datasources and vars arrays are stored as returned, with no copy
     * made here.
     */
    public Metrics(Template template, TemplateInfo src) {
        setGuid(template.getGuid());
        setTag(template.getTag());
        setTemplateType(TemplateTypeToString(src.getTemplateType()));
        setDatasources(src.getDatasources());
        setVars(src.getVars());
        setVariables(makeVariablesArray(src.getTemplateVariables()));
        setDatasourceProfiles(makeTemplateDatasourcesArray(src.getDatasourceProfiles()));
        setAutotagVersion(src.getAutotagVersion());
    }

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public String[] getDatasources() {
        return datasources;
    }

    public void setDatasources(String[] datasources) {
        this.datasources = datasources;
    }

    public String[] getVars() {
        return vars;
    }

    public void setVars(String[] vars) {
        this.vars = vars;
    }

    public Variable[] getVariables() {
        return variables;
    }

    public void setVariables(Variable[] variables) {
        this.variables = variables;
    }

    public DataSourceProfile[] getDatasourceProfiles() {
        return datasourceProfiles;
    }

    public void setDatasourceProfiles(DataSourceProfile[] datasourceProfiles) {
        this.datasourceProfiles = datasourceProfiles;
    }

    public String getAutotagVersion() {
        return autotagVersion;
    }

    public void setAutotagVersion(String autotagVersion) {
        this.autotagVersion = autotagVersion;
    }

    /**
     * Maps the numeric type to a lowercase format name: 0 gives "unknown", 3 gives "html", 9 or 11
     * give "xlsx", 8 or 12 give "docx", and 10 or 13 give "pptx". Any other value, for example 5,
     * matches no case and returns the empty string rather than null, so TemplateType is still
     * written.
     */
    public static String TemplateTypeToString(int type) {
        String result = "";

        switch (type) {
            case 0:
                result = "unknown";
                break;

            case 3:
                result = "html";
                break;

            case 9:
            case 11:
                result = "xlsx";
                break;

            case 8:
            case 12:
                result = "docx";
                break;

            case 10:
            case 13:
                result = "pptx";
                break;
        }

        return result;
    }

    /**
     * Converts each TemplateVariable with Variable.Create, keeping input order, then copies the
     * list into an array of the same size. An empty input gives a zero-length array. It is public
     * because MetricsV1 uses it too.
     */
    public static Variable[] makeVariablesArray(TemplateVariable[] vars) {
        List<Variable> allVars = new ArrayList<>();
        for (TemplateVariable v :
                vars) {
            allVars.add(Variable.Create(v));
        }

        Variable[] res = new Variable[allVars.size()];

        for (int i = 0; i < allVars.size(); i++) {
            res[i] = allVars.get(i);
        }

        return res;
    }

    /**
     * Turns each profile into a DataSourceProfile. Its entries are the profile's map properties,
     * followed by "full-type" (the vendor type), "simple-type" and "datasource-name". For example,
     * two properties with vendor type "JsonDataSourceInfo" give five entries, and simple-type is
     * "json". Properties keep the map's own iteration order.
     */
    private static DataSourceProfile[] makeTemplateDatasourcesArray(List<TemplateInfo.DataSourceProfile> datasources) {
        List<DataSourceProfile> allEntries = new ArrayList<>();
        for (TemplateInfo.DataSourceProfile dSProfile : datasources) {
            Map<String, String> datasource = dSProfile.getProperties();

            DataSourceProfile tds = new DataSourceProfile();
            List<Entry> entries = new ArrayList<>();
            for (Map.Entry<String, String> entry :
                    datasource.entrySet()) {
                Entry ent = new Entry(entry.getKey(), entry.getValue());
                entries.add(ent);
            }

            entries.add(new Entry("full-type", dSProfile.getVendorType()));

            String simpleType = "";
            // Six vendor strings are recognized, and any other leaves simpleType empty. A null
            // vendor type throws NullPointerException, because a switch on a String dereferences
            // it.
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

            tds.setProperties(entries.toArray(new Entry[entries.size()]));
            allEntries.add(tds);
        }

        return allEntries.toArray(new DataSourceProfile[allEntries.size()]);

    }

}
