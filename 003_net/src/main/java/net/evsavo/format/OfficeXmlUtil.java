package net.evsavo.format;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.AttributeSet;

/**
 * Base class for Office XML parsers.
 *
 */
public abstract class OfficeXmlUtil implements ContextualParser {

	//Known namespace URIs mapped to the prefixes used for qualified names.
	protected static Map prefixByNamespace = new HashMap();
	static {
		// Several URIs share a prefix ("w", "x", "c"), so elements from either namespace compare
		// equal once qualified. A URI that is not listed leaves names unprefixed.
		prefixByNamespace.put("http://schemas.openxmlformats.org/drawingml/2006/main"               , "a");
		prefixByNamespace.put("http://schemas.microsoft.com/aml/2001/core"                          , "aml");
		prefixByNamespace.put("http://schemas.openxmlformats.org/drawingml/2006/chart"              , "c");
		prefixByNamespace.put("http://schemas.openxmlformats.org/package/2006/metadata/core-properties" , "cp");
		prefixByNamespace.put("http://purl.org/dc/elements/1.1/"                                    , "dc");
		prefixByNamespace.put("http://www.w3.org/TR/REC-html40"                                    , "html");
		prefixByNamespace.put("urn:schemas-microsoft-com:office:office"                             , "o");
		prefixByNamespace.put("http://schemas.openxmlformats.org/presentationml/2006/main"          , "p");
		prefixByNamespace.put("http://schemas.openxmlformats.org/drawingml/2006/picture"            , "pic");
		prefixByNamespace.put("http://schemas.openxmlformats.org/officeDocument/2006/relationships" , "r");
		prefixByNamespace.put("urn:schemas-microsoft-com:vml"                                       , "v");
		prefixByNamespace.put("http://schemas.microsoft.com/office/word/2003/wordml"                , "w");
		prefixByNamespace.put("http://schemas.openxmlformats.org/wordprocessingml/2006/main"        , "w");
		prefixByNamespace.put("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing" , "wp");
		prefixByNamespace.put("http://schemas.microsoft.com/office/word/2003/auxHint"              , "wx");
		prefixByNamespace.put("urn:schemas-microsoft-com:office:word"                              , "w10");
		prefixByNamespace.put("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing" , "xdr");
		prefixByNamespace.put("http://schemas.openxmlformats.org/drawingml/2006/diagram"           , "dgm");
		prefixByNamespace.put("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties" , "prop");
		prefixByNamespace.put("http://schemas.openxmlformats.org/spreadsheetml/2006/main"          , "x");
		prefixByNamespace.put("http://schemas.openxmlformats.org/markup-compatibility/2006"        , "mc");
		prefixByNamespace.put("http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas" , "wpc");
		prefixByNamespace.put("http://schemas.microsoft.com/office/word/2010/wordml"               , "wp14");
		prefixByNamespace.put("http://schemas.microsoft.com/office/word/2010/wordprocessingGroup"  , "wpg");
		prefixByNamespace.put("http://schemas.microsoft.com/office/word/2010/wordprocessingInk"    , "wpi");
		prefixByNamespace.put("http://schemas.microsoft.com/office/word/2006/wordml"               , "wne");
		prefixByNamespace.put("http://schemas.microsoft.com/office/word/2010/wordprocessingShape"  , "wps");
		prefixByNamespace.put("http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac"        , "x14ac");

		prefixByNamespace.put("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882"                     , "dt");
		prefixByNamespace.put("urn:schemas-microsoft-com:office:spreadsheet"                 , "ss");
		prefixByNamespace.put("urn:schemas-microsoft-com:office:excel"                     , "x");
		prefixByNamespace.put("http://schemas.microsoft.com/office/excel/2003/xml"              , "x2");
		prefixByNamespace.put("urn:schemas-microsoft-com:rowset"                              , "rs");
		prefixByNamespace.put("uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882"                     , "s");
		prefixByNamespace.put("#RowsetSchema"                                       , "z");
		prefixByNamespace.put("http://schemas.microsoft.com/data/udc"                         , "udc");
		prefixByNamespace.put("http://schemas.microsoft.com/data/udc/soap"                   , "udcs");
		prefixByNamespace.put("http://schemas.microsoft.com/data/udc/xmlfile"                   , "udcxf");
		prefixByNamespace.put("urn:schemas-microsoft-com:office:component:spreadsheet"             , "c");
		prefixByNamespace.put("http://schemas.microsoft.com/office/drawing/2010/main" , "a14");
		prefixByNamespace.put("http://schemas.microsoft.com/office/powerpoint/2010/main" , "p14");
	}

	/*
	 * Prepends the known prefix of the namespace to the name, for example
	 * "docPr" in the wordprocessingDrawing namespace becomes "wp:docPr".  If
	 * the namespace has no known prefix, the name is returned unaltered.
	 */
    protected static String qualifyName(String namespace, String name) {
        // A null namespace is treated like an unknown one, so the bare name cannot match any
        // prefixed control.
        if (namespace == null) {
            DebugTrace.trace();
            return name;
        }
        
        String prefix = (String) prefixByNamespace.get(namespace);
        
        // If the namespace is not recognized, we'll just return the original
        // value.
        if (prefix == null)
            return name;
        
        return prefix + ':' + name;
    }
    
