package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.ImageInfo;

import org.apache.log4j.Logger;

/**
 * Reads WordML into a Document. Each tag is handled by a WordMLControl subclass that gets start,
 * text and end events.
 */
public class WordMLReader extends OfficeXmlUtil {
    private int formatType;
    private boolean ignorePicture;
    /**
     * Maps binData names to picture indexes in the document header.
     */
    private Map pictureIndexes;
    private XmlSaxHandler fragmentHandler;
    /**
     * Used for twip to pixel conversion, and whenever an image has no DPI of its own.
     */
    private int dpi = 96;
    private ByteArrayOutputStream binData;
    private LinkedList paraStack;
    private static Logger log = Logger.getLogger(WordMLReader.class);
    private static String[] knownStyleProps;
    private Map propertyMap = new HashMap<>();
    protected ArrayList autoTagParts;
    private TableStyle tableStyle;
    private LinkedList stateStack;
    private FootnoteProperty footnoteProperty;
    private String pictureName;
    private int lineNumber;
    private static String[] textboxStyleProps;
    private boolean active;

    protected Document document;
    public ArrayList blockItems;
    protected int level;

    private static int counter;

    private static Map documentState;
    private static Map bodyState;

    private static Map paragraphState;
    private static Map txbxContentState;
    private static Map runState;
    private static Map tableState;
    private static Map rowState;
    private static Map cellState;
    private static Map sectionState;
    private static Map objectState;
    private static Map pictState;
    private static Map shapeState;
    private static Map textboxState;
    private static Map stylesState;
    private static Map listsState;
    private static Map fontsState;
    private static Map headerState;
    private static Map footnoteState;
    private static Map settingsState;
    private int depth = 0;

