/*
 * Reads a DrawingML theme part through SAX-style callbacks and stores what it finds in the Theme
 * given to the constructor: the theme name, the captured raw XML, major and minor font names,
 * scheme colors, and one entry per fill, background fill, line and effect style. Each started
 * element pushes an ElementFrame, and its handler is found in the table of the nearest enclosing
 * frame that holds one. A handler that expects children installs the next table on its own frame.
 * The handler tables are static and their handlers have no fields, so all parse state (stack, skip
 * depth, fill mode, current color name) lives on the parser instance.
 */
package net.evsavo.format;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.EffectStyle;
import net.evsavo.document.FillStyle;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.OutlineStyle;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.drawing.LineElements;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlContentHandler;
import net.evsavo.env.xml.XmlReader;
import net.evsavo.format.wordml.WordMLException;

/**
 * Parses theme documents.
 */
class ThemeParser implements XmlContentHandler {
    /**
     * Each table maps a qualified element name to its handler and applies to the children of the
     * element whose frame holds it, and to deeper elements reached through frames without a table.
     * rootHandlers accepts only a:theme at the top.
     */
    private static Map<String, ElementHandler> rootHandlers = new HashMap<String, ElementHandler>();
    private static Map<String, ElementHandler> themeElementsHandlers;
    private static Map<String, ElementHandler> themeChildHandlers;
    private static Map<String, ElementHandler> fontSchemeHandlers;
    private static Map<String, ElementHandler> majorFontHandlers;
    private static Map<String, ElementHandler> minorFontHandlers;
    private static Map<String, ElementHandler> colorHandlers;
    private static Map<String, ElementHandler> colorValueHandlers;
    private static Map<String, ElementHandler> formatSchemeHandlers;
    private static Map<String, ElementHandler> fillHandlers;
    private static Map<String, ElementHandler> lineHandlers;
    private static Map<String, ElementHandler> effectHandlers;

    static {
        // Built once when the class initializes and shared by all instances. The chain runs from
        // a:theme to a:themeElements, then to a:fontScheme, a:clrScheme and a:fmtScheme, each
        // installing the next table when it starts.
        rootHandlers.put("a:theme", new ThemeHandler());

        themeElementsHandlers = new HashMap<String, ElementHandler>();
        themeElementsHandlers.put("a:themeElements", new ThemeElementsHandler());

        themeChildHandlers = new HashMap<String, ElementHandler>();
        themeChildHandlers.put("a:fontScheme", new FontSchemeHandler());
        themeChildHandlers.put("a:clrScheme", new ColorSchemeHandler());
        themeChildHandlers.put("a:fmtScheme", new FormatSchemeHandler());

        fontSchemeHandlers = new HashMap<String, ElementHandler>();
        fontSchemeHandlers.put("a:majorFont", new MajorFontHandler());
        fontSchemeHandlers.put("a:minorFont", new MinorFontHandler());

        majorFontHandlers = new HashMap<String, ElementHandler>();
        majorFontHandlers.put("a:latin", new LatinFontHandler());
        majorFontHandlers.put("a:ea", new EastAsiaFontHandler());
        majorFontHandlers.put("a:cs", new ComplexScriptFontHandler());
        majorFontHandlers.put("a:font", new SupplementalFontHandler());

        minorFontHandlers = new HashMap<String, ElementHandler>();
        minorFontHandlers.put("a:latin", new MinorLatinFontHandler());
        minorFontHandlers.put("a:ea", new MinorEastAsiaFontHandler());
        minorFontHandlers.put("a:cs", new MinorComplexScriptFontHandler());
        minorFontHandlers.put("a:font", new MinorSupplementalFontHandler());

        colorHandlers = new HashMap<String, ElementHandler>();
        // Every color slot gets its own ColorHandler, which records the slot name so the value
        // element below it knows which color it sets.
        colorHandlers.put("a:accent1", new ColorHandler());
        colorHandlers.put("a:accent2", new ColorHandler());
        colorHandlers.put("a:accent3", new ColorHandler());
        colorHandlers.put("a:accent4", new ColorHandler());
        colorHandlers.put("a:accent5", new ColorHandler());
        colorHandlers.put("a:accent6", new ColorHandler());
        colorHandlers.put("a:hlink", new ColorHandler());
        colorHandlers.put("a:folHlink", new ColorHandler());
        colorHandlers.put("a:dk1", new ColorHandler());
        colorHandlers.put("a:dk2", new ColorHandler());
        colorHandlers.put("a:lt1", new ColorHandler());
        colorHandlers.put("a:lt2", new ColorHandler());

        colorValueHandlers = new HashMap<String, ElementHandler>();
        colorValueHandlers.put("a:srgbClr", new RgbColorHandler());
        colorValueHandlers.put("a:sysClr", new SysColorHandler());

        formatSchemeHandlers = new HashMap<String, ElementHandler>();
        formatSchemeHandlers.put("a:fillStyleLst", new FillStyleListHandler());
        formatSchemeHandlers.put("a:lnStyleLst", new LineStyleListHandler());
        formatSchemeHandlers.put("a:effectStyleLst", new EffectStyleListHandler());
        formatSchemeHandlers.put("a:bgFillStyleLst", new BackgroundFillListHandler());

        fillHandlers = new HashMap<String, ElementHandler>();
        // All six fill kinds share FillHandler, which installs no table. Children of a fill are
        // therefore looked up again in this same table.
        fillHandlers.put("a:noFill", new FillHandler());
        fillHandlers.put("a:solidFill", new FillHandler());
        fillHandlers.put("a:gradFill", new FillHandler());
        fillHandlers.put("a:blipFill", new FillHandler());
        fillHandlers.put("a:pattFill", new FillHandler());
        fillHandlers.put("a:grpFill", new FillHandler());

        lineHandlers = new HashMap<String, ElementHandler>();
        lineHandlers.put("a:ln", new OutlineHandler());

        effectHandlers = new HashMap<String, ElementHandler>();
        effectHandlers.put("a:effectStyle", new EffectStyleHandler());
    }

