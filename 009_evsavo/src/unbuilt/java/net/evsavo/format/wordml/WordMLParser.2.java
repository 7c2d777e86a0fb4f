/*
 * Builds an in-memory Document from a WordprocessingML package by reacting to XML start, text and
 * end events through small Handler objects looked up in static tag tables. Handlers do not keep
 * state of their own; they change the parser's current container (body, paragraph, runs, table and
 * header slots) and the list, style and image fields declared here. Run formatting moves through
 * three runs per container: textChar holds the paragraph's base formatting, lastChar the pending
 * run, and breakChar the run last placed in the body, and appendRun, resetState and createRun keep
 * them consistent. Package parts such as images and metadata are read on demand and cached by
 * path, so repeated references add a picture only once. Sections open only at the top level, once
 * no header, table, shape or non-idle parse state is active.
 */
package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import net.evsavo.document.Border;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.FontProperty;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubCollection;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.word.ElementPerm;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.Relationship;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetNames;

/**
 * The handler tables are static, so every parser instance shares them. The instance fields hold
 * the document under construction and the list, style and image state that one handler call leaves
 * behind for the next.
 */
public class WordMLParser extends OpenXmlFormat {
    /**
     * Written into the Normal style for both regular and complex-script size when addStyle has to
     * create that default style.
     */
    private static int defaultFontSize;
    private static Map<String, Handler> startHandlers;
    private static Map<String, Handler> backgroundTags;
    private static Map<String, Handler> endHandlers2;
    private static Map<String, Handler> inlineDrawingTags;
    private static Map<String, Handler> fieldHandlers;
    protected Document document;
    private ParaStyle baseParaStyle;
    private ParaListIndex listIndex;
    private ParaList paraList;
    private ParaSubList paraSubList;
    /**
     * Stays -1 unless a list index is being read, and selectSubList tests only for -1 to choose
     * between paraList and listIndex.
     */
    private int listIndex2 = -1;
    /**
     * Keys are package paths that always start with "word/", as built by loadImage, and values are
     * the picture ids returned by addPicture. An entry stops the same part from being read and
     * added twice.
     */
    private Map<String, Integer> imageIds = new HashMap<String, Integer>();
    protected int depth2;
    Border border;
    protected OfficePackage packageFile;

    /**
     * The start tag must come before the end tag, because the end tag reads the slot and the
     * PageHeader that the start tag stored on the current container. The header body collects all
     * content parsed in between.
     */
    private static class FirstPageHeaderHandler extends Handler {

        @Override
        public void handleStart(WordMLParser p, String localName, OpenXmlFormat.XmlAttributeMap attributes) {
            // The reset calls and the clearing of bookmark references run before the slot is
            // chosen, so nothing from an earlier header is carried into this one.
            p.resetPageState();
            p.beginHeaderSection();
            p.resetHeaderRefs();
            p.bookmarkRefs.clear();

            // Chooses the page header slot. "first" always goes to 5. When isAutoHyphenate is
            // false, every other type shares slot 4. Otherwise "even" goes to 7, "odd" to 6, and
            // anything else to 4.
            String type = attributes.get("w:type");
            // The attribute is required here, because the first comparison is made on it directly.
            // The hyphenation flag is read from the document header while this tag is handled, so
            // that flag must already be set.
            if (type.equals("first"))
                p.getContainer().listLevel = 5;
            else if (!p.getDocument().getHeader().isAutoHyphenate())
                p.getContainer().listLevel = 4;
            else if (type.equals("even"))
                p.getContainer().listLevel = 7;
            else if (type.equals("odd"))
                p.getContainer().listLevel = 6;
            else
                p.getContainer().listLevel = 4;

            // The header is built with no section. Content is redirected into its body until the
            // end tag, where the header is attached to the current section.
            p.getContainer().pageHeader = new PageHeader((ElementSection) null);
            // From here on, paragraphs and runs go into the header's body and not into the main
            // document body.
            p.getContainer().listBody = p.getContainer().pageHeader.getBody();
            // A nonzero kind on any container makes startSectionIfNeeded refuse to open a section,
            // so no section can start inside the header.
            p.getContainer().kind = 1;

			p.registerImageIds(cellBlockTags);
        }

        @SuppressWarnings("synthetic-access")
		@Override
        void handleEnd(WordMLParser p, String localName) {
            // move header to section
            p.section.setPageHeader(p.getContainer().listLevel, p.getContainer().pageHeader);
            // The header is attached to the section before the finishing calls run, in the order
            // shown.
            p.finishHeader();
            p.flushPageHeader();
            p.endHeaderSection();
        }
    }

