package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.bean.BeanProviderException;
import net.evsavo.datasource.DataSourceException;
import net.evsavo.document.DocIterator;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementTableEnd;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

/**
 * Collects the datasources and the variable names used in a template.
 *
 */
public class TemplateAnalyzer implements ElementProcessor {

    public TemplateAnalyzer() {
    }

    // list of var names in the template (not including varStatus) - one for each level
    private LinkedList varNames = new LinkedList();
    private LinkedList varStatusNames = new LinkedList();

    // query / set tags that are in the template
    private Map queryTags = new HashMap();
    private Map setTags = new HashMap();
    /**
     * Cleared at each top-level table end and at type 19, so these names only hide references
     * within one table row.
     */
    private Map varTags = new HashMap();

    // variables we could not find (probably object references)
    Map attributeNames = new HashMap();
    // list of all datasources used
    Map datasources = new HashMap();

    public DocIterator process2(Element el, DocIterator next, int runningNum) throws TagException {
        String name;
        BaseTag tag;
        if (!(el instanceof BaseTag)) {
            if ((el instanceof ElementTableEnd) && (next.getDepth() <= 2)) {
                varTags.clear();    // these are row by row only
            }
            return (next);
        }
        tag = (BaseTag) el;

        // Make a list of all the datasources used.
        switch (tag.getXmlType()) {
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                // Used as a set: each distinct datasource is stored once, as both key and value.
                if (datasources.get(tag.getDatasource()) == null)
                    datasources.put(tag.getDatasource(), tag.getDatasource());
        }

        // make a list of all the variable names so they are not reported as attribute names.
        switch (tag.getXmlType()) {
            case 6:
                // remember the var and varStatus until we hit the end tag.
                varNames.add(tag.getAttribute("var"));
                varStatusNames.add(tag.getAttribute("varStatus"));
                break;
            case 2:
                // remove the var and varStatus since we have hit the end tag
                varNames.removeLast();
                varStatusNames.removeLast();
                break;
            case 11:
                QueryTag qTag = (QueryTag) el;
                // A query with an empty node drops its var, so later references to it are recorded
                // as attribute names again.
                if (qTag.getNode().length() > 0)
                    queryTags.put(qTag.getAttribute("var"), qTag);
                else
                    queryTags.remove(qTag.getAttribute("var"));
                break;
            case 12:
                if ((tag.containsAttribute("var"))) {
                    setTags.put(tag.getAttribute("var"), tag);
                }
                break;
            case 14:
                SetTag setTag = (SetTag) el;
                if (setTag.getNode().length() > 0)
                    setTags.put(setTag.getAttribute("var"), setTag);
                else
                    setTags.remove(setTag.getAttribute("var"));
                break;
            case 17:
            case 18:
                if ((tag.containsAttribute("var"))) {
                    varTags.put(tag.getAttribute("var"), tag);
                }
                break;
            case 19:
                varTags.clear();    // these are row by row only
                break;
        }

        // find out any places were a variable was used - variable names start with ${.
        String text = tag.getNode();
        // The length check only guards empty text. The loop exits through a break once no further
        // "${" or closing '}' is found.
        for (int start = 0; text.length() > 0; ) {
            int pos = text.indexOf("${", start);
            if (pos == -1)
                break;
            int end = text.indexOf('}', pos);
            if (end == -1)
                break;
            // a '.', '[' or '}' marks the end of the variable name
            int end2 = text.indexOf('.', pos);
            if (end2 == -1)
                end2 = end;
            else
                end2 = Math.min(end, end2);
            int end3 = text.indexOf('[', pos);
            if (end3 == -1)
                end3 = end2;
            else
                end3 = Math.min(end2, end3);
            name = text.substring(pos + 2, end3);
            if (name.startsWith("@"))
                name = name.substring(1);
            // Scanning resumes just after the name, so "${a.b} ${c}" yields a and then c.
            start = end3 + 1;

            if (name.length() == 0)
                continue;
            if (attributeNames.get(name) != null)   // already recorded
                continue;
            if (queryTags.get(name) != null)    // known non-object variable name
                continue;
            if (setTags.get(name) != null)  // already processed
                continue;
            if (varTags.get(name) != null)  // already processed
                continue;
            // contains() checks every enclosing level, not just the innermost one.
            if (varNames.contains(name))    // already processed
                continue;
            if (varStatusNames.contains(name))  // status values are not recorded as object references
                continue;
            // Only names that are not known query, set, row or loop variables end up here.
            attributeNames.put(name, name);
        }

        return (next);
    }

    public void finish() {
    }

    public static TemplateInfo analyze(DocumentBody doc) throws TagException, IOException, DataSourceException, BeanProviderException {
        TemplateAnalyzer analyzer = new TemplateAnalyzer();
        // each element passes itself to the analyzer and returns the iterator to continue with
        for (DocIterator iter = new DocIterator(doc.getBody(), doc.getHeader().getExtraBodies()); iter.hasNext(); ) {
            Element el = (Element) iter.next();
            // Each element renders against this analyzer and returns the iterator to continue
            // with, which can skip ahead.
            iter = el.render(analyzer, iter, 0);
        }
        analyzer.finish();
        // The collected datasources and attribute names are handed to TemplateInfo with the
        // header's format and options.
        return new TemplateInfo(doc.getHeader().getTemplateFormat(), analyzer.datasources, analyzer.attributeNames, doc.getHeader().getTemplateOptions());
    }
}
