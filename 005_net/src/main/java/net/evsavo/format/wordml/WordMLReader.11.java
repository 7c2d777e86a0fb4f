package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementChoice;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.AssertException;

import org.apache.log4j.Logger;

/**
 * Reads WordML documents.
 */
public class WordMLReader extends OfficeMLReader {

    private static Map documentHandlers;
    private static Map addHandlers;
    private static Map bodyHandlers;
    private static Map paragraphHandlers;
    private static Map paraPropHandlers;
    private static Map tableHandlers;
    private static Map rowHandlers;
    private static Map charAtHandlers;
    private static Map cellHandlers;
    private static Map styleHandlers;
    private static Map fontHandlers;
    private static Map listHandlers;
    private static Map sectionHandlers;
    private static Map headerHandlers;
    private static Map footnoteHandlers;
    private static Map pictureHandlers;
    private static Map fieldHandlers;
    private static Map defStyleHandlers;
    protected Document document;
    private int eastAsia;
    private TableStyle edGrp;
    private ElementSection section;
    private boolean started;
    public ArrayList results;
    private ParaStyle fontStyle;
    private ParaSubList fontSizeRegion;
    private boolean footnotes;
    private FootnoteProperty footnoteProperty;
    private ByteArrayOutputStream buffer;
    private BaseTag baseTag;
    private boolean stopped;
    private int listIndex;
    protected ArrayList pendingItems;
    protected ArrayList processedItems;
    private Map cache;
    private LinkedList statusStack;
    private OpcPackageReader para;
    private XmlSaxHandler saxHandler;
    private ElementAlternateContent property;

    /**
     * logger for this class
     */
    private static Logger logger = Logger.getLogger(WordMLReader.class);

    private static String[] rightValues;

    private static abstract class WordMLControl {
        void applyText(WordMLReader tg, String key, String value) throws WordMLException {/* do nothing */}

        void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) throws TinyException, WordMLException {}

