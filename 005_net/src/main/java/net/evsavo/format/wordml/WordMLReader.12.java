package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import net.evsavo.document.BorderProvider;
import net.evsavo.document.Document;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.OpcPackageReader;

import org.apache.log4j.Logger;

/**
 * Reads an Office ML (WordML) document into a Document.
 */
public class WordMLReader extends OfficeMLReader {

    private ParaStyle currentStyle; // the style being read, null outside of a style definition

    private static String[] nameTable = null;

    private OpcPackageReader packageReader;

    private TableStyles tableStyles;

    /**
     * These maps are static, so every reader instance shares them. Each is handed to applyStyleMap
     * when its element opens.
     */
    private static Map stylesMap, docDefaultsMap, styleDefaultsMap;
    private static Map pPrMap;
    private static Map numPrMap;
    private static Map listPrMap;
    private static Map pBdrMap;
    private static Map tabsMap;
    static private Map documentMap;
    static private Map bodyMap;
    static private Map paraMap;
    private Map listIdMap = new HashMap(); // list id -> list index
    /**
     * Filled by lvl pStyle while numbering is read, and consumed when the styles element closes.
     */
    private Map styleListLevels = new HashMap(); // style id -> list level that links to it
    private static Map runMap;
    private static Map rPrMap;
    private static Map tableMap;
    private static Map tblPrMap;
    private static Map trMap;
    private static Map tcMap;
    private static Map tcPrMap;
    private static Map sectPrMap;
    private static Map numberingMap;
    private static Map abstractNumMap;
    private static Map lvlMap;
    private static Map fontsMap;
    private static Map footnotesMap;
    private static Map settingsMap;
    private static Map drawingMap;
    private Map activeControls;
    private WordMLControl currentControl;

    protected Document document; // the full imported document

    private WordMLControl parentControl;

    private boolean inDocDefaults; // true while reading the docDefaults element

    private boolean readerFlag;

    private int listNumber;

    private ParaSubList currentLevel; // the list level being read

    private int listCount;

    private FootnoteProperty footnoteProperty;

    private ByteArrayOutputStream binaryBuffer;
    protected int flags;
    protected ArrayList items;
    public ArrayList elements;

    private static Logger log = Logger.getLogger(WordMLReader.class.getName());

    /**
     * Stored as a cell's visitor data, it records which borders a cell's own properties set
     * explicitly.
     */
    private static class CellBordersSet {
        private boolean leftSet;
        private boolean bottomSet = false;

        private CellBordersSet() {
            leftSet = false;
        }

        public void setLeftSet() {
            this.leftSet = true;
        }

        public void setBottom() {
            this.bottomSet = true;
        }

        public boolean isLeftSet() {
            return leftSet;
        }

        public boolean isBottom() {
            return bottomSet;
        }
    }