    /**
     * Kept from startDocument so ThemeHandler can start and stop raw XML capture on the reader
     * that drives this parse.
     */
    private XmlReader xmlReader;
    /**
     * Supplies the path of the theme part and the relationships entry read for it.
     */
    private ZipArchive packageFile;
    private Theme theme;
    private List<ElementFrame> elementStack;
    /**
     * Incremented on every startElement and reported as the position in WordMLException.
     */
    private int depth;
    /**
     * -1 means nothing is being skipped; otherwise it is the stack size at which a skipped
     * element's frame sits, and any start that leaves the stack at or above it is ignored.
     */
    private int skipDepth;
    /**
     * Handler of the most recently started element, or null after any end event or any start
     * without a handler; characters are sent only to it.
     */
    private ElementHandler currentHandler;
    private String currentName;
    /**
     * Set by ColorHandler and read by the two color value handlers, so a color value is stored
     * under the slot that encloses it.
     */
    private String currentColorName;
    /**
     * Chooses the list FillHandler appends to; anything other than FILL or BACKGROUND_FILL adds
     * nothing.
     */
    private FillMode fillMode;

    /**
     * Only stores the targets; no frame exists until startDocument pushes the root.
     */
    ThemeParser(ZipArchive docxFile, Theme theme) {
        packageFile = docxFile;
        this.theme = theme;

        elementStack = new ListWrapper();
        skipDepth = -1;
        fillMode = FillMode.NONE;
    }

    /**
     * Parse has started.
     */
    @Override
    public void startDocument(XmlReader handler) throws TinyException {
        xmlReader = handler;
        // The root frame's empty name makes every currentPath begin with a slash, and this frame
        // holds the only table that can match a:theme.
        elementStack.add(new ElementFrame(""));
        setChildHandlers(rootHandlers);
    }

    /**
     * Parse has finished.
     */
    @Override
    public void endDocument() throws TinyException {
    }

    /**
     * Definition of namespace with prefix. Ignored for our purposes.
     */
    @Override
    public void startPrefixMapping(String prefix, String uri) throws TinyException {
    }

    /**
     * End definition of namespace with prefix. Ignored for our purposes.
     */
    @Override
    public void endPrefixMapping(String prefix) throws TinyException {
    }

