/*
 * Walks a template document once, as a visitor, and gathers what the template needs: datasource
 * names from data tags, UDT names from marks and content controls, every tag grouped by section,
 * and the names used in "${...}" expressions that are not declared inside the template. The static
 * builder drives a DocIterator over the elements, and each element's accept call routes back to
 * nextIterator, which updates the scanner's maps. Loop, conditional, query and set variables are
 * tracked while walking, so a name is treated as local only if its declaring tag is met earlier in
 * document order. The collected maps and section lists are then packed into a TemplateInfo.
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
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

/**
 * This class is used to get the expression variables, datasource names, udts and tags of a template.
 */
public class TemplateScanner implements ElementIterator {
    /**
     * Tracks loop tags vars.
     */
    private ListWrapper loopVars = new ListWrapper();

    /**
     * Tracks loop tags varstatus.
     */
    private ListWrapper loopStatusVars = new ListWrapper();

    /**
     * If condition vars.
     */
    private ListWrapper conditionalVars = new ListWrapper();

    /**
     * QueryTag vars, key is var name.
     */
    private Map<String,QueryTag> queryTags = new HashMap<String, QueryTag>();

    /**
     * SetTag and var attribute tag vars, key is var name.
     */
    private Map<String,BaseTag> setTags = new HashMap<String, BaseTag>();

    /**
     * Expression vars, key and value are the var name.
     */
    Map<String,String> expressionVars = new HashMap<String, String>();

    /**
     * List of all datasource names.
     */
    Map<String,String> datasourceNames = new HashMap<String, String>();

    /**
     * List of all udts.
     */
    Map<String,String> udtNames = new HashMap<String, String>();
    
    /**
     * Tags found in the walk, grouped by the section number the iterator reports: index 0 header,
     * 1 body, 2 footnote, set by the order of adds in the constructor.
     */
    List<List<BaseTag>> tagSections = new ArrayList<List<BaseTag>>();

    /**
     * Creates the scanner with empty header, body and footnote tag lists.
     */
    public TemplateScanner() {
        List<BaseTag> headerTags = new ArrayList<BaseTag>();
        List<BaseTag> documentBodyTags = new ArrayList<BaseTag>();
        List<BaseTag> footNoteTags = new ArrayList<BaseTag>();
        
        this.tagSections.add(headerTags);
        this.tagSections.add(documentBodyTags);
        this.tagSections.add(footNoteTags);
    }

