package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.Element;
import net.evsavo.document.SubDocument;
import net.evsavo.document.TagElement;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.TraceException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

/**
 * <code>TemplateInfoCollector</code> gets info from a template.
 */
public class TemplateInfoCollector implements ElementVisitor {

    /**
     * Any vars used in the template.
     */
    private LinkedList varNames = new LinkedList();
    private LinkedList varStatusNames = new LinkedList();
    private LinkedList attributeVarNames = new LinkedList();

    private Map queryTags = new HashMap();
    private Map setTags = new HashMap();

    /**
     * List of other datasources needed by the template (we will ignore ones from query/set).
     */
    Map datasourceNames = new HashMap();

    /**
     * List of datasource's needed by the template.
     */
    Map datasourceNodes = new HashMap();

    /**
     * Collect the datasources and variable names used by this element.
     *
     * @param elem  What to check.
     * @param di    The DocIterator for elem.
     * @param index Not used.
     * @return di
     * @throws TagException If invalid tag encountered.
     */
    public DocIterator visit2(Element elem, DocIterator di, int index) throws TagException {
        // Tags may arrive directly or wrapped in a TagElement. Anything else contributes nothing.
        BaseTag tag = null;
        if (elem instanceof BaseTag)
            tag = (BaseTag) elem;
        if (elem instanceof TagElement)
            tag = ((TagElement) elem).getTag();
        if (tag == null)
            return di;

        // For these types the tag's datasource is recorded only once, keyed and valued by the same
        // datasource name.
        switch (tag.getXmlType()) {
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 21:
            case 24:
                if (datasourceNodes.get(tag.getDatasource()) == null)
                    datasourceNodes.put(tag.getDatasource(), tag.getDatasource());
        }

        // Scope bookkeeping runs before the node is scanned. A type 6 tag's own var and varStatus
        // therefore already count as bound in its own expression, and a type 2 tag's no longer do.
        switch (tag.getXmlType()) {
            case 2:
                // Pops the most recent var and varStatus pair. removeLast throws if no type 6 tag
                // pushed one.
                this.varNames.removeLast();
                varStatusNames.removeLast();
                break;
            case 11:
                QueryTag qTag = (QueryTag) tag;
                // An empty node removes the binding, so a later ${var} with that name is then
                // recorded as a datasource name.
                if (qTag.getNode().length() > 0)
                    queryTags.put(tag.getAttribute("var"), qTag);
                else
                    queryTags.remove(tag.getAttribute("var"));
                break;
            case 12:
            case 13:
                if (tag.containsAttribute("var"))
                    setTags.put(tag.getAttribute("var"), tag);
                break;
            case 14:
                SetTag sTag = (SetTag) tag;
                if (sTag.getNode().length() > 0)
                    setTags.put(tag.getAttribute("var"), tag);
                else
                    setTags.remove(tag.getAttribute("var"));
                break;
            case 21:
                attributeVarNames.add(tag.getAttribute("var"));
                break;
            case 22:
                attributeVarNames.removeLast();
                break;
            case 6:
                varNames.add(tag.getAttribute("var"));
                varStatusNames.add(tag.getAttribute("varStatus"));
                break;
        }

        // Example: "${order.total}" yields order and "${@items[0]}" yields items. The name ends at
        // the first '.', '[' or '}' after "${".
        String ex = tag.getNode();
        int pos = 0;
        while (ex.length() > 0) {
            int go = ex.indexOf("${", pos);
            if (go == -1)
                break;
            int go2 = ex.indexOf('}', go);
            if (go2 == -1)
                break;
            int dot = ex.indexOf('.', go);
            if (dot == -1)
                dot = go2;
            else
                dot = Math.min(go2, dot);

            int bra = ex.indexOf('[', go);
            if (bra == -1)
                bra = dot;
            else
                bra = Math.min(dot, bra);

            String name = ex.substring(go + 2, bra);

            // drop a leading @
            if (name.startsWith("@"))
                name = name.substring(1);


            // Scanning resumes just past the name's end character, so every ${...} in one node is
            // checked.
            pos = bra + 1;
            if (name.length() == 0)
                continue;
            // A name is recorded only if it is not already recorded and is not bound by a query,
            // set, var, varStatus or attribute var tag.
            if (datasourceNames.get(name) != null)
                continue;
            if (queryTags.get(name) != null)
                continue;
            if (setTags.get(name) != null)
                continue;
            if (varNames.contains(name) || varStatusNames.contains(name))
                continue;

            // attribute vars are not datasource bindings
            TraceException.traceIf(attributeVarNames.contains(name));
            if (attributeVarNames.contains(name))
                continue;

            datasourceNames.put(name, name);
        }

        return di;
    }

    /**
     * Called after all elements have been visited; does nothing.
     */
    public void finish() {

    }

    /**
     * Figure out what it takes to "build" this template.
     *
     * @param parsed What to generate the instructions from.
     * @return Template Info. node.
     * @throws TagException        If invalid tag encountered.
     * @throws IOException         If file cannot be read.
     * @throws DataSourceException if cannot connect to dbase.
     * @throws BeanProviderException if cannot connect to bean.
     */
    public static TemplateInfo buildTemplateInfo(SubDocument parsed) throws TagException, IOException, DataSourceException, BeanProviderException {
        TemplateInfoCollector pt = new TemplateInfoCollector();
        // accept may return a different iterator, so the loop continues from whatever it returns.
        for (DocIterator di = new DocIterator(parsed); di.hasNext(); )
            di = ((Element) di.next()).accept(pt, di, 0);

        pt.finish();

        return new TemplateInfo(parsed.getHeader().getDocType(), pt.datasourceNodes, pt.datasourceNames, parsed.getHeader().getDocInfo());

    }

}