    /**
     * Start element.
     * @param namespaceURI uri of namespace
     * @param lName short version of element name
     * @param qName prefixed element name
     * @param attrs attributes
     */
    @Override
    public void startElement(String namespaceURI, String lName, String qName, XmlAttributes attrs) throws TinyException {
        try {
            // Names are rebuilt from URI and local name, so a theme written with any prefix for
            // the DrawingML namespace still matches the a: keys, and an element from an unknown
            // namespace keeps its bare local name.
            String name = BaseParser.qualifyName(namespaceURI, lName);
            elementStack.add(new ElementFrame(name));
            depth++;
            // Cleared first so text inside an element without a handler is not sent to the
            // previous element's handler.
            currentHandler = null;

            // While a subtree is skipped, each descendant is still pushed so that endElement pops
            // stay balanced, but none is dispatched.
            if ((skipDepth != -1) && (elementStack.size() >= skipDepth))
                return;

            // The iterator starts just below the frame pushed above, so the search begins at the
            // parent and stops at the first frame with a table, even if that table lacks the name.
            // Example: an unknown a:extLst inside a:clrScheme has no table, so its children are
            // still looked up in colorHandlers.
            for (ListIterator it = elementStack.listIterator(elementStack.size() - 1); it.hasPrevious(); ) {
                ElementFrame frame = (ElementFrame) it.previous();
                if (frame.childHandlers != null) {
                    currentHandler = (ElementHandler) frame.childHandlers.get(name);
                    break;
                }
            }

            if (currentHandler == null) {
                // These wrappers are not skipped, so their children are still matched against the
                // enclosing table.
                if (name.equals("w:smartTag") || name.equals("w:customXml"))           // ignore SmartTags.
                    return;

                int colon = name.indexOf(':');
                // colon > 0 requires a real prefix; names from unknown namespaces carry none and
                // so never start a skip.
                if (colon > 0) {
                    String ns = name.substring(0, colon);
                    if (ns.equals("w") || ns.equals("o") || ns.equals("v")) {    // skip the contents of unknown w/o/v elements.
                        // Records the stack size including this element. Example: skipped at size
                        // 4, its children at size 5 are ignored, and popping the element itself
                        // leaves 3, which is below 4 and ends the skip.
                        skipDepth = elementStack.size();
                        return;
                    }
                }
                // Other unmatched elements are transparent: nothing is recorded, but their
                // children are looked up as if they sat directly under the nearest frame with a
                // table.
                return;
            }

            // Remembered so characters can pass the same name back to this handler.
            currentName = name;
            // The new AttributeMap re-keys attributes by canonical prefix. Unprefixed attributes
            // such as typeface or val keep their plain names because no table entry matches them.
            currentHandler.startElement(this, name, new BaseParser.AttributeMap(attrs));
        }
        catch (WordMLException e) {
            // WordMLException travels as the cause of a TinyException because this callback may
            // only throw TinyException.
            throw new TinyException(e);
        }
    }

