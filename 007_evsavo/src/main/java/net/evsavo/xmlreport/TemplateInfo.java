/*
 * Holds a report template's metadata and unpacks its autotag payload. The constructor copies the
 * values of three maps into sorted string arrays and turns the three tag lists into arrays. It
 * then parses the autotag string: a "<version:length>" header followed by Base64 text, which is
 * inflated back to at most that many bytes of XML. That XML feeds loadDatasourceProfiles, which
 * fills the profile list and batchForEach, and then loadTemplateVariables, which hands the root
 * element to TemplateVariable.FromXml. All state is set during construction, and the getters only
 * read it.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.StringUtil;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * the template associated with the report.
 */
public class TemplateInfo {
    /** the type of template. */
    private int templateType;
    /** the list of variables. */
    private String[] vars;
    /** the list of datasource names (tags). */
    private String[] datasources;
    /** the list of pod guids that can be referenced. */
    private String[] podGuids;
    /** the autotag data for the report, compressed and encoded. */
    private String autotagData;
    /** the autotag version */
    private String autotagVersion;
    /** the autotag data for the report, not encoded. */
    private String autotagXml;
    /**
     * Has three rows after construction: overrides, static pages and main body, in the order
     * toTagArrays builds them.
     */
    private BaseTag[][] tags;
    /**
     * Filled only by loadDatasourceProfiles; stays empty when the autotag data is absent or its
     * header is rejected.
     */
    private ArrayList<DataSourceProfile> datasourceProfiles;
    /**
     * Replaced by the list from TemplateVariable.FromXml; stays the empty list created in the
     * constructor if that loading fails.
     */
    private ArrayList<TemplateVariable> templateVariables;
    /**
     * Null unless the autotag XML has a /bear/batch node, whose text loadDatasourceProfiles stores
     * here.
     */
    private String batchForEach;

    private static Logger log = Logger.getLogger(TemplateInfo.class);

