package net.evsavo.format.wordml;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TextDirection;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.util.AssertException;

/**
 * Read WordML/docx file.
 */
public class WordMLReader extends OfficeMLReader {
    private static Map highlightMap;
    private static Map importFontMap;
    private static Map colorMap;
    private static Map borderMap;
    private static Map justifyMap;
    private static Map underlineMap;
    private static Map fieldMap;
    private static Map numberFormatMap;
    private static Map tabAlignMap;
    private static Map tabLeaderMap;
    private static Map styleMap;
    private static Map wrapMap;
    private static Map vertAlignMap;
    private static Map sectionTypeMap;
    private static Map effectMap;
    private static Map emphasisMap;
    private static Map lineRuleMap;
    private static Map mergeMap;
    private static Map symbolMap;
    private static Map themeFontMap;
    protected Document document;
    private int layoutMode;
    private ArrayList tagNames = new ArrayList<>();
    private FootnoteProperty footnoteProperty;
    private int nestLevel = 0;
    private List blockList;
    private Map relationMap;
    private boolean inTextbox;
    private List stackVarList;
    protected int readMode;
    private LinkedList pendingMargin;
    /** list of paragraph we have started. */
    private LinkedList paraStack;
    private boolean skipContent;
    private XmlSaxHandler saxHandler;
    /**
     * Defaults to 96 pixels per inch.
     */
    private int pixelsPerInch = 96;
    private Map imageMap = new HashMap<>();
    private Map bookmarkMap = new HashMap<>();
    private Map styleIdMap = new HashMap<>();
    private static String[] knownStyleKeys;
    private static String[] knownTagNames;

    /**
     * Per-element state kept for each open tag. values starts as null.
     */
    private static class StackVars {
        public String name;
        public Map values;

        public StackVars(String s) {
            name = s;
            values = null;
        }
    }

    /**
     * Find the images referenced in the given VML or DrawingML markup.
     * @param vml markup to search.
     * @throws UnsupportedEncodingException
     * @throws TinyException
     */
    private List parseImageRelations(String vml) throws UnsupportedEncodingException, TinyException {
        // The markup is parsed from its UTF-8 bytes.
        XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(vml.getBytes("UTF8")));
        List ret = new ArrayList();
        // VML images are referenced through r:id on v:imagedata, and DrawingML images through
        // r:embed on a:blip. Both kinds go into one list, VML first. Missing or empty ids are
        // skipped, and a repeated id is registered and listed again.
        XmlNodeList nl = doc.selectNodesNs("v", "urn:schemas-microsoft-com:vml", "//v:imagedata");
        if (nl != null) {
            for (Iterator it = nl.iterator(); it.hasNext(); ) {
                XmlElement2 node = (XmlElement2) it.next();
                String id = node.getAttributeValueNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if ((id != null) && (id.length() != 0)) {
                    registerImage(id);
                    // Each DrawingImage takes the current block's image index as it stands just
                    // after registerImage.
                    ret.add(new ElementDrawing.DrawingImage(id, currentBlock().element.getImageIndex()));
                }
            }
        }

        // drawing in drawing uses a:blip such as:
        //       <pic:blipFill>
        //        <a:blip xmlns:r="http://schemas.openxmlformats.org/officeDocument/2006/relationships" r:embed="rId4"
        //                cstate="print"/>
        //        <a:stretch>
        //          <a:fillRect/>
        //        </a:stretch>
        //      </pic:blipFill>
        nl = doc.selectNodesNs("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "//a:blip");
        if (nl != null) {
            for (Iterator it = nl.iterator(); it.hasNext(); ) {
                XmlElement2 node = (XmlElement2) it.next();
                String id = node.getAttributeValueNs("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if ((id != null) && (id.length() != 0)) {
                    registerImage(id);
                    ret.add(new ElementDrawing.DrawingImage(id, currentBlock().element.getImageIndex()));
                }
            }
        }

        return ret;
    }