    /**
     * End element.
     * @param namespaceURI uri of namespace
     * @param lName short version of element name
     * @param qName prefixed element name
     */
    @Override
    public void endElement(String namespaceURI, String lName, String qName) throws TinyException {
        try {
            String name = BaseParser.qualifyName(namespaceURI, lName);
            // During a skip no end handler runs, matching startElement, which dispatched nothing
            // for those elements either.
            if ((skipDepth == -1)) {
                // Uses the same parent-ward search as startElement, with the ending element's own
                // frame still on top and excluded. A frame's table is set only when its own
                // element starts, so this finds the table that matched at start.
                for (ListIterator it = elementStack.listIterator(elementStack.size() - 1); it.hasPrevious(); ) {
                    ElementFrame frame = (ElementFrame) it.previous();
                    if (frame.childHandlers != null) {
                        ElementHandler ctrl = (ElementHandler) frame.childHandlers.get(name);
                        if (ctrl != null)
                            ctrl.endElement(this, name);
                        // Stops at the first table even when it has no handler for this name.
                        break;
                    }
                }
            }

            // Popped only after dispatch, so a handler reporting an error still sees its own
            // element in currentPath.
            elementStack.remove(elementStack.size() - 1);
            currentHandler = null;
            // When skipDepth is -1 this test can never pass; otherwise it ends the skip once the
            // skipped element itself is popped.
            if (elementStack.size() < skipDepth)
                skipDepth = -1;
        }
        catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Process characters (ie, text in element).
     * @param buf all the characters.
     * @param offset start offset within buf. Skip everything before this.
     * @param len length of characters to process.
     */
    @Override
    public void characters(char[] buf, int offset, int len) throws TinyException {
        try {
            // Text reaches a handler only between its element's start and the next start or end
            // event, so text following a nested child's end tag is dropped.
            if (currentHandler != null)
                currentHandler.characters(this, currentName, new String(buf, offset, len));
        }
        catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Always attaches the table to the top frame, so a handler must call this from its
     * startElement, while its own frame is on top.
     */
    private void setChildHandlers(Map procs) {
        elementStack.get(elementStack.size() - 1).childHandlers = procs;
    }

    /**
     * Joins frame names with slashes from the root, e.g. /a:theme/a:themeElements/ with the
     * trailing slash kept; it serves as the location in WordMLException.
     */
    private String currentPath() {
        StringBuffer path = new StringBuffer();
        for (int ind = 0; ind < elementStack.size(); ind++) {
            path.append(elementStack.get(ind).name).append('/');
        }
        return path.substring(0, path.length());
    }

    /**
     * Set by the two fill list handlers when they start and reset to NONE when they end.
     */
    private enum FillMode {
        NONE,
        FILL,
        BACKGROUND_FILL;
    }

    /**
     * Default callbacks do nothing. Subclasses override only what they need and act through the
     * parser argument, since one static instance serves every parse.
     */
    private abstract static class ElementHandler {
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
        }

        void characters(ThemeParser parser, String qName, String text) throws WordMLException {
        }

        void endElement(ThemeParser parser, String qName) throws TinyException, WordMLException {
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ElementHandlers
    //////
    /////

    private static class ThemeHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws WordMLException {
            try {
                String themeName = attrs == null ? null : attrs.getAttribute("name");
                if (themeName != null)
                    parser.theme.setThemeName(themeName);
                // Capture starts here and ends in endElement of the same a:theme, whose captured
                // text then becomes the theme contents.
                parser.xmlReader.startCapture();
                String filenameOn = parser.packageFile.getPath();
                // Example: a path word\theme\theme1.xml gives word/theme/_rels/theme1.xml.rels;
                // the path must contain a backslash or relsPathOf throws.
                String relsFilename = BaseParser.relsPathOf(filenameOn);
                // Contents hold the relationships text only until endElement stores the captured
                // XML over it.
                parser.theme.setContents(parser.packageFile.readEntry(relsFilename));
                // Keeps only the last backslash-separated segment, e.g. theme1.xml.
                filenameOn = BaseParser.fileNameOf(filenameOn);
                parser.theme.setFileName(filenameOn);
            }
            catch (IOException ioe) {
                // An I/O failure is rethrown with the current element path and depth as its
                // location.
                throw new WordMLException(ioe, 2, parser.currentPath(), parser.depth);
            }
            // Children of a:theme are matched only against themeElementsHandlers.
            parser.setChildHandlers(themeElementsHandlers);
        }

        @Override
        void endElement(ThemeParser parser, String qName) throws TinyException, WordMLException {
            try {
                // Ends the capture begun in startElement; the returned XML replaces the
                // relationships text stored there.
                String xml = parser.xmlReader.stopCapture();
                parser.theme.setContents(xml);
            }
            catch (IOException ioe) {
                throw new WordMLException(ioe, 2, parser.currentPath(), parser.depth);
            }
        }
    }

    /**
     * This and the other container handlers below store nothing; they only install the table their
     * children are matched against.
     */
    private static class ThemeElementsHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setChildHandlers(themeChildHandlers);
        }
    }

