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
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.InvalidImportException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.TemplateParseException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.QueryTag;
import net.evsavo.tags.SetTag;
import net.evsavo.tags.TagException;

/**
 This is a visitor pattern to visit each element of the document and gather information about the template.
 */
public class TemplateInfoBuilder implements ElementVisitor {
    /**
     * loopVars and loopStatusVars work as paired stacks. Every push and pop below touches both, so
     * their depths stay equal.
     */
    private ListWrapper loopVars = new ListWrapper();
    private ListWrapper loopStatusVars = new ListWrapper();

    // variables brought in by a tag - these are not passed to the engine.
    private ListWrapper localVars = new ListWrapper();
    // query tags defined in the template (we don't want to treat these like vars).
    private Map<String, QueryTag> queryTags = new HashMap<>();
    // <c:set> tags using an expression and other tags defining a var.
    private Map<String, BaseTag> setTags = new HashMap<>();

    // variables referenced in the template.
    Map<String, String> referencedVars = new HashMap<String, String>();
    // datasource names used.
    Map<String, String> dataSourceNames = new HashMap<String, String>();
    // user defined tables used.
    Map<String, String> udtNames = new HashMap<String, String>();
    // the three sets of tags - header, body, and footnote.
    List<List<BaseTag>> tagSections = new ArrayList<List<BaseTag>>();

    /**
     * Creates a new instance of TemplateInfoBuilder
     */
    public TemplateInfoBuilder() {
        // The order of adding fixes the indexes used in visit: 0 is header, 1 is body, 2 is
        // footnote.
        List<BaseTag> headerTags = new ArrayList<>();
        List<BaseTag> documentBodyTags = new ArrayList<>();
        List<BaseTag> footNoteTags = new ArrayList<>();
        tagSections.add(headerTags);
        tagSections.add(documentBodyTags);
        tagSections.add(footNoteTags);
    }