    /**
     * Apply a "style" element attribute (that would come from a VML) to the given ElementPict.
     * @param pict pict to apply the style to.
     * @param styleAttribute style attribute.
     */
    private void applyVmlStyle(ElementBlock pict, String styleAttribute) {
        StringTokenizer st = new StringTokenizer(styleAttribute);
        while (st.hasMoreTokens()) {
            // nextToken(";") switches the tokenizer's delimiters to ';' for this and all later
            // calls, so the style is split into "key:value" pairs rather than on whitespace.
            String prop = st.nextToken(";");
            int i = prop.indexOf(':');
            String key = prop.substring(0, i);
            String value = prop.substring(i + 1);
            if (key.equals("left"))
                pict.getLeft().setValue(parseDimension(value));
            else if (key.equals("top")) {
                Checks.trap();
                pict.getTop().setValue(parseDimension(value));
            } else if (key.equals("width")) {
                pict.getWidth().setValue(Math.max(parseDimension(value), 1)); // 'thin' line will have a width=0
            } else if (key.equals("height")) {
                pict.getHeight().setValue(Math.max(parseDimension(value), 1)); // 'thin' line will have a height=0
            } else if (key.equals("position"))
                pict.getPosition().setDocxPosition(value);
            else if (key.equals("mso-position-horizontal-relative"))
                pict.getPositionHorizontalRelative().setDocxPositionRelative(value);
            else if (key.equals("mso-position-vertical-relative"))
                pict.getPositionVerticalRelative().setDocxPositionRelative(value);
            else if (key.equals("mso-position-horizontal"))
                pict.getPositionHorizontal().setDocxJustify(value);
            else if (key.equals("mso-position-vertical"))
                pict.getPositionVertical().setDocxVertAlign(value);
            else if (key.equals("mso-wrap-distance-left"))
                pict.getPadding().getLeft().setValue(parseDimension(value));
            else if (key.equals("mso-wrap-distance-top"))
                pict.getPadding().getTop().setValue(parseDimension(value));
            else if (key.equals("mso-wrap-distance-right"))
                pict.getPadding().getRight().setValue(parseDimension(value));
            else if (key.equals("mso-wrap-distance-bottom"))
                pict.getPadding().getBottom().setValue(parseDimension(value));
            else if (key.equals("margin-left"))
                pict.getMargin().getLeft().setValue(parseDimension(value));
            else if (key.equals("margin-top"))
                pict.getMargin().getTop().setValue(parseDimension(value));
            else if (key.equals("margin-right")) {
                Checks.trap();
                pict.getMargin().getRight().setValue(parseDimension(value));
            } else if (key.equals("margin-bottom")) {
                Checks.trap();
                pict.getMargin().getBottom().setValue(parseDimension(value));
            } else if (key.equals("z-index")) {
                int i1 = Integer.parseInt(value);
                // A negative z-index sets behind-doc only on an ElementPict. The signed value is
                // still stored as the z-index for every block.
                if (i1 < 0  &&  pict instanceof ElementPict)
                    ((ElementPict)pict).getBehindDoc().setValue(true);
                pict.getzIndex().setValue (i1);

            } else if (key.equals("v-text-anchor")) {
                if (pict instanceof ElementTextbox)
                    ((ElementTextbox)pict).getTextAnchor().setDocxAnchor(value);

            } else if (key.equals("visibility"))
                pict.getVisible().setValue(!value.toLowerCase().equals("hidden"));

            else if (key.equals("mso-wrap-style"))
                pict.getWrap().setDocxWrap(value);

            else if (key.equals("mso-width-percent"))
                pict.getWidthPercent().setValue(Integer.parseInt(value));

            else if (key.equals("mso-height-percent"))
                pict.getHeightPercent().setValue(Integer.parseInt(value));

            else if (key.equals("mso-width-relative"))
                pict.getWidthRelative().setDocxWidthRelative(value);

            else if (key.equals("mso-height-relative"))
                pict.getHeightRelative().setDocxHeightRelative(value);

            else if (key.equals("mso-left-percent"))
                pict.getLeftPercent().setValue(Integer.parseInt(value));

            else if (key.equals("mso-top-percent"))
                pict.getTopPercent().setValue(Integer.parseInt(value));

            else if (Checks.isEnabled()) {
                boolean rec = false;
                for (String knownStyleKey : knownStyleKeys) {
                    String k = knownStyleKey;
                    if (k.equals(key)) {
                        rec = true;
                        break;
                    }
                }
                Checks.trap(!rec);
            }
        }

        // This runs after the loop, so in layout mode 7 it overrides any mso-wrap-style read above
        // whenever the position value is still 0.
        if ((layoutMode == 7)  &&  (pict.getPosition().getValue() == 0)  &&  (pict.getWrap().getValue() != 105))
            pict.getWrap().setValue((byte)105);
    }


