package net.evsavo.format.wordml;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.BorderedProperties;
import net.evsavo.document.ContentInfo;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementSection;
import net.evsavo.document.FontNames;
import net.evsavo.document.TableBuilder;
import net.evsavo.document.TableStyle;
import net.evsavo.env.xml.PartParser;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.OfficeDocument;
import net.evsavo.util.AssertException;

public class WordMLReader implements OfficeDocument {
    private static int counter;
    /**
     * These handler tables are static and shared by every reader instance.
     */
    private static Map rootControls;
    private static Map bodyControls;
    private static Map sectionControls;
    private static Map paraControls;
    private static Map pPrControls;
    private static Map runControls;
    private static Map rPrControls;
    private static Map tableControls;
    private static Map tblPrControls;
    private static Map rowControls;
    private static Map trPrControls;
    private static Map cellControls;
    private static Map tcPrControls;
    private static Map borderControls;
    private static Map tabsControls;
    private static Map styleControls;
    private static Map listControls;
    private static Map fontControls;
    private Map activeControls;
    private LinkedList controlStack = new LinkedList<>();
    private ElementSection section;
    private int depth;
    public ArrayList items;
    private FontNames fontNames;
    private ContentInfo contentInfo;
    private TableBuilder tableBuilder;
    private int currentIndex = -1;
    private boolean styleContext;
    private String wordPrefix;
    private ByteArrayOutputStream binaryData;
    private List pendingItems = new ArrayList<>();
    private int version;
    private WordMLControl currentControl;
    protected ArrayList openItems;
    protected ArrayList closedItems;
    private PartParser parser;
    private Map listIds = new HashMap<>();

    /**
     * Handler for one WordML element.
     */
    private static class WordMLControl {
        private WordMLControl() {
        }

        void apply(WordMLReader reader, String name, XmlAttributes attrs) throws WordMLException {
        }

        void apply(WordMLReader reader, String name, String text) throws WordMLException {
        }

        void apply(WordMLReader reader, String name) throws TinyException, WordMLException {
        }
    }

    /**
     * Records which borders of a cell were set explicitly.
     */
    private static class CellBordersSet {
        private boolean flagged;
        private boolean bottomSet;

        private CellBordersSet() {
            flagged = false;
            bottomSet = false;
        }

        /**
         * Called from the right-border handler. Its flag is read through isFlagged.
         */
        public void markLeft()
        {
            flagged = true;
        }

        /**
         * Called from the bottom-border handler. Its flag is read through isBottomSet.
         */
        public void markRight() {
            bottomSet = true;
        }

        public boolean isFlagged()
        {
            return flagged;
        }

        public boolean isBottomSet() {
            return bottomSet;
        }
    }

