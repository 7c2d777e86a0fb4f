package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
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
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementPerm;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.util.AssertException;
import net.evsavo.util.FontRegionUtil;

public class WordMLReader extends OfficeXmlUtil {
    // font size given to a newly created default Normal style
    private static int normalFontSize;
    private static Map justificationValues;
    private static Map underlineValues;
    private static Map borderValues;
    private static Map highlightValues;
    private static Map verticalAlignValues;
    private static Map textDirectionValues;
    private static Map shadingPatternValues;
    private static Map numberFormatValues;
    private static Map tabAlignValues;
    private static Map tabLeaderValues;
    private static Map breakTypeValues;
    private static Map sectionTypeValues;
    private static Map lineRuleValues;
    private static Map emphasisValues;
    private static Map heightRuleValues;
    private static Map wrapValues;
    private static Map anchorValues;
    private static Map positionValues;
    private static Map fieldTypeValues;
    private static Map styleTypeValues;
    private static Map fontFamilyValues;
    private static Map pitchValues;
    private static Map charsetValues;
    private static Map themeColorValues;

    /**
     * The document we are creating from the XML stream.
     */
    protected Document document;

    private ElementSection firstSection;                                // the first section of the document
    private boolean fontPending;                                        // if true, the first section has not been created yet.

    public ArrayList blockItems;

    private ParaStyle fontMajorStyle;                   // the style font size changes are applied to
    private ParaListIndex fontSizeIndex;
    private ParaList fontSizeRegionList;
    private ParaSubList fontSizeCsSublist;

    private int footnoteIndex = -1;
    private FootnoteProperty headerProperty;

    /**
     * current table nesting level.
     */
    private int height = 0;
    private boolean leftFlag;
    private int listIndex;
    private int listLevel;
    private String ltrStyleName;                         // style given to new paragraphs that have none

    protected int depth;

    /**
     * Pieces of the auto tag data, joined in flushBuffers().
     */
    protected ArrayList autoTagParts;

    /**
     * Pieces of the encoded Evsavo metadata, joined and decoded in flushBuffers().
     */
    protected ArrayList drawings;

    /**
     * The guid-to-content map of the tags read from the Evsavo metadata.
     */
    private Map tagMap;
    private LinkedList sdtStack;
    private LinkedList paraStatusStack;
    private boolean paraPending;

    /**
     * The package being read, so we can read the image parts from it.
     */
    private OoxmlPackage ooxmlPackage;

    private Map picturesByPart;                                                                     // for each image part, the pic index in the Header.

    private ElementAlternateContent alternateProps;
    private Map indentMap;

