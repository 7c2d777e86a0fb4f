package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubCollection;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.word.ElementPerm;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Trap;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.XmlParser;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.ArchiveReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;

import org.apache.log4j.Logger;

public class WordMLReader extends OfficeMLReader {
    private static int defaultFontSize;
    private static Map elementMap;
    private static Map attributeMap;
    private static Map valueMap;
    private static Map nameMap;
    private static Map typeMap;
    private static Map codeMap;
    private static Map keyMap;
    private static Map kindMap;
    private static Map modeMap;
    private static Map tagMap;
    private static Map formatMap;
    private static Map optionMap;
    private static Map flagMap;
    private static Map tokenMap;
    private static Map labelMap;
    private static Map entryMap;
    private static Map symbolMap;
    private static Map aliasMap;
    private static Map settingMap;
    private static Map propertyMap;
    private static Map indexMap;
    private static Map lookupMap;
    private static Map translationMap;
    protected Document document;
    private ElementSection currentSection;
    private boolean needSection;

    private ParaStyle currentStyle;

    private ParaListIndex currentListIndex;
    private ParaList currentList;
    private ParaSubList currentSubList;

    private int listIndexNumber=-1;

    private FootnoteProperty footnoteProps;
    private int tableDepth=0;
    private Map pictureIndexes;
    private BaseTag currentTag;
    private boolean stateFlag;
    private int counter;
    private WordMLControl currentControl;
    private String inheritedStyle;
    protected ArrayList items;
    protected ArrayList contentStack;
    private Map tagsByGuid;
    private LinkedList sdtStack;
    private LinkedList paraStack;
    private ArchiveReader archive;
    private static Logger log = Logger.getLogger(WordMLReader.class);