    private static class rFontsControl extends WordMLControl {
        private rFontsControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // Theme attributes are read before the explicit font names. Where a slot gets both,
            // the explicit name below wins. asciiTheme feeds both slot 0 and slot 3.
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":asciiTheme").toString(), 0, WordMLReader.getDocPos(reader).lastChar);
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":asciiTheme").toString(), 3, WordMLReader.getDocPos(reader).lastChar);
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hAnsiTheme").toString(), 4, WordMLReader.getDocPos(reader).lastChar);
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":eastAsiaTheme").toString(), 2, WordMLReader.getDocPos(reader).lastChar);
            readThemeFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":cstheme").toString(), 1, WordMLReader.getDocPos(reader).lastChar);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":ascii").toString(), 3);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":ascii").toString(), 0);
            // "latin" is read after "ascii" into slot 0, so it wins when both are present.
            // "h-ansi" and "fareast" are alternate spellings that fill the same slots as hAnsi and
            // eastAsia.
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":latin").toString(), 0);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hAnsi").toString(), 4);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":h-ansi").toString(), 4);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":eastAsia").toString(), 2);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":fareast").toString(), 2);
            readFont(reader, attrs, new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":cs").toString(), 1);
            String hint = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hint").toString());
            // Hint values other than default, eastAsia and cs leave the existing hint unchanged.
            if (hint != null) {
                if (hint.equals("default"))
                    WordMLReader.getDocPos(reader).lastChar.getFontHint().setValue(0);
                else
                if (hint.equals("eastAsia"))
                    WordMLReader.getDocPos(reader).lastChar.getFontHint().setValue(2);
                else
                if (hint.equals("cs"))
                    WordMLReader.getDocPos(reader).lastChar.getFontHint().setValue(1);
            }
            if (WordMLReader.getDocPos(reader).lastChar.getFont(3).isSet()) {
                if (!WordMLReader.getDocPos(reader).lastChar.getFont(3).isSet())
                    WordMLReader.getDocPos(reader).lastChar.getFont(3).setValue(WordMLReader.getDocPos(reader).lastChar.getFont(3).getValue());
                if (!WordMLReader.getDocPos(reader).lastChar.getFont(4).isSet())
                    WordMLReader.getDocPos(reader).lastChar.getFont(4).setValue(WordMLReader.getDocPos(reader).lastChar.getFont(3).getValue());
            } else
            if (!WordMLReader.getDocPos(reader).lastChar.getFont(3).isSet()) {
                if (WordMLReader.getDocPos(reader).lastChar.getFont(3).isSet())
                    WordMLReader.getDocPos(reader).lastChar.getFont(3).setValue(WordMLReader.getDocPos(reader).lastChar.getFont(3).getValue());
                else
                if (WordMLReader.getDocPos(reader).lastChar.getFont(4).isSet())
                    WordMLReader.getDocPos(reader).lastChar.getFont(3).setValue(WordMLReader.getDocPos(reader).lastChar.getFont(4).getValue());
            }
        }

        private void readThemeFont(WordMLReader reader, XmlAttributes attrs, String attrName, int fontSlot, ElementChar charProps) {
            String theme = attrs.getAttribute(attrName);
            if (theme == null || theme.length() == 0)
                return;
            // minor theme fonts are numbered after the major ones
            int themeIndex = theme.startsWith("minor") ? 5 : 0;
            if (theme.endsWith("Ascii"))
                themeIndex += 3;
            else
            if (theme.endsWith("HAnsi"))
                themeIndex += 4;
            else
            if (theme.endsWith("EastAsia"))
                themeIndex += 2;
            else
            if (theme.endsWith("Bidi"))
                themeIndex++;
            else
                AssertException._assert(false);
            int themeSlot = 0;
            // The theme slot comes from which attribute was read, not from fontSlot. That lets
            // asciiTheme fill font slots 0 and 3 while recording theme slot 3 both times.
            if (attrName.equals(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":asciiTheme").toString())) {
                themeSlot = 3;
                charProps.setFont_asciiTheme(theme);
            } else
            if (attrName.equals(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hAnsiTheme").toString())) {
                themeSlot = 4;
                charProps.setFont_hAnsiTheme(theme);
            } else
            if (attrName.equals(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":eastAsiaTheme").toString())) {
                themeSlot = 2;
                charProps.setFont_eastAsiaTheme(theme);
            } else
            if (attrName.equals(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":cstheme").toString())) {
                themeSlot = 1;
                charProps.setFont_cstheme(theme);
            } else
                AssertException._assert(false);
            // Theme use is registered with the style sheet only while styles are being read.
            if (WordMLReader.isStyleContext(reader))
                reader.getContext().getStyleSheet().useThemeFont(themeSlot, themeIndex);
            String fontName = reader.getContext().getStyleSheet().getThemeFontName(themeIndex);
            // A theme with no font name behind it leaves the slot untouched. Its theme name has
            // already been stored on charProps.
            if (fontName == null)
                return;
            // The style sheet's fonts are looked up first, and findFont is only the fallback for
            // names it does not know.
            FontNames font = WordMLReader.getReport(reader).getStyleSheet().lookupFont(fontName);
            if (font == null)
                font = WordMLReader.findFont(reader, fontName);
            WordMLReader.getDocPos(reader).lastChar.getFont(fontSlot).setValue(font.getName());
        }

        private void readFont(WordMLReader reader, XmlAttributes attrs, String attrName, int fontSlot) {
            String fontName = attrs.getAttribute(attrName);
            if (fontName == null || fontName.length() == 0)
                return;
            FontNames font = WordMLReader.getReport(reader).getStyleSheet().lookupFont(fontName);
            if (font == null)
                font = WordMLReader.findFont(reader, fontName);
            WordMLReader.getDocPos(reader).lastChar.getFont(fontSlot).setValue(font.getName());
        }
    }

    private static class rStyleControl extends WordMLControl {
        private rStyleControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String styleName = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            DifferentialStyleBuilder style = WordMLReader.getReport(reader).getStyleSheet().lookupStyle(styleName);
            // An unknown style name is ignored and the run keeps its current properties.
            if (style != null) {
                WordMLReader.getDocPos(reader).lastChar.assign(style.getCharProps(), 23);
                // The style's id is recorded after its character properties are copied in.
                WordMLReader.getDocPos(reader).lastChar.getStyle().setValue(style.getId());
            }
        }
    }

    private static class rPrControl extends WordMLControl {
        private rPrControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // This step chooses where the following run properties are written. Inside a style
            // they go to its character props, or to the table style's rPr when a TableStyle is on
            // top of the mark stack. Inside a table builder they go to its run props, in the style
            // part to the document defaults, and otherwise to a fresh ElementChar based on
            // startChar.
            if (WordMLReader.getStyleBuilder(reader) != null) {
                if (WordMLReader.getDocPos(reader).markStack.getFirst() instanceof TableStyle)
                    WordMLReader.getDocPos(reader).lastChar = WordMLReader.getTableStyle(reader).rPr;
                else
                    WordMLReader.getDocPos(reader).lastChar = WordMLReader.getStyleBuilder(reader).getCharProps();
            } else
            if (WordMLReader.getTableBuilder(reader) != null)
                WordMLReader.getDocPos(reader).lastChar = WordMLReader.getTableBuilder(reader).getRunProps();
            else
            if (WordMLReader.isStyleContext(reader))
                WordMLReader.getDocPos(reader).lastChar = reader.getContext().getStyleSheet().getDefaultRunProps();
            else {
                WordMLReader.getDocPos(reader).lastChar = new ElementChar(WordMLReader.getDocPos(reader).startChar);
                // Fresh run properties start left-to-right.
                WordMLReader.getDocPos(reader).lastChar.getLtr().setValue(true);
                WordMLReader.getDocPos(reader).inTable = true;
            }
            WordMLReader.applyProps(reader, WordMLReader.rPrProps());
        }

        void apply(WordMLReader reader, String name) {
            // At the end of rPr outside any builder, the style part keeps the defaults as they
            // are, and the body resets its run props. Inside a builder, lastChar is cleared so
            // later elements cannot write into the style.
            if (WordMLReader.getStyleBuilder(reader) == null && WordMLReader.getTableBuilder(reader) == null) {
                if (WordMLReader.isStyleContext(reader))
                    return;
                WordMLReader.resetRunProps(reader);
                return;
            }
            WordMLReader.getDocPos(reader).lastChar = null;
        }
    }

    private static class outlineLvlControl extends WordMLControl {
        private outlineLvlControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String level = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            // outlineLvl needs a numeric val, since Integer.parseInt throws otherwise.
            WordMLReader.getDocPos(reader).para.getOutlineLevel().setValue(Integer.parseInt(level));
        }
    }

    private static class para_jcControl extends WordMLControl {
        private para_jcControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String alignment = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            WordMLReader.getDocPos(reader).para.getProps().getAlignment().setValue(WordMLReader.parseAlignment(alignment));
            // On a right-to-left paragraph, left and right alignment are swapped. Centre and other
            // values stay as parsed.
            if (!WordMLReader.getDocPos(reader).para.getLtr().getValue())
                if (WordMLReader.getDocPos(reader).para.getProps().getAlignment().getValue() == 'l')
                    WordMLReader.getDocPos(reader).para.getProps().getAlignment().setValue('r');
                else
                if (WordMLReader.getDocPos(reader).para.getProps().getAlignment().getValue() == 'r')
                    WordMLReader.getDocPos(reader).para.getProps().getAlignment().setValue('l');
        }
    }

    private static class indControl extends WordMLControl {
        private indControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            AssertException._assert(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hanging").toString()) == null || attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":first-line").toString()) == null);
            AssertException._assert(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hanging").toString()) == null || attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":firstLine").toString()) == null);
            // 0x80000000 (Integer.MIN_VALUE) marks an indent that the element did not give, so a
            // real indent of zero can still be told apart from "absent".
            int left = 0x80000000;
            int hanging = 0x80000000;
            int firstLine = 0x80000000;
            String leftValue = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":left").toString());
            if (leftValue != null)
                left = Integer.parseInt(leftValue);
            String rightValue = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":right").toString());
            if (rightValue != null)
                WordMLReader.getDocPos(reader).para.getProps().getRightIndent().setValue(Integer.parseInt(rightValue));
            String hangingValue = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":hanging").toString());
            if (hangingValue != null)
                hanging = Integer.parseInt(hangingValue);
            // Version 7 files spell the attribute "first-line", while all other versions use
            // "firstLine".
            String firstLineValue = WordMLReader.getVersion(reader) == 7 ? attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":first-line").toString()) : attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":firstLine").toString());
            if (firstLineValue != null)
                firstLine = Integer.parseInt(firstLineValue);
            // Hanging and first-line exclude each other. The checks above test both spellings
            // before anything is parsed.
            AssertException._assert(hanging == 0x80000000 || firstLine == 0x80000000);
            // A missing left attribute keeps the paragraph's current left indent, so the offsets
            // below are measured from it.
            if (left == 0x80000000)
                left = WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().getValue();
            // With neither hanging nor first-line given, the existing first-line offset is carried
            // over to the new left indent. Example: first 900 and left 720 give an offset of 180,
            // so a new left of 1440 yields first 1620.
            if (hanging == 0x80000000 && firstLine == 0x80000000) {
                // keep the existing first-line offset relative to the new left indent
                int firstOffset = WordMLReader.getDocPos(reader).para.getProps().getFirstIndent().getValue() - WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().getValue();
                WordMLReader.getDocPos(reader).para.getProps().getFirstIndent().setValue(left + firstOffset);
                WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().setValue(left);
            } else
            if (hanging != 0x80000000) {
                // A hanging indent pulls the first line left of the body. Example: left 720 and
                // hanging 360 give first 360.
                WordMLReader.getDocPos(reader).para.getProps().getFirstIndent().setValue(left - hanging);
                WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().setValue(left);
            } else {
                // A first-line indent pushes the first line right of the body. Example: left 720
                // and firstLine 360 give first 1080.
                WordMLReader.getDocPos(reader).para.getProps().getFirstIndent().setValue(left + firstLine);
                WordMLReader.getDocPos(reader).para.getProps().getLeftIndent().setValue(left);
            }
        }
    }

    private static class spacingControl extends WordMLControl {
        private spacingControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String before = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":before").toString());
            if (before != null)
                WordMLReader.getDocPos(reader).para.getProps().getSpaceBefore().setValue(Integer.parseInt(before));
            String after = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":after").toString());
            if (after != null)
                WordMLReader.getDocPos(reader).para.getProps().getSpaceAfter().setValue(Integer.parseInt(after));
            String line = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":line").toString());
            if (line != null) {
                int lineSpacing = Integer.parseInt(line);
                WordMLReader.getDocPos(reader).para.getProps().getSpaceBetween().setValue(lineSpacing);
                String oldLineRule = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":line-rule").toString());
                // The hyphenated "line-rule" attribute takes precedence over "lineRule". In both,
                // -1 means exact, 1 means at least, and anything else gives 0. The rule is only
                // read when a line value is present.
                if (oldLineRule != null) {
                    if (oldLineRule.equals("exact"))
                        WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(-1);
                    else
                    if (oldLineRule.equals("at-least"))
                        WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(1);
                    else
                        WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(0);
                } else {
                    String lineRule = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":lineRule").toString());
                    if (lineRule != null)
                        if (lineRule.equals("exact"))
                            WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(-1);
                        else
                        if (lineRule.equals("atLeast"))
                            WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(1);
                        else
                            WordMLReader.getDocPos(reader).para.getProps().getSpaceRule().setValue(0);
                }
            }
        }
    }

    private static class bidiControl extends WordMLControl {
        private bidiControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String value = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            // A bidi element without a val, or with any val other than "off" or "0", makes the
            // paragraph right-to-left.
            boolean ltr = value != null && (value.equals("off") || value.equals("0"));
            WordMLReader.getDocPos(reader).para.getLtr().setValue(ltr);
            // Alignment is reset to match the direction. A jc read earlier is lost, while a jc
            // read later is mirrored by para_jcControl.
            WordMLReader.getDocPos(reader).para.getProps().getAlignment().setValue(ltr ? 'l' : 'r');
        }
    }

    private static class tabs_tabControl extends WordMLControl {
        private tabs_tabControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            String kind = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString());
            char alignment;
            // "list" tabs and unknown kinds become left tabs. 'x' marks a tab that clears an
            // inherited stop.
            if (kind.equals("left") || kind.equals("list"))
                alignment = 'l';
            else
            if (kind.equals("center"))
                alignment = 'c';
            else
            if (kind.equals("right"))
                alignment = 'r';
            else
            if (kind.equals("clear"))
                alignment = 'x';
            else
                alignment = 'l';
            // pos is required, since Integer.parseInt throws NumberFormatException when it is
            // missing or not a number.
            int position = Integer.parseInt(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":pos").toString()));
            String leader = attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":leader").toString());
            // Without a leader, or with a leader other than dot, hyphen or underscore, the tab
            // uses a space leader.
            char leaderChar = ' ';
            if (leader != null)
                if (leader.equals("dot"))
                    leaderChar = '.';
                else
                if (leader.equals("hyphen"))
                    leaderChar = '-';
                else
                if (leader.equals("underscore"))
                    leaderChar = '_';
            WordMLReader.getDocPos(reader).para.getProps().addTab(position, alignment, leaderChar);
        }
    }

    private static class tabsControl extends WordMLControl {
        private tabsControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.applyProps(reader, WordMLReader.tabsProps());
        }
    }

    private static class para_shdControl extends WordMLControl {
        private para_shdControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // Once a paragraph background is set, later shading elements are ignored, so the first
            // one wins.
            if (WordMLReader.getDocPos(reader).para.getProps().getBackground().isSet())
                return;
            WordMLReader.readBackground(reader, attrs, WordMLReader.getDocPos(reader).para.getProps().getBackground(), false);
        }
    }

    private static class insideVControl extends WordMLControl {
        private insideVControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // Border handlers expect a BorderedProperties on top of the mark stack. Anything else
            // there makes the cast throw ClassCastException.
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getVertBorder());
        }
    }

    private static class insideHControl extends WordMLControl {
        private insideHControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getHorzBorder());
        }
    }

    private static class bdr_betweenControl extends WordMLControl {
        private bdr_betweenControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getBetweenBorder());
        }
    }

    private static class bdr_rightControl extends WordMLControl {
        private bdr_rightControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            BorderedProperties props = (BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst();
            WordMLReader.readBorder(reader, attrs, props.getRightBorder());
            // The cell is marked only when the border being read belongs to the current cell's own
            // properties, not to an enclosing paragraph or table. The right border sets the flag
            // read back through isFlagged.
            if (WordMLReader.getDocPos(reader).cell != null && WordMLReader.getDocPos(reader).cell.getProps() == props) {
                // A cell whose break location holds no CellBordersSet is left unmarked.
                CellBordersSet bordersSet = (CellBordersSet) WordMLReader.getDocPos(reader).cell.getBreakLoc();
                if (bordersSet != null) bordersSet.markLeft();
            }
        }
    }

    private static class bdr_bottomControl extends WordMLControl {
        private bdr_bottomControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            BorderedProperties props = (BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst();
            WordMLReader.readBorder(reader, attrs, props.getBottomBorder());
            // A bottom border on the current cell's own properties sets the flag read back through
            // isBottomSet.
            if (WordMLReader.getDocPos(reader).cell != null && WordMLReader.getDocPos(reader).cell.getProps() == props) {
                CellBordersSet bordersSet = (CellBordersSet) WordMLReader.getDocPos(reader).cell.getBreakLoc();
                if (bordersSet != null) bordersSet.markRight();
            }
        }
    }

    private static class bdr_leftControl extends WordMLControl {
        private bdr_leftControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getLeftBorder());
        }
    }

    private static class bdr_topControl extends WordMLControl {
        private bdr_topControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.readBorder(reader, attrs, ((BorderedProperties)WordMLReader.getDocPos(reader).markStack.getFirst()).getTopBorder());
        }
    }

    private static class pBdrControl extends WordMLControl {
        private pBdrControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.applyProps(reader, WordMLReader.borderProps());
        }
    }

    private static class ilfoControl extends WordMLControl {
        private ilfoControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            // val is required, because Integer.parseInt throws on a missing or non-numeric value.
            int listId = Integer.parseInt(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString()));
            // A list id of 0 removes the paragraph from any list, which is stored as index -1.
            if (listId == 0) {
                WordMLReader.getDocPos(reader).para.getListIndex().setValue(-1);
                return;
            }
            // File list ids are mapped to internal indices. An id that is not in listIds leaves
            // the paragraph's list index unchanged.
            Integer listIndex = (Integer) WordMLReader.getListIds(reader).get(new Integer(listId));
            if (listIndex != null)
                WordMLReader.getDocPos(reader).para.getListIndex().setValue(listIndex);
        }
    }

    private static class ilvlControl extends WordMLControl {
        private ilvlControl() {
        }

        public void apply(WordMLReader reader, String name, XmlAttributes attrs) {
            WordMLReader.getDocPos(reader).para.getListLevel().setValue(Integer.parseInt(attrs.getAttribute(new StringBuffer().append(WordMLReader.getWordPrefix(reader)).append(":val").toString())));
        }
    }
}