    /**
     * Create an ElementPermStart object for a perm-start element.
     *
     * @param attr    element attributes.
     * @param seqId sequence ID
     * @return ElementPermStart object.
     */
    private static ElementPermStart newPermStart(OfficeMLAttributes attr, int seqId) {
        ElementPermStart perm = new ElementPermStart(seqId);

        // Attributes that are absent or empty leave the matching property unset. colFirst and
        // colLast must be integers, otherwise parseInt throws.
        String colFirst = attr.getValue("w:colFirst");
        if (colFirst != null  &&  colFirst.length() > 0)
            perm.getColFirst().setValue(Integer.parseInt(colFirst));

        String colLast = attr.getValue("w:colLast");
        if (colLast != null  &&  colLast.length() > 0)
            perm.getColLast().setValue(Integer.parseInt(colLast));

        String ed = attr.getValue("w:ed");
        if (ed != null  &&  ed.length() > 0)
            perm.getEd().setValue(ed);

        String edGrp = attr.getValue("w:edGrp");
        if (edGrp != null  &&  edGrp.length() > 0)
            perm.getEdGrp().setValue(edGrp);


        String id = attr.getValue("w:id");
        if (id != null  &&  id.length() > 0)
            perm.getId().setValue(id);

        return perm;
    }

    /**
     * Create an ElementPermEnd object for a perm-end element.
     *
     * @param attr    element attributes.
     * @param seqId sequence ID
     * @return ElementPermEnd object.
     */
    private static ElementPermEnd newPermEnd(OfficeMLAttributes attr, int seqId) {
        ElementPermEnd perm = new ElementPermEnd(seqId);

        String id = attr.getValue("w:id");
        if (id != null  &&  id.length() > 0)
            perm.getId().setValue(id);

        return perm;
    }

    /**
     * Given a text representation of text direction, set it into the TextDirection.
     * @param td text direction target
     * @param v DOCX string representation of direction
     */
    private static void setTextDirection(TextDirection td, String v) {
        // The match is exact and case-sensitive. Any other value fails the assertion and leaves td
        // unchanged.
        if (v.equals("btLr"))
            td.setDirection(1);
        else if (v.equals("lrTb"))
            td.setDirection(0);
        else if (v.equals("lrTbV"))
            td.setDirection(2);
        else if (v.equals("tbLrV"))
            td.setDirection(3);
        else if (v.equals("tbRl"))
            td.setDirection(4);
        else if (v.equals("tbRlV"))
            td.setDirection(5);
        else
            AssertException._assert(false);
    }

    /** Last element of the current paragraph, or null if it has none. */
    private Element topContent() {
        // Returns null for a paragraph with no children, rather than letting getLast() be called
        // on an empty list.
        if (currentPara().children.size() == 0)
            return null;
        return currentPara().children.getLast();
    }


