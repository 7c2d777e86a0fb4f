/*
 * Holds the parse state and the per-element handlers used to read the XML parts of an XLSX
 * workbook into a Document. Each XlsxControl subclass reacts to one XML element's start, text or
 * end, and works on the parser passed in as dw. That covers document properties, imported fonts,
 * run formatting, cell text, table ranges, the sheet list and workbook views. Handlers share state
 * through parser fields such as currentFont, tableStyleProps, worksheet and activeViewIndex, and
 * through the DocPos from getPos. Order matters: autoFilter or table starts must create
 * tableStyleProps before tableStyleInfo uses and clears it, and rPr must create currentChar before
 * color, b, i, sz or u change it. Several start handlers call pushControls with one of the static
 * maps.
 */
package net.evsavo.format.xlsx;

import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Body;
import net.evsavo.document.ColorAttributes;
import net.evsavo.document.Document;
import net.evsavo.document.ElementList;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.StringProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.excel.ElementWorksheet;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxReader;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.Relationship;
import net.evsavo.format.SheetParser;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ExcelUtil;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Parses an XLSX workbook into a Document.
 */

@SuppressWarnings({"OverlyCoupledClass", "ClassHasNoToStringMethod", "InstanceVariableOfConcreteClass"})
public class XlsxParser extends SheetParser {

    private static Logger logger = Logger.getLogger(XlsxParser.class);

    // Control maps passed to pushControls by the handlers below: fontControl uses addMap,
    // rPrControl firstRowMap, rControl equalsMap, tablePartsControl addChildMap, sheetsControl
    // charPropsMap and bookViewsControl colMap.
    private static Map charPropsMap;
    private static Map addBodyMap;
    private static Map equalsMap;
    private static Map firstRowMap;
    private static Map endpMap;
    private static Map assignMap;
    private static Map colMap;
    private static Map addAttributeMap;
    private static Map headerMap;
    private static Map documentMap;
    private static Map foreColorMap;
    private static Map boldByRegionMap;
    private static Map fontSizeMap;
    private static Map italicMap;
    private static Map fontMap;
    private static Map addImportFontMap;
    private static Map addSheetMap;
    private static Map addMap;
    private static Map bottomMap;
    private static Map appendMap;
    private static Map charAtMap;
    private static Map addChildMap;

    /**
     * Information about a drawing element in the sheet.
     */
    private static class ExcelDrawing {

        public String name;

        /**
         * Each drawing gets its own picture element, and the constructor adjusts it before any
         * sheet data is read.
         */
        public ElementPict picture = new ElementPict();
        public PointInt position;
        public PointInt size;
        public PointInt offset;

        /**
         * Package-private and left null by the constructor until a drawing element is attached.
         */
        ElementDrawing drawing;

        /**
         * Starts with position, size and offset all at (0, 0) and no drawing. The picture's
         * horizontal and vertical position-relative values are set to 2 and its left and right
         * padding to 0.
         */
        public ExcelDrawing() {
            picture.getPositionHorizontalRelative().setValue((byte) 2);
            picture.getPositionVerticalRelative().setValue((byte) 2);
            picture.getPadding().getLeft().setValue(0);
            picture.getPadding().getRight().setValue(0);

            position = new PointInt(0, 0);
            size = new PointInt(0, 0);
            offset = new PointInt(0, 0);
            drawing = null;
        }

    }

    /**
     * Handler for one XML element: its start, its text and its end.
     */
    private static class XlsxControl {
        /**
         * All three callbacks do nothing by default, so a subclass overrides only the events its
         * element needs.
         */
        void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes)
                throws WordMLException, TinyException {
        }

        /**
         * Text for one element may arrive in several calls. The overrides append each piece rather
         * than replace it, so split text is joined.
         */
        void handleText(final XlsxParser dw, final String xmlTag, final String text) throws WordMLException {
        }

