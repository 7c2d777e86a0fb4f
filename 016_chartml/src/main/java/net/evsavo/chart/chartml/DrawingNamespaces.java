package net.evsavo.chart.chartml;

import java.util.HashMap;

/**
 * The namespace prefixes that XPath expressions over chart parts use: c (chart), a (DrawingML
 * main) and r (relationships).
 */
public class DrawingNamespaces {
    public static final HashMap<String, String> NAMESPACES = new HashMap<String, String>();

    static {
        NAMESPACES.put("c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
        NAMESPACES.put("a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        NAMESPACES.put("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
    }
}
