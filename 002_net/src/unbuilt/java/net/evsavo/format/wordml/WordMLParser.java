/*
 * Builds a report document model from a WordprocessingML package: it loads images from the OPC
 * package into the model, resolves paragraph and character formatting, parses colour values and
 * converts drawing units. Image entries are read once and their model index is cached by package
 * path in imageIndexByPath, so later references reuse the stored image. Formatting is built in
 * layers: model defaults first, then the table style, then the list-level style, then the
 * paragraph style, each followed along its basedOn chain from the root base downward. Paragraph,
 * run and section objects are appended in order to the current position's pendingRuns list, so
 * startParagraph must run before commitRun or resolveRunStyles. Collected metadata text is decoded
 * in processMetadata, and initColorTable must run before parseColor.
 */
package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import net.evsavo.document.Attribute;
import net.evsavo.document.AttributeMap;
import net.evsavo.document.ColorValue;
import net.evsavo.document.ContentType;
import net.evsavo.document.DifferentialStyleBuilder;
import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementSection;
import net.evsavo.document.FontNames;
import net.evsavo.document.IntProperty;
import net.evsavo.document.ListLevelInfo;
import net.evsavo.document.PptxAttrProperty;
import net.evsavo.document.PropertyItem;
import net.evsavo.document.ReportDocument;
import net.evsavo.document.TagInfo;
import net.evsavo.document.pptTheme;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Check;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.format.OfficeDocument;
import net.evsavo.format.OpcPackage;
import net.evsavo.util.CharsetUtil;

/**
 * Each static map is a table of tag handlers for one XML context; setTagHandlers switches the
 * active table, as startThemeColor does when it moves into themeColorTags.
 */
public class WordMLParser implements OfficeDocument {
    private static int defaultSize;
    private static Map documentTags;
    private static Map bodyTags;
    private static Map paragraphTags;
    private static Map paraPropTags;
    private static Map runTags;
    private static Map runPropTags;
    private static Map tableTags;
    private static Map tablePropTags;
    private static Map rowTags;
    private static Map cellTags;
    private static Map cellPropTags;
    private static Map sectionTags;
    private static Map headerFooterTags;
    private static Map themeColorTags;
    private static Map stylesTags;
    private static Map styleTags;
    private static Map numberingTags;
    private static Map abstractNumTags;
    private static Map numberingLevelTags;
    private static Map fontTableTags;
    private static Map fontTags;
    private static Map settingsTags;
    private static Map drawingTags;
    private static Map inlineTags;
    private static Map anchorTags;
    private static Map graphicTags;
    private static Map pictureTags;
    private static Map shapeTags;
    private static Map textBoxTags;
    private static Map fieldTags;
    private static Map hyperlinkTags;
    private static Map bookmarkTags;
    private static Map footnoteTags;
    private static Map commentTags;
    private static Map themeTags;
    private static Map fontSchemeTags;
    private static Map formatSchemeTags;
    private static Map relationshipTags;
    private static Map contentTypeTags;
    private static Map docPropsTags;
    private static Map customXmlTags;
    private static Map smartTagTags;
    private static Map contentControlTags;
    private static Map mathTags;
    private ReportDocument document;
    private pptTheme theme;
    private PptxAttrProperty colorProperty;
    private PptxAttrProperty currentProperty;
    private Map namedColors;
    private PptxAttrProperty valueProperty;
    private TagInfo tagInfo;
    /**
     * Names of the open XML tags, pushed as elements open; tagNameAt reads the entry below the
     * top.
     */
    private LinkedList tagStack = new LinkedList<>();
    private ElementSection section;
    private boolean sectionPending;
    private int nestingLevel;
    public ArrayList items;
    private DifferentialStyleBuilder currentStyle;
    private FontNames currentFont;
    private ContentType contentType;
    private int currentIndex = -1;
    private boolean flagged;
    private int depth = 0;
    private ByteArrayOutputStream buffer;
    /**
     * Maps a package path such as "word/media/image1.png" to the index the model returned from
     * addImage, so each image entry is read and added only once.
     */
    private Map imageIndexByPath;
    private List pendingItems = new ArrayList<>();
    private String defaultStyleName;
    protected ArrayList children;
    /**
     * Text pieces gathered for the compressed tag metadata; processMetadata joins, decodes and
     * then drops them.
     */
    protected ArrayList blocks;
    /**
     * Filled by processMetadata with each /tags/tag element's guid attribute mapped to its text.
     */
    private Map tagsByGuid;
    private LinkedList contextStack;
    private boolean compatMode;
    private OpcPackage opcPackage;
    private int defaultFontSize = 96;
    private static IntProperty emptyIntProperty;
    private static Map colorTable;

