package net.evsavo.format.xlsx;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.PointInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.HorzAnchor;
import net.evsavo.document.element.drawing.VertAnchor;
import net.evsavo.document.element.excel.BorderSet;
import net.evsavo.document.element.excel.XlsFont;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.BaseParser;
import net.evsavo.format.DocumentParser;
import net.evsavo.format.FormatContext;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtil;

public class XlsxParser extends DocumentParser {
        private static Map<String, TagHandler> workbookHandlers;
        private static Map<String, TagHandler> sheetHandlers;
        private static Map<String, TagHandler> styleSheetHandlers;
        private static Map<String, TagHandler> fontHandlers;
        private static Map<String, TagHandler> drawingHandlers;
        private static Map<String, TagHandler> cellXfHandlers;
        public ArrayList<TableStyle> tableStyles;
        public TableStyle tableStyle;
        public FormatContext formatContext;
        /**
         * Per-font state for the font element being read; null means the element did not set that
         * property.
         */
        private FontAttributes fontAttributes;
        private Integer fontVertAlign;
        private Integer fontSize;
        private ColorProperty fontColor;
        private Boolean fontBold;
        private Boolean fontItalic;
        private Boolean fontStrike;
        private Boolean fontOutline;
        private String fontScheme;
        private Integer fontCharset;

        /**
         * Handlers do nothing by default; each subclass overrides only the events its tag needs.
         */
        private static class TagHandler {
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) throws WordMLException, TinyException {
            }

