package net.evsavo.xmlreport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.Inflater;

import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Checks;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.xml.DomDocument;
import net.evsavo.env.xml.DomElement;
import net.evsavo.env.xml.ElementEntry;
import net.evsavo.env.xml.NodeList;
import net.evsavo.tags.BaseTag;

/**
 * This class contains the list of datasources and variables contained in a template.
 */
public class TemplateInfo {
    /**
     * The type of template.
     */
    private int templateType;

    /**
     * The variables in the template, in sorted order.
     */
    private String[] vars;

    /**
     * The datasources in the template, in sorted order.
     */
    private String[] datasources;

    /**
     * The autotag data (compressed XML).
     */
    private String autotagData;

    /**
     * The autotag data (uncompressed XML).
     */
    private String autotagXml;

    /**
     * The autotag version.
     */
    private String autotagVersion;


    /**
     * All the tags in the report, in three groups.
     */
    private BaseTag[][] tags;

    /**
     * Array of datasources.
     */
    private ArrayList<Map<String, String>> templateDatasources;

    /**
     * Array of variables.
     */
    private ArrayList<TemplateVariable> templateVariables;


    /**
     * Create a new TemplateInfo.
     *
     * @param tempType        type
     * @param dataSources     data source map
     * @param variables       variable map
     * @param binaryAutotagXml autotag data
     * @param tagLists          tag list
     */
    TemplateInfo(int tempType, Map dataSources, Map variables, String binaryAutotagXml, List<List<BaseTag>> tagLists) {
        // Everything is built eagerly. A missing or malformed autotag block is not an error: it
        // leaves autotagVersion and autotagXml null and both datasource and variable lists empty.
        // The map values, not the keys, become the sorted name arrays, so each value must be a
        // non-null String or the cast or sort throws.
        templateType = tempType;
        autotagData = binaryAutotagXml;

        // tagLists must hold at least three lists; see splitTags.
        tags = splitTags(tagLists);

        templateDatasources = new ArrayList<Map<String,String>>();
        templateVariables = new ArrayList<TemplateVariable>();

        int x=0;
        vars = new String[variables.size()];
        Iterator it = variables.values().iterator();
        while (it.hasNext())
            vars[x++] = (String)it.next();
        Arrays.sort(vars);

        x=0;
        datasources = new String[dataSources.size()];
        it = dataSources.values().iterator();
        while (it.hasNext())
            datasources[x++] = (String)it.next();
        Arrays.sort(datasources);

        // Nothing to decode, so the datasource and variable lists stay empty.
        if (binaryAutotagXml == null || binaryAutotagXml.length() == 0)
            return ;

        try {
            // Expected layout is '<' version ':' declared length '>' followed by Base64 deflate
            // data. For example, "<12.0:5000>..." gives version "12.0" and a declared inflated
            // length of 5000 bytes.
            int close = binaryAutotagXml.indexOf('>');
            int comma = binaryAutotagXml.indexOf(':');
            // The ':' must fall within the first 26 characters and the '>' no more than 22
            // characters after it. Anything else is rejected before decoding and leaves the
            // version null.
            if (binaryAutotagXml.charAt(0) != '<' || close == -1 || comma > 25 || close > comma + 22 ||
                    comma == -1 || comma > close)
                return ; // too invalid to even deflate. nothing more we can do but take our lumps

            autotagVersion = binaryAutotagXml.substring(1, comma).trim();
            // A non-numeric or negative length ends up in the catch below.
            long inlen = Long.parseLong(binaryAutotagXml.substring(comma + 1, close));
            if (inlen < 0)
                throw new NumberFormatException("negative autotag length");
            byte[] b2 = (binaryAutotagXml.substring(close + 1)).getBytes();
            byte[] b1 = Base64Encoder.decode(b2);
            Inflater decompresser = new Inflater();
            decompresser.setInput(b1, 0, b1.length);
            // grow the output with the data actually inflated, up to the declared length
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            try {
                // The loop stops when the stream ends, when the declared length is reached (extra
                // output is dropped), or when inflate makes no progress, e.g. on truncated input.
                // A short stream gives shorter XML rather than an error.
                while (!decompresser.finished() && out.size() < inlen) {
                    // The min keeps len within the buffer, so the int cast cannot overflow even
                    // for a huge declared length.
                    int len = (int) Math.min(buf.length, inlen - out.size());
                    int num = decompresser.inflate(buf, 0, len);
                    if (num == 0)
                        break;
                    out.write(buf, 0, num);
                }
            } finally {
                // end() frees the Inflater's native memory and must run even when inflate throws.
                decompresser.end();
            }
            byte[] bytes = out.toByteArray();
            autotagXml = EvsavoWrapper.encodeUTF8(bytes);
        } catch (Exception e) {
            // Any decode failure clears both fields together, so a version is never reported
            // without its XML.
            Checks.trap();
            autotagVersion = null;
            autotagXml = null;
        }

        // This also runs after a failed decode. With autotagXml null, both loaders fail and are
        // caught, leaving the empty lists created above.
        try {
            loadDatasources();
            loadVariables();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Return the type of template.
     *
     * @return template type
     */
    public int getTemplateType() {
        return templateType;
    }

    /**
     * Return the VARIABLES in the template, in sorted order.
     *
     * @return variables in the template
     */
    public String[] getVars() {
        // Returns the stored array itself, not a copy.
        return vars;
    }

    /**
     * Return the DATASOURCEs in the template, in sorted order.
     *
     * @return data sources in the template
     */
    public String[] getDatasources() {
        return datasources;
    }

    /**
     * Return all the TAGs in the report, in three groups.
     *
     * @return all tags in the template
     */
    public BaseTag[][] getTags() {
        return tags;
    }

    /**
     * Return the autotag data (compressed XML).
     *
     * @return autotag data
     */
    public String getAutotagData() {
        return autotagData;
    }


    /**
     * Return the DATASOURCEs in the template.
     * @return data sources in the template
     */

    public List<Map<String, String>> getTemplateDatasources() {
        // Returns the live list, so changes made by callers show up in later calls.
        return templateDatasources;
    }

    /**
     * Return the TemplateVariables in the template.
     * @return variables in the template
     */
    public TemplateVariable[] getTemplateVariables() {
        // Builds a new array on each call, so callers cannot change the stored list through it.
        if( templateVariables != null )
            return templateVariables.toArray (new TemplateVariable[templateVariables.size()]);
        else
            return new TemplateVariable[0];
    }

    /**
     * Return the autotag data (uncompressed XML).
     *
     * @return autotag data
     */
    public String getAutotagXml() {
        return autotagXml;
    }

    /**
     * Return the autotag data (software version).
     *
     * @return autotag data
     */
    public String getAutotagVersion() {
        return autotagVersion;
    }

    /**
     * Split up the three tag lists into arrays.
     *
     * @param al the tags
     * @return the tag lists as arrays
     */
    BaseTag[][] splitTags(List<List<BaseTag>> al) {
        // Only the first three lists are used; fewer than three throws IndexOutOfBoundsException.
        BaseTag[][] split = new BaseTag[3][];
        split[0] = al.get(0).toArray(new BaseTag[al.get(0).size()]);
        split[1] = al.get(1).toArray(new BaseTag[al.get(1).size()]);
        split[2] = al.get(2).toArray(new BaseTag[al.get(2).size()]);
        return split;
    }

    /**
     * Get the variables from the autotagXml
     * @throws Exception
     */
    private void loadVariables() throws Exception
    {
        // Reads variables under /bear/template-vars. A failure propagates to the constructor
        // before the assignment, so templateVariables keeps its empty list.
        DomDocument doc = DomDocument.parse(new ByteArrayInputStream(autotagXml.getBytes()));
        DomElement dataroot = (DomElement) doc.selectNode("/bear");
        templateVariables = TemplateVariable.FromXml( dataroot );
    }
    /**
     * Scans the autotagXml for a list of datasources in the form of a list of maps
     *
     * @throws Exception
     */
    private void loadDatasources() throws Exception {
        try {
            // Adds one map per /bear/profiles/profile element, in document order. A failure is
            // caught here and keeps the maps already added.
            DomDocument doc = DomDocument.parse(new ByteArrayInputStream(autotagXml.getBytes()));
            NodeList dataSources = doc.selectNodeList("/bear/profiles/profile");
            if( dataSources == null ) {
                Checks.trap();
                return ;
            }
            for (Iterator iterator = dataSources.iterator(); iterator.hasNext();) {
                DomElement node = (DomElement)iterator.next();
                Map dataSourceMap = new HashMap();
                // Profile attributes with null or empty values are left out; whitespace-only
                // values are kept.
                for( int i = 0; i< ((DomElement)node).getAttributePairs().length ; i++)
                {
                    ElementEntry pair = ((DomElement)node).getAttributePairs()[i];
                    if( isNullOrEmpty( pair.getValue() ) == false )
                    {
                        dataSourceMap.put(pair.getName(), pair.getValue());
                    }
                }
                // Vendor attributes are added after the profile's own. A vendor attribute
                // therefore overwrites a profile attribute of the same name, and vendor values are
                // stored even when empty or null.
                DomElement vendorNode = (DomElement) node.selectNode("./vendor");
                if( vendorNode != null )
                {
                    for( int i =0 ; i < vendorNode.getAttributePairs().length ; i++ ) {
                        ElementEntry pair =  vendorNode.getAttributePairs()[i];
                        if( pair != null )
                        {
                            try {
                                // secrets are masked
                                if( pair.getName().equals( "password" ) ) {
                                    dataSourceMap.put( pair.getName(), "****");
                                } else if( pair.getName().equals( "security-token" ) ) {
                                    dataSourceMap.put( pair.getName(), "****");
                                } else {
                                    dataSourceMap.put( pair.getName(), pair.getValue() );
                                }
                            }
                            catch( NullPointerException ex )
                            {
                                if( isBlankOrNull( pair.getName() ) == false )
                                    dataSourceMap.put( pair.getName(), "" );
                            }
                        }
                    }
                }
                Map map = dataSourceMap;
                templateDatasources.add (map);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True for null or a non-empty all-whitespace string; "" gives false.
     */
    private static boolean isBlankOrNull(String str)
    {
        if( str == null )
            return true;

        return isWS( str );

    }

    /**
     * Whitespace-only strings do not count as empty here.
     */
    private static boolean isNullOrEmpty( String str )
    {
        if( str == null )
            return true;
        else
        {
            return str.length() == 0;
        }
    }

    private static boolean isWS( String str )
    {
        int len = str.length();
        if(len > 0)
        {
            for(int i =0; i<len; i++)
            {
                if( Character.isWhitespace( str.charAt(i ) ) == false )
                    return false;
            }
            return true;
        }
        return false;
    }
}