    // Returns the "file name" portion of a "path", or null if it has no
    // backslash.
    public static String fileNameOf(String currentPartName) {
        // Only a backslash counts as a separator; for example, "word\theme\theme1.xml" gives
        // "theme1.xml".
        int ind = currentPartName.lastIndexOf("\\");
        if (ind != -1)
            return currentPartName.substring(ind+1);
        else
            return null;
    }

    public static String relsPathOf(String currentPath) {
        // Requires at least one backslash, since otherwise lastIndexOf returns -1 and substring(0,
        // -1) throws. Example: "word\theme\theme1.xml" becomes "word/theme/_rels/theme1.xml.rels".
        String dir = currentPath.substring(0, currentPath.lastIndexOf("\\"));
        dir = dir + "\\_rels";
        // The tail keeps its leading backslash, which separates "_rels" from the file name.
        String relsFileName = dir + currentPath.substring(currentPath.lastIndexOf("\\"));
        relsFileName += ".rels";
        relsFileName = replaceAll(relsFileName, "\\", "/");

        return relsFileName;
    }


    private static String replaceAll(String value, String substr1, String substr2) {
        String s = "";
        // Replaces every occurrence left to right without overlap. substr1 must be non-empty,
        // because indexOf of an empty string is always 0 and the loop would never end.
        while (value.indexOf(substr1) != -1) {
            s += value.substring(0, value.indexOf(substr1));
            s += substr2;
            value = value.substring(value.indexOf(substr1) + substr1.length());
        }

        s += value;
        return s;
    }

    
    
    // =================================================================
    // Conversion routines, making it easier to read data of certain types
    // =================================================================
    
    /**
     * Transforms a string value to a boolean.  The boolean is true if the String
     * is "on", "1", or "true", and false otherwise.
     * @param value True or false.
     * @return True or false.
     */
    protected static boolean parseBoolean(String value) {
        // Case-insensitive, so "ON" and "True" give true, while "yes", "0" and "" give false. A
        // null value throws NullPointerException.
        value = value.toLowerCase();
        return (value.equals("on") || value.equals("1") || value.equals("true"));
    }

    // 1 inch == 914400 EMU units ("English Metric Units").  We round the
    // value to the nearest integer, half values are rounded up.
    public static int parseEmuToTwips(String value) {
        // Float.parseFloat accepts decimals and throws NumberFormatException on other text.
        return emuToTwips(Float.parseFloat(value));
    }
    
    // 1 inch == 914400 EMU units ("English Metric Units").  We round the
    // value to the nearest integer, half values are rounded up.
    public static int emuToTwips(float length) {
        // 1 inch is 1440 twips, so one twip is 635 EMU: 914400 gives 1440 and 317.5 gives 1. The
        // cast truncates toward zero, so negative values do not round half up; for example, -635
        // gives 0.
        return (int) ((length * 1440.0f / 914400.0f) + 0.5f);
    }

    /**
     * This is a helper class which provides easy access to the attributes
     * that we care about.  It renames and wraps native attribute class with
     * HashMap keyed by fully qualified name (ex: "w:tblpPr").
     * 
     */
    public static class OfficeMLAttributes  {
    	Map values;

        // Built on the first call to getName() or getValue3().
        Map.Entry[] entrySet = null;

        public OfficeMLAttributes(AttributeSet attributes) {

        	values = new HashMap();
            int size = attributes.getLength();
            for (int i=0; i<size; ++i) {
                // Keys use the prefix from the map, not the one written in the document.
                // Attributes without a known namespace, such as typeface or val, keep their name
                // as written. A later attribute with the same key replaces an earlier one.
                String qName = attributes.getQNameAt(i);

                String prefix = (String) prefixByNamespace.get(attributes.getUriOf(qName));
                if (prefix == null) {
                	// An empty qName falls back to the local name.
                	if (qName == null || qName.length() == 0) {
                        DebugTrace.trace();
                    	qName = attributes.getLocalNameAt(i);
                    }
                    values.put(qName, attributes.getValueAt(i));
                } else {
                	String ln = attributes.getLocalNameAt(i);
                	// Without a local name, the text after the first ':' of the qName is used, or
                	// the whole qName if it has no colon.
                	if (ln == null || ln.length() == 0) {
                		qName = attributes.getQNameAt(i);
                		ln = qName.substring(qName.indexOf(':') + 1);
                	}
                    qName = prefix + ':' + ln;
                    values.put(qName, attributes.getValueAt(i));
                }
            }
        }

        /**
         * Gets an attribute with the given qualified name (for example "w:tmplpPr").  Null is
         * returned if no attribute of that name is found.
         */
        public String getAttribute(String qName) {
            return (String)values.get(qName);
        }
        

        // The following methods allow iteration through the attributes
        
        public int getCount() {
        	return values.size(); 
        }
        
        /**
         * Indexes follow HashMap order, not document order. The snapshot is built once, so getName
         * and getValue3 agree for the same index. An index outside 0 to getCount()-1 throws.
         */
        public String getName( int index ) {
            buildEntries();
            return (String) entrySet[index].getKey();
        }
        
       	public String getValue3( int index ) {
            buildEntries();
            return (String) entrySet[index].getValue();
        }
                
        private void buildEntries() {
            if (entrySet != null)
                return;
            entrySet = (Map.Entry[]) values.entrySet().toArray(new Map.Entry[values.size()]);
        }
    }
}