    public void loadThemeImages(pptTheme theme) {
        if (theme == null) {
            return;
        }
        // A theme without a relationships file has no image targets to resolve.
        if (theme.getRelsFile() == null) {
            return;
        }
        ArrayList relations = theme.getRelsFile().getChildren();
        int size = relations.size();
        // Only relationships with both a Type and a Target, whose Type is the image relationship
        // URI, are loaded.
        for (int index = 0; index < size; index++) {
            AttributeMap attrList = ((PropertyItem) relations.get(index)).getAttrList();
            if (attrList.has("Type") && attrList.has("Target") && attrList.get("Type").getValue()
                    .equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
                addThemeImage(attrList.get("Target").getValue());
            }
        }
    }

    private void addThemeImage(String target) {
        // Relative targets lose everything up to their last "../", so "../media/image2.png"
        // becomes "media/image2.png" and then the package path "word/media/image2.png".
        int lastIndexOf = target.lastIndexOf("../");
        if (lastIndexOf != -1) {
            target = target.substring(lastIndexOf + 3);
        }

        String path = "word/" + target;
        if (this.imageIndexByPath.containsKey(path)) {
            return;
        } else {
            byte[] data = this.opcPackage.readEntry(path);
            // 46 is the character '.', so the name is the path cut at its first dot:
            // "word/media/image2.png" gives "word/media/image2".
            int dot = path.indexOf(46);
            String name;
            if (dot == -1) {
                name = path;
            } else {
                name = path.substring(0, dot);
            }

            int index = this.document.getModel().addImage(name, this.determineFileType(path), data);
            this.imageIndexByPath.put(path, new Integer(index));
        }
    }

    /**
     * Maps a lowercase extension to a file type code: jpg and jpeg give 2, png 1, tif and tiff 3,
     * bmp 4, gif 5, and anything else 0. The match is case-sensitive, so "PNG" gives 0; a path
     * with no dot is taken whole as its extension.
     */
    private int determineFileType(String path) {
        String extension = path.substring(path.lastIndexOf(46) + 1);
        if (!extension.equals("jpg") && !extension.equals("jpeg")) {
            if (extension.equals("png")) {
                return 1;
            } else if (!extension.equals("tiff") && !extension.equals("tif")) {
                if (extension.equals("gif")) {
                    return 5;
                } else {
                    return extension.equals("bmp") ? 4 : 0;
                }
            } else {
                return 3;
            }
        } else {
            return 2;
        }
    }

    // Copies the attributes and adds an xmlns declaration for each prefixed namespace in use.
    private static AttributeMap toAttributeMap(XmlAttributes attributes) {
        // Each attribute is copied under its qualified name; for example "r:id" with a namespace
        // URI also adds one "xmlns:r" entry holding that URI. Later attributes with the same
        // prefix find it through map.has and add no second entry.
        AttributeMap map = new AttributeMap();
        for (int i = 0; i < attributes.getLength(); i++) {
            map.add(new Attribute(attributes.getQName(i), attributes.getValueAt(i)));
            String uri = attributes.getNamespaceUri(attributes.getQName(i));
            // Only URIs longer than one character count as a namespace here, so unprefixed
            // attributes add no declaration.
            if (uri.length() > 1) {
                String qName = attributes.getQName(i);
                String prefix = qName.substring(0, qName.indexOf(":"));
                String xmlnsName = new StringBuffer().append("xmlns:").append(prefix).toString();
                if (!map.has(xmlnsName)) {
                    map.add(new Attribute(xmlnsName, uri));
                }
            }
        }
        return map;
    }

    /**
     * Builds the relationships part path for a backslash-separated path, for example
     * "word\document.xml" becomes "word/_rels/document.xml.rels". The path must contain a
     * backslash, since lastIndexOf returning -1 would make substring throw.
     */
    private static String relsPath(String path) {
        String folder = path.substring(0, path.lastIndexOf("\\"));
        String relsFolder = folder + "\\_rels";
        String relsFile = relsFolder + path.substring(path.lastIndexOf("\\")) + ".rels";
        return replaceText(relsFile, "\\", "/");
    }

    /**
     * Replaces every occurrence of find by cutting the text after each match: replaceText("a\b\c",
     * "\", "/") appends "a/" and then "b/" and finishes with "c", giving "a/b/c".
     */
    private static String replaceText(String text, String find, String replacement) {
        String result;
        for (result = ""; text.indexOf(find) != -1; text = text.substring(text.indexOf(find) + find.length())) {
            result = result + text.substring(0, text.indexOf(find));
            result = result + replacement;
        }

        result = result + text;
        return result;
    }

