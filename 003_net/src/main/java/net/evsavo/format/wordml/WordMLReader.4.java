package net.evsavo.format.wordml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.AssertException;

/**
 * Reads the Word family of XML files (WordML / OpenXML).
 */
public class WordMLReader extends OfficeXmlUtil {
    private static Map whiteMap;
    private static Map assertMap;
    private static Map borderMap;
    private static Map sectionMap;
    private static Map columnsMap;
    private static Map headerMap;
    private static Map equalsMap;
    private static Map textDirectionMap;
    private static Map shadingMap;
    private static Map bodyMap;
    private static Map bottomMap;
    private static Map alignMap;
    private static Map cellPropsMap;
    private static Map charMap;
    private static Map charPropsMap;
    private static Map colFirstMap;
    private static Map colLastMap;
    private static Map cellMarMap;
    private static Map cellStyleMap;
    protected Document document;
    private TableStyles tableStyles;
    private ElementSection currentSection;
    private boolean sectionDone;
    public ArrayList blockItems;
    private ParaStyle paraStyle;
    private FootnoteProperty footnoteProperty;
    private Map imageIndices;
    private Map embedIndices;
    private boolean leftFlag;
    private int listIndex;
    protected ArrayList drawings;
    private LinkedList paddingStack;
    private OoxmlPackage ooxmlPackage;
    private XmlSaxHandler xmlHandler;
    private static String[] nameTable;

    /**
     * Base for the handlers of the individual tags.
     */
    private abstract static class WordMLControl {
        /**
         * All three callbacks do nothing by default, so a handler overrides only the events its
         * tag needs. end2 runs when the tag closes, after its children.
         */
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) throws TinyException, WordMLException {}

        void characters(WordMLReader tg, String nodeName, String value) throws WordMLException {}

