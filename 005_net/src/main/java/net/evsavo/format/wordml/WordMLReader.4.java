package net.evsavo.format.wordml;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import net.evsavo.document.Document;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Checks;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpcPackageReader;
import net.evsavo.format.Relationship;
import net.evsavo.format.OfficeMLReader;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.AssertException;

public class WordMLReader extends OfficeMLReader {
    private static Map whiteMap;
    private static Map assertMap;
    private static Map borderMap;
    private static Map clearMap;
    private static Map sectionMap;
    private static Map decodeMap;
    private static Map duplicateMap;
    private static Map equalsMap;
    private static Map asciiMap;
    private static Map behindDocMap;
    private static Map bidiMap;
    private static Map bodyMap;
    private static Map bottomMap;
    private static Map causeMap;
    private static Map cellPropsMap;
    private static Map charMap;
    private static Map charPropsMap;
    private static Map colFirstMap;
    private static Map colLastMap;
    private static Map csMap;
    protected Document document;
    private TableStyle tableStyle;
    private ElementSection section;
    private boolean sectionRead;
    public ArrayList elements;
    private ParaStyle paraStyle;
    private FootnoteProperty footnoteProperty;
    private Map imageIndexes;
    private Map embedIndexes;
    private boolean stateFlag;
    private int lineNumber;
    protected ArrayList contentStack;
    private boolean modeFlag;
    private OpcPackageReader packageReader;
    private XmlSaxHandler saxHandler;
    private static String[] stringTable;

    /**
     * Per-element handler. Every callback does nothing by default, so a subclass overrides only
     * the events its element needs.
     */
    private abstract static class WordMLControl {
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) throws TinyException, WordMLException {            // nothing to do here
        }

        void applyText(WordMLReader tg, String text, String impName) throws WordMLException {            // nothing to do here
        }

