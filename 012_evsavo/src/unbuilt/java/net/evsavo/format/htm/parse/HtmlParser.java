package net.evsavo.format.htm.parse;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.evsavo.document.DocBody;
import net.evsavo.document.DocHeader;
import net.evsavo.format.InputParser;
import net.evsavo.util.StringUtil;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.parser.Parser;

/**
 * Parse out HTML page.
 *
 */
public class HtmlParser implements InputParser {

    private Document htmlDoc;
    private HtmlDocumentBuilder builder;
    private List<TagNode> tags;
    private Map<String, String[]> allowedAttrs;
    private Map<String, Map<String, Object>> cssStyles;
    private String encoding;
    private ProcessReport report;
    private boolean fromTag;

    /**
     * A null encoding falls back to utf-8. Parsed content is built into the given header and body
     * through HtmlDocumentBuilder.
     */
    public HtmlParser(DocHeader parentHdr, DocBody parentDoc, String encoding, boolean fromTag){
        this.builder = new HtmlDocumentBuilder(parentHdr, parentDoc);
        this.allowedAttrs = new HashMap<String, String[]>();
        this.cssStyles = new HashMap<String, Map<String, Object>>();
        this.tags = new ArrayList<TagNode>();
        this.fromTag = fromTag;
        if(encoding == null){
            this.encoding = "utf-8";
        }else{
            this.encoding = encoding;
        }

        initAllowedAttrs();
    }

    /**
     * Leaves builder null, so parse and getDocument work only on an instance made with the other
     * constructor.
     */
    public HtmlParser(){
        this.builder = null;
        this.allowedAttrs = new HashMap<String, String[]>();
        this.cssStyles = new HashMap<String, Map<String, Object>>();
        this.tags = new ArrayList<TagNode>();
        this.encoding = "utf-8";
        this.fromTag = false;
        initAllowedAttrs();
    }

