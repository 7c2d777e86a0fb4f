/*
 * Reads a theme part of an Office package as a stream of XML events and fills a Theme with its
 * fonts, color slots, and fill, line, effect and background-fill styles. Each start tag is pushed
 * on a stack and looked up, by its prefixed name, in the handler map held by the nearest enclosing
 * stack entry that has one. A matching handler's onStart may install a new map on the element's
 * own entry through setChildHandlers, so the static maps below form a tree from a:theme down to
 * the leaf elements. The parser fields colorName and fillMode carry context from a parent handler
 * to its children. startDocument must run before any element, since it picks the current theme,
 * stores the reader and seeds the root entry with the a:theme map.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Document;
import net.evsavo.document.EffectStyle;
import net.evsavo.document.FillStyle;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.OutlineStyle;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.drawing.LineElements;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlHandler;
import net.evsavo.env.xml.XmlParser;
import net.evsavo.format.OfficeXmlParser.AttributeSet;
import net.evsavo.format.pptx.BackgroundFillStyle;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.errorhandling.features.FeatureSupportChecker;

//----- theme_parser ---------------------------------------------------------------------------------------------------

/**
 * This parses the theme.xml file.
 */
class ThemeParser implements XmlHandler {
    /**
     * Handler maps are keyed by qualified names built from OfficeXmlParser's namespace-to-prefix
     * table, so an element outside a mapped namespace keeps its bare local name and cannot match
     * these a: keys. This first map is installed on the root stack entry by startDocument.
     */
    private static Map<String, ElementHandler> rootHandlers = new HashMap<String, ElementHandler>();

    static {
        rootHandlers.put("a:theme", new ThemeHandler());
    }

    /**
     * Installed on the a:theme entry; only a:themeElements is followed, and other children of the
     * theme get no handler.
     */
    private static Map<String, ElementHandler> themeHandlers;

    static {
        themeHandlers = new HashMap<String, ElementHandler>();
        themeHandlers.put("a:themeElements", new ThemeElementsHandler());
    }

    /**
     * Installed by ThemeElementsHandler; each scheme handler in turn installs the map for the
     * level below it.
     */
    private static Map<String, ElementHandler> themeSectionHandlers;

    static {
        themeSectionHandlers = new HashMap<String, ElementHandler>();
        themeSectionHandlers.put("a:fontScheme", new FontSchemeHandler());
        themeSectionHandlers.put("a:clrScheme", new ColorSchemeHandler());
        themeSectionHandlers.put("a:fmtScheme", new FormatSchemeHandler());
    }

    private static Map<String, ElementHandler> fontSchemeHandlers;

    static {
        fontSchemeHandlers = new HashMap<String, ElementHandler>();
        fontSchemeHandlers.put("a:majorFont", new MajorFontHandler());
        fontSchemeHandlers.put("a:minorFont", new MinorFontHandler());
    }

    /**
     * The major and minor font maps share element names but point to different handlers, so the
     * same a:latin tag writes major or minor slots depending on which font element encloses it.
     */
    private static Map<String, ElementHandler> majorFontHandlers;

    static {
        majorFontHandlers = new HashMap<String, ElementHandler>();
        majorFontHandlers.put("a:latin", new MajorLatinHandler());
        majorFontHandlers.put("a:ea", new MajorEastAsiaHandler());
        majorFontHandlers.put("a:cs", new MajorComplexScriptHandler());
        majorFontHandlers.put("a:font", new MajorScriptFontHandler());
    }

    private static Map<String, ElementHandler> minorFontHandlers;

    static {
        minorFontHandlers = new HashMap<String, ElementHandler>();
        minorFontHandlers.put("a:latin", new MinorLatinHandler());
        minorFontHandlers.put("a:ea", new MinorEastAsiaHandler());
        minorFontHandlers.put("a:cs", new MinorComplexScriptHandler());
        minorFontHandlers.put("a:font", new MinorScriptFontHandler());
    }

    /**
     * All twelve slot names share one handler type; the slot is told apart only by the element
     * name, which ColorSlotHandler saves in colorName.
     */
    private static Map<String, ElementHandler> colorSlotHandlers;