        void handleEnd(WordMLReader tg, String impName) throws TinyException, WordMLException {            // nothing to do here
        }
    }

    /**
     * Resolves the relationship target under "word/". A picture whose path is already in
     * imageIndexes reuses its index. Otherwise its bytes are read, the extension is matched to the
     * content, and the picture is added to the document header.
     */
    private void loadImage(String theID) {
        String path = packageReader.getRelationship((Object) theID).getTarget();
        path = "word/" + path;
        if (imageIndexes.containsKey(path)) {
            int index = (Integer) imageIndexes.get(path);
            this.currentBlock().image.setImageIndex(index);
            this.currentBlock().image.set_rId(theID);
            this.currentBlock().image.setLegit(true);
        } else {
            byte[] bits = packageReader.getPartContents(path);
            String newPath = ImageHandler.ensureCorrectExtension(path, bits);
            int type = HtmlImage.stringToTypeNoError(newPath);
            int index = document.getHeader().addPicture(newPath, type, bits);
            // The index is stored under the extension-corrected path, which may differ from the
            // path looked up above.
            imageIndexes.put(newPath, index);
            this.currentBlock().image.setImageIndex(index);
            this.currentBlock().image.set_rId(theID);
            this.currentBlock().image.setLegit(true);
        }
    }

    /**
     * A target containing ':' is kept as it is. Any other target is resolved under "word/". Each
     * path is added to the header once, and later references reuse its index.
     */
    private void loadEmbed(String theId) {
        Relationship rel = packageReader.getRelationship((Object) theId);
        String path = rel.getTarget();
        if (path.indexOf(':') == -1) {
            path = "word/" + path;
        }
        if (embedIndexes.containsKey(path)) {
            int index = (Integer) embedIndexes.get(path);
            this.currentBlock().embed.setEmbedIndex(index);
            this.currentBlock().embed.set_rIdObject(theId);
        } else {
            byte[] bits = packageReader.getPartContents(path);
            int index = document.getHeader().addEmbed(path, bits, rel);
            embedIndexes.put(path, index);
            this.currentBlock().embed.setEmbedIndex(index);
            this.currentBlock().embed.set_rIdObject(theId);
        }
    }

    /**
     * Converts a length with a unit suffix into twips, and the cast truncates toward zero. "12pt"
     * gives 240, "0.5in" gives 720 and "10mm" gives 566. A bare "0" is the only unitless value
     * accepted. Any other suffix, or a bare number, reaches the assertion below. A malformed
     * number before the suffix makes Float.parseFloat throw NumberFormatException.
     */
    private static int parseTwips(String col) {
        if (col.equals("0"))
            return 0;
        if (col.endsWith("pt")) {
            float f = Float.parseFloat(col.substring(0, col.length() - 2));
            return (int) (f * 20f);
        }
        if (col.endsWith("f")) {
            float f = Float.parseFloat(col.substring(0, col.length() - 1));
            // Divides rather than multiplies, so "66.75f" gives 2.
            return (int) (f / 33.375f);
        }
        if (col.endsWith("in")) {
            float f = Float.parseFloat(col.substring(0, col.length() - 2));
            return (int) (f * 1440f);
        }
        if (col.endsWith("mm")) {
            float f = Float.parseFloat(col.substring(0, col.length() - 2));
            return (int) (f * 56.692917f);
        }
        AssertException._assert(false);
        return 0; // compiler needs us to return something
    }

    /**
     * A missing or empty value counts as on, so an element written with no w:val switches its
     * property on. Matching ignores case. Only "on", "1" and "true" are on; every other value is
     * off.
     */
    private static boolean parseOnOff(String val) {
        if ((val == null) || (val.length() == 0))
            return true;
        val = val.toLowerCase();
        return val.equals("on") || val.equals("1") || val.equals("true");
    }
    
    private static class formProtControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // form protection
            tg.section.getFormProt().setValue( parseOnOff(atts.getValue("w:val")));
        }
    }
    
    private static class sect_textDirectionControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // text direction
            setTextDirection(tg.section.getTextDirection(), atts.getValue("w:val"));
        }
    }
    
    private static class lnNumTypeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) throws WordMLException {  // line numbering
            // The element's content is captured as a fragment from here until handleEnd, which
            // stores it as the line-numbering value. An IOException is rethrown with the current
            // path and line number.
            try {
            	tg.saxHandler.startFragment();
            } catch (IOException e) {
                throw (new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber));
            }
        }

        @Override
        void handleEnd(WordMLReader tg, String impName) throws TinyException, WordMLException {
            try {
                // Must pair with the startFragment call made for the same element.
                String type = tg.saxHandler.endFragment();
                tg.section.getLnNumType().setValue(type);
            } catch (IOException e) {
                throw (new WordMLException(e, 2, tg.getCurrentPath(), tg.lineNumber));
            }
        }
    }
    
    private static class sect_bidiControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // is bidirectional
            tg.section.getBidi().setValue( parseOnOff(atts.getValue("w:val")));
        }
    }
    
    private static class paperSrcControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // paper source
            String sVal = atts.getValue("w:first");
            if (sVal != null) {
                tg.section.getPrintBinFirstPage().setValue(Integer.parseInt(sVal));
            }

            sVal = atts.getValue("w:other");
            if (sVal != null) {
                tg.section.getPrintBinFirstPage().setValue(Integer.parseInt(sVal));
            }
        }
    }

    private static class titlePgControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // title page
            String sVal = atts.getValue("w:val");
            // Like parseOnOff, a missing w:val turns the title page on.
            if (sVal == null)
                tg.section.getTitlePage().setValue(true);
            else
                tg.section.getTitlePage().setValue(parseOnOff(sVal));
        }
    }

    private static class pgNumTypeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // page number type
            String sVal = atts.getValue("w:start");
            // A start number turns on page-number restart. Without one, restart is explicitly
            // turned off, overriding any earlier value.
            if (sVal != null) {
                tg.section.getPageRestart().setValue(true);
                tg.section.getPageStartNum().setValue(Integer.parseInt(sVal));
            } else
                tg.section.getPageRestart().setValue(false);
        }
    }

    private static class pgBordersControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // page borders
            tg.applyMap(borderMap);
        }
    }

    private static class pgMarControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // page margins
            // All seven margin attributes are required. Integer.parseInt throws
            // NumberFormatException on a missing or non-numeric value.
            String sVal = atts.getValue("w:top");
            int top = Integer.parseInt(sVal);
            tg.section.getMarginTop().setValue(top);

            sVal = atts.getValue("w:right");
            int right = Integer.parseInt(sVal);
            tg.section.getMarginRight().setValue(right);

            sVal = atts.getValue("w:bottom");
            int bottom = Integer.parseInt(sVal);
            tg.section.getMarginBottom().setValue(bottom);

            sVal = atts.getValue("w:left");
            int left = Integer.parseInt(sVal);
            tg.section.getMarginLeft().setValue(left);

            sVal = atts.getValue("w:header");
            int header = Integer.parseInt(sVal);
            tg.section.getMarginHeader().setValue(header);

            sVal = atts.getValue("w:footer");
            int footer = Integer.parseInt(sVal);
            tg.section.getMarginFooter().setValue(footer);

            sVal = atts.getValue("w:gutter");
            int gutter = Integer.parseInt(sVal);
            tg.section.getGutterWidth().setValue(gutter);
        }
    }

    private static class pgSzControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // page size
            // w:w and w:h are required. w:orient changes the landscape flag only when present and
            // non-empty, and any value other than "landscape" clears it.
            String sVal = atts.getValue("w:w");
            int width = Integer.parseInt(sVal);
            tg.section.getPaperWidth().setValue(width);

            sVal = atts.getValue("w:h");
            int height = Integer.parseInt(sVal);
            tg.section.getPaperHeight().setValue(height);

            sVal = atts.getValue("w:orient");
            if ((sVal != null) && (sVal.length() > 0)) {
                tg.section.getLandscape().setValue(sVal.equals("landscape"));
            }
        }
    }

    private static class typeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // type
            String val = atts.getValue("w:val");
            // Both the hyphenated and camel-case spellings are accepted. The break codes are 0 for
            // continuous, 1 for next page, 2 for even page, 3 for odd page and 4 for next column.
            // Any other value, or none, fails.
            if (val.equals("next-page") || val.equals("nextPage"))
                tg.section.setPageBreak(1);
            else if (val.equals("next-column") || val.equals("nextColumn"))
                tg.section.setPageBreak(4);
            else if (val.equals("continuous"))
                tg.section.setPageBreak(0);
            else if (val.equals("evenPage") || val.equals("even-page"))
                tg.section.setPageBreak(2);
            else if (val.equals("oddPage") || val.equals("odd-page"))
                tg.section.setPageBreak(3);
            else
                AssertException._assert(false);
        }
    }

    private static class ftrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // footer
            // Pending content is flushed and the header state is closed before the element list is
            // cleared. This keeps what was collected before the footer from being dropped. w:type
            // is required, because equals on a missing value throws NullPointerException.
            tg.flushContent();
            tg.closeHeaderParts();
            tg.endHeaderStatus();
            tg.elements.clear();
            String type = atts.getValue("w:type");
            // "first" maps to 5 whatever the facing-pages setting. Without facing pages every
            // other type maps to 4. With facing pages, "even" maps to 7, "odd" to 6 and anything
            // else to 4.
            if (type.equals("first"))
                tg.currentStackVars().headerType = 5;
            else if (!tg.getDocument().getHeader().isFacingPages())
                tg.currentStackVars().headerType = 4;
            else if (type.equals("even")) {
                tg.currentStackVars().headerType = 7;
            } else if (type.equals("odd")) {
                tg.currentStackVars().headerType = 6;
            } else
                tg.currentStackVars().headerType = 4;

            tg.currentStackVars().pageHeader = new PageHeader();
            tg.currentStackVars().body = tg.currentStackVars().pageHeader.getBody();
            tg.currentStackVars().textType = 1;
            tg.applyMap(duplicateMap);
        }

        @Override
        void handleEnd(WordMLReader tg, String impName) {
            // Stores the footer built since the start tag under the chosen kind, then unwinds the
            // header state pushed for it. The restore must come before the pop.
            tg.section.setHeader(tg.currentStackVars().headerType, tg.currentStackVars().pageHeader);
            tg.clearFooterState();
            tg.restoreHeaderState();
            tg.popHeaderState();
        }
    }

    private static class hdrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // header
            // Same sequence as the footer, so nothing collected before the header is dropped when
            // the element list is cleared. w:type is required.
            tg.flushContent();
            tg.closeHeaderParts();
            tg.endHeaderStatus();
            tg.elements.clear();
            String type = atts.getValue("w:type");
            // "first" maps to 1 whatever the facing-pages setting. Without facing pages every
            // other type maps to 0. With facing pages, "even" maps to 3, "odd" to 2 and anything
            // else to 0.
            if (type.equals("first"))
                tg.currentStackVars().headerType = 1;
            else if (!tg.getDocument().getHeader().isFacingPages())
                tg.currentStackVars().headerType = 0;
            else if (type.equals("even")) {
                tg.currentStackVars().headerType = 3;
            } else if (type.equals("odd")) {
                tg.currentStackVars().headerType = 2;
            } else
                tg.currentStackVars().headerType = 0;

            tg.currentStackVars().pageHeader = new PageHeader();
            tg.currentStackVars().body = tg.currentStackVars().pageHeader.getBody();
            tg.currentStackVars().textType = 1;
            tg.applyMap(duplicateMap);
        }

        @Override
        void handleEnd(WordMLReader tg, String impName) {
            // Stores the header built since the start tag under the chosen kind, then unwinds the
            // pushed header state in the same order as for footers.
            tg.section.setHeader(tg.currentStackVars().headerType, tg.currentStackVars().pageHeader);
            tg.clearFooterState();
            tg.restoreHeaderState();
            tg.popHeaderState();
        }
    }

    private static class footerReferenceControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // footer reference
            // The starting kind is 6 with facing pages and 4 without. With facing pages, an
            // unlisted type keeps 6, but "default" trips the check. w:type is required.
            int kind = tg.getDocument().getHeader().isFacingPages() ? 6 : 4;
            String type = atts.getValue("w:type");
            if (type.equals("first")) {
                kind = 5;
            } else if (type.equals("even")) {
                kind = 7;
            } else if (type.equals("odd")) {
                kind = 6;
            } else if (!tg.getDocument().getHeader().isFacingPages())
                kind = 4;
            else
                Checks.check(!type.equals("default"));

            String theId = atts.getValue("r:id");
            // A reference with no r:id leaves the section's footers unchanged.
            if (theId == null)
                return;

            // The part for this id is expected to be read already as a PageHeader. Any other part
            // type fails the cast.
            PageHeader pgHdr = (PageHeader) tg.packageReader.getPart((Object) theId);
            tg.section.setHeader(kind, pgHdr);
        }
    }

    private static class headerReferenceControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // header reference
            // The starting kind is 2 with facing pages and 0 without. With facing pages, an
            // unlisted type keeps 2, but "default" trips the check. w:type is required.
            int kind = tg.getDocument().getHeader().isFacingPages() ? 2 : 0;
            String type = atts.getValue("w:type");
            if (type.equals("first"))
                kind = 1;
            else if (type.equals("even")) {
                kind = 3;
            } else if (type.equals("odd")) {
                kind = 2;
            } else if (!tg.getDocument().getHeader().isFacingPages())
                kind = 0;
            else
                Checks.check(!type.equals("default"));

            String theId = atts.getValue("r:id");
            // A reference with no r:id leaves the section's headers unchanged.
            if (theId == null)
                return;

            PageHeader pgHdr = (PageHeader) tg.packageReader.getPart((Object) theId);
            tg.section.setHeader(kind, pgHdr);
        }
    }

    private static class colControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // col
            String sVal = atts.getValue("w:space");
            // A missing spacing means 0, but w:w is required.
            int space = (sVal == null) ? 0 : Integer.parseInt(sVal);

            sVal = atts.getValue("w:w");
            int width = Integer.parseInt(sVal);
            tg.section.getColumns().addColumn(width, space);
        }
    }

    private static class colsControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // cols
            // Each attribute is optional. Only those present change the section's column settings.
            String sVal = atts.getValue("w:equalWidth");
            if (sVal != null) {
                tg.section.getColumns().getEqualWidths().setValue( parseOnOff(sVal));
            }

            sVal = atts.getValue("w:num");
            if (sVal != null) {
                tg.section.getColumns().getNum().setValue(Integer.parseInt(sVal));
            }

            sVal = atts.getValue("w:sep");
            if (sVal != null) {
                tg.section.getColumns().getSep().setValue( parseOnOff(sVal));
            }

            sVal = atts.getValue("w:space");
            if (sVal != null) {
                tg.section.getColumns().getSpace().setValue(Integer.parseInt(sVal));
            }

            tg.applyMap(decodeMap);
        }
    }

    private static class sectPrControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLReader tg, String impName, 
								OfficeMLReader.OfficeMLAttributes atts) {            // section properties
        	// The section stays on the style stack for the whole element, so nested handlers that
        	// peek at the stack see it rather than a table style. handleEnd pops it, so start and
        	// end must stay paired.
        	tg.currentStackVars().styleStack.push(tg.section);
        	tg.applyMap(sectionMap);
        }

        @Override
        void handleEnd(WordMLReader tg, String impName) {
            // Runs only when no column widths were set and w:num asks for more columns than were
            // read. The widths are then calculated across the text width, which is the paper width
            // minus the left and right margins. For example, 12240 - 1440 - 1440 = 9360.
            if ((!tg.section.getColumns().isColumns()) && (tg.section.getColumns().getNum().getValue() > tg.section.getColumns().getNumColumns())) {
                tg.section.getColumns().calculateColumns(tg.section.getPaperWidth().getValue() - tg.section.getMarginLeft().getValue() - tg.section.getMarginRight().getValue());
            }
            tg.sectionRead = true;
            tg.currentStackVars().styleStack.pop();
        }
    }

    private static class textDirectionControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // text direction
            setTextDirection(tg.currentStackVars().cellProps.getTextDirection(), atts.getValue("w:val"));
        }
    }

    private static class textFlow extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // text flow
            String val = atts.getValue("w:val");
            // Accepts only the five listed flows. Any other value fails the assertion, and a
            // missing w:val throws NullPointerException.
            if (val.equals("bt-lr"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(1);
            else if (val.equals("lr-tb"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(0);
            else if (val.equals("lr-tb-v"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(2);
            else if (val.equals("tb-rl"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(4);
            else if (val.equals("tb-rl-v"))
                tg.currentStackVars().cellProps.getTextDirection().setDirection(5);
            else
                AssertException._assert(false);
        }
    }

    private static class vAlignControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // vertical align
            // Inside a table style, this writes to the style's cell properties. Otherwise it
            // writes to the current cell's properties.
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getVerticalAlignment().setValue(parseVerticalAlign(atts.getValue("w:val")));
            else
                tg.currentStackVars().cellProps.getVerticalAlignment().setValue(parseVerticalAlign(atts.getValue("w:val")));
        }
    }

    private static class tc_shdControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // w:shd
            // Inside a table style, the shading goes to the table style's background. Otherwise it
            // goes to the current cell's background.
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.readStyleShading(atts, tg.tableStyle.getBackground());
            else
                tg.readShading(atts, tg.currentStackVars().cellProps.getBackground(), false);
        }
    }

    private static class tcBordersControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // borders
            tg.applyMap(borderMap);
        }
    }

    private static class vmergeControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // vmerge
            String val = atts.getValue("w:val");
            // "restart" (1) begins a vertically merged run. Any other value, or none, continues
            // one (-1).
            boolean restart = ((val != null) && val.equals("restart"));
            tg.currentStackVars().cell.setNumVertMerged(restart ? 1 : -1);
        }
    }

    private static class gridSpanControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // grid span
            String val = atts.getValue("w:val");
            // w:val is required and gives the number of grid columns spanned.
            tg.currentStackVars().cell.setNumHorzMerge(Integer.parseInt(val));
        }
    }

    private static class tc_bottomControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // bottom
            String w = atts.getValue("w:w");
            // A missing width means zero padding. The same rule applies to the right, top and left
            // margins below.
            int width = (w == null) ? 0 : Integer.parseInt(w);
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getPadding().getBottom().setValue(width);
            else
                tg.currentStackVars().cellProps.getPadding().getBottom().setValue(width);
        }
    }

    private static class tc_rightControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // right
            String w = atts.getValue("w:w");
            int width = (w == null) ? 0 : Integer.parseInt(w);
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getPadding().getRight().setValue(width);
            else
                tg.currentStackVars().cellProps.getPadding().getRight().setValue(width);
        }
    }

    private static class tc_topControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // top
            String w = atts.getValue("w:w");
            int width = (w == null) ? 0 : Integer.parseInt(w);
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getPadding().getTop().setValue(width);
            else
                tg.currentStackVars().cellProps.getPadding().getTop().setValue(width);
        }
    }

    private static class tc_leftControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // left
            String w = atts.getValue("w:w");
            int width = (w == null) ? 0 : Integer.parseInt(w);
            if (tg.currentStackVars().styleStack.peek() instanceof TableStyle)
                tg.paraStyle.getCellProps().getPadding().getLeft().setValue(width);
            else
                tg.currentStackVars().cellProps.getPadding().getLeft().setValue(width);
        }
    }

    private static class tcFitTextControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // fit text
            tg.currentStackVars().cellProps.getFitText().setValue(parseOnOff(atts.getValue("w:val")));
        }
    }

    private static class noWrapControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {
        }
    }

    private static class tcMarControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLReader tg, String impName, OfficeMLReader.OfficeMLAttributes atts) {            // tc mar
            tg.applyMap(csMap);
        }
    }
}