        /**
         * Runs when the element closes. tControl, rPrControl, fontControl, sheetsControl and
         * bookViewsControl finish their work here.
         */
        void handleEnd(final XlsxParser dw, final String xmlTag) throws TinyException, WordMLException {
        }
    }

    // Format version. The values 9 and 11 change the charset radix, the font size scaling, how
    // colours are read and when currentFont is cleared.
    private int version;
    // Bit 0 keeps a sheet named WR_DATA in the workbook. When the bit is clear, sheetControl skips
    // that sheet.
    protected int flags;
    public ArrayList elements;
    private ParaStyle listStyle;
    private ProcessReport processReport;
    private Document document;
    // Stays -1 until a WR_DATA sheet is skipped, then holds that sheet's position among the sheet
    // elements.
    private int hiddenTab = -1;
    // Set by fontControl and read by charsetControl and excel_familyControl. It is cleared at the
    // font end, or at the rPr end in versions 9 and 11.
    private FontAttributes currentFont;
    private boolean inWorkbook;
    private boolean wrapText;
    private ElementList elementList;
    private ElementWorksheet worksheet;
    private ElementTable tableElement;
    // Created by the autoFilter or table handler, filled and handed to tableElement by
    // tableStyleInfoControl, then reset to null so the next table starts fresh.
    private TableStyleProps tableStyleProps;
    // Counts every sheet element seen, including a skipped WR_DATA sheet. This count gives
    // hiddenTab its value.
    private int hiddenSheetIndex;
    private boolean inTheme;
    public Relationship relationship;
    // When non-null, colorControl takes its table-style branch for theme colours.
    public TableStyle tableStyle;
    private XmlSaxReader xmlReader;
    // viewCount counts every workbookView. activeViewIndex stays -1 until the first view that is
    // not hidden is found.
    private int viewCount = 0;
    private int activeViewIndex = -1;
    private int parseState = 0;
    private ElementBlock currentBlock;
    private ElementChartNative currentChart;

    /**
     * Document props control parser.
     */
    private static class KeywordsControl extends XlsxControl {
        @Override
        public void handleText(final XlsxParser dw, final String xmlTag, final String text) {
            // Appends rather than sets, so keywords split over several text callbacks end up
            // joined. The other document-property controls below follow the same pattern.
            dw.document.getHeader().setKeywords(dw.document.getHeader().getKeywords() + text);
        }
    }

    /**
     * Document props control parser.
     */
    private static class DescriptionControl extends XlsxControl {
        @Override
        public void handleText(final XlsxParser dw, final String xmlTag, final String text) {
            // Same appending pattern as the keywords control, applied to the header description.
            dw.document.getHeader().setDescription(dw.document.getHeader().getDescription() + text);
        }
    }

    /**
     * Document props control parser.
     */
    private static class AuthorControl extends XlsxControl {
        @Override
        public void handleText(final XlsxParser dw, final String xmlTag, final String text) {
            dw.document.getHeader().setAuthor(dw.document.getHeader().getAuthor() + text);
        }
    }

    /**
     * Document props control parser.
     */
    private static class SubjectControl extends XlsxControl {
        @Override
        public void handleText(final XlsxParser dw, final String xmlTag, final String text) {
            dw.document.getHeader().setSubject(dw.document.getHeader().getSubject() + text);
        }
    }

    /**
     * Document props control parser.
     */
    private static class TitleControl extends XlsxControl {
        @Override
        public void handleText(final XlsxParser dw, final String xmlTag, final String text) {
            dw.document.getHeader().setTitle(dw.document.getHeader().getTitle() + text);
        }
    }

    private static class fontControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // The font returned by addImportFont, not f itself, becomes currentFont. Later charset
            // and family elements therefore change the header's copy.
            final FontAttributes f = new FontAttributes();
            f.setName(attributes.getAttribute("val"));
            dw.currentFont = dw.document.getHeader().addImportFont(f);
            // addMap is pushed only when the header is not an Excel template.
            if (!dw.document.getHeader().isExcelTemplate())
                dw.pushControls(addMap);
        }

        @Override
        void handleEnd(final XlsxParser dw, final String xmlTag) {
            // Versions 9 and 11 keep the font past its own element so that the rPr end can copy
            // its name onto the run. Other versions drop it here.
            if (dw.version != 9 && dw.version != 11)
                dw.currentFont = null;
        }
    }

    private static class charsetControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // The value is read as decimal for versions 9 and 11 and as hexadecimal otherwise, so
            // "80" is 80 in the former and 128 in the latter. Without a current font, as after a
            // run's font element in other versions, the charset is ignored.
            if (dw.currentFont == null)
                return;
            dw.currentFont.setCharset(Integer.parseInt(attributes.getAttribute("val"),
                    dw.version == 9 || dw.version == 11 ? 10 : 16));
        }
    }

    private static class excel_familyControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Without a current font the family value has nowhere to go and is ignored.
            if (dw.currentFont == null)
                return;
            // Maps the digit strings "0" to "5" to family codes; for example "5" becomes 2 and "0"
            // becomes 8. Any other value reaches AssertException._assert(false). Lower-casing does
            // not change digits.
            final String val = attributes.getAttribute("val").toLowerCase();
            if (val.equals("5"))
                dw.currentFont.setFamily(2);
            else if (val.equals("3"))
                dw.currentFont.setFamily(3);
            else if (val.equals("1"))
                dw.currentFont.setFamily(6);
            else if (val.equals("4"))
                dw.currentFont.setFamily(5);
            else if (val.equals("2"))
                dw.currentFont.setFamily(4);
            else if (val.equals("0"))
                dw.currentFont.setFamily(8);
            else
                AssertException._assert(false);
        }
    }

    private static class rPrControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Each run starts a new character element built from startChar with left-to-right set.
            // Inside wrapped text, inCell is set so that tControl keeps this formatting.
            dw.getPos().currentChar = new ElementChar(dw.getPos().startChar);
            dw.getPos().currentChar.getLtr().setValue(true);
            if (dw.wrapText)
                dw.getPos().inCell = true;
            dw.pushControls(firstRowMap);
        }

        @Override
        void handleEnd(final XlsxParser dw, final String xmlTag) {
            // Versions 9 and 11 copy the pending font name onto every font slot of the run, then
            // clear the font so it is not applied to a later run.
            if (dw.version == 9 || dw.version == 11) {
                if (dw.currentFont != null)
                    dw.getPos().currentChar.getFont().setAllFonts(dw.currentFont.getName());
                dw.currentFont = null;
            }

            // When text wraps, or the run differs from lastChar, a previous char element (type 3)
            // at the end of the container is reused: assign copies with mask 0x2f and that element
            // becomes current. Otherwise the new element is added and becomes lastChar. An
            // unchanged run is dropped in favour of lastChar.
            if (dw.wrapText || !dw.getPos().currentChar.equals(dw.getPos().lastChar)) {
                final Element last = dw.getLastElement();
                if (last != null && last.getType() == 3) {
                    dw.getPos().lastChar.assign(dw.getPos().currentChar, 0x2f);
                    dw.getPos().currentChar = dw.getPos().lastChar;
                    return;
                }
                dw.getPos().container.add(dw.getPos().currentChar);
                dw.getPos().lastChar = dw.getPos().currentChar;
            } else if (dw.getPos().currentChar != dw.getPos().lastChar)
                dw.getPos().currentChar = dw.getPos().lastChar;
        }
    }

    private static class colorControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            String a = null;

            // With a table style, the theme path matches the general theme path below except for
            // extra Checks.check() calls. Both paths set the colour from the theme index, record
            // the theme string and tint, recalculate the colour and return.
            if (dw.tableStyle != null) {
                a = attributes.getAttribute("theme");
                if (a != null) {
                    final int index = Integer.parseInt(a);
                    Checks.check();
                    final RgbColor color = dw.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                    dw.getPos().currentChar.getForeColor().setValue(color);
                    dw.getPos().currentChar.getForeColor().getThemeColor().setValue(a);
                    a = attributes.getAttribute("tint");
                    if (a != null) {
                        Checks.check();
                        final ColorAttributes colorAttr = new ColorAttributes();
                        colorAttr.setTintDecimal(a);
                        dw.getPos().currentChar.getForeColor().setXlsxThemeTint(a);
                        Checks.check();
                    }
                    dw.getPos().currentChar.getForeColor().calculateColor(dw.document.getHeader().getTheme());
                    return;
                }
            }

            a = attributes.getAttribute("theme");
            if (a != null) {
                final int index = Integer.parseInt(a);
                final RgbColor color = dw.getDocument().getHeader().getTheme().getIndexedThemeColor(index);
                dw.getPos().currentChar.getForeColor().setValue(color);
                dw.getPos().currentChar.getForeColor().getThemeColor().setValue(a);
                a = attributes.getAttribute("tint");
                if (a != null) {
                    Checks.check();
                    final ColorAttributes colorAttr = new ColorAttributes();
                    colorAttr.setTintDecimal(a);
                    dw.getPos().currentChar.getForeColor().setXlsxThemeTint(a);
                    Checks.check();
                }
                dw.getPos().currentChar.getForeColor().calculateColor(dw.document.getHeader().getTheme());
                return;
            }

            // Only versions 9 and 11 read rgb or indexed when no theme is given. Any other version
            // without a theme leaves the colour unchanged.
            if (dw.version == 9 || dw.version == 11) {
                a = attributes.getAttribute("rgb");
                // rgb values longer than six characters keep only the last six; for example
                // "FF1F497D" becomes "1F497D". A shorter rgb is used as it stands unless an
                // indexed attribute replaces it.
                if (a != null && a.length() > 6)
                    a = a.substring(a.length() - 6);
                else {
                    final String indexed = attributes.getAttribute("indexed");
                    if (indexed != null) {
                        Checks.check();
                        final int index = Integer.parseInt(indexed);
                        a = new ColorAttributes(index, dw.getDocument().getHeader().getWorkbook().getPalette(index)).fullString();
                    }
                }
            }
            if (a == null)
                return;
            dw.getPos().currentChar.getForeColor().setValue(a);
        }
    }

    private static class iControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Italic, like bold below, is set on region 0 whatever attributes the element has.
            dw.getPos().currentChar.getItalicByRegion(0).setValue(true);
        }
    }

    private static class bControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            dw.getPos().currentChar.getBoldByRegion(0).setValue(true);
        }
    }

    private static class szControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Versions 9 and 11 double the value; other versions round it directly. For example,
            // "11" in version 9 becomes 22, and "10.5" in another version becomes (int)(10.5 + .5)
            // = 11.
            float fsize = Float.parseFloat(attributes.getAttribute("val"));

            // these versions give the size in points, it is kept doubled
            if (dw.version == 9 || dw.version == 11)
                fsize *= 2;
            int size = (int) (fsize + .5);

            dw.getPos().currentChar.getFontSizeByRegion(0).setValue(size);
        }
    }

    private static class uControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Any u element sets underline type 1, because its attributes are not read.
            dw.getPos().currentChar.getUnderline().getType().setValue(1);
        }
    }

    private static class rControl extends XlsxControl {
        @Override
        public void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Marks the position as in a run, so tControl keeps the run's own formatting instead
            // of going back to startChar.
            dw.pushControls(equalsMap);
            dw.getPos().inCell = true;
        }
    }

    private static class tControl extends XlsxControl {
        /**
         * One buffer per control instance, reused for every t element and cleared at each start.
         * Text from an earlier t element therefore cannot leak into the next.
         */
        private StringBuffer buffer;

        @Override
        void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException, TinyException {
            if (buffer == null)
                buffer = new StringBuffer();
            else
                buffer.delete(0, buffer.length());
        }

        @Override
        void handleText(final XlsxParser dw, final String xmlTag, final String text) {
            buffer.append(text);
        }

        @Override
        void handleEnd(final XlsxParser dw, final String xmlTag) throws TinyException, WordMLException {
            // Text is not expected while the position state is 2.
            AssertException._assert(dw.getPos().state != 2);
            String s = buffer.toString();

            // Outside a run, drifted formatting is reset to startChar. The new format either
            // overwrites a char element (type 3) already at the end of the container, or is added
            // as a new element. Either way it becomes both currentChar and lastChar.
            if (!dw.getPos().inCell && !dw.getPos().currentChar.equals(dw.getPos().startChar)) {
                dw.getPos().currentChar = new ElementChar(dw.getPos().startChar);
                dw.getPos().currentChar.getLtr().setValue(true);

                final Element last = dw.getLastElement();
                if (last != null && last.getType() == 3) {
                    ((ElementChar) last).assign(dw.getPos().currentChar, 0x2f);
                    dw.getPos().lastChar = (ElementChar) (dw.getPos().currentChar = (ElementChar) last);
                } else
                    dw.getPos().container.add(dw.getPos().currentChar);

                dw.getPos().lastChar = dw.getPos().currentChar;
            }

            // Text that follows a text element (type 9) is appended to it. s is then reloaded with
            // the joined text, so the charset choice and line splitting see all of it.
            final Element last = dw.getLastElement();
            ElementText elementText;
            final ElementChar elementChar = dw.getPos().currentChar;
            if (last != null && last.getType() == 9) {
                elementText = (ElementText) last;
                elementText.append(s);
                s = elementText.getText();
            } else {
                elementText = new ElementText(s);
                dw.getPos().container.add(elementText);
            }
            // The charset is chosen from the joined text and the current format, and is stored on
            // the current char element.
            elementChar.setCharset(dw.charFontIndex(s, elementChar));

            // line feeds become line breaks
            if (s.indexOf('\n') == -1)
                return;

            // Each run of line feeds becomes that many ElementEoln(1). For example, "ab\n\ncd"
            // yields text "ab", two eolns and new text "cd". "ab\n" yields "ab" and one eoln, and
            // a leading "\n" leaves an empty first text.
            for (int cr; (cr = s.indexOf('\n')) != -1; ) {
                elementText.setText(s.substring(0, cr));
                s = s.substring(cr);
                while (s.length() > 0 && s.charAt(0) == '\n') {
                    dw.getPos().container.add(new ElementEoln(1));
                    s = s.substring(1);
                }
                if (s.length() == 0)
                    return;
                elementText = new ElementText(s);
                dw.getPos().container.add(elementText);
            }
        }
    }

    private static class tableStyleInfoControl extends XlsxControl {
        @Override
        public void startElement2(XlsxParser dw, String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Needs tableElement set and tableStyleProps created by an earlier autoFilter or table
            // start. Row stripes set both horizontal bands and column stripes both vertical bands.
            // The props are handed to the table and then cleared.
            dw.tableElement.getProps().addToTblStylesList(new StringProperty(attributes.getAttribute("name")));
            String a = null;
            a = attributes.getAttribute("showFirstColumn");
            if (a != null)
                dw.tableStyleProps.firstCol = parseBoolean(a);

            a = attributes.getAttribute("showLastColumn");
            if (a != null)
                dw.tableStyleProps.lastCol = parseBoolean(a);

            a = attributes.getAttribute("showRowStripes");
            if (a != null) {
                dw.tableStyleProps.band1Horz = parseBoolean(a);
                dw.tableStyleProps.band2Horz = parseBoolean(a);
            }

            a = attributes.getAttribute("showColumnStripes");
            if (a != null) {
                dw.tableStyleProps.band1Vert = parseBoolean(a);
                dw.tableStyleProps.band2Vert = parseBoolean(a);
            }

            a = attributes.getAttribute("name");
            if (a != null) {
                dw.tableStyleProps.tblStyleId = a;
            }

            dw.tableElement.getProps().addToTblStylesPropsList(dw.tableStyleProps);
            dw.tableStyleProps = null;
        }
    }

    private static class autoFilterControl extends XlsxControl {
        @Override
        public void startElement2(XlsxParser dw, String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {

            // listStyle and tableStyleProps are created only if missing. When both this and the
            // table handler run, they share one props object and the later start sets the range.
            if (dw.listStyle == null)
                dw.listStyle = new ParaStyle(dw.getDocument().getHeader());
            if (dw.tableStyleProps == null)
                dw.tableStyleProps = new TableStyleProps();

            final String ref = attributes.getAttribute("ref");

            // The ref must contain a colon. "A1:C10" gives start "A1" and end "C10", while a ref
            // without a colon makes substring(0, -1) throw StringIndexOutOfBoundsException.
            final String sp = ref.substring(ref.indexOf(":") + 1, ref.length());
            final String ep = ref.substring(0, ref .indexOf(":"));

            dw.tableStyleProps.startp = ExcelUtil.Cell.toPoint(ep);
            dw.tableStyleProps.endp = ExcelUtil.Cell.toPoint(sp);
        }
    }

    private static class tableControl extends XlsxControl {
        @Override
        public void startElement2(XlsxParser dw, String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Same steps as autoFilterControl: it creates missing style objects and splits the ref
            // at its colon into start and end points.
            if (dw.listStyle == null)
                dw.listStyle = new ParaStyle(dw.getDocument().getHeader());
            if (dw.tableStyleProps == null)
                dw.tableStyleProps = new TableStyleProps();

            final String ref = attributes.getAttribute("ref");

            final String sp = ref.substring(ref.indexOf(":") + 1, ref.length());
            final String ep = ref.substring(0, ref .indexOf(":"));

            dw.tableStyleProps.startp = ExcelUtil.Cell.toPoint(ep);
            dw.tableStyleProps.endp = ExcelUtil.Cell.toPoint(sp);
        }
    }

    private static class tablePartControl extends XlsxControl {
        @Override
        public void startElement2(XlsxParser dw, String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Records the part's relationship id on the current worksheet, so worksheet must
            // already be set.
            dw.worksheet.addTbPart(attributes.getAttribute("r:id"));
        }
    }

    private static class tablePartsControl extends XlsxControl {
        @Override
        public void startElement2(XlsxParser dw, String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            dw.pushControls(addChildMap);
        }
    }

    private static class sheetsControl extends XlsxControl {
        @Override
        void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // At the end of the sheet list, the theme images are loaded from the header theme.
            dw.pushControls(charPropsMap);
        }

        @Override
        void handleEnd(final XlsxParser dw, final String xmlTag) {
            dw.loadThemeImages(dw.document.getHeader().getTheme());
        }
    }

    /**
     * Sheet parser control - this contains all relevant information for a single sheet.
     */
    private static class sheetControl extends XlsxControl {
        @Override
        void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // The name attribute must be present, because equals is called on it.
            final String name = attributes.getAttribute("name");

            // the WR_DATA sheet is skipped unless flag bit 0 is set; later sheet indexes move down by one
            if (name.equals("WR_DATA") && (dw.flags & 1) == 0) {
                // A skipped sheet takes the next index and is not added. firstSheet and activeTab
                // values at or above that index, set earlier by workbookViewControl, drop by one.
                // For example, WR_DATA at index 2 turns activeTab 3 into 2 and activeTab 2 into 1,
                // and leaves 1 unchanged.
                dw.hiddenTab = dw.hiddenSheetIndex++;
                if (dw.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() >= dw.hiddenTab)
                    dw.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(dw.getDocument().getHeader().getWorkbook().getFirstSheet().getValue() - 1);
                if (dw.getDocument().getHeader().getWorkbook().getActiveTab().getValue() >= dw.hiddenTab)
                    dw.getDocument().getHeader().getWorkbook().getActiveTab().setValue(dw.getDocument().getHeader().getWorkbook().getActiveTab().getValue() - 1);
                return;
            }

            dw.hiddenSheetIndex++;
            // Only a state of exactly "hidden" marks the sheet hidden; any other state value
            // counts as visible. sheetId must parse as an int.
            final boolean hidden = attributes.getAttribute("state") != null ? attributes.getAttribute("state").equals("hidden") : false;
            dw.getDocument().getHeader().getWorkbook().addSheet(name, Integer.parseInt(attributes.getAttribute("sheetId")), attributes.getAttribute("r:id"), hidden);
        }
    }

    /**
     * Bookview control - the first visible view is the active window view.
     */
    private static class workbookViewControl extends XlsxControl {
        @Override
        void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // Every view is counted, but only the first one not marked hidden sets
            // activeViewIndex, firstSheet and activeTab. For example, with a hidden view followed
            // by a visible one, viewCount is 2 and activeViewIndex is 1.
            dw.viewCount++;
            if (dw.activeViewIndex != -1)
                return;
            if ("hidden".equals(attributes.getAttribute("visibility")))
                return;
            dw.activeViewIndex = dw.viewCount - 1;
            String a = attributes.getAttribute("firstSheet");
            if (a != null && a.length() > 0)
                dw.getDocument().getHeader().getWorkbook().getFirstSheet().setValue(Integer.parseInt(a));
            a = attributes.getAttribute("activeTab");
            if (a != null && a.length() > 0)
                dw.getDocument().getHeader().getWorkbook().getActiveTab().setValue(Integer.parseInt(a));
        }
    }

    /**
     * Bookview collection parser.
     */
    private static class bookViewsControl extends XlsxControl {
        @Override
        void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            dw.pushControls(colMap);
        }

        @Override
        void handleEnd(final XlsxParser dw, final String xmlTag) throws TinyException, WordMLException {
            // If every view was hidden, or none was seen, the active view falls back to index 0.
            dw.activeViewIndex = Math.max(0, dw.activeViewIndex);
        }
    }

    /**
     * Workbook properties control - reads the workbook code name.
     */
    private static class workbookPrControl extends XlsxControl {
        @Override
        void startElement2(final XlsxParser dw, final String xmlTag, final OfficeXmlUtil.OfficeMLAttributes attributes) {
            // An empty or missing codeName leaves the workbook's code name as it was.
            final String a = attributes.getAttribute("codeName");
            if (a != null && a.length() > 0)
                dw.getDocument().getHeader().getWorkbook().getCodeName().setValue(a);
        }
    }

    private static class DocPos {
        public ElementPara para;
        public ElementChar startChar;
        public ElementChar lastChar;
        public ElementChar currentChar;
        public Body container;
        public ElementTable table;
        public ArrayList tableList;
        public ElementRow row;
        public ElementCell cell;
        public ElementTableProps tableProps;
        public ElementRowProps rowProps;
        public ElementCellProps cellProps;
        public ArrayList pending;
        public boolean inCell;
        public StringBuffer text;
        public int itemIndex;
        public PageHeader pageHeader;
        public int state;

        /**
         * A fresh position has no containers or formats, an empty pending list and text buffer,
         * itemIndex -1 and state 0.
         */
        public DocPos() {
            para = null;
            currentChar = null;
            lastChar = null;
            startChar = null;
            table = null;
            tableList = null;
            row = null;
            cell = null;
            tableProps = null;
            rowProps = null;
            cellProps = null;
            pending = new ArrayList();
            inCell = false;
            container = null;
            text = new StringBuffer();
            itemIndex = -1;
            pageHeader = null;
            state = 0;
        }

        /**
         * The copy shares the paragraph, char, container, table, row, cell and header references
         * with ap. The pending list and text buffer are new copies, so changes to them in the copy
         * do not reach ap.
         */
        public DocPos(final DocPos ap) {
            para = ap.para;
            startChar = ap.startChar;
            lastChar = ap.lastChar;
            currentChar = ap.currentChar;
            container = ap.container;
            table = ap.table;
            tableList = ap.tableList;
            row = ap.row;
            cell = ap.cell;
            tableProps = ap.tableProps;
            rowProps = ap.rowProps;
            cellProps = ap.cellProps;
            pending = new ArrayList();
            pending.addAll(ap.pending);
            inCell = ap.inCell;
            text = ap.text;
            text = new StringBuffer(ap.text.toString());
            itemIndex = ap.itemIndex;
            pageHeader = ap.pageHeader;
            state = ap.state;
        }
    }

    // Pairs a cell point with its formula string. The constructor is private but can still be
    // reached from within XlsxParser.
    private static class PointFormula {
        public PointInt point;
        public String formula;

        private PointFormula(final PointInt pi, final String s) {
            point = pi;
            formula = s;
        }
    }

    private static int length;
    private static int max;

    private static class StackVars {
        public String name;
        public Map bodyMap;

        /**
         * bodyMap starts null and is filled in later for a given name.
         */
        public StackVars(final String name) {
            this.name = name;
            bodyMap = null;
        }
    }

    // paper sizes in twips
    private static final int paperSizes[] = {
            15840,
            15840,
            24480,
            15840,
            20160,
            12240,
            15120,
            23811,
            16838,
            16838
    };

}