    /**
     * Returns the part after the last backslash, or null when the path has none.
     */
    private static String fileName(String path) {
        String name = null;
        int lastIndexOf = path.lastIndexOf("\\");
        if (lastIndexOf != -1) {
            name = path.substring(lastIndexOf + 1);
        }

        return name;
    }

    /**
     * True for the twelve theme colour slot tags: the two light, two dark, six accent and two
     * hyperlink slots.
     */
    private boolean isThemeColorTag(String tagName) {
        return tagName.equals("a:lt1") || tagName.equals("a:lt2") || tagName.equals("a:dk1") || tagName.equals("a:dk2") || tagName.equals("a:accent1") || tagName.equals("a:accent2") || tagName.equals("a:accent3") || tagName.equals("a:accent4") || tagName.equals("a:accent5") || tagName.equals("a:accent6") || tagName.equals("a:folHlink") || tagName.equals("a:hlink");
    }

    /**
     * True for the six DrawingML colour forms that can sit inside a theme colour slot.
     */
    private boolean isColorTag(String tagName) {
        return tagName.equals("a:hslClr") || tagName.equals("a:prstClr") || tagName.equals("a:schemeClr") || tagName.equals("a:scrgbClr") || tagName.equals("a:srgbClr") || tagName.equals("a:sysClr");
    }

    private void startThemeColor(String tagName, WordMLParser parser, XmlAttributes attributes) {
        PptxAttrProperty property = (PptxAttrProperty) parser.tagInfo;
        // The colour is recorded only when the parent tag, one below the top of tagStack, is a
        // theme colour slot such as "a:accent1".
        if (parser.isThemeColorTag(parser.tagNameAt(parser))) {
            ColorValue color = ColorValue.getDefault();
            // A system colour takes its lastClr value, and its val name is also stored in
            // namedColors so later references by that name find the same colour.
            if (parser.tagInfo.getTagName().equals("a:sysClr")) {
                String lastColor = attributes.getValue("lastClr");
                color = new ColorValue(lastColor);
                String value = attributes.getValue("val");
                if (value != null && value.length() > 0) {
                    parser.namedColors.put(value, color);
                }
            } else if (!parser.tagInfo.getTagName().equals("a:schemeClr")) {
                if (parser.tagInfo.getTagName().equals("a:srgbClr")) {
                    String value = attributes.getValue("val");
                    color = new ColorValue(value);
                } else if (parser.tagInfo.getTagName().equals("a:scrgbClr") || parser.tagInfo.getTagName().equals("a:prstClr") || parser.tagInfo.getTagName().equals("a:hslClr")) {
                    // these colour forms keep the default colour
                }
            }

            // The colour is stored under colorProperty's tag name, which must already hold the
            // slot being read.
            parser.theme.addColorToThememap(parser.colorProperty.getTagName(), color);
        }

        // The handler table is switched even when no colour was recorded, so nested tags always
        // use the theme colour handlers.
        parser.currentProperty = property;
        parser.setTagHandlers(themeColorTags);
    }

    public String tagNameAt(WordMLParser parser) {
        // Needs at least two entries on tagStack; with fewer the index is negative and get throws.
        return (String) parser.tagStack.get(parser.tagStack.size() - 2);
    }

    // Copies the properties of the named style and the styles it is based on into the given style.
    private void inheritStyle(DifferentialStyleBuilder style, String baseName) {
        // A null base name ends the recursion, as does a name with no matching style.
        if (baseName == null) {
            return;
        }

        DifferentialStyleBuilder base = this.document.getModel().findStyle(baseName);
        if (base == null) {
            return;
        }

        // Recursing before assigning makes the root ancestor's properties go in first and the
        // direct base's last.
        this.inheritStyle(style, base.getBasedOn());
        style.getParaProps().assign(base.getParaProps(), 22);
        style.getCharProps().assign(base.getCharProps(), 22);
        // Table, row and cell properties are copied only when both styles have that property
        // group.
        if (style.getTableProps() != null && base.getTableProps() != null) {
            style.getTableProps().assign(base.getTableProps(), 22);
        }

        if (style.getRowProps() != null && base.getRowProps() != null) {
            style.getRowProps().assign(base.getRowProps(), 22);
        }

        if (style.getCellProps() != null && base.getCellProps() != null) {
            style.getCellProps().assign(base.getCellProps(), 22);
        }

    }