            void characters(XlsxParser parser, String tagName, String chars) {
            }

            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
            }
        }

        /**
         * Handlers stay null until a scope assigns them.
         */
        private static class HandlerScope {
            public String name;
            public Map<String, TagHandler> handlers;

            public HandlerScope(String name) {
                this.name = name;
                handlers = null;
            }
        }

        /**
         * A new anchor starts with both picture anchors set to 2, zero padding, zero points and no
         * drawing until one is attached.
         */
        private static class DrawingAnchor {
            public String name;
            public ElementPict pict = new ElementPict();
            public PointInt from;
            public PointInt to;
            public PointInt extent;
            ElementDrawing drawing;

            public DrawingAnchor() {
                pict.horzAnchor = new HorzAnchor((byte) 2);
                pict.vertAnchor = new VertAnchor((byte) 2);
                pict.setPadding(Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
                from = new PointInt(0, 0);
                to = new PointInt(0, 0);
                extent = new PointInt(0, 0);
                drawing = null;
            }
        }

        /**
         * Text can arrive in several chunks, so each chunk is appended to the value of the state
         * on top of the stack.
         */
        private static class ValueTextHandler extends TagHandler {
            @Override
            public void characters(XlsxParser parser, String tagName, String chars) {
                parser.stateStack.peek().setValue(parser.stateStack.peek().getValue() + chars);
            }
        }

        /**
         * Formula text is appended chunk by chunk for the same reason as cell values.
         */
        private static class FormulaTextHandler extends TagHandler {
            @Override
            public void characters(XlsxParser parser, String tagName, String chars) {
                parser.stateStack.peek().setFormula(parser.stateStack.peek().getFormula() + chars);
            }
        }

        /**
         * Inline string text is appended chunk by chunk to the state on top of the stack.
         */
        private static class InlineTextHandler extends TagHandler {
            @Override
            public void characters(XlsxParser parser, String tagName, String chars) {
                parser.stateStack.peek().setInlineText(parser.stateStack.peek().getInlineText() + chars);
            }
        }

        private static class RunToggleHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // The element's presence alone turns the toggle on; any val attribute is ignored.
                parser.currentState().attributes.setToggle(ToggleProp.ON);
            }
        }

        private static class RunSizeHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                float sz = Float.parseFloat(attributes.getAttribute("val"));
                // For excelVersion 9 or 11 the size is doubled before rounding; for example val
                // 10.5 gives 21 there and 11 otherwise, since adding 0.5 and casting rounds half
                // up for positive sizes.
                if (parser.excelVersion == 9 || parser.excelVersion == 11) {
                    sz *= 2.0F;
                }
                parser.currentState().attributes.setSize(Integer.valueOf((int) (sz + 0.5)));
            }
        }

        /**
         * Switches to the inline string handlers for the children and, on end, restores the
         * handlers of the state on top of the stack.
         */
        private static class InlineStringHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(XlsxParser.inlineStringHandlers);
            }

            @Override
            void endElement(XlsxParser parser, String tagName) {
                parser.setProcedures(parser.stateStack.peek().getHandlers());
            }
        }

        private static class SheetHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                String name = attributes.getAttribute("name");
                // the WR_DATA sheet is not added; the sheet indices after it shift down by one
                if (name.equals("WR_DATA") && (parser.parseFlags & 1) == 0) {
                    // Records where the skipped sheet sits and moves the active and first tab
                    // indices at or past it down by one, so they still count only added sheets;
                    // for example WR_DATA at 1 with active tab 3 leaves the active tab at 2.
                    parser.dataSheetIndex = parser.sheetIndex;
                    if (parser.activeTabIndex >= parser.dataSheetIndex) {
                        parser.activeTabIndex--;
                    }
                    if (parser.firstSheetIndex >= parser.dataSheetIndex) {
                        parser.firstSheetIndex--;
                    }
                    return;
                }
                // Only the exact state "hidden" marks the sheet hidden; any other state, or none,
                // adds it as visible.
                boolean isHidden = attributes.getAttribute("state") != null && attributes.getAttribute("state").equals("hidden");
                parser.getDocument().getBody().getWorkbook().addSheet(name, Integer.parseInt(attributes.getAttribute("sheetId")), attributes.getAttribute("r:id"), isHidden);
            }
        }

        private static class DrawingPropertiesHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) throws WordMLException {
                String desc = attributes.getAttribute("descr");
                parser.pictElement.setDescription(desc);
                parser.pictElement.setName(attributes.getAttribute("name"));
                // Only descriptions starting with a wr tag are parsed as tags; a parse failure is
                // rethrown as WordMLException with the part name and current line.
                if (desc != null && (desc.startsWith("<wr:") || desc.startsWith("</wr:"))) {
                    try {
                        BaseTag tag = BaseTag.factory(desc, 0, true);
                        tag.reduceToObjectAttributes();
                        parser.pictElement.setTag(tag);
                    } catch (TagException te) {
                        throw new WordMLException(te, 2, parser.getPartName(), parser.lineNumber);
                    }
                }
            }
        }

        private static class TableStyleHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(XlsxParser.tableStyleElementHandlers);
            }
        }

        private static class TableStyleElementHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // dxfId indexes tableStyles, so the dxf list must already be parsed; an index past
                // its end throws. Elements without dxfId are skipped.
                String v = attributes.getAttribute("dxfId");
                if (v != null) {
                    int val = Integer.parseInt(attributes.getAttribute("dxfId"));
                    parser.currentTableStyle.setElementStyle(attributes.getAttribute("type"), parser.tableStyles.get(val));
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) {
            }
        }

        /**
         * Clears every per-font field on start so nothing carries over from the previous font
         * element; endElement then adds one font to the workbook from whatever child elements set.
         */
        private static class FontHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(XlsxParser.fontHandlers);
                parser.fontAttributes = new FontAttributes();
                parser.fontVertAlign = null;
                parser.fontSize = null;
                parser.fontColor = null;
                parser.fontBold = parser.fontItalic = parser.fontStrike = parser.fontOutline = null;
                parser.fontScheme = null;
                parser.fontCharset = null;
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                parser.fontAttributes.applyDefaults(parser.getDocument().getBody().getWorkbook().getDefaultFont());
                parser.getDocument().getBody().getWorkbook()
                        .addFont(new XlsFont(parser.fontAttributes, parser.fontVertAlign, parser.fontSize, parser.fontColor, parser.fontBold,
                        parser.fontItalic, parser.fontStrike, parser.fontOutline, parser.fontScheme));
                // The charset and family are set on the resolved font, not on the XlsFont just
                // added; a resolved family of 8 is replaced by the declared family unless that is
                // 8 too.
                FontAttributes font = parser.getDocument().getBody().resolveFont(parser.getDocument().getBody().getWorkbook().getLastFont().attributes);
                int family = parser.getDocument().getBody().getWorkbook().getLastFont().attributes.getFamily();
                if (family != 8 && font.getFamily() == 8) {
                    font.setFamily(family);
                }
                if (parser.fontCharset != null) {
                    font.setCharset(parser.fontCharset.intValue());
                }
            }
        }

        /**
         * Builds a dxf font with the same per-font state as FontHandler, but only borrows the
         * workbook font list: the font is added, taken back as the last font for the table style,
         * then removed, so the workbook's list ends unchanged.
         */
        private static class DxfFontHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(XlsxParser.fontHandlers);
                parser.fontAttributes = new FontAttributes();
                parser.fontVertAlign = null;
                parser.fontSize = null;
                parser.fontColor = null;
                parser.fontBold = parser.fontItalic = parser.fontStrike = parser.fontOutline = null;
                parser.fontScheme = null;
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                Diagnostics.trap();
                parser.fontAttributes.applyDefaults(parser.getDocument().getBody().getWorkbook().getDefaultFont());
                parser.getDocument().getBody().getWorkbook()
                        .addFont(new XlsFont(parser.fontAttributes, parser.fontVertAlign, parser.fontSize, parser.fontColor, parser.fontBold,
                        parser.fontItalic, parser.fontStrike, parser.fontOutline, parser.fontScheme));
                // The last font must be read here, before removeLastFont drops it from the
                // workbook.
                parser.tableStyle.setFont(parser.getDocument().getBody().getWorkbook().getLastFont());
                parser.getDocument().getBody().getWorkbook().removeLastFont();
            }
        }

        private static class FontSizeHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // Stores twice the val, rounded half up: 11 gives 22, 10.5 gives 21, 10.25 gives
                // 21.
                parser.fontSize = (int) (Float.parseFloat(attributes.getAttribute("val")) * 2.0F + 0.5F);
            }
        }

        private static class FontColorHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // Order is rgb, then indexed, then theme; the first one present wins.
                String rgb = attributes.getAttribute("rgb");
                if (rgb != null) {
                    // A value longer than 6 characters keeps its last 6, so "FF112233" becomes
                    // "112233".
                    if (rgb.length() > 6) {
                        rgb = rgb.substring(rgb.length() - 6);
                    }
                    parser.fontColor = new ColorProperty(rgb);
                    return;
                }
                String indexed = attributes.getAttribute("indexed");
                // When the index resolves, the color is applied by deriving the workbook's last
                // font and fontColor is left unset; an unknown index falls through to the theme
                // attribute.
                if (indexed != null) {
                    int val = Integer.parseInt(indexed);
                    RgbColor clr = parser.getDocument().getBody().getWorkbook().getIndexedColor(val);
                    if (clr != null) {
                        XlsFont font = parser.getDocument().getBody().getWorkbook().getLastFont();
                        parser.getDocument().getBody().getWorkbook()
                                .setLastFont(font.derive(null, null,
                                font.color == null ? null
                                : font.color.derive(new RgbProperty(clr), null, null, null, Integer.valueOf(val)), null, null, null,
                                null, null));
                        return;
                    }
                }
                String theme = attributes.getAttribute("theme");
                if (theme != null && theme.length() > 0) {
                    int ind = Integer.parseInt(theme);
                    RgbProperty clr = new RgbProperty(parser.getDocument().getBody().getTheme().getColor(ind));
                    String tint = attributes.getAttribute("tint");
                    Integer[] tintShade;
                    // splitTint yields two values; without a tint both stay null.
                    if (tint != null) {
                        tintShade = ColorProperty.splitTint(tint);
                    } else {
                        tintShade = new Integer[]{null, null};
                    }
                    parser.fontColor = new ColorProperty(clr, theme, tintShade[0], tintShade[1]);
                }
            }
        }

        private static class FontNameHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontAttributes.setName(attributes.getAttribute("val"));
            }
        }

        private static class FontFamilyHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                FontAttributes font = parser.fontAttributes;
                // Values 1 to 5 map to the family codes used by FontAttributes; any other value
                // leaves the family unchanged.
                switch (Integer.parseInt(attributes.getAttribute("val"))) {
                    case 1:
                        font.setFamily(6);
                        break;
                    case 2:
                        font.setFamily(4);
                        break;
                    case 3:
                        font.setFamily(3);
                        break;
                    case 4:
                        font.setFamily(5);
                        break;
                    case 5:
                        font.setFamily(2);
                        break;
                    default:
                        break;
                }
            }
        }

        private static class BoldHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // A bare element with no val sets bold, while an explicit false value sets it
                // false.
                parser.fontBold = XlsxParser.isOn(attributes.getAttribute("val"));
            }
        }

        private static class ItalicHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontItalic = XlsxParser.isOn(attributes.getAttribute("val"));
            }
        }

        private static class StrikeHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontStrike = XlsxParser.isOn(attributes.getAttribute("val"));
            }
        }

        private static class OutlineHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontOutline = XlsxParser.isOn(attributes.getAttribute("val"));
            }
        }

        private static class VertAlignHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // Only superscript and subscript are kept; any other value leaves fontVertAlign
                // null.
                String value = attributes.getAttribute("val");
                if ("superscript".equals(value)) {
                    parser.fontVertAlign = 1;
                } else if ("subscript".equals(value)) {
                    parser.fontVertAlign = 2;
                } else {
                    Diagnostics.trap();
                }
            }
        }

        // a missing value counts as on
        private static boolean isOn(String attr) {
            return BaseParser.isTrue(attr) || attr == null;
        }

        private static class FontSchemeHandler extends TagHandler {
            @Override
            public void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontScheme = attributes.getAttribute("val");
            }
        }

        private static class FontCharsetHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.fontCharset = Integer.parseInt(attributes.getAttribute("val"));
            }
        }

        private static class FillSectionHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(fillHandlers);
            }
        }

        private static class BackgroundSectionHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // Cell styles get a new empty fill here, before any child runs, because the
                // pattern, gradient and color handlers update the workbook's last fill; table
                // styles write into tableStyle instead.
                if (parser.tableStyle == null) {
                    parser.getDocument().getBody().getWorkbook().addFill(new Background(0));
                }
                parser.setProcedures(fillContentHandlers);
            }
        }

        private static class PatternFillHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(patternFillHandlers);

                String type = attributes.getAttribute("patternType");
                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(new Background(type));
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(new Background(type));
                }
            }
        }

        private static class GradientFillHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // Each of degree, left, top, right and bottom stays null when absent rather than
                // defaulting to 0.
                Background bkgnd = new Background(attributes.getAttribute("type"), attributes.getAttribute("degree") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("degree"))), attributes.getAttribute("left") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("left"))), attributes.getAttribute("top") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("top"))), attributes.getAttribute("right") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("right"))), attributes.getAttribute("bottom") == null ? null : Double.valueOf(Double.parseDouble(attributes.getAttribute("bottom"))));

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(bkgnd);
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(bkgnd);
                }

                parser.setProcedures(gradientFillHandlers);
            }

            @Override
            void endElement(XlsxParser parser, String tagName) {
                Background b1;
                if (parser.tableStyle != null) {
                    b1 = parser.tableStyle.getBackground();
                } else {
                    b1 = parser.getDocument().getBody().getWorkbook().getLastFill();
                }
                assert b1 != null;

                // After all stops are read, the first stop's color becomes the fill's second
                // color, so a gradient needs at least one stop.
                b1 = b1.withColors(null, b1.getFirstStop().getColor(), null, null, null, null);

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(b1);
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(b1);
                }
            }
        }

        private static class GradientStopHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                Background b1;
                if (parser.tableStyle != null) {
                    b1 = parser.tableStyle.getBackground();
                } else {
                    b1 = parser.getDocument().getBody().getWorkbook().getLastFill();
                }

                String attr = attributes.getAttribute("position");
                List<Background.GradientStop> stops = b1.getGradientStops();
                // Each stop starts white at its parsed position; GradientStopColorHandler later
                // replaces the color of this last-added stop. A missing position makes parseDouble
                // throw.
                stops.add(new Background.GradientStop(Double.parseDouble(attr), ColorProperty.WHITE));

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(parser.tableStyle.getFormat().getBackground().withProperties(null, null, null, null, null, null, stops, null, null, null, null, null, null));
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(parser.getDocument().getBody().getWorkbook().getLastFill().withProperties(null, null, null, null, null, null, stops, null, null, null, null, null, null));
                }
                parser.setProcedures(gradientStopHandlers);
            }
        }

        private static class GradientStopColorHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                Diagnostics.trap();
                Background b1;
                if (parser.tableStyle != null) {
                    b1 = parser.tableStyle.getBackground();
                } else {
                    b1 = parser.getDocument().getBody().getWorkbook().getLastFill();
                }

                List<Background.GradientStop> stops = b1.getGradientStops();

                ColorProperty color;
                String attr;
                RgbColor rgbColor;

                RgbProperty rgb = null;
                String themeColor = null;
                Integer[] tintShade = {null, null};

                // Here rgb is read after theme and replaces its color, while indexed, read last,
                // replaces everything, including tint.
                attr = attributes.getAttribute("theme");
                if (!StringUtil.isNullOrEmpty(attr)) {
                    int i = Integer.parseInt(attr);
                    rgb = new RgbProperty(parser.getDocument().getBody().getTheme().getColor(i));
                    themeColor = attr;
                }

                attr = attributes.getAttribute("tint");
                if (!StringUtil.isNullOrEmpty(attr)) {
                    tintShade = ColorProperty.splitTint(attr);
                }

                attr = attributes.getAttribute("rgb");
                if (!StringUtil.isNullOrEmpty(attr)) {
                    // The rgb value must have at least 6 characters; only the last 6 are kept.
                    attr = attr.substring(attr.length() - 6);
                    rgb = new RgbProperty(attr);
                }

                attr = attributes.getAttribute("indexed");
                if (!StringUtil.isNullOrEmpty(attr)) {
                    int index = Integer.parseInt(attr);
                    rgbColor = parser.getDocument().getBody().getWorkbook().getIndexedColor(index);
                    color = new ColorProperty(rgbColor, index);
                } else {
                    color = new ColorProperty(rgb, themeColor, tintShade[0], tintShade[1]);
                }

                attr = attributes.getAttribute("auto");
                Diagnostics.trapIf(attr != null);

                // the color belongs to the stop added last
                stops.set(stops.size() - 1, new Background.GradientStop(stops.get(stops.size() - 1).getPosition(), color));

                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBackground(parser.tableStyle.getFormat().getBackground().withProperties(null, null, null, null, null, null, stops, null, null, null, null, null, null));
                } else {
                    parser.getDocument().getBody().getWorkbook().setLastFill(parser.getDocument().getBody().getWorkbook().getLastFill().withProperties(null, null, null, null, null, null, stops, null, null, null, null, null, null));
                }
            }
        }

        private static class CellFillHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(patternFillHandlers);

                String strAttribute;
                strAttribute = attributes.getAttribute("patternType");
                Background lastFill = new Background(strAttribute);
                // Writes straight to tableStyle, so this handler is valid only while a table style
                // is being read.
                parser.tableStyle.getFormat().setBackground(lastFill);
            }
        }

        private static class BackgroundFillHandler2 extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {

                Background bkgnd;
                if (parser.tableStyle != null) {
                    bkgnd = parser.tableStyle.getFormat().getBackground();
                } else {
                    bkgnd = parser.getDocument().getBody().getWorkbook().getLastFill();
                }

                // Passes foreground true; BackgroundFillHandler is the same but fills the other
                // color slot.
                bkgnd = parser.applyFill(attributes, bkgnd, true);
                if (bkgnd != null) {
                    if (parser.tableStyle != null) {
                        parser.tableStyle.getFormat().setBackground(bkgnd);
                    } else {
                        parser.getDocument().getBody().getWorkbook().setLastFill(bkgnd);
                    }
                }
            }
        }

        private static class BackgroundFillHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                Background bkgnd;
                if (parser.tableStyle != null) {
                    bkgnd = parser.tableStyle.getFormat().getBackground();
                } else {
                    bkgnd = parser.getDocument().getBody().getWorkbook().getLastFill();
                }

                // Passes foreground false; a null result leaves the existing fill untouched.
                bkgnd = parser.applyFill(attributes, bkgnd, false);
                if (bkgnd != null) {
                    if (parser.tableStyle != null) {
                        parser.tableStyle.getFormat().setBackground(bkgnd);
                    } else {
                        parser.getDocument().getBody().getWorkbook().setLastFill(bkgnd);
                    }
                }
            }
        }

        /**
         * Returns a copy of background with the color placed in the first color slot when
         * foreground is true and in the second otherwise, or null when no attribute gives a color
         * so the caller keeps the old fill.
         */
        private Background applyFill(BaseParser.AttributeMap attributes, Background background, boolean foreground) {
            Background b1 = background;
            String tintamt, theme;


            ColorProperty color;
            String rgb;
            RgbColor clr;
            int ind;
            Integer[] tintShade;

            tintamt = attributes.getAttribute("tint");
            // theme takes precedence over rgb
            theme = attributes.getAttribute("theme");
            if (theme != null && theme.length() > 0) {
                ind = Integer.parseInt(theme);
                clr = getDocument().getBody().getTheme().getColor(ind);
                // Tint is only used with a theme color; rgb and indexed colors ignore it.
                if (tintamt != null)
                    tintShade = ColorProperty.splitTint(tintamt);
                else
                    tintShade = new Integer[]{null, null};
                color = new ColorProperty(new RgbProperty(clr), theme, tintShade[0], tintShade[1]);
                b1 = b1.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
                return b1;
            }

            rgb = attributes.getAttribute("rgb");
            if (rgb != null && rgb.length() > 0) {
                // The literal "auto" is passed on unchanged instead of being trimmed to 6
                // characters.
                if (rgb.equals("auto")) {
                    Diagnostics.trap();
                    color = new ColorProperty(new RgbProperty(rgb));
                } else {
                    if (rgb.length() > 6)
                        rgb = rgb.substring(rgb.length() - 6);
                    // The 6 trailing characters get a "0x" prefix for RgbColor, so "FF112233"
                    // becomes "0x112233".
                    color = new ColorProperty(new RgbColor("0x" + rgb));
                }

                b1 = b1.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
                return b1;
            }


            String indexed;

            indexed = attributes.getAttribute("indexed");
            // An index with no workbook color ends in the null return below, just like a missing
            // attribute.
            if (indexed != null) {
                int val = Integer.parseInt(indexed);
                clr = getDocument().getBody().getWorkbook().getIndexedColor(val);
                if (clr != null) {
                    color = new ColorProperty(clr, val);
                    b1 = b1.withColors(foreground ? color : null, foreground ? null : color, null, null, null, null);
                    return b1;
                }
            }

            Diagnostics.trap();
            return null;
        }

        private static class BorderSectionHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(borderHandlers);
            }
        }

        private static class BorderSetHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.setProcedures(borderSetHandlers);
                // Clears all edges first so a side left out of this border element stays null
                // instead of keeping the previous set's edge.
                parser.borderLeftEdge = parser.borderRightEdge = parser.borderTopEdge = parser.borderBottomEdge = parser.borderDiagonalStart = parser.borderDiagonalEnd = parser.border = null;
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                super.endElement(parser, tagName);

                // Table styles receive both diagonal edges, while the workbook BorderSet gets the
                // four sides plus border only.
                if (parser.tableStyle != null) {
                    parser.tableStyle.getFormat().setBorders(parser.borderLeftEdge, parser.borderRightEdge, parser.borderTopEdge, parser.borderBottomEdge, parser.borderDiagonalStart, parser.borderDiagonalEnd, null);
                } else {
                    parser.getDocument().getBody().getWorkbook().addBorderSet(new BorderSet(parser.borderLeftEdge, parser.borderRightEdge, parser.borderTopEdge, parser.borderBottomEdge, parser.border));
                }
            }
        }

        private static class BorderLeftHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                // The four side handlers share one set of border fields; each resets them first so
                // a side never inherits style, width or color from the side before it.
                parser.resetBorderState();
                if (parser.tableStyle != null) {
                    parser.applyBorderStyle(attributes);
                } else {
                    parser.applyBorderStyle(attributes);
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                // A named style uses the string constructor; otherwise the style index read from
                // the attributes is used.
                if (parser.borderStyleName != null)
                    parser.borderLeftEdge = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
                else
                    parser.borderLeftEdge = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
            }
        }

        private static class BorderRightHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.resetBorderState();
                if (parser.tableStyle != null) {
                    parser.applyBorderStyle(attributes);
                } else {
                    parser.applyBorderStyle(attributes);
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                if (parser.borderStyleName != null)
                    parser.borderRightEdge = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
                else
                    parser.borderRightEdge = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
            }
        }

        private static class BorderTopHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.resetBorderState();
                if (parser.tableStyle != null) {
                    parser.applyBorderStyle(attributes);
                } else {
                    parser.applyBorderStyle(attributes);
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                if (parser.borderStyleName != null)
                    parser.borderTopEdge = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
                else
                    parser.borderTopEdge = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
            }
        }

        private static class BorderBottomHandler extends TagHandler {
            @Override
            void startElement(XlsxParser parser, String tagName, BaseParser.AttributeMap attributes) {
                parser.resetBorderState();
                if (parser.tableStyle != null) {
                    parser.applyBorderStyle(attributes);
                } else {
                    parser.applyBorderStyle(attributes);
                }
            }

            @Override
            void endElement(XlsxParser parser, String tagName) throws TinyException, WordMLException {
                if (parser.borderStyleName != null)
                    parser.borderBottomEdge = new Border(parser.borderStyleName, parser.borderWidthIndex, parser.borderColor, null, null, null);
                else
                    parser.borderBottomEdge = new Border(parser.borderStyleIndex, parser.borderWidthIndex, parser.borderColor);
            }
        }

    }