    /**
     * Keys are the only element names kept, and each value lists the attributes copied for that
     * element. 'global' lists attributes read on every element. A name missing here drops the
     * element in both createTag and matchTags, while its children are still walked.
     */
    private void initAllowedAttrs(){
        allowedAttrs.put("block", new String[]{  "div", "h1", "h2", "h3", "h4", "h5", "h6", "p", "pre", "table", "td", "th" });
        allowedAttrs.put("#root", new String[]{});
        allowedAttrs.put("global", new String[]{"class","hidden","id","lang","style","title"});
        allowedAttrs.put("a", new String[]{"href","hreflang","name","rel","type"});
        allowedAttrs.put("abbr", new String[]{});
        allowedAttrs.put("acronym", new String[]{});
        allowedAttrs.put("address", new String[]{});
        allowedAttrs.put("applet", new String[]{"align","alt","download","height","hspace","name","shape","target",
                "vspace","width"});
        allowedAttrs.put("area", new String[]{"alt","coords","download","href","hreflang","rel","shape","target","type"});
        allowedAttrs.put("b", new String[]{});
        allowedAttrs.put("base", new String[]{"href","target"});
        allowedAttrs.put("basefont", new String[]{"color","face","size"});
        allowedAttrs.put("bdi", new String[]{});
        allowedAttrs.put("bdo", new String[]{"dir"});
        allowedAttrs.put("big", new String[]{});
        allowedAttrs.put("blockquote", new String[]{});
        allowedAttrs.put("body", new String[]{"alink","background","bgcolor","link","text","vlink"});
        allowedAttrs.put("br", new String[]{});
        allowedAttrs.put("button", new String[]{"disabled", "name", "type", "value"});
        allowedAttrs.put("caption", new String[]{"align"});
        allowedAttrs.put("center", new String[]{});
        allowedAttrs.put("cite", new String[]{});
        allowedAttrs.put("code", new String[]{"em", "strong", "code", "samp", "kbd", "var"});
        allowedAttrs.put("col", new String[]{"align", "char", "charoff", "span", "valign", "width"});
        allowedAttrs.put("colgroup", new String[]{"align", "char", "charoff", "span", "valign", "width" });
        allowedAttrs.put("data", new String[]{"value"});
        allowedAttrs.put("dd", new String[]{});
        allowedAttrs.put("del", new String[]{ "cite", "datetime" });
        allowedAttrs.put("dfn", new String[]{});
        allowedAttrs.put("dir", new String[]{"compact"});
        allowedAttrs.put("div", new String[]{"align"});
        allowedAttrs.put("dl", new String[]{});
        allowedAttrs.put("dt", new String[]{});
        allowedAttrs.put("em", new String[]{"em", "strong", "code", "samp", "kbd", "var"});
        allowedAttrs.put("fieldset", new String[]{});
        allowedAttrs.put("font", new String[]{"color", "face", "size"});
        allowedAttrs.put("form", new String[]{"accept", "action","autocomplete","name","novalidate","target"});
        allowedAttrs.put("frame", new String[]{"frameborder","marginheight","marginwidth","name","noresize","scrolling","src"});
        allowedAttrs.put("frameset", new String[]{"cols","rows"});

        allowedAttrs.put("h1", new String[]{"align"});
        allowedAttrs.put("h2", new String[]{"align"});
        allowedAttrs.put("h3", new String[]{"align"});
        allowedAttrs.put("h4", new String[]{"align"});
        allowedAttrs.put("h5", new String[]{"align"});
        allowedAttrs.put("h6", new String[]{"align"});

        allowedAttrs.put("head", new String[]{});
        allowedAttrs.put("header", new String[]{ "align", "noshade", "size", "width"});
        allowedAttrs.put("html", new String[]{"xmlns"});
        allowedAttrs.put("i", new String[]{});
        allowedAttrs.put("iframe", new String[]{ "align", "frameborder", "height", "longdesc", "marginheight", "marginwidth",
                "name","scrolling","srcdoc","width"});
        allowedAttrs.put("img", new String[]{"align", "alt", "border", "height", "hspace", "longdesc", "sizes",
                "src","srcset","vspace","width"});
        allowedAttrs.put("input", new String[]{ "accept", "align", "alt", "autocomplete", "form", "height", "name", "size",
                "src","type","value","width"});
        allowedAttrs.put("ins", new String[]{ "cite", "datetime" });
        allowedAttrs.put("kbd", new String[]{"em", "strong", "code", "samp", "kbd", "var"});
        allowedAttrs.put("label", new String[]{"for", "form"});
        allowedAttrs.put("legend", new String[]{"align"});
        allowedAttrs.put("li", new String[]{"type", "value"});
        allowedAttrs.put("link", new String[]{ "charset","href","hreflang","rel","sizes","target","type"});
        allowedAttrs.put("map", new String[]{"name"});
        allowedAttrs.put("menu", new String[]{"lable", "type"});
        allowedAttrs.put("meta", new String[]{"charset","content","name"});
        allowedAttrs.put("noframes", new String[]{});
        allowedAttrs.put("noscript", new String[]{});
        allowedAttrs.put("object", new String[]{"align", "border", "classid", "data","form","height","hspace","name","standby",
                "type","vspace","width"});
        allowedAttrs.put("ol", new String[]{"compact", "reversed", "start", "type"});
        allowedAttrs.put("optgroup", new String[]{"disabled", "lable"});
        allowedAttrs.put("option", new String[]{"disabled", "lable", "selected", "value"});
        allowedAttrs.put("p", new String[]{"align"});
        allowedAttrs.put("param", new String[]{"name", "type", "value", "valuetype"});
        allowedAttrs.put("pre", new String[]{"width"});
        allowedAttrs.put("q", new String[]{"cite"});
        allowedAttrs.put("s", new String[]{});
        allowedAttrs.put("samp", new String[]{"em", "strong", "code", "samp", "kbd", "var"});
        allowedAttrs.put("script", new String[]{});
        allowedAttrs.put("section", new String[]{});
        allowedAttrs.put("small", new String[]{});
        allowedAttrs.put("span", new String[]{});
        allowedAttrs.put("strike", new String[]{});
        allowedAttrs.put("strong", new String[]{"em", "strong", "code", "samp", "kbd", "var"});
        allowedAttrs.put("style", new String[]{"type"});
        allowedAttrs.put("sub", new String[]{});
        allowedAttrs.put("sup", new String[]{});
        allowedAttrs.put("table", new String[]{"align", "bgcolor", "border", "cellpadding", "cellspacing","frame",
                "rules","sortable","width","height","summary"});
        allowedAttrs.put("tbody", new String[]{"align", "char", "charoff", "valign"});
        allowedAttrs.put("td", new String[]{"abbr", "align", "bgcolor", "char", "charoff", "colspan", "headers",
                "height","nowrap","rowspan","valign","width"});
        allowedAttrs.put("textarea", new String[]{"cols", "disabled","form","name","rows","wrap"});
        allowedAttrs.put("tfoot", new String[]{"align", "char", "charoff", "valign"});
        allowedAttrs.put("th", new String[]{"abbr", "align", "bgcolor", "char", "charoff", "colspan", "headers", "height","nowrap","rowspan","valign","width"});
        allowedAttrs.put("thead", new String[]{"align", "char", "charoff", "valign"});
        allowedAttrs.put("title", new String[]{});
        allowedAttrs.put("tr", new String[]{"align", "bgcolor", "char", "charoff", "valign", "height"});
        allowedAttrs.put("tt", new String[]{});
        allowedAttrs.put("u", new String[]{});
        allowedAttrs.put("ul", new String[]{"compact", "type"});
        allowedAttrs.put("var", new String[]{ "em", "strong", "code", "samp", "kbd", "var"});
    }