    private static void resolveParagraphList(WordMLParser parser) {
        int listIndex;
        // While a style definition is being read, a list index without a level gets level 0.
        if (parser.currentStyle != null) {
            if (parser.currentStyle.getParaProps().getListIndex().isSet() && !parser.currentStyle.getParaProps().getListLevel().isSet()) {
                parser.currentStyle.getParaProps().getListLevel().setValue(0);
            }

        } else {
            listIndex = parser.currentPos().para.getListIndex().getValue();
            int listLevel = parser.currentPos().para.getListLevel().getValue();
            // When the paragraph sets at least one of list index or level, the missing value is
            // taken from the first style up the basedOn chain that has it. For example, index 2
            // with level -1 and a style chain whose base gives level 1 yields level 1. A value
            // found this way is used for the lookup below but is not written back to the
            // paragraph.
            if (listIndex != -1 || listLevel != -1) {
                for (DifferentialStyleBuilder style = parser.document.getModel().findStyle(parser.currentPos().para.getProps().getStyle().getValue()); style != null && (listIndex == -1 || listLevel == -1); style = parser.document.getModel().findStyle(style.getBasedOn())) {
                    if (listIndex == -1) {
                        listIndex = style.getParaProps().getListIndex().getValue();
                    }

                    if (listLevel == -1) {
                        listLevel = style.getParaProps().getListLevel().getValue();
                    }
                }
            }

            if (listIndex != -1) {
                // A list paragraph with no level anywhere defaults to level 0, and that value is
                // stored on the paragraph.
                if (listLevel == -1) {
                    listLevel = 0;
                    parser.currentPos().para.getListLevel().setValue(0);
                }

                ListLevelInfo levelInfo = parser.document.getModel().getListLevelInfo(listIndex, listLevel);
                // Indents come from the list level definition and are set without marking the
                // properties dirty.
                parser.currentPos().para.getProps().getLeftIndent().setValueNoDirty(levelInfo.getLeftIndent().getValue());
                parser.currentPos().para.getProps().getFirstIndent().setValueNoDirty(levelInfo.getFirstIndent().getValue());
                if (levelInfo.getStyleName() != null) {
                    parser.resolveParaStyles(levelInfo.getStyleName(), parser.currentPos().para.getProps().getStyle().getValue(), parser.currentPos().para);
                }

            } else {
                // With no list index, both list properties are reset from the shared empty
                // property, even if only a level had been given.
                parser.currentPos().para.getListIndex().assign(emptyIntProperty, 47);
                parser.currentPos().para.getListLevel().assign(emptyIntProperty, 47);
            }
        }
    }

    /**
     * Closes the current run. A run equal to the previous one is dropped by pointing lastChar back
     * at endChar. When the current element has type 3, the run's properties are assigned into
     * endChar. Otherwise the run is appended to pendingRuns and becomes the new endChar.
     */
    private void commitRun() {
        if (this.currentPos().lastChar.equals(this.currentPos().endChar)) {
            this.currentPos().lastChar = this.currentPos().endChar;
        } else {
            Element element = this.getCurrentElement();
            if (element != null && element.getType() == 3) {
                this.currentPos().endChar.assign(this.currentPos().lastChar, 47);
                this.currentPos().lastChar = this.currentPos().endChar;
            } else {
                this.currentPos().pendingRuns.add(this.currentPos().lastChar);
                this.currentPos().endChar = this.currentPos().lastChar;
            }

        }
    }

    private static void initColorTable() {
        // Names are stored lowercase, and most dark and light names are stored both with and
        // without a hyphen, so "dark-red" and "darkred" both give (128, 0, 0).
        colorTable = new HashMap<>();
        colorTable.put("black", new ColorValue(0, 0, 0));
        colorTable.put("blue", new ColorValue(0, 0, 255));
        colorTable.put("cyan", new ColorValue(0, 255, 255));
        colorTable.put("green", new ColorValue(0, 255, 0));
        colorTable.put("magenta", new ColorValue(255, 0, 255));
        colorTable.put("red", new ColorValue(255, 0, 0));
        colorTable.put("yellow", new ColorValue(255, 255, 0));
        colorTable.put("white", new ColorValue(255, 255, 255));
        colorTable.put("dark-blue", new ColorValue(0, 0, 128));
        colorTable.put("darkblue", new ColorValue(0, 0, 128));
        colorTable.put("dark-cyan", new ColorValue(0, 128, 128));
        colorTable.put("darkcyan", new ColorValue(0, 128, 128));
        colorTable.put("dark-green", new ColorValue(0, 128, 0));
        colorTable.put("darkgreen", new ColorValue(0, 128, 0));
        colorTable.put("dark-magenta", new ColorValue(128, 0, 128));
        colorTable.put("darkmagenta", new ColorValue(128, 0, 128));
        colorTable.put("dark-red", new ColorValue(128, 0, 0));
        colorTable.put("darkred", new ColorValue(128, 0, 0));
        colorTable.put("dark-yellow", new ColorValue(128, 128, 0));
        colorTable.put("darkyellow", new ColorValue(128, 128, 0));
        colorTable.put("dark-gray", new ColorValue(128, 128, 128));
        colorTable.put("darkgray", new ColorValue(128, 128, 128));
        colorTable.put("light-gray", new ColorValue(192, 192, 192));
        colorTable.put("lightgray", new ColorValue(192, 192, 192));
        colorTable.put("silver", new ColorValue(192, 192, 192));
        colorTable.put("gray", new ColorValue(128, 128, 128));
        colorTable.put("maroon", new ColorValue(128, 0, 0));
        colorTable.put("purple", new ColorValue(128, 0, 128));
        colorTable.put("fuchsia", new ColorValue(255, 0, 255));
        colorTable.put("lime", new ColorValue(0, 255, 0));
        colorTable.put("olive", new ColorValue(128, 128, 0));
        colorTable.put("navy", new ColorValue(0, 0, 128));
        colorTable.put("teal", new ColorValue(0, 128, 128));
        colorTable.put("aqua", new ColorValue(0, 255, 255));
    }