    /**
     * Locate a font in the import font array (creating it if needed), then return it.
     *
     * @param reader reader holding the document.
     * @param name name of font in question.
     * @return        import font.
     */
    private static FontAttributes resolveFont(WordMLReader reader, String name) {
        FontAttributes attr = new FontAttributes();
        attr.setName(name);
        // The charset defaults to 0 and is overridden only for Symbol and MS Mincho.
        attr.setCharset(0);

        if (name.equals("Times New Roman")) {
            attr.setFamily(6);
            attr.setPitch(2);
        } else if (name.equals("Arial")) {
            attr.setFamily(4);
            attr.setPitch(2);
        } else if (name.equals("Courier New")) {
            attr.setFamily(3);
            attr.setPitch(1);
        } else if (name.equals("Symbol")) {
            attr.setFamily(7);
            attr.setPitch(2);
            attr.setCharset(2);
        } else if (name.equals("MS Mincho")) {
            attr.setFamily(3);
            attr.setPitch(1);
            attr.setCharset(128);
        } else {
            // to cover cases such as: <w:rFonts w:ascii="Calibri" w:hAnsi="Calibri" w:cs="Arial"/>
            attr.setFamily(4);
            attr.setPitch(2);
        }
        // The caller receives the font returned by addImportFont, not the attr built here.
        return reader.document.getHeader().addImportFont(attr);
    }


    /**
     * Figure out how to apply this background.
     * @param att object with attributes.
     * @param b background element for storing it.
     * @param forBorder not used.
     */
    private void applyBackground(OfficeMLAttributes att, Background b, boolean forBorder) {
        String s = att.getValue("w:color");
        if ((s != null) && (s.length() > 0))
            b.getColorPattern().setValue(s);

        s = att.getValue("w:themeColor");
        // w:themeShade and w:themeTint are read only when w:themeColor is present. On their own
        // they are ignored.
        if (s != null) {
            b.getColorPattern().getThemeColor().setValue(s);
            s = att.getValue("w:themeShade");
            if (s != null) {
                Checks.trap();
                b.getColorPattern().setDocxThemeShade(s);
            }
            s = att.getValue("w:themeTint");
            if (s != null)
                b.getColorPattern().setDocxThemeTint(s);
        }

        String fill = att.getValue("w:fill");
        // A fill of "auto" becomes auto white. Any other non-null fill, even an empty one, is
        // stored as given.
        if (fill != null) {
            if (fill.equals("auto"))
                b.getColorBackground().setAuto(RgbColor.WHITE);
            else
                b.getColorBackground().setValue(fill);
        }

        s = att.getValue("w:themeFill");
        if (s != null) {
            b.getColorBackground().getThemeColor().setValue(s);
            s = att.getValue("w:themeFillShade");
            if (s != null)
                b.getColorBackground().setDocxThemeShade(s);
            s = att.getValue("w:themeFillTint");
            if (s != null)
                b.getColorBackground().setDocxThemeTint(s);
        }

        // The colour is calculated only after every plain and theme colour attribute has been
        // stored, and before the shading pattern is applied.
        b.calculateColor(document.getHeader().getTheme());

        s = att.getValue("w:val");
        if (s != null) {
            applyShadingPattern(b, s);
            // This runs after applyShadingPattern so it has the last word. "clear" with fill
            // "auto" ends with zero shading and back pattern -1.
            if (s.equals("clear")  &&  (fill != null)  &&  fill.equals("auto")) {
                b.setShadingPercent(0);
                b.setBackPattern(-1);
            }
        }
    }