        void end2(WordMLReader tg, String nodeName) throws TinyException, WordMLException {}
    }

    /**
     * Converts a measurement with a unit suffix to twips, truncating toward zero: "12pt" gives
     * 240, "1in" gives 1440, "10mm" gives 566 (566.93 truncated), and "667.5f" gives 20. A bare
     * "0" is handled first because it has no suffix and would otherwise reach the assertion. Any
     * other unsuffixed or unknown value goes to the assertion, and a bad number throws
     * NumberFormatException.
     */
    private static int parseLength(String s) {
        int result = 0;
        // Word expects to see measurements in twips (1/20 of a point), so that is what we are converting to
        if (s.equals("0")) // I see this unmarked
            result = 0;
        else if (s.endsWith("pt"))
            result = (int) (Float.parseFloat(s.substring(0, s.length() - 2)) * 20.0f);
        else if (s.endsWith("f"))
            result = (int) (Float.parseFloat(s.substring(0, s.length() - 1)) / 33.375f);
        else if (s.endsWith("in"))
            result = (int) (Float.parseFloat(s.substring(0, s.length() - 2)) * 1440.0f);
        else if (s.endsWith("mm"))
            result = (int) (Float.parseFloat(s.substring(0, s.length() - 2)) * 56.692917f);
        else
            AssertException._assert(false);
        return result;
    }

    /**
     * A null or empty value counts as on, so a flag tag with no w:val switches the property on.
     * Matching ignores case; every other value, including "off", "0" and "false", gives false.
     */
    private static boolean isOn(String s) {
        if ((s == null) || (s.length() == 0))
            return true;
        s = s.toLowerCase();
        return s.equals("on") || s.equals("1") || s.equals("true");
    }

    /**
     * Relationship targets are relative to "word/". Each image path is added to the document
     * header only once, and later references reuse the stored index. The current block's picture,
     * if there is one, is pointed at the index and rId in both cases.
     */
    private int addImageRel(String id) {
        Relationship rel = ooxmlPackage.findRelationship(id);
        String fn = "word/" + rel.getTarget();
        if (imageIndices.containsKey(fn)) {
            int index = (Integer) imageIndices.get(fn);
            if ((currentBlock() != null) && (currentBlock().pict != null)) {
                currentBlock().pict.setImageIndex(index);
                currentBlock().pict.set_rId(id);
                currentBlock().pict.setLegit(true);
            }
            return index;
        }
        byte[] file = ooxmlPackage.readEntry(fn);
        fn = ImageHandler.ensureCorrectExtension(fn, file);
        int index = document.getHeader().addPicture(fn, HtmlImage.stringToTypeNoError(fn), file);
        imageIndices.put(fn, index);
        if ((currentBlock() != null) && (currentBlock().pict != null)) {
            currentBlock().pict.setImageIndex(index);
            currentBlock().pict.set_rId(id);
            currentBlock().pict.setLegit(true);
        }
        return index;
    }

    /**
     * Targets containing ':' are used as they are; all others are resolved under "word/". The
     * caller must have a current block with an embedded object, because it is updated without a
     * null check.
     */
    private void addEmbedRel(String id) {
        Relationship rel = ooxmlPackage.findRelationship(id);
        String fn = rel.getTarget();
        if (fn.indexOf(':') == -1)
            fn = "word/" + fn;
        // An embed already read reuses its index, so the part is neither read nor added to the
        // header a second time.
        if (embedIndices.containsKey(fn)) {
            int index = (Integer) embedIndices.get(fn);
            currentBlock().embedded.setEmbedIndex(index);
            currentBlock().embedded.set_rIdObject(id);
            return;
        }
        byte[] file = ooxmlPackage.readEntry(fn);
        int index = document.getHeader().addEmbed(fn, file, rel);
        embedIndices.put(fn, index);
        currentBlock().embedded.setEmbedIndex(index);
        currentBlock().embedded.set_rIdObject(id);
    }

    private static class pgBordersControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Only switches to the border tag table; the child border tags do the work.
            tg.applyMap(borderMap);
        }
    }

    private static class pgMarControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // All seven margin attributes are required; a missing one makes Integer.parseInt throw
            // NumberFormatException. Values are stored without unit conversion.
            int n = Integer.parseInt(a.getAttribute("w:top"));
            tg.currentSection.getMarginTop().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:right"));
            tg.currentSection.getMarginRight().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:bottom"));
            tg.currentSection.getMarginBottom().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:left"));
            tg.currentSection.getMarginLeft().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:header"));
            tg.currentSection.getMarginHeader().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:footer"));
            tg.currentSection.getMarginFooter().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:gutter"));
            tg.currentSection.getGutterWidth().setValue(n);
        }
    }

    private static class formProtControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // A formProt tag without w:val turns form protection on.
            tg.currentSection.getFormProt().setValue(isOn(a.getAttribute("w:val")));
        }
    }

    private static class sect_textDirectionControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The same direction parser is used for table cells, but here the target is the
            // section.
            applyTextDirection(tg.currentSection.getTextDirection(), a.getAttribute("w:val"));
        }
    }

    private static class lnNumTypeControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) throws WordMLException {
            try {
                // Everything between this start and the matching end2 is captured as raw XML, so
                // beginFragment and endFragment must stay paired. An IOException is wrapped with
                // code 2, the path and listIndex.
                tg.xmlHandler.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.listIndex);
            }
        }

        @Override
        void end2(WordMLReader tg, String nodeName) throws TinyException, WordMLException {
            try {
                // The captured fragment is stored as the section's line-numbering value without
                // being parsed.
                String val = tg.xmlHandler.endFragment();
                tg.currentSection.getLnNumType().setValue(val);
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.listIndex);
            }
        }
    }

    private static class sect_bidiControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.currentSection.getBidi().setValue(isOn(a.getAttribute("w:val")));
        }
    }

    private static class paperSrcControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String val = a.getAttribute("w:first");
            if (val != null)
                tg.currentSection.getPrintBinFirstPage().setValue(Integer.parseInt(val));
            val = a.getAttribute("w:other");
            if (val != null)
                tg.currentSection.getPrintBinFirstPage().setValue(Integer.parseInt(val));
        }
    }

    private static class titlePgControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String a2 = a.getAttribute("w:val");
            if (a2 == null)
                // w:val is optional; if it is missing, it is on
                tg.currentSection.getTitlePage().setValue(true);
            else
                tg.currentSection.getTitlePage().setValue(isOn(a2));
        }
    }

    private static class pgNumTypeControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Restart is set explicitly in both cases, so a pgNumType without w:start turns off
            // page restarting for the section.
            String val = a.getAttribute("w:start");
            if (val != null) {
                tg.currentSection.getPageRestart().setValue(true);
                tg.currentSection.getPageStartNum().setValue(Integer.parseInt(val));
            } else
                tg.currentSection.getPageRestart().setValue(false);
        }
    }

    private static class pgSzControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // w:w and w:h are required. w:orient only changes landscape when it is present and
            // non-empty, and any value other than "landscape" clears it.
            int n = Integer.parseInt(a.getAttribute("w:w"));
            tg.currentSection.getPaperWidth().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:h"));
            tg.currentSection.getPaperHeight().setValue(n);
            String val = a.getAttribute("w:orient");
            if ((val != null) && (val.length() > 0))
                tg.currentSection.getLandscape().setValue(val.equals("landscape"));
        }
    }

    private static class typeControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Both the hyphenated and camel-case spellings are accepted. Break codes: continuous
            // 0, next page 1, even page 2, odd page 3, next column 4. w:val is required.
            String a2 = a.getAttribute("w:val");
            if (a2.equals("next-page") || a2.equals("nextPage"))
                tg.currentSection.setPageBreak(1);
            else if (a2.equals("next-column") || a2.equals("nextColumn"))
                tg.currentSection.setPageBreak(4);
            else if (a2.equals("continuous"))
                tg.currentSection.setPageBreak(0);
            else if (a2.equals("evenPage") || a2.equals("even-page"))
                tg.currentSection.setPageBreak(2);
            else if (a2.equals("oddPage") || a2.equals("odd-page"))
                tg.currentSection.setPageBreak(3);
            else
                AssertException._assert(false);
        }
    }

    private static class ftrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The body's open runs and block are flushed, and blockItems is cleared, before header
            // state is set up. Otherwise body content would be collected into the footer.
            tg.resetHeaderState();
            tg.closePendingRuns();
            tg.flushBlock();
            tg.blockItems.clear();
            String a2 = a.getAttribute("w:type");
            // Footer types: "first" is always 5. Without facing pages every other type collapses
            // to 4. With facing pages, "even" is 7, "odd" is 6, and anything else is 4.
            if (a2.equals("first"))
                tg.currentStatus().headerType = 5;
            else if (!tg.getDocument().getHeader().isFacingPages())
                tg.currentStatus().headerType = 4;
            else if (a2.equals("even"))
                tg.currentStatus().headerType = 7;
            else if (a2.equals("odd"))
                tg.currentStatus().headerType = 6;
            else
                tg.currentStatus().headerType = 4;
            tg.currentStatus().headerPage = new PageHeader();
            tg.currentStatus().headerBody = tg.currentStatus().headerPage.getBody();
            tg.currentStatus().headerPhase = 1;
            tg.applyMap(headerMap);
        }

        @Override
        void end2(WordMLReader tg, String nodeName) {
            // The collected footer is stored on the section before the header body is closed and
            // the saved block is restored.
            tg.currentSection.setHeader(tg.currentStatus().headerType, tg.currentStatus().headerPage);
            tg.endHeaderBody();
            tg.restoreBlock();
            tg.finishHeader();
        }
    }


    private static class hdrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Same order as the footer handler: the body's pending runs and block are flushed
            // before header collection starts.
            tg.resetHeaderState();
            tg.closePendingRuns();
            tg.flushBlock();
            tg.blockItems.clear();
            String a2 = a.getAttribute("w:type");
            // Header types mirror the footer ones shifted down by 4: "first" 1, non-facing 0, even
            // 3, odd 2, otherwise 0.
            if (a2.equals("first"))
                tg.currentStatus().headerType = 1;
            else if (!tg.getDocument().getHeader().isFacingPages())
                tg.currentStatus().headerType = 0;
            else if (a2.equals("even"))
                tg.currentStatus().headerType = 3;
            else if (a2.equals("odd"))
                tg.currentStatus().headerType = 2;
            else
                tg.currentStatus().headerType = 0;
            tg.currentStatus().headerPage = new PageHeader();
            tg.currentStatus().headerBody = tg.currentStatus().headerPage.getBody();
            tg.currentStatus().headerPhase = 1;
            tg.applyMap(headerMap);
        }

        @Override
        void end2(WordMLReader tg, String nodeName) {
            tg.currentSection.setHeader(tg.currentStatus().headerType, tg.currentStatus().headerPage);
            tg.endHeaderBody();
            tg.restoreBlock();
            tg.finishHeader();
        }
    }


    private static class footerReferenceControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The default is 4, or 6 when facing pages are on; "first", "even" and "odd" override
            // it. With facing pages, a type other than "default" is only traced and keeps 6.
            int type = 4;
            if (tg.getDocument().getHeader().isFacingPages())
                type = 6;
            String a2 = a.getAttribute("w:type");
            if (a2.equals("first"))
                type = 5;
            else if (a2.equals("even"))
                type = 7;
            else if (a2.equals("odd"))
                type = 6;
            else if (!tg.getDocument().getHeader().isFacingPages())
                type = 4;
            else
                DebugTrace.traceIf(!a2.equals("default"));
            // The referenced package part must be a PageHeader. With no r:id the section's footer
            // is left unchanged.
            String rId = a.getAttribute("r:id");
            if (rId != null)
                tg.currentSection.setHeader(type, (PageHeader) tg.ooxmlPackage.getPart((Object) rId));
        }
    }


    private static class headerReferenceControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The default is 0, or 2 with facing pages; "first" is 1, "even" 3, "odd" 2. An
            // unexpected type is traced and keeps the default.
            int type = 0;
            if (tg.getDocument().getHeader().isFacingPages())
                type = 2;
            String a2 = a.getAttribute("w:type");
            if (a2.equals("first"))
                type = 1;
            else if (a2.equals("even"))
                type = 3;
            else if (a2.equals("odd"))
                type = 2;
            else if (!tg.getDocument().getHeader().isFacingPages())
                type = 0;
            else
                DebugTrace.traceIf(!a2.equals("default"));
            String rId = a.getAttribute("r:id");
            if (rId != null)
                tg.currentSection.setHeader(type, (PageHeader) tg.ooxmlPackage.getPart((Object) rId));
        }
    }


    /**
     * Control that handles an individual column def from a section definition.
     */
    private static class colControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // w:space is optional and defaults to 0; w:w is required.
            String a2 = a.getAttribute("w:space");
            int size = a2 == null ? 0 : Integer.parseInt(a2);
            int width = Integer.parseInt(a.getAttribute("w:w"));
            tg.currentSection.getColumns().addColumn(width, size);
        }
    }

    /**
     * Control that handles a "cols" tag inside a section definition.
     */
    private static class colsControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Only attributes that are present overwrite the section's column settings. The column
            // map is applied afterwards so the col children get handled.
            String a2 = a.getAttribute("w:equalWidth");
            if (a2 != null)
                tg.currentSection.getColumns().getEqualWidths().setValue(isOn(a2));
            a2 = a.getAttribute("w:num");
            if (a2 != null)
                tg.currentSection.getColumns().getNum().setValue(Integer.parseInt(a2));
            a2 = a.getAttribute("w:sep");
            if (a2 != null)
                tg.currentSection.getColumns().getSep().setValue(isOn(a2));
            a2 = a.getAttribute("w:space");
            if (a2 != null)
                tg.currentSection.getColumns().getSpace().setValue(Integer.parseInt(a2));
            tg.applyMap(columnsMap);
        }
    }

    /**
     * Control that handles a "sectPr" tag, which contains section definitions.
     */
    private static class sectPrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Pending section properties are applied before the child tags are handled, so values
            // in the children overwrite them.
            tg.currentStatus().sectionProps.apply(tg.currentSection);
            tg.applyMap(sectionMap);
        }

        @Override
        void end2(WordMLReader tg, String nodeName) {
            // Columns are recalculated only when w:num asks for more columns than the col children
            // defined.
            if (!tg.currentSection.getColumns().isColumns()) {
                // fewer columns defined than requested: recalculate them from the section's text width
                if (tg.currentSection.getColumns().getNum().getValue() > tg.currentSection.getColumns().getNumColumns()) {
                    // Example: a 12240-wide page with 1440 left and right margins leaves 9360 to
                    // divide among the columns.
                    int width = tg.currentSection.getPaperWidth().getValue() - tg.currentSection.getMarginLeft().getValue() - tg.currentSection.getMarginRight().getValue();
                    tg.currentSection.getColumns().calculateColumns(width);
                }
            }
            // sectionDone is set before sectionProps.finish, after the column widths are final.
            tg.sectionDone = true;
            tg.currentStatus().sectionProps.finish();
        }
    }

    /**
     * Control that handles a "textDirection" tag inside a table cell.
     */
    private static class textDirectionControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            applyTextDirection(tg.currentStatus().cellProps.getTextDirection(), a.getAttribute("w:val"));
        }
    }

    /**
     * Control that handles the "textFlow" variant of the "textDirection" tag inside a table cell.
     */
    private static class textFlow extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String val = a.getAttribute("w:val");
            // Codes: lr-tb 0, bt-lr 1, lr-tb-v 2, tb-rl 4, tb-rl-v 5. Any other value, or a
            // missing one, fails.
            if (val.equals("bt-lr"))
                tg.currentStatus().cellProps.getTextDirection().setDirection(1);
            else if (val.equals("lr-tb"))
                tg.currentStatus().cellProps.getTextDirection().setDirection(0);
            else if (val.equals("lr-tb-v"))
                tg.currentStatus().cellProps.getTextDirection().setDirection(2);
            else if (val.equals("tb-rl"))
                tg.currentStatus().cellProps.getTextDirection().setDirection(4);
            else if (val.equals("tb-rl-v"))
                tg.currentStatus().cellProps.getTextDirection().setDirection(5);
            else
                AssertException._assert(false);
        }
    }

    /**
     * Control that handles a "vAlign" tag inside a table cell.
     */
    private static class vAlignControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.currentStatus().cellProps.getVerticalAlignment().setValue(parseVerticalAlign(a.getAttribute("w:val")));
        }
    }

    /**
     * Control that handles a "shd" tag inside a table cell. This defines the shading/background
     * of the current cell properties.
     */
    private static class tc_shdControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.applyShading(a, tg.currentStatus().cellProps.getBackground());
        }
    }


    /**
     * Control that handles a "tcBorders" tag inside a table cell.
     */
    private static class tcBordersControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.applyMap(borderMap);
        }
    }

    /**
     * Control that handles a "vMerge" tag inside a table cell. This is used to map which cells
     * are vertically merged.
     */
    private static class vmergeControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // A missing w:val is not "restart", so it continues the merge above.
            String s = a.getAttribute("w:val");
            boolean first = (s != null) && s.equals("restart");

            // "restart" starts a vertical merge, anything else continues it
            tg.currentStatus().cellMerge.setNumVertMerged(first ? 1 : -1);
        }
    }

    /**
     * Control that handles a "gridSpan" tag inside a table cell. This is used to map which cells
     * are horizontally merged.
     */
    private static class gridSpanControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // w:val is required and is stored as the number of grid columns the cell spans.
            tg.currentStatus().cellMerge.setNumHorzMerge(Integer.parseInt(a.getAttribute("w:val")));
        }
    }

    /**
     * Control that handles a "bottom" tag inside a table cell margin tag.
     */
    private static class tc_bottomControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // A missing w:w gives a zero bottom padding. The other three margin handlers follow
            // the same rule.
            String a2 = a.getAttribute("w:w");
            int n = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentStatus().cellProps.getPadding().getBottom().setValue(n);
        }
    }

    /**
     * Control that handles a "right" tag inside a table cell margin tag.
     */
    private static class tc_rightControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String a2 = a.getAttribute("w:w");
            int n = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentStatus().cellProps.getPadding().getRight().setValue(n);
        }
    }

    /**
     * Control that handles a "top" tag inside a table cell margin tag.
     */
    private static class tc_topControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String a2 = a.getAttribute("w:w");
            int n = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentStatus().cellProps.getPadding().getTop().setValue(n);
        }
    }

    /**
     * Control that handles a "left" tag inside a table cell margin tag.
     */
    private static class tc_leftControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String a2 = a.getAttribute("w:w");
            int n = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentStatus().cellProps.getPadding().getLeft().setValue(n);
        }
    }

    /**
     * Control that handles a "tcFitText" tag inside a table cell.
     */
    private static class tcFitTextControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.currentStatus().cellProps.getFitText().setValue(isOn(a.getAttribute("w:val")));
        }
    }

    /**
     * Control that handles a "noWrap" tag inside a table cell. The tag is ignored.
     */
    private static class noWrapControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
        }
    }

    /**
     * Control that handles a "tcMar" tag inside a table cell tag.
     */
    private static class tcMarControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.applyMap(cellMarMap);
        }
    }

    /**
     * Control that handles a "tcW" tag inside a table cell, setting the cell width.
     */
    private static class tcWControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The width type is set before the value. A missing w:w stores 0 with that type.
            tg.currentStatus().cellProps.getWidth().setDocxType(a.getAttribute("w:type"));
            String a2 = a.getAttribute("w:w");
            int w = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentStatus().cellProps.getWidth().getWidth().setValue(w);
        }
    }

    /**
     * Control that handles a "shd" tag inside a table cell style. This defines the
     * default shading of the cells of the style.
     */
    private static class tbstyle_shdControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The shading goes to the current paragraph style's cell properties, not to the cell
            // being read.
            tg.applyShading(a, tg.paraStyle.getCellProps().getBackground());
        }
    }

    /**
     * Control that handles a "tcPr" tag inside a table cell style, creating the style's
     * table styles on first use.
     */
    private static class tbstyle_tcprControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // TableStyles is created only while tableStyles is null, and only then attached to the
            // current paraStyle. After that the existing instance is kept and is not attached to a
            // later paraStyle.
            tg.applyMap(cellStyleMap);
            if (tg.tableStyles == null) {
                tg.tableStyles = new TableStyles();
                tg.paraStyle.setTblStyles(tg.tableStyles);
            }
        }
    }
}