    private static ColorValue parseColor(String text) {
        // Null or empty text calls Check.trap and returns null.
        if (text != null && text.length() != 0) {
            if (text.startsWith("#")) {
                return parseHexColor(text);
            } else {
                // 91 is '[', so text from the first bracket on is dropped before the lookup;
                // "Dark-Red [1]" becomes "dark-red" and gives (128, 0, 0). Names not in colorTable
                // return null.
                int bracket = text.indexOf(91);
                if (bracket != -1) {
                    text = text.substring(0, bracket);
                }

                text = text.toLowerCase().trim();
                return (ColorValue) colorTable.get(text);
            }
        } else {
            Check.trap();
            return null;
        }
    }

    public static ColorValue parseHexColor(String text) {
        // Drops the leading '#' and any bracketed suffix, then reads the rest as base 16:
        // "#FF8000" gives 0xFF8000, split into red 255, green 128 and blue 0. Text that is not hex
        // makes parseInt throw NumberFormatException.
        text = text.substring(1);
        int bracket = text.indexOf(91);
        if (bracket != -1) {
            text = text.substring(0, bracket);
        }

        int rgb = Integer.parseInt(text.trim(), 16);
        return new ColorValue(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255);
    }

    private void processMetadata() throws TinyException, UnsupportedEncodingException {
        // The joined blocks text is decompressed, parsed as XML, and each tag's text is stored by
        // its guid; a later duplicate guid replaces the earlier entry.
        if (this.blocks != null && this.blocks.size() > 0) {
            StringBuffer text = new StringBuffer();

            for (int i = 0; i < this.blocks.size(); ++i) {
                text.append((String) this.blocks.get(i));
            }

            // Clearing and dropping both lists makes a second call skip these steps.
            this.blocks.clear();
            this.blocks = null;
            byte[] xml = decompressMetadata(text.toString());

            for (Iterator iterator = XmlDocument.load(new ByteArrayInputStream(xml)).selectNodes("/tags/tag").iterator(); iterator.hasNext();) {
                XmlElement tag = (XmlElement) iterator.next();
                this.tagsByGuid.put(tag.getAttribute("guid"), tag.getText());
            }
        }

        if (this.children != null && this.children.size() > 0) {
            StringBuffer text = new StringBuffer();

            for (int i = 0; i < this.children.size(); ++i) {
                text.append((String) this.children.get(i));
            }

            this.children.clear();
            this.children = null;
            // The joined children text is stored on the model as it is, without decoding.
            this.document.getModel().setMetadata(text.toString());
        }

    }

