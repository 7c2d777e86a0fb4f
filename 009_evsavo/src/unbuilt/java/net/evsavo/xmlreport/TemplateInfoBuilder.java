/*
 * Walks a template document in order and collects the data source names used by tags, the ${...}
 * data names that no template variable binds, the UDT names from bookmarks and content controls,
 * and the tags of each story. Loop, param, query and set variables are tracked as the walk
 * proceeds. A name is excluded only if its binding tag was visited earlier and is still in scope.
 * buildInfo drives the walk and packages the results into a TemplateInfo.
 */
package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocIterator;
import net.evsavo.document.Document;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

public class TemplateInfoBuilder implements ElementVisitor {
    /** names of the loop variables. */
    private ListWrapper loopVars = new ListWrapper();
    /** names of the loop status variables. */
    private ListWrapper loopStatusVars = new ListWrapper();
    /** names of the param variables. */
    private ListWrapper paramVars = new ListWrapper();
    /**
     * Query and set tags keyed by their var attribute, so that references to those names are not
     * recorded as data names.
     */
    private Map<String, QueryTag> queryTags = new HashMap<>();
    private Map<String, BaseTag> setTags = new HashMap<>();
    /**
     * dataNames, datasourceNames and udtNames are used as sets, with each key mapped to itself.
     */
    Map<String, String> dataNames = new HashMap<>();
    Map<String, String> datasourceNames = new HashMap<>();
    Map<String, String> udtNames = new HashMap<>();
    /**
     * Lists of visited tags, indexed by story mode: 0 for the document, 1 for the header, 2 for
     * the footer. The constructor creates all three.
     */
    List<List<BaseTag>> tagLists = new ArrayList<>();

    public TemplateInfoBuilder() {
        List<BaseTag> doc = new ArrayList<>();
        List<BaseTag> header = new ArrayList<>();
        List<BaseTag> footer = new ArrayList<>();
        tagLists.add(doc);
        tagLists.add(header);
        tagLists.add(footer);
    }

    @Override
    public DocIterator visit(Element el, DocIterator it, int level) throws TagException {
        // When an element carries a tag, that tag replaces the element itself.
        BaseTag n = (el instanceof BaseTag) ? (BaseTag) el : null;
        if (el instanceof IElementWithTag)
            n = ((IElementWithTag) el).getTag();
        if (n == null) {
            if (el instanceof ElementMark) {
                ElementMark em = (ElementMark) el;
                // The "_UDT" prefix is dropped, so a mark named "_UDTOrder" records "Order".
                if (em.getName() != null && em.getName().startsWith("_UDT"))
                    udtNames.put(em.getName().substring(4), em.getName().substring(4));
            }
            if (el instanceof ElementContentControl) {
                ElementContentControl cc = (ElementContentControl) el;
                if (cc.getQuickPartName() != null)
                    udtNames.put(cc.getQuickPartName(), cc.getQuickPartName());
            }
            return it;
        }
        //record the datasources we see.
        switch (n.getXmlType()) {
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
                // Tag types listed here contribute their data source name, which is recorded once.
                if (datasourceNames.get(n.getDatasource()) == null)
                    datasourceNames.put(n.getDatasource(), n.getDatasource());
                break;
        }

        // story modes: 0 = document, 1 = header, 2 = footer
        switch (it.getStoryMode()) {
            // Tags in any story mode other than 0, 1 or 2 are not kept in a list.
            case 0:
                tagLists.get(0).add(n);
                break;
            case 1:
                tagLists.get(1).add(n);
                break;
            case 2:
                tagLists.get(2).add(n);
                break;
        }

        switch (n.getXmlType()) {
            // Type 6 pushes its var and varStatus attributes, and type 2 pops both. The pairs must
            // nest, or names stay in scope for the wrong tags.
            case 2:
                loopVars.pop();
                loopStatusVars.pop();
                break;
            case 6: {
                String loopVar = n.getAttribute("var");
                String loopStatusVar = n.getAttribute("varStatus");
                loopVars.add(loopVar);
                loopStatusVars.add(loopStatusVar);
                break;
            }
            case 11: {
                QueryTag query = (QueryTag) n;
                // A query with node text binds its var. One with empty node text removes the
                // binding.
                if (query.getNode().length() > 0)
                    queryTags.put(query.getAttribute("var"), query);
                else
                    queryTags.remove(query.getAttribute("var"));
                break;
            }
            case 12:
                if (n.containsAttribute("var"))
                    setTags.put(n.getAttribute("var"), n);
                break;
            case 14:
                SetTag set = (SetTag) n;
                if (set.getNode().length() > 0)
                    setTags.put(set.getAttribute("var"), set);
                else
                    setTags.remove(set.getAttribute("var"));
                break;
            case 21:
                // Type 21 pushes a param name and type 22 pops it.
                paramVars.add(n.getAttribute("var"));
                break;
            case 22:
                paramVars.pop();
                break;
        }

        //record the data names we use.
        String str = n.getNode();
        int start = 0;
        while (str.length() > 0) {
            int posStart = str.indexOf("${", start);
            if (posStart == -1)
                break;
            int posEnd = str.indexOf('}', posStart);
            if (posEnd == -1)
                break;
            int posPeriod = str.indexOf('.', posStart);
            int posEndLoop = posPeriod == -1 ? posEnd : Math.min(posEnd, posPeriod);
            int posSqrStart = str.indexOf('[', posStart);
            int termEnd = posSqrStart == -1 ? posEndLoop : Math.min(posEndLoop, posSqrStart);

            String name = str.substring(posStart + 2, termEnd);
            if (name.startsWith("@"))
                name = name.substring(1);
            // The next search starts just after the name, so later references in the same text are
            // found.
            start = termEnd + 1;

            // Names that are empty, already recorded, or bound by a query, set, loop, loop status
            // or param in scope are not recorded.
            if (name.length() == 0 || (dataNames.get(name) != null))
                continue;
            if (queryTags.get(name) != null)
                continue;   //name is a query tag
            if (setTags.get(name) != null)
                continue;   //name is a set tag
            if (loopVars.contains(name) || loopStatusVars.contains(name))
                continue;

            Diagnostics.trapIf(paramVars.contains(name));
            if (paramVars.contains(name))
                continue;   //name is a param

            dataNames.put(name, name);
        }

        return it;
    }

    @Override
    public void finish() {
    }

    public static TemplateInfo buildInfo(Document doc) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException {
        TemplateInfoBuilder visitor = new TemplateInfoBuilder();
        // Starts at the document's first element. Each element's accept receives the visitor and
        // the current iterator, and returns the iterator for the next step. The walk ends when no
        // elements remain.
        for (DocIterator it = new DocIterator(doc); it.hasNext(); it = it.nextElement().accept(visitor, it, 0)) ;
        visitor.finish();
        return new TemplateInfo(doc.getHeader().getTemplateType(), visitor.datasourceNames,
                visitor.dataNames, visitor.udtNames, doc.getHeader().getTemplateVersion(), visitor.tagLists);
    }
}
