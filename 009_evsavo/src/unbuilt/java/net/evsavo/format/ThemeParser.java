/*
 * Reads a theme part from an OpenXML package as a stream of SAX events and fills a Theme with its
 * name, description, font scheme, colour scheme, and fill, line and effect style lists. A stack
 * mirrors the open elements; a handler found for an element may attach a child-handler map to that
 * element's stack entry, so which tags are recognised depends on the path taken from a:theme
 * downward. The handlers are shared static objects with no fields of their own and keep everything
 * in the ThemeParser passed to them, such as the current colour name and fill mode.
 * onStartDocument must run first to seed the stack with the root map. A WordMLException from a
 * handler leaves wrapped in a TinyException.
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
import net.evsavo.env.xml.XmlEventSink;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.wordml.WordMLException;

class ThemeParser implements XmlEventSink {
    // using the a: prefix is odd as it is a different ns. But that is the prefix used IN THESE FILES.
    private static Map<String, ElementHandler> rootHandlers = new HashMap<String, ElementHandler>();

    /**
     * Each map is keyed by qualified tag and installed by the handler of the parent element; the
     * static block fills them once and all parser instances share them.
     */
    private static Map<String, ElementHandler> themeHandlers;

    private static Map<String, ElementHandler> themeElementHandlers;
    private static Map<String, ElementHandler> fontSchemeHandlers;
    private static Map<String, ElementHandler> majorFontHandlers;
    private static Map<String, ElementHandler> minorFontHandlers;
    private static Map<String, ElementHandler> colorSchemeHandlers;
    private static Map<String, ElementHandler> colorHandlers;
    private static Map<String, ElementHandler> formatSchemeHandlers;
    private static Map<String, ElementHandler> fillTypeHandlers;
    private static Map<String, ElementHandler> lineStyleHandlers;
    private static Map<String, ElementHandler> effectStyleHandlers;

    static {
        rootHandlers.put("a:theme", new ThemeRootHandler());

        // <a:theme> part.
        themeHandlers = new HashMap<String, ElementHandler>();
        themeHandlers.put("a:themeElements", new ThemeElementsHandler());
        // <a:themeElements> part.
        themeElementHandlers = new HashMap<String, ElementHandler>();
        themeElementHandlers.put("a:fontScheme", new FontSchemeHandler());
        themeElementHandlers.put("a:clrScheme", new ColorSchemeHandler());
        themeElementHandlers.put("a:fmtScheme", new FormatSchemeHandler());

        // <a:fontScheme> part.
        fontSchemeHandlers = new HashMap<String, ElementHandler>();
        fontSchemeHandlers.put("a:majorFont", new MajorFontHandler());
        fontSchemeHandlers.put("a:minorFont", new MinorFontHandler());
        // <a:majorFont> part.
        majorFontHandlers = new HashMap<String, ElementHandler>();
        majorFontHandlers.put("a:latin", new MajorLatinFontHandler());
        majorFontHandlers.put("a:ea", new MajorEaFontHandler());
        majorFontHandlers.put("a:cs", new MajorCsFontHandler());
        majorFontHandlers.put("a:font", new MajorScriptFontHandler());
        // <a:minorFont> part.
        minorFontHandlers = new HashMap<String, ElementHandler>();
        minorFontHandlers.put("a:latin", new MinorLatinFontHandler());
        minorFontHandlers.put("a:ea", new MinorEaFontHandler());
        minorFontHandlers.put("a:cs", new MinorCsFontHandler());
        minorFontHandlers.put("a:font", new MinorScriptFontHandler());

        // <a:clrScheme> part.
        colorSchemeHandlers = new HashMap<String, ElementHandler>();
        // All twelve colour slots share the same handler type; the slot is told apart by its tag,
        // which ThemeColorHandler stores as the colour name.
        colorSchemeHandlers.put("a:accent1", new ThemeColorHandler());
        colorSchemeHandlers.put("a:accent2", new ThemeColorHandler());
        colorSchemeHandlers.put("a:accent3", new ThemeColorHandler());
        colorSchemeHandlers.put("a:accent4", new ThemeColorHandler());
        colorSchemeHandlers.put("a:accent5", new ThemeColorHandler());
        colorSchemeHandlers.put("a:accent6", new ThemeColorHandler());
        colorSchemeHandlers.put("a:hlink", new ThemeColorHandler());
        colorSchemeHandlers.put("a:folHlink", new ThemeColorHandler());
        colorSchemeHandlers.put("a:dk1", new ThemeColorHandler());
        colorSchemeHandlers.put("a:dk2", new ThemeColorHandler());
        colorSchemeHandlers.put("a:lt1", new ThemeColorHandler());
        colorSchemeHandlers.put("a:lt2", new ThemeColorHandler());
        // <a:accent1> part.
        colorHandlers = new HashMap<String, ElementHandler>();
        // Only these two colour forms are recognised under a slot; any other child is passed over
        // without a handler.
        colorHandlers.put("a:srgbClr", new SrgbColorHandler());
        colorHandlers.put("a:sysClr", new SysColorHandler());

        // <a:fmtScheme> part.
        formatSchemeHandlers = new HashMap<String, ElementHandler>();
        formatSchemeHandlers.put("a:fillStyleLst", new FillListHandler());
        formatSchemeHandlers.put("a:lnStyleLst", new LineStyleListHandler());
        formatSchemeHandlers.put("a:effectStyleLst", new EffectStyleListHandler());
        formatSchemeHandlers.put("a:bgFillStyleLst", new BackgroundFillListHandler());
        // <a:fillStyleLst> part.
        fillTypeHandlers = new HashMap<String, ElementHandler>();
        // Six fill kinds share one handler, which adds a FillStyle per element to whichever list
        // the fill mode selects; child elements whose tags are not among these keys are passed
        // over.
        fillTypeHandlers.put("a:noFill", new FillStyleHandler());
        fillTypeHandlers.put("a:solidFill", new FillStyleHandler());
        fillTypeHandlers.put("a:gradFill", new FillStyleHandler());
        fillTypeHandlers.put("a:blipFill", new FillStyleHandler());
        fillTypeHandlers.put("a:pattFill", new FillStyleHandler());
        fillTypeHandlers.put("a:grpFill", new FillStyleHandler());
        // <a:lnStyleLst> part.
        lineStyleHandlers = new HashMap<String, ElementHandler>();
        lineStyleHandlers.put("a:ln", new LineStyleHandler());
        // <a:effectStyleLst> part.
        effectStyleHandlers = new HashMap<String, ElementHandler>();
        effectStyleHandlers.put("a:effectStyle", new EffectStyleHandler());
    }

    private OfficePackage packageReader;
    private XmlSaxHandler xmlReader;
    private Theme theme;
    private List<StackEntry> stack;
    /**
     * Incremented on every element start and not lowered on end, so it counts elements started so
     * far; it is used only in error reports.
     */
    private int depth;
    /**
     * Stack size at which ignoring began, or -1 when not ignoring; while set, elements at that
     * size or deeper get no handler calls.
     */
    private int ignoreDepth;
    /**
     * Handler of the element that started most recently; reset to null on each start and end so
     * text goes only to the element whose start was seen last, until a child starts or the element
     * ends.
     */
    private ElementHandler currentHandler;
    private String currentTag;

    /**
     * Tag of the colour slot being read, such as a:accent1; set by ThemeColorHandler and read by
     * the colour handlers below it.
     */
    private String currentColorName;

    /**
     * Selects which theme list FillStyleHandler adds to; set on entering a fill list and reset to
     * NONE when that list ends.
     */
    private FillMode fillMode;

    /**
     * Create a theme parser.
     */
    ThemeParser(OfficePackage packageReader, Theme theme) {
        this.packageReader = packageReader;
        this.theme = theme;
        this.stack = new ListWrapper();
        this.ignoreDepth = -1;
        this.fillMode = FillMode.NONE;
    }

    /**
     * Notification that a SAX document being sent.
     */
    @Override
    public void onStartDocument(XmlSaxHandler reader) throws TinyException {
        this.xmlReader = reader;
        // Sentinel root entry with an empty tag; every lookup walk ends at it, and its map allows
        // only a:theme at the top level.
        stack.add(new StackEntry(""));
        setStackMap(ThemeParser.rootHandlers);                     // root level - process everything
    }

    /**
     * Notification that a SAX document completed.
     */
    @Override
    public void onEndDocument() throws TinyException {
    }

    /**
     * Prefix mapping comes into scope.
     */
    @Override
    public void onStartPrefixMapping(String prefix, String uri)
            throws TinyException {
    }

    /**
     * Prefix mapping out of scope.
     */
    @Override
    public void onEndPrefixMapping(String prefix)
            throws TinyException {
    }

    /**
     * Notification that some specific element is being processed.
     *
     * @param uri        URI of namespace or blank to ignore
     * @param localName  Local name of element or blank to ignore
     * @param qName      Qualified name of element
     * @param attributes Attributes for element
     */
    @Override
    public void onStartElement(String uri, String localName, String qName, XmlAttributes attributes)
            throws TinyException {
        try {
            // The result must match map keys such as a:theme, so tags are compared in that
            // qualified form.
            String tag = OpenXmlFormat.qualifyName(uri, localName);
            // The entry is pushed before the ignore check so the stack stays in step with
            // onEndElement, which pops once for every element, ignored or not.
            stack.add(new StackEntry(tag));
            ++this.depth;
            this.currentHandler = null;
            // Inside an ignored subtree every element at or below the ignored one is skipped; for
            // example with ignoreDepth 5, a child pushed to size 6 returns here.
            if (this.ignoreDepth != -1 && this.stack.size() >= this.ignoreDepth)
                return;
            // check for the handler
            ListIterator iter = this.stack.listIterator(this.stack.size() - 1);
            StackEntry entry;
            while (iter.hasPrevious()) {
                entry = (StackEntry) iter.previous();
                // Entries without a map are skipped, so the nearest ancestor that set a map
                // decides; a matching tag at any depth below it is handled.
                if (entry.children == null)
                    continue;
                currentHandler = (ElementHandler) entry.children.get(tag);
                // Unknown tag: the element gets no handler, and its children are still looked up
                // against the same ancestor map unless its prefix starts ignore mode.
                if (currentHandler == null) {
                    // only if we are not already ignoring elements are we concerned.
                    if (tag.equals("w:smartTag") || tag.equals("w:customXml"))
                        return;                 // skip the smart tag we are in
                    // Reached for tags other than w:smartTag and w:customXml, which return earlier
                    // without starting ignore mode, so their children are still matched.
                    int ix = tag.indexOf(':');
                    if (ix > 0) {
                        String ns = tag.substring(0, ix);
                        // silently ignore VML elements.
                        if (ns.equals("w") || ns.equals("o") || ns.equals("v")) {
                            // switch to ignore mode.
                            this.ignoreDepth = this.stack.size();
                            return;
                        }
                    }
                    return;
                }
                this.currentTag = tag;
                // Called right after the push, so a setStackMap call inside the handler attaches
                // its map to this element's entry, and the map goes away when the element ends.
                this.currentHandler.handleStart(this, tag, new OpenXmlFormat.XmlAttributeMap(attributes));
                return;
            }
        } catch (WordMLException e) {
            // The method declares only TinyException, so the checked WordMLException is wrapped;
            // DocumentParser.load unwraps it again.
            throw new TinyException(e);
        }
    }

    /**
     * Notification that an element has completed.
     *
     * @param uri       URI of namespace or blank to ignore
     * @param localName Local name of element or blank to ignore
     * @param qName     Qualified name of element
     */
    @Override
    public void onEndElement(String uri, String localName, String qName)
            throws TinyException {
        try {
            String tag = OpenXmlFormat.qualifyName(uri, localName);
            // While ignoring, no handleEnd is called, which also covers the end of the ignored
            // element itself.
            if (this.ignoreDepth == -1) {
                // check for the handler. Only if we are NOT ignoring elements.
                ListIterator iter = stack.listIterator(stack.size() - 1);
                StackEntry entry;
                while (iter.hasPrevious()) {
                    entry = (StackEntry) iter.previous();
                    if (entry.children == null)
                        continue;
                    ElementHandler handler = (ElementHandler) entry.children.get(tag);
                    if (handler != null)
                        handler.handleEnd(this, tag);
                    break;
                }
            }
            // Popped in every case, matching the push made for each start.
            stack.remove(this.stack.size() - 1);
            currentHandler = null;
            // once above the ignored element, stop ignoring.
            if (this.stack.size() < this.ignoreDepth)
                this.ignoreDepth = -1;
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Character data to process
     */
    @Override
    public void onCharacters(char ch[], int start, int length) throws TinyException {
        try {
            // The base handleText does nothing and no handler in this class overrides it.
            if (currentHandler != null)
                currentHandler.handleText(this, currentTag, new String(ch, start, length));
        } catch (WordMLException e) {
            throw new TinyException(e);
        }
    }

    /**
     * Sets the child-handler map on the top stack entry, which during handleStart is the element
     * just started.
     */
    private void setStackMap(Map map) {
        ((StackEntry) stack.get(stack.size() - 1)).children = map;
    }

    /**
     * Joins each stack tag with a trailing slash; the empty root tag makes the result start with a
     * slash, for example /a:theme/a:themeElements/. Used only for error reports.
     */
    private String currentPath() {
        StringBuffer buf = new StringBuffer();
        for (int od = 0; od < this.stack.size(); od++)
            buf.append(((StackEntry) stack.get(od)).tag).append('/');
        return buf.substring(0, buf.length());
    }

    private static class StackEntry {
        public String tag;
        /**
         * Handlers for child tags of this element, or null when it installs none.
         */
        public Map children;

        StackEntry(String tag) {
            this.tag = tag;
            children = null;
        }
    }

    /**
     * The default methods do nothing, so each handler overrides only the events it needs.
     */
    private static abstract class ElementHandler {
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
        }

        void handleText(ThemeParser parser, String name, String text) throws WordMLException {
        }

        void handleEnd(ThemeParser parser, String name) throws TinyException, WordMLException {
        }
    }

    private static class EffectStyleHandler extends ElementHandler {
        @Override
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
            // Adds one empty EffectStyle per a:effectStyle; its child elements are not read.
            parser.theme.addEffectStyle(new EffectStyle());
        }
    }

    private static class EffectStyleListHandler extends ElementHandler {
        @Override
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.setStackMap(parser.effectStyleHandlers);
        }
    }

    private static class LineStyleHandler extends ElementHandler {
        @Override
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
            // A missing w or cap attribute is passed as null; a w that is not a decimal integer
            // makes Integer.valueOf throw NumberFormatException, which is not turned into a
            // WordMLException.
            OutlineStyle outline = new OutlineStyle(attributes.containsKey("w") ?
                    Integer.valueOf(attributes.get("w")) : null, attributes.containsKey("cap") ?
                    LineElements.Cap.valueOf(attributes.get("cap")) : null);
            parser.theme.addOutlineStyle(outline);
        }
    }

    private static class LineStyleListHandler extends ElementHandler {
        @Override
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.setStackMap(parser.lineStyleHandlers);
        }
    }

    private static class FillStyleHandler extends ElementHandler {
        @Override
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
            // One FillStyle is added per fill element, to the normal or the background list; a
            // fill element seen with mode NONE is reported as unexpected and adds nothing.
            switch (parser.fillMode) {
                case FILL:
                    parser.theme.addFillStyle(new FillStyle());
                    break;
                case BACKGROUND_FILL:
                    parser.theme.addBgFillStyle(new FillStyle());
                    break;
                default:
                    Diagnostics.reportUnexpected();
                    break;
            }
        }
    }

    private static class BackgroundFillListHandler extends ElementHandler {
        @Override
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
            // The mode is set before the map is installed so every fill child of this list sees
            // it.
            parser.fillMode = FillMode.BACKGROUND_FILL;
            parser.setStackMap(parser.fillTypeHandlers);
        }

        @Override
        void handleEnd(ThemeParser parser, String name) throws TinyException, WordMLException {
            // Reached through onEndElement, which looks this tag up in the a:fmtScheme map, so the
            // mode is cleared when the list closes.
            parser.fillMode = FillMode.NONE;
        }
    }

    private static class FillListHandler extends ElementHandler {
        @Override
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.fillMode = FillMode.FILL;
            parser.setStackMap(parser.fillTypeHandlers);
        }

        @Override
        void handleEnd(ThemeParser parser, String name) throws TinyException, WordMLException {
            parser.fillMode = FillMode.NONE;
        }
    }

    private static class FormatSchemeHandler extends ElementHandler {
        @Override
        void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.setStackMap(parser.formatSchemeHandlers);
        }
    }

    private static class SysColorHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            // lastClr is optional; without it the named colour is stored with a null RgbColor.
            String lastClr = (String) attributes.get("lastClr");
            RgbColor rgb = lastClr == null ? null : new RgbColor("0x" + lastClr);
            String val = attributes.get("val");
            parser.theme.addNamedColor(parser.currentColorName, val, rgb);
        }
    }

    private static class SrgbColorHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            String val = attributes.get("val");
            // The hex value gets a 0x prefix for RgbColor, for example val 4472C4 becomes
            // 0x4472C4, stored under the slot tag such as a:accent1.
            RgbColor rgb = new RgbColor("0x" + val);
            parser.theme.addColor(parser.currentColorName, rgb);
        }
    }

    private static class ThemeColorHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String nameTemp, OpenXmlFormat.XmlAttributeMap attributes) {
            // The tag itself, prefix included, becomes the colour key for the srgbClr or sysClr
            // child.
            parser.currentColorName = nameTemp;
            parser.setStackMap(parser.colorHandlers);
        }
    }

    private static class ColorSchemeHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            parser.setStackMap(parser.colorSchemeHandlers);
        }
    }

    private static class MinorScriptFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            // script and typeface go to the theme as given, nulls included, with no emptiness
            // check, unlike the slot handlers.
            String script = attributes.get("script");
            String typeFace = attributes.get("typeface");
            parser.theme.addMinorFontOverride(script, typeFace);
        }
    }

    private static class MinorCsFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            // An empty or absent typeface leaves the slot unchanged.
            String val = attributes.get("typeface");
            if (val != null && val.length() > 0)
                parser.theme.setMinorFont(2, val);
        }
    }

    private static class MinorEaFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            String val = attributes.get("typeface");
            if (val != null && val.length() > 0)
                parser.theme.setMinorFont(3, val);
        }
    }

    private static class MinorLatinFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            String val = attributes.get("typeface");
            // A latin typeface fills both slots 0 and 1, while cs and ea each fill one slot, 2 and
            // 3.
            if (val != null && val.length() > 0) {
                parser.theme.setMinorFont(0, val);
                parser.theme.setMinorFont(1, val);
            }
        }
    }

    private static class MinorFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            parser.setStackMap(parser.minorFontHandlers);
        }
    }

    private static class MajorScriptFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            // Same as the minor handler but for the major font set.
            String script = attributes.get("script");
            String typeFace = attributes.get("typeface");
            parser.theme.addMajorFontOverride(script, typeFace);
        }
    }

    private static class MajorCsFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            String val = attributes.get("typeface");
            if (val != null && val.length() > 0)
                parser.theme.setMajorFont(2, val);
        }
    }

    private static class MajorEaFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            String val = attributes.get("typeface");
            if (val != null && val.length() > 0)
                parser.theme.setMajorFont(3, val);
        }
    }

    private static class MajorLatinFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            String val = attributes.get("typeface");
            if (val != null && val.length() > 0) {
                parser.theme.setMajorFont(0, val);
                parser.theme.setMajorFont(1, val);
            }
        }
    }

    private static class MajorFontHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            parser.setStackMap(parser.majorFontHandlers);
        }
    }

    private static class FontSchemeHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            parser.setStackMap(parser.fontSchemeHandlers);
        }
    }

    private static class ThemeElementsHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) {
            parser.setStackMap(parser.themeElementHandlers);
        }
    }

    private static class ThemeRootHandler extends ElementHandler {
        @Override
        public void handleStart(ThemeParser parser, String name, OpenXmlFormat.XmlAttributeMap attributes) throws WordMLException {
            try {
                // The optional name attribute becomes the description; without it the description
                // is not set.
                String theme = attributes == null ? null : attributes.get("name");
                if (theme != null)
                    parser.theme.setDescription(theme);
                // Capture starts at the root start and is ended in handleEnd, whose captured
                // string becomes the scheme name.
                parser.xmlReader.beginCapture();
                String path = parser.packageReader.getCurrentPath();
                // Relationships come from the rels file for this part's path in the package, and
                // the theme name from that path's file name.
                String relsFile = OpenXmlFormat.getRelsPath(path);
                parser.theme.setFormatScheme(parser.packageReader.loadRelationships(relsFile));
                String name2 = OpenXmlFormat.getFileName(path);
                parser.theme.setName(name2);
            } catch (IOException ex) {
                // An IOException from capture or loading becomes a WordMLException with the
                // element path and element count for the error report; the child map is then not
                // installed.
                throw new WordMLException(ex, 2, parser.currentPath(), parser.depth);
            }
            // Only a:themeElements is recognised directly under a:theme.
            parser.setStackMap(parser.themeHandlers);
        }

        @Override
        void handleEnd(ThemeParser parser, String name) throws TinyException, WordMLException {
            try {
                String str = parser.xmlReader.endCapture();
                parser.theme.setSchemeName(str);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.currentPath(), parser.depth);
            }
        }
    }

    private static enum FillMode {
        NONE, FILL, BACKGROUND_FILL;

        public static FillMode[] all() {
            // A clone of values(); changing it does not affect the enum.
            return (FillMode[]) values().clone();
        }

        public static FillMode fromName(String name) {
            // Enum.valueOf throws IllegalArgumentException for a name that is not a constant and
            // NullPointerException for null.
            return valueOf(FillMode.class, name);
        }
    }
}