    // Expects "<...:length>" followed by Base64 of deflated data of that length.
    public static byte[] decompressMetadata(String text) {
        // 62 is '>' and 58 is ':'. For "<ab:300>eJz...", end is 7 and colon is 3, so the length is
        // 300 and the Base64 text after '>' is decoded. The text must start with '<', have its '>'
        // at index 18 or earlier and a colon before it; otherwise a RuntimeException is thrown, as
        // it is for a negative length.
        int end = text.indexOf(62);
        int colon = text.indexOf(58);
        if (text.charAt(0) != '<' || end == -1 || end > 18 || colon == -1 || colon > end) {
            throw new RuntimeException("Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        } else {
            // A length that is not a decimal number makes parseInt throw NumberFormatException.
            int length = Integer.parseInt(text.substring(colon + 1, end));
            if (length < 0) {
                throw new RuntimeException("Evsavo metadata has an invalid length.");
            }
            byte[] compressed = Base64Encoder.decode(text.substring(end + 1).getBytes());

            try {
                Inflater inflater = new Inflater();
                inflater.setInput(compressed);
                ByteArrayOutputStream result = new ByteArrayOutputStream();
                // The buffer holds at most 8192 bytes. A length of 0 gives an empty buffer, skips
                // the loop and returns an empty array.
                byte[] chunk = new byte[Math.min(length, 8192)];
                int remaining = length;
                // Inflation stops once the stated length is reached or the stream ends, so the
                // result is never longer than the stated length. A call that produces nothing
                // while needing more input or a dictionary ends the loop, and the bytes so far are
                // returned.
                while (remaining > 0 && !inflater.finished()) {
                    int count = inflater.inflate(chunk, 0, Math.min(chunk.length, remaining));
                    if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                        break;
                    }
                    result.write(chunk, 0, count);
                    remaining -= count;
                }
                inflater.end();
                return result.toByteArray();
            } catch (DataFormatException e) {
                throw new RuntimeException("Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.", e);
            }
        }
    }

    private void addDefaultStyles() {
        // Registers the default paragraph, character, table and numbering styles as style types 1
        // to 4.
        this.addDefaultStyle("Normal", 1);
        this.addDefaultStyle("DefaultParagraphFont", 2);
        this.addDefaultStyle("TableNormal", 3);
        this.addDefaultStyle("NoList", 4);
    }

    private void addDefaultStyle(String name, int type) {
        // A style type that already has a default in the model is left alone, so styles read from
        // the package take precedence over these.
        if (this.getContext().getModel().getDefaultStyle(type) != null) {
            return;
        } else {
            DifferentialStyleBuilder style = new DifferentialStyleBuilder(this.getContext());
            Check.trap();
            style.setName(name);
            style.setStyleType(type);
            style.setDefault(true);
            style.initDefaults();
            if (type == 1) {
                // Only the paragraph style type gets defaultSize in font size slots 0, 1 and 2.
                for (int i = 0; i < 3; ++i) {
                    style.getCharProps().getFontSize(i).setValueNoDirty(defaultSize);
                }
            }

            // The model's default font in slot 3 is registered when the model cannot find it yet.
            String fontName = this.document.getModel().getDefaultCharProps().getFont(3).getValue();
            if (this.document.getModel().findFont(fontName) == null) {
                registerFont(this, fontName);
            }

            this.getContext().getModel().addStyle(style);
        }
    }

    private void resolveRunStyles() {
        // The paragraph is marked as styled and its paragraph properties are resolved before the
        // character layers are built.
        this.currentPos().para.setStyleApplied(true);
        String styleName = this.currentPos().para.getProps().getStyle().getValue();
        this.resolveParaStyles((String) null, styleName, this.currentPos().para);
        ElementChar charProps = new ElementChar(this.document.getModel());
        charProps.assign(this.document.getModel().getDefaultCharProps(), 71);
        // Character properties start from the model defaults with mode 71, then take the table
        // style if inside a table, then the list level's style, then the paragraph style. Each
        // layer is applied after the one before it.
        if (this.depth > 0 && this.currentPos().table.getProps().getStyle().isSet()) {
            this.applyCharStyleChain(charProps, this.document.getModel().findStyle(this.currentPos().table.getProps().getStyle().getValue()), 0);
        }

        int listIndex = this.currentPos().para.getListIndex().getValue();
        int listLevel = this.currentPos().para.getListLevel().getValue();
        if (listIndex != -1 && listLevel != -1) {
            ListLevelInfo levelInfo = this.document.getModel().getListLevelInfo(listIndex, listLevel);
            if (levelInfo.getStyleName() != null && levelInfo.getStyleName().length() > 0) {
                this.applyCharStyleChain(charProps, this.document.getModel().findStyle(levelInfo.getStyleName()), 0);
            }
        }

        DifferentialStyleBuilder style;
        if (styleName != null && styleName.length() > 0) {
            style = this.document.getModel().findStyle(styleName);
        } else {
            // A paragraph without a style name uses the model's default style of type 1; a name
            // that finds no style calls Check.trap.
            style = this.document.getModel().getDefaultStyle(1);
        }

        if (style != null) {
            this.applyCharStyleChain(charProps, style, 0);
        } else {
            Check.trap();
        }

        // The resolved properties go into lastChar when present, and always into startChar and
        // endChar, with mode 22.
        if (this.currentPos().lastChar != null) {
            this.currentPos().lastChar.assign(charProps, 22);
        }

        this.currentPos().startChar.assign(charProps, 22);
        this.currentPos().endChar.assign(charProps, 22);
    }