    static {
        colorSlotHandlers = new HashMap<String, ElementHandler>();
        colorSlotHandlers.put("a:accent1", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent2", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent3", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent4", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent5", new ColorSlotHandler());
        colorSlotHandlers.put("a:accent6", new ColorSlotHandler());
        colorSlotHandlers.put("a:hlink", new ColorSlotHandler());
        colorSlotHandlers.put("a:folHlink", new ColorSlotHandler());
        colorSlotHandlers.put("a:dk1", new ColorSlotHandler());
        colorSlotHandlers.put("a:dk2", new ColorSlotHandler());
        colorSlotHandlers.put("a:lt1", new ColorSlotHandler());
        colorSlotHandlers.put("a:lt2", new ColorSlotHandler());
    }

    /**
     * Looked up only under a color slot entry, so colorName has been set by the time either of
     * these handlers runs.
     */
    private static Map<String, ElementHandler> colorValueHandlers;

    static {
        colorValueHandlers = new HashMap<String, ElementHandler>();
        colorValueHandlers.put("a:srgbClr", new SrgbColorHandler());
        colorValueHandlers.put("a:sysClr", new SysColorHandler());
    }

    private static Map<String, ElementHandler> formatSectionHandlers;

    static {
        formatSectionHandlers = new HashMap<String, ElementHandler>();
        formatSectionHandlers.put("a:fillStyleLst", new FillStyleListHandler());
        formatSectionHandlers.put("a:lnStyleLst", new LineStyleListHandler());
        formatSectionHandlers.put("a:effectStyleLst", new EffectStyleListHandler());
        formatSectionHandlers.put("a:bgFillStyleLst", new BackgroundFillListHandler());
    }

    /**
     * Installed by both the fill list and the background-fill list; FillHandler tells the two
     * apart through fillMode. Fill elements install no map of their own, so their descendants are
     * looked up here too, and a fill-type tag nested inside a fill also reaches FillHandler.
     */
    private static Map<String, ElementHandler> fillTypeHandlers;

    static {
        fillTypeHandlers = new HashMap<String, ElementHandler>();
        fillTypeHandlers.put("a:noFill", new FillHandler());
        fillTypeHandlers.put("a:solidFill", new FillHandler());
        fillTypeHandlers.put("a:gradFill", new FillHandler());
        fillTypeHandlers.put("a:blipFill", new FillHandler());
        fillTypeHandlers.put("a:pattFill", new FillHandler());
        fillTypeHandlers.put("a:grpFill", new FillHandler());
    }

    /**
     * Only a:ln is handled under a:lnStyleLst; its children get no handler.
     */
    private static Map<String, ElementHandler> lineHandlers;

    static {
        lineHandlers = new HashMap<String, ElementHandler>();
        lineHandlers.put("a:ln", new OutlineHandler());
    }

    private static Map<String, ElementHandler> effectHandlers;

    static {
        effectHandlers = new HashMap<String, ElementHandler>();
        effectHandlers.put("a:effectStyle", new EffectStyleHandler());
    }

    /**
     * Set in startDocument; ThemeHandler and FillHandler use it to capture the raw XML of an
     * element between beginCapture and endCapture.
     */
    private XmlParser reader;
    /**
     * Supplies the name of the part being parsed and loads that part's relationships.
     */
    private OpenXmlPackage packageFile;

    /**
     * Becomes the first entry of themes on the first document and afterwards only supplies
     * defaults for new themes; currentTheme also falls back to it while themes is empty.
     */
    private Theme defaultTheme;
    private ArrayList<Theme> themes = new ArrayList<Theme>();
    /**
     * Appends an empty theme, which then becomes currentTheme.
     */
    public void addTheme() {
        themes.add(new Theme());
    }
    public ArrayList<Theme> getThemes() {
        return themes;
    }
    /**
     * All handlers write into the last theme in the list, so each document fills the theme
     * appended for it in startDocument.
     */
    public Theme currentTheme() {
        if (themes.size() == 0)
            return defaultTheme;
        return themes.get(themes.size() - 1);
    }
    /**
     * Compares against the bare file name stored by ThemeHandler, such as theme1.xml for part
     * ppt/theme/theme1.xml, and returns null when no theme matches.
     */
    public Theme findTheme(String fileName) {
        for (Theme t : themes) {
            if (t.getFileName().equals(fileName))
                return t;
        }
        return null;
    }

