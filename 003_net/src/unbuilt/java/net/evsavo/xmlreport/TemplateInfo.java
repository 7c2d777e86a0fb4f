/*
 * Collects what is known about a template: its type, the sorted names of its variables and data
 * sources, its tags in three groups, and data read from an embedded autotag string. The
 * constructor does all the work. It copies the maps into sorted arrays, then unpacks the autotag
 * string into XML; the string is a header with a version and an uncompressed size, followed by
 * Base64 of deflated bytes. From that XML it builds one property map per data-source profile and
 * the template variables. Parsing failures are swallowed, leaving the autotag fields null and the
 * lists empty.
 */
package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.NodeSet;
import net.evsavo.env.xml.XmlAttribute2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.tags.BaseTag;

public class TemplateInfo {
    private int templateType;
    private String[] vars;
    private String[] datasources;
    private String autotagData;
    private String autotagVersion;
    private String autotagXml;
    private BaseTag[][] tags;
    private ArrayList templateDatasources;
    private ArrayList templateVariables;

    TemplateInfo(int templateType, Map vars, Map datasources, String autotagData, List tags) {
        this.templateType = templateType;
        this.autotagData = autotagData;
        this.tags = parseTags(tags);

        templateDatasources = new ArrayList();
        templateVariables = new ArrayList();

        // Only the map values are kept, sorted alphabetically; keys are dropped and equal values
        // stay as duplicates.
        this.vars = new String[vars.size()];
        int cnt = 0;
        Iterator it = vars.values().iterator();
        while (it.hasNext()) {
            this.vars[cnt++] = (String) it.next();
        }
        Arrays.sort(this.vars);
        this.datasources = new String[datasources.size()];
        cnt = 0;
        for (it = datasources.values().iterator(); it.hasNext(); ) {
            this.datasources[cnt++] = (String) it.next();
        }
        Arrays.sort(this.datasources);

        // A null or empty string leaves autotagVersion and autotagXml null and skips loading data
        // sources and variables.
        if ((autotagData == null) || (autotagData.length() == 0))
            return;
        try {
            int brIndex = autotagData.indexOf('>');
            int splitIndex = autotagData.indexOf(':');
            // The header must look like <version:size>. The text starts with '<', ':' sits at
            // index 25 or earlier, and '>' follows within 22 characters of it; "<v1:300>" gives
            // version "v1" and size 300.
            if ((autotagData.charAt(0) != '<') || (brIndex == -1) || (splitIndex > 25) || (brIndex > splitIndex + 22))
                return;
            // A missing ':' (index -1) passes the checks above and is rejected here, as is a ':'
            // that comes after '>'.
            if ((splitIndex == -1) || (splitIndex > brIndex))
                return;

            autotagVersion = autotagData.substring(1, splitIndex).trim();
            long orgSize = Long.parseLong(autotagData.substring(splitIndex + 1, brIndex));

            byte[] stagData = Base64Encoder.decode(autotagData.substring(brIndex + 1).getBytes());
            // inflate
            Inflater decompresser = new Inflater();
            decompresser.setInput(stagData, 0, stagData.length);
            // The output buffer has exactly the declared size, so inflate writes at most that many
            // bytes.
            byte[] result = new byte[(int) orgSize];
            decompresser.inflate(result);
            decompresser.end();
            autotagXml = EvsavoWrapper.encodeUTF8(result);
        } catch (Exception e) {
            // Any failure, such as a bad number, bad Base64 or bad deflate data, clears both the
            // version and the XML.
            DebugTrace.trace();
            autotagVersion = null;
            autotagXml = null;
        }
        // When autotagXml is null, both loaders fail on it; the exception is printed and the lists
        // stay empty.
        try {
            loadDatasources();
            loadVariables();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public int getTemplateType() {
        return templateType;
    }

    public String[] getVars() {
        return this.vars;
    }

    public String[] getDatasources() {
        return this.datasources;
    }

    public BaseTag[][] getTags() {
        return this.tags;
    }

    public String getAutotagData() {
        return this.autotagData;
    }

    /**
     * Returns the internal list itself, holding one Map of properties per profile.
     */
    public List getTemplateDatasources() {
        return this.templateDatasources;
    }

    /**
     * Builds a new array from the list on each call.
     */
    public TemplateVariable[] getTemplateVariables() {
        if (this.templateVariables != null)
            return (TemplateVariable[]) this.templateVariables.toArray(new TemplateVariable[this.templateVariables.size()]);
        else
            return new TemplateVariable[0];
    }

    public String getAutotagXml() {
        return autotagXml;
    }

    public String getAutotagVersion() {
        return autotagVersion;
    }

    /**
     * Expects at least three lists in tags; each one becomes a row of the result, in the same
     * order.
     */
    BaseTag[][] parseTags(List tags) {
        BaseTag[][] result = new BaseTag[3][];

        result[0] = (BaseTag[]) ((List) tags.get(0)).toArray(new BaseTag[((List) tags.get(0)).size()]);
        result[1] = (BaseTag[]) ((List) tags.get(1)).toArray(new BaseTag[((List) tags.get(1)).size()]);
        result[2] = (BaseTag[]) ((List) tags.get(2)).toArray(new BaseTag[((List) tags.get(2)).size()]);
        return result;
    }

    private void loadVariables() throws Exception {
        ByteArrayInputStream in = new ByteArrayInputStream(autotagXml.getBytes());
        // Variables come from TemplateVariable.FromXml applied to the bear root element, replacing
        // the empty list.
        XmlElement2 root = (XmlElement2) XmlDocument.parse(in).selectNode("/bear");
        templateVariables = TemplateVariable.FromXml(root);
    }

    private void loadDatasources() throws Exception {
        try {

            ByteArrayInputStream in = new ByteArrayInputStream(autotagXml.getBytes());
            // Each profile node yields one map; a missing node set only traces and returns.
            NodeSet dsTags = XmlDocument.parse(in).selectNodes("/bear/profiles/profile");
            if (dsTags == null) {
                DebugTrace.trace();
                return;
            }

            XmlElement2 node;
            for (Iterator it = dsTags.iterator(); it.hasNext(); ) {
                // create our datasource
                node = (XmlElement2) it.next();
                Map props = new HashMap();

                // Profile attributes with a non-empty value are stored by local name.
                for (int i = 0; i < node.getAttributePairs().length; i++) {
                    XmlAttribute2 attr = node.getAttributePairs()[i];
                    if (!isNullOrEmpty(attr.getValue())) {
                        props.put(attr.getLocalName(), attr.getValue());
                    }

                }
                // Attributes of the vendor child are added afterwards and overwrite profile
                // attributes of the same name; a password is stored as "****" in place of its
                // value.
                XmlElement2 ds_el = (XmlElement2) node.selectNode("./vendor");
                if (ds_el != null) {
                    for (int m = 0; m < ds_el.getAttributePairs().length; m++) {
                        XmlAttribute2 attr = ds_el.getAttributePairs()[m];

                        if (attr != null) {
                            try {

                                if (attr.getLocalName().equals("password")) {
                                    props.put(attr.getLocalName(), "****");
                                } else {
                                    props.put(attr.getLocalName(), attr.getValue());
                                }
                            } catch (NullPointerException npe) {
                                // If reading the attribute throws a NullPointerException, its name
                                // is kept with an empty value, provided the name is not blank.
                                String tempId = attr.getLocalName();
                                if (!isNullOrBlank(tempId)) {
                                    props.put(attr.getLocalName(), "");
                                }
                            }
                        }
                    }
                }
                templateDatasources.add(props);
            }
        } catch (Exception ex) {
            // An exception stops the remaining profiles; maps already added stay in the list.
            ex.printStackTrace();
        }
    }

    //tests for null or whitespace only
    private static boolean isNullOrBlank(String param) {
        return param == null || isWhitespaceOnly(param);
    }

    //tests for null or empty
    private static boolean isNullOrEmpty(String param) {
        return param == null || param.isEmpty();
    }

    //tests for a non-empty string of whitespace only
    private static boolean isWhitespaceOnly(String param) {
        // An empty string does not count as whitespace-only, so isNullOrBlank("") is false, while
        // a string of a space and a tab gives true.
        int length = param.length();
        if (length > 0) {
            for (int i = 0; i < length; i++) {
                if (!Character.isWhitespace(param.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

}