    public void loadThemePictures(Theme theme) {
        if (theme == null)
            return;

        if (theme.getRelsFile() == null)
            return;

        for (Relationship relationship : (Collection<Relationship>) theme.getRelsFile().values()) {
            if (relationship.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                importPicture(relationship.getTarget());
            else
                Trap.trap();
        }
    }

    private void importPicture(String href) {
        // Parse the file path.
        int index = href.lastIndexOf("../");
        if (index != -1)
            href = href.substring(index + 3);
        href = "word/" + href;

        // Pictures are keyed by the resolved archive path, so each entry is read and added to the
        // header only once.
        if (pictureIndexes.containsKey(href))
            return;

        byte[] data = archive.readEntry(href);
        int nIndex = document.getHeader().addPicture(href, getPictureType(href), data);
        pictureIndexes.put(href, nIndex);
    }

    /**
     * picture type code for the file extension of the path.
     */
    private int getPictureType(String href) {
        // With no '.' in the path, lastIndexOf gives -1 and the whole path is taken as the
        // extension. Matching is case-sensitive, so "PNG" falls through to 0.
        String ext = href.substring(href.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return 2;
        if (ext.equals("png"))
            return 1;
        if (ext.equals("tiff") || ext.equals("tif"))
            return 3;
        if (ext.equals("gif"))
            return 5;
        if (ext.equals("bmp"))
            return 4;
        return 0;
    }

    private void selectSubList(int index) {
        ParaSubCollection collection = listIndexNumber == -1 ? currentList : currentListIndex;
        // Sublists must be created in order. An index equal to the current count appends a new
        // one, and a larger index fails the assertion. When listIndexNumber is -1 the collection
        // is currentList, otherwise currentListIndex.
        if (collection.getNumSublist() <= index) {
            AssertException._assert(collection.getNumSublist() == index);
            currentSubList = new ParaSubList(document.getHeader(), index);
            collection.addSublist(currentSubList);
        } else {
            Trap.trap();
            currentSubList = collection.getSublist(index);
        }
    }

    /**
     * merges the properties of the named style and its base styles into the given style.
     */
    private void mergeBaseStyles(ParaStyle ps, String styleName) {
        if (styleName == null)
            return;
        ParaStyle stBase = document.getHeader().getStyle(styleName);
        if (stBase == null)
            return;
        // The base chain is merged first, so the deepest base is assigned before each style
        // derived from it. A missing style name or an unknown style ends the chain.
        mergeBaseStyles(ps, stBase.getBasedOn().getValue());
        ps.getPara().assign(stBase.getPara(), 22);
        ps.getChar().assign(stBase.getChar(), 22);
        if ((ps.getTableProps() != null) && (stBase.getTableProps() != null))
            ps.getTableProps().assign(stBase.getTableProps(), 22);
        if ((ps.getRowProps() != null) && (stBase.getRowProps() != null))
            ps.getRowProps().assign(stBase.getRowProps(), 22);
        if ((ps.getCellProps() != null) && (stBase.getCellProps() != null))
            ps.getCellProps().assign(stBase.getCellProps(), 22);
        return;
    }

    /**
     * fills in an unset font size of the current style from the document defaults.
     *
     * @param nRegion the font region.
     */
    private void fixFontSize(int nRegion) {
        if (!currentStyle.getChar().getFontSizeByRegion(nRegion).isSet()) {
            if (document.getHeader().getCharProps().getFontSizeByRegion(nRegion).isSet())
                currentStyle.getChar().getFontSizeByRegion(nRegion).setValue(
                        document.getHeader().getCharProps().getFontSizeByRegion(nRegion).getValue());
            else
                currentStyle.getChar().getFontSizeByRegion(nRegion).setValue(20);
        }
    }

    /**
     * resolves the list level and indents of the current paragraph from its list.
     */
    private static void resolveListIndent(WordMLReader reader) {
        // While styles are being read, the only fix is to default the list level to 0 when a list
        // index is set.
        if (reader.currentStyle != null) {
            if (reader.currentStyle.getPara().getListIndex().isSet() && !reader.currentStyle.getPara().getListLevel().isSet())
                reader.currentStyle.getPara().getListLevel().setValue(0);
            return;
        }

        int listIndex = reader.currentStatus().para.getListIndex().getValue();
        int listLevel = reader.currentStatus().para.getListLevel().getValue();
        // A paragraph missing either the list index or the level is taken out of list handling.
        if ((listIndex == -1) || (listLevel == -1)) {
            reader.currentStatus().para.getListIndex().setOff(true);
            reader.currentStatus().para.getListLevel().setValueNoDirty(-1);
            return; // no list val anywhere - ignore.
        }

        ParaStyle psBase = reader.document.getHeader().getStyle(reader.currentStatus().para.getProps().getStyle().getValue());
        while ((psBase != null) && ((listIndex == -1) || (listLevel == -1))) {
            if (listIndex == -1)
                listIndex = psBase.getPara().getListIndex().getValue();
            if (listLevel == -1)
                listLevel = psBase.getPara().getListLevel().getValue();
            psBase = reader.document.getHeader().getStyle(psBase.getBasedOn().getValue());
        }

        if (listLevel == -1) {
            listLevel = 0;
            reader.currentStatus().para.getListLevel().setValue(0);
        }

        ParaSubList sub2 = reader.document.getHeader().getSubListByIndex(listIndex, listLevel);
        // The paragraph takes its left and first-line indents from the sublist at this index and
        // level.
        reader.currentStatus().para.getProps().getIndent().getLeft().setValueNoDirty(sub2.getIndent().getLeft().getValue());
        reader.currentStatus().para.getProps().getIndent().getFirst().setValueNoDirty(sub2.getIndent().getFirst().getValue());
        if (sub2.getStyle() != null)
            reader.buildParaProps(sub2.getStyle(), reader.currentStatus().para.getProps().getStyle().getValue(), reader.currentStatus().para);
    }

    private void endCharProps(boolean fromPPR) {
        if (!fromPPR) {
            // Outside paragraph properties, unchanged character properties reuse the last run's
            // object instead of adding a duplicate run to the body.
            if (currentStatus().currentChar.equals(currentStatus().lastChar)) {
                currentStatus().currentChar = currentStatus().lastChar;
                return;
            }
        }

        Element xar = topElement();
        // Under an element of type 3 the properties are merged into the last run rather than
        // appended as a new element.
        if ((xar != null) && (xar.getType() == 3)) {
            currentStatus().lastChar.assign(currentStatus().currentChar, 47);
            currentStatus().currentChar = currentStatus().lastChar;
            return;
        }

        currentStatus().body.add(currentStatus().currentChar);

        currentStatus().lastChar = currentStatus().currentChar;
    }

    private void readFonts(OfficeMLReader.OfficeMLAttributes atts) {
        // get fonts from theme
        readThemeFont(atts, "w:asciiTheme", 0, currentStatus().currentChar);
        readThemeFont(atts, "w:hAnsiTheme", 1, currentStatus().currentChar);
        readThemeFont(atts, "w:eastAsiaTheme", 3, currentStatus().currentChar);
        readThemeFont(atts, "w:cstheme", 2, currentStatus().currentChar);

        // get fonts named directly
        readFont(atts, "w:ascii", 0);
        // "w:latin", "w:h-ansi" and "w:fareast" are alternate names for the preceding slot. When
        // both names are present, the later one in this list wins.
        readFont(atts, "w:latin", 0);
        readFont(atts, "w:hAnsi", 1);
        readFont(atts, "w:h-ansi", 1);
        readFont(atts, "w:eastAsia", 3);
        readFont(atts, "w:fareast", 3);
        readFont(atts, "w:cs", 2);

        String strProp = atts.getValue("w:hint");
        // Only "default", "eastAsia" and "cs" change the hint. Any other value leaves it as it
        // was.
        if (strProp != null) {
            if (strProp.equals("default")) {
                currentStatus().currentChar.getFont().getHint().setValue(0);
            } else if (strProp.equals("eastAsia")) {
                currentStatus().currentChar.getFont().getHint().setValue(3);
            } else if (strProp.equals("cs")) {
                currentStatus().currentChar.getFont().getHint().setValue(2);
            }
        }

        if (currentStatus().currentChar.getFont().getAscii().isSet()) {
            if (!currentStatus().currentChar.getFont().getAscii().isSet()) {
                currentStatus().currentChar.getFont().getAscii().setValue(currentStatus().currentChar.getFont().getAscii().getValue());
            }
            if (!currentStatus().currentChar.getFont().gethAnsi().isSet()) {
                currentStatus().currentChar.getFont().gethAnsi().setValue(currentStatus().currentChar.getFont().getAscii().getValue());
            }
        } else if (!currentStatus().currentChar.getFont().getAscii().isSet()) {
            if (currentStatus().currentChar.getFont().getAscii().isSet()) {
                currentStatus().currentChar.getFont().getAscii().setValue(currentStatus().currentChar.getFont().getAscii().getValue());
            } else if (currentStatus().currentChar.getFont().gethAnsi().isSet()) {
                currentStatus().currentChar.getFont().getAscii().setValue(currentStatus().currentChar.getFont().gethAnsi().getValue());
            }
        }
    }

    /**
     * The value's suffix picks the theme region (Ascii 0, HAnsi 1, EastAsia 3, Bidi 2) and the
     * attribute picks the slot, so the two indexes are computed separately. A value starting with
     * "major" reads the major theme font and anything else reads the minor one. The language comes
     * from the character's lang for that script.
     */
    private void readThemeFont(OfficeMLAttributes atts, String strVal, int nFont, ElementChar add) {
        String strFontCurrRaw = atts.getValue(strVal);
        if ((strFontCurrRaw == null) || (strFontCurrRaw.length() == 0))
            return;

        int nRegion = 0;
        if (strFontCurrRaw.endsWith("Ascii")) {
            nRegion += 0;
        } else if (strFontCurrRaw.endsWith("HAnsi")) {
            nRegion += 1;
        } else if (strFontCurrRaw.endsWith("EastAsia")) {
            nRegion += 3;
        } else if (strFontCurrRaw.endsWith("Bidi")) {
            nRegion += 2;
        } else {
            AssertException._assert(false);
        }

        Locale lang = null;
        if (strVal.equals("w:asciiTheme")) {
            add.getFont().getAsciiTheme().setValue(strFontCurrRaw);
            lang = currentStatus().currentChar.getLang().getLatin().getValue();
        } else if (strVal.equals("w:hAnsiTheme")) {
            add.getFont().gethAnsiTheme().setValue(strFontCurrRaw);
            lang = currentStatus().currentChar.getLang().getLatin().getValue();
        } else if (strVal.equals("w:eastAsiaTheme")) {
            add.getFont().getEastAsiaTheme().setValue(strFontCurrRaw);
            lang = currentStatus().currentChar.getLang().getEastAsia().getValue();
        } else if (strVal.equals("w:cstheme")) {
            add.getFont().getCsTheme().setValue(strFontCurrRaw);
            lang = currentStatus().currentChar.getLang().getBidi().getValue();
        } else {
            AssertException._assert(false);
        }

        String strFont;
        if (strFontCurrRaw.startsWith("major"))
            strFont = getDocument().getHeader().getTheme().getFontMajor(nRegion, lang);
        else
            strFont = getDocument().getHeader().getTheme().getFontMinor(nRegion, lang);

        // The theme has no font for this region and language, so the slot is left unchanged.
        if (strFont == null)
            return;

        FontAttributes fonta = document.getHeader().getFont(strFont);
        if (fonta == null)
            fonta = importFont(this, strFont);
        currentStatus().currentChar.getFont().getFont(nFont).setValueNoDirty(fonta.getName());
    }

    private void readFont(OfficeMLAttributes atts, String curr, int nFont) {
        String strFontCurrRaw = atts.getValue(curr);
        if ((strFontCurrRaw == null) || (strFontCurrRaw.length() == 0)) {
            return;
        }

        FontAttributes fonta = document.getHeader().getFont(strFontCurrRaw);
        if (fonta == null)
            fonta = importFont(this, strFontCurrRaw);
        currentStatus().currentChar.getFont().getFont(nFont).setValue(fonta.getName());
    }

    /**
     * reads the Evsavo tag metadata collected while parsing.
     */
    private void readTagMetadata() throws TinyException, UnsupportedEncodingException {
        if ((contentStack != null) && (contentStack.size() > 0)) {
            // The metadata arrives in chunks. They are joined in order before decoding because
            // only the whole string carries the header.
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < contentStack.size(); i++)
                sb.append((String) contentStack.get(i));
            contentStack.clear();
            // Clearing and nulling the buffers makes a second call a no-op.
            contentStack = null;

            byte[] ab = decompressMetadata(sb.toString());
            Iterator iter = XmlParser.parse(new ByteArrayInputStream(ab)).selectNodes("/tags/tag").iterator();
            while (iter.hasNext()) {
                XmlNode bol = (XmlNode) iter.next();

                // With a duplicate guid, the later tag replaces the earlier one.
                tagsByGuid.put(bol.getAttribute("guid"), bol.getText());
            }
        }

        if ((items != null) && (items.size() > 0)) {
            StringBuilder xml = new StringBuilder();
            for (String item : (ArrayList<String>) items)
                xml.append(item);
            items.clear();
            items = null;
            document.getHeader().setAutoTagData(xml.toString());
        }
    }

    /**
     * Decodes data formatted as a "&lt;prefix:length&gt;" header followed by base64 encoded, deflated data.
     * 
     * @param compressedString The compressed string.
     * @return the decompressed data.
     */
    public static byte[] decompressMetadata(String compressedString) {
        final char startString = '<';
        final char endString = '>';
        final char startLength = ':';
        int begin = compressedString.indexOf(endString);
        int lengthBegin = compressedString.indexOf(startLength);
        // The header must start with '<' and close with '>' within the first 19 characters, and
        // its first ':' must come before that '>'. For "<wr:2048>eJz..." begin is 8, lengthBegin
        // is 3 and nLen parses "2048". An empty string throws StringIndexOutOfBoundsException
        // here, and a non-numeric length throws NumberFormatException on the parse below.
        if ((compressedString.charAt(0) != startString) || (begin == -1) || (begin > 18) || (lengthBegin == -1) || (lengthBegin > begin))
            throw new RuntimeException(
                    "Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        int nLen = Integer.parseInt(compressedString.substring(lengthBegin + 1, begin));
        // now we decompress the data
        byte[] compressedBuffer = Base64Encoder.decode(compressedString.substring(begin + 1).getBytes());
        // deflate expands its input by at most a factor of 1032
        if ((nLen < 0) || (nLen > (long) compressedBuffer.length * 1032L))
            throw new RuntimeException(
                    "Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.");
        try {
            Inflater decompresser = new Inflater();
            decompresser.setInput(compressedBuffer);
            // The result is always exactly nLen bytes, the length declared in the header, however
            // much inflate produces.
            byte[] result = new byte[nLen];
            decompresser.inflate(result);
            decompresser.end();
            return result;
        } catch (DataFormatException dfe) {
            throw new RuntimeException(
                    "Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.",
                    dfe);
        }
    }

    private void addDefaultStyles() {
        // basic styles
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }

    private void addDefaultStyle(String strDefaultStyle, int nStyleType) {
        // A default style is created only when the header has none of this type. Only type 1 gets
        // the default font size.
        if (getDocument().getHeader().getDefStyle(nStyleType) == null) {
            ParaStyle ps = new ParaStyle(getDocument());
            Trap.trap();
            ps.setName(strDefaultStyle);
            ps.setStyleType(nStyleType);
            ps.setDefaultStyle(true);
            ps.setLegit();
            if (nStyleType == 1) {
                ps.getChar().getFontSize().setValueNoDirty(defaultFontSize);
                ps.getChar().getFontSizeCs().setValueNoDirty(defaultFontSize);
            }

            // make sure the document's default font is known to the header
            String fontUsedByTopDefaultStyle = document.getHeader().getCharProps().getFont().getAscii().getValue();
            // Ensures the document's default ascii font is registered in the header before the
            // style is added.
            if (document.getHeader().getFont(fontUsedByTopDefaultStyle) == null) {
                importFont(this, fontUsedByTopDefaultStyle);
            }

            getDocument().getHeader().addStyle(ps);
        }
    }

    private void applyParaStyle() {
        currentStatus().para.setStyleApplied(true);
        // first add in the style
        String currStyName = currentStatus().para.getProps().getStyle().getValue();
        buildParaProps(null, currStyName, currentStatus().para);

        // now build the character properties for the style
        ElementChar ec = buildCharProps(currStyName);

        // set our default and copied chars to the full results.
        if (currentStatus().currentChar != null)
            currentStatus().currentChar.assign(ec, 22);
        currentStatus().baseChar.assign(ec, 22);
        currentStatus().lastChar.assign(ec, 22);
    }

    private ElementChar buildCharProps(String currStyleName) {
        ElementChar ec = new ElementChar(document.getHeader());
        // get doc's default
        ec.assign(document.getHeader().getCharProps(), 71);

        // apply table style if set
        if ((tableDepth > 0) && (currentStatus().table.getProps().getStyle().isSet()))
            applyStyleChar(ec, document.getHeader().getStyle(currentStatus().table.getProps().getStyle().getValue()), 0);

        int listIndex = currentStatus().para.getListIndex().getValue();
        int listLevel = currentStatus().para.getListLevel().getValue();
        if ((listIndex != -1) && (listLevel != -1)) {
            ParaSubList ps = document.getHeader().getSubListByIndex(listIndex, listLevel);
            if ((ps != null) && (ps.getStyle() != null) && (ps.getStyle().length() > 0))
                applyStyleChar(ec, document.getHeader().getStyle(ps.getStyle()), 0);
        }

        ParaStyle ps;
        if ((currStyleName != null) && (currStyleName.length() > 0))
            ps = document.getHeader().getStyle(currStyleName);
        else
            ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            applyStyleChar(ec, ps, 0);

        // set our default and copied chars to the full results.
        if (currentStatus().currentChar != null)
            currentStatus().currentChar.assign(ec, 22);
        currentStatus().baseChar.assign(ec, 22);
        currentStatus().lastChar.assign(ec, 22);
        return ec;
    }

    private void applyStyleChar(ElementChar ec, ParaStyle ps, int nDepth) {
        // The depth cap stops a basedOn cycle from recursing forever. A style based on itself is
        // skipped below.
        if (nDepth > 10)
            return; // circular in Word!

        String strBasedOnStyle = ps.getBasedOn().getValue();
        // The base is applied before the style itself, so the derived style's values take
        // precedence.
        if ((strBasedOnStyle != null) && (strBasedOnStyle.length() > 0) && (!strBasedOnStyle.equals(ps.getId())))
            applyStyleChar(ec, document.getHeader().getStyle(strBasedOnStyle), nDepth + 1);

        ec.assign(ps.getChar(), 71);
    }

    /**
     * take base and append new style attributes to it.
     */
    private void buildParaProps(String strListStyle, String currStyle, ElementPara para) {
        ElementPara pProps = new ElementPara(document.getHeader());
        pProps.assign(document.getHeader().getParaProps(), 39);

        // apply table style if set
        if ((tableDepth > 0) && (currentStatus().table.getProps().getStyle().isSet()))
            applyStylePara(pProps, document.getHeader().getStyle(currentStatus().table.getProps().getStyle().getValue()), 0);

        // Insert style - based on the list index & level or strListStyle if we have one.
        ParaStyle ps = null;
        // An explicit list style name takes precedence over looking up the style through the
        // paragraph's list index and level.
        if ((strListStyle != null) && (strListStyle.length() > 0))
            ps = document.getHeader().getStyle(strListStyle);
        else if (currentStatus().para != null) {
            int listIndex = currentStatus().para.getListIndex().getValue();
            int listLevel = currentStatus().para.getListLevel().getValue();
            if ((listIndex != -1) && (listLevel != -1)) {
                ParaSubList ps2 = document.getHeader().getSubListByIndex(listIndex, listLevel);
                if ((ps2.getStyle() != null) && (ps2.getStyle().length() > 0))
                    ps = document.getHeader().getStyle(ps2.getStyle());
            }
        }
        if (ps != null)
            applyStylePara(pProps, ps, 0);
        // The paragraph's own style, or the type 1 default style when it has none, is applied last
        // so it overrides the table and list styles.
        if ((currStyle != null) && (currStyle.length() > 0))
            ps = document.getHeader().getStyle(currStyle);
        else
            ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            applyStylePara(pProps, ps, 0);

        // okay, now apply to final result
        para.assign(pProps, 22);
    }

    private void applyStylePara(ElementPara para, ParaStyle ps, int nDepth) {
        if (nDepth > 10)
            return; // circular in Word!

        String strBasedOnStyle = ps.getBasedOn().getValue();
        if ((strBasedOnStyle != null) && (strBasedOnStyle.length() > 0) && (!strBasedOnStyle.equals(ps.getId())))
            applyStylePara(para, document.getHeader().getStyle(strBasedOnStyle), nDepth + 1);

        para.assign(ps.getPara(), 71);
    }

    /**
     * starts a pending section when no table, block, paragraph state or sdt state is still open.
     */
    private void startSection() {
        if (needSection) {
            // The section is inserted only when no table, block, pending paragraph state or nested
            // sdt is open. Otherwise needSection stays true and the next call tries again.
            boolean okay = (tableDepth == 0) && (currentBlock() == null);
            if (okay) {
                for (int n = 0; n < paraStack.size(); n++) {
                    if (paraStatusAt(n).pendingCount != 0) {
                        Trap.trap();
                        okay = false;
                        break;
                    }
                }
            }
            if (okay) {
                for (int n = 0; n < sdtStack.size(); n++) {
                    if (sdtStatusAt(n).nestCount != 0) {
                        Trap.trap();
                        okay = false;
                        break;
                    }
                }
            }

            if (okay) {
                currentSection = new ElementSection(document.getHeader());
                currentStatus().body.add(currentSection);
                // Footnote properties read from here on belong to the new section.
                footnoteProps = currentSection.getFootnotes();
                needSection = false;
            }
        }
    }

    private void startNewPara() {
        ElementPara myPara = new ElementPara(document.getHeader());
        startPara(myPara);
    }

    private void startPara(ElementPara para) {
        currentStatus().para = para;
        // The inherited style applies only to paragraphs that set no style of their own.
        if ((inheritedStyle != null) && !para.getProps().getStyle().isSet())
            currentStatus().para.getProps().getStyle().setValueNoDirty(inheritedStyle);
        currentStatus().body.add(currentStatus().para);
        saveStatus(currentStatus());
        // The body is redirected into the paragraph only after saveStatus, so later elements land
        // inside the paragraph.
        currentStatus().body = currentStatus().para.getElementBody();

        // An empty paragraph, or one not ending in a run, gets a fresh base run. A copy of that
        // base is what is added to the body and edited. Otherwise the trailing run is reused as
        // both base and current.
        if ((para.getElementBody().size() == 0) || !(para.getElementBody().getLast() instanceof ElementChar)) {
            currentStatus().baseChar = currentStatus().currentChar = new ElementChar(document.getHeader());
            currentStatus().currentChar = new ElementChar(currentStatus().baseChar);
            currentStatus().body.add(currentStatus().currentChar);
        } else
            currentStatus().baseChar = currentStatus().currentChar = (ElementChar) para.getElementBody().getLast();

        currentStatus().lastChar = currentStatus().currentChar;
    }

    private void flushPerms() {
        // Pending perms are appended to the body in their original order and then discarded.
        if (currentStatus().perms.size() > 0) {
            for (ElementPerm oof : (ArrayList<ElementPerm>) currentStatus().perms)
                currentStatus().body.add(oof);
            currentStatus().perms.clear();
        }
    }

    /**
     * pick the most apprpriate font for parsing out this char node (EG, EN...)
     *
     * @param ch   to parse
     * @param font the character properties holding the fonts
     * @return the character (EN, EA, CS) we should use.
     */
    public static int resolveFontIndex(String ch, ElementChar font) {
        int fontindex;
        // left-to-right text with a Times New Roman East Asian font and matching ascii/hAnsi fonts uses the ascii font
        if (font.getLtr().getValue() && (font.getFont().getEastAsia().getValue() != null)
                && font.getFont().getEastAsia().getValue().equals("Times New Roman")
                && (font.getFont().getAscii().getValue() != null) && (font.getFont().gethAnsi().getValue() != null)
                && font.getFont().getAscii().getValue().equals(font.getFont().gethAnsi().getValue()))
            fontindex = 0;
        else
            fontindex = net.evsavo.util.FontSelector.select(ch, !font.getCs().getValue() && font.getLtr().getValue(),
                    font.getFont().getHint().getValue(), "EN-US", "CP1252");
        // Fallback order: the chosen slot if it names a font, then ascii, then hAnsi. When none of
        // these name a font, the chosen slot is still returned.
        if ((font.getFont().getFont(fontindex).getValue() != null) && (font.getFont().getFont(fontindex).getValue().length() > 0))
            return fontindex;
        if ((font.getFont().getAscii().getValue() != null) && (font.getFont().getAscii().getValue().length() > 0))
            return 0;
        if ((font.getFont().gethAnsi().getValue() != null) && (font.getFont().gethAnsi().getValue().length() > 0))
            return 1;
        return fontindex;
    }

}