    /**
     * One entry per open element plus the root entry added in startDocument, so index 0 holds the
     * empty-named root.
     */
    private List<StackEntry> stack;
    /**
     * Incremented on each start tag and not decremented, so it counts the start tags seen; it is
     * passed with currentPath when an IOException is wrapped.
     */
    private int depth;
    /**
     * Stack size at which skipping began, or -1 when not skipping; while set, start tags at that
     * size or deeper get no handler and end tags call no onEnd.
     */
    private int skipDepth;
    /**
     * Handler of the latest start tag, or null; characters delivers text only to it, and every
     * start or end tag clears it first.
     */
    private ElementHandler currentHandler;
    /**
     * Qualified name handed to onText along with the text.
     */
    private String currentElement;

    /**
     * Slot name such as a:accent1, saved by ColorSlotHandler for the color value handlers beneath
     * it.
     */
    private String colorName;

    /**
     * Which list the fills being read belong to; set by the fill and background-fill list handlers
     * and reset to NONE at their end tags.
     */
    private FillMode fillMode;

    /**
     * Passed with report to FeatureSupportChecker on every start tag.
     */
    private Document document;
    private ProcessReport report;

    /**
     * Parsers used to decode the document data.
     */
    ThemeParser(OpenXmlPackage docxFile, Theme theme, Document document, ProcessReport processReport) {
        packageFile = docxFile;
        defaultTheme = theme;

        // Starts empty; startDocument pushes the root entry.
        stack = new ListWrapper();
        // -1 marks that no unknown element is being skipped.
        skipDepth = -1;
        fillMode = FillMode.NONE;

        this.document = document;
        report = processReport;
    }

    //----- startDocument --------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void startDocument(XmlParser handler)
            throws TinyException {
        // First document: the default theme itself is filled in. Later documents: a new theme is
        // appended and seeded with the default theme's defaults, so earlier themes keep their own
        // values.
        if (themes.size() == 0)
            themes.add(defaultTheme);
        else {
            addTheme();
            currentTheme().setDefaults(defaultTheme.getDefaults());
        }

        reader = handler;
        // Root entry with an empty name; getParentNodes leaves it out, and currentPath shows it as
        // the leading slash.
        stack.add(new StackEntry(""));
        // Must follow the push, since setChildHandlers writes to the top entry.
        setChildHandlers(rootHandlers);
    }

    //----- endDocument ----------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void endDocument()
            throws TinyException {
    }

    //----- startPrefixMapping ---------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void startPrefixMapping(String prefix, String uri)
            throws TinyException {
    }

    //----- endPrefixMapping -----------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void endPrefixMapping(String prefix)
            throws TinyException {
    }