    /**
     * Extract the raw tags from the document.
     *
     * Goes through the jsoup tags and maps them to
     * the ones we want to support.
     *
     * @param html The full HTML document
     * @param extractedTags The tags built from the jsoup tree
     */
    private ArrayList<TagNode> extractTags(String html, List<TagNode> extractedTags)
    {
        // Some newlines don't actually format line breaks, they only format the actual
        // HTML file better. Remove them.
        html = normalizeWhitespace(html);

        // If there are no tags, there is nothing to match
        if (!html.contains(">"))
            return (ArrayList<TagNode>) extractedTags;

        // Split into tags and text
        String[] tags = html.split(">");

        return matchTags(tags, extractedTags);
    }

    /**
     * Walks the raw pieces (tags) and the nodes from the jsoup walk (extractedTags) side by side.
     * A piece is consumed only when it is text, a skipped tag or a match. An extracted node that
     * doesn't match is passed over. Whatever remains in either list once the other runs out is
     * dropped.
     */
    private ArrayList<TagNode> matchTags(String[] tags, List<TagNode> extractedTags)
    {
        int tagInd = 0;
        // Starts at 1 because index 0 is the #root node that parseDocument adds first from the
        // Document itself.
        int exInd = 1;

        ArrayList<TagNode> realTags = new ArrayList<TagNode>();

        while(tagInd < tags.length && exInd < extractedTags.size())
        {
            TagNode check = extractedTags.get(exInd);
            String tag = tags[tagInd];
            // Split up text and tags into different array elements
            String[] possibleTags = tag.split("<");
            // Pieces with no '<', such as text after the last '>', become new text nodes taken as
            // they are rather than matched.
            if (possibleTags.length < 2)
            {
                // Only text, no tag
                tag = StringEscapeUtils.unescapeHtml(possibleTags[0]);

                // Add text
                TagNode temp = new TagNode("text", null);
                temp.setText(tag);
                realTags.add(temp);

                tagInd++;
                continue;
            }

            // Each piece has the form 'text<tag attrs', so tag1 is the text before the tag and
            // tag2 the tag body. tag1 is empty when the piece begins with '<'.
            String tag1 = possibleTags[0];
            String tag2 = possibleTags[1];

            // If the text is on the same line as a tag, split them into separate
            // array elements
            if (tag1.length() > 0 && check.getName().equalsIgnoreCase("text") && normalizeWhitespace(check.getText()).equals(normalizeWhitespace(StringEscapeUtils.unescapeHtml(tag1)))) {
                realTags.add(check);
                exInd++;

                // Running out of extracted nodes right after the text ends the walk, and the
                // remaining pieces are not read.
                if (exInd >= extractedTags.size())
                    return realTags;

                check = extractedTags.get(exInd);
            }

            // If the tag is a close tag
            if (tag2.startsWith("/")) {
                String tagName = tag2.substring(1);

                // Check if this tag is allowed, otherwise skip it
                if (allowedAttrs.get(tagName) == null) {
                    tagInd++;
                    continue;
                }

                // The current extracted tag is not this close tag, so add a close tag of our own
                if(!(check.isEndTag() && tag2.substring(1).equals(check.getName()))) {
                    // exInd stays put, so the same extracted node is compared again with the next
                    // piece.
                    TagNode temp = new TagNode(tag2.substring(1), null, true);
                    realTags.add(temp);
                    tagInd++;
                    continue;
                }

                realTags.add(check);
                tagInd++;
            } else {
                int space = tag2.indexOf(" ");
                String tagName = tag2;

                // A space, when present, overrides the trailing '/' cut: 'br/' gives 'br' and 'img
                // src=x /' gives 'img'.
                if (tagName.endsWith("/")) {
                    tagName = tagName.substring(0,tagName.length() - 1);
                }
                if (space > 0)
                    tagName = tag2.substring(0,space);

                // Check if this tag is allowed, otherwise skip it
                if (allowedAttrs.get(tagName) == null) {
                    tagInd++;
                    continue;
                }

                // An open-tag piece whose name differs from the extracted node leaves tagInd
                // unchanged, so the extracted node is passed over and the piece is tried again.
                if(!check.isEndTag()) {
                    if (tagName.equals(check.getName())) {
                        realTags.add(check);
                        tagInd++;
                    }
                } else {
                    // An extracted end tag with no close-tag piece here is skipped without
                    // consuming the piece.
                    exInd++;
                    continue;
                }
            }
            exInd++;
        }

        return realTags;
    }

