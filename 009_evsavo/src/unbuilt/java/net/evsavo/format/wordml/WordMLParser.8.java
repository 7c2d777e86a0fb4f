/*
 * Turns WordML tags into document content. Each static Handler subclass reacts to the start, text
 * or end of one kind of tag, and the static maps hold the handlers for each tag context. The
 * handlers keep no fields of their own. They act on the WordMLParser passed in: its document
 * header, the current container's body list and lastChar, and a stack of shape states reached
 * through pushShapeState, getShapeState and finishElement. Images move through three steps:
 * BinaryDataTag decodes base64 into a header picture and records its index by name, ImageDataTag
 * or BlipTag attach an index to the current picture, and the shape or blip end handler sizes it.
 * DrawingTag and ObjectTag push a shape state and begin an XML capture at start, then at end must
 * consume or discard that capture and pop the state.
 */
package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.format.Relationship;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.AssertException;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.LengthUnits;

/**
 * Parses a WordML document into a {@link Document}.
 */

public class WordMLParser extends OpenXmlFormat {

    /**
     * Writes an ElementLink at the start tag and a matching ElementLinkEnd at the end tag, so
     * everything added to the body list in between forms the link's content.
     */
    private static class HyperlinkFieldHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            // Every branch below assigns elem, so one link start is always added, even when the
            // tag carries neither attribute.
            ElementLink elem;
            // We can have either hyperlink or bookmarkLink.
            String dest = atts.get("w:dest");
            String anchor = atts.get("w:bookmark");
            // A non-empty w:dest wins over w:bookmark, and the two produce links of kinds 0 and 1.
            if ((dest != null) && (dest.length() > 0))
                elem = new ElementLink(dest, 0);
            else if ((anchor != null) && (anchor.length() > 0))
                elem = new ElementLink(atts.get("w:bookmark"), 1);
            else {
                // Reaching here trips the assertion. If execution continues, a placeholder link
                // keeps the link start and end paired.
                AssertException._assert(false);
                // fallback when neither attribute is set
                elem = new ElementLink("http://localhost", 0);

            }
            // Added to the current container's body list. The link is emitted here at its start,
            // before any of its content.
            parser.getContainer().listBody.add(elem);
        }

        /**
         * Adds no destination or anchor. Pairing relies on start and end tags being strictly
         * nested.
         */
        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Closes the link opened in handleStart. Content added in between belongs to the link.
            parser.getContainer().listBody.add(new ElementLinkEnd());
        }

    }

    /**
     * Turns a footnote reference tag into an ElementFootnoteRef that carries the id of the
     * header's last footnote. It adds nothing at the end tag.
     */
    private static class FootnoteRefHandler extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            // The reference is tied to the footnote most recently added to the header, so that
            // footnote must already be registered when this tag is seen.
            ElementFootnote footnote = parser.document.getHeader().getFootnote(parser.document.getHeader().getFootnoteCount() - 1);
            // Only the footnote's id is stored. The footnote itself stays in the document header.
            parser.getContainer().listBody.add(new ElementFootnoteRef(footnote.getId()));

        }
    }

    /**
     * Inherits the no-op callbacks, so this tag is accepted and its start, text and end are all
     * ignored.
     */
    private static class AvListTag extends Handler {
    }

    /**
     * Sets the document title, either from the w:val text or from the target of an external
     * relationship named by r:id.
     */
    private static class DocTitleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            // An empty w:val is treated the same as a missing one, and control falls through to
            // the r:id lookup.
            String title = atts.get("w:val");
            // we can have the title stored either as plain text or as an external relationship.
            if ((title != null) && (title.length() > 0))
                parser.document.getHeader().getTitleProperty().setValue(title);
            else {
                title = atts.get("r:id");
                // With neither a w:val nor an r:id, the existing title is left as it was.
                if ((title == null) || (title.length() == 0))
                    return;

                // The r:id is resolved against the relationships of the part being read. Only an
                // external target is used as the title, and anything else leaves the title unset.
                String relsPath = getRelsPath(parser.packageFile.getCurrentPath());
                // getRelsPath derives the relationships path from the path of the current package
                // part. A missing id yields null, which the next check rejects.
                Relationship rel = parser.packageFile.loadRelationships(relsPath).getRelationship(title);
                if ((rel != null) && rel.isExternal())
                    parser.document.getHeader().getTitleProperty().setValue(rel.getTarget());
            }
        }
    }

    /**
     * Sets the toggle state of the current character properties (lastChar) from the tag's w:val.
     */
    private static class BoolToggleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            String val = atts.get("w:val");
            // A missing w:val counts as on. "off", "false" or "0" only resets the state to 0 when
            // it was previously 2. Any other state is left untouched.
            boolean flag = ((val == null) || (!val.equals("off") && !val.equals("false") && !val.equals("0")));
            // Examples: no w:val or "true" sets state 2. "0" with state 2 sets state 0. "0" with
            // state null or 0 changes nothing.
            if (flag)
                parser.getContainer().lastChar.setToggleState(new Integer(2));
            else if ((parser.getContainer().lastChar.getToggleState() == null) || (parser.getContainer().lastChar.getToggleState().intValue() != 2))
                return;
            else
                parser.getContainer().lastChar.setToggleState(new Integer(0));
        }
    }

    /**
     * Sets the imprint property of lastChar. The values "off", "false" and "0" give false, and any
     * other value, such as "on" or "1", gives true.
     */
    private static class ImprintHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            String val = atts.get("w:val");
            if (val != null) {
                // An explicit value becomes a fixed true or false, while a missing value becomes
                // TOGGLE.
                boolean b = !(val.equals("off") || val.equals("false") || val.equals("0"));
                parser.getContainer().lastChar.setImprint(new ToggleProp(b));
            } else
                parser.getContainer().lastChar.setImprint(ToggleProp.TOGGLE);
        }
    }

    /**
     * Collects the tag's text into the document header's keywords. It has no start or end
     * behaviour.
     */
    private static class AppendSuffixHandler extends Handler {

        @Override
        public void handleText(WordMLParser parser, String tag, String ch) {
            // Text can arrive in several chunks, so each chunk is appended rather than replacing
            // the value.
            parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords()+ch);
        }
    }

    /**
     * Reads the tag's text as a number and stores it, truncated, as the header's format version.
     * The name of the handler does not match what it stores.
     */
    private static class FontSizeHandler extends Handler {

        @Override
        public void handleText(WordMLParser parser, String tag, String ch) {
            try {
                // Parsed as a float and truncated, so "12.5" gives 12. Text that is not a number
                // is trapped and ignored.
                float f = Float.parseFloat(ch);
                // The cast truncates toward zero, so "-1.9" becomes -1. A large value saturates at
                // the int range.
                parser.document.getHeader().setFormatVersion((int)f);
            }
            catch (NumberFormatException ex) {
                Diagnostics.trap();
            }
        }
    }

    /**
     * Holds a state chosen from the four constants below, together with an active flag. The copy
     * constructor lets a caller snapshot it and restore it later.
     */
    private static class ParseState2 {
        /**
         * The four states are distinct int codes from 0 to 3. A state is always one of them,
         * starting at STATE_IDLE.
         */
        private static final int STATE_IDLE = 0;
        private static final int STATE_TEXT = 1;
        private static final int STATE_SEPARATE = 2;
        private static final int STATE_END = 3;

        /**
         * Current processing state.
         */
        private int state = STATE_IDLE;

        /**
         * Starts false and changes only through the copy constructor shown here.
         */
        private boolean active = false;

        private ParseState2() {
        }

        /**
         * Copies both fields, so the copy can change without affecting the source.
         */
        private ParseState2(ParseState2 copy) {
            state = copy.state;
            active = copy.active;
        }
    }

    /**
     * Base of the tag handlers; each callback does nothing unless overridden.
     */
    private abstract static class Handler {
        /**
         * The default start handler does nothing, so a subclass overrides only the callbacks its
         * tag needs.
         */
        void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws TinyException, WordMLException {
        }

        void handleText(WordMLParser parser, String tag, String ch) throws WordMLException {
        }

        void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
        }

        /**
         * IO failures are rethrown with the current part name and position.
         */
        void beginCapture(WordMLParser parser) throws WordMLException {
            // Marks the point in the reader from which raw XML is recorded. Every beginCapture
            // must later be matched by endCapture or discardCapture on the reader.
            try {
                parser.xmlReader.beginCapture();
                return;
            } catch (IOException ex) {
                // Error code 2 with the current part name and getPosition(). Several handlers
                // below call the reader directly and pass errorPosition instead.
                throw new WordMLException(ex, 2, parser.getPartName(), parser.getPosition());
            }
        }

        /**
         * Returns the XML recorded since the matching beginCapture, which ends that capture.
         */
        String endCapture(WordMLParser parser) throws WordMLException {
            try {
                return parser.xmlReader.endCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.getPosition());
            }
        }
    }

    // dispatch tables for tags
    private static Map<String,Handler> startHandlers;
    /**
     * These maps are static, so all parser instances share them. That is workable because the
     * handlers keep every piece of per-document state on the parser argument.
     */
    private static Map<String,Handler> fontFaceTags;
    private static Map<String,Handler> binDataTags;
    private static Map<String,Handler> borderHandlers2;
    private static Map<String, Handler> chartHandlers;
    private static Map<String, Handler> paragraphTags;
    private static Map<String, Handler> runTags;

    /**
     * The document being built. Handlers reach its header for pictures, footnotes, the title,
     * keywords and the format version.
     */
    protected Document document;
    /**
     * Chooses between input styles. Value 7 makes ImageDataTag resolve images by src name, value 8
     * makes DrawingTag keep captured drawing XML, and ObjectTag passes the value to each
     * ElementObject it creates.
     */
    private int elementType;
    /**
     * Maps a binary-data name to the picture index returned by addPicture. BinaryDataTag fills it
     * and ImageDataTag reads it when elementType is 7.
     */
    private Map<String, Integer> relsToImageId;

    /**
     * Name of the binary data being read or referenced. BinaryDataTag and ImageDataTag set it, and
     * DrawingTag and ObjectTag clear it to null when they finish.
     */
    private String currentName;

    /**
     * The position reported in most WordMLExceptions thrown by the handlers here.
     */
    private int errorPosition;

    protected int depth2;

    /**
     * Reads a VML shape's attributes into the current shape state: its shape type, an embedded tag
     * in alt, stroke and fill, style and gfxdata. When the shape ends, a locked picture is
     * positioned and sized from its image data.
     */
    private static class ShapeTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            parser.registerImageIds(vmlTags);

            // a tag stored in the "alt" attribute is attached to the picture
            String altRaw = atts.get("alt");
            // Only text that starts like a wr: tag is parsed. Malformed tags are dropped without
            // affecting the shape.
            if ((altRaw != null) && (altRaw.length() > 0) && ((altRaw.startsWith("<wr:") || altRaw.startsWith("</wr:")))) {
                // When the parser is skipping tags, the alt tag is not parsed at all.
                if (!parser.skipTags())
                    try {
                        // BaseTag.factory parses the alt text starting at offset 0. Each tag it
                        // parses is added to the picture in the current shape state.
                        parser.getShapeState().pict.addTag(BaseTag.factory(altRaw, 0, true));
                    } catch (TagException ex) {
                        // Ignore invalid tags
                    }
            }
            // Two type values are recognised: "#_x0000_t75" locks the picture, and "#_x0000_t202"
            // turns the shape into a textbox. Any other type, or no type at all, leaves the
            // picture as it is.
            String type = atts.get("type");
            // Default border width 0 and border type 1. The stroke attributes below may replace
            // them before the border is built.
            int border = 0, strokeType = 1;
            ColorProperty color;
            RgbProperty strokeColor = null;
            if (type != null)
                if (type.equals("#_x0000_t75"))
                    parser.getShapeState().pict.setLocked(true);
                else if (type.equals("#_x0000_t202")) {
                    // The textbox wraps the existing picture and becomes the block. pict is set to
                    // null, so the end handler sees a block that is not an ElementPict.
                    parser.getShapeState().textbox = new ElementTextbox(parser.getShapeState().pict);
                    parser.getShapeState().block = parser.getShapeState().textbox;
                    parser.getShapeState().pict = null;
                    border = 20;
                    strokeColor = RgbProperty.BLACK;
                }
            // The id attribute names the shape only when it is a textbox.
            if (parser.getShapeState().textbox != null) {
                String id = atts.get("id");
                if (id != null)
                    parser.getShapeState().textbox.getName().setValue(id);
            }
            String stroke = atts.get("stroked");
            // stroked="f" selects border type 26 in place of 1.
            if ((stroke != null) && stroke.equals("f"))
                strokeType = 26;

            // The same local variable is reused for each attribute in turn. filled="f" gives the
            // block a "none" background.
            stroke = atts.get("filled");
            if ((stroke != null) && stroke.equals("f"))
                parser.getShapeState().block.background = new Background("none", null, null);

            stroke = atts.get("strokecolor");
            if ((stroke != null) && (stroke.length() > 0))
                strokeColor = new RgbProperty(stroke);

            // parseMeasure converts the weight, and the result replaces the textbox default of 20.
            stroke = atts.get("strokeweight");
            if ((stroke != null) && (stroke.length() > 0))
                border = parseMeasure(stroke);

            color = new ColorProperty(strokeColor);
            // Built only after stroked, strokecolor and strokeweight have all been read. A textbox
            // type defaults to width 20 and black unless those attributes override it.
            parser.getShapeState().block.border = Border.create(strokeType, border, color);

            stroke = atts.get("fillcolor");
            // This runs after the filled="f" check, so a valid fillcolor replaces the "none"
            // background with a solid one. An unparseable color leaves the earlier background in
            // place.
            if ((stroke != null) && (stroke.length() > 0)) {
                color = null;
                try {
                    color = new ColorProperty(new RgbProperty(stroke));
                } catch (NumberFormatException nfe) {
                    // we don't care
                }
                if (color != null)
                    parser.getShapeState().block.background = new Background("solid", null, color);
            }
            // The style attribute is applied to the block only after its border and background
            // have been set.
            parser.applyShapeStyle(parser.getShapeState().block, atts.get("style"));
            // The gfxdata value is stored as the raw attribute string.
            String binData = atts.get("o:gfxdata");
            if ((binData != null) && (binData.length() > 0))
                parser.getShapeState().block.getGfxData().setValue(binData);
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws WordMLException {
            // Only picture blocks are sized here. A textbox created from type t202 returns at
            // once.
            if (!(parser.getShapeState().block instanceof ElementPict))
                return;

            // Reaching this point means the block is an ElementPict. The sizing below reads
            // positions from the picture and from the block.
            ElementPict picture = parser.getShapeState().pict;
            // Pictures inside a paragraph get a reference frame when none was set.
            if (picture.getReferenceFrame() == null && (parser.getContainer().paragraph != null))
                picture.referenceFrame = new ReferenceFrame((byte) 20);

            // move the margins into the position
            if ((picture.getTop() == 0) && (picture.getMargin().getTop() != 0)) {
                // Example: top 0 with a margin top of 100 gives top 100 and margin top 0.
                // setMargin takes left first and top second, so only the side that moved is given
                // a value.
                picture.top = picture.getMargin().getTop();
                picture.setMargin(null, new Integer(0), null, null);
            }
            if ((picture.getLeft() == 0) && (picture.getMargin().getLeft() != 0)) {
                picture.left = picture.getMargin().getLeft();
                picture.setMargin(new Integer(0), null, null, null);
            }

            // A cache of -1 means no image data was attached. Unlocking the picture stops it from
            // being emitted and sized as an image below.
            if (picture.getCache() == -1) {
                // no picture data was loaded, so it's probably a bad link
                picture.setLocked(false);
            }

            // Only a locked picture whose image data loaded goes on to padding and sizing.
            if (!picture.isLocked())
                return;

            // Wrap type 110 clears two of the padding sides and leaves the others as they are.
            if (parser.getShapeState().block.getWrap().getWrapType() == 110)
                parser.getShapeState().block.setPadding(new Integer(0), null, new Integer(0), null);

            // we need to know picture size in pixels, so load data as image
            try {
                // The cache value is the picture index that BinaryDataTag or an image lookup
                // stored.
                DocHeader.PictData pictData = parser.document.getHeader().getPicture(picture.getCache());
                // Formats 9 and 7 are not read as bitmaps. Their size is taken from the shape
                // alone, as in the else branch.
                if ((pictData.getFormat2() != 9) && (pictData.getFormat2() != 7)) {
                    // The parser's DPI is passed for both axes to readBitmapHeader.
                    ImageInfo imageInfo = ImageHandler.readBitmapHeader(pictData.getData(), pictData.getFormat2(), parser.dpi, parser.dpi);
                    picture.setXExt(imageInfo.getSizeX());
                    picture.setYExt(imageInfo.getSizeY());
                    // Gives the shown width as a percentage of the bitmap's natural size. 72 * 20
                    // = 1440 units per inch, and an image DPI of -1 falls back to the parser's
                    // DPI. For example, a width of 1440 with no extents, at 96 DPI and 96 pixels
                    // wide, gives 100. Results below 1 are clamped to 1.
                    int w2 = ((picture.getStartIndex() + picture.getExtent2().getLeft() + picture.getExtent2().getRight()) * 100 *
                            (imageInfo.getDpiX() == -1 ? parser.dpi : imageInfo.getDpiX())) / (imageInfo.getSizeX() * 72 * 20);
                    picture.getWidth().setValueNoDirty((w2 < 1) ? 1 : w2);
                    // Same formula as the width, but vertical. Example: a block end index of 720
                    // with no extents, at 96 DPI and 48 pixels tall, gives 720 * 100 * 96 / (48 *
                    // 1440) = 100.
                    int h2 = ((parser.getShapeState().block.getEndIndex() + picture.getExtent2().getTop() + picture.getExtent2().getBottom()) * 100 *
                            (imageInfo.getDpiY() == -1 ? parser.dpi : imageInfo.getDpiY())) / (imageInfo.getSizeY() * 72 * 20);
                    picture.getHeight().setValueNoDirty((h2 < 1) ? 1 : h2);
                } else {
                    // size taken from the shape: twips to pixels at the parser's resolution
                    picture.setXExt((parser.getShapeState().block.getStartIndex() * parser.dpi + 720) / 1440);
                    // Adding 720 before dividing by 1440 rounds to the nearest pixel. Example: 10
                    // units at 96 DPI gives (960 + 720) / 1440 = 1.
                    picture.setYExt((parser.getShapeState().block.getEndIndex() * parser.dpi + 720) / 1440);
                }
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }

        }

    }

    /**
     * Changes the current block's border from a VML stroke tag: its colour and dash style. The
     * block must already have a border, such as the one ShapeTag builds.
     */
    private static class StrokeTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            String w = atts.get("color");
            if ((w != null) && (w.length() > 0)) {
                Diagnostics.trap();
                // copyWith returns a new border, which replaces the old one. Only the colour
                // argument is non-null.
                parser.getShapeState().block.border = parser.getShapeState().block.border.copyWith(null, null, new ColorProperty(w), null, null, null);
            }
            // Order matters: "solid" gives style 1, any value containing "dash" gives 5, and one
            // containing only "dot" gives 4. So "dashdot" gives 5, and an unknown value leaves the
            // style unchanged.
            w = atts.get("dashstyle");
            if ((w != null) && (w.length() > 0))
                if (w.equals("solid"))
                    parser.getShapeState().block.border = parser.getShapeState().block.border.copyWithStyle(Integer.valueOf(1), null, null);
                else if (w.contains("dash"))
                    parser.getShapeState().block.border = parser.getShapeState().block.border.copyWithStyle(Integer.valueOf(5), null, null);
                else if (w.contains("dot"))
                    parser.getShapeState().block.border = parser.getShapeState().block.border.copyWithStyle(Integer.valueOf(4), null, null);
        }
    }

    /**
     * Attaches image data to the current picture, then sets its title and crop from VML imagedata
     * attributes.
     */
    private static class ImageDataTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            // In element type 7 input, the image comes from a named binary-data block rather than
            // from a relationship.
            if (parser.elementType == 7) {
                String src = atts.get("src");
                if ((src != null) && (src.length() > 0)) {
                    parser.currentName = src;
                    // src names binary data already stored by BinaryDataTag under that name; a src
                    // with none, such as a linked image, sets no cache. The id is looked up, not
                    // created.
                    Integer id = parser.relsToImageId.get(src);
                    if (id != null)
                        parser.getShapeState().pict.setCache(id);
                }
            } else {
                // In any other element type, the image comes from the relationship named by r:id,
                // resolved by lookupImageId.
                String src = atts.get("r:id");
                if ((src != null) && (src.length() != 0))
                    parser.lookupImageId(src);
                else {
                    // With no r:id there is no image to load, so the picture is unlocked and not
                    // emitted as one. pict is null for a textbox.
                    if (parser.getShapeState().pict != null)
                        parser.getShapeState().pict.setLocked(false);
                    return;
                }
            }
            String s = atts.get("o:title");
            if ((s != null) && (s.length() > 0))
                parser.getShapeState().pict.setName2(s);

            // Each side remains null unless its attribute is present. parseMeasure converts the
            // attribute text.
            Integer t = null, l = null, r = null, b = null;
            s = atts.get("croptop");
            if (s != null)
                t = Integer.valueOf(parseMeasure(s));
            s = atts.get("cropleft");
            if (s != null)
                l = Integer.valueOf(parseMeasure(s));
            s = atts.get("cropright");
            if (s != null)
                r = Integer.valueOf(parseMeasure(s));
            s = atts.get("cropbottom");
            if (s != null)
                b = Integer.valueOf(parseMeasure(s));
            // setCrop is called only when at least one side was given, and sides not given stay
            // null.
            if ((t != null) || (l != null) || (r != null) || (b != null))
                parser.getShapeState().pict.setCrop(l, t, r, b);
        }
    }

    /**
     * Gathers a base64 binary-data block, decodes it at the end tag, and registers it as a header
     * picture. The current picture must exist so the resulting index can be attached to it.
     */
    private static class BinaryDataTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            // May be null when w:name is absent. The same name later supplies the image type and
            // the key in relsToImageId.
            parser.currentName = atts.get("w:name");
            // Base64 text is gathered across handleText calls and decoded only in handleEnd.
            parser.output = new ByteArrayOutputStream();
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws WordMLException {
            try {
                // stringToTypeNoError derives the image type from the name. addPicture returns the
                // index that the picture stores as its cache.
                int n = parser.document.getHeader().addPicture(parser.currentName, HtmlImage.stringToTypeNoError(parser.currentName),
                        Base64Encoder.decode(parser.output.toByteArray()));
                parser.getShapeState().pict.setCache(n);
                // The stream is closed and dropped once decoded, so any text arriving after the
                // end would find output null.
                parser.output.close();
                parser.output = null;
                // Recorded by name so that a later imagedata src can find this picture.
                parser.relsToImageId.put(parser.currentName, n);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleText(WordMLParser parser, String tag, String ch) throws WordMLException {
            try {
                // The base64 alphabet is ASCII, so the default charset encodes it byte for byte.
                parser.output.write(ch.getBytes());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }


    /**
     * Converts DrawingML crop fractions into absolute crop lengths on the current picture, based
     * on the block's visible size.
     */
    private static class CropTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            // left, right, top, bottom in thousandths of a percent (100000 is the whole size).
            Integer c1 = null, c2 = null, c3 = null, c4 = null;
            String s;
            s = atts.get("l");
            // Integer.valueOf rejects non-integer text with a NumberFormatException, which is not
            // caught in this handler.
            if (s != null)
                c1 = Integer.valueOf(s);
            s = atts.get("r");
            if (s != null)
                c2 = Integer.valueOf(s);
            s = atts.get("t");
            if (s != null)
                c3 = Integer.valueOf(s);
            s = atts.get("b");
            if (s != null)
                c4 = Integer.valueOf(s);
            if ((c1 == null) && (c2 == null) && (c3 == null) && (c4 == null))
                // no crop, ignore tag.
                return;

            // block.getStartIndex() means width, and block.getEndIndex() means height
            float relativeWidth = (int)(parser.getShapeState().block.getStartIndex() / (1 - ((float) (c1 == null ? 0 : c1.intValue())) / 100000 -
                    ((float) (c2 == null ? 0 : c2.intValue())) / 100000));
            float relativeHeight = (int)(parser.getShapeState().block.getEndIndex() / (1 - ((float) (c3 == null ? 0 : c3.intValue())) / 100000 -
                    ((float) (c4 == null ? 0 : c4.intValue())) / 100000));

            // Turns a fraction into a length. Continuing the example, 10000 * 10000 / 100000 =
            // 1000 for the left side, rounded half away from zero.
            if (c1 != null)
                c1 = (int)LengthUnits.roundHalfAway(((float) c1.intValue()) * relativeWidth / 100000);
            if (c2 != null)
                c2 = (int)LengthUnits.roundHalfAway(((float) c2.intValue()) * relativeWidth / 100000);
            if (c3 != null)
                c3 = (int)LengthUnits.roundHalfAway(((float) c3.intValue()) * relativeHeight / 100000);
            if (c4 != null)
                c4 = (int)LengthUnits.roundHalfAway(((float) c4.intValue()) * relativeHeight / 100000);

            // setCrop takes left, top, right, bottom, while c1..c4 were read as l, r, t, b. Hence
            // the reordering here.
            parser.getShapeState().pict.setCrop(c1, c3, c2, c4);
        }
    }

    /**
     * Handles a DrawingML drawing. It pushes a fresh shape state whose picture is also its block,
     * and captures the drawing's XML so the XML can be kept when no picture or textbox results.
     */
    private static class DrawingTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            // Each drawing gets its own shape state and capture. handleEnd must pop the state
            // through finishElement.
            ElementHolder holder = parser.pushShapeState();
            holder.pict = new ElementPict();
            holder.block = holder.pict;
            // The drawing's handlers are registered right after the shape state is pushed and
            // before the capture begins.
            parser.registerImageIds(drawingTags);
            try {
                parser.xmlReader.beginCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws WordMLException {
            // Every path must either consume or discard the capture begun in handleStart. That
            // includes the early footnote return, which goes through finally.
            boolean discardCapture = true;
            try {
                // While a footnote is pending, nothing is added to the body, but the shape state
                // is still popped.
                if (parser.hasFootnote) {
                    parser.finishElement();
                    return;
                }

                // The checks run in priority order: a locked picture first, then a non-picture
                // block such as a textbox, and only then the captured drawing XML for element type
                // 8.
                if ((parser.getShapeState().pict != null) && parser.getShapeState().pict.isLocked())
                    parser.getContainer().listBody.add(parser.getShapeState().pict);
                else if ((parser.getShapeState().block != null) && !(parser.getShapeState().block instanceof ElementPict))
                    parser.getContainer().listBody.add(parser.getShapeState().block);
                else if (parser.elementType == 8) {
                    // keep the captured drawing XML together with its images
                    try {
                        // Cleared before endCapture so that the finally block never discards a
                        // capture that has already been consumed, even if endCapture throws.
                        discardCapture = false;
                        String style = parser.xmlReader.endCapture();
                        // Loads the images that the captured XML refers to, so the drawing carries
                        // its own image data.
                        List<ElementDrawing.DrawingImage> imageList = parser.loadDrawingImages(style);
                        ElementDrawing drawing = new ElementDrawing();
                        drawing.setStyle(style);
                        drawing.addImages(imageList);
                        parser.getContainer().listBody.add(drawing);
                    } catch (IOException ex) {
                        throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
                    } catch (TinyException ex) {
                        throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
                    }
                }
                // Pops the shape state pushed in handleStart, then clears currentName for the next
                // element. An exception thrown earlier skips both.
                parser.finishElement();
                parser.currentName = null;
            } finally {
                // On the paths that never called endCapture, the capture from handleStart is
                // dropped here.
                try {
                    if (discardCapture)
                        parser.xmlReader.discardCapture();
                } catch (IOException ex) {
                    throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
                }
            }
        }
    }

    /**
     * Reads the OLE object attributes into the current shape state's oleObject. That object exists
     * only inside an ObjectTag.
     */
    private static class OleObjectHandler extends Handler {

        @Override
        void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws TinyException, WordMLException {
            String src = atts.get("r:id");
            if ((src != null) && (src.length() > 0)) {
                parser.getShapeState().oleObject.setProgId(src);
                // Loads the part named by r:id. This runs only when r:id is non-empty, and may
                // throw TinyException or WordMLException.
                parser.loadPart(src);
            }
            src = atts.get("ProgID");
            // Set even when ProgID is missing, so the name may become null.
            parser.getShapeState().oleObject.setName2(src);
        }
    }

    /**
     * Handles an embedded object. It pushes a shape state holding one ElementObject and captures
     * the object's XML, and at the end emits either the object with that XML or a plain picture in
     * its place.
     */
    private static class ObjectTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            // The same object serves as oleObject, pict and block, so picture and block handlers
            // act on it too.
            ElementHolder holder = parser.pushShapeState();
            // The element type decides how the object is built.
            ElementObject object = new ElementObject(parser.elementType);
            holder.oleObject = object;
            holder.pict = object;
            holder.block = object;
            parser.registerImageIds(objectTags);
            try {
                parser.xmlReader.beginCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
            // The outer finally pops the shape state and clears currentName on every path,
            // including exceptions and the early return.
            try {
                ElementObject object = parser.getShapeState().oleObject;
                try {
                    // Without an embedded file, the capture is discarded and a plain picture built
                    // from the object is emitted instead. The finally block still runs
                    // finishElement and clears currentName on this early return.
                    if (object.getEmbeddedFile() == null) {
                        parser.xmlReader.discardCapture();
                        log.warn("Embedded OLE Object " + object.getObjectName()
                                + " has no embedded file. Replacing with picture of last rendering.");
                        ElementPict pict = new ElementPict(object);
                        parser.getContainer().listBody.add(pict);
                        return;
                    }
                    // Ending the capture stores everything recorded since handleStart as the
                    // object's XML.
                    object.setObjectXml(parser.xmlReader.endCapture());
                } catch (IOException ex) {
                    throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
                }
                // Reached only when an embedded file exists and the capture succeeded.
                parser.getContainer().listBody.add(object);
            } finally {
                parser.finishElement();
                parser.currentName = null;
            }
        }
    }

    /**
     * Handles a DrawingML blip. At start it attaches the image named by r:embed, and at end it
     * sizes the picture the same way ShapeTag does.
     */
    private static class BlipTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            String embed = atts.get("r:embed");
            // With no r:embed, no image is looked up, and the picture keeps whatever cache it had.
            if (embed != null)
                parser.lookupImageId(embed);
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
            // Same sizing rule as ShapeTag.handleEnd. Only locked pictures with loaded data are
            // sized.
            if (!parser.getShapeState().pict.isLocked())
                return;
            try {
                DocHeader.PictData pictData = parser.document.getHeader().getPicture(parser.getShapeState().pict.getCache());
                // Formats 9 and 7 take their pixel size from the block, rounding to the nearest
                // pixel, and return before any bitmap is read.
                if ((pictData.getFormat2() == 9) || (pictData.getFormat2() == 7)) {
                    parser.getShapeState().pict.setXExt((parser.getShapeState().block.getStartIndex() * parser.dpi + 720) / 1440);
                    parser.getShapeState().pict.setYExt((parser.getShapeState().block.getEndIndex() * parser.dpi + 720) / 1440);
                    return;
                }
                // Fetches the same picture entry again by its cache index, this time to read its
                // data.
                ImageInfo imageInfo = ImageHandler.readBitmapHeader(
                        parser.document.getHeader().getPicture(parser.getShapeState().pict.getCache()).getData(),
                        pictData.getFormat2(), parser.dpi, parser.dpi);
                parser.getShapeState().pict.setXExt(imageInfo.getSizeX());
                parser.getShapeState().pict.setYExt(imageInfo.getSizeY());
                int w2 = ((parser.getShapeState().block.getStartIndex() + parser.getShapeState().pict.getExtent2().getLeft()
                        + parser.getShapeState().pict.getExtent2().getRight()) * 100
                        * (imageInfo.getDpiX() == -1 ? parser.dpi : imageInfo.getDpiX())) / (imageInfo.getSizeX() * 72 * 20);
                // A width result below 1 is clamped to 1, as is the height below.
                parser.getShapeState().pict.getWidth().setValue((w2 < 1) ? 1 : w2);
                int h2 = ((parser.getShapeState().block.getEndIndex() + parser.getShapeState().pict.getExtent2().getTop()
                        + parser.getShapeState().pict.getExtent2().getBottom()) * 100
                        * (imageInfo.getDpiY() == -1 ? parser.dpi : imageInfo.getDpiY())) / (imageInfo.getSizeY() * 72 * 20);
                parser.getShapeState().pict.getHeight().setValue((h2 < 1) ? 1 : h2);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }

    /**
     * Records the raw XML inside this tag onto the current picture's captured-XML property.
     * handleStart and handleEnd form one capture pair.
     */
    private static class XmlCaptureTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            try {
                parser.xmlReader.beginCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
            try {
                // Stores the raw XML found between the start and end of this tag. A picture must
                // be in the current shape state.
                parser.getShapeState().pict.getCapturedXml().setValue(parser.xmlReader.endCapture());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }

    /**
     * Registers the subTags handlers when this tag starts. It adds no content of its own.
     */
    private static class SubTagsHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            parser.registerImageIds(subTags);
        }
    }
}