    /**
     * Adds the images referenced by the theme to the document header. Each part is stored only once.
     *
     * @param theme
     */
    public void loadThemeImages(Theme theme) {
        if (theme == null) {
            return;
        }

        if (theme.getRelsFile() == null)
            return;

        // Only image relationships are loaded. Every other relationship type is just traced.
        for (Relationship rel : (Iterable<Relationship>) theme.getRelsFile()) {
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
                loadThemeImage(rel.getTarget());
            } else {
                DebugTrace.trace();
            }
        }
    }

    /**
     * Reads an image part and adds it to the document header, unless it was added before.
     */
    private void loadThemeImage(String part) {
        // Everything up to the last "../" is dropped, and the part is taken as relative to
        // "word/". "../media/image1.png" becomes "word/media/image1.png".
        int tpos = part.lastIndexOf("../");
        if (tpos != -1)
            part = part.substring(tpos + 3);
        String fullPart = "word/" + part;

        // picturesByPart keys on the full part name. Two relationships to one image add a single
        // picture to the header.
        if (picturesByPart.containsKey(fullPart))
            // already loaded
            return;

        byte[] data = ooxmlPackage.readEntry(fullPart);

        int pictureRef = document.getHeader().addPicture(fullPart, getImageType(fullPart), data);
        picturesByPart.put(fullPart, pictureRef);
    }

    /**
     * The picture type from the file extension: 2 jpeg, 1 png, 3 tiff, 5 gif, 4 bmp, else 0.
     */
    private int getImageType(String part) {
        // The comparison is case sensitive, so "JPG" gives 0. A name with no '.' is compared
        // whole.
        String ext = part.substring(part.lastIndexOf('.') + 1);
        return ext.equals("jpg") || ext.equals("jpeg") ? 2 : ext.equals("png") ? 1
                : ext.equals("tiff") || ext.equals("tif") ? 3
                : ext.equals("gif") ? 5
                : ext.equals("bmp") ? 4
                : 0;
    }

    /**
     * Makes the sublist of the given level the current one, creating it (and empty ones before it) if it does not exist.
     */
    private void selectSublist(int level) {
        // A footnoteIndex of -1 selects fontSizeRegionList; any other value selects fontSizeIndex.
        ParaSubCollection collection = footnoteIndex == -1 ? fontSizeRegionList : fontSizeIndex;
        // Empty (null) sublists pad the collection so the new sublist lands exactly at index
        // level. Level 3 in a collection of 1 adds nulls at 1 and 2, then the new sublist at 3.
        if (collection.getNumSublist() <= level) {
            while (collection.getNumSublist() < level) {
                collection.addSublist(null);
            }
            fontSizeCsSublist = new ParaSubList(document.getHeader(), level);
            collection.addSublist(fontSizeCsSublist);
        } else {
            // The level already exists, so the existing sublist is reused and nothing is added.
            DebugTrace.trace();
            fontSizeCsSublist = collection.getSublist(level);
        }
    }

    /**
     * Assigns the properties of the named style, after those of the styles it is based on, to the given style.
     */
    private void applyBasedOnStyles(ParaStyle style, String styleId) {
        if (styleId == null) {
            return;
        }
        ParaStyle baseStyle = document.getHeader().getStyle(styleId);
        if (baseStyle == null) {
            return;
        }
        // Ancestors are applied first, recursively, so each nearer style's properties are assigned
        // after its base's. The given style's own props are not reapplied here.
        applyBasedOnStyles(style, baseStyle.getBasedOn().getValue());
        style.getPara().assign(baseStyle.getPara(), 22);
        style.getChar().assign(baseStyle.getChar(), 22);
        // Table, row and cell props are copied only when both styles have them. Other style kinds
        // skip them.
        if (style.getTableProps() != null && baseStyle.getTableProps() != null) {
            style.getTableProps().assign(baseStyle.getTableProps(), 22);
        }
        if (style.getRowProps() != null && baseStyle.getRowProps() != null) {
            style.getRowProps().assign(baseStyle.getRowProps(), 22);
        }
        if (style.getCellProps() != null && baseStyle.getCellProps() != null) {
            style.getCellProps().assign(baseStyle.getCellProps(), 22);
        }
    }

    /**
     * Make sure the current style has a font size for the given region, taking the document's one or else 20.
     *
     * @param region What kind of font we are looking for.
     */
    private void ensureFontSize(int region) {
        // Only a missing size is filled, from the document's char props for the region, else 20. A
        // size already set on the style is kept.
        if (!fontMajorStyle.getChar().getFontSizeByRegion(region).isSet()) {
            if (document.getHeader().getCharProps().getFontSizeByRegion(region).isSet())
                fontMajorStyle.getChar().getFontSizeByRegion(region).setValue(document.getHeader().getCharProps().getFontSizeByRegion(region).getValue());
            else
                fontMajorStyle.getChar().getFontSizeByRegion(region).setValue(20);
        }
    }


    /**
     * Resolves the list settings. For a style, only a missing list level is set to 0. For a paragraph in a list, the
     * indents and the paragraph style come from the list level; for a paragraph without a full list setting the list
     * is turned off.
     */
    private static void resolveListLevel(WordMLReader reader) {
        // A style only gets a missing list level defaulted to 0. Indents and list styles apply to
        // paragraphs only.
        if (reader.fontMajorStyle != null) {
            // the current block is a style. If it has a list index and no list level, set it to 0.
            ParaStyle s = reader.fontMajorStyle;
            if (s.getPara().getListIndex().isSet() && !s.getPara().getListLevel().isSet())
                s.getPara().getListLevel().setValue(0);
            return;
        }

        // no list index or no list level turns the list off
        int listIndex = reader.currentStatus().para.getListIndex().getValue();
        int listLevel = reader.currentStatus().para.getListLevel().getValue();
        // A value of -1 means not set. If either is -1, the list is switched off and the level is
        // stored as -1 without marking it dirty.
        if ((listIndex == -1) || (listLevel == -1)) {
            reader.currentStatus().para.getListIndex().setOff(true);
            reader.currentStatus().para.getListLevel().setValueNoDirty(-1);
            return;
        }

        ParaStyle ps = reader.document.getHeader().getStyle(reader.currentStatus().para.getProps().getStyle().getValue());
        while ((ps != null) && ((listIndex == -1) || (listLevel == -1))) {
            if (listIndex == -1)
                listIndex = ps.getPara().getListIndex().getValue();
            if (listLevel == -1)
                listLevel = ps.getPara().getListLevel().getValue();
            ps = reader.document.getHeader().getStyle(ps.getBasedOn().getValue());
        }
        if (listLevel == -1) {
            listLevel = 0;
            reader.currentStatus().para.getListLevel().setValue(0);
        }

        // Indent and style come from the sublist for this index and level. The list's style is
        // passed as the style applied before the paragraph's own style.
        ParaSubList sub = reader.document.getHeader().getSubListByIndex(listIndex, listLevel);

        // assign indents from the list level
        reader.currentStatus().para.getProps().getIndent().getLeft().setValueNoDirty(sub.getIndent().getLeft().getValue());
        // Left and first-line indents are copied with setValueNoDirty, so they are not recorded as
        // explicit paragraph settings.
        reader.currentStatus().para.getProps().getIndent().getFirst().setValueNoDirty(sub.getIndent().getFirst().getValue());
        // assign style - this is based on the list level.
        if (sub.getStyle() != null)
            reader.computeParaStyle(sub.getStyle(), reader.currentStatus().para.getProps().getStyle().getValue(), reader.currentStatus().para);
        return;
    }


    private void switchCurrentChar(boolean force) {
        // If the current char is the same as the last char, there is nothing to switch.
        if (!force && currentStatus().curChar.equals(currentStatus().lastChar)) {
            currentStatus().curChar = currentStatus().lastChar;
            return;
        }

        // If the last element is a char, copy the attributes into it.
        Element e = lastElement();
        // When the body already ends with a type 3 element, the new attributes go into lastChar
        // instead of adding an element. Adjacent runs therefore share one char element.
        if ((e != null) && (e.getType() == 3)) {
            currentStatus().lastChar.assign(currentStatus().curChar, 47);
            currentStatus().curChar = currentStatus().lastChar;
            return;
        }

        // else add the new char
        currentStatus().body.add(currentStatus().curChar);

        currentStatus().lastChar = currentStatus().curChar;
    }


    /**
     * Apply the font attributes from an element to the current char item.
     */
    private void applyFontAttributes(OfficeMLAttributes attrs) {
        // Theme fonts are read before explicit font names, so a w:ascii, w:hAnsi, w:eastAsia or
        // w:cs name wins over the theme font for the same index. Indices: 0 ascii, 1 hAnsi, 2 cs,
        // 3 eastAsia.
        applyThemeFont(attrs, "w:asciiTheme", 0, currentStatus().curChar);
        applyThemeFont(attrs, "w:hAnsiTheme", 1, currentStatus().curChar);
        applyThemeFont(attrs, "w:eastAsiaTheme", 3, currentStatus().curChar);
        applyThemeFont(attrs, "w:cstheme", 2, currentStatus().curChar);

        applyFontName(attrs, "w:ascii", 0);
        // Two attribute names map to each index. When both are present, the later call (w:latin,
        // w:h-ansi, w:fareast) wins.
        applyFontName(attrs, "w:latin", 0);
        applyFontName(attrs, "w:hAnsi", 1);
        applyFontName(attrs, "w:h-ansi", 1);
        applyFontName(attrs, "w:eastAsia", 3);
        applyFontName(attrs, "w:fareast", 3);
        applyFontName(attrs, "w:cs", 2);

        String val = attrs.getAttribute("w:hint");
        // Hint values other than default, eastAsia and cs leave the hint unchanged.
        if (val != null) {
            if (val.equals("default")) {
                currentStatus().curChar.getFont().getHint().setValue(0);
            } else if (val.equals("eastAsia")) {
                currentStatus().curChar.getFont().getHint().setValue(3);
            } else if (val.equals("cs")) {
                currentStatus().curChar.getFont().getHint().setValue(2);
            }

            // Else ignored
        }

        // Fix up the ascii and hAnsi fonts from each other.
        if (currentStatus().curChar.getFont().getAscii().isSet()) {
            if (!currentStatus().curChar.getFont().getAscii().isSet())
                currentStatus().curChar.getFont().getAscii().setValue(currentStatus().curChar.getFont().getAscii().getValue());
            if (!currentStatus().curChar.getFont().gethAnsi().isSet())
                currentStatus().curChar.getFont().gethAnsi().setValue(currentStatus().curChar.getFont().getAscii().getValue());
        } else if (!currentStatus().curChar.getFont().getAscii().isSet()) {
            // ascii not set
            if (currentStatus().curChar.getFont().getAscii().isSet())
                currentStatus().curChar.getFont().getAscii().setValue(currentStatus().curChar.getFont().getAscii().getValue());
            else if (currentStatus().curChar.getFont().gethAnsi().isSet())
                currentStatus().curChar.getFont().getAscii().setValue(currentStatus().curChar.getFont().gethAnsi().getValue());
        }

    }

    /**
     * Reads a theme font attribute, stores the theme on the char and sets the font of the given index to the theme's
     * major or minor font for the language.
     *
     * @param attrs   The attribute set to get the attribute from.
     * @param attr    The name of the attribute to read (naturally).
     * @param fontIdx The index of the font to set.
     * @param fa      the char to store the theme name on
     */
    private void applyThemeFont(OfficeMLAttributes attrs, String attr, int fontIdx, ElementChar fa) {
        String family = attrs.getAttribute(attr);
        if ((family == null) || (family.length() == 0))
            return;

        // the theme font index comes from the suffix
        int temp = 0;
        // The suffix decides which theme font slot is looked up. That slot can differ from
        // fontIdx, the slot written on the char. For example, "minorBidi" looks up slot 2.
        if (family.endsWith("Ascii"))
            temp += 0;
        else if (family.endsWith("HAnsi"))
            temp++;
        else if (family.endsWith("EastAsia"))
            temp += 3;
        else if (family.endsWith("Bidi"))
            temp += 2;
        else {
            AssertException._assert(false);
        }

        // The language used for the theme lookup comes from the current char: Latin for ascii and
        // hAnsi, East Asian for eastAsia, Bidi for cs.
        Locale loc = null;
        if (attr.equals("w:asciiTheme")) {
            fa.getFont().getAsciiTheme().setValue(family);
            loc = currentStatus().curChar.getLang().getLatin().getValue();
        } else if (attr.equals("w:hAnsiTheme")) {
            fa.getFont().gethAnsiTheme().setValue(family);
            loc = currentStatus().curChar.getLang().getLatin().getValue();
        } else if (attr.equals("w:eastAsiaTheme")) {
            fa.getFont().getEastAsiaTheme().setValue(family);
            loc = currentStatus().curChar.getLang().getEastAsia().getValue();
        } else if (attr.equals("w:cstheme")) {
            fa.getFont().getCsTheme().setValue(family);
            loc = currentStatus().curChar.getLang().getBidi().getValue();
        } else
            AssertException._assert(false);

        // Names beginning "major" use the theme's major fonts; all others use the minor fonts.
        // With no theme font for the slot and language, the char is left as is.
        String font = family.startsWith("major") ? getDocument().getHeader().getTheme().getFontMajor(temp, loc) : getDocument().getHeader().getTheme().getFontMinor(temp, loc);
        if (font == null)
            return;

        FontAttributes fa2 = document.getHeader().getFont(font);
        // A font not yet in the header is added, so every name stored on a char has a header font
        // entry.
        if (fa2 == null)
            fa2 = addFont(this, font);
        // The theme-derived name is stored without marking it dirty. An explicit name from
        // applyFontName is stored with setValue.
        currentStatus().curChar.getFont().getFont(fontIdx).setValueNoDirty(fa2.getName());
    }

    /**
     * Get the faceName actually requested and assign it to the current char.
     *
     * @param attrs   The attribute set to get the attribute from.
     * @param attr    The name of the attribute to read (naturally).
     * @param fontIdx The index of the font to set.
     */
    private void applyFontName(OfficeMLAttributes attrs, String attr, int fontIdx) {
        String family = attrs.getAttribute(attr);
        if ((family == null) || (family.length() == 0))
            return;

        FontAttributes fa2 = document.getHeader().getFont(family);
        // Unknown font names are added to the header before use, as for theme fonts.
        if (fa2 == null)
            fa2 = addFont(this, family);
        currentStatus().curChar.getFont().getFont(fontIdx).setValue(fa2.getName());
    }

    /**
     * Flush the buffers if any: the Evsavo metadata is decoded into the tag map and the auto tag data is set on the
     * document header.
     *
     * @throws TinyException
     */
    private void flushBuffers() throws TinyException, UnsupportedEncodingException {
        // The metadata pieces are joined in arrival order before decoding. A split piece only
        // decodes once the whole string is rebuilt.
        if (drawings != null && drawings.size() > 0) {
            StringBuffer buf = new StringBuffer();

            for (int i = 0; i < drawings.size(); i++) {
                buf.append(drawings.get(i));
            }

            drawings.clear();
            // Nulling the list (and autoTagParts below) makes a second call do nothing for that
            // data.
            drawings = null;                                                                        // free memory

            byte[] data = decodeMetadata(buf.toString());

            /*
            * now create tags from the data.
            */
            ByteArrayInputStream str = new ByteArrayInputStream(data);
            for (Iterator it = XmlDocument.parse(str).selectNodes("/tags/tag").iterator(); it.hasNext(); ) {
                XmlElement2 elm = (XmlElement2) it.next();
                // Each tag is keyed by its guid attribute. With a repeated guid, the later tag's
                // text replaces the earlier one.
                tagMap.put(elm.readAttribute("guid"), elm.getText());
            }
        }

        if (autoTagParts != null && autoTagParts.size() > 0) {
            StringBuilder buf = new StringBuilder();
            for (String part : (ArrayList<String>) autoTagParts)
                buf.append(part);
            autoTagParts.clear();
            autoTagParts = null;                                                                        // free memory
            document.getHeader().setAutoTagData(buf.toString());
        }
    }

    /**
     * Given a piece of data that holds Evsavo metadata of some kind, this decodes and decompresses it.
     *
     * @param metaStr The string of metadata. Includes the
     *                \<0:bbbbbb\> part.
     * @return The resulting decoded metadata. Throws a RuntimeException if the prefix is missing or the data cannot be
     *         decompressed.
     */
    public static byte[] decodeMetadata(String metaStr) {
        /*
        * parse the text starting with the prefix <#:bbbbbb> then the encoded data.
        */

        int end = metaStr.indexOf('>');
        int col = metaStr.indexOf(':');
        // The prefix must start the string, and its closing '>' must be at index 18 or less. The
        // length sits between the first ':' and that '>'. For "<0:1234>..." the decompressed
        // length is 1234 and the encoded data starts at index 8. A non-numeric length makes
        // parseInt throw NumberFormatException.
        if ((metaStr.charAt(0) != '<') || (end == -1) || (end > 18) || (col == -1) || (col > end)) {
            throw new RuntimeException("Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        }

        int bytesLen = Integer.parseInt(metaStr.substring(col + 1, end));
        if (bytesLen < 0) {
            throw new RuntimeException("Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        }
        // Only the text after the prefix is Base64 data. The prefix is never decoded.
        byte[] buf = Base64Encoder.decode(metaStr.substring(end + 1).getBytes());

        try {
            Inflater decompressor = new Inflater();
            decompressor.setInput(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int total = 0;
            // Output is capped at the length stated in the prefix, even if more could be inflated.
            // A length of 0 returns an empty array without inflating. For bytesLen 20000 the reads
            // are 8192, 8192, then at most 3616.
            while (total < bytesLen && !decompressor.finished()) {
                int n = decompressor.inflate(chunk, 0, Math.min(chunk.length, bytesLen - total));
                // If no bytes come out and the inflater wants more input or a dictionary, the data
                // ended short. The bytes read so far are returned, not an error.
                if (n == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
                    break;
                out.write(chunk, 0, n);
                total += n;
            }
            // The inflater holds native memory and is ended here. A DataFormatException skips this
            // line.
            decompressor.end();
            return out.toByteArray();
        } catch (DataFormatException ex) {
            throw new RuntimeException("Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.", ex);
        }
    }

    /**
     * Add the standard Word styles the document does not have.
     */
    private void addDefaultStyles() {
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }

    /**
     * If there is no default style of the given type, add one with the given name.
     */
    private void addDefaultStyle(String defName, int type) {
        // if one already exists, we do not add
        ParaStyle p = getDocument().getHeader().getDefStyle(type);
        // An existing default style of this type is never replaced.
        if (p != null)
            return;

        p = new ParaStyle(getDocument());
        DebugTrace.trace();
        p.setName(defName);
        p.setStyleType(type);
        p.setDefaultStyle(true);
        p.setLegit();

        // paragraph style: set the font sizes
        if (type == 1) {
            p.getChar().getFontSize().setValueNoDirty(normalFontSize);
            p.getChar().getFontSizeCs().setValueNoDirty(normalFontSize);
        }

        // make sure the document's default font is known
        String fontName = document.getHeader().getCharProps().getFont().getAscii().getValue();
        if (document.getHeader().getFont(fontName) == null)
            addFont(this, fontName);

        getDocument().getHeader().addStyle(p);
    }

    /**
     * Apply the style of the current paragraph to the paragraph and to its chars.
     */
    private void applyStyleColor() {
        // The paragraph is flagged as styled before its props are computed.
        currentStatus().para.setStyleApplied(true);

        // first apply the style for the paragraph
        String style = currentStatus().para.getProps().getStyle().getValue();
        computeParaStyle(null, style, currentStatus().para);

        // then the char properties of the style
        ElementChar chg = computeCharStyle(style);
        // The chars are assigned the computed props here and again inside computeCharStyle.
        // curChar may be null; paraChar and lastChar are assumed set.
        if (currentStatus().curChar != null)
            currentStatus().curChar.assign(chg, 22);
        currentStatus().paraChar.assign(chg, 22);
        currentStatus().lastChar.assign(chg, 22);
    }

    /**
     * Compute the char props from the document defaults, the table style, the list level style and the given style,
     * and apply them to the current chars.
     *
     * @param style The style of the paragraph (already set up in the document header).
     */
    private ElementChar computeCharStyle(String style) {
        ElementChar cprops = new ElementChar(document.getHeader());
        // Layers are applied in this order: document defaults, the table style (only inside a
        // table, height > 0), the list level style, then the paragraph style or the default Normal
        // (type 1). The paragraph's own style is applied last.
        cprops.assign(document.getHeader().getCharProps(), 71);

        // get the level props
        if ((height > 0) && currentStatus().table.getProps().getStyle().isSet())
            applyCharStyle(cprops, document.getHeader().getStyle(currentStatus().table.getProps().getStyle().getValue()), 0);
        int listIndex = currentStatus().para.getListIndex().getValue();
        int listLevel = currentStatus().para.getListLevel().getValue();
        if ((listIndex != -1) && (listLevel != -1)) {
            ParaSubList sub = document.getHeader().getSubListByIndex(listIndex, listLevel);
            if ((sub != null) && (sub.getStyle() != null) && (sub.getStyle().length() > 0))
                applyCharStyle(cprops, document.getHeader().getStyle(sub.getStyle()), 0);
        }

        ParaStyle ps;
        // else apply the default style
        if ((style != null) && (style.length() > 0))
            ps = document.getHeader().getStyle(style);
        else
            ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            applyCharStyle(cprops, ps, 0);

        if (currentStatus().curChar != null)
            currentStatus().curChar.assign(cprops, 22);
        currentStatus().paraChar.assign(cprops, 22);
        currentStatus().lastChar.assign(cprops, 22);
        return cprops;
    }

    /**
     * Apply the char props of this style, after those of the styles it is based on, to the given ElementChar.
     */
    private void applyCharStyle(ElementChar cs, ParaStyle ps, int level) {
        // Base style chains are followed at most 11 styles deep (levels 0 to 10). A style based on
        // itself is not followed.
        if (level > 10)
            // if style hiearchy longer than 10, probly infinite loop
            return;

        String bs = ps.getBasedOn().getValue();
        if ((bs != null) && (bs.length() > 0) && !bs.equals(ps.getId()))
            applyCharStyle(cs, document.getHeader().getStyle(bs), level + 1);

        cs.assign(ps.getChar(), 71);
    }

    /**
     * Compute the paragraph props from the document defaults, the table style, the given style or else the list level
     * style, and the paragraph's style or else the default, and assign them to the paragraph.
     *
     * @param style     The style to apply before the paragraph's style.
     * @param stylename Our current style name (NOT the list).
     * @param para      The current para to assign it to
     */
    private void computeParaStyle(String style, String stylename, ElementPara para) {
        ElementPara props = new ElementPara(document.getHeader());
        props.assign(document.getHeader().getParaProps(), 39);

        // get the level props
        if ((height > 0) && currentStatus().table.getProps().getStyle().isSet())
            applyParaStyle(props, document.getHeader().getStyle(currentStatus().table.getProps().getStyle().getValue()), 0);

        ParaStyle ps = null;
        // An explicit style replaces the list level style; the list style is used only when none
        // is given. resolveListLevel passes the list's style here.
        if (style != null && style.length() > 0)
            ps = document.getHeader().getStyle(style);
        else if (currentStatus().para != null) {
            int listIndex = currentStatus().para.getListIndex().getValue();
            int listLevel = currentStatus().para.getListLevel().getValue();
            if ((listIndex != -1) && (listLevel != -1)) {
                ParaSubList sub = document.getHeader().getSubListByIndex(listIndex, listLevel);
                if ((sub.getStyle() != null) && (sub.getStyle().length() > 0))
                    ps = document.getHeader().getStyle(sub.getStyle());
            }
        }
        if (ps != null)
            applyParaStyle(props, ps, 0);

        // if there
        if ((stylename != null) && (stylename.length() > 0))
            ps = document.getHeader().getStyle(stylename);
            // else apply the default
        else
            ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            applyParaStyle(props, ps, 0);

        // The paragraph receives the merged props only after every layer is applied.
        para.assign(props, 22);
    }

    /**
     * Apply the paragraph props of this style, after those of the styles it is based on, to the given ElementPara.
     */
    private void applyParaStyle(ElementPara ep, ParaStyle ps, int level) {
        // Base style chains are followed at most 11 styles deep (levels 0 to 10). A style based on
        // itself is not followed.
        if (level > 10)
            // if style hierarchy longer than 10, probably infinite loop
            return;

        String bs = ps.getBasedOn().getValue();
        if ((bs != null) && (bs.length() > 0) && !bs.equals(ps.getId()))
            applyParaStyle(ep, document.getHeader().getStyle(bs), level + 1);

        ep.assign(ps.getPara(), 71);
    }

    private void resolveFont() {
        // The first section is created once, only at the top level. That means outside any table,
        // outside any block, and with every pushed paragraph and sdt status of kind 0. Until then
        // fontPending stays true, and each call checks again.
        if (fontPending) {
            // only at the top level: not in a table, a block or a nested status.
            boolean found = ((height == 0) && (currentBlock() == null));
            if (found) {
                ParaStatus cur = null;
                for (int j = 0; j < paraStatusStack.size(); j++) {
                    cur = paraStatusAt(j);
                    if (cur.kind != 0) {
                        DebugTrace.trace();
                        found = false;
                        break;
                    }
                }
            }
            if (found) {
                SdtStatus sdt = null;
                for (int j = 0; j < sdtStack.size(); j++) {
                    sdt = sdtStatusAt(j);
                    if (sdt.kind != 0) {
                        DebugTrace.trace();
                        found = false;
                        break;
                    }
                }
            }
            if (found) {
                // create the first section.
                firstSection = new ElementSection(document.getHeader());
                currentStatus().body.add(firstSection);
                // Footnote properties for the header come from the first section.
                headerProperty = firstSection.getFootnotes();
                fontPending = false;
            }
        }
    }

    /**
     * Starts a new ElementPara.
     */
    private void startPara() {
        ElementPara para = new ElementPara(document.getHeader());
        beginPara(para);
    }

    /**
     * Makes the given paragraph the current one and sets up its chars.
     */
    private void beginPara(ElementPara page) {
        currentStatus().para = page;
        // ltrStyleName applies only when the paragraph has no style of its own.
        if ((ltrStyleName != null) && !page.getProps().getStyle().isSet())
            currentStatus().para.getProps().getStyle().setValueNoDirty(ltrStyleName);

        // The paragraph must be added to the enclosing body before the status is pushed and the
        // body is switched to the paragraph's own body.
        currentStatus().body.add(currentStatus().para);

        pushStatus(currentStatus());
        currentStatus().body = currentStatus().para.getElementBody();

        // use the paragraph's first char, else start new chars.
        if ((page.getElementBody().size() == 0) || !(page.getElementBody().first() instanceof ElementChar)) {
            currentStatus().paraChar = new ElementChar(document.getHeader());
            currentStatus().curChar = new ElementChar(currentStatus().paraChar);
            currentStatus().body.add(currentStatus().curChar);
        } else
            currentStatus().paraChar = currentStatus().curChar = (ElementChar) page.getElementBody().first();
        currentStatus().lastChar = currentStatus().curChar;
    }

    /**
     * If there are any perms in the pending perms list, flush them out to the current body.
     */
    private void flushPerms() {
        if (currentStatus().pendingPerms.size() > 0) {
            // Pending perms are added in list order. The list is then cleared so they are added
            // only once.
            for (Iterator it = currentStatus().pendingPerms.iterator(); it.hasNext(); ) {
                ElementPerm perm = (ElementPerm) it.next();
                currentStatus().body.add(perm);
            }
            currentStatus().pendingPerms.clear();
        }
    }

    /**
     * This makes sure our current char is LTR,
     *
     * @param reader The data we are processing.
     */
    private static void ensureLtrChar(WordMLReader reader) {
        // Nothing changes when LTR is locked or curChar already equals paraChar. Otherwise a fresh
        // LTR char is built from paraChar.
        if (!reader.currentStatus().ltrLocked && !reader.currentStatus().curChar.equals(reader.currentStatus().paraChar)) {
            reader.currentStatus().curChar = new ElementChar(reader.currentStatus().paraChar);
            reader.currentStatus().curChar.getLtr().setValue(true);

            // if the last element is a char, copy the attributes into it, else add the new char
            Element e = reader.lastElement();
            // As in switchCurrentChar, a trailing type 3 element (cast to ElementChar) takes the
            // attributes instead of a new char being added.
            if ((e != null) && (e.getType() == 3)) {
                ((ElementChar) e).assign(reader.currentStatus().curChar, 47);
                reader.currentStatus().curChar = reader.currentStatus().lastChar = (ElementChar) e;
            } else {
                reader.currentStatus().body.add(reader.currentStatus().curChar);
            }
            reader.currentStatus().lastChar = reader.currentStatus().curChar;
        }

    }

    /**
     * Picks the font index for the text: the region of the text, or the ascii or hAnsi font when that region has no
     * font.
     */
    public static int findFontIndex(String s, ElementChar chg) {
        int i;
        // LTR with a Times New Roman East Asian font and the same ascii and hAnsi font uses the ascii font
        if (chg.getLtr().getValue() && chg.getFont().getEastAsia().getValue() != null
                && chg.getFont().getEastAsia().getValue().equals("Times New Roman")
                && chg.getFont().getAscii().getValue() != null && chg.getFont().gethAnsi().getValue() != null
                && chg.getFont().getAscii().getValue().equals(chg.getFont().gethAnsi().getValue())) {
            i = 0;
        } else {
            // The region counts as LTR only for non-complex-script text. "EN-US" and "CP1252" are
            // passed as the language and code page.
            i = FontRegionUtil.getRegion(s, !chg.getCs().getValue() && chg.getLtr().getValue(),
                    chg.getFont().getHint().getValue(), "EN-US", "CP1252");
        }
        if (chg.getFont().getFont(i).getValue() != null && chg.getFont().getFont(i).getValue().length() > 0)
            return i;
        // If the region has no font name, the ascii font is used, then the hAnsi font. If none is
        // set, the region index is still returned.
        if (chg.getFont().getAscii().getValue() != null && chg.getFont().getAscii().getValue().length() > 0)
            return 0;
        if (chg.getFont().gethAnsi().getValue() != null && chg.getFont().gethAnsi().getValue().length() > 0)
            return 1;
        return i;
    }


}