    /**
     * Figure out how to apply this background.
     * @param att object with attributes.
     * @param b background element for storing it.
     */
    private void applyBackgroundFill(OfficeMLAttributes att, Background b) {
        applyBackground (att, b, true);
    }
    /**
     * Apply the given shading pattern (from WordML text) to the background..
     * @param b target background object.
     * @param pattern shading pattern.
     */
    private void applyShadingPattern(Background b, String pattern) {
        b.getVal().setValue(pattern);

        if (pattern.equals("clear")  ||  pattern.equals("nil"))
            b.setShadingPercent(0);
        else if (pattern.equals("solid"))
            b.setShadingPercent(10000);
        else if (pattern.equals("horz-stripe")  ||  pattern.equals("horzStripe"))
            b.setBackPattern(7);
        else if (pattern.equals("vert-stripe")  ||  pattern.equals("vertStripe"))
            b.setBackPattern(8);
        else if (pattern.equals("reverse-diag-stripe")  ||  pattern.equals("reverseDiagStripe"))
            b.setBackPattern(9);
        else if (pattern.equals("diag-stripe")  ||  pattern.equals("diagStripe"))
            b.setBackPattern(10);
        else if (pattern.equals("horz-cross")  ||  pattern.equals("horzCross"))
            b.setBackPattern(11);
        else if (pattern.equals("diag-cross")  ||  pattern.equals("diagCross"))
            b.setBackPattern(12);
        else if (pattern.equals("thin-horz-stripe")  ||  pattern.equals("thinHorzStripe"))
            b.setBackPattern(1);
        else if (pattern.equals("thin-vert-stripe")  ||  pattern.equals("thinVertStripe"))
            b.setBackPattern(2);
        else if (pattern.equals("thin-reverse-diag-stripe")  ||  pattern.equals("thinReverseDiagStripe"))
            b.setBackPattern(3);
        else if (pattern.equals("thin-diag-stripe")  ||  pattern.equals("thinDiagStripe"))
            b.setBackPattern(4);
        else if (pattern.equals("thin-horz-cross")  ||  pattern.equals("thinHorzCross"))
            b.setBackPattern(5);
        else if (pattern.equals("thin-diag-cross")  ||  pattern.equals("thinDiagCross"))
            b.setBackPattern(6);
        else if (pattern.startsWith("pct-"))
            b.setShadingPercent(Integer.parseInt(pattern.substring(4)) * 100);
        else if (pattern.startsWith("pct"))
            b.setShadingPercent(Integer.parseInt(pattern.substring(3)) * 100);
        else
            AssertException._assert(false);
    }


    /**
     * Tag name at the given index of the open tag list.
     * @param i index into the open tag list.
     * @return tag name.
     */
    public String tagNameAt(int i) {
        return (String)tagNames.get(i);
    }