    /**
     * Takes some whitespace and tabs and turns them into spaces.
     * @param input The input string
     * @return  The string with whitespace normalized
     */
    private String normalizeWhitespace(String input){
        // Example: 'a\n    b\tc' becomes 'a b c'. Indentation after a line break goes first, then
        // tabs, line breaks and non-breaking spaces turn into spaces, and runs of spaces collapse
        // to one.
        input = input.replaceAll("\n +", "\n");
        input = input.replaceAll("\r +", "\r");
        input = input.replaceAll("\t", " ");
        if (input.contains("\r"))
            input = input.replaceAll("\r", " ");
        if (input.contains("\n"))
            input = input.replaceAll("\n", " ");
        if (input.contains("\u00A0"))
            input = input.replaceAll("\u00A0", " ");
        input = input.replaceAll(" {2,}"," ");
        return input;
    }

    private boolean isSelfClosing(String tag) {
        return tag.endsWith("/>");
    }

    /**
     * Order matters. parseDocument fills tags from the jsoup tree. extractTags then replaces that
     * list with the same nodes re-aligned to the raw markup, and only then are they handed to the
     * builder. The fixups run on the document after builder.finish. Entities stay encoded in the
     * raw split, so escaped angle brackets are not read as markup.
     */
    @Override
    public void parse(InputStream file) {
        String html = "";
        try {
            html = IOUtils.toString(file, encoding);
        } catch (IOException e) {
            e.printStackTrace();
        }
        htmlDoc =  Jsoup.parse(html, encoding, Parser.xmlParser());
        parseDocument();

        this.tags = extractTags(html, tags);

        addTagsToBuilder();
        builder.finish();
        builder.getDocument().fixupParagraphs();
        builder.getDocument().fixupTables();
        builder.getDocument().fixupLists();
        builder.getDocument().fixupStyles();
    }

    private void addTagsToBuilder()
    {
        for(int i = 0; i < tags.size(); i++)
        {
            TagNode ht = tags.get(i);
            // The end-tag flag tells the builder whether the node opens or closes its element.
            builder.addTag(ht, ht.isEndTag());
        }
    }