    /**
     * Visitor pattern for generating template info. Searches document for c tags and records them.
     *
     * @param elem The element on the document we are on.
     * @param iter Where we are in the document.
     * @return The new state of "iter" - where we should continue from.
     * @throws TagException
     */
    @Override
    public DocIterator visit(Element elem, DocIterator iter, int level) throws TagException {

        //	get the XML tag object encapsulated by this element (if there is one).
        //	if no tag object, skip.
        BaseTag xmlTag;
        xmlTag = null;
        // The IElementWithTag check runs second, so its tag wins if an element is both.
        if (elem instanceof BaseTag)
            xmlTag = (BaseTag) elem;
        if (elem instanceof IElementWithTag)
            xmlTag = ((IElementWithTag) elem).getTag();
        if (xmlTag == null) {
            if (elem instanceof ElementMark)
            {
                ElementMark mark = (ElementMark) elem;
                // The "_UDT" prefix is 4 characters, so substring(4) keeps only the name after it.
                // For example, "_UDTOrders" records "Orders".
                if ((mark.getName() != null) && (mark.getName().startsWith("_UDT")))
                    udtNames.put(mark.getName().substring(4), mark.getName().substring(4));
            }
            if (elem instanceof ElementContentControl)
            {
                ElementContentControl cc = (ElementContentControl) elem;
                if (cc.getTagName() != null)
                    udtNames.put(cc.getTagName(), cc.getTagName());
            }

            // Elements without a tag are never placed in a section and define or reference no
            // variables.
            return iter;
        }

        // tag types that use a datasource.
        switch (xmlTag.getXmlType()) {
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
                // Key and value are the same datasource name, so the map acts as a set and keeps
                // only the first sighting.
                if (dataSourceNames.get((xmlTag).getDatasource()) == null)
                    dataSourceNames.put((xmlTag).getDatasource(), (xmlTag).getDatasource());
                break;
        }


        // 0 = header, 1 = body, 2 = footnote.
        switch (iter.getPart()) {
            // Any other part value leaves the tag out of every section.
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

        // track the variables each tag defines.
        switch (xmlTag.getXmlType()) {
            // This closes the scope opened by the type 6 push, popping both loop stacks together.
            case 2:
                loopVars.pop();
                loopStatusVars.pop();
                break;

            case 6:
                loopVars.add(xmlTag.getAttribute("var"));
                loopStatusVars.add(xmlTag.getAttribute("varStatus"));
                break;

            case 11:
                QueryTag qt = (QueryTag) xmlTag;
                // An empty node removes an earlier query with the same var, so later uses of that
                // name count as referenced variables again.
                if (qt.getNode().length() > 0)
                    queryTags.put(qt.getAttribute("var"), qt);
                else
                    queryTags.remove(qt.getAttribute("var"));
                break;

            case 12:
                // Type 12 tags are kept whatever their node is, as long as they carry a var
                // attribute.
                if (xmlTag.containsAttribute("var"))
                    setTags.put(xmlTag.getAttribute("var"), xmlTag);
                break;

            case 14:
                SetTag st = (SetTag) xmlTag;
                if (st.getNode().length() > 0)
                    setTags.put(st.getAttribute("var"), st);
                else
                    setTags.remove(st.getAttribute("var"));
                break;

            case 21:
                // This push is undone by the type 22 pop, so names are local only between the two
                // tags.
                localVars.add(xmlTag.getAttribute("var"));
                break;

            case 22:
                localVars.pop();
                break;
        }
        // run through node looking for variables.
        String select = xmlTag.getNode();
        // The scan takes each "${" up to the first '}', '.' or '[' after it, and drops a leading
        // '@'. For example, "${order.total}" gives "order", "${items[0]}" gives "items", and
        // "${@name}" gives "name".
        int ind = 0;
        while (select.length() > 0) {
            int endBracket;
            ind = select.indexOf("${", ind);
            if (ind == -1)
                break;
            endBracket = select.indexOf('}', ind);
            // A "${" with no closing brace ends the scan for the rest of this node.
            if (endBracket == -1)
                break;
            int endPeriod = select.indexOf('.', ind);
            endBracket = (endPeriod == -1) ? endBracket : Math.min(endBracket, endPeriod);
            endPeriod = select.indexOf('[', ind);
            endBracket = (endPeriod == -1) ? endBracket : Math.min(endBracket, endPeriod);
            String var = select.substring(ind + 2, endBracket);
            if (var.startsWith("@"))
                var = var.substring(1);

            // The scan resumes just past the cut point, so in "${a.b} ${c}" it next finds "${c}".
            ind = endBracket + 1;
            // Empty names and names already recorded or bound by a query, set or loop tag are not
            // reported.
            if ((var.length() != 0) && (referencedVars.get(var) == null) && (queryTags.get(var) == null) && (setTags.get(var) == null) && !loopVars.contains(var) && !loopStatusVars.contains(var)) {
                Assertions.check(localVars.contains(var));
                // Names brought in by an enclosing local-variable tag are not passed to the
                // engine.
                if (!localVars.contains(var))
                    referencedVars.put(var, var);
            }
        }

        return iter;
    }


    /**
     * After all the tags are processed, call this to finish up.
     */
    @Override
    public void finish() {
    }

    /**
     * Standard creator for TemplateInfo object.
     *
     * @param  src              parsed template.
     * @return                  TemplateInfo output (gathered data about loaded template)
     * @throws TagException
     * @throws IOException
     * @throws DataSourceException
     * @throws TemplateParseException
     * @throws OutputLimitationException
     * @throws InvalidImportException
     * @throws TinyException
     */
    public static TemplateInfo analyze(Document src) throws TagException, IOException, DataSourceException, TemplateParseException, OutputLimitationException, TinyException, InvalidImportException {
        TemplateInfoBuilder builder = new TemplateInfoBuilder();

        // The iterator returned by each visit replaces iter, so a visitor can move the walk
        // position.
        for (DocIterator iter = new DocIterator(src); iter.hasNext(); )
            iter = iter.nextElement().accept(builder, iter, 0);

        builder.finish();

        // Format and variables come from the document settings. The rest comes from this walk.
        return new TemplateInfo(
                src.getSettings().getFormat(),
                builder.dataSourceNames,
                builder.referencedVars,
                builder.udtNames,
                src.getSettings().getVariables(),
                builder.tagSections
        );
    }
}