    /**
     * Apply border attributes to the given border.
     * @param att object with attributes.
     * @param b border to apply the data to.
     */
    private void applyBorder(OfficeMLAttributes att, Border b) {
        String val = att.getValue("w:val");
        // w:val must be present, because it is dereferenced before any null check.
        if (val.equals("none")) {
            // This can be for <w:tcBorders><w:left w:val="none"/> in which case we keep it as a tcBorder so we can distinguish between
            // things this says to erase (val==none) and things it says to leave alone (val==nil). If it is tcPr but NOT a tcBorders, case:
            // <w:tcPr><w:tcW w:w="3129" w:type="dxa"/><w:tcBorders><w:top w:val="nil"/><w:left w:val="nil"/><w:bottom w:val="nil"/><w:right w:val="nil"/></w:tcBorders>
            // then they really do mean no border, not that everything leave alone.
            String name = tagNameAt(tagNames.size() - 3);
            String parentName = ((StackVars)stackVarList.get(stackVarList.size() - 3)).name;
            // Under w:tcPr, "none" is kept as given with type 0, and the method returns before
            // reset(). That way "erase this border" stays distinct from "nil", and nothing else on
            // the border is touched.
            if (name.equals("w:tcPr")) {
                AssertException._assert(parentName.equals("w:tcPr"));
                b.setType(0);
                b.getVal().setValue(val);
                return;
            }

            AssertException._assert(!parentName.equals("w:tcPr"));
            // Anywhere else "none" is treated exactly like "nil", so it falls through to reset()
            // and ends with type 12.
            val = "nil";
        }

        b.reset();
        b.getVal().setValue(val);

        String s = att.getValue("w:color");
        if (s != null) {
            if (s.equals("auto"))
                b.getColor().setAuto(RgbColor.BLACK);
            else
                b.getColor().setValue(s);
        }

        s = att.getValue("w:themeColor");
        if (s != null) {
            b.getColor().getThemeColor().setValue(s);
            s = att.getValue("w:themeShade");
            if (s != null)
                b.getColor().setDocxThemeShade(s);
            s = att.getValue("w:themeTint");
            if (s != null)
                b.getColor().setDocxThemeTint(s);
        }

        b.calculateColor(document.getHeader().getTheme());

        s = att.getValue("w:sz");
        if (s != null)
            b.setWidth(Integer.parseInt(s) * 20 / 8);
        else
            b.setWidth(0);

        s = att.getValue("w:space");
        if (s != null)
            b.setSpace(Integer.parseInt(s) * 20);

        s = att.getValue("w:frame");
        if (s != null) {
            Checks.trap();
            b.setFrame(parseOnOff (s));
        }

        s = att.getValue("w:shadow");
        if (s != null)
            b.setShadow(parseOnOff (s));

        // The type is chosen from val after the "none" rewrite. Any value not listed here,
        // including "single", gets type 1.
        if (val.equals("nil"))
            b.setType(12);
        else if (val.equals("thick"))
            b.setType(2);
        else if (val.equals("double"))
            b.setType(4);
        else if (val.equals("dotted"))
            b.setType(9);
        else if (val.equals("dashed"))
            b.setType(11);
        else if (val.equals("triple"))
            b.setType(8);
        else if (val.equals("outset"))
            b.setType(7);
        else if (val.equals("inset"))
            b.setType(6);
        else
            b.setType(1);
    }


    /**
     * Given string, return char alignment code.
     * @param val text alignment.
     * @return  char alignment code.
     */
    private static char alignmentCode(String val) {
        // The match is case-sensitive. Anything else, including "top", maps to 't'.
        if (val.equals("center"))
            return 'c';

        if (val.equals("bottom"))
            return 'b';

        if (val.equals("both"))
            return 'j';

        return 't';
    }


