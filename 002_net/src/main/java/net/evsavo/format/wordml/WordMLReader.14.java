package net.evsavo.format.wordml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.AttrList;
import net.evsavo.document.CellWidths;
import net.evsavo.document.ContentType;
import net.evsavo.document.ElementBlock;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementChart;
import net.evsavo.document.ElementMark;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowProps;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.ElementTextbox;
import net.evsavo.document.PptxAttrProperty;
import net.evsavo.document.FontNames;
import net.evsavo.document.StyleSheet;
import net.evsavo.document.DocumentPart;
import net.evsavo.env.Check;
import net.evsavo.env.xml.PartParser;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeDocument;

/**
 * Parses a WordML document; the nested controls handle the individual XML elements.
 */

public class WordMLReader implements OfficeDocument {

    /**
     * These maps are static, so every reader instance shares the same three.
     */
    private static Map shapeMap;
    private static Map appendMap;
    private static Map floatMap;
    protected ArrayList children;

    private int currentIndex = -1;
    private boolean flagged;
    private List pendingItems = new ArrayList();
    private LinkedList contextStack;
    private PartParser xmlReader;
    private Map fontMap = new HashMap();
    /**
     * Default namespace prefixes; the fields are not final, so they can be changed from these
     * values.
     */
    private String officePrefix = "o";
    private String spreadsheetPrefix = "ss";
    private String word10Prefix = "w10";
    private Map colorMap = new HashMap();
    private ElementSection currentSection;
    private int depth2;
    public ArrayList items;
    private FontNames currentStyle;
    private ContentType contentType;
    /**
     * cellWidths starts null.
     */
    private CellWidths cellWidths = null;