    //----- startElement ---------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void startElement(String namespaceURI, String lName, String qName, XmlAttributes attrs)
            throws TinyException {
        try {
            String name = OfficeXmlParser.qualifiedName(namespaceURI, lName);
            // The element is pushed before any handler runs, so setChildHandlers inside onStart
            // writes to this element's own entry.
            stack.add(new StackEntry(name));
            depth++;
            currentHandler = null;

            // Report the node for feature checking.
            if (FeatureSupportChecker.isNodeSupported(qName, document, report)) {
                // Runs before the skip test, so elements inside a skipped region are still
                // checked; the raw qName from the XML is used rather than the prefix-normalized
                // name.
                FeatureSupportChecker.checkFeatures(qName, attrs.getAttributeMap(), getParentNodes(), document, report);
            }

            // Don't process unknown elements.
            if ((skipDepth != -1) && (stack.size() >= skipDepth))
                return;

            // Start at top of stack looking for element handler.
            for (ListIterator it = stack.listIterator(stack.size() - 1); it.hasPrevious(); ) {
                // The walk starts at the parent entry, not the one just pushed: listIterator(size
                // - 1) followed by previous() yields index size - 2. Entries whose element
                // installed no map are passed over, so an element with no map is transparent to
                // its children.
                StackEntry var = (StackEntry) it.previous();
                if (var.childHandlers == null)
                    continue;

                // Only the nearest entry with a map is consulted; whether or not it matches, the
                // loop ends at a break.
                currentHandler = (ElementHandler) var.childHandlers.get(name);
                if (currentHandler == null) {
                    // Unknown element: only unknown w:, o: and v: elements have their contents skipped.
                    if (name.equals("w:smartTag") || name.equals("w:customXml")) {
                        // smartTag and customXml set no skip, so their children are matched
                        // against the same enclosing map as if the wrapper were absent.
                        return;
                    } else {
                        int colon = name.indexOf(':');
                        if (colon > 0) {
                            String ns = name.substring(0, colon);
                            // Any other prefix stays transparent and returns here; for example an
                            // unknown a:extLst under a:clrScheme gets no handler, and its children
                            // are still looked up in colorSlotHandlers.
                            if (!ns.equals("w") && !ns.equals("o") && !ns.equals("v"))
                                return;
                            // The element's own entry sits at stack.size(), so each descendant,
                            // pushed at that size or deeper, is skipped. Example: w:foo pushed at
                            // size 5 sets skipDepth to 5, its child at size 6 is skipped, and
                            // popping w:foo leaves size 4, which clears the skip.
                            skipDepth = stack.size();
                        }
                    }
                    // Names without a prefix end up here with no handler and no skipping.
                    break;
                } else {
                    // Recorded so characters can tell onText which element the text belongs to.
                    currentElement = name;
                    // A fresh AttributeSet keys attributes by prefixed name; unprefixed attributes
                    // such as name, val or typeface keep their plain names, which is how the
                    // handlers read them.
                    currentHandler.onStart(this, name, new AttributeSet(attrs));
                }
                break;
            }
        } catch (TemplateParseException e) {
            // Handler errors leave through the XmlHandler interface as TinyException.
            throw new TinyException(e);
        }
    }