    @Override
    public DocIterator nextIterator(Element elem, DocIterator li, int level) throws TagException {
        // A tag may be the element itself or be carried by a wrapping element; the wrapped tag
        // wins when both apply.
        BaseTag xmlTag = (elem instanceof BaseTag) ? (BaseTag) elem : null;
        if (elem instanceof IElementWithTag)
            xmlTag = ((IElementWithTag) elem).getTag();

        // Elements without a tag can only add UDT names; the iterator is returned unchanged so the
        // walk goes on.
        if (xmlTag == null) {
            // udts
            if (elem instanceof ElementMark) {
            	ElementMark mark = (ElementMark)elem;
                // The four-character "_UDT" prefix is stripped, so a mark named "_UDTOrder"
                // records "Order".
                if ((mark.getName() != null) && mark.getName().startsWith("_UDT"))
                    udtNames.put(mark.getName().substring(4), mark.getName().substring(4));
            }

            if (elem instanceof ElementContentControl) {
            	ElementContentControl cc = (ElementContentControl) elem;
                if (cc.getUdtName() != null)
                    udtNames.put(cc.getUdtName(), cc.getUdtName());
            }

            return li;
        }

        // datasources
        switch (xmlTag.getXmlType()) {
            // Only these tag types name a datasource; the null check keeps the first entry for a
            // name.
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
                if (datasourceNames.get(xmlTag.getDatasource()) == null)
                    datasourceNames.put(xmlTag.getDatasource(), xmlTag.getDatasource());
                break;
        }
        
        // Any section number other than 0, 1 or 2 leaves the tag out of every list.
        switch(li.getSection()) {
        case 0:
        	tagSections.get(0).add(xmlTag);
        	break;
        case 1:
        	tagSections.get(1).add(xmlTag);
        	break;
        case 2:
        	tagSections.get(2).add(xmlTag);
        	break;
        }
        
        // track local variables so they are not taken as expression vars.
        switch (xmlTag.getXmlType()) {
            // Type 2 pops the names pushed by type 6 and type 22 pops what type 21 pushed, so
            // nested loops and conditions unwind like a stack and their names stop counting as
            // local once closed.
            case 2:
                loopVars.pop();
                loopStatusVars.pop();
                break;
            case 22:
                conditionalVars.pop();
                break;
            case 21:
                conditionalVars.add(xmlTag.getAttribute("var"));
                break;
            case 12:
                if (xmlTag.containsAttribute("var"))
                    setTags.put(xmlTag.getAttribute("var"), xmlTag);
                break;
            // A query tag with an empty node drops its var, so later uses of that name count as
            // expression vars again; type 14 does the same for set tags.
            case 11:
                QueryTag qt = (QueryTag) xmlTag;
                if (qt.getNode().length() > 0)
                    this.queryTags.put(qt.getAttribute("var"), qt);
                else
                    this.queryTags.remove(qt.getAttribute("var"));
                break;
            case 14:
                SetTag st = (SetTag) xmlTag;
                if (st.getNode().length() > 0)
                    this.setTags.put(st.getAttribute("var"), st);
                else
                    this.setTags.remove(st.getAttribute("var"));
                break;
            case 6:
                this.loopVars.add(xmlTag.getAttribute("var"));
                this.loopStatusVars.add(xmlTag.getAttribute("varStatus"));
                break;
        }

        // do we have any expression fields
        String select = xmlTag.getNode();
        // Each name ends at the first '}', '.' or '[' after "${", and a leading '@' is dropped.
        // For "${order.items[0]} ${@total}" the first name ends at the '.' at 7, giving "order";
        // the second has no '.' or '[', ends at the '}' at 26, and gives "total".
        int ind = 0;
        while (select.length() > 0) {
            ind = select.indexOf("${", ind);
            if (ind == -1)
                break;
            int endBracket = select.indexOf('}', ind);
            if (endBracket == -1)
                break;
            int endPeriod = select.indexOf('.', ind);
            int end = (endPeriod == -1) ? endBracket : Math.min(endBracket, endPeriod);
            int endArray = select.indexOf('[', ind);
            end = (endArray == -1) ? end : Math.min(end, endArray);
            String var = select.substring(ind + 2, end);
            if (var.startsWith("@"))
                var = var.substring(1);
            // Searching resumes just past the name's end, not past the '}', so the next "${" is
            // still found.
            ind = end + 1;
            // "${}" yields an empty name and is skipped.
            if (var.length() == 0)
                continue;
            // Repeated names and names bound by earlier query, set, loop, loop-status or
            // conditional tags are not recorded.
            if (expressionVars.get(var) != null)
                continue;
            if (queryTags.get(var) != null)
                continue;
            if (setTags.get(var) != null)
                continue;
            if (loopVars.contains(var))
                continue;
            if (loopStatusVars.contains(var))
                continue;
            Diagnostics.trapIf(conditionalVars.contains(var));
            if (conditionalVars.contains(var))
                continue;

            expressionVars.put(var, var);
        }

        return li;
    }

    /**
     * Holds no pending state, so finishing does nothing.
     */
    @Override
    public void finish() {
    }

    public static TemplateInfo buildTemplateInfo(Document src) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException {
        TemplateScanner scanner = new TemplateScanner();
        DocIterator li = new DocIterator(src);
        // accept hands back the iterator to continue with, and the loop keeps going from that one
        // rather than the one it started with.
        for( ; li.hasNext(); ) {
            li = li.nextElement().accept(scanner, li, 0);
        }
        scanner.finish();

        // The scanner's own maps and section lists are passed to TemplateInfo along with the
        // document's format and template version.
        TemplateInfo rtn = new TemplateInfo(src.getProperties().getFormat(), scanner.datasourceNames, scanner.expressionVars, scanner.udtNames, src.getProperties().getTemplateVersion(), scanner.tagSections);
        return rtn;
    }

}