    private static class FontSchemeHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setChildHandlers(fontSchemeHandlers);
        }
    }

    private static class MajorFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setChildHandlers(majorFontHandlers);
        }
    }

    /**
     * The Latin typeface fills two major-font slots, 0 and 1; an empty or missing typeface leaves
     * earlier values in place.
     */
    private static class LatinFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String fontname = attrs.getAttribute("typeface");
            if ((fontname != null) && (fontname.length() > 0)) {
                parser.theme.setMajorFont(0, fontname);
                parser.theme.setMajorFont(1, fontname);
            }
        }
    }

    /**
     * East Asian typeface goes to slot 3, while the complex-script handler below uses slot 2.
     */
    private static class EastAsiaFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String fontname = attrs.getAttribute("typeface");
            if ((fontname != null) && (fontname.length() > 0))
                parser.theme.setMajorFont(3, fontname);
        }
    }

    private static class ComplexScriptFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String fontname = attrs.getAttribute("typeface");
            if ((fontname != null) && (fontname.length() > 0))
                parser.theme.setMajorFont(2, fontname);
        }
    }

    /**
     * Passes script and typeface as read, without the emptiness check the other font handlers
     * make, so either may be null.
     */
    private static class SupplementalFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String script = attrs.getAttribute("script");
            String fontname = attrs.getAttribute("typeface");
            parser.theme.setMajorScriptFont(script, fontname);
        }
    }

    private static class MinorFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setChildHandlers(minorFontHandlers);
        }
    }

    /**
     * Mirrors the major handlers: Latin fills minor slots 0 and 1, complex script slot 2 and East
     * Asian slot 3, each only when the typeface is non-empty.
     */
    private static class MinorLatinFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String fontname = attrs.getAttribute("typeface");
            if ((fontname != null) && (fontname.length() > 0)) {
                parser.theme.setMinorFont(0, fontname);
                parser.theme.setMinorFont(1, fontname);
            }
        }
    }

    private static class MinorEastAsiaFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String fontname = attrs.getAttribute("typeface");
            if ((fontname != null) && (fontname.length() > 0))
                parser.theme.setMinorFont(3, fontname);
        }
    }

    private static class MinorComplexScriptFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String fontname = attrs.getAttribute("typeface");
            if ((fontname != null) && (fontname.length() > 0))
                parser.theme.setMinorFont(2, fontname);
        }
    }

    private static class MinorSupplementalFontHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String script = attrs.getAttribute("script");
            String fontname = attrs.getAttribute("typeface");
            parser.theme.setMinorScriptFont(script, fontname);
        }
    }

    private static class ColorSchemeHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            parser.setChildHandlers(colorHandlers);
        }
    }

    private static class ColorHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            // qName is the canonical slot name such as a:dk1, used as the key for setColor and
            // setSystemColor.
            parser.currentColorName = qName;
            // Installed on the slot's own frame, so only a:srgbClr or a:sysClr inside this slot
            // are handled.
            parser.setChildHandlers(colorValueHandlers);
        }
    }

    private static class RgbColorHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String colorStr = attrs.getAttribute("val");
            // Example: val 4F81BD becomes the string 0x4F81BD passed to RgbColor.
            RgbColor color = new RgbColor("0x" + colorStr);
            parser.theme.setColor(parser.currentColorName, color);
        }
    }

    private static class SysColorHandler extends ElementHandler {
        @Override
        public void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) {
            String colorStr = attrs.getAttribute("lastClr");
            // lastClr is optional; without it the system color is stored with a null RGB value and
            // only the name from val.
            RgbColor color = colorStr == null ? null : new RgbColor("0x" + colorStr);
            String name = attrs.getAttribute("val");
            parser.theme.setSystemColor(parser.currentColorName, name, color);
        }
    }

    private static class FormatSchemeHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
            parser.setChildHandlers(formatSchemeHandlers);
        }
    }

    private static class FillStyleListHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
            // Must be set before the fill children start, because FillHandler reads it as each one
            // starts.
            parser.fillMode = FillMode.FILL;
            parser.setChildHandlers(fillHandlers);
        }

        @Override
        void endElement(ThemeParser parser, String qName) throws TinyException, WordMLException {
            // Back to NONE so a fill element met outside either list adds nothing and is only
            // logged.
            parser.fillMode = FillMode.NONE;
        }
    }

    private static class BackgroundFillListHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
            parser.fillMode = FillMode.BACKGROUND_FILL;
            parser.setChildHandlers(fillHandlers);
        }

        @Override
        void endElement(ThemeParser parser, String qName) throws TinyException, WordMLException {
            parser.fillMode = FillMode.NONE;
        }
    }

    private static class FillHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
            // Each recognized fill child adds one empty FillStyle, and the fill's own details are
            // not read. Example: a fillStyleLst holding solidFill, gradFill and gradFill adds
            // three FillStyles.
            switch (parser.fillMode) {
                case FILL:
                    parser.theme.addFillStyle(new FillStyle());
                    break;
                case BACKGROUND_FILL:
                    parser.theme.addBgFillStyle(new FillStyle());
                    break;
                default:
                    Diagnostics.logWarning();
                    break;
            }
        }
    }

    private static class LineStyleListHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
            parser.setChildHandlers(lineHandlers);
        }
    }

    private static class OutlineHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
            // w is parsed with Integer.valueOf, and cap with the Cap enum's valueOf, which needs
            // the exact constant name. A non-numeric width or unmatched cap throws an unchecked
            // exception that passes the WordMLException catch; a missing attribute gives null.
            OutlineStyle outline = new OutlineStyle(
                    attrs.hasAttribute("w") ? Integer.valueOf(attrs.getAttribute("w")) : null,
                    attrs.hasAttribute("cap") ? LineElements.Cap.valueOf(attrs.getAttribute("cap")) : null);
            parser.theme.addOutlineStyle(outline);
        }
    }

    private static class EffectStyleListHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
            parser.setChildHandlers(effectHandlers);
        }
    }

    private static class EffectStyleHandler extends ElementHandler {
        @Override
        void startElement(ThemeParser parser, String qName, BaseParser.AttributeMap attrs) throws TinyException, WordMLException {
            // One empty EffectStyle per a:effectStyle; its effect list is not read.
            parser.theme.addEffectStyle(new EffectStyle());
        }
    }

    private static class ElementFrame {
        public String name;
        /**
         * Null means this element has no table of its own, so its children are matched against the
         * nearest ancestor's table.
         */
        public Map childHandlers;

        ElementFrame(String name) {
            this.name = name;
            childHandlers = null;
        }
    }
}