        /**
         * Called when the tag has ended.
         */
        void handleEnd(WordMLReader tg, String s) throws TinyException, WordMLException {}
    }

    //////////////////////////////////////////////////////////////////////////////
    //                            Tag Classes
    //////////////////////////////////////////////////////////////////////////////

    /**
     * Indentation
     */
    private static class indControl extends WordMLControl {

        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            // hanging and first line indent may not both be given
            AssertException._assert(attrs.getAttribute("w:hanging") == null || attrs.getAttribute("w:first-line") == null);
            AssertException._assert(attrs.getAttribute("w:hanging") == null || attrs.getAttribute("w:firstLine") == null);

            String leftS, rightS, hangS, firstS;
            // Integer.MIN_VALUE marks an attribute as absent, so a real value equal to
            // Integer.MIN_VALUE would be treated as missing.
            int left = Integer.MIN_VALUE;
            int hang = Integer.MIN_VALUE;
            int first = Integer.MIN_VALUE;

            // get the integer attributes that are present
            if ((leftS = attrs.getAttribute("w:left")) != null)
                left = Integer.parseInt(leftS);
            // The right indent is applied directly and does not affect the left or first-line
            // calculation below.
            if ((rightS = attrs.getAttribute("w:right")) != null)
                tg.currentStatus().paragraph.getProps().getIndent().getRight().setValue(Integer.parseInt(rightS));
            if ((hangS = attrs.getAttribute("w:hanging")) != null)
                hang = Integer.parseInt(hangS);
            // When eastAsia is 7 the hyphenated "w:first-line" name is read, otherwise
            // "w:firstLine".
            if ((firstS = ((tg.eastAsia == 7) ? attrs.getAttribute("w:first-line") : attrs.getAttribute("w:firstLine"))) != null)
                first = Integer.parseInt(firstS);

            // This runs after parsing, so it catches both values being present under whichever
            // spelling was read.
            AssertException._assert(hang == Integer.MIN_VALUE || first == Integer.MIN_VALUE); // having both is ambiguous

            // no left given - use the current left indent
            if (left == Integer.MIN_VALUE)
                left = tg.currentStatus().paragraph.getProps().getIndent().getLeft().getValue();

            // The first-line value is stored as an absolute position, not as an offset from left,
            // so every branch below sets First before overwriting Left.
            if (hang == Integer.MIN_VALUE && first == Integer.MIN_VALUE) {
                // no changes to the first line indentation
                int _first = tg.currentStatus().paragraph.getProps().getIndent().getFirst().getValue() -
                        tg.currentStatus().paragraph.getProps().getIndent().getLeft().getValue();

                // The old first-line offset is kept while left moves. Example: first 720, left 360
                // gives an offset of 360; a new left of 1440 gives first 1800.
                tg.currentStatus().paragraph.getProps().getIndent().getFirst().setValue(left + _first);
                tg.currentStatus().paragraph.getProps().getIndent().getLeft().setValue(left);
            } else if (hang != Integer.MIN_VALUE) {
                // first line indent determined by a hanging indent
                tg.currentStatus().paragraph.getProps().getIndent().getFirst().setValue(left - hang);
                tg.currentStatus().paragraph.getProps().getIndent().getLeft().setValue(left);
            } else {
                // first line indent determined by a specific value
                tg.currentStatus().paragraph.getProps().getIndent().getFirst().setValue(left + first);
                tg.currentStatus().paragraph.getProps().getIndent().getLeft().setValue(left);
            }
        }
    }

    /**
     * Justification of paragraph text
     */
    private static class para_jcControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            tg.currentStatus().paragraph.getProps().getAlignment().setDocxJustify(val);
            // The swap must run after setDocxJustify. In a bidi paragraph 'l' and 'r' are
            // mirrored, and other alignments are left as set.
            if (tg.currentStatus().paragraph.getProps().getBidi().getValue()) {
                if (tg.currentStatus().paragraph.getProps().getAlignment().getValue() == 'l')
                    tg.currentStatus().paragraph.getProps().getAlignment().setValue('r');
                else if (tg.currentStatus().paragraph.getProps().getAlignment().getValue() == 'r')
                    tg.currentStatus().paragraph.getProps().getAlignment().setValue('l');
            }
        }
    }

    /**
     * Outline level of the paragraph.
     */
    private static class outlineLvlControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            tg.currentStatus().paragraph.getOutlineLevel().setValue(Integer.parseInt(val));
        }
    }

    /**
     * Specifies how tightly text boxes wrap around the lines of the paragraph.
     */
    private static class textboxTightWrapControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val == null)
                return;

            // Unknown values leave the current setting unchanged, as does a missing w:val.
            if (val.equals("none"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(0);
            else if (val.equals("allLines"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(1);
            else if (val.equals("firstAndLastLine"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(2);
            else if (val.equals("firstLineOnly"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(3);
            else if (val.equals("lastLineOnly"))
                tg.currentStatus().paragraph.getProps().getTextboxTightWrap().setValue(4);
        }
    }

    /**
     * Specifies the vertical positioning style of text in a paragraph.
     * (AUTO, BASELINE, BOTTOM, CENTER, TOP)
     */
    private static class textAlignmentControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val == null)
                return;

            // Unknown values leave the current setting unchanged, as does a missing w:val.
            if (val.equals("auto"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(0);
            else if (val.equals("baseline"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(1);
            else if (val.equals("bottom"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(2);
            else if (val.equals("center"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(3);
            else if (val.equals("top"))
                tg.currentStatus().paragraph.getProps().getTextAlignment().setValue(4);
        }
    }

    /**
     * Specifies whether the left and right margins for the paragraph's should be
     * mirrored on odd and even pages. The right indent becomes the inside indent
     * and the left indent becomes the outside indent, just like they are drawn
     * in the document.
     */
    private static class mirrorIndentsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            tg.currentStatus().paragraph.getProps().getMirrorIndents().setValue(isOn(val));
        }
    }

    /**
     * Specifies whether spacing above and below this paragraph is ignored if the previous and
     * next paragraph have the same paragraph style and the style specify spacing attributes
     */
    private static class contextualSpacingControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            tg.currentStatus().paragraph.getProps().getContextualSpacing().setValue(isOn(val));
        }
    }

    /**
     * Bold
     */
    private static class bControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getBoldByRegion(0).setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getBoldByRegion(0).setValue(true);
            // Region 3 always follows region 0, so this copy must come after region 0 is set. bcs
            // changes only region 2.
            tg.currentStatus().charProps.getBoldByRegion(3).setValue(tg.currentStatus().charProps.getBoldByRegion(0).getValue());
        }
    }

    /**
     * Complex script bold
     */
    private static class bcsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getBoldByRegion(2).setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getBoldByRegion(2).setValue(true);
        }
    }

    /**
     * Italic
     */
    private static class iControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getItalicByRegion(0).setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getItalicByRegion(0).setValue(true);
            // Region 3 always follows region 0, so this copy must come after region 0 is set. ics
            // changes only region 2.
            tg.currentStatus().charProps.getItalicByRegion(3).setValue(tg.currentStatus().charProps.getItalicByRegion(0).getValue());
        }
    }

    /**
     * Complex script italic
     */
    private static class icsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getItalicByRegion(2).setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getItalicByRegion(2).setValue(true);
        }
    }

    /**
     * All caps
     */
    private static class capsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getAllCaps().setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getAllCaps().setValue(true);
        }
    }

    /**
     * Small caps
     */
    private static class smallCapsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getSmallCaps().setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getSmallCaps().setValue(true);
        }
    }

    /**
     * Strikeout
     */
    private static class strikeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            boolean strike = isOn(attrs.getAttribute("w:val"));
            // Strike and double strike share one value: 1 is single, 2 is double and 0 is none.
            if (strike) {
                tg.currentStatus().charProps.getStrikeThrough().setValue(1);
            } else if (tg.currentStatus().charProps.getStrikeThrough().getValue() == 1)
                // only clear a single strikeout, not a double one
                tg.currentStatus().charProps.getStrikeThrough().setValue(0);
        }
    }

    /**
     * Double strikeout
     */
    private static class dstrikeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            // A missing w:val counts as on. Only "off" and "0" turn double strikeout off.
            boolean strike = !(val != null && (val.equals("off") || val.equals("0")));

            if (strike) {
                tg.currentStatus().charProps.getStrikeThrough().setValue(2);
            } else if (tg.currentStatus().charProps.getStrikeThrough().getValue() == 2)
                // only clear a double strikeout, not a single one
                tg.currentStatus().charProps.getStrikeThrough().setValue(0);
        }
    }

    /**
     * Shadowed text
     */
    private static class shadowControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getShadow().setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getShadow().setValue(true);
        }
    }

    /**
     * Outlined text
     */
    private static class outlineControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getOutline().setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getOutline().setValue(true);
        }
    }

    /**
     * Emboss on text.
     */
    private static class embossControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getEmboss().setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getEmboss().setValue(true);
        }
    }

    /**
     * Imprint or Engraved style
     */
    private static class imprintControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                tg.currentStatus().charProps.getEngrave().setValue(!(val.equals("off") || val.equals("0")));
            else
                tg.currentStatus().charProps.getEngrave().setValue(true);
        }
    }

    /**
     * Vanish hidden style.
     */
    private static class vanishControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String hidden = attrs.getAttribute("w:val");
            tg.currentStatus().charProps.getHidden().setValue(isOn(hidden));
        }
    }

    /**
     * Specifies the color that shall be applied to all text in this run. This color does not contain any shading formatting.
     */
    private static class colorControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String c = attrs.getAttribute("w:val");
            tg.currentStatus().charProps.getForeColor().getRgbProperty().setValue(c);

            // Empty theme attributes are ignored, so an existing theme color, tint or shade is
            // kept.
            String themeColor = attrs.getAttribute("w:themeColor");
            if (themeColor != null && themeColor.length() > 0)
                tg.currentStatus().charProps.getForeColor().getThemeColor().setValue(themeColor);
            String themeTint = attrs.getAttribute("w:themeTint");
            if (themeTint != null && themeTint.length() > 0)
                tg.currentStatus().charProps.getForeColor().setDocxThemeTint(themeTint);
            String themeShade = attrs.getAttribute("w:themeShade");
            if (themeShade != null && themeShade.length() > 0)
                tg.currentStatus().charProps.getForeColor().setDocxThemeShade(themeShade);
            // This must come after the tint and shade are stored, so the resolved color includes
            // them.
            tg.currentStatus().charProps.getForeColor().calculateColor(tg.document.getHeader().getTheme());
        }
    }

    /**
     * Scales the width of the text in a run. The size, specified in percent, shall scale the width
     * of the text during display. A value of 200% shall double the width of the text,
     * while a value of 50% shall reduce its width by one half.
     */
    private static class wControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");

            int i = Integer.parseInt(val);
            tg.currentStatus().charProps.getScale().setValue(i);
        }
    }

    /**
     * Fonts (used for display).
     */
    private static class wxfontControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String fontName = attrs.getAttribute("wx:val");
            // A missing or empty wx:val traps and leaves the font unchanged.
            if (fontName == null || fontName.length() == 0) {
                Checks.trap();
                return;
            }
            FontAttributes fa = tg.document.getHeader().getFont(fontName);
            if (fa == null)
                fa = resolveFont(tg, fontName);
            // An ascii font that is already set is kept. wx:font only fills it in when it is
            // unset.
            if (!tg.currentStatus().charProps.getFont().getAscii().isSet())
                tg.currentStatus().charProps.getFont().getAscii().setValue(fa.getName());
        }
    }

    /**
     * Fonts (used for display).
     */
    private static class rFontsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            // applied when the rPr ends
            tg.currentStatus().pendingAttributes = attrs;
        }
    }

    /**
     * Style (character)
     */
    private static class rStyleControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            String stylePath = attrs.getAttribute("w:val");
            ParaStyle ps = tg.document.getHeader().getStyle(stylePath);
            if (ps != null) {
                // The style's character properties are copied before its id is recorded, and an
                // unknown style name changes nothing.
                tg.currentStatus().charProps.assign(ps.getChar(), 23);
                tg.currentStatus().charProps.getStyle().setValue(ps.getId());
            }
        }
    }

    /**
     * Run properties (character)
     */
    private static class rPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) {
            // The branches are checked in priority order: paragraph-mark char style, then
            // font-size region, then footnotes, then a normal run.
            if (tg.fontStyle != null) {
                // Setting a char style on the paragraph mark
                if (tg.currentStatus().owner.getOwner() instanceof TableStyle)
                    tg.currentStatus().charProps = tg.edGrp.rPr;
                else
                    tg.currentStatus().charProps = tg.fontStyle.getChar();
            } else if (tg.fontSizeRegion != null) {
                // Child property tags then write into the region's own character properties.
                tg.currentStatus().charProps = tg.fontSizeRegion.getChar();
            } else if (tg.footnotes) {
                // footnotes default properties to the default properties of the entire document.
                tg.currentStatus().charProps = tg.getDocument().getHeader().getCharProps();
            } else {
                // A fresh ElementChar is created only when charPropsInit is false. Otherwise the
                // existing one is overlaid with the style.
                if (!tg.currentStatus().charPropsInit)
                    tg.currentStatus().charProps = new ElementChar();
                // based on current style
                ParaStyle ps = tg.document.getHeader().getStyle(tg.currentStatus().paragraph.getProps().getStyle().getValue());
                // The lookup falls back from the paragraph's style to default style 1, and then to
                // the header's character properties.
                if (ps == null)
                    ps = tg.document.getHeader().getDefStyle(1);
                if (ps == null)
                    tg.currentStatus().charProps.assign(tg.document.getHeader().getCharProps(), 30);
                else
                    tg.currentStatus().charProps.assign(ps.getChar(), 30);
                // Every normal run starts left-to-right. ltrApplied records that this default was
                // set here.
                tg.currentStatus().charProps.getLtr().setValue(true);
                tg.currentStatus().ltrApplied = true;
            }

            // so now it is time to deal with the remaining properties!
            tg.switchState(WordMLReader.addHandlers);
        }

        @Override
        void handleEnd(WordMLReader tg, String s) {
            // Fonts are applied last so they see every other property of the rPr. The pending
            // value is cleared so it is not reused by a later rPr.
            if (tg.currentStatus().pendingAttributes != null) {
                tg.applyFonts(tg.currentStatus().pendingAttributes);
                tg.currentStatus().pendingAttributes = null;
            }
            // If underline is set, we need to catch this and apply color if not applied.
            if (tg.currentStatus().charProps.getUnderline().isSet() && !tg.currentStatus().charProps.getUnderline().getColor().isSet())
                tg.currentStatus().charProps.getUnderline().getColor().setValueNoDirty(tg.currentStatus().charProps.getForeColor().getRgbColor());

            // Style and region properties are detached here, and footnote runs keep the header's
            // properties. Only normal runs without charPropsInit are applied.
            if (tg.fontStyle != null || tg.fontSizeRegion != null)
                tg.currentStatus().charProps = null;
            else if (tg.footnotes)
                return;
            else {
                if (!tg.currentStatus().charPropsInit) {
                    tg.applyCharProps(false);
                }
            }
        }
    }

    /**
     * Fallback of alternate content
     */
    private static class FallbackControl extends WordMLControl {

        @Override
        void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) throws WordMLException {
            try {
                ElementFallback fallback = tg.property.addFallback();
                // The current status is pushed before elementBody is redirected, so the fallback
                // content goes into the fallback body rather than the enclosing one.
                tg.pushStatus(tg.currentStatus());
                tg.currentStatus().elementBody = fallback.getElementBody();
                tg.switchState(WordMLReader.charAtHandlers);
                // Starting fallback XML
                tg.saxHandler.startFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.listIndex);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String s) throws TinyException, WordMLException {
            try {
                // Pending content is flushed before the fragment ends, so the body is complete
                // when the XML is stored.
                tg.flushContent();
                String fragment = tg.saxHandler.endFragment();
                tg.property.getFallback().setXml(fragment);
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.listIndex);
            }
        }
    }

    /**
     * Choice of alternate content
     */
    private static class ChoiceControl extends WordMLControl {

        @Override
        void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) throws WordMLException {
            try {
                ElementChoice choice = tg.property.addChoice();
                String requires = attrs.getAttribute("Requires");
                if (requires != null)
                    choice.setChoiceRequires(requires);
                // Only a recognized choice is parsed into its element body. Any other choice is
                // still captured, but only as raw XML.
                if (choice.isRecognizedChoice()) {
                    tg.pushStatus(tg.currentStatus());
                    tg.currentStatus().elementBody = choice.getElementBody();
                    tg.switchState(WordMLReader.charAtHandlers);
                }
                // Starting Choice XML
                tg.saxHandler.startFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.listIndex);
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String s) throws TinyException, WordMLException {
            try {
                // The flush only happens when applyAttributes pushed a status for this choice, so
                // the two conditions must stay the same.
                if (tg.property.getChoice().isRecognizedChoice())
                    tg.flushContent();
                String fragment = tg.saxHandler.endFragment();
                tg.property.getChoice().setXml(fragment);
                // keep the relationships of the hyperlinks in the choice XML
                for (Iterator i = XmlDocument.parse(new ByteArrayInputStream(fragment.getBytes("UTF8")))
                        .selectNodesNs("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:hyperlink")
                        .iterator(); i.hasNext(); ) {
                    XmlElement2 e = (XmlElement2) i.next();
                    String rel = e.getAttributeValueNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                    // Hyperlinks with no id, and relationships with no target, are skipped.
                    if (rel == null || rel.length() == 0)
                        continue;
                    Relationship relationship = tg.para.getRelationship((Object) rel);
                    String url = relationship.getTarget();
                    if (url == null)
                        continue;
                    tg.property.getChoice().addId(rel, new ElementChoice.Relationship(relationship.getType(), url));
                }
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.listIndex);
            }
        }
    }

    private static class AlternateContentControl extends WordMLControl {

        @Override
        void applyAttributes(WordMLReader tg, String key, OfficeMLAttributes attrs) throws WordMLException {
            // Each AlternateContent starts a new holder, and the Choice and Fallback handlers add
            // to it through tg.property.
            tg.property = new ElementAlternateContent();
            tg.switchState(WordMLReader.defStyleHandlers);
        }

        @Override
        void handleEnd(WordMLReader tg, String s) throws TinyException, WordMLException {
            // The finished holder is added to the current body and the field is cleared, so a
            // later Choice or Fallback cannot reach it.
            tg.currentStatus().elementBody.addElement(tg.property);
            tg.property = null;
        }
    }


}