    // Applies base styles first; stops after ten levels to guard against loops.
    private void applyCharStyleChain(ElementChar charProps, DifferentialStyleBuilder style, int level) {
        // The level check allows eleven calls, levels 0 to 10, so a basedOn cycle stops there.
        if (level > 10) {
            return;
        } else {
            String baseName = style.getBasedOn();
            // A style based on itself, or on a name the model cannot find, is applied without any
            // base.
            if (baseName != null && baseName.length() > 0 && !baseName.equals(style.getName()) && this.document.getModel().findStyle(baseName) != null) {
                this.applyCharStyleChain(charProps, this.document.getModel().findStyle(baseName), level + 1);
            }

            charProps.assign(style.getCharProps(), 71);
        }
    }

    private void resolveParaStyles(String listStyleName, String styleName, ElementPara para) {
        // Paragraph properties start from the model defaults with mode 71, then take the table
        // style when inside a table.
        ElementPara paraProps = new ElementPara(this.document.getModel());
        paraProps.assign(this.document.getModel().getDefaultParaProps(), 71);
        if (this.depth > 0 && this.currentPos().table.getProps().getStyle().isSet()) {
            this.applyParaStyleChain(paraProps, this.document.getModel().findStyle(this.currentPos().table.getProps().getStyle().getValue()), 0);
        }

        DifferentialStyleBuilder listStyle = null;
        // An explicit list style name is used first; otherwise the list style comes from the
        // paragraph's list level definition, but only when both index and level are set.
        if (listStyleName != null && listStyleName.length() > 0) {
            listStyle = this.document.getModel().findStyle(listStyleName);
        } else if (this.currentPos().para != null) {
            int listIndex = this.currentPos().para.getListIndex().getValue();
            int listLevel = this.currentPos().para.getListLevel().getValue();
            if (listIndex != -1 && listLevel != -1) {
                ListLevelInfo levelInfo = this.document.getModel().getListLevelInfo(listIndex, listLevel);
                if (levelInfo.getStyleName() != null && levelInfo.getStyleName().length() > 0) {
                    listStyle = this.document.getModel().findStyle(levelInfo.getStyleName());
                }
            }
        }

        if (listStyle != null) {
            this.applyParaStyleChain(paraProps, listStyle, 0);
        }

        DifferentialStyleBuilder style;
        if (styleName != null && styleName.length() > 0) {
            style = this.document.getModel().findStyle(styleName);
        } else {
            style = this.document.getModel().getDefaultStyle(1);
        }

        // The paragraph style, or the type 1 default when no name is given, is applied last, and
        // the result is assigned into the given paragraph with mode 22.
        if (style != null) {
            this.applyParaStyleChain(paraProps, style, 0);
        } else {
            Check.trap();
        }

        para.assign(paraProps, 22);
    }

    // Applies base styles first; stops after ten levels to guard against loops.
    private void applyParaStyleChain(ElementPara para, DifferentialStyleBuilder style, int level) {
        // The level check allows eleven calls, levels 0 to 10, so a basedOn cycle stops there.
        if (level > 10) {
            return;
        } else {
            String baseName = style.getBasedOn();
            // A style based on itself, or on a name the model cannot find, is applied without any
            // base.
            if (baseName != null && baseName.length() > 0 && !baseName.equals(style.getName()) && this.document.getModel().findStyle(baseName) != null) {
                this.applyParaStyleChain(para, this.document.getModel().findStyle(baseName), level + 1);
            }

            para.assign(style.getParaProps(), 71);
        }
    }

    private void startPendingSection() {
        // A pending section starts at once at the outer context level. In the second context level
        // it starts only outside tables, with no current block and a position depth of 1, 2 or 3.
        // Otherwise sectionPending stays set and a later call retries.
        if (this.sectionPending) {
            boolean start = false;
            if (this.contextStack.size() == 1) {
                start = true;
            }

            if (!start && this.contextStack.size() == 2 && this.depth == 0 && this.currentBlock() == null && (this.currentPos().depth == 1 || this.currentPos().depth == 2 || this.currentPos().depth == 3)) {
                start = true;
            }

            if (start) {
                this.section = new ElementSection(this.document.getModel());
                this.currentPos().pendingRuns.add(this.section);
                this.sectionPending = false;
            }
        }

    }