    /**
     * create a TemplateInfo.
     * @param templateType type of template.
     * @param mapDataSource list of datasource names (tags).
     * @param mapVars list of variables.
     * @param autotagData autotag data for the report, compressed and encoded.
     */
    TemplateInfo(int templateType, Map mapDataSource, Map mapVars, Map mapGuids, String autotagData, List<List<BaseTag>> Tags) {
        this.templateType = templateType;
        this.autotagData = autotagData;
        this.batchForEach = batchForEach;
        // toTagArrays needs at least three lists and throws IndexOutOfBoundsException with fewer;
        // this runs before any other field is filled.
        tags = toTagArrays(Tags);
        datasourceProfiles = new ArrayList();
        templateVariables = new ArrayList<TemplateVariable>();

        Iterator it;
        int ind = 0;

        // Only the map values are kept and the keys are ignored. Each value must be a String or
        // the cast throws ClassCastException, and a null value makes Arrays.sort throw
        // NullPointerException.
        vars = new String[mapVars.size()];
        for (it = mapVars.values().iterator(); it.hasNext();) {
            vars[ind++] = (String) it.next();
        }
        // Natural String order compares char codes, so the getter returns "Zip" before "age".
        Arrays.sort(vars);

        datasources = new String[mapDataSource.size()];
        // ind must be reset before each array is filled.
        ind = 0;
        for (it = mapDataSource.values().iterator(); it.hasNext();) {
            datasources[ind++] = (String) it.next();
        }
        Arrays.sort(datasources);

        podGuids = new String[mapGuids.size()];
        ind = 0;
        for (it = mapGuids.values().iterator(); it.hasNext();) {
            podGuids[ind++] = (String) it.next();
        }
        Arrays.sort(podGuids);

        // With no autotag data, version and XML stay null and the loaders below are skipped, so
        // both lists stay empty.
        if (autotagData == null || autotagData.length() == 0)
            return;

        try {
            // header is "<version:length>" followed by the encoded compressed XML
            int posEnd = autotagData.indexOf('>');
            // Both positions are first occurrences, so the first ':' ends the version text.
            int posLen = autotagData.indexOf(':');
            // Rejects a header that does not start with '<', that has no '>', whose ':' lies past
            // index 25, or that has more than 21 characters between ':' and '>'. For
            // "<2.1:5000>..." posLen is 4 and posEnd is 9, which passes. A rejected header returns
            // silently and also skips both loaders.
            if ((autotagData.charAt(0) != '<') || (posEnd == -1) || (posLen > 25) || (posEnd > posLen + 22))
                return;
            // Catches a missing ':' and a ':' that appears only after the '>'.
            if ((posLen == -1) || (posLen > posEnd))
                return;
            // For "<2.1:5000>" the version is "2.1" and the length text is "5000".
            autotagVersion = autotagData.substring(1, posLen).trim();
            // A non-numeric length throws NumberFormatException, which the catch below handles;
            // the range check keeps the later int casts valid.
            long origLen = Long.parseLong(autotagData.substring(posLen + 1, posEnd));
            if (origLen < 0 || origLen > Integer.MAX_VALUE)
                throw new DataFormatException("invalid autotag length: " + origLen);
            // Everything after '>' is decoded by Base64Encoder into the compressed byte stream.
            byte[] data = Base64Encoder.decode(autotagData.substring(posEnd + 1).getBytes());

            // Decompress the bytes
            Inflater decompresser = new Inflater();
            decompresser.setInput(data, 0, data.length);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            // Output is capped at the declared length because each inflate call asks for at most
            // the bytes still missing. For a length of 20000 the requests are 8192, 8192 and 3616.
            // A shorter stream stops when the Inflater reports finished.
            while (out.size() < origLen && !decompresser.finished()) {
                int num = decompresser.inflate(buf, 0, (int) Math.min(buf.length, origLen - out.size()));
                // No output while the Inflater needs more input or a preset dictionary means the
                // data cannot progress, so the loop stops with what it has instead of spinning
                // forever.
                if (num == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                    break;
                out.write(buf, 0, num);
            }
            // Releases the native memory held by the Inflater.
            decompresser.end();
            byte[] xml = out.toByteArray();
            // These bytes become the XML string that both loaders parse.
            autotagXml = EvsavoWrapper.encodeUTF8(xml);

        } catch (Exception e) {
            // Any failure in header parsing, decoding or inflating clears both version and XML
            // together.
            Checks.trap();
            autotagVersion = null;
            autotagXml = null;
        }


        // Profiles load before variables, and both run even after a decode failure, when
        // autotagXml is null. A failure in loadTemplateVariables is only logged, so profiles
        // already loaded are kept.
        try {
            loadDatasourceProfiles();
            loadTemplateVariables();
        } catch (Exception e) {
            log.warn("templateType()", e);
        }
    }

    /**
     * the type of template.
     * @return the templateType.
     */
    public int getTemplateType() {
        return templateType;
    }

    /**
     * the list of variables in the template.
     * @return the vars.
     */
    public String[] getVars() {
        return vars;
    }

    /**
     * the list of datasource names (tags).
     * @return the datasources.
     */
    public String[] getDatasources() {
        return datasources;
    }
    /**
     * Returns a list of pod guids that are referenced in the report.
     * @return Array of pod guids referenced in the report, not null.
     */
    public String[] getPodGuids() {
        return podGuids;
    }

    /**
     * get the tags info.
     * @return BaseTag[][3] containing overrides (in position 0), static_pages (in position 1) followed by the main body.
     */
    public BaseTag[][] getTags() {
        // Returns the internal array, so a caller's edits change this object's tags.
        return tags;
    }

    public String getBatchForEach() {
        return batchForEach;
    }

    /**
     * the autotag data for the report, compressed and encoded.
     * @return the autotagData.
     */
    public String getAutotagData() {
        return autotagData;
    }

    /**
     * Returns the live list, which is empty when no profiles were found.
     */
    public List<DataSourceProfile> getDatasourceProfiles() {
        return datasourceProfiles;
    }

    public TemplateVariable[] getTemplateVariables() {
        // Copies into a new array on each call, so callers cannot change the stored list through
        // it; it yields an empty array rather than null.
        return (templateVariables != null ? templateVariables.toArray(new TemplateVariable[templateVariables.size()]) : new TemplateVariable[0]);
    }

    /**
     * the autotag data for the report, not encoded.
     * @return the autotagXml.
     */
    public String getAutotagXml() {
        return autotagXml;
    }

    /**
     * the autotag version.
     * @return the autotagVersion.
     */
    public String getAutotagVersion() {
        return autotagVersion;
    }

    /**
     * Converts the three tag lists (overrides, static pages, main body) into arrays.
     * @param a source tags
     * @return destination tags
     */
    BaseTag[][] toTagArrays(List<List<BaseTag>> a) {
        // Only the first three lists are read; any further lists are ignored.
        BaseTag[] b0 = a.get(0).toArray(new BaseTag[a.get(0).size()]);
        BaseTag[] b1 = a.get(1).toArray(new BaseTag[a.get(1).size()]);
        BaseTag[] b2 = a.get(2).toArray(new BaseTag[a.get(2).size()]);
        BaseTag[][] list = {b0, b1, b2};

        return list;
    }

    private void loadTemplateVariables() throws Exception {
        // Parse errors propagate to the constructor's catch, which logs them and leaves the
        // variable list empty.
        net.evsavo.env.xml.XmlDocument doc = net.evsavo.env.xml.XmlDocument.parse(new ByteArrayInputStream(autotagXml.getBytes()));
        net.evsavo.env.xml.XmlElement2 rootElem = (net.evsavo.env.xml.XmlElement2)doc.selectNode("/bear");
        templateVariables = TemplateVariable.FromXml(rootElem);
    }
    /**
     * Reads the batch text and builds one DataSourceProfile per /bear/profiles/profile element.
     * Errors are logged here, so profiles added before a failure stay in the list.
     */
    private void loadDatasourceProfiles() {
        try {
            net.evsavo.env.xml.XmlDocument doc = net.evsavo.env.xml.XmlDocument.parse(IOUtils.toInputStream(autotagXml, "UTF-8"));

            net.evsavo.env.xml.XmlNode nodeBatch = doc.selectNode("/bear/batch");
            if (nodeBatch != null)
                batchForEach = nodeBatch.getText();

            net.evsavo.env.xml.XmlNodeList nodeList = doc.selectNodes("/bear/profiles/profile");
            // With no profile nodes the method ends after the batch value is set.
            if (nodeList == null) {
                Checks.trap();
                return;
            }

            Iterator itProfile = nodeList.iterator();
            while (itProfile.hasNext()) {
                net.evsavo.env.xml.XmlElement2 profileElem = (net.evsavo.env.xml.XmlElement2)itProfile.next();
                Map<String, String> datasourceProps = new HashMap<String, String>();
                List<DataSourceProfile.DatasetProfile> datasets = new ArrayList<DataSourceProfile.DatasetProfile>();

                String name = null;
                String rootPath = null;
                String vendorType = null;

                net.evsavo.env.xml.XmlEventList attributes = profileElem.getAttributes();
                // Profile attributes with null or empty values are skipped. name and root-path
                // become fields, and every other attribute goes into the property map.
                for (Iterator itAttr = attributes.iterator(); itAttr.hasNext();) {
                    net.evsavo.env.xml.XmlAttribute2 attrOn = (net.evsavo.env.xml.XmlAttribute2) itAttr.next();
                    if (StringUtil.isNullOrEmpty(attrOn.getValue()))
                        continue;

                    if(attrOn.getQualifiedName().equals("name"))
                        name = attrOn.getValue();
                    else if(attrOn.getQualifiedName().equals("root-path"))
                        rootPath = attrOn.getValue();
                    else
                        datasourceProps.put(attrOn.getQualifiedName(),attrOn.getValue());
                }

                // The optional vendor child supplies vendorType from full-type and adds its other
                // attributes to the same map, so a vendor attribute overwrites a profile attribute
                // of the same name. Unlike profile attributes, empty vendor values are kept.
                net.evsavo.env.xml.XmlElement2 venderElem = (net.evsavo.env.xml.XmlElement2)profileElem.selectNode("./vendor");
                if (venderElem != null) {
                    attributes = venderElem.getAttributes();
                    for(Iterator itAttr = attributes.iterator(); itAttr.hasNext();) {
                        net.evsavo.env.xml.XmlAttribute2 attrOn = (net.evsavo.env.xml.XmlAttribute2) itAttr.next();
                        if(attrOn != null) {
                            if(attrOn.getQualifiedName().equals("full-type"))
                                vendorType = attrOn.getValue();
                            else
                                datasourceProps.put(attrOn.getQualifiedName(), attrOn.getValue());
                        }
                    }

                    // Each datasets/dataset element becomes a DatasetProfile, with name and select
                    // pulled out and the rest kept as its own properties. Without a vendor element
                    // the dataset list stays empty and vendorType stays null.
                    net.evsavo.env.xml.XmlNodeList datasetList = venderElem.selectNodes("datasets/dataset");

                    for(Iterator itDataset = datasetList.iterator(); itDataset.hasNext();) {
                        net.evsavo.env.xml.XmlElement2 elemDataset = (net.evsavo.env.xml.XmlElement2)itDataset.next();

                        String dsName = null, dsSelect = null;
                        Map<String,String> datasetProps = new HashMap<String,String>();
                        attributes = elemDataset.getAttributes();
                        for (Iterator itAttr = attributes.iterator(); itAttr.hasNext();) {
                            net.evsavo.env.xml.XmlAttribute2 attrOn = (net.evsavo.env.xml.XmlAttribute2) itAttr.next();
                            if(attrOn != null) {
                                if(attrOn.getQualifiedName().equals("name"))
                                    dsName = attrOn.getValue();
                                else if(attrOn.getQualifiedName().equals("select"))
                                    dsSelect = attrOn.getValue();
                                else
                                    datasetProps.put(attrOn.getQualifiedName(), attrOn.getValue());
                            }
                        }
                        DataSourceProfile.DatasetProfile datasetProfile = new DataSourceProfile.DatasetProfile(dsName, dsSelect, datasetProps);
                        datasets.add(datasetProfile);
                    }
                }
                DataSourceProfile prof = new DataSourceProfile(name, rootPath, vendorType, datasourceProps, datasets);
                datasourceProfiles.add(prof);
            }

        } catch (Exception e) {
            log.warn("setDatasources()", e);
        }
    }

    /**
     * Holds one parsed profile; the property map and dataset list passed in are stored and
     * returned by reference, not copied.
     */
    public static final class DataSourceProfile {
        private String name;
        private String rootPath;
        private String vendorType;
        private Map<String, String> properties;
        private List<DatasetProfile> datasets;

        DataSourceProfile(String name, String rootPath, String vendorType, Map<String, String> properties, List<DatasetProfile> datasets) {
            this.name = name;
            this.rootPath = rootPath;
            this.vendorType = vendorType;
            this.properties = properties;
            this.datasets = datasets;
        }

        public String getName() {
            return this.name;
        }

        public String getRootPath() {
            return this.rootPath;
        }

        public String getVendorType() {
            return this.vendorType;
        }

        public Map<String, String> getProperties() {
            return this.properties;
        }

        public List<DatasetProfile> getDatasets() {
            return this.datasets;
        }

        /**
         * One dataset entry of a profile; name or select is null when its attribute was absent.
         */
        public static final class DatasetProfile {
            private String name;
            private String select;
            private Map<String, String> properties;

            DatasetProfile(String name, String select, Map<String, String> properties) {
                this.name = name;
                this.select = select;
                this.properties = properties;
            }

            public String getName() {
                return this.name;
            }

            public String getSelect() {
                return this.select;
            }

            public Map<String, String> getProperties() {
                return this.properties;
            }
        }
    }
    /**
     * Unlike TemplateVariable.isNullOrBlank, an empty string gives false here, because isBlank
     * returns false for length zero.
     */
    private static boolean isNullOrBlank(String s)
    {
        return (s == null || isBlank(s));
    }
    private static boolean isBlank(String s)
    {
        int length = s.length();

        if (length > 0)
        {
            for (int i = 0; i < length; i++)
            {
                if (!Character.isWhitespace(s.charAt(i)))
                { // if any char is not whitespace
                    return false;
                }
            }
            // whole string is whitespaces
            return true;
        }
        else
        { // empty string
            return false;
        }
    }

}
