/*
 * Holds what was found in a template: its type, its sorted variable, data source and pod guid
 * names, three tag lists, and the decoded autotag XML with its data sources and variables. The
 * constructor does all the work. It copies and sorts the map values, then decodes the autotag
 * data, a header of the form <version:size> followed by Base64 text of deflated bytes. It inflates
 * that to at most the stated size and parses the XML for profiles and template variables. Decoding
 * and parsing failures are caught, leaving the autotag fields null and the two lists empty; most
 * getters return the stored arrays and list directly.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.QualifiedName;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.StringUtils2;

public class TemplateInfo {

    private int templateType;
    private String[] vars;
    private String[] datasources;
    private String[] podGuids;
    private String autotagXml, autotagData, autotagVersion;
    private BaseTag[] tags[];
    private ArrayList<Map<String, String>> templateDatasources;
    private ArrayList<TemplateVariable> templateVariables;

    /**
     * Only the values of the three maps are used and their keys are dropped; alTags must hold at
     * least three lists.
     */
    TemplateInfo(int templateType, Map hDatasources, Map hVariables, Map hPodGuids, String autotagData, List<List<BaseTag>> alTags) {
        this.templateType = templateType;
        this.autotagData = autotagData;
        tags = toTagArrays(alTags);

        templateDatasources = new ArrayList<Map<String, String>>();
        templateVariables = new ArrayList<TemplateVariable>();

        // The map values must be Strings; each array is sorted so callers see a stable order.
        vars = new String[hVariables.size()];
        int j = 0;
        for (Iterator iter = hVariables.values().iterator(); iter.hasNext(); )
            vars[j++] = (String) iter.next();
        Arrays.sort(vars);
        datasources = new String[hDatasources.size()];
        j = 0;
        for (Iterator iter = hDatasources.values().iterator(); iter.hasNext(); )
            datasources[j++] = (String) iter.next();
        Arrays.sort(datasources);
        podGuids = new String[hPodGuids.size()];
        j = 0;
        for (Iterator iter = hPodGuids.values().iterator(); iter.hasNext(); )
            podGuids[j++] = (String) iter.next();
        Arrays.sort(podGuids);
        // The autotag data is expected to be prefixed with <version#:datasize> where version# is
        // the version number and datasize is the size of the uncompressed document
        if (autotagData == null || autotagData.length() == 0)
            return;

        // Empty or missing autotag data has already returned above, leaving the autotag fields
        // null and both lists empty.
        try {
            int gtLoc = autotagData.indexOf('>');
            int colonLoc = autotagData.indexOf(':');
            // The header must start with '<' and have ':' before '>', with the colon at index 25
            // or less and '>' at most 22 characters after it; anything else leaves the fields
            // null. For <3:1200> the version is 3 and the size is 1200.
            if (autotagData.charAt(0) != '<' || gtLoc == -1 || colonLoc > 25 || gtLoc > colonLoc + 22 ||
                    colonLoc == -1 || colonLoc > gtLoc)
                return;
            autotagVersion = autotagData.substring(1, colonLoc).trim();
            long size = Long.parseLong(autotagData.substring(colonLoc + 1, gtLoc));
            // The size must fit an int because it bounds the inflated output.
            if (size < 0 || size > Integer.MAX_VALUE)
                throw new IllegalArgumentException("autotag size " + size);

            byte[] data = Base64Encoder.decode(autotagData.substring(gtLoc + 1).getBytes());
            Inflater decompresser = new Inflater();
            decompresser.setInput(data, 0, data.length);
            // Output stops at the declared size even when more compressed data remains.
            data = inflate(decompresser, (int) size); // read up to the target size
            decompresser.end();
            autotagXml = EvsavoWrapper.encodeUTF8(data);
        } catch (Exception ex) {
            // Any decoding error clears the version as well as the XML, so a version parsed before
            // the failure is not kept.
            Diagnostics.check();
            autotagVersion = null;
            autotagXml = null;
        }

        // Parse the autotag XML for the template data sources and template variables
        try {
            // With no XML both loaders fail, and the lists stay as the empty lists created above.
            loadProfiles();

            loadTemplateVariables();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public int getTemplateType() {
        return templateType;
    }

    public String[] getVars() {
        return vars;
    }

    public String[] getDatasources() {
        return datasources;
    }

    public String[] getPodGuids() {
        return podGuids;
    }

    public BaseTag[][] getTags() {
        return tags;
    }

    public String getAutotagData() {
        return autotagData;
    }

    /**
     * Get list of profiles for this template where each profile's
     * attribute (name/value) is a datasource (name/namespaceUri)
     */
    public List<Map<String, String>> getTemplateDatasources() {
        return templateDatasources;
    }

    /**
     * Get list of template parameters for this template
     */
    public TemplateVariable[] getTemplateVariables() {
        // Returns a new array on each call, which is empty when there are no variables.
        if (templateVariables != null) {
            return templateVariables.toArray(new TemplateVariable[templateVariables.size()]);
        }
        return new TemplateVariable[0];
    }

    public String getAutotagXml() {
        return autotagXml;
    }

    public String getAutotagVersion() {
        return autotagVersion;
    }


    /**
     * Inflates in chunks of at most 8192 bytes until size bytes are out or the stream ends, asking
     * each call only for what is left, so the result never exceeds size. It stops early when a
     * call yields nothing and the inflater needs input or a dictionary, so truncated data cannot
     * loop forever. A size of 0 yields an empty array.
     */
    private static byte[] inflate(Inflater inflater, int size) throws DataFormatException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[Math.min(size, 8192)];
        while (out.size() < size && !inflater.finished()) {
            int len = inflater.inflate(buf, 0, Math.min(buf.length, size - out.size()));
            if (len == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                break;
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    /**
     * Takes exactly the first three lists; fewer lists cause an exception and any extra lists are
     * ignored.
     */
    BaseTag[][] toTagArrays(List<List<BaseTag>> alTags) {
        return new BaseTag[][]{
                alTags.get(0).toArray(new BaseTag[alTags.get(0).size()]),
                alTags.get(1).toArray(new BaseTag[alTags.get(1).size()]),
                alTags.get(2).toArray(new BaseTag[alTags.get(2).size()]),
        };
    }

    /**
     * Reconstruct a list of template parameters from the XML object model
     */
    private void loadTemplateVariables() throws Exception {
        // Parses the whole autotag XML again and hands its /bear root element to
        // TemplateVariable.FromXml.
        templateVariables = TemplateVariable.FromXml((XmlElement2) XmlDocument.parse(new ByteArrayInputStream(autotagXml.getBytes(Charset.forName("UTF-8")))).selectNode("/bear"));
    }

    /**
     * load up profile information
     */
    private void loadProfiles() throws Exception {
        try {
            // Each profile element becomes one map in templateDatasources.
            XmlNodeList profiles = XmlDocument.parse(new ByteArrayInputStream(autotagXml.getBytes(Charset.forName("UTF-8")))).selectNodes("/bear/profiles/profile");
            if (profiles == null) {
                Diagnostics.check();
                return;
            }
            for (Iterator it = profiles.iterator(); it.hasNext(); ) {
                XmlElement2 profileNode = (XmlElement2) it.next();
                Map<String, String> profileAttributes = new HashMap<String, String>();
                // Profile attributes are kept only when they carry a namespace URI, which maps the
                // local name to that URI.
                for (int ii = 0; ii < profileNode.getAttributeArray().length; ii++) {
                    QualifiedName attr = profileNode.getAttributeArray()[ii];
                    if (!StringUtils2.isNullOrEmpty(attr.getNamespaceUri()))
                        profileAttributes.put(attr.getLocalName(), attr.getNamespaceUri());
                }
                // Every vendor attribute is copied, with password and security-token values
                // replaced by asterisks.
                XmlElement2 vendorNode = (XmlElement2) profileNode.selectNode("./vendor");
                if (vendorNode != null) {
                    for (int jj = 0; jj < vendorNode.getAttributeArray().length; jj++) {
                        QualifiedName attr = vendorNode.getAttributeArray()[jj];
                        if (attr == null)
                            continue;

                        try {
                            if (attr.getLocalName().equals("password"))
                                profileAttributes.put(attr.getLocalName(), "****"); // obscure real passwords

                            else if (attr.getLocalName().equals("security-token"))
                                profileAttributes.put(attr.getLocalName(), "****"); // obscure real tokens

                            else
                                profileAttributes.put(attr.getLocalName(), attr.getNamespaceUri());

                        } catch (NullPointerException npx) {
                            // When a null pointer is hit, the attribute is kept with an empty
                            // value unless its local name is null or blank.
                            if (!isNullOrBlank(attr.getLocalName()))
                                profileAttributes.put(attr.getLocalName(), "");
                        }
                    }
                }
                templateDatasources.add(profileAttributes);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * @param sourceString String to check for null and blank characters
     * @return boolean True if String is null or blank.
     */
    private static boolean isNullOrBlank(String sourceString) {
        // True for null or for a non-empty string of whitespace only.
        return ((null == sourceString) || isBlank(sourceString));
    }

    /**
     * @param sourceString String to check for blank characters
     * @return boolean True if String is blank.
     */
    private static boolean isBlank(String sourceString) {
        // An empty string returns false, so " " counts as blank but "" does not.
        int stringLength = sourceString.length();
        if (stringLength <= 0)
            return false;

        for (int loopIndex = 0; loopIndex < stringLength; loopIndex++)
            if (!Character.isWhitespace(sourceString.charAt(loopIndex)))
                return false;

        return true;
    }
}
