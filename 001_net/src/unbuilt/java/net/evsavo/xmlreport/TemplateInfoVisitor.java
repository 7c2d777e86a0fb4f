package net.evsavo.xmlreport;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.document.BodyIterator;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.TagHolder;
import net.evsavo.document.element.Element;
import net.evsavo.env.Checks;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

/**
 * Tag visitor that walks the original body looking for assigned vars and returns the lists.
 * NOT THREAD SAFE!!<br>
 *
 */
public class TemplateInfoVisitor implements TagVisitor
{
    private ElementList varNames = new ElementList();
    private ElementList varStatusNames = new ElementList();
    private ElementList loopVarNames = new ElementList();
    private Map queryTags = new HashMap();
    private Map setTags = new HashMap();

    /**
     *  names used in ${...} expressions that are not assigned in the template.
     */
    Map attributeNames = new HashMap();
    /**
     *  datasources used by the tags.
     */
    Map autoTagData = new HashMap();

    /**
     * our collection of tags, one list for each block type of the iterator.
     */
    List datasourceLists = new java.util.ArrayList();

    /**
     * Create collection.
     */
    public TemplateInfoVisitor()
    {
        // visit indexes datasourceLists by block types 0, 1 and 2, so exactly these three lists
        // must exist before the first visit.
        List l1 = new java.util.ArrayList();
        List l2 = new java.util.ArrayList();
        List l3 = new java.util.ArrayList();
        datasourceLists.add(l1);
        datasourceLists.add(l2);
        datasourceLists.add(l3);

    }


    /**
     * Called for each element of the body.
     *
     * @param nxt          the next element in the document tree.
     * @param nextIterator BodyIterator of original document.
     * @param depth        the current depth.
     * @return nextIterator.
     * @throws TagException             if there is an error in the data.
     */
    @Override
    public BodyIterator visit(Element nxt, BodyIterator nextIterator, int depth) throws TagException
    {
        // A TagHolder's wrapped tag takes precedence. Elements that are neither are passed over
        // with the iterator unchanged.
        BaseTag tag = nxt instanceof BaseTag ? (BaseTag) nxt : null;
        if (nxt instanceof TagHolder)
            tag = ((TagHolder) nxt).getTag();
        if (tag == null)
            return nextIterator;

        // record the datasources of the tags that use one.
        switch(tag.getXmlType())
        {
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
            // The datasource is both key and value, so the map acts as a set and each datasource
            // is recorded once, however many tags use it.
            if (autoTagData.get(tag.getDatasource()) == null)
                autoTagData.put(tag.getDatasource(), tag.getDatasource());
            break;

        default:
            break;
        }

        // Block types outside 0..2 leave the tag out of every list.
        switch(nextIterator.getBlockType())
        {
        case 0:
            ((List)datasourceLists.get(0)).add(tag);
            break;
        case 1:
            ((List)datasourceLists.get(1)).add(tag);
            break;
        case 2:
            ((List)datasourceLists.get(2)).add(tag);
            break;
        default:
            break;
        }


        switch(tag.getXmlType())
        {
        // Closes the scope opened by type 6, popping var and varStatus together so the two lists
        // stay in step.
        case 2:
            varNames.removeLast();
            varStatusNames.removeLast();
            break;

        case 6:
        	varNames.add(tag.getAttribute("var"));
        	varStatusNames.add(tag.getAttribute("varStatus"));
            break;

        // Pops the name pushed by type 21.
        case 22:
            loopVarNames.removeLast();
            break;

        case 11:
            QueryTag qtag = (QueryTag) tag;
            // A tag with an empty node clears its var, so later ${...} references to it count as
            // unassigned again.
            if (qtag.getNode().length() > 0)
            	queryTags.put(qtag.getAttribute("var"), qtag);
            else
	            queryTags.remove(qtag.getAttribute("var"));
            break;
            
        // Registered only when the var attribute is present.
        case 12:
            if (tag.containsAttribute("var"))
                    setTags.put(tag.getAttribute("var"), tag);
            break;

        case 14:
            SetTag stag = (SetTag) tag;
            if (stag.getNode().length() > 0)
            	setTags.put(stag.getAttribute("var"), stag);
            else
                setTags.remove(stag.getAttribute("var"));
            break;

        case 21:
            loopVarNames.add(tag.getAttribute("var"));
            break;
        }
        
        // This scan runs after the stacks above are updated, so a tag's own var is already known
        // and is not reported as an attribute name.
        String node = tag.getNode();
        int pos = 0;
        while (node.length() > 0)
        {
            // Searching from pos lets several expressions in one node, as in "${a}${b}", each be
            // read.
            int start = node.indexOf("${", pos);
            if (start == -1)
                break;
            int end = node.indexOf('}', start);
            if (end == -1)
                break;      // bad syntax
            // A '.' or '[' past the closing brace belongs to a later expression, hence the min
            // with end. For example, "${@order.items[0]}" gives "@order", which becomes "order"
            // once the '@' is dropped.
            int dot = node.indexOf('.', start);
            if (dot == -1)
                dot = end;
            else
                dot = Math.min(dot, end);
            int br =  node.indexOf('[', start);
            if (br == -1)
                br = dot;
            else
                br = Math.min(br, dot);
            String name = node.substring(start + 2, br);
            if (name.startsWith("@"))
                name = name.substring(1);
            // Scanning continues just past the name's terminator. An expression such as "${}"
            // gives an empty name and is skipped.
            pos = br + 1;
            if (name.length() == 0)
                continue;
            if (attributeNames.get(name) != null || queryTags.get(name) != null || setTags.get(name) != null
                || varNames.contains(name) || varStatusNames.contains(name))
                continue;
            Checks.trapIf(loopVarNames.contains(name));
            if (loopVarNames.contains(name))
                continue;
            // Key and value are the same, so attributeNames is used as a set of names never bound
            // in the template.
            attributeNames.put(name, name);        
        }                   
        return nextIterator;
    }

    /**
     * Called after all calls to visit are completed.
     */
    @Override
    public void close()
    {
}

    /**
     * Build a TemplateInfo (about this template)
     *
     * @param document the document.
     * @return TemplateInfo for the specified document.
     * @throws TagException if there is an error in the data.
     * @throws TemplateParseException  if there was an error in the template.
     * @throws IOException             if there is an I/O reading error.
     * @throws DataSourceException     if there is a datasource error.
     * @throws OutputLimitationException if hit limitation imposed to the output.
     */
    public static TemplateInfo buildTemplateInfo(Document document) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException
    {
        TemplateInfoVisitor visitorInfo = new TemplateInfoVisitor();

        BodyIterator nextIterator = new BodyIterator(document);
        while (nextIterator.hasNext())
        {
            Element frag = nextIterator.next();
            // accept returns the iterator to continue with, which may differ from the one passed
            // in; depth is always 0 here.
            nextIterator = frag.accept(visitorInfo, nextIterator, 0);
        }
        visitorInfo.close();
        return new TemplateInfo(document.getHeader().getTemplateFormat(), visitorInfo.autoTagData, visitorInfo.attributeNames, document.getHeader().getAutoTagData(), visitorInfo.datasourceLists);
    }

}