    private static class compControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            // The modifier is added to the current list only when isAllowed accepts the tag name;
            // otherwise it is dropped. The other alpha and blue modifier controls below follow the
            // same rule.
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }

    private static class blueOffControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }

    private static class blueModControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }

    private static class blueControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }

    private static class alphaOffControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }

    private static class alphaModControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }

    private static class alphaControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            if (isAllowed(rd, rd.tagNameAt(rd)))
                getCurrentList(rd).add(property);
        }

    }

    private static class prstClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            // Each colour control passes its own qualified tag name, so applyColor can tell the
            // six colour forms apart.
            applyColor(rd, "a:prstClr", rd, attrs);
        }

    }

    private static class sysClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:sysClr", rd, attrs);
        }

    }

    private static class hslClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:hslClr", rd, attrs);
        }

    }

    private static class scrgbClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:scrgbClr", rd, attrs);
        }

    }

    private static class srgbClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:srgbClr", rd, attrs);
        }

    }

    private static class schemeClrControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            applyColor(rd, "a:schemeClr", rd, attrs);
        }

    }

    private static class folHlinkControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            // The map is switched before the current property is fetched and added to the target
            // list, and setSpacing runs only after the property is in that list.
            setCurrentMap(rd, getFolHlinkMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class clrScheme_hlinkControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getClrSchemeHlinkMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class accent6Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            // accent1 through accent6 all share one map, so their child elements are handled the
            // same way.
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class accent5Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class accent4Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class accent3Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class accent2Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class accent1Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getAccentMap());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class lt2Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getLt2Map());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class dk2Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getDk2Map());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class lt1Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getLt1Map());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class dk1Control extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getDk1Map());
            PptxAttrProperty property = (PptxAttrProperty) getCurrentProperty(rd);
            getTargetList(rd).add(property);
            setSpacing(rd, property);
        }

    }

    private static class fmtSchemeControl extends WordMLControl {

        /**
         * The name attribute goes into a fresh AttrList on the theme, then the reader's current
         * format scheme is pointed at the theme's scheme for the children of this element.
         */
        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getFmtSchemeMap());
            AttrList b = new AttrList();
            b.add(new StyleSheet("name", attrs.getValue("name")));
            getTheme(rd).setFmtSchemeAttrs(b);
            setFmtScheme(rd, getTheme(rd).getFmtScheme());
        }

        /**
         * At the end of the element the current format scheme is cleared to null, so it applies
         * only between the start and end tags.
         */
        void apply(WordMLReader rd, String str) {
            setFmtScheme(rd, null);
        }

    }

    private static class clrSchemeControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getClrSchemeMap());
            AttrList b = new AttrList();
            b.add(new StyleSheet("name", attrs.getValue("name")));
            getTheme(rd).setClrSchemeAttrs(b);
            setClrScheme(rd, getTheme(rd).getClrScheme());
        }

        /**
         * Clearing at the end limits the current colour scheme to the children of this element.
         */
        void apply(WordMLReader rd, String str) {
            setClrScheme(rd, null);
        }

    }

    private static class fontSchemeControl extends WordMLControl {

        /**
         * The scheme name is stored twice: in the theme's font scheme attributes and in the report
         * properties.
         */
        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            AttrList b = new AttrList();
            b.add(new StyleSheet("name", attrs.getValue("name")));
            getTheme(rd).setFontSchemeAttrs(b);
            setCurrentMap(rd, getFontSchemeMap());
            getReport(rd).getProperties().setFontSchemeName(attrs.getValue("name"));
        }

    }

    private static class themeElementsControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getThemeElementsMap());
        }

        /**
         * The theme is published to the report properties only at the end tag, after every child
         * element has filled it in.
         */
        void apply(WordMLReader rd, String str) {
            getReport(rd).getProperties().setTheme(getTheme(rd));
        }

    }

    private static class TitleControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            // Each call appends info to the current title instead of replacing it, so text
            // delivered as "Ann" then "ual" ends up as "Annual". The subject, keywords,
            // description and author controls below follow the same rule.
            getReport(rd).getProperties().setTitle((getReport(rd).getProperties().getTitle() + info));
        }

    }

    private static class SubjectControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            getReport(rd).getProperties().setSubject((getReport(rd).getProperties().getSubject() + info));
        }

    }

    private static class KeywordsControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            getReport(rd).getProperties().setKeywords(getReport(rd).getProperties().getKeywords() + info);
        }

    }

    private static class DescriptionControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            getReport(rd).getProperties().setDescription((getReport(rd).getProperties().getDescription() + info));
        }

    }

    private static class AuthorControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            getReport(rd).getProperties().setAuthor((getReport(rd).getProperties().getAuthor() + info));
        }

    }

    private static class DocumentPropertiesControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, XmlAttributes attrs) {
            setCurrentMap(rd, getDocPropsMap());
        }

    }

    private static class AppVersionControl extends WordMLControl {

        public void apply(WordMLReader rd, String str, String info) {
            try {
                // The version is parsed as a float and truncated, so "16.0" gives 16 and "12.5"
                // gives 12. Text that does not parse calls Check.trap and leaves the stored
                // version unchanged.
                float fVal = Float.parseFloat(info);
                getReport(rd).getProperties().setAppVersion((int) fVal);
            } catch (NumberFormatException ex) {
                Check.trap();
            }
        }

    }

    /**
     * Cursor state for the document being built: the open paragraph, run bounds, table, row and
     * cell with their props, the text gathered so far, and the mark stack.
     */
    private static class DocPos {
        public ElementPara para;
        public ElementChar startChar;
        public ElementChar endChar;
        public ElementChar lastChar;
        public LinkedList pendingRuns;
        public ElementTable table;
        public ArrayList cells;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public boolean inTable;
        public StringBuffer text;
        public int markIndex;
        public DocumentPart block;
        public int depth;

        public LinkedList markStack;

        public DocPos() {
            para = null;
            lastChar = null;
            endChar = null;
            startChar = null;
            table = null;
            cells = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            inTable = false;
            // pendingRuns starts null while text and markStack start empty, so a list has to be
            // assigned before runs are added.
            pendingRuns = null;
            text = new StringBuffer();
            // markIndex starts at -1 and depth at 0 in a fresh position.
            markIndex = -1;
            block = null;
            depth = 0;
            markStack = new LinkedList();
        }

        /**
         * A copy gets its own text buffer and markStack list, so appending to one copy's text or
         * pushing and popping its marks leaves the other alone. para, table, row, cell, block,
         * pendingRuns and cells are shared references, so changes to those objects show through
         * both copies.
         */
        public DocPos(DocPos pos) {
            para = pos.para;
            startChar = pos.startChar;
            endChar = pos.endChar;
            lastChar = pos.lastChar;
            pendingRuns = pos.pendingRuns;
            table = pos.table;
            cells = pos.cells;
            row = pos.row;
            cell = pos.cell;
            tableProps = pos.tableProps;
            rowProps = pos.rowProps;
            cellProps = pos.cellProps;
            inTable = pos.inTable;
            text = pos.text;
            // the copy gets its own text buffer
            text = new StringBuffer(pos.text.toString());
            markIndex = pos.markIndex;
            block = pos.block;
            depth = pos.depth;
            markStack = new LinkedList();
            // The mark elements themselves are shared; only the list holding them is new.
            markStack.addAll(pos.markStack);
        }
    }

    private static class StackVars {
        public String name;
        public Map controlMap;

        /**
         * controlMap starts null and is not set by this constructor.
         */
        public StackVars(String name) {
            this.name = name;
            controlMap = null;
        }
    }

    /**
     * Handles one XML element: its start with the attributes, its text and its end.
     */
    private static class WordMLControl {
        /**
         * Each overload does nothing by default, so a subclass overrides only the events it
         * handles: the String info overload takes the element text, the XmlAttributes overload its
         * start and the two-argument overload its end.
         */
        void apply(WordMLReader rd, String str, String info) throws WordMLException {
        }

        void apply(WordMLReader rd, String str, XmlAttributes attrs) throws WordMLException {
        }

        void apply(WordMLReader rd, String str) throws TinyException, WordMLException {
        }
    }

    /**
     * Records which of two cell border flags have been set.
     */
    private static class CellBordersSet {

        /**
         * flagged is set only by markLeft and bottomSet only by markRight; both start false.
         */
        private boolean flagged;
        private boolean bottomSet = false;

        private CellBordersSet() {
            flagged = false;
        }

        public void markLeft() {
            flagged = true;
        }

        public void markRight() {
            bottomSet = true;
        }

        public boolean isFlagged() {
            return flagged;
        }

        public boolean isBottomSet() {
            return bottomSet;
        }
    }

    /**
     * Pairs a mark with an index.
     */
    private static class MarkPair {
        public ElementMark mark;
        public int id;

        /**
         * The index argument is kept in the id field.
         */
        public MarkPair(ElementMark mark, int index) {
            this.mark = mark;
            this.id = index;
        }
    }

    /**
     * All four fields start null.
     */
    private static class BlockItem {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementChart chart;
    }
}