    private void startParagraph() {
        // A new paragraph gets defaultStyleName when one is set, and is appended to pendingRuns
        // before its first run.
        this.currentPos().para = new ElementPara(this.document.getModel());
        if (this.defaultStyleName != null) {
            this.currentPos().para.getProps().getStyle().setValueNoDirty(this.defaultStyleName);
        }

        this.currentPos().pendingRuns.add(this.currentPos().para);
        this.currentPos().startChar = new ElementChar(this.document.getModel());
        // lastChar starts as a copy of startChar and endChar points at the same object. The first
        // commitRun then sees them as equal and adds no extra run.
        this.currentPos().lastChar = new ElementChar(this.currentPos().startChar);
        this.currentPos().pendingRuns.add(this.currentPos().lastChar);
        this.currentPos().endChar = this.currentPos().lastChar;
    }

    public static int selectScriptFont(String text, ElementChar charProps) {
        int fontIndex;
        // Left-to-right text whose slot 2 font is "Times New Roman" and whose slots 3 and 4 hold
        // the same non-null name uses slot 3 directly. Otherwise CharsetUtil chooses the slot from
        // the text, the complex-script flag and the font hint.
        if (charProps.getLtr().getValue() && charProps.getFont(2).getValue() != null && charProps.getFont(2).getValue().equals("Times New Roman") && charProps.getFont(3).getValue() != null && charProps.getFont(4).getValue() != null && charProps.getFont(3).getValue().equals(charProps.getFont(4).getValue())) {
            fontIndex = 3;
        } else {
            boolean complexScript = charProps.getCs().getValue() || !charProps.getLtr().getValue();
            fontIndex = CharsetUtil.getFontIndex(text, !complexScript, charProps.getFontHint().getValue(), "EN-US", "CP1252");
        }

        // Falls back from the chosen slot to slot 3, then to slot 4, taking the first with a
        // non-empty font name. If all of them are empty, the chosen slot is returned anyway.
        if (charProps.getFont(fontIndex).getValue() != null && charProps.getFont(fontIndex).getValue().length() > 0) {
            return fontIndex;
        } else if (charProps.getFont(3).getValue() != null && charProps.getFont(3).getValue().length() > 0) {
            return 3;
        } else {
            return charProps.getFont(4).getValue() != null && charProps.getFont(4).getValue().length() > 0 ? 4 : fontIndex;
        }
    }

    private static int parseRelativeFrom(String value, boolean horizontal, int defaultValue) {
        // Maps a relativeFrom value to a position code; value must not be null.
        if (value.equals("character")) {
            return 3;
        } else if (value.equals("column")) {
            return 2;
        } else if (value.equals("margin")) {
            return 0;
        } else if (value.equals("page")) {
            return 1;
        } else if (value.equals("line")) {
            return 5;
        } else if (value.equals("paragraph")) {
            return 4;
        } else if (value.equals("text")) {
            // "text" gives the column code for horizontal positions and the paragraph code for
            // vertical ones. Unknown values call Check.trap and return defaultValue.
            return horizontal ? 2 : 4;
        } else {
            Check.trap();
            return defaultValue;
        }
    }

    private static int emuStringToTwips(String value) {
        // value must be a decimal number, or parseFloat throws NumberFormatException.
        float emu = Float.parseFloat(value);
        return emuToTwips(emu);
    }

    public static int emuToTwips(float emu) {
        // There are 914400 EMU and 1440 twips per inch, so 914400 gives 1440 and 12700 (one point)
        // gives 20. Adding 0.5 before truncating rounds non-negative values to the nearest twip.
        return (int) (emu * 1440.0F / 914400.0F + 0.5F);
    }

    private void loadImage(String relationshipId) {
        // The relationship target is resolved under "word/", and the result is looked up in the
        // image cache.
        String path = "word/" + this.opcPackage.getRelationship((Object) relationshipId).getTarget();
        if (this.imageIndexByPath.containsKey(path)) {
            // A cached image is reused: the picture takes the stored index and the stored image's
            // bitmap type, and is marked legit.
            int index = (Integer) this.imageIndexByPath.get(path);
            this.currentBlock().pict.setImageIndex(index);
            this.currentBlock().pict.setLegit();
            this.currentBlock().pict.setBitmapType(this.document.getModel().getImage(index).getBitmapType());
        } else {
            byte[] data = this.opcPackage.readEntry(path);
            // A new image is read from the package, its file type and name are set on the picture,
            // and it is added to the model under the picture's name.
            String imageName = ImageHandler.determineFileType(this.currentBlock().pict, path, data);
            int index = this.document.getModel().addImage(this.currentBlock().pict.getName(), this.currentBlock().pict.getBitmapType(), data);
            this.imageIndexByPath.put(imageName, new Integer(index));
            this.currentBlock().pict.setImageIndex(index);
            this.currentBlock().pict.setLegit();
        }
    }

}
