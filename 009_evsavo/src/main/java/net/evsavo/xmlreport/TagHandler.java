/*
 * Callback contract that maps an XML tag number and a parameter map to a result map.
 */
package net.evsavo.xmlreport;

import java.util.Map;

public interface TagHandler {
    public Map processTag(int xmlTagNumber, Map params);
}
