/*
 * Walks every element of a document template and records which datasources the tags use and which
 * ${...} variable names the template does not define itself. visit keeps stacks of loop,
 * loop-status and let variables and maps of query and set variables as tags are met, so a name
 * counts as template-defined only if it was declared earlier in document order. buildTemplateInfo
 * drives the walk with an ElementCursor, then packs the collected maps with header data into a
 * TemplateInfo.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.ElementCursor;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.Tagged;
import net.evsavo.document.element.Element;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

/** This class analyzes a document template and builds a list of all data used. */
public class TemplateInfoBuilder implements TagVisitor {
    /** loop vars. */
    private ElementDeque loopVars = new ElementDeque();
    /** loop status vars. */
    private ElementDeque loopStatusVars = new ElementDeque();
    /** let vars. */
    private ElementDeque letVars = new ElementDeque();

    /** When we find a query tag, we add it to this list. remove it if set to null. */
    private Map queryTags = new HashMap();
    /** When we find a set tag, we add it to this list. remove it if set to null. */
    private Map setTags = new HashMap();

    /** We add all variable names used by the tags that are not defined in the template. */
    Map datasourceNames = new HashMap();
    /** We add the datasources used by the tags. */
    Map headerDatasources = new HashMap();

    /** handle the complete document.
     * @param elem The element to process.
     * @param tc The cursor.
     * @param flags Additional information that may be of help in processing. Should be ignored and passed on.
     * @return The cursor.
     */
    @Override
    public ElementCursor visit(Element elem, ElementCursor tc, int flags) throws TagException {
        BaseTag tagType = null;

        // When an element is both a BaseTag and Tagged, the tag from getTag() wins; elements with
        // neither are passed through unchanged.
        if (elem instanceof BaseTag) // normally a tag, but can be a sub element.
            tagType = (BaseTag) elem;
        if (elem instanceof Tagged)
            tagType = ((Tagged) elem).getTag();
        if (tagType == null)
            return tc;

        // tags that use a datasource.
        switch (tagType.getXmlType()) {
            // For these tag types the datasource name is recorded once; a repeat leaves the map as
            // it is.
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
                if (headerDatasources.get(tagType.getDatasource()) == null)
                    headerDatasources.put(tagType.getDatasource(), tagType.getDatasource());
                break;
        }

        switch (tagType.getXmlType()) {
            // A loop end pops both loop stacks together, because each loop start pushes one entry
            // onto each.
            case 2: { // end of a loop
                loopVars.popLast();
                loopStatusVars.popLast();
                break;
            }
            case 6: { // start of a loop
                loopVars.add(tagType.getAttribute("var"));
                loopStatusVars.add(tagType.getAttribute("varStatus"));
                break;
            }
            case 11: {
                // A query with a non-empty node defines its var. One with an empty node removes
                // the var, so later references to it count as datasource names again.
                QueryTag q = (QueryTag) tagType;
                if (q.getNode().length() > 0) queryTags.put(q.getAttribute("var"), q);
                else queryTags.remove(q.getAttribute("var"));
                break;
            }
            case 12:
                // A type 12 tag defines its var only if the attribute is present, and nothing here
                // ever removes it.
                if (tagType.containsAttribute("var"))
                    setTags.put(tagType.getAttribute("var"), tagType);

                break;
            case 14:
                SetTag sql = (SetTag) tagType;
                if (sql.getNode().length() > 0) setTags.put(sql.getAttribute("var"), tagType);
                else setTags.remove(sql.getAttribute("var"));
                break;

            case 21: // start of a let
                letVars.add(tagType.getAttribute("var"));
                break;

            case 22: // end of a let
                letVars.popLast();
                break;

            default:
                break;
        }

        // Scans the tag's node for ${ expressions and takes the leading name, which ends at the
        // first '}', '.' or '['. For "${order.items[0]}" the '.' at index 7 comes first, giving
        // "order", and scanning resumes at index 8.
        int pos = 0;
        String node = tagType.getNode();
        while (node.length() > 0) {
            pos = node.indexOf("${", pos);
            if (pos == -1)
                break;
            int ePos = node.indexOf('}', pos);
            // An unclosed ${ ends the scan for this node, so any later expressions in it are not
            // read.
            if (ePos == -1)
                break;
            int e2Pos = node.indexOf('.', pos);
            if (e2Pos == -1)
                e2Pos = ePos;
            else
                e2Pos = Math.min(ePos, e2Pos);
            int e3Pos = node.indexOf('[', pos);
            if (e3Pos == -1)
                e3Pos = e2Pos;
            else
                e3Pos = Math.min(e2Pos, e3Pos);

            String l = node.substring(pos + 2, e3Pos);
            // A leading @ is dropped, so ${@name} and ${name} record the same name.
            if (l.startsWith("@"))
                l = l.substring(1);
            // pos moves past the end of the name, so the loop always advances.
            pos = e3Pos + 1;
            // Names are skipped if they are empty, already recorded, or defined by a query, set,
            // loop, loop-status or let variable seen so far.
            if (l.length() == 0)
                continue;
            if (datasourceNames.get(l) != null) // if we have already added, don't do again.
                continue;
            if (queryTags.get(l) != null)
                continue;
            if (setTags.get(l) != null)
                continue;
            if ((loopVars.contains(l)) || (loopStatusVars.contains(l)))
                continue;

            net.evsavo.env.Checks.check(letVars.contains(l));
            if (letVars.contains(l))
                continue;

            // The map is used as a set, with the name as both key and value.
            datasourceNames.put(l, l);
        }

        return tc;
    }

    /** Called after the document has been processed. Currently does nothing. */
    public void reset() {
    }

    /**
     * Build the TemplateInfo for the passed in document tempalte.
     *
     * @param doc The document template.
     * @return The resulting TemplateInfo.
     * @throws TagException
     * @throws IOException
     * @throws DataSourceException
     */
    public static TemplateInfo buildTemplateInfo(Document doc) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException {
        TemplateInfoBuilder tib = new TemplateInfoBuilder();
        // accept returns the cursor to continue from, so the loop follows whatever position each
        // visit hands back.
        for (ElementCursor cursor = new ElementCursor(doc); cursor.hasNext(); ) {
            cursor = cursor.next().accept(tib, cursor, 0);
        }
        tib.reset();
        // The two maps collected during the walk are passed along with the header's template
        // format and auto-tag data.
        TemplateInfo ti = new TemplateInfo(doc.getHeader().getTemplateFormat(), tib.headerDatasources, tib.datasourceNames, doc.getHeader().getAutoTagData());
        return ti;
    }
}