    /**
     * Parses the tag node and attributes from the html doc
     *
     * @param node Current node(tag) been parsed
     * @param parent HtmlTag's parent to keep track of parser position
     */
    public TagNode createTag(Node node, TagNode parent) {
        // Returns null for elements with no allowedAttrs entry and for text directly inside title.
        // Otherwise it returns a node whose parent is the given one.
        TagNode newTag = null;
        // Check if the tag is a tag or just plain text
        if(node instanceof Element) {
            // Cast the tag as an element
            Element tag = (Element) node;
            // Create a new HtmlTag to place in tag array list and set parent
            newTag = new TagNode(tag.tagName(), parent);

            // Check if this tag is allowed, otherwise skip it
            if(!allowedAttrs.containsKey(newTag.getName())) {
                return null;
            }

            // Add attributes from the allowed global attributes set
            for (String attr : allowedAttrs.get("global")) {
                // jsoup returns an empty string for a missing attribute, so absent and empty
                // attributes are both skipped.
                if (!tag.attr(attr).equals("")) {
                    if (attr.equals("style")) {
                        // Each 'name:value' declaration becomes a css attribute, and the whole
                        // string is also kept as a plain 'style' attribute. Example: 'color: red;
                        // font-size:12px' gives color=red and font-size=12px. A declaration with a
                        // second colon, such as one holding a URL, splits into more than two parts
                        // and is dropped.
                        String [] cssAttrs = tag.attr(attr).split(";");
                        for (String css : cssAttrs) {
                            String [] keyVal = css.split(":");
                            if(keyVal.length == 2){
                                newTag.addAttribute(keyVal[0].trim(), keyVal[1].trim(), true);
                            }
                        }
                    }
                    newTag.addAttribute(attr.trim(), tag.attr(attr), false);
                }
            }

            // Add allowed tag specific attributes to the list
            for (String attr : allowedAttrs.get(newTag.getName())) {
                if (!tag.attr(attr).equals("")) {
                    newTag.addAttribute(attr.trim(), tag.attr(attr), false);
                }
            }

            if (newTag.getName().equals("style"))
            {
                // With the xml parser the rules may arrive as text children instead of data, hence
                // the fallback.
                String style = tag.data();

                if(StringUtil.isNullOrEmpty(style)) {
                    for (Node e : tag.childNodes()) {
                        if(e instanceof TextNode) {
                            style += ((TextNode)e).text();
                        }
                    }
                }
                newTag.setText(style);

                // parseCss only fills cssStyles here. The rules reach elements later in
                // applyCssDefaults, so a style element affects tags before it as much as tags
                // after it. The text is then cleared so the rules don't show up as document text.
                parseCss(newTag.getText());
                newTag.setText("");
            }

            // Inherit the parent's css attributes that this tag does not set itself
            if(newTag.getParent() != null){
                TagNode par = newTag.getParent();
                List<HtmlAttribute> parAttrs = par.getAttributes(true);
                for(int i = 0; i < parAttrs.size(); i++){
                    if(!newTag.hasAttribute(parAttrs.get(i).getName())){
                        newTag.addAttribute(parAttrs.get(i).getName(), parAttrs.get(i).getValue(), true);
                    }
                }
            }
            // Get an integer value for header tags
            if(newTag.getName().equals("h1") || newTag.getName().equals("h2") || newTag.getName().equals("h3")
                    || newTag.getName().equals("h4") || newTag.getName().equals("h5") || newTag.getName().equals("h6")){
                // For 'h3', substring(1,2) is '3'.
                newTag.setHeaderLevel(Integer.parseInt(newTag.getName().substring(1,2)));
            }
        } else if(node instanceof TextNode) {
            if (! node.parent().nodeName().equals("title")) {
                newTag = new TagNode("text", parent);
                // Jsoup strips whitespace into one space already so just add the text node we get
                newTag.setText(((TextNode)node).text());
            }
        }
        return newTag;
    }

    /**
     * Parses the css style properties into a mapping
     *
     * @param css Raw css contents
     * @return Map containing all css properties and their values
     */
    public Map<String, Map<String, Object>> parseCss(String css){
        // Collapse css properties into one line
        String oneLine = css.replaceAll("\r\n", "");
        oneLine = oneLine.replace("   ", "");
        // Split into individual selector elements { rules }
        String[] elems = oneLine.split("}");
        Map<String, Map<String, Object>> tagAttrMap = new HashMap<String, Map<String, Object>>();

        // Example: 'h1, p { color: red }' maps both 'h1' and 'p' in cssStyles to one shared map
        // and returns it under 'h1, p'. A later rule for the same selector replaces the earlier
        // map rather than merging with it.
        for(String elem : elems){
            Map<String, Object> attrMap = new HashMap<String, Object>();
            // Split up selector and css rules
            String[] namePropSplit = elem.split("\\{");
            if(namePropSplit.length >= 2) {
                // Split up tag names(s)
                String tagType = namePropSplit[0].trim();
                String[] tags = tagType.split(",");
                // Split up each css rule
                String attrs = namePropSplit[1].trim();
                String[] attrSplit = attrs.split(";");
                // Create a mapping of the tag's css attributes to values
                for (int i = 0; i < attrSplit.length; i++) {
                    String[] nameVal = attrSplit[i].split(":");
                    // skip empty or malformed declarations
                    if (nameVal.length < 2)
                        continue;
                    // Only the text between the first and second colon is kept as the value.
                    attrMap.put(nameVal[0].trim(), nameVal[1].trim());
                }

                for (int i = 0; i < tags.length; i++) {
                    // Selectors are stored as written. applyCssDefaults looks them up by bare tag
                    // name, so class, id and descendant selectors are never applied.
                    cssStyles.put(tags[i].trim(), attrMap);
                }

                String tagsCombined = org.apache.commons.lang.StringUtils.join(tags, ",");
                tagAttrMap.put(tagsCombined, attrMap);
            }
        }
        return tagAttrMap;
    }

