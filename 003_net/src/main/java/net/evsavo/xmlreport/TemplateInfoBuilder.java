/*
 * Walks every element of a parsed template once and collects what the template needs from outside.
 * It records the datasources its tags use, the tags in each of three header lists chosen by the
 * iterator state, and the ${...} variables that no query, set, loop or if in scope defines. visit
 * keeps scope lists for loop and if variables plus maps of query and set tags, so the result
 * depends on seeing elements in document order. scan provides that order with a
 * DocumentElementIterator. It then packs the collected data, with the header's template format and
 * auto tag data, into a TemplateInfo.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DequeList;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.Document;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

/**
 * A visitor that gathers a set of TemplateInfo.
 */
public class TemplateInfoBuilder implements ElementHandler {
    /**
     * Names from the "var" and "varStatus" attributes of type 6 tags; a type 2 tag clears both
     * lists together.
     */
    private DequeList forEachVars = new DequeList();
    private DequeList forEachStatusVars = new DequeList();
    private DequeList ifVars = new DequeList();
    /**
     * Maps a var name to the type 11 QueryTag that last set it with non-empty node text; names
     * held here are never reported as auto tags.
     */
    private Map queryTags = new HashMap();
    private Map setTags = new HashMap();
    /**
     * Filled only the first time a name is seen undefined; later definitions of that name never
     * remove its entry.
     */
    Map autoTagData = new HashMap(); // key = variable name, value = variable name.
    /**
     * Used as a set, with each datasource stored as both key and value.
     */
    Map datasources = new HashMap();
    /**
     * Three lists indexed by iterator state 0, 1 and 2; the constructor creates all three so visit
     * can index them without checks.
     */
    List headerLists = new ArrayList();

    /**
     * Create a new TemplateInfoBuilder.
     *
     */
    public TemplateInfoBuilder() {
        List list = new ArrayList();
        headerLists.add(list);
        list = new ArrayList();
        headerLists.add(list);
        list = new ArrayList();
        headerLists.add(list);
    }

    /**
     * Called for each element of the template. Records the datasources, header/footer tags
     * and auto tag variables of the element's tag.
     *
     * @param element     The document element.
     * @param pos         Position in document of this element.
     * @param formatType  Not used.
     * @return The passed in position.
     * @throws net.evsavo.tags.TagException
     */
    @Override
    public DocumentElementIterator visit(Element element, DocumentElementIterator pos, int formatType) throws TagException {
        BaseTag tag;

        // A TagHolder's tag replaces the element itself; elements that yield no tag add nothing
        // and return pos unchanged.
        tag = (element instanceof BaseTag) ? (BaseTag) element : null;
        if (element instanceof TagHolder)
            tag = ((TagHolder) element).getTag();
        if (tag == null)
            return pos;
        // find the datasources
        switch (tag.getXmlType()) {
            case 6:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 14:
            case 15:
            case 21:
            case 24:
            case 26:
                if (datasources.get(tag.getDatasource()) == null)
                    datasources.put(tag.getDatasource(), tag.getDatasource());
                break;
        }

        // A state other than 0, 1 or 2 puts the tag in no header list.
        switch (pos.getState()) {
            case 0:
                ((List)headerLists.get(0)).add(tag);
                break;
            case 1:
                ((List)headerLists.get(1)).add(tag);
                break;
            case 2:
                ((List)headerLists.get(2)).add(tag);
                break;
        }

        // track variables in scope
        switch (tag.getXmlType()) {
            case 6:
                forEachVars.add(tag.getAttribute("var"));
                forEachStatusVars.add(tag.getAttribute("varStatus"));
                break;
            case 21:
                ifVars.add(tag.getAttribute("var"));
                break;
            case 22:
                // Type 22 resets the if scope by clearing the whole list, and type 2 below does
                // the same for both loop lists.
                ifVars.clear();
                break;
            case 2:
                forEachVars.clear();
                forEachStatusVars.clear();
                break;
            case 11:
                QueryTag query = (QueryTag) tag;
                // A query with empty node text removes its var from the map, so later uses of that
                // name can be recorded as auto tags again.
                if (query.getNode().length() > 0)
                    queryTags.put(query.getAttribute("var"), query);
                else
                    queryTags.remove(query.getAttribute("var"));
                break;
            case 14:
                SetTag set = (SetTag) tag;
                if (set.getNode().length() > 0)
                    setTags.put(set.getAttribute("var"), set);
                else
                    setTags.remove(set.getAttribute("var"));
                break;
            case 12:
                // A type 12 tag counts as a setter only when it carries a "var" attribute.
                if (tag.containsAttribute("var"))
                    setTags.put(tag.getAttribute("var"), tag);
                break;
        }

        // find autotags
        String sTag = tag.getNode();
        int posTag = 0, posEnd;
        while (sTag.length() > 0) {
            posTag = sTag.indexOf("${", posTag);
            if (posTag == -1)
                break;
            posEnd = sTag.indexOf('}', posTag);
            // An opening ${ with no later } ends the scan for this tag.
            if (posEnd == -1)
                break;
            int x;
            // The name ends at the first '.', '[' or '}' after ${; "${order.total}" yields
            // "order", and "${@rows[0]}" yields "@rows", which becomes "rows" once the @ is
            // dropped.
            x = sTag.indexOf('.', posTag);
            if (x != -1)
                posEnd = Math.min(posEnd, x);
            x = sTag.indexOf('[', posTag);
            if (x != -1)
                posEnd = Math.min(posEnd, x);
            String var = sTag.substring(posTag+2, posEnd);
            if (var.startsWith("@"))
                var = var.substring(1);
            // Scanning resumes just past the name, so "${a}${b}" yields a on one pass and b on the
            // next.
            posTag = posEnd+1;
            // Empty names, names already recorded, and names defined by a query or set tag are
            // skipped, and so are loop and if variables below.
            if (var.length() == 0 || autoTagData.get(var) != null || queryTags.get(var) != null || setTags.get(var) != null)
                continue;
            if (forEachVars.contains(var) || forEachStatusVars.contains(var))
                continue;
            // skip variables declared by an enclosing if
            DebugTrace.traceIf(ifVars.contains(var));
            if (ifVars.contains(var))
                continue;
            autoTagData.put(var, var);
        }
        return pos;
    }

    /**
     * Finished.
     */
    public void finish() {
    }

    /**
     * Parse a template and get some information about it.
     *
     * @param doc    A parsed template to disect.
     * @return Information about the template.
     */
    public static TemplateInfo scan(Document doc) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException {
        TemplateInfoBuilder docInfo;

        docInfo = new TemplateInfoBuilder();
        DocumentElementIterator it;
        // The iterator visit returns replaces it for the next step; this visitor always hands back
        // the same one, with formatType 0.
        for (it = new DocumentElementIterator(doc); it.hasNext(); ) {
            it = docInfo.visit(it.next(), it, 0);
        }

        docInfo.finish();
        // The fourth argument is always a new empty HashMap.
        return new TemplateInfo(doc.getHeader().getTemplateFormat(), docInfo.datasources, docInfo.autoTagData, new HashMap(), doc.getHeader().getAutoTagData(), docInfo.headerLists);
    }
}