    /**
     * Create the given field for the given text, apply settings to any fields already created.
     * @param qsave true means we need a save value.
     * @param save  character properties for any fields (aka, text between save and separate).
     * @param field  associated field text.
     */
    private void handleFieldResult(boolean qsave, ElementChar save, String field) throws WordMLException, TinyException {
        // when there is a field within a field with no result and paragraph that ended in that paragraph, there may
        // be paragraphs on the stack for it... ignore them (this occurs if field in header for example).
        while ((paraStack.size() > 1)  &&  (currentPara().fieldStart == null))
            popPara();
        // The field text, the parent child list and the paragraph's start char props are captured
        // before popPara(). After the pop, currentPara() refers to the enclosing paragraph.
        String text = currentField().text.toString();
        net.evsavo.document.ElementList parent = currentPara().children;
        ElementChar paraCharProps = currentPara().startChar;

        popPara();

        popField();

        // A blank result is dropped only after both the paragraph and the field have been popped,
        // so the stacks stay balanced either way.
        if (text.trim().length() == 0) // don't add blank field
            return;

        // this may create more than one element if there was extra text before the field result.
        Element[] elements = ElementField.factory(document.getHeader(), save, qsave, field, text, parent);
        if (elements.length == 1  &&  (elements[0] instanceof ElementFieldTOC  ||  elements[0] instanceof ElementFieldIndex)) {
            // To match WordML and Word, if a TOC or Index field's result is multiple paragraphs and/or has a section break, we need to
            // make a type and apply most properties of the first resulting paragraph to the current paragraph, then remove it.
            ElementField top = (ElementField)elements[0];
            ElementPara tempTop;
            // The last paragraph of the TOC or index body supplies the properties that are later
            // applied to the current paragraph. It is removed from the body first so that it does
            // not appear twice.
            if ((top.getElementBody().size() > 0)  &&  (top.getElementBody().getLast() instanceof ElementPara))
                tempTop = (ElementPara)top.getElementBody().removeLast();
            else {
                Checks.trap();
                tempTop = currentPara().para.duplicate(3, 0);
            }

            List preSections = new ArrayList();
            // Sections at the start and end of the body are peeled off, keeping their order, so
            // they can be placed before and after the field in the parent instead of inside it.
            while ((top.getElementBody().size() > 0)  &&  (top.getElementBody().getFirst() instanceof ElementSection))
                preSections.add((ElementSection)top.getElementBody().removeFirst());
            List postSections = new ArrayList();
            while (top.getElementBody().getLast() instanceof ElementSection)
                postSections.add(0, (ElementSection)top.getElementBody().removeLast());

            if (top.getElementBody().size() > 0) {
                Element topBody = top.getElementBody().getFirst();
                if (!(topBody instanceof ElementPara)) {
                    Element el = paraAt(1).children.size() == 0 ? null : paraAt(1).children.getLast();
                    ElementPara topPara = el instanceof ElementPara ? (ElementPara)el : null;
                    // If the enclosing paragraph's last child is a paragraph with fewer than two
                    // body elements, it is taken out and reused as the field body's first
                    // paragraph.
                    if ((topPara != null)  &&  (topPara.getElementBody().size() < 2)) {
                        paraAt(1).children.removeLast();
                    } else {
                        Checks.trap();
                        if (topPara != null) {
                            Checks.trap();
                            topPara = topPara.duplicate(3, 0);
                        } else {
                            Checks.trap();
                            if (topBody instanceof ElementPara) {
                                Checks.trap();
                                topPara = (ElementPara)topBody.duplicate(3, 0);
                            } else {
                                Checks.trap();
                            }
                        }
                    }

                    // Move the leading non-paragraph elements of the field body into that paragraph.
                    if (topPara != null) {
                        // Leading non-paragraph elements are moved into that paragraph so that the
                        // field body starts with a paragraph.
                        while ((top.getElementBody().size() > 0)  &&  !(top.getElementBody().getFirst() instanceof ElementPara))  {
                            Element cel = top.getElementBody().removeFirst();
                            topPara.getElementBody().append(cel);
                        }

                        top.getElementBody().insert(0, topPara);
                    } else {
                        Checks.trap();
                    }
                }
            }

            // This pop makes the field, its sections and tempTop's properties land in the
            // enclosing paragraph.
            popPara();

            // The order here matters: pre-sections, then the field, then post-sections, which
            // rebuilds the original sequence.
            currentPara().children.addAll(preSections);
            currentPara().children.append(top);
            currentPara().children.addAll(postSections);
            // tempTop is finished before its properties are assigned. After that, the paragraph is
            // marked as not using defaults, and paraProps is synced with the assigned properties.
            finishParagraph(tempTop);
            currentPara().para.assign(tempTop);
            currentPara().usesDefaults = false;
            applyParaDefaults(colorMap);
            currentPara().paraProps.set(currentPara().para.getProps());
        } else {
            // Each paragraph or table element in the result closes the current paragraph. Any
            // other element is appended to the current paragraph's children.
            for (Element e : Arrays.asList(elements)) {
                if ((e instanceof ElementPara)  ||  (e instanceof ElementTable)) {
                    Checks.trap(e instanceof ElementTable);
                    popPara();
                    finishParagraph((ElementPara)e);
                    currentPara().usesDefaults = false;

                    currentPara().paraProps.set(currentPara().para.getProps());
                } else
                    currentPara().children.append(e);
            }
        }

        // if field result char props substitute, add it. (Will be used on next char, if any.)
        if ((paraCharProps != null)  &&  !paraCharProps.equals(currentPara().charProps)) {
            currentPara().charProps = new ElementChar(currentPara().charProps);
            addImportFont(true);
        }
    }
}