    /**
     *  Generic type which supports pure control commands.  These commands simply modify the values of internal
     *  variables.
     */
    private static abstract class WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) throws TinyException, WordMLException
        { }

        /**
         *  Called to handle any text content which is between the opening tag and the closing tag of the control.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param text      Any text from between the two tags.
         */
        void applyText(WordMLReader reader, String name, String text) throws WordMLException
        { }

        /**
         *  Called to handle a closing tag.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         */
        void handleEnd(WordMLReader reader, String name) throws TinyException, WordMLException
        { }

    }

    private static class spacingControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Before, after and line values are stored as the raw integers from the attributes.
            String str = attrs.getValue("w:before");
            if (str != null)
                reader.getParaStatus().paraProps.getProps().getSpacing().getBefore().setValue(Integer.parseInt(str));
            str = attrs.getValue("w:after");
            if (str != null)
                reader.getParaStatus().paraProps.getProps().getSpacing().getAfter().setValue(Integer.parseInt(str));

            // The line rule is read only when w:line is present. Without a recognised rule
            // attribute, the previous rule is kept.
            str = attrs.getValue("w:line");
            if (str != null) {
                int line = Integer.parseInt(str);
                reader.getParaStatus().paraProps.getProps().getSpacing().getLine().setValue(line);
                // Two attribute spellings are accepted, each with its own value spelling.
                // w:line-rule with "at-least" is checked first, then w:lineRule with "atLeast".
                // Rule codes: exact -1, at least 1, anything else 0.
                str = attrs.getValue("w:line-rule");
                if (str != null) {
                    if (str.equals("exact"))
                        reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(-1);
                    else if (str.equals("at-least"))
                        reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(1);
                    else
                        reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(0);
                } else {
                    str = attrs.getValue("w:lineRule");
                    if (str != null) {
                        if (str.equals("exact"))
                            reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(-1);
                        else if (str.equals("atLeast"))
                            reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(1);
                        else
                            reader.getParaStatus().paraProps.getProps().getSpacing().getLineRule().setValue(0);
                    }
                }
            }
        }
    }

    private static class bidiControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Bidi also sets alignment: right when on, left when off. This replaces any alignment
            // already set on these properties.
            boolean b = isOn(attrs.getValue("w:val") );
            reader.getParaStatus().paraProps.getProps().getBidi().setValue(b);
            reader.getParaStatus().paraProps.getProps().getAlignment().setValue(b ? 'r' : 'l');

        }
    }

    private static class tabs_tabControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            TabAttributes tab = new TabAttributes();

            String type = attrs.getValue("w:val");
            if (type != null)
                tab.setDocxTabStop(type);

            String ldr = attrs.getValue("w:leader");
            if (ldr != null)
                tab.setDocxLeader(ldr);

            // w:pos is required. parseInt throws NumberFormatException when it is absent.
            tab.setPosition(Integer.parseInt(attrs.getValue("w:pos")));

            // Each tab element appends a stop to the paragraph's tab list.
            reader.getParaStatus().paraProps.getProps().getTabs().addTab(tab);
        }
    }

    private static class tabsControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            reader.applyStyleMap( tabsMap );
        }
    }

    private static class para_shdControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Properties that already have a background keep it. Shading is applied only while
            // none is set.
            if (reader.getParaStatus().paraProps.getProps().getBackground().isSet())
                return;
            reader.applyShading(attrs, reader.getParaStatus().paraProps.getProps().getBackground(), false);
        }
    }

    private static class insideVControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // The top of propsStack must implement BorderProvider. The enclosing style, pPr or
            // cell element is expected to have pushed it.
            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getVertical());
        }
    }

    private static class insideHControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getHorizontal());
        }
    }

    private static class bdr_betweenControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // The border between paragraphs is written to whichever properties sit on top of
            // propsStack.
            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getBetween());
        }
    }

    private static class bdr_rightControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            BorderProvider props = (BorderProvider) reader.getParaStatus().propsStack.peek();
            reader.applyBorder(attrs, props.getBorder().getRight());
            // The cell's CellBordersSet is marked only when the stack top is the cell's own
            // properties. It is not marked when the stack top is, for example, a paragraph inside
            // the cell, or when the cell has no visitor data.
            if (reader.getParaStatus().cell != null && reader.getParaStatus().cell.getProps() == props) {
                CellBordersSet bset = (CellBordersSet) reader.getParaStatus().cell.getVisitorData();
                if (bset != null)
                    bset.setLeftSet();
            }
        }
    }

    private static class bdr_bottomControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            BorderProvider props = (BorderProvider) reader.getParaStatus().propsStack.peek();
            reader.applyBorder(attrs, props.getBorder().getBottom());
            // The cell's CellBordersSet is marked only when the border went onto the cell's own
            // properties and the cell carries such visitor data.
            if (reader.getParaStatus().cell != null && reader.getParaStatus().cell.getProps() == props) {
                CellBordersSet bset = (CellBordersSet) reader.getParaStatus().cell.getVisitorData();
                if (bset != null)
                    bset.setBottom();
            }
        }
    }

    private static class bdr_leftControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getLeft());
        }
    }

    private static class bdr_topControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyBorder(attrs, ((BorderProvider) reader.getParaStatus().propsStack.peek()).getBorder().getTop());
        }
    }

    private static class pBdrControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyStyleMap( pBdrMap );
        }
    }

    private static class ilfoControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // Integer.parseInt throws NumberFormatException when w:val is missing or not a number.
            int listIndex = Integer.parseInt(attrs.getValue("w:val"));

            // A list id of 0 switches numbering off for the paragraph. An id missing from
            // listIdMap leaves the list index untouched.
            if (listIndex == 0)
                reader.getParaStatus().paraProps.getListIndex().setOff(true);
            else {
                // listIndex is boxed to Integer, so listIdMap must be keyed by Integer for the
                // lookup to match.
                Integer num = (Integer) reader.listIdMap.get(listIndex);
                if (num != null)
                    reader.getParaStatus().paraProps.getListIndex().setValue(num);
            }
        }
    }

    private static class ilvlControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.getParaStatus().paraProps.getListLevel().setValue(Integer.parseInt(attrs.getValue("w:val")));
        }
    }

    private static class listPrControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyStyleMap( listPrMap );
        }

        void handleEnd(WordMLReader reader, String name) throws TinyException, WordMLException
        {
            // Numbering is finished at the closing tag, once both the ilfo and ilvl children have
            // been read.
            finishNumbering(reader);
        }
    }

    private static class numPrControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            reader.applyStyleMap( numPrMap );
        }

        void handleEnd(WordMLReader reader, String name) throws TinyException, WordMLException
        {
            // Numbering is finished at the closing tag, once both the ilfo and ilvl children have
            // been read.
            finishNumbering(reader);
        }
    }

    private static class widowControlControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // A missing w:val means on. Only "off" and "0" switch it off, so any other value,
            // including "false", turns widow control on.
            String on = attrs.getValue("w:val");
            if (on == null)
                reader.getParaStatus().paraProps.getProps().getWidows().setValue(true);
            else
                reader.getParaStatus().paraProps.getProps().getWidows().setValue(!on.equals("off") && !on.equals("0"));
        }
    }

    private static class pageBreakBeforeControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // A missing w:val means on. Only "off" and "0" turn page break before off.
            String on = attrs.getValue("w:val");
            if (on == null)
                reader.getParaStatus().paraProps.getProps().getPageBreakBefore().setValue(true);
            else
                reader.getParaStatus().paraProps.getProps().getPageBreakBefore().setValue(!on.equals("off") && !on.equals("0"));
        }
    }

    private static class keepLinesControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // A missing w:val means on. Only "off" and "0" turn keep lines together off.
            String on = attrs.getValue("w:val");
            if (on == null)
                reader.getParaStatus().paraProps.getProps().getKeepTogether().setValue(true);
            else
                reader.getParaStatus().paraProps.getProps().getKeepTogether().setValue(!on.equals("off") && !on.equals("0"));
        }
    }

    private static class keepNextControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // A missing w:val means on. Only "off" and "0" turn keep with next off.
            String on = attrs.getValue("w:val");
            if (on == null)
                reader.getParaStatus().paraProps.getProps().getKeepWithNext().setValue(true);
            else
                reader.getParaStatus().paraProps.getProps().getKeepWithNext().setValue(!on.equals("off") && !on.equals("0"));
        }
    }

    private static class pStyleControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            ParaStyle style = reader.document.getHeader().getStyle(attrs.getValue("w:val"));
            // Inside a style definition, the referenced style's paragraph and character properties
            // are copied straight in. In body text, only the style id is recorded, and
            // applyParaStyle does the rest.
            if (reader.currentStyle != null) {
                reader.getParaStatus().paraProps.assign(style.getPara());
                reader.getParaStatus().paraProps.getProps().getStyle().setValue(style.getId());

                if (reader.getParaStatus().charProps != null)
                    reader.getParaStatus().charProps.assign(style.getChar(), 47);
                if (reader.currentStyle == null) {
                    reader.getParaStatus().runProps.assign(style.getChar(), 47);
                    reader.getParaStatus().defaultRunProps.assign(style.getChar(), 47);
                }
            } else {
                reader.getParaStatus().paraProps.getProps().getStyle().setValue(style.getId());
                reader.applyParaStyle();
            }
        }
    }

    private static class pPrControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Decides where paragraph properties go: into the style being defined, into the
            // document defaults inside docDefaults, or otherwise into the paragraph already in the
            // status.
            if (reader.currentStyle != null)
                reader.getParaStatus().paraProps = reader.currentStyle.getPara();
            else if (reader.inDocDefaults)
                reader.getParaStatus().paraProps = reader.document.getHeader().getParaProps();
            reader.applyStyleMap( pPrMap );
            reader.getParaStatus().inParaProps = true;
            // Run properties nested in pPr belong to the paragraph's own rPr, so charProps is
            // redirected there. The previous target is kept in savedCharProps, which must be read
            // before charProps is overwritten. Because it is a single field, pPr elements cannot
            // nest.
            reader.getParaStatus().savedCharProps = reader.getParaStatus().charProps;
            reader.getParaStatus().charProps = reader.getParaStatus().paraProps.getProps().getrPr();
            // Border controls read the top of propsStack, so the paragraph properties stay on it
            // until handleEnd pops them.
            reader.getParaStatus().propsStack.push(reader.getParaStatus().paraProps.getProps());
        }

        void handleEnd(WordMLReader reader, String name) {
            // paragraph control is gone
            if (reader.currentStyle != null)
                reader.getParaStatus().paraProps = null;
            reader.getParaStatus().inParaProps = false;
            // Restores the run-property target captured in applyAttributes and pops the entry
            // pushed there. Both steps must mirror that method.
            reader.getParaStatus().charProps = reader.getParaStatus().savedCharProps;
            reader.getParaStatus().propsStack.pop();
        }
    }

    private static class style_nameControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            String on = attrs.getValue("w:val");
            // Valid only inside a style element, where currentStyle is set.
            reader.currentStyle.setName(on);
        }
    }

    private static class lockedControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Valid only inside a style element, where currentStyle is set.
            reader.currentStyle.getLocked().setValue(isOn(attrs.getValue("w:val")));
        }
    }

    private static class linkControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            String on = attrs.getValue("w:val");
            // Valid only inside a style element. The linked style id is stored as given.
            reader.currentStyle.getLinkStyle().setValue(on);
        }
    }

    static private class basedOnControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            String on = attrs.getValue("w:val");
            // Valid only inside a style element. The id is resolved later, when the styles element
            // closes.
            reader.currentStyle.getBasedOn().setValue(on);
        }
    }

    private static class styleControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // Table styles read for an earlier style element must not leak into this one.
            reader.tableStyles = null;

            // The style is registered first under the id returned by addImportStyle, then looked
            // up by that id. Its id is replaced with w:styleId below.
            String styleId = reader.document.getHeader().addImportStyle( new ParaStyle( reader.document ) );
            reader.currentStyle = reader.document.getHeader().getStyle(styleId);
            String styleType = attrs.getValue("w:type");
            // Type codes: paragraph 1, character 2, table 3, list or numbering 4. The default flag
            // is only read when w:type is present.
            if (styleType != null) {
                if (styleType.equals("paragraph"))
                    reader.currentStyle.setStyleType(1);
                else if (styleType.equals("character"))
                    reader.currentStyle.setStyleType(2);
                else if (styleType.equals("table"))
                    reader.currentStyle.setStyleType(3);
                else if (styleType.equals("list") || styleType.equals("numbering"))
                    reader.currentStyle.setStyleType(4);
                else
                    Checks.unexpected();
                String isDef = attrs.getValue("w:default");
                // An empty w:default does not mark the style as the default.
                if (isDef != null && isDef.length() > 0 && isOn(isDef))
                    reader.currentStyle.setDefaultStyle(true);
            }
            reader.currentStyle.setId(attrs.getValue("w:styleId"));
            reader.currentStyle.getPara().getProps().getStyle().setValue(reader.currentStyle.getId());
            // Pushing the style's paragraph properties lets border controls inside the style
            // definition write to this style. handleEnd pops them.
            reader.applyStyleMap( styleDefaultsMap );
            reader.getParaStatus().propsStack.push(reader.currentStyle.getPara().getProps());
        }

        void handleEnd(WordMLReader reader, String name) {
            // A paragraph style with no basedOn gets the document default character and paragraph
            // properties. This applies only to type 1 styles.
            if (reader.currentStyle.getBasedOn().getValue() == null && reader.currentStyle.getStyleType() == 1) {
                reader.currentStyle.getChar().assign(reader.document.getHeader().getCharProps(), 22);
                reader.currentStyle.getPara().assign(reader.document.getHeader().getParaProps(), 22);
                reader.copyDefaults(0);
                reader.copyDefaults(2);
            }

            // A bidi paragraph setting in a table style makes its table properties right-to-left.
            // This is done without marking them dirty.
            if (reader.currentStyle.getTableProps() != null && reader.currentStyle.getPara().getProps().getBidi().getValue())
                reader.currentStyle.getTableProps().getLtr().setValueNoDirty(false);

            // All per-style state is cleared, and the stack entry pushed in applyAttributes is
            // popped. Until this point, name, locked, link and basedOn controls may rely on
            // currentStyle.
            reader.currentStyle = null;
            reader.getParaStatus().paraProps = null;
            reader.getParaStatus().charProps = null;
            reader.getParaStatus().propsStack.pop();
        }
    }

    private static class pPrDefaultControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            reader.applyStyleMap( styleDefaultsMap );
        }
    }

    private static class rPrDefaultControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            reader.applyStyleMap( styleDefaultsMap );
        }
    }

    private static class docDefaultsControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // While this flag is set, pPr writes into the header's default paragraph properties.
            reader.inDocDefaults = true;
            reader.applyStyleMap( docDefaultsMap );
        }

        void handleEnd(WordMLReader reader, String name) throws TinyException, WordMLException
        {
            // Clearing the targets stops later elements from writing into the document defaults.
            reader.inDocDefaults = false;
            reader.getParaStatus().charProps = null;
            reader.getParaStatus().paraProps = null;
        }

    }

    private static class stylesControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        @Override
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            reader.applyStyleMap( stylesMap );
        }

        void handleEnd(WordMLReader reader, String name) {
            // Pass one links each numbering level to the style that named it in lvl pStyle. It
            // also marks that style's list as an outline when the style carries a list index.
            for (Object o: reader.styleListLevels.entrySet()) {
                Map.Entry entry = (Map.Entry) o;
                ParaStyle style = reader.document.getHeader().getStyle((String) entry.getKey());
                ((ParaSubList) entry.getValue()).setStyle(style.getId());
                if (style.getPara().getListIndex().isSet()) {
                    ParaList list = reader.document.getHeader().getListByIndex(style.getPara().getListIndex().getValue());
                    if (list != null)
                        list.setOutline(true);
                }
            }
            // styles without a list inherit the list of the nearest based-on style that has one
            for (Object o: reader.document.getHeader().styleCollection()) {
                ParaStyle style = (ParaStyle) o;
                ParaStyle original = style;
                Set visited = new HashSet();
                visited.add(style);
                while (!style.getPara().getListIndex().isSet() && style.getBasedOn().getValue() != null) {
                    style = reader.document.getHeader().getStyle(style.getBasedOn().getValue());
                    if (!visited.add(style))
                        break;
                    if (!style.getPara().getListIndex().isSet())
                        continue;

                    original.getPara().getListIndex().setValue(style.getPara().getListIndex().getValue());
                    break;
                }

            }

            // This pass runs after list indices have been copied down the basedOn chains, so
            // resolveBasedOn sees every style with its inherited list index already in place.
            for (Object o: reader.document.getHeader().styleCollection()) {
                reader.resolveBasedOn((ParaStyle) o, ((ParaStyle) o).getBasedOn().getValue());
            }
        }
    }

    private static class lvlJcControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // currentLevel must have been set by the enclosing level element.
            reader.currentLevel.getJustify().setDocxJustify(attrs.getValue("w:val"));
        }
    }

    private static class lvlTextControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            String docxTxt = attrs.getValue("w:val");
            if (docxTxt == null)
                docxTxt = "";

            StringBuilder text = new StringBuilder();
            ArrayList nums = new ArrayList();

            // Each "%N" placeholder is copied into the bullet text as its digit, and its position
            // is recorded at slot N-1 of nums. For example, "%1.%2." gives the text "1.2." and
            // nums [0, 2]. Slots for levels that never appear stay -1, so "%3)" gives [-1, -1, 0].
            for (int loop=0; loop < docxTxt.length(); loop++) {

                // A '%' that is the last character is kept as a literal '%'. A '%' followed by a
                // non-digit keeps only the following character.
                if (docxTxt.charAt(loop) == '%' && loop != (docxTxt.length() - 1)) {
                    char ch = docxTxt.charAt(++loop);
                    if (!Character.isDigit(ch))
                        text.append(ch); // probably an error in DocX file, we have % not followed by a number
                    else {
                        int indx = ch - '1';
                        while (nums.size() <= indx)
                            nums.add(-1);
                        nums.set(indx, text.length());
                        text.append(ch);
                    }
                }
                else
                    text.append(docxTxt.charAt(loop));
            }

            int[] numsA = new int[nums.size()];
            for (int loop=0; loop<numsA.length; loop++)
                numsA[loop] = (Integer) nums.get(loop);

            // The bullet text holds the level digits in place of the placeholders. setNumbers
            // gives their positions in that text.
            reader.currentLevel.setBullet(text.toString());
            reader.currentLevel.setNumbers(numsA);
        }
    }

    private static class lvlRestartControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            // currentLevel must be set, and w:val must be numeric.
            reader.currentLevel.getLvlRestart().setValue(Integer.parseInt(attrs.getValue("w:val")));
        }
    }

    private static class lvlpStyleControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {

            String styleName = attrs.getValue("w:val");
            // The level is tied to its style only when the styles element closes. A later level
            // naming the same style replaces the earlier one.
            reader.styleListLevels.put(styleName, reader.currentLevel);
        }
    }

    private static class nfcControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // The numeric format code is stored as the level's number type. A non-numeric w:val
            // throws.
            reader.currentLevel.getNumFmt().setRtfNumType(Integer.parseInt(attrs.getValue("w:val")));
        }
    }

    private static class startControl extends WordMLControl {
        /**
         *  Called to handle the attributes which may be included with the control.  There is no content yet, only
         *  the opening tags.
         *  @param reader            The reader we are populating the control.
         *  @param name      The name of the control
         *  @param attrs     The attributes included with the control.
         */
        public void applyAttributes(WordMLReader reader, String name, OfficeMLAttributes attrs) {
            // currentLevel must be set, and w:val must be numeric.
            reader.currentLevel.getStartAt().setValue(Integer.parseInt(attrs.getValue("w:val")));
        }
    }


}