    private static class binDataControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            reader.pictureName = attrs.getAttribute("w:name");
            reader.binData = new ByteArrayOutputStream();
        }

        @Override
        void applyValue(WordMLReader reader, String tag, String value) throws WordMLException {
            // Text may arrive in several chunks, so it is appended here and base64 decoded only
            // once, at the end.
            try {
                reader.binData.write(value.getBytes());
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
            }
        }

        @Override
        void end2(WordMLReader reader, String tag) throws WordMLException {
            try {
                int index = reader.document.getHeader().addPicture(reader.pictureName, HtmlImage.stringToTypeNoError(reader.pictureName),
                        Base64Encoder.decode(reader.binData.toByteArray()));

                BlockItem bi = reader.currentBlockItem();
                bi.pict.setImageIndex(index);
                reader.binData.close();
                reader.binData = null;

                // This is keyed by w:name so that a later imagedata src with the same name (format
                // 7) finds the index.
                reader.pictureIndexes.put(reader.pictureName, index);
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
            }
        }
    }

    private static class textboxControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            String s = attrs.getAttribute("id");
            if ((s != null) && (s.length() > 0)) {
                reader.currentBlockItem().textbox.getId().setValue(s);
            }
            s = attrs.getAttribute("inset");
            if ((s != null) && (s.length() > 0)) {
                StringTokenizer st = new StringTokenizer(s);
                // StringTokenizer starts with whitespace delimiters, and nextToken(",") switches
                // it to commas. The values are left, top, right and bottom in that order; missing
                // ones keep their current values.
                if (st.hasMoreTokens())
                    reader.currentBlockItem().textbox.getInset().getLeft().setValue(WordMLReader.parseLength(st.nextToken(",")));
                if (st.hasMoreTokens())
                    reader.currentBlockItem().textbox.getInset().getTop().setValue(WordMLReader.parseLength(st.nextToken(",")));
                if (st.hasMoreTokens())
                    reader.currentBlockItem().textbox.getInset().getRight().setValue(WordMLReader.parseLength(st.nextToken(",")));
                if (st.hasMoreTokens())
                    reader.currentBlockItem().textbox.getInset().getBottom().setValue(WordMLReader.parseLength(st.nextToken(",")));
            }

            s = attrs.getAttribute("insetmode");
            if ((s != null) && (s.length() > 0)) {
                DebugTrace.trace();
                if (s.equals("auto"))
                    reader.currentBlockItem().textbox.getInsetModeAuto().setValue(true);
                else if (s.equals("custom"))
                    reader.currentBlockItem().textbox.getInsetModeAuto().setValue(false);
                else
                    DebugTrace.trace();
            }

            // apply the CSS style of the shape
            s = attrs.getAttribute("style");
            if (s != null) {
                // applyStyle handles the general CSS; the loop below picks out the textbox-only
                // keys.
                reader.applyStyle(reader.currentBlockItem().textbox, s);
                StringTokenizer st = new StringTokenizer(s);
                while (st.hasMoreTokens()) {
                    String tk = st.nextToken(";");
                    int pos = tk.indexOf(':');
                    String key = tk.substring(0, pos);
                    String value = tk.substring(pos + 1);
                    if (key.equals("mso-fit-shape-to-text")) {
                        // VML also writes booleans as "t", so that is accepted as well as anything
                        // isTrue accepts.
                        reader.currentBlockItem().textbox.getFitShapeToText().setValue(WordMLReader.isTrue(value) || "t".equals(value));
                    } else if (key.equals("mso-next-textbox")) {
                        reader.currentBlockItem().textbox.getNextTextbox().setValue(value);
                    } else if (key.equals("v-text-anchor")) {
                        reader.currentBlockItem().textbox.getTextAnchor().setDocxAnchor(value);
                    } else if (key.equals("layout-flow")) {
                        reader.currentBlockItem().textbox.getLayoutFlow().setDocxLayoutFlow(value);
                    } else if (DebugTrace.isDebugEnabled()) {
                        boolean valid = false;
                        for (String tp : WordMLReader.textboxStyleProps)
                            if (tp.equals(key)) {
                                valid = true;
                                break;
                            }
                        DebugTrace.traceIf(!valid);
                    }
                }
            }
            reader.enterState(WordMLReader.textboxState);
        }
    }

    private static class shapeControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) {
            String s = attrs.getAttribute("alt");
            // looking for tags as alt text
            if ((s != null) && (s.length() > 0)) {
                // Only alt text that starts like a wr tag is parsed. A TagException means ordinary
                // alt text and is ignored.
                if (s.startsWith("<wr:") || s.startsWith("</wr:")) {
                    try {
                        reader.currentBlockItem().pict.setTag(BaseTag.factory(s, 0, true));
                    }
                    catch (TagException e) {
                        // not a tag
                    }
                }
            }
            s = attrs.getAttribute("type");
            if (s == null)
                return;

            if (s.equals("#_x0000_t75")) {
                // encapsulated picture
                reader.currentBlockItem().pict.setLegit(true);
            } else if (s.equals("#_x0000_t202")) {
                // textbox
                reader.currentBlockItem().textbox = new ElementTextbox(reader.currentBlockItem().pict);
                // From here on block is the textbox and pict is null, so later code that reads
                // pict no longer sees this shape as a picture.
                reader.currentBlockItem().block = reader.currentBlockItem().textbox;
                reader.currentBlockItem().pict = null;
                reader.currentBlockItem().block.getBorder().setWidthNoDirty(20);  // 20 twips
            } else {
                // Unknown shape types return before enterState, so their child elements are not
                // read in shape state.
                return; // unknown
            }

            if (reader.currentBlockItem().textbox != null) {
                s = attrs.getAttribute("id");
                if (s != null)
                    reader.currentBlockItem().textbox.getId().setValue(s);
            }

            s = attrs.getAttribute("stroked");
            if ((s != null) && s.equals("f"))
                reader.currentBlockItem().block.getBorder().setTypeNoDirty(12);

            s = attrs.getAttribute("filled");
            if ((s != null) && (s.equals("f")))
                // not filled, so no background
                reader.currentBlockItem().block.getBackground().setBackPatternNoDirty(-1);

            s = attrs.getAttribute("strokecolor");
            if ((s != null) && (s.length() > 0))
                reader.currentBlockItem().block.getBorder().getColor().setValue(s);

            s = attrs.getAttribute("strokeweight");
            if ((s != null) && (s.length() > 0))
                reader.currentBlockItem().block.getBorder().setWidth(WordMLReader.parseLength(s));
            // The theme colour is worked out only after the border colour and width are final. The
            // same holds for the background below.
            reader.currentBlockItem().block.getBorder().calculateColor(reader.getTheme2());

            // This is read after filled, so a fillcolor turns the background back on with pattern
            // 0 even when filled="f".
            s = attrs.getAttribute("fillcolor");
            if ((s != null) && (s.length() > 0)) {
                reader.currentBlockItem().block.getBackground().getColorBackground().setValue(s);
                reader.currentBlockItem().block.getBackground().setBackPattern(0);
            }
            reader.currentBlockItem().block.getBackground().calculateColor(reader.getTheme2());

            // Both relative positions are reset before applyStyle, so the shape's style can still
            // set them.
            reader.currentBlockItem().block.getPositionHorizontalRelative().setValueNoDirty((byte) 0);
            reader.currentBlockItem().block.getPositionVerticalRelative().setValueNoDirty((byte) 0);

            // apply the CSS style of the shape
            reader.applyStyle(reader.currentBlockItem().block, attrs.getAttribute("style"));

            s = attrs.getAttribute("o:gfxdata");
            if ((s != null) && (s.length() > 0))
                reader.currentBlockItem().block.getGfxdata().setValue(s);

            reader.enterState(WordMLReader.shapeState);
        }

        @Override
        void end2(WordMLReader reader, String tag) throws WordMLException {
            if (reader.currentBlockItem().block instanceof ElementPict) {
                ElementPict pict = reader.currentBlockItem().pict;
                // An index of -1 means no image data was found for the shape, so it is treated as
                // not a picture.
                if (pict.getImageIndex() == -1)
                    pict.setLegit(false);
                if (!pict.isLegit())
                    return;     // not a picture, no data
                // no side padding for this wrap type
                if (reader.currentBlockItem().block.getWrap().getValue() == 110) {
                    reader.currentBlockItem().block.getPadding().getLeft().setValueNoDirty(0);
                    reader.currentBlockItem().block.getPadding().getRight().setValueNoDirty(0);
                }

                // the sizes come from the picture data
                try {
                    DocHeader.PictData pd = reader.document.getHeader().getPicture(pict.getImageIndex());
                    if ((pd.getBitmapType() == 9) || (pd.getBitmapType() == 7)) {
                        // use the positional sizes for these bitmap types
                        pict.setPixelWidth((reader.currentBlockItem().block.getWidth().getValue() * reader.dpi + 720) / 1440);
                        pict.setPixelHeight((reader.currentBlockItem().block.getHeight().getValue() * reader.dpi + 720) / 1440);
                    } else {
                        ImageInfo ii = ImageHandler.readBitmapHeader(pd.getData(), pd.getBitmapType(), reader.dpi, reader.dpi);
                        pict.setPixelWidth(ii.getSizeX());
                        pict.setPixelHeight(ii.getSizeY());

                        // actual size of uncropped image
                        int tmp = (pict.getWidth().getValue() + pict.getCrop().getLeft().getValue() + pict.getCrop().getRight().getValue()) * 100;
                        // An image with no stored DPI reports -1 and falls back to the reader's
                        // dpi.
                        tmp = tmp * (ii.getDpiX() == -1 ? reader.dpi : ii.getDpiX());
                        tmp = tmp / (ii.getSizeX() * 72 * 20);
                        // A very small result would truncate to 0, so the scale never drops below
                        // 1.
                        pict.getxScale().setValueNoDirty(Math.max(tmp, 1));

                        tmp = (reader.currentBlockItem().block.getHeight().getValue() + pict.getCrop().getTop().getValue() + pict.getCrop().getBottom().getValue()) * 100;
                        tmp = tmp * (ii.getDpiY() == -1 ? reader.dpi : ii.getDpiY());
                        tmp = tmp / (ii.getSizeY() * 72 * 20);
                        pict.getyScale().setValueNoDirty(Math.max(tmp, 1));
                    }
                }
                catch (IOException e)
                {
                    throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
                }
            }
        }
    }

    private static class imagedataControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            if (reader.formatType == 7) {
                String s = attrs.getAttribute("src");
                if ((s != null) && (s.length() > 0)) {
                    reader.pictureName = s;
                    // Format 7 carries the picture inline in a binData element, found here by its
                    // name. Other formats load it through the relationship id.
                    Integer idx = (Integer) reader.pictureIndexes.get(s);
                    reader.currentBlockItem().pict.setImageIndex(idx);
                }
            } else {
                String id = attrs.getAttribute("r:id");
                // Without r:id there is no image. Marking the picture not legit makes the shape
                // and pict ends drop it. pict may be null when the shape became a textbox.
                if (id == null || id.length() == 0) {
                    if (reader.currentBlockItem().pict != null)
                        reader.currentBlockItem().pict.setLegit(false);
                    return;     // not a valid picture - skip it
                }
                reader.loadPicture(id);
            }

            String s = attrs.getAttribute("o:title");
            if ((s != null) && (s.length() > 0))
                reader.currentBlockItem().pict.setName(s);

            s = attrs.getAttribute("croptop");
            if (s != null)
                reader.currentBlockItem().pict.getCrop().getTop().setValue(WordMLReader.parseLength(s));
            s = attrs.getAttribute("cropleft");
            if (s != null)
                reader.currentBlockItem().pict.getCrop().getLeft().setValue(WordMLReader.parseLength(s));
            s = attrs.getAttribute("cropright");
            if (s != null)
                reader.currentBlockItem().pict.getCrop().getRight().setValue(WordMLReader.parseLength(s));
            s = attrs.getAttribute("cropbottom");
            if (s != null)
                reader.currentBlockItem().pict.getCrop().getBottom().setValue(WordMLReader.parseLength(s));
        }
    }

    private static class srcRectControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) {
            int l = 0;
            int t = 0;
            int r = 0;
            int b = 0;

            String s = attrs.getAttribute("l");
            // A non-integer value makes parseInt throw NumberFormatException.
            if (s != null)
                l = Integer.parseInt(s);
            s = attrs.getAttribute("r");
            if (s != null)
                r = Integer.parseInt(s);
            s = attrs.getAttribute("t");
            if (s != null)
                t = Integer.parseInt(s);
            s = attrs.getAttribute("b");
            if (s != null)
                b = Integer.parseInt(s);

            // Missing attributes count as 0. When all four are zero, the existing crop values are
            // kept.
            if ((l == 0) && (t == 0) && (r == 0) && (b == 0))
                return;     // none

            // srcRect edges are fractions of the uncropped image in units of 1/100000. The
            // uncropped width is therefore the shown width divided by the part left after
            // cropping. Example: width 1440 twips with l=25000 and r=25000 gives d0 = 1440 / 0.5 =
            // 2880, and a left crop of 25000 * 2880 / 100000 = 720 twips.
            float d0 = (int) (reader.currentBlockItem().block.getWidth().getValue() / (1 - (float) l/100000 - (float) r/100000));
            float d1 = (int) (reader.currentBlockItem().block.getHeight().getValue() / (1 - (float) t/100000 - (float) b/100000));

            if (l != 0)
                reader.currentBlockItem().pict.getCrop().getLeft().setValue((int) (((float) l * d0 / 100000) + 0.5f));
            if (r != 0)
                reader.currentBlockItem().pict.getCrop().getRight().setValue((int) (((float) r * d0 / 100000) + 0.5f));
            if (t != 0)
                reader.currentBlockItem().pict.getCrop().getTop().setValue((int) (((float) t * d1 / 100000) + 0.5f));
            if (b != 0)
                reader.currentBlockItem().pict.getCrop().getBottom().setValue((int) (((float) b * d1 / 100000) + 0.5f));
        }
    }

    /**
     * Base for the tag handlers. The defaults do nothing, so each subclass overrides only the
     * events it uses.
     */
    private abstract static class WordMLControl {
        void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws TinyException, WordMLException {
            // ignore
        }

        void applyValue(WordMLReader reader, String tag, String value) throws WordMLException {
            // ignore
        }

        void end2(WordMLReader reader, String tag) throws TinyException, WordMLException {
            // ignore
        }
    }

    /**
     * Holds the element being built for the current pict or object. block is the general view, and
     * the other fields hold the typed views.
     */
    private static class BlockItem {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative chartNative;
        public ElementDrawing drawing;
    }

    private static class pictControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            // Each pict gets its own block item. block and pict point to the same element until a
            // shape changes them.
            BlockItem bi = reader.newBlockItem();
            ElementPict pict = new ElementPict();
            bi.block = bi.pict = pict;
            reader.enterState(WordMLReader.pictState);

            try {
                // start capturing the stream
                reader.fragmentHandler.beginFragment();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
            }
        }

        @Override
        void end2(WordMLReader reader, String tag) throws WordMLException {
            boolean discarded = false;
            try {
                // Ignored pictures are left out of the body. Only the block item is popped, and
                // pictureName is left as it is.
                if (reader.ignorePicture) {
                    reader.endBlockItem();
                } else {
                    // The order of preference is a legit picture, then a non-picture block such as
                    // a textbox, then in format 8 the raw captured XML as a drawing. Anything else
                    // adds nothing to the body.
                    if ((reader.currentBlockItem().pict != null) && (reader.currentBlockItem().pict.isLegit())) {
                        reader.currentParaStatus().elementBody.add(reader.currentBlockItem().pict);
                    } else {
                        if ((reader.currentBlockItem().block != null) && !(reader.currentBlockItem().block instanceof ElementPict))
                            reader.currentParaStatus().elementBody.add(reader.currentBlockItem().block);
                        else if (reader.formatType == 8) {
                            try {
                                // This is set before endFragment because endFragment consumes the
                                // capture. The finally block then skips discardFragment, and it
                                // skips it too if endFragment throws.
                                discarded = true;
                                String s = reader.fragmentHandler.endFragment();
                                List prts = reader.readDrawingMedia(s);
                                ElementDrawing drawing = new ElementDrawing();
                                drawing.setXmlDrawing(s);
                                drawing.addAllMedia(prts);
                                reader.currentParaStatus().elementBody.add(drawing);
                            }
                            catch (IOException e) {
                                throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
                            }
                            catch (TinyException e) {
                                throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
                            }
                        }
                    }
                    reader.endBlockItem();
                    reader.pictureName = null;
                }
            }
            finally {
                // Every beginFragment from start is closed here by discardFragment unless the
                // capture was already ended. This covers the ignorePicture path and exceptions.
                try {
                    if (!discarded)
                        // always reset the capture
                        reader.fragmentHandler.discardFragment();
                }
                catch (IOException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
                }
            }
        }
    }

    private static class OLEObjectControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws TinyException, WordMLException {
            String id = attrs.getAttribute("r:id");
            if ((id != null) && (id.length() > 0)) {
                reader.currentBlockItem().object.set_rIdObject(id);
                reader.loadObject(id);
            }

            String prog = attrs.getAttribute("ProgID");
            // The name is set even when ProgID is absent.
            reader.currentBlockItem().object.setName(prog);
        }
    }

    private static class objectControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            BlockItem bi = reader.newBlockItem();
            ElementObject object = new ElementObject(reader.formatType);
            bi.object = object;
            // ElementObject is assigned to pict too, so picture steps such as image data and crop
            // apply to the object.
            bi.block = bi.pict = object;
            reader.enterState(WordMLReader.objectState);
            try {
                // start capturing the stream
                reader.fragmentHandler.beginFragment();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
            }
        }

        @Override
        void end2(WordMLReader reader, String tag) throws TinyException, WordMLException {
            try {
                ElementObject object = reader.currentBlockItem().object;

                try {
                    // Without an r:id there is no embedded file. The capture is dropped and a
                    // picture of the last rendering is added instead.
                    if (object.get_rIdObject() == null) {
                        reader.fragmentHandler.discardFragment();
                        WordMLReader.log.warn("Embedded OLE Object " + object.getName() + " has no embedded file. Replacing with picture of last rendering.");
                        ElementPict pict = new ElementPict(object);         // picture of the last rendering
                        reader.currentParaStatus().elementBody.add(pict);
                        return;
                    }

                    object.setXmlObject(reader.fragmentHandler.endFragment());
                }
                catch (IOException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.lineNumber);
                }
                reader.currentParaStatus().elementBody.add(object);
            } finally {
                // The block item is popped on every path, including the early return and
                // exceptions.
                reader.endBlockItem();
                reader.pictureName = null;
            }
        }
    }

    private static class txbxContentControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            // save the paragraph status and switch to the textbox body
            reader.setParaStatus(reader.currentParaStatus());
            reader.currentParaStatus().elementBody = reader.currentBlockItem().textbox.getElementBody();
            reader.enterState(WordMLReader.txbxContentState);
        }

        @Override
        void end2(WordMLReader reader, String tag) throws TinyException, WordMLException {
            reader.finishTextboxContent();
        }
    }

    private static class strokeControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            String s = attrs.getAttribute("color");
            if ((s != null) && (s.length() > 0)) {
                DebugTrace.trace();
                reader.currentBlockItem().block.getBorder().getColor().setValue(s);
            }
            s = attrs.getAttribute("dashstyle");
            if ((s != null) && (s.length() > 0)) {
                // "solid" is tested first and "dash" before "dot", so a value naming both, such as
                // "dashdot", becomes type 11. Other values leave the border type unchanged.
                if (s.equals("solid"))
                    reader.currentBlockItem().block.getBorder().setType(1);
                else if (s.contains("dash"))
                    reader.currentBlockItem().block.getBorder().setType(11);
                else if (s.contains("dot"))
                    reader.currentBlockItem().block.getBorder().setType(9);
            }
        }
    }

}