    /**
     * Recursively creates tags from html doc
     *
     * @param elem Current html element
     * @param parent Previous parent tag
     * @return the current tag been parsed
     */
    private TagNode walkNodes(Node elem, TagNode parent){
        // Children of a skipped element are still walked but receive a null parent, so they
        // inherit no css from above it.
        TagNode tag = createTag(elem, parent);
        if(tag != null) {
            tags.add(tag);
        }

        for(Node e : elem.childNodes()){
            walkNodes(e, tag);
        }

        // An end node is added only when the serialized element ends with its closing tag, so
        // elements written self-closed get none. Every end node has a null parent.
        if(tag != null && elem.toString().endsWith(String.format("</%s>", tag.getName()))){
            tags.add(new TagNode(tag.getName(), null, true));
        }
        return tag;
    }

    /**
     * Once the html is completely parsed, removes all tags and whitespace only text elements
     * that are empty and serve no use
     */
    private void removeEmptyTags(){
        // Only ' ' is stripped before the emptiness test, so text holding tabs or newlines is
        // kept. Children lists are pruned separately from the flat list.
        for(Iterator<TagNode> it1 = tags.iterator();it1.hasNext();){
            TagNode tag = it1.next();

            if(tag == null){
                it1.remove();
                continue;
            }

            if(tag.getName().equals("text")){
                String text = tag.getText().replace(" ", "");
                if(text.equals("")){
                    it1.remove();
                }
            }

            for(Iterator<TagNode> it = tag.getChildren().iterator();it.hasNext();){
                TagNode c = it.next();

                if(c == null){
                    it.remove();
                    continue;
                }

                if(c.getName().equals("text")){
                    String text = c.getText().replace(" ", "");
                    if(text.equals("")){
                        it.remove();
                    }
                }
            }
        }
    }

    private void applyCssDefaults(){
        for(TagNode tag : tags){
            // Declared values act as defaults: an attribute the tag already has, inline or
            // inherited, is left alone.
            if(cssStyles.get(tag.getName()) != null){
                for(Map.Entry<String, Object> attr : cssStyles.get(tag.getName()).entrySet()){
                    if(!tag.hasAttribute(attr.getKey())){
                        tag.addAttribute(attr.getKey(), attr.getValue().toString(), true);
                    }
                }
            }
        }
    }

    /**
     * Parses the document recursively by going through the jsoup tree,
     * then applies the css styles to the tags.
     */
    public void parseDocument(){
        TagNode parent = null;
        // jsoup includes the Document itself in getAllElements, so the walk starts at the #root
        // node. That is why allowedAttrs has a '#root' entry.
        Element first = this.htmlDoc.getAllElements().first();

        walkNodes(first, parent);

        applyCssDefaults();

    }

    /**
     * A helper function to print out the parse tree
     */
    public void printTree(){
        // Expects parseDocument to have run; an empty list throws IndexOutOfBoundsException.
        TagNode tag = tags.get(0);

        printTag(tag);
    }

    private void printTag(TagNode tag){
        System.out.print(tag.toString());

        for(TagNode c : tag.getChildren()){
            printTag(c);
        }
    }

    @Override
    public net.evsavo.document.Document getDocument() {
        return this.builder.getDocument();
    }

    @Override
    public void dispose() {

    }

    @Override
    public ProcessReport getProcessReport() {
        return report;
    }

    @Override
    public void setProcessReport(ProcessReport proc) {
        this.report = proc;
    }
}
