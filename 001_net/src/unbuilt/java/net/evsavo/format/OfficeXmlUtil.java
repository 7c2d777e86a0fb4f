package net.evsavo.format;

import java.util.HashMap;
import java.util.Map;

import net.evsavo.env.Checks;
import net.evsavo.env.xml.AttributeAccessor;

/**
 * Underlying utils needed by parsers for Office 2003 XML or Office 2007 OOXML.
 */
public abstract class OfficeXmlUtil implements OfficeParser
    {
    /**
     * Map of namespace -> common prefix.
     */
    protected static Map namespacePrefixes = new HashMap();

    /**
     * Several URIs share a prefix: "w" for both word namespaces, and "x" and "c" for two each, so
     * resolved names cannot tell them apart. Keys are distinct URIs, so no entry overwrites
     * another.
     */
    static
        {
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/main", "a");
        namespacePrefixes.put("http://schemas.microsoft.com/aml/2001/core", "aml");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/chart", "c");
        namespacePrefixes.put("http://schemas.openxmlformats.org/package/2006/metadata/core-properties", "cp");
        namespacePrefixes.put("http://purl.org/dc/elements/1.1/", "dc");      // this comes AFTER cp:

        namespacePrefixes.put("http://www.w3.org/TR/REC-html40", "html");

        namespacePrefixes.put("urn:schemas-microsoft-com:office:office", "o");
        namespacePrefixes.put("http://schemas.openxmlformats.org/presentationml/2006/main", "p");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/picture", "pic");

        namespacePrefixes.put("http://schemas.openxmlformats.org/officeDocument/2006/relationships", "r");

        namespacePrefixes.put("urn:schemas-microsoft-com:vml", "v");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2003/wordml", "w");          // Word 2003 XML and Word 2007 OOXML
        namespacePrefixes.put("http://schemas.openxmlformats.org/wordprocessingml/2006/main", "w");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/wordprocessingDrawing", "wp");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2003/auxHint", "wx");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:word", "w10");

        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing", "xdr");
        namespacePrefixes.put("http://schemas.openxmlformats.org/drawingml/2006/diagram", "dgm");
        namespacePrefixes.put("http://schemas.openxmlformats.org/officeDocument/2006/extended-properties", "prop");
        namespacePrefixes.put("http://schemas.openxmlformats.org/spreadsheetml/2006/main", "x");
        namespacePrefixes.put("http://schemas.openxmlformats.org/markup-compatibility/2006", "mc");

        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingCanvas", "wpc");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordml", "wp14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingGroup", "wpg");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingInk", "wpi");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2006/wordml", "wne");
        namespacePrefixes.put("http://schemas.microsoft.com/office/word/2010/wordprocessingShape", "wps");
        namespacePrefixes.put("http://schemas.microsoft.com/office/spreadsheetml/2009/9/ac", "x14ac");

            // for Word 2003 XML reports
        namespacePrefixes.put("uuid:C2F41010-65B3-11d1-A29F-00AA00C14882", "dt");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:spreadsheet", "ss");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:excel", "x");
        namespacePrefixes.put("http://schemas.microsoft.com/office/excel/2003/xml", "x2");
        namespacePrefixes.put("urn:schemas-microsoft-com:rowset", "rs");
        namespacePrefixes.put("uuid:BDC6E3F0-6DA3-11d1-A2A3-00AA00C14882", "s");
        namespacePrefixes.put("#RowsetSchema", "z");

        namespacePrefixes.put("http://schemas.microsoft.com/data/udc", "udc");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc/soap", "udcs");
        namespacePrefixes.put("http://schemas.microsoft.com/data/udc/xmlfile", "udcxf");
        namespacePrefixes.put("urn:schemas-microsoft-com:office:component:spreadsheet", "c");
        namespacePrefixes.put("http://schemas.microsoft.com/office/drawing/2010/main", "a14");
        namespacePrefixes.put("http://schemas.microsoft.com/office/powerpoint/2010/main", "p14");
        }

    /**
     * Resolve the name to a single string.
     *
     * @param uri       the namespace (eg, "http://schemas.openxmlformats.org/wordprocessingml/2006/main")
     * @param localName    the actual xml tag name, without the namespace or prefix (eg, "document)
     * @return The name in the fully resolved format, using unique prefixes instead of the namespace (eg, "w:document). If a
     *          prefix can't be found, this is the localName.
     */
    protected static String resolveName(String uri, String localName)
        {
        // A null uri and an unknown namespace both give the bare local name, such as "theme"
        // rather than "a:theme".
        if (uri == null)
            {
            Checks.trap();         // has the namespace been parsed?
            return localName;
            }

        String prefix = (String) namespacePrefixes.get(uri);
        if (prefix == null)
            {
            return localName;
            }
        else
            return prefix + ':' + localName;
        }

    /**
     * @return  the filename portion of the package part path.  Note - if the path doesn't contain the '\' then null is returned.
     */
    public static String getFileName(String path)
        {
        // Only '\' counts as a separator, so a path using '/' returns null. Example:
        // "\word\theme\theme1.xml" gives "theme1.xml".
        int pos = path.lastIndexOf("\\");
        if (pos != -1)
            return path.substring(pos+1);
        return null;
        }

    /**
     *
     * Get the path of the .rels file for the package part - similar to "/_rels/document.xml.rels".
     *
     * @return  The path of the .rels file for the package part, with '/' as the separator.
     */
    public static String relsPathFor(String filePath)
        {
        // The path must contain a '\', or substring(0, -1) throws StringIndexOutOfBoundsException.
        // Example: "\word\document.xml" gives "/word/_rels/document.xml.rels".
        String path = filePath.substring(0, filePath.lastIndexOf("\\"));
        path = path + "\\_rels" ;
        path = path + filePath.substring(   filePath.lastIndexOf("\\")    );
        path = path + ".rels";
        path = replaceAllOf(path,"\\","/");
        return path;
        }

    private static String replaceAllOf(String str, String wish2Replace, String replacement)
    {
      // Replaces each non-overlapping match from left to right. wish2Replace must not be empty:
      // indexOf("") is always 0, so the loop would never end.
      String local ="";
      while (str.indexOf(wish2Replace)!=-1)
      {
        local += str.substring(0, str.indexOf(wish2Replace));
        local += replacement;
        str= str.substring(str.indexOf(wish2Replace)+ wish2Replace.length());

       }
      return local + str;
    }
    /**
     * @return  true if the string is some variant of on or true ("on", "ON", "1", "true", "TRUE", etc)
     */
    protected static boolean parseBoolean(String s)
        {
        // s must not be null. Any other text, such as "off" or "yes", gives false.
        s = s.toLowerCase();
        return ((s.equals("on")) || (s.equals("1")) || (s.equals("true")));
        }

    /**
     * @param pt    a value in EMUs (914400 per inch).
     * @return  the amount in twips, defined as 1/1440 of an inch.
     */
    public static int parseTwips(String pt)
        {
        // Throws NumberFormatException on non-numeric text.
        return toTwips(Float.parseFloat(pt));
        }

    /**
     * @param pts    a value in EMUs (914400 per inch).
     * @return  the amount in twips, defined as 1/1440 of an inch, rounded.
     */
    public static int toTwips(float pts)
        {
        // 914400 EMU per inch over 1440 twips per inch is 635 EMU per twip, so 914400 gives 1440
        // and 12700 gives 20. Adding .5 before the cast rounds halves up for non-negative values.
        return (int) ((pts * 1440 / 914400) + .5F);
        }



        /**
     * Helper class to make a map of all attributes.
     */
    public static class OfficeMLAttributes
        {
        /**
         * Keyed by "prefix:local" for known namespaces, otherwise by the name as written.
         */
        Map values;
        Map.Entry[] entries = null;

        public OfficeMLAttributes(AttributeAccessor attrs)
            {
            values = new HashMap();
            // Attributes that yield the same key overwrite each other, so getCount can be less
            // than attrs.getLength().
            for (int ind = 0; ind < attrs.getLength(); ind++)
                {
                String qname = attrs.getQNameAt(ind);
                String prefix = (String)namespacePrefixes.get(attrs.getUriOf(qname));
                if (prefix == null)
                    {
                    // For an unknown or missing namespace the qualified name is kept as written,
                    // including any document prefix; the local name is used only when the
                    // qualified name is empty.
                    if ((qname != null) && (qname.length() != 0))
                        values.put(qname, attrs.getValueAt(ind));
                    else
                        {
                        Checks.trap();
                        String nm = attrs.getLocalNameAt(ind);
                        values.put(nm, attrs.getValueAt(ind));
                        }
                    }
                else
                    {
                    String nm = attrs.getLocalNameAt(ind);
                    // Without a local name, the text after ':' in the qualified name is used. With
                    // no ':', indexOf is -1 and the whole name is kept.
                    if ((nm == null) || (nm.length() == 0))
                        {
                        String name = attrs.getQNameAt(ind);
                        int pos = name.indexOf(':');
                        nm = name.substring(pos + 1);
                        }
                    values.put(prefix + ':' + nm, attrs.getValueAt(ind));
                    }
                }
            }

        public String    getAttribute( String  qualifiedAttributeName )
            {
            return (String) values.get(qualifiedAttributeName);
            }

        public int getCount()
            {
            return values.size();
            }

        /**
         * index runs from 0 to getCount()-1 in HashMap iteration order, not document order.
         */
        public String getName(int index)
            {
            ensureEntries();
            return (String)entries[index].getKey();
            }

        public String getValue2(int index)
            {
            ensureEntries();
            return (String)entries[index].getValue();
            }

        private void ensureEntries()
            {
            // Built once on first use. values is not changed after construction, so the snapshot
            // stays in step with it.
            if (entries != null)
                return;
            entries = (Map.Entry[]) values.entrySet().toArray(new Map.Entry[values.size()]);
            }

        }   // support class OfficeMLAttributes
    }