    //----- endElement -----------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void endElement(String namespaceURI, String lName, String qName)
            throws TinyException {
        try {
            String name;
            name = OfficeXmlParser.qualifiedName(namespaceURI, lName);

            // During a skip no onEnd runs, matching the start tags that got no onStart.
            if (skipDepth == -1) {
                // Find the processor that goes with the start tag.
                for (ListIterator it = stack.listIterator(stack.size() - 1); it.hasPrevious(); ) {
                    // Same walk as in startElement, from the parent entry up to the first map, so
                    // the handler found is the one that received onStart even if it installed a
                    // map on the element's own entry.
                    StackEntry var = (StackEntry) it.previous();
                    if (var.childHandlers == null)
                        continue;
                    ElementHandler ctrl = (ElementHandler) var.childHandlers.get(name);
                    if (ctrl != null)
                        ctrl.onEnd(this, name);
                    // A miss calls nothing but still ends the walk, as in startElement.
                    break;
                }
            }

            // Pop current entry from branch stack.
            stack.remove(stack.size() - 1);
            // The end tag closes the element whose text was being collected, so text after it,
            // such as between siblings, reaches no handler.
            currentHandler = null;
            // Clears the skip once the element that started it has been popped; while skipDepth is
            // -1 this test is never true.
            if (stack.size() < skipDepth)
                skipDepth = -1;
        } catch (TemplateParseException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Get the qualified nodes that are parents of this node.
     * @return List of nodes, first is the outermost parent below the root, last is the immediate parent.
     */
    protected List<String> getParentNodes() {
        // Example: with the stack root, a:theme, a:themeElements, a:clrScheme, the list is
        // a:theme, a:themeElements. The root and the current element are left out, because
        // startElement pushes the current entry before calling this.
        List<String> parentNodes = new ArrayList<String>();
        for (int i = 1; i < stack.size() - 1; i++) {
            StackEntry sv = stack.get(i);
            parentNodes.add(sv.elementName);
        }
        return parentNodes;
    }

    //----- characters -----------------------------------------------------------------------------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public void characters(char[] buf, int offset, int len)
            throws TinyException {
        try {
            // Text arrives only while the latest start tag found a handler and no tag has come
            // since; no handler here overrides onText, so the inherited no-op receives it.
            if (currentHandler != null) {
                currentHandler.onText(this, currentElement, new String(buf, offset, len));
            }
        } catch (TemplateParseException e) {
            throw new TinyException(e);
        }
    }

    //----- setChildHandlers -----------------------------------------------------------------------------------------

    /**
     * Set the handlers for the children of the current element.
     */
    private void setChildHandlers(final Map procs) {
        // Writes to the top entry, which during onStart is the element being started and in
        // startDocument is the root.
        stack.get(stack.size() - 1).childHandlers = procs;
    }

    //----- currentPath ----------------------------------------------------------------------------------------------

    private String currentPath() {
        // Joins every stack name with a trailing slash, so root, a:theme, a:themeElements gives
        // /a:theme/a:themeElements/; used when wrapping IOExceptions.
        StringBuffer path = new StringBuffer();
        for (int ind = 0; ind < stack.size(); ++ind) {
            path.append(stack.get(ind).elementName).append('/');
        }

        return path.substring(0, path.length());
    }

    //----- stack_entry ----------------------------------------------------------------------------------------------

    private static class StackEntry {
        /**
         * Qualified element name, or empty for the root.
         */
        public String elementName;
        /**
         * Handler map for this element's children, or null when its handler installed none;
         * lookups pass over null entries.
         */
        public Map childHandlers;

        StackEntry(final String name) {
            elementName = name;
            childHandlers = null;
        }
    }

    //----- element_handler ------------------------------------------------------------------------------------------

    private abstract static class ElementHandler {
        /**
         * Default no-op callbacks; each subclass overrides only the events it acts on.
         */
        void onStart(ThemeParser parser, String qName, AttributeSet attrs)
                throws TinyException, TemplateParseException {
        }

        void onText(ThemeParser parser, String qName, String text)
                throws TemplateParseException {
        }

        void onEnd(ThemeParser parser, String qName)
                throws TinyException, TemplateParseException {
        }
    }

    //----- root_handler ---------------------------------------------------------------------------------------------

    private static class ThemeHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs)
                throws TemplateParseException {
            try {
                // The name attribute is optional; when it is absent the theme keeps its current
                // name.
                String themeName = attrs == null ? null : attrs.getAttribute("name");
                if (themeName != null)
                    parser.currentTheme().setName(themeName);
                // Capture starts at the theme root and ends in onEnd, so the whole theme element
                // is stored as the theme's XML.
                parser.reader.beginCapture();
                String filenameOn = parser.packageFile.getCurrentFilename();
                // Example: part ppt/theme/theme1.xml gives relationships at
                // ppt/theme/_rels/theme1.xml.rels and the stored file name theme1.xml.
                String relsFilename = OfficeXmlParser.relsPathFor(filenameOn);
                parser.currentTheme().setRelationships(parser.packageFile.loadRelationships(relsFilename));
                filenameOn = OfficeXmlParser.fileNameOf(filenameOn);
                parser.currentTheme().setFileName(filenameOn);
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.currentPath(), parser.depth);
            }

            // Reached only if no IOException was thrown, since the catch rethrows.
            parser.setChildHandlers(themeHandlers);
        }