    /**
     * Copies the relationship id and ProgID of an OLE object onto the object of the current shape
     * state, so a shape state with its object already created must exist when this tag starts.
     */
    private static class OleObjectHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        void handleStart(WordMLParser p, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            String target = attributes.get("r:id");
            // The relationship id is recorded and its part loaded only when the id is non-empty.
            // ProgID is set even when absent.
            if (target != null && target.length() > 0) {
                p.getShapeState().object.setRelId(target);
                p.loadPart(target);
            }
            
            // The same variable is reused for ProgID, so a null ProgID is passed to setProgId
            // unchanged.
            target = attributes.get("ProgID");
            p.getShapeState().object.setProgId(target);
        }
    }

    /**
     * Applies a highlight to the pending run (lastChar) only. The colour name is mapped through
     * the Word highlight table held by RgbProperty.
     */
    private static class ColorHandler extends Handler {

        @Override
        public void handleStart(WordMLParser p, String localName, XmlAttributeMap attributes) {
            String color = attributes.get("w:val");
            // A missing w:val leaves the highlight unchanged.
            if (color != null)
                p.getContainer().lastChar.setHighlight(new RgbProperty(color, RgbProperty.wordHighlightColorMap));
            return;
        }
    }

    /**
     * Each list definition creates a fresh ParaList, and the ParaList becomes the target for the
     * level and sub-list handlers that follow until the next definition.
     */
    private static class ListDefHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleStart(WordMLParser p, String localName, XmlAttributeMap attributes) {
			p.registerImageIds(numberingStyleTags);
            // The new list is built on the document header that it is then added to.
            p.paraList = new ParaList(p.document.getHeader());
            // A missing or non-numeric abstract id throws NumberFormatException.
            int absId = Integer.parseInt(attributes.get("w:abstractNumId"));
            p.paraList.setId(absId);
            // map the abstract id to the index of the list in the header
            int xxx = p.document.getHeader().addList(p.paraList, false);
            // widthMap maps the abstract id to the list's index in the header.
            p.widthMap.put(absId, xxx);
            // The list is re-read from the header, so later edits go to whatever list is stored at
            // that index.
            p.paraList = p.document.getHeader().getList(xxx);
        }
    }

    /**
     * Only handleText is overridden. Start and end use the empty defaults, so nothing here resets
     * the title between documents or tags.
     */
    private static class AppendPrefixHandler2 extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleText(WordMLParser p, String localName, String text) {
            // Text can arrive in several pieces, so each piece is appended to the title.
            p.document.getHeader().setTitle(p.document.getHeader().getTitle() + text);
        }
    }

    /**
     * Only the text event is handled, so the comments grow with every text piece of the matched
     * node.
     */
    private static class KeywordsHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleText(WordMLParser p, String localName, String text) {
            // Each piece is appended to the comments.
            p.document.getHeader().setComments(p.document.getHeader().getComments() + text);
        }
    }

    /**
     * Like the other append handlers, this never clears the keywords, so two matching nodes
     * produce concatenated text.
     */
    private static class AppendSuffixHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleText(WordMLParser p, String localName, String text) {
            // Each piece is appended to the keywords.
            p.document.getHeader().setKeywords(p.document.getHeader().getKeywords() + text);
        }
    }

    /**
     * Sets the header's format version from the node's text, not a font size.
     */
    private static class FontSizeHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleText(WordMLParser p, String localName, String text) {
            try {
                // Parsing as a float accepts text such as "14.0", which Integer.parseInt would
                // reject.
                float value = Float.parseFloat(text);
                // The value is truncated, so "12.5" gives 12. Non-numeric text is trapped and
                // ignored.
                p.document.getHeader().setFormatVersion((int) value);
            } catch (NumberFormatException e) {
                // After the trap the header's value is left as it was.
                Diagnostics.trap();
            }
        }
    }

    /**
     * Per-node parse state. The only state read in this file is STATE_IDLE, which
     * startSectionIfNeeded requires of every state on the node stack.
     */
    private static class ParseState2 {
        private static final int STATE_IDLE = 0;
        private static final int STATE_TEXT = 1;
        private static final int KIND_SEPARATE = 2;
        private static final int STATE_END = 3;

        /**
         * Starts as 0, the same value as STATE_IDLE, so a new state never blocks a section from
         * opening.
         */
        private int state = 0;

        private boolean active = false;

        /**
         * Default constructor.
         */
        private ParseState2() {
        }

        /**
         * Copy constructor.
         */
        private ParseState2(ParseState2 other) {
            // Both the state and the active flag are copied, so the copy starts in the same parse
            // state.
            state = other.state;
            active = other.active;
        }
    }

    /**
     * Subclasses override only the events they care about, and every other event is a no-op. The
     * two helpers turn reader IOExceptions into WordMLException with code 2 and the current part
     * name and line.
     */
    private abstract static class Handler {

        /**
         * Called at the start tag of a handled node.
         *
         * @param p             - document currently parsing.
         * @param localName     - name of the node that matched.
         * @param attributes    - the attributes on the start element.
         * @throws TinyException
         * @throws WordMLException
         */
        void handleStart(WordMLParser p, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
        }

        /**
         * Called with the text content of a handled node.
         *
         * @param p             - document currently parsing.
         * @param localName     - name of the node that matched.
         * @param text          - the text in this node.
         * @throws WordMLException
         */
        void handleText(WordMLParser p, String localName, String text) throws WordMLException {
        }

        /**
         * Called at the end tag of a handled node.
         *
         * @param p             - document currently parsing.
         * @param localName     - name of the node that matched.
         * @throws TinyException
         * @throws WordMLException
         */
        void handleEnd(WordMLParser p, String localName) throws TinyException, WordMLException {
        }

        /**
         * Skips the content of the current node.
         *
         * @param p             - document currently parsing.
         * @throws WordMLException
         */
        void flush(WordMLParser p) throws WordMLException {
            try {
                // Consumes the rest of the current element, so the next event the parser sees
                // comes after this element's end tag.
                p.xmlReader.skipElement();
            } catch (IOException e) {
                // I/O failures are reported with code 2, the part name and the current line.
                throw new WordMLException(e, 2, p.getPartName(), p.getLineNumber());
            }
        }

        String readText(WordMLParser p) throws WordMLException {
            try {
                // Returns the text of the current node and is reported on failure exactly as flush
                // is.
                return p.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, p.getPartName(), p.getLineNumber());
            }
        }
    }

    /**
     * Groups the elements that make up one shape being parsed. Each has method only tests its
     * field for null.
     */
    private static class ElementHolder {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative nativeChart;
        public ElementDrawing drawing;

        ElementShape shape;

        ElementGroupShape groupShape;

        public boolean hasChart() {
            return (chart != null);
        }

        public boolean hasNativeChart() {
            return (nativeChart != null);
        }

        public boolean hasDrawing() {
            return (drawing != null);
        }

    }

    /**
     * Every image target goes through loadImage, so an image already loaded for the document body
     * is not added to the header again.
     */
    public void loadThemeImages(Theme theme) {
        if (theme == null)
            return;
        if (theme.getFormatScheme() == null)
            return;

        // Only image relationships are loaded. Any other type is trapped and ignored. A null theme
        // or format scheme loads nothing.
        for (Relationship rel : theme.getFormatScheme()) {
            // The type is compared as an exact string with the image relationship URI.
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                loadImage(rel.getTarget());
            else
                Diagnostics.trap();
        }
    }

    /**
     * Everything up to the last "../" is dropped, so "../media/image1.png" becomes
     * "word/media/image1.png". Pictures are cached by that full path, so each one is added to the
     * header only once.
     */
    private void loadImage(String target) {
        // strip any leading ../ - all we want is the path in the WordML package.
        int postDot = target.lastIndexOf("../");
        // Because the last "../" is used, "../../media/x.png" keeps only "media/x.png".
        if (postDot != -1)
            target = target.substring(postDot + 3);
        // A target with no "../", such as "media/a.png", simply becomes "word/media/a.png".
        String path = "word/" + target;

        // already loaded?
        if (imageIds.containsKey(path))
            return;

        // Part bytes are read only for paths that are not yet cached.
        byte[] data = packageFile.getPartBytes(path);
        // The returned id is the picture's index in the header and is the value cached below.
        int id = document.getHeader().addPicture(path, getImageType(path), data);
        // Later calls with the same path stop at the containsKey check above.
        imageIds.put(path, id);

    }

    private int getImageType(String path) {
        // The extension is taken after the last '.' and matched case-sensitively. "PNG", or a path
        // with no dot, gives 0.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        // For example, "word/media/a.jpeg" gives 2 and "word/media/b.tif" gives 3.
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return 2;
        else if (ext.equals("png"))
            return 1;
        else if (ext.equals("tiff") || ext.equals("tif"))
            return 3;
        else if (ext.equals("gif"))
            return 5;
        else if (ext.equals("bmp"))
            return 4;
        else
            return 0;
    }

    /**
     * Uses the list index when listIndex2 is set, otherwise the list itself.
     */
    private void selectSubList(int id) {
        ParaSubCollection sc;
        if (listIndex2 == -1)
            sc = paraList;
        else
            sc = listIndex;
        // A level past the end is padded with null entries so the new sub-list lands at index id.
        // With 1 entry and id 3, nulls go in at 1 and 2 and the sub-list at 3. The new sub-list
        // always belongs to paraList.
        if (sc.getSubListCount() <= id) {
            // pad with empty entries up to the requested level
            while (sc.getSubListCount() < id) {
                sc.addSubList(null);
            }

            paraSubList = new ParaSubList(paraList, id);
            sc.addSubList(paraSubList);
        } else
            paraSubList = sc.getSubList(id);

    }

    /**
     * For a base style, a list index with no level gets level 0. For a paragraph, a missing index
     * or a list id of -1 is replaced by new ListIndexProperty(true); a missing or -1 level is taken
     * from the style chain, else 0.
     */
    private static void applyListIndex(WordMLParser p) {
        // The base style case returns early and never touches the current paragraph.
        if (p.baseParaStyle != null) {
            // base paragraph style - an unset level is written as an explicit 0
            if (p.baseParaStyle.getParaProps().getListIndex() != null && p.baseParaStyle.getParaProps().getListLevel() == null)
                p.baseParaStyle.getParaProps().setListLevel(Integer.valueOf(0));
            return;
        }
        // With no base style, this path requires the current container to have a paragraph.
        if (p.getContainer().paragraph.getProps().getListIndex() == null) {
            p.getContainer().paragraph.getProps().setListIndex(new ListIndexProperty(true));
            return;
        }
        int lid = p.getContainer().paragraph.getProps().getListIndex().getListId();
        Integer level = p.getContainer().paragraph.getProps().getListLevel();
        // -1 stands for "no level", which the style chain lookup below then tries to fill.
        int sub = level == null ? -1 : level.intValue();
        if (lid == -1) {
            p.getContainer().paragraph.getProps().setListIndex(new ListIndexProperty(true));
            return;
        }

        // take the level from the paragraph style chain
        ParaStyle style = p.document.getHeader().getStyleByName(p.getContainer().paragraph.getProps().getStyleName());
        // The loop follows getNextStyleName until a level is found or a name does not resolve. For
        // example, a paragraph style "H2" without a level whose next style "H1" has level 1 ends
        // with sub 1.
        while (style != null && sub == -1) {
            if (sub == -1 && style.getParaProps().getListLevel() != null)
                sub = style.getParaProps().getListLevel();
            style = p.document.getHeader().getStyleByName(style.getNextStyleName());
        }

        // A level found in the chain is not written to the paragraph. Only the fallback 0 is
        // stored, when the chain has no level.
        if (sub == -1) {
            p.getContainer().paragraph.getProps().setListLevel(Integer.valueOf(0));
        }
    }

    /**
     * A field tag always forces a new run. Otherwise consecutive formatting changes are folded
     * into the run already in the body instead of adding empty runs.
     */
    private void appendRun(boolean createNew) {
        // xml field tags need a run before them
        if (lastElement() instanceof ElementFieldTag)
            createNew = true;

        // When the pending formatting equals the run already in the body, there is nothing new to
        // add.
        if (!createNew && getContainer().lastChar.equals(getContainer().breakChar)) {
            // no content, so just keep same one.
            getContainer().lastChar = getContainer().breakChar;
            return;
        }
        // lastElement is the element that would precede a new run in the current body.
        Element last2 = lastElement();
        // type 3 is a character run
        if (last2 != null && last2.getType() == 3) {
            // merge into the existing run.
            getContainer().breakChar.apply(getContainer().lastChar);
            getContainer().lastChar = getContainer().breakChar;
            return;
        }

        // Only here does the pending run enter the body, and it becomes the run that later merges
        // target.
        getContainer().listBody.add(getContainer().lastChar);
        // From this point lastChar and breakChar are the same object.
        getContainer().breakChar = getContainer().lastChar;
    }

    /**
     * @param attributes
     */
    private void applyFontAttributes(XmlAttributeMap attributes) {
        // The pending run's language setting decides which script locale the theme fonts are
        // looked up in.
        ElementChar ec = getContainer().lastChar;
        // Theme fonts are resolved first so their actual fonts are entered in the font table.
        String ascii_t = resolveThemeFont(attributes, "w:asciiTheme", ec);
        String hAnsi_t = resolveThemeFont(attributes, "w:hAnsiTheme", ec);
        String eastAsia_t = resolveThemeFont(attributes, "w:eastAsiaTheme", ec);
        // The key "w:cstheme" here must match the same key in resolveThemeFont exactly, or the
        // assertion there fails.
        String cs_t = resolveThemeFont(attributes, "w:cstheme", ec);

        String ascii = readFontFamily(attributes, "w:ascii");
        String hAnsi = readFontFamily(attributes, "w:hAnsi");
        String eastAsia = readFontFamily(attributes, "w:eastAsia");
        String cs = readFontFamily(attributes, "w:cs");
        // With no w:hint attribute the hint stays null.
        Integer hint = null;
        String hintText = attributes.get("w:hint");
        if (hintText != null) {
            // Only "default" (0), "eastAsia" (3) and "cs" (2) are recognized. Any other hint
            // leaves it null.
            if (hintText.equals("default"))
                hint = 0;
            else if (hintText.equals("eastAsia"))
                hint = 3;
            else if (hintText.equals("cs"))
                hint = 2;
        }

        // FontProperty takes the complex-script font before east Asian, unlike the order of the
        // reads above.
        getContainer().lastChar.setFont(new FontProperty(ascii, hAnsi, cs, eastAsia, ascii_t, hAnsi_t, cs_t,
                eastAsia_t, hint));
    }

    /**
     * @param attributes
     * @param key
     * @param ec
     * @return
     */
    private String resolveThemeFont(XmlAttributeMap attributes, String key, ElementChar ec) {
        // Returns the theme name itself, not the font. The theme font is looked up by script
        // locale only so it can be added to the font table if it is missing. A name starting with
        // "major" uses the major font; anything else uses the minor one.
        String xxx = attributes.get(key);
        // A missing or empty attribute yields null, so that slot of the FontProperty is left
        // unset.
        if (xxx == null || xxx.length() == 0)
            return null;
        Locale l = null;
        LangProperty lang = ec.getLang();
        // Ascii and high-ansi themes both use the Latin locale, so they resolve to the same theme
        // font.
        if (key.equals("w:asciiTheme"))
            l = lang.getLatin();
        else if (key.equals("w:hAnsiTheme"))
            l = lang.getLatin();
        else if (key.equals("w:eastAsiaTheme"))
            l = lang.getEastAsia();
        else if (key.equals("w:cstheme"))
            l = lang.getComplexScript();
        else
            AssertException._assert(false);
        DocHeader header = getDocument().getHeader();

        String font = null;
        // For example, "majorHAnsi" is looked up among the major fonts and "minorEastAsia" among
        // the minor ones.
        if (xxx.startsWith("major"))
            font = header.getTheme().getMajorFont(xxx, l);
        else
            font = header.getTheme().getMinorFont(xxx, l);
        // When the theme has no font for this name and locale, nothing is added to the font table.
        if (font == null)
            return xxx;
        if (header.findFontByName(font) == null) {
            // out of sequence - font not yet in font table
            createFont(this, font);
        }

        return xxx;
    }

    /**
     * @param attributes
     * @param key
     * @return
     */
    private String readFontFamily(XmlAttributeMap attributes, String key) {
        // Only the first name of a list is kept, so "Arial, Helvetica" gives "Arial". The resolved
        // name returned can differ from the attribute.
        String xxx = attributes.get(key);
        if (xxx == null || xxx.length() == 0)
            return null;
        // only the first name of a comma-separated list is used
        int xx = xxx.indexOf(',');
        if (xx != -1)
            xxx = xxx.substring(0, xx).trim();

        // After this lookup or creation the name is always in the font table, which matches what
        // resolveThemeFont does for theme fonts.
        FontAttributes f = document.getHeader().findFontByName(xxx);
        if (f == null)
            f = createFont(this, xxx);
        // The name stored on the run is the table's resolved name, which may differ from the
        // trimmed attribute text.
        return f.getResolvedName();
    }

    /**
     * @throws UnsupportedEncodingException
     * @throws TinyException
     */
    private void flushMetadata() throws TinyException, UnsupportedEncodingException {
        // convert the tag text into a map keyed on guid
        if (pendingTagText != null && pendingTagText.size() > 0) {
            StringBuffer xml = new StringBuffer();
            for (int i = 0; i < pendingTagText.size(); i++) {
                xml.append(pendingTagText.get(i));
            }
            pendingTagText.clear();
            // Setting the list to null makes a later call skip this block until new text is
            // collected.
            pendingTagText = null;
            // Any failure in decodeMetadata is a RuntimeException, which passes straight out of
            // this method.
            byte[] bytes = decodeMetadata(xml.toString());

            XmlDocument data = XmlDocument.parse(new ByteArrayInputStream(bytes));
            // Each tag's guid attribute becomes the key for its text in attributeMap.
            XmlNodeList tagsList = data.selectNodes("/tags/tag");
            for (Iterator iterator = tagsList.iterator(); iterator.hasNext(); ) {
                XmlElement2 tag = (XmlElement2) iterator.next();
                attributeMap.put(tag.readAttributeValue("guid"), tag.getText());
            }
        }

        // Base path chunks are joined the same way and stored once on the document header.
        if (pendingBaseText != null && pendingBaseText.size() > 0) {
            StringBuilder content = new StringBuilder();
            for (String pending : pendingBaseText) {
                content.append(pending);
            }
            pendingBaseText.clear();
            // Clearing the list means the base path is set at most once per batch of collected
            // text.
            pendingBaseText = null;
            document.getHeader().setBasePath(content.toString());
        }
    }

    /**
     * Metadata text must start with '<' and have a ':' before a '>' within the first 18
     * characters. The digits between them give the uncompressed size, and the rest is Base64 of a
     * deflate stream. For example, with the prefix "<a:120>", the colon is at index 2, the '>' at
     * index 6, and the size is 120. An empty string fails at charAt(0), and non-digit size text
     * throws NumberFormatException.
     */
    public static byte[] decodeMetadata(String xml2) {
        // it is compressed, prefixed with the uncompressed size
        int xx = xml2.indexOf('>');
        int xx2 = xml2.indexOf(':');
        if (xml2.charAt(0) != '<' || xx == -1 || xx > 18 || xx2 == -1 || xx2 > xx)
            throw new RuntimeException("Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        // Only the text between the colon and '>' is parsed. For "<ab:7>" that is "7", and the
        // characters before the colon are not checked.
        int size = Integer.parseInt(xml2.substring(xx2 + 1, xx));
        if (size < 0)
            throw new RuntimeException("Evsavo metadata has an invalid size.");
        // Everything after the first '>' is treated as the Base64 payload.
        byte[] bytes = Base64Encoder.decode(xml2.substring(xx + 1).getBytes());
        // inflate the text
        try {
            // The default Inflater expects a zlib header in front of the deflate data.
            Inflater decompresser = new Inflater();
            decompresser.setInput(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (out.size() < size && !decompresser.finished()) {
                // Each inflate call is capped at the bytes still owed, so the output never grows
                // past the declared size. For a size of 20000 with the 8192-byte chunk, the reads
                // are 8192, 8192, then 3616.
                int len = decompresser.inflate(chunk, 0, Math.min(chunk.length, size - out.size()));
                // No output while the inflater wants more input or a dictionary means the data ran
                // out. Breaking here stops the loop from spinning forever, and whatever was
                // inflated so far is returned, even if it is shorter than the declared size.
                if (len == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                    break;
                out.write(chunk, 0, len);
            }
            // Releases the inflater's native resources once the loop ends.
            decompresser.end();
            bytes = out.toByteArray();
        } catch (DataFormatException e1) {
            throw new RuntimeException("Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.", e1);
        }
        return bytes;
    }

    /**
     * The defaults are checked in type order 1 to 4. Each is added only when the header has no
     * default of that type, so calling this twice adds nothing new.
     */
    private void addDefaultStyles() {
        addStyle("Normal", 1);
        addStyle("DefaultParagraphFont", 2);
        addStyle("TableNormal", 3);
        addStyle("NoList", 4);
    }

    /**
     * Add a missing default style.
     *
     * @param nameEn        - English internal name of the style.
     * @param styleType     - type of the default style.
     */
    private void addStyle(String nameEn, int styleType) {
        // A style is added only when no default of that type exists. Type 1 also gets the default
        // font size for both regular and complex script.
        if (getDocument().getHeader().getDefaultStyle(styleType) == null) {
            // The style is created under "Normal" and then renamed, so every missing default
            // starts from the same base before its name is set.
            ParaStyle style = ParaStyle.create(getDocument(), "Normal", styleType);
            Diagnostics.trap();
            style.setName(nameEn);
            // Marking the style user-defined is done for each default added here.
            style.setUserDefined(true);

            if (styleType == 1) {
                style.getCharProps().setFontSize(Integer.valueOf(defaultFontSize));
                style.getCharProps().setCsFontSize(Integer.valueOf(defaultFontSize));
            }

            // The header's ascii font must be in the font table before the style is added.
            String styleName = document.getHeader().getCharProps().getFont().getAscii();
            if (document.getHeader().findFontByName(styleName) == null) {
                // out of sequence - font not yet in font table
                createFont(this, styleName);
            }

            // The style is added to the header only after its font is registered.
            getDocument().getHeader().addStyle(style);
        }

    }

    /**
     * Flags the paragraph that the current container is building.
     */
    private void setParaFlag() {
        getContainer().paragraph.setFlagged(true);
    }

    /**
     * Formatting is layered from the document defaults, then the table cell style, the list style,
     * and the named or default character style. Each later apply overrides the earlier ones.
     */
    private ElementChar createRun(String name) {
        // The new run starts from the document-wide character defaults, which every later layer
        // overrides.
        ElementChar fmt = new ElementChar(document.getHeader());
        fmt.apply(document.getHeader().getCharProps());

		// default cell style - do first, so others win
        if (count > 0 && getContainer().table.getCellProps().getName2() != null)
            applyStyle(fmt, document.getHeader().getStyleByName(getContainer().table.getCellProps().getName2()), 0);

		// list style (if any)
        int listId = getContainer().paragraph.getProps().getResolvedListIndex().getListId();
        int sub = getContainer().paragraph.getProps().getResolvedListLevel();
        if (listId != -1 && sub != -1) {
            // A sub-list slot can be null after padding, which the null check here covers.
            ParaSubList list = document.getHeader().getSubListAt(listId, sub);
            if (list != null && list.getName2() != null && list.getName2().length() > 0)
                applyStyle(fmt, document.getHeader().getStyleByName(list.getName2()), 0);
        }

        ParaStyle style2;
        // An empty or null name falls back to the default character style (type 1).
        if (name != null && name.length() > 0)
            style2 = document.getHeader().getStyleByName(name);
        else
            style2 = document.getHeader().getDefaultStyle(1);
        if (style2 != null)
            applyStyle(fmt, style2, 0);

        // The result is pushed into the current, text and break runs so all three agree.
        if (getContainer().lastChar != null)
            getContainer().lastChar.apply(fmt);
        getContainer().textChar.apply(fmt);
        getContainer().breakChar.apply(fmt);
        return fmt;
    }

    /**
     * The parent chain is applied before the style's own properties, so the nearest style wins. A
     * depth over 10 stops circular chains, and a style naming itself is not followed.
     */
    private void applyStyle(ElementChar fmt, ParaStyle style,
                            int depth) {
        // Starting at depth 0, a chain reaches at most depth 10, so no more than 11 styles are
        // applied per call.
        if (depth > 10) {
            // stop on a too deep (possibly circular) chain of styles
            return;
        }
        String name3 = style.getNextStyleName();
        // A style is treated as naming itself when its next style name equals its display name.
        if (name3 != null && name3.length() > 0 && !name3.equals(style.getDisplayName())) {
            ParaStyle base = document.getHeader().getStyleByName(name3);
            if (base != null)
                applyStyle(fmt, base, depth + 1);
        }
        // The style's own properties are applied after its parents, so they override them.
        fmt.apply(style.getCharProps());
    }

    /**
     * A section is only opened at the top level: count must be 0, there must be no shape, no
     * container may be of a nonzero kind, and every parse state must be idle.
     */
    private void startSectionIfNeeded() {
        // The flag set elsewhere is the only way in. Without it, no section is created here.
        if (!sectionOpen)
            return;

        // only create a section if nothing came before
        boolean check = true;
        // A positive count or an active shape state is enough to block the section without
        // checking the stacks.
        if (count != 0 || getShapeState() != null) {
            check = false;
        }
        if (check) {
            // Containers are walked by markerStack size and parse states by nodeStack size, so the
            // two stacks must line up with containerAt and stateOf.
            for (int i = 0; i < markerStack.size(); i++) {
                if (containerAt(i).kind != 0) {
                    Diagnostics.trap();
                    check = false;
                    break;
                }
            }
        }
        if (check) {
            for (int i = 0; i < nodeStack.size(); i++)
                if (stateOf(i).state !=  ParseState2.STATE_IDLE) {
                    Diagnostics.trap();
                    check = false;
                    break;
                }
        }

        if (check) {
            // The section goes into the current container's body, and its column info becomes the
            // current word element.
            section = new ElementSection(document.getHeader());
            getContainer().listBody.add(section);
            wordElement = section.getColumnInfo();
            // Clearing the flag makes this create at most one section per opening.
            sectionOpen = false;
        }
    }

    private void newParagraph() {
        beginParagraph(new ElementPara());
    }

    private void beginParagraph(ElementPara para) {
        // The paragraph is added to the outer body before listBody is switched to its own body.
        // applyTableState therefore still sees the container as it was outside the paragraph.
        getContainer().paragraph = para;
        getContainer().listBody.add(getContainer().paragraph);
        applyTableState(getContainer());
        getContainer().listBody = getContainer().paragraph.getBody();
        // A paragraph that already starts with a run reuses it, so textChar and lastChar are the
        // same object. Otherwise a fresh run is added, and lastChar starts as a copy of textChar.
        if (para.getBody().size() == 0 || !(para.getBody().first() instanceof ElementChar)) {
            getContainer().textChar = new ElementChar(document.getHeader());
            // lastChar is a copy, so formatting changes to the pending run leave textChar alone,
            // and resetState can compare the two to see whether anything changed.
            getContainer().lastChar = new ElementChar(getContainer().textChar);
            getContainer().listBody.add(getContainer().lastChar);
        } else
            getContainer().textChar = (getContainer().lastChar = (ElementChar) para.getBody().first());

        // At paragraph start the pending run and the run in the body are the same object, which
        // appendRun relies on for its equality test.
        getContainer().breakChar = getContainer().lastChar;
    }

    private void flushPerms() {
        // Permissions are added to whatever body is current when this is called, so the caller
        // decides where they land.
        if (getContainer().permissions.size() > 0) {
            for (ElementPerm perm : getContainer().permissions) {
                getContainer().listBody.add(perm);
            }
            // Pending permissions are added to the current body in order and then cleared, so each
            // is added once.
            getContainer().permissions.clear();
        }
    }

    /**
     * If the character state changed and we are not in a table, create a new run flagged dirty and add it.
     */
    private static void resetState(WordMLParser me) {
        // This only runs outside tables. The new run is marked dirty and is merged into a
        // preceding run instead of being added when one exists.
        if (!me.getContainer().inTable && (!me.getContainer().lastChar.equals(me.getContainer().textChar))) {
            // The new run copies the paragraph's base formatting, so run-level changes made since
            // the last reset are dropped.
            me.getContainer().lastChar = new ElementChar(me.getContainer().textChar);
            me.getContainer().lastChar.dirty = true;
            Element element = me.lastElement();
            // type 3 is a character run
            if (element != null && element.getType() == 3) {
                ((ElementChar) element).apply(me.getContainer().lastChar);
                // After merging, the existing run becomes both the pending run and the break run,
                // and no element is added.
                me.getContainer().lastChar = me.getContainer().breakChar = (ElementChar) element;
            } else {
                me.getContainer().listBody.add(me.getContainer().lastChar);
            }
            me.getContainer().breakChar = me.getContainer().lastChar;
        }
    }

    /**
     * Returns the font-set index to use for the given text: 0 for ascii, 1 for high-ansi, or
     * whatever CharsetNames resolves.
     */
    public static int getFontIndex(String content, ElementChar fmt) {
        FontProperty props = fmt.getResolvedFont();

        int set;
        // Font set 0 is forced for a dirty run whose complex-script font is Times New Roman and
        // whose ascii and high-ansi fonts are both set and equal. Any other run is resolved from
        // its content.
        if (!fmt.dirty || props.getComplexScript() == null || !props.getComplexScript().equals("Times New Roman") || props.getAscii() == null || props.getHighAnsi() == null || !props.getAscii().equals(props.getHighAnsi()))
            set = CharsetNames.resolveFontSet(content, !fmt.explicit.booleanValue() && fmt.dirty.booleanValue(), props.getHint(), "EN-US", "CP1252");
        else
            set = 0;

        // if the resolved font set isn't defined, fall back to the ascii, then the high-ansi font
        if (fmt.getFontBySet(set) == null) {
            // If the run has neither an ascii nor a high-ansi name, the resolved set is returned
            // even though it has no font.
            if (fmt.getFont().getAscii() != null && fmt.getFont().getAscii().length() > 0)
                set = 0;
            else if (fmt.getFont().getHighAnsi() != null && fmt.getFont().getHighAnsi().length() > 0)
                set = 1;
        }
        return set;
    }

    /**
     * Image references are gathered from VML imagedata, then DrawingML blips, then VML fills. Ids
     * unknown to lookupImageId (-1) are skipped, and a repeated target is added again.
     */
    private List<ElementDrawing.DrawingImage> loadDrawingImages(String xml) throws UnsupportedEncodingException, TinyException {
        // The XML string is encoded as UTF-8 before parsing, so the parser always receives the
        // same byte encoding whatever the platform default is.
        XmlDocument data = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
        List<ElementDrawing.DrawingImage> refs = new ArrayList<ElementDrawing.DrawingImage>();

        // first look for VML
        XmlNodeList imageList = data.selectNodesWithNamespace("v", "urn:schemas-microsoft-com:vml", "//v:imagedata");
        if (imageList != null) {
            for (Iterator iterator = imageList.iterator(); iterator.hasNext(); ) {
                XmlElement2 element = (XmlElement2) iterator.next();
                // Both VML passes read r:id and the DrawingML pass reads r:embed, all in the
                // relationships namespace.
                String target = element.readAttributeValueNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if (target != null && target.length() != 0) {
					// lookupImageId turns the relationship id into a picture id, and -1 marks one
					// it does not know.
					int xx3 = lookupImageId(target);
					if (xx3 != -1)
                    refs.add(new ElementDrawing.DrawingImage(target, xx3));
				}
            }
        }

        // then look for drawingML
        imageList = data.selectNodesWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "//a:blip");
        if (imageList != null) {
            for (Iterator iterator = imageList.iterator(); iterator.hasNext(); ) {
                XmlElement2 element = (XmlElement2) iterator.next();
                String target = element.readAttributeValueNs("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if (target != null && target.length() != 0) {
					int xx3 = lookupImageId(target);
					if (xx3 != -1)
                    refs.add(new ElementDrawing.DrawingImage(target, xx3));
				}
            }
        }

        // then look for the fill images
        imageList = data.selectNodesWithNamespace("v", "urn:schemas-microsoft-com:vml", "//v:fill");
        if (imageList != null) {
            for (Iterator iterator = imageList.iterator(); iterator.hasNext(); ) {
                XmlElement2 element = (XmlElement2) iterator.next();
                String target = element.readAttributeValueNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if (target != null && target.length() != 0) {
					int xx3 = lookupImageId(target);
					if (xx3 != -1)
                    refs.add(new ElementDrawing.DrawingImage(target, xx3));
				}
            }
        }

        // The list keeps source order within each pass, and it is empty when no known image is
        // referenced.
        return refs;
    }
}
