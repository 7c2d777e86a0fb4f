package net.evsavo.format.pptx;

import java.awt.Point;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.AttributeList;
import net.evsavo.document.AttributeReader;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.ElementCell;
import net.evsavo.document.ElementCellProps;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementRowProps;
import net.evsavo.document.ElementShape;
import net.evsavo.document.ElementSlideMaster;
import net.evsavo.document.ElementTable;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.ElementTagIndex;
import net.evsavo.document.HeaderInfo;
import net.evsavo.document.ListDefinition;
import net.evsavo.document.Property;
import net.evsavo.document.SlideLookup;
import net.evsavo.document.pptElementPic;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.TinyReadAttributes;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;
import net.evsavo.util.ImageInfo;

/**
 * Reader for pptx presentations. The nested control classes react to start tags, end tags and text:
 * pictures, shape positions and cropping, and document properties.
 */
public class PptxReader implements ColorRef {
    private static class picSrcRectControl extends PptxControl {

        private picSrcRectControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$31000(fg).add(prop);
        }
    }

    private static class ppt_blipFillControl extends PptxControl {

        private ppt_blipFillControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            Property prop = (Property) PptxReader._access$29900(fg);
            String currTag = fg.getCurrentElement(fg);
            // Where the properties go depends on the enclosing element. Both fill style lists feed
            // the same list, and any other parent adds the properties nowhere.
            if (currTag.equals("p:bgPr")) {
                PptxReader._access$30700(fg).add(prop);
            } else if (currTag.equals("a:fillStyleLst")) {
                PptxReader._access$30800(fg).add(prop);
            } else if (currTag.equals("a:bgFillStyleLst")) {
                PptxReader._access$30800(fg).add(prop);
            } else if (currTag.equals("p:spPr")) {
                PptxReader._access$28800(fg).getVisPr().add(prop);
                PptxReader._access$28800(fg).setBlipFillProp(prop);
            }
            // This check is separate from the chain above. For p:pic, prop is fetched again, and
            // that second value is the one passed to _access$31002.
            if (currTag.equals("p:pic")) {
                prop = (Property) PptxReader._access$29900(fg);
                ((pptElementPic) PptxReader._access$28800(fg)).setBlipFillProp(prop);
            }
            PptxReader._access$28500(fg, PptxReader._access$30900());
            PptxReader._access$31002(fg, prop);
        }
    }

    private static class picNvPrControl extends PptxControl {

        private picNvPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$28800(fg).getNonVisPr().add(prop);
        }
    }

    private static class cNvPicPrControl extends PptxControl {

        private cNvPicPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            // p:cNvPicPr is added to the non-visual properties here. picLocksControl looks it up
            // by tag, so this start tag must come before the locks.
            PptxReader._access$28500(fg, PptxReader._access$30600());
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$28800(fg).getNonVisPr().add(prop);
        }
    }

    private static class picLocksControl extends PptxControl {

        private picLocksControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            Property prop = (Property) PptxReader._access$29900(fg);
            // This relies on p:cNvPicPr having been added already by cNvPicPrControl.
            PptxReader._access$28800(fg).findByTag("p:cNvPicPr").add(prop);
        }
    }

    private static class picCnvPrControl extends PptxControl {

        private picCnvPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$28800(fg).getNonVisPr().add(prop);
            // descr and id are stored as read; either may be null when the attribute is absent.
            PptxReader._access$28800(fg).setDescr(attributes.getValue("descr"));
            PptxReader._access$28800(fg).setID(attributes.getValue("id"));
            if (attributes.getValue("descr") == null) {
                String str = "Image";
                int l = fg.getDocument().getHeader().getImageCount();
                l++;
                str += l;
            }
        }
    }

    private static class picSpPrControl extends PptxControl {

        private picSpPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            PptxReader._access$28500(fg, PptxReader._access$29800());
            Property prop = (Property) PptxReader._access$29900(fg);
            PptxReader._access$28800(fg).spPr = prop;
        }

        @Override
        void endElement2(PptxReader fg, String name) throws TinyException, WordMlException {
            Property prop = (Property) PptxReader._access$28800(fg).getXfrm();
            // With no transform of its own, the picture takes one from the placeholder with the
            // same type and index, first on the layout and then on the masters. The master loop
            // does not stop at a match, so the last master that matches wins.
            if (prop == null) {
                // no own transform: take it from the matching placeholder of the layout, then of the masters
                String layoutName = PptxReader._access$30000(fg);
                SlideLookup lu = new SlideLookup(PptxReader._access$29600(fg));
                pptElementPic pic = (pptElementPic) PptxReader._access$28800(fg);
                LinkedList shapeList = lu.findLayout(layoutName).getShapeTreeInstance().getShapes();
                String ph_type = pic.getPHtype();
                String ph_idx = pic.getPHidx();
                if (lu.hasMatchingShape(shapeList, ph_type, ph_idx)) {
                    ElementShape shape = (ElementShape) lu.findShape(shapeList, ph_type, ph_idx);
                    prop = (Property) shape.getXfrm();
                }
                if (prop == null) {
                    LinkedList masterList = PptxReader._access$29600(fg).getMasters();
                    ListIterator iterator = masterList.listIterator();
                    while (iterator.hasNext()) {
                        ElementSlideMaster slideMaster = (ElementSlideMaster) iterator.next();
                        shapeList = slideMaster.getShapeTreeInstance().getShapes();
                        if (lu.hasMatchingShape(shapeList, ph_type, ph_idx)) {
                            ElementShape shape = (ElementShape) lu.findShape(shapeList, ph_type, ph_idx);
                            prop = (Property) shape.getXfrm();
                        }
                    }
                }
            }
            ElementTagIndex index = new ElementTagIndex(prop);
            int attributeOff_x = 0, attributeOff_y = 0;
            Property pShape = index.findFirstByTag("a:off");
            AttributeList attrList = pShape.getAttrList();
            AttributeReader reader = new AttributeReader(attrList);
            attributeOff_x = Integer.parseInt(reader.getAttributeValue("x"));
            attributeOff_y = Integer.parseInt(reader.getAttributeValue("y"));
            int attributeExt_x = 0, attributeExt_y = 0;
            pShape = index.findFirstByTag("a:ext");
            attrList = pShape.getAttrList();
            reader = new AttributeReader(attrList);
            // Both a:off and a:ext must be present with integer x, y, cx and cy; Integer.parseInt
            // throws NumberFormatException on a missing or non-numeric value.
            attributeExt_x = Integer.parseInt(reader.getAttributeValue("cx"));
            attributeExt_y = Integer.parseInt(reader.getAttributeValue("cy"));
            // The Copy setters keep the uncropped position and size, because the srcRect step
            // below changes only the primary values.
            PptxReader._access$28200(fg).setLeft(PptxReader._access$30100(attributeOff_x));
            PptxReader._access$28200(fg).setTop(PptxReader._access$30100(attributeOff_y));
            PptxReader._access$28200(fg).setDisplayHeight(PptxReader._access$30100(attributeExt_y));
            PptxReader._access$28200(fg).setDisplayWidth(PptxReader._access$30100(attributeExt_x));
            PptxReader._access$28200(fg).setLeftCopy(PptxReader._access$30100(attributeOff_x));
            PptxReader._access$28200(fg).setTopCopy(PptxReader._access$30100(attributeOff_y));
            PptxReader._access$28200(fg).setDisplayHeightCopy(PptxReader._access$30100(attributeExt_y));
            PptxReader._access$28200(fg).setDisplayWidthCopy(PptxReader._access$30100(attributeExt_x));
            PptxReader._access$28200(fg).setWrap(3);
            PptxReader._access$28200(fg).setPosFromX(1);
            PptxReader._access$28200(fg).setPosFromY(1);
            PptxReader._access$28200(fg).setPadLeft(0);
            PptxReader._access$28200(fg).setPadRight(0);
            PptxReader._access$28200(fg).setPadTop(0);
            PptxReader._access$28200(fg).setPadBottom(0);
            PptxReader._access$28200(fg).setShapeTreeElement(PptxReader._access$28800(fg));
            boolean srcRect = PptxReader._access$28800(fg).doesPrExist("a:srcRect");
            if (srcRect) {
                pShape = PptxReader._access$28800(fg).findByTag("a:srcRect");
                AttributeList srcRectAttrList = pShape.getAttrList();
                int l = 0, r = 0, b = 0, t = 0;
                // A crop side missing from a:srcRect counts as 0, and only nonzero sides set a
                // crop value below.
                l = srcRectAttrList.getAttribute("l") == null ? 0 : Integer.parseInt(srcRectAttrList.getAttribute("l").getValue());
                r = srcRectAttrList.getAttribute("r") == null ? 0 : Integer.parseInt(srcRectAttrList.getAttribute("r").getValue());
                b = srcRectAttrList.getAttribute("b") == null ? 0 : Integer.parseInt(srcRectAttrList.getAttribute("b").getValue());
                t = srcRectAttrList.getAttribute("t") == null ? 0 : Integer.parseInt(srcRectAttrList.getAttribute("t").getValue());
                int left = PptxReader._access$28200(fg).getLeft();
                int top = PptxReader._access$28200(fg).getTop();
                int height = PptxReader._access$28200(fg).getDisplayHeight();
                int width = PptxReader._access$28200(fg).getDisplayWidth();
                // srcRect values are in thousandths of a percent
                int unit = 100000;
                left = left - 2 * width * l / unit;
                PptxReader._access$28200(fg).setLeft(left);
                top = top - height * t / unit;
                PptxReader._access$28200(fg).setTop(top);
                width = width + 2 * width * r / unit + 2 * width * l / unit;
                PptxReader._access$28200(fg).setDisplayWidth(width);
                height = height + height * t / unit + height * b / unit;
                PptxReader._access$28200(fg).setDisplayHeight(height);
                // resX and resY are the fraction of the image left after cropping both sides, e.g.
                // l=10000 and r=20000 leave 0.7. If a pair adds up to 100000, the fraction is 0,
                // the float division gives Infinity, and the int cast yields Integer.MAX_VALUE.
                float resX = (float) (1 - l / 100000f - r / 100000f);
                float resY = (float) (1 - t / 100000f - b / 100000f);
                resX = (int) (PptxReader._access$28200(fg).getDisplayWidth() / resX);
                resY = (int) (PptxReader._access$28200(fg).getDisplayHeight() / resY);

                if (l != 0) {
                    // Adding 0.5f before the int cast rounds to the nearest whole number instead
                    // of truncating.
                    PptxReader._access$28200(fg).setCropLeft((int) ((l * resX) / 100000 + 0.5f));
                }
                if (r != 0) {
                    PptxReader._access$28200(fg).setCropRight((int) ((r * resX) / 100000 + 0.5f));
                }
                if (t != 0) {
                    PptxReader._access$28200(fg).setCropTop((int) ((t * resY) / 100000 + 0.5f));
                }
                if (b != 0) {
                    PptxReader._access$28200(fg).setCropBottom((int) ((b * resY) / 100000 + 0.5f));
                }
            }

            PptxReader._access$28300(fg).setSpTree(PptxReader._access$28900(fg));

            try {
                ImageInfo bitmapInfo = null;
                // For bitmap types 9 and 7, no header is read. The pixel size comes from the
                // display size, divided by 1440 with 720 added so it rounds to nearest; e.g. 2880
                // at 96 dpi gives (276480+720)/1440 = 192. The early return means the scale is
                // never set for these types.
                if ((PptxReader._access$28300(fg).getBitmapType() == 9) || (PptxReader._access$28300(fg).getBitmapType() == 7)) {
                    PptxReader._access$28300(fg).setPixelWidth((PptxReader._access$28200(fg).getDisplayWidth() * PptxReader._access$30200(fg) + 720) / 1440);
                    PptxReader._access$28300(fg).setPixelHeight((PptxReader._access$28200(fg).getDisplayHeight() * PptxReader._access$30200(fg) + 720) / 1440);
                    return;
                } else if (PptxReader._access$28300(fg).getBitmapType() == 1) {
                    bitmapInfo = null;
                } else {
                    PptxReader._access$29502(fg, PptxReader._access$30300(fg));
                    PptxReader._access$30400(fg);
                    bitmapInfo = ImageHandler.readBitmapHeader(PptxReader._access$28000(fg).getHeader().getImage(PptxReader._access$28300(fg).getImageIndex()).getData(), PptxReader._access$28300(fg).getBitmapType(), PptxReader._access$30200(fg), PptxReader._access$30200(fg));
                    PptxReader._access$28300(fg).setBitmapType(bitmapInfo.getFormat());
                }
                if (bitmapInfo == null) {
                    bitmapInfo = ImageHandler.readBitmapHeader(PptxReader._access$28000(fg).getHeader().getImage(PptxReader._access$28300(fg).getImageIndex()).getData(), PptxReader._access$28300(fg).getBitmapType(), PptxReader._access$30200(fg), PptxReader._access$30200(fg));
                }

                PptxReader._access$28300(fg).setPixelWidth(bitmapInfo.getSizeX());
                PptxReader._access$28300(fg).setPixelHeight(bitmapInfo.getSizeY());
                // The scale is a percentage of the uncropped extent against the bitmap's size at
                // its dpi, with 72*20 = 1440. For example, 1440 wide, no crop, 96 dpi and 96
                // pixels gives 1440*100*96/(96*1440) = 100. A dpi of -1 falls back to
                // _access$30200(fg).
                int sw = (PptxReader._access$28200(fg).getDisplayWidth() + PptxReader._access$28200(fg).getCropLeft() + PptxReader._access$28200(fg).getCropRight()) * 100 * (bitmapInfo.getDpiX() == -1 ? PptxReader._access$30200(fg) : bitmapInfo.getDpiX()) / (bitmapInfo.getSizeX() * 72 * 20);
                PptxReader._access$28200(fg).setScaleX(sw);
                sw = (PptxReader._access$28200(fg).getDisplayHeight() + PptxReader._access$28200(fg).getCropTop() + PptxReader._access$28200(fg).getCropBottom()) * 100 * (bitmapInfo.getDpiY() == -1 ? PptxReader._access$30200(fg) : bitmapInfo.getDpiY()) / (bitmapInfo.getSizeY() * 72 * 20);
                PptxReader._access$28200(fg).setScaleY(sw);

            } catch (IOException e) {
                throw new WordMlException(e, 2, fg.getColorValue(), PptxReader._access$30500(fg));
            }
        }
    }

    private static class ppt_nvPicPrControl extends PptxControl {

        private ppt_nvPicPrControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            PptxReader._access$28500(fg, PptxReader._access$29700());
        }
    }

    private static class ppt_picControl extends PptxControl {

        private ppt_picControl() {
            super();
        }

        @Override
        public void startElement2(PptxReader fg, String name, TinyReadAttributes attributes) {
            // The container is checked for null and emptiness before getLast, which throws on an
            // empty LinkedList. When the last element is a table, a paragraph and a char are
            // added, so the picture never directly follows a table.
            if (PptxReader._access$28100(fg).container != null && PptxReader._access$28100(fg).container.size() > 0 && PptxReader._access$28100(fg).container.getLast() instanceof ElementTable) {
                PptxReader._access$28100(fg).container.add(new ElementPara(PptxReader._access$28000(fg).getHeader()));
                PptxReader._access$28100(fg).container.add(new ElementChar());
            }
            // Each p:pic starts a fresh ElementPict, and newPic gives it a fresh shape tree
            // element. Both are cleared again in endElement2.
            PptxReader._access$28202(fg, PptxReader._access$28302(fg, new ElementPict()));
            PptxReader._access$28500(fg, PptxReader._access$28400());
            PptxReader._access$28602(fg, true);
            PptxReader._access$28702(fg, true);
            PptxReader._access$28802(fg, (PptxReader._access$28900(fg).newPic()));
        }

        @Override
        void endElement2(PptxReader fg, String name) {
            PptxReader._access$28702(fg, false);
            PptxReader._access$28802(fg, null);
            // In one mode the z-level comes from one counter, and the picture is marked behind the
            // document only when that counter is negative. Otherwise it comes from the other
            // counter and is always marked behind.
            if (PptxReader._access$29000(fg)) {
                PptxReader._access$28200(fg).setZlevel(PptxReader._access$29108(fg));
                if (PptxReader._access$29100(fg) < 0) {
                    PptxReader._access$28300(fg).getBehindDoc().setValue(true);
                }
            } else {
                PptxReader._access$28200(fg).setZlevel(PptxReader._access$29208(fg));
                PptxReader._access$28300(fg).getBehindDoc().setValue(true);
            }

            // Pictures that fail isLegit are dropped. Legit ones go either to the current
            // container or to the list from _access$29400.
            if (PptxReader._access$29300(fg)) {
                if (PptxReader._access$28300(fg).isLegit()) {
                    PptxReader._access$28100(fg).container.add(PptxReader._access$28200(fg));
                }
            } else {
                if (PptxReader._access$28300(fg).isLegit()) {
                    PptxReader._access$29400(fg).add(PptxReader._access$28200(fg));
                }
            }

            // The per-picture state is reset here, so anything left from this picture cannot leak
            // into the next one.
            PptxReader._access$28202(fg, null);
            PptxReader._access$29502(fg, null);
            PptxReader._access$29600(fg);
            PptxReader._access$28602(fg, false);
        }
    }

    private static class TitleControl extends PptxControl {
        private TitleControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            // The text is appended rather than set, because handleText can be called more than
            // once for one element. Title, subject, keywords, description and author all work this
            // way.
            PptxReader._access$28000(fg).getHeader().setTitle(PptxReader._access$28000(fg).getHeader().getTitle() + text);
        }
    }

    private static class SubjectControl extends PptxControl {
        private SubjectControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            PptxReader._access$28000(fg).getHeader().setSubject(PptxReader._access$28000(fg).getHeader().getSubject() + text);
        }
    }

    private static class KeywordsControl extends PptxControl {
        private KeywordsControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            PptxReader._access$28000(fg).getHeader().setKeywords(PptxReader._access$28000(fg).getHeader().getKeywords() + text);
        }
    }

    private static class DescriptionControl extends PptxControl {
        private DescriptionControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            PptxReader._access$28000(fg).getHeader().setDescription(PptxReader._access$28000(fg).getHeader().getDescription() + text);
        }
    }

    private static class AuthorControl extends PptxControl {
        private AuthorControl() {
            super();
        }

        @Override
        public void handleText(PptxReader fg, String name, String text) {
            PptxReader._access$28000(fg).getHeader().setAuthor(PptxReader._access$28000(fg).getHeader().getAuthor() + text);
        }
    }

    private static class DocPos {
        /**
         * Current paragraph.
         */
        public ElementPara paragraph = null;
        /**
         * Current last character of the paragraph.
         */
        public ElementChar lastChar = null;
        /**
         * Current char properties for building.
         */
        public ElementChar charProps = null;
        /**
         * Last character added.
         */
        public ElementChar prevChar = null;
        /**
         * The current container that new elements are added to.
         */
        public LinkedList container = null;
        /**
         * The current table.
         */
        public ElementTable table = null;
        /**
         * The rows gathered so far.
         */
        public ArrayList rows = null;
        /**
         * The current row.
         */
        public ElementRow row = null;
        /**
         * The current cell.
         */
        public ElementCell cell = null;
        /**
         * The current table properties for building.
         */
        public ElementTableProps tableProps = null;
        /**
         * The current row properties for building.
         */
        public ElementRowProps rowProps = null;
        /**
         * The current cell properties for building.
         */
        public ElementCellProps cellProps = null;
        /**
         * Elements waiting to be added to the container.
         */
        public ArrayList pending = new ArrayList<>();
        /**
         * True when in a table.
         */
        public boolean inTable = false;
        /**
         * Text being built into this run.
         */
        public StringBuffer text = new StringBuffer();
        /**
         * Index of this table in the document (-1 if not a table).
         */
        public int tableIndex = -1;
        /**
         * Section properties for this position.
         */
        public HeaderInfo sectionProps = null;
        /**
         * Number of characters counted in this section.
         */
        public int charCount = 0;

        public DocPos() {
        }

        public DocPos(DocPos from) {
            paragraph = from.paragraph;
            lastChar = from.lastChar;
            charProps = from.charProps;
            prevChar = from.prevChar;
            container = from.container;
            table = from.table;
            rows = from.rows;
            row = from.row;
            cell = from.cell;
            tableProps = from.tableProps;
            rowProps = from.rowProps;
            cellProps = from.cellProps;
            // The copy shares references with the source except for pending and text, which get
            // their own copies. Adding to either one here leaves the source unchanged.
            pending = new ArrayList<>();
            pending.addAll(from.pending);
            inTable = from.inTable;
            text = from.text;
            text = new StringBuffer(from.text.toString());
            tableIndex = from.tableIndex;
            sectionProps = from.sectionProps;
            charCount = from.charCount;
        }
    }

    private static class ExcelDrawing {
        public ElementPict pict;
        public Point size;
        public Point origin;
        public Point offset;

        /**
         * The picture is positioned from 1 on both axes, as in picSpPrControl, and size, origin
         * and offset all start at zero.
         */
        public ExcelDrawing() {
            pict = new ElementPict();
            pict.setPosFromX(1);
            pict.setPosFromY(1);
            size = new Point(0, 0);
            origin = new Point(0, 0);
            offset = new Point(0, 0);
        }
    }

    private static class MarkPair {
    }

    private static class StackVars {
        /**
         * Name of this field.
         */
        public String name;
        /**
         * Switches and the values following them.
         */
        public Map variables;

        public StackVars(String n) {
            name = n;
            variables = null;
        }
    }

    /**
     * Every hook does nothing by default, so a control overrides only the events it reacts to.
     */
    private static class PptxControl {
        private PptxControl() {
        }

        /**
         * This is called at the start of the tag.
         *
         * @param fr the reader
         */
        void startElement2(PptxReader fr, String name, TinyReadAttributes attributes) throws WordMlException {
        }

        /**
         * This is called for text between the start and end tags.
         *
         * @param fr the reader
         */
        void handleText(PptxReader fr, String name, String text) throws WordMlException {
        }

        /**
         * This is called at the end of the tag.
         *
         * @param fr the reader
         */
        void endElement2(PptxReader fr, String name) throws TinyException, WordMlException {
        }
    }

    /**
     * Tag/control class associations used while reading.
     */
    private static Map shapeHandlers = new HashMap<>();
    private static Map textHandlers;
    private static Map runPropControls;
    private static Map attributeHandlers;
    private static Map presentationControls;
    private static Map slideControls;
    private static Map slideLayoutControls;
    private static Map slideMasterControls;
    private static Map themeControls;
    private static Map colorSchemeControls;
    private static Map fontSchemeControls;
    private static Map formatSchemeControls;
    private static Map shapeTreeControls;
    private static Map shapeControls;
    private static Map groupShapeControls;
    private static Map connectorControls;
    private static Map graphicFrameControls;
    private static Map tableControls;
    private static Map tableRowControls;
    private static Map tableCellControls;
    private static Map textBodyControls;
    private static Map paragraphControls;
    private static Map runControls;
    private static Map bodyPropControls;
    private static Map listStyleControls;
    private static Map levelPropControls;
    private static Map bulletControls;
    private static Map fillControls;
    private static Map lineControls;
    private static Map effectControls;
    private static Map colorControls;
    private static Map fontControls;
    private static Map geometryControls;
    private static Map transformControls;
    private static Map hyperlinkControls;
    private static Map docPropsControls;
    private static Map appPropsControls;
    private static Map relationshipControls;
    private static Map contentTypeControls;
    private static Map notesControls;
    private static Map chartControls;
    private static Map backgroundControls;
    private static Map placeholderControls;
    private DocumentBody document;
    private int zLevel;
    private int behindZLevel = 0;
    private Property backgroundProp;
    private Property fillStyleProp;
    private Property themeProp;
    private ListDefinition listDefinition;
    private boolean inPicture;
    private boolean inPicProps;
    private Property colorSchemeProp;
    private Property fontSchemeProp;
    private boolean inShapeTree;
    private Property formatSchemeProp;
    private Property blipFillProp;
}