        @Override
        void onEnd(ThemeParser parser, String qName)
                throws TinyException, TemplateParseException {
            try {
                String xml = parser.reader.endCapture();
                // Stored after every child handler has run, because a:theme is the outermost
                // handled element.
                parser.currentTheme().setXml(xml);
            } catch (IOException ioe) {
                throw new TemplateParseException(ioe, 2, parser.currentPath(), parser.depth);
            }
        }
    }

    //====================================================================================================================
    // Theme Handlers
    //====================================================================================================================

    /**
     * Handles the theme elements.
     * <pre>
     * {@code <a:themeElements>}
     * </pre>
     */
    private static class ThemeElementsHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            parser.setChildHandlers(themeSectionHandlers);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:fontScheme>}
     * </pre>
     */
    private static class FontSchemeHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            parser.setChildHandlers(fontSchemeHandlers);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:majorFont>}
     * </pre>
     */
    private static class MajorFontHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            parser.setChildHandlers(majorFontHandlers);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:latin typeface="Cambria"/>}
     * </pre>
     */
    private static class MajorLatinHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            // A missing or empty typeface leaves the slots unchanged; a:latin fills slots 0 and 1
            // together, while a:cs fills 2 and a:ea fills 3.
            String fontname = attrs.getAttribute("typeface");
            if (fontname != null && fontname.length() > 0) {
                parser.currentTheme().setMajorFont(0, fontname);
                parser.currentTheme().setMajorFont(1, fontname);
            }
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:ea typeface="Cambria"/>}
     * </pre>
     */
    private static class MajorEastAsiaHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String fontname = attrs.getAttribute("typeface");
            if (fontname != null && fontname.length() > 0)
                parser.currentTheme().setMajorFont(3, fontname);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:cs typeface="Cambria"/>}
     * </pre>
     */
    private static class MajorComplexScriptHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String fontname = attrs.getAttribute("typeface");
            if (fontname != null && fontname.length() > 0)
                parser.currentTheme().setMajorFont(2, fontname);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:font script="Jpan" typeface="PMingLiU"/>}
     * </pre>
     */
    private static class MajorScriptFontHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String script = attrs.getAttribute("script");
            String fontname = attrs.getAttribute("typeface");
            // script and typeface are passed as read, so either may be null if its attribute is
            // missing.
            parser.currentTheme().setMajorScriptFont(script, fontname);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:minorFont>}
     * </pre>
     */
    private static class MinorFontHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            parser.setChildHandlers(minorFontHandlers);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:latin typeface="Cambria"/>}
     * </pre>
     */
    private static class MinorLatinHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String fontname = attrs.getAttribute("typeface");
            if (fontname != null && fontname.length() > 0) {
                // Same slot layout as MajorLatinHandler, written to the minor fonts.
                parser.currentTheme().setMinorFont(0, fontname);
                parser.currentTheme().setMinorFont(1, fontname);
            }
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:ea typeface="Cambria"/>}
     * </pre>
     */
    private static class MinorEastAsiaHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String fontname = attrs.getAttribute("typeface");
            if (fontname != null && fontname.length() > 0)
                parser.currentTheme().setMinorFont(3, fontname);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:cs typeface="Cambria"/>}
     * </pre>
     */
    private static class MinorComplexScriptHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String fontname = attrs.getAttribute("typeface");
            if (fontname != null && fontname.length() > 0)
                parser.currentTheme().setMinorFont(2, fontname);
        }
    }

    /**
     * Handles the theme font declarations.
     * <pre>
     * {@code <a:font script="Jpan" typeface="PMingLiU"/>}
     * </pre>
     */
    private static class MinorScriptFontHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String script = attrs.getAttribute("script");
            String fontname = attrs.getAttribute("typeface");
            parser.currentTheme().setMinorScriptFont(script, fontname);
        }
    }

    //====================================================================================================================
    // Color Scheme Handlers
    //====================================================================================================================

    /**
     * Handles the theme color scheme.
     * <pre>
     * {@code <a:clrScheme>}
     * </pre>
     */
    private static class ColorSchemeHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            parser.setChildHandlers(colorSlotHandlers);
        }
    }

    /**
     * Handles the theme color scheme.
     * <pre>
     * {@code <a:accent1><a:srgbClr val="4F81BD"/></a:accent1>}
     * </pre>
     */
    private static class ColorSlotHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            // Saved for SrgbColorHandler or SysColorHandler, which run for the child element and
            // read it to know which slot to set.
            parser.colorName = qName;
            parser.setChildHandlers(colorValueHandlers);
        }
    }

    /**
     * Handles the theme color scheme.
     * <pre>
     * {@code <a:srgbClr val="4F81BD"/>}
     * </pre>
     */
    private static class SrgbColorHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String colorStr = attrs.getAttribute("val");
            // The hex value gets a 0x prefix before RgbColor parses it. Example: val 4F81BD under
            // a:accent1 sets slot a:accent1 to RgbColor("0x4F81BD"). A missing val passes the text
            // 0xnull.
            RgbColor color = new RgbColor("0x" + colorStr);
            parser.currentTheme().setColor(parser.colorName, color);
        }
    }

    /**
     * Handles the theme color scheme.
     * <pre>
     * {@code <a:sysClr lastClr="000000" val="windowText"/>}
     * </pre>
     */
    private static class SysColorHandler extends ElementHandler {

        @Override
        public void onStart(ThemeParser parser, String qName, AttributeSet attrs) {
            String colorStr = attrs.getAttribute("lastClr");
            // lastClr is optional; without it the slot is stored with a null color and only the
            // system color name from val.
            RgbColor color = colorStr == null ? null : new RgbColor("0x" + colorStr);
            String name = attrs.getAttribute("val");
            parser.currentTheme().setSystemColor(parser.colorName, name, color);
        }
    }

    //====================================================================================================================
    // Format Scheme Handlers
    //====================================================================================================================

    /**
     * Handles the theme format scheme.
     * <pre>
     * {@code <a:fmtScheme>}
     * </pre>
     */
    private static class FormatSchemeHandler extends ElementHandler {

        @Override
        void onStart(ThemeParser parser, String qName, AttributeSet attrs) throws TinyException, TemplateParseException {
            parser.setChildHandlers(formatSectionHandlers);
        }
    }

    /**
     * Handles the theme format scheme.
     * <pre>
     * {@code <a:fillStyleLst>}
     * </pre>
     */
    private static class FillStyleListHandler extends ElementHandler {

        @Override
        void onStart(ThemeParser parser, String qName, AttributeSet attrs) throws TinyException, TemplateParseException {
            // fillMode tells FillHandler which list each fill joins; onEnd resets it, so a fill
            // found outside either list reaches the trap in FillHandler.
            parser.fillMode = FillMode.FILL;
            parser.setChildHandlers(fillTypeHandlers);
        }

        @Override
        void onEnd(ThemeParser parser, String qName) throws TinyException, TemplateParseException {
            // Resetting on the list's end tag keeps fillMode from carrying over to later siblings
            // such as a:lnStyleLst.
            parser.fillMode = FillMode.NONE;
        }
    }

    /**
     * Handles the theme format scheme.
     * <pre>
     * {@code <a:bgFillStyleLst>}
     * </pre>
     */
    private static class BackgroundFillListHandler extends ElementHandler {

        @Override
        void onStart(ThemeParser parser, String qName, AttributeSet attrs) throws TinyException, TemplateParseException {
            // Same map as the fill list; only the mode differs, which sends the styles to the
            // background list.
            parser.fillMode = FillMode.BACKGROUND_FILL;
            parser.setChildHandlers(fillTypeHandlers);
        }

        @Override
        void onEnd(ThemeParser parser, String qName) throws TinyException, TemplateParseException {
            parser.fillMode = FillMode.NONE;
        }
    }

    /**
     * Handles the theme format scheme.
     * <pre>
     * {@code <a:noFill/>|<a:solidFill...>}
     * </pre>
     */
    private static class FillHandler extends ElementHandler {

        @Override
        void onStart(ThemeParser parser, String qName, AttributeSet attrs) throws TinyException, TemplateParseException {
            // A new, empty style is added for each fill element; no attributes of the fill are
            // read here.
            switch (parser.fillMode) {
                case FILL:
                    parser.currentTheme().addFillStyle(new FillStyle());
                    break;
                case BACKGROUND_FILL:
                    parser.currentTheme().addBackgroundFillStyle(new BackgroundFillStyle());
                    break;
                default:
                    Checks.trap();
                    break;
            }

            // Every fill captures its XML, but onEnd keeps it only for background blip fills.
            try {
                // Capture the XML of this fill.
                parser.reader.beginCapture();
            } catch (IOException e) {
                throw new TemplateParseException(e, 2, parser.currentPath(), parser.depth);
            }
        }

        @Override
        void onEnd(ThemeParser parser, String qName) throws TinyException, TemplateParseException {
            try {
                String xml = parser.reader.endCapture();
                // Keeps the parsed XML only for an a:blipFill directly under a:bgFillStyleLst: the
                // entry at size - 2 is the fill's parent, since the fill's own entry is on top.
                // Deeper fill tags also reach this handler through the list's map, and this test
                // leaves them out.
                if ((parser.fillMode == FillMode.BACKGROUND_FILL) && qName.equals("a:blipFill") && (parser.stack.get(parser.stack.size() - 2).elementName.equals("a:bgFillStyleLst"))) {
                    // Background image fills keep their parsed XML.
                    parser.currentTheme().getLastBackgroundFillStyle().blipElement = XmlDocument.parse(xml).getRoot();
                }
            } catch (IOException e) {
                throw new TemplateParseException(e, 2, parser.currentPath(), parser.depth);
            }
        }
    }

    /**
     * Handles the theme format scheme.
     * <pre>
     * {@code <a:lnStyleLst>}
     * </pre>
     */
    private static class LineStyleListHandler extends ElementHandler {

        @Override
        void onStart(ThemeParser parser, String qName, AttributeSet attrs) throws TinyException, TemplateParseException {
            parser.setChildHandlers(lineHandlers);
        }
    }

    /**
     * Handles the theme format scheme.
     * <pre>
     * {@code <a:ln>}
     * </pre>
     */
    private static class OutlineHandler extends ElementHandler {

        @Override
        void onStart(ThemeParser parser, String qName, AttributeSet attrs) throws TinyException, TemplateParseException {
            // w and cap are optional and become null when absent. w must parse as an int and cap
            // must match a LineElements.Cap constant name exactly; otherwise NumberFormatException
            // or IllegalArgumentException propagates out of startElement, which catches only
            // TemplateParseException.
            OutlineStyle outline = new OutlineStyle(attrs.hasAttribute("w") ? Integer.valueOf(attrs.getAttribute("w")) : null,
                    attrs.hasAttribute("cap") ? LineElements.Cap.valueOf(attrs.getAttribute("cap")) : null);
            parser.currentTheme().addOutlineStyle(outline);
        }
    }

    /**
     * Handles the theme format scheme.
     * <pre>
     * {@code <a:effectStyleLst>}
     * </pre>
     */
    private static class EffectStyleListHandler extends ElementHandler {

        @Override
        void onStart(ThemeParser parser, String qName, AttributeSet attrs) throws TinyException, TemplateParseException {
            parser.setChildHandlers(effectHandlers);
        }
    }

    /**
     * Handles the theme format scheme.
     * <pre>
     * {@code <a:effectStyle>}
     * </pre>
     */
    private static class EffectStyleHandler extends ElementHandler {

        @Override
        void onStart(ThemeParser parser, String qName, AttributeSet attrs) throws TinyException, TemplateParseException {
            // A bare EffectStyle is added per effect style; its children find no handler in
            // effectHandlers.
            parser.currentTheme().addEffectStyle(new EffectStyle());
        }
    }

    //----- fill_mode ------------------------------------------------------------------------------------------------

    private enum FillMode {
        /**
         * NONE outside any fill list; FILL and BACKGROUND_FILL select which list FillHandler adds
         * its style to.
         */
        NONE,
        FILL,
        BACKGROUND_FILL;

        /**
         * Return a clone of all possible enum values. Prevents accidentally changing any enum value.
         *
         * @return A clone of all possible enum values.
         */
        public static FillMode[] getValues() {
            // The clone gives each caller its own array.
            return (FillMode[]) values().clone();
        }

        /**
         * Searches for enum with specific name. Fields equal only with same names (case sensitive).
         *
         * @param name name to search for.
         * @return Instance of enum with given name.
         */
        public static FillMode fromName(String name) {
            // Enum.valueOf needs the exact constant name, such as FILL, and throws
            // IllegalArgumentException for any other text.
            return Enum.valueOf(FillMode.class, name);
        }
    }
}
