/*
 * Turns RTF control words into changes on the Document being built. Each control word has a small
 * RtfControl handler that receives the reader and the token and edits shared reader state: the
 * picture in progress from getPictInfo, the current block of the current shape, or the pair made
 * of baseChar and the current level char. Character handlers follow one pattern: they compare the
 * new value with baseChar and, only when it differs, write it to baseChar and to the level char if
 * one exists. initDefaults prepares the default styles, defaultPara, docChar and baseChar; the
 * plain handler calls it before comparing, so those objects exist before any reset. Shape edge
 * handlers depend on order: left must come before right and top before bottom, because width and
 * height are computed from the edge already stored.
 */
package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.TemplateLoader;

/**
 * Reads RTF into a Document. Each control word is handled by an RtfControl. Character handlers
 * change baseChar and, when present, the current level char together.
 */
public class RtfReader implements TemplateLoader {

/**
 * Dpi used for the document. 96 is the MS Word default.
 */
public int dpi = 96;

/**
 * One handler per control word. It receives the reader and the token, and may throw to stop
 * parsing.
 */
private interface RtfControl {
    /**
     * Implementations read tok.value and, for on/off tags, tok.kind. An IOException or
     * RtfException thrown here leaves the handler and ends the current step of parsing.
     */
    void apply(RtfReader reader, RtfToken token) throws IOException,
            RtfException;
}

/**
 * The document being built.
 */
private Document document;

/**
 * Default font character properties.
 */
private ElementChar docChar;

/**
 * Base document paragraph properties.
 */
private ElementPara defaultPara;

/**
 * Base character properties. This we are not just setting explicitly at the current char level because we need to "toggle" the font settings.
 */
private ElementChar baseChar;

/**
 * Token source for the rtf input.
 */
private ElementTable2 elementTable;

private ElementRow currentRow;

private Border currentBorder;

/**
 * List of char properties for the current font level.
 */
ArrayList items = new ArrayList<>();

/**
 * Passed to the next picture group and then reset to 0.
 */
private int fontCollection;

/**
 * Read by the pict and picture handlers when they construct a PictureGroup; both then call
 * setFontCollection(0), so the value reaches exactly one group.
 */
private int fontCollection() {
    return fontCollection;
}

/**
 * Plain setter; the picture handlers use it to reset the pending value to 0 after handing it on.
 */
private void setFontCollection(final int fontCollection) {
    this.fontCollection = fontCollection;
}

/**
 * Guards initDefaults(true) so that the style setup, the headerComplete call with clearDirty true
 * and the char default copy run past the guard only once per reader; initDefaults(false) neither
 * reads nor sets it.
 */
private boolean defaultsApplied    = false;

/**
 * Name of the style with id 1, taken in initDefaults and written into every body paragraph whose
 * style is not set.
 */
private String defStyleName;

/**
 * Set once docChar and baseChar have been built, so later initDefaults calls keep the existing
 * objects and any toggles already applied to baseChar.
 */
private boolean charStyleCreated = false;


/**
 * The 47 mask is used for every copy from docChar, here and in the plain handler. Changing it in
 * one place makes the two resets differ.
 */
private void applyCharDefaults() {
    // we are not just setting explicitly at the current char level because we need to "toggle" the font settings.
    baseChar.assign(docChar, 47);

    // any paragraphs in document where the style is not set get set to our default style
    // (we have not set the actual values because Normal/DefaultParagraphFont may have not been set yet).
    for (Element el : (Iterable<Element>) document.getBody())
        if (el instanceof ElementChar) {
            // Char elements already in the body get the same masked copy from docChar as baseChar,
            // so text read before the defaults were ready ends up matching them.
            ElementChar elc = (ElementChar) el;
            elc.assign(docChar, 47);
        } else if (el instanceof ElementPara) {
            // Paragraphs keep any style they already have; only an unset style is filled, and it
            // is written without marking it dirty.
            ElementPara elp = (ElementPara )el;
            if (!elp.getProps().getStyle().isSet())
                 elp.getProps().getStyle().setValueNoDirty(defStyleName);
        }
}

/**
 * Initialize documents default values.
 *
 * @param clearDirty If true, clears all dirty flags.
 */
void initDefaults(final boolean clearDirty) {
    // apply cannot be called before the end of the header, because new items may be defined in the body.
    if (clearDirty) {
        // A second initDefaults(true) returns here at once. The flag is set before any setup work,
        // so everything below on the clearDirty path runs a single time.
        if (defaultsApplied)
            return; // already done.
        defaultsApplied = true;
    }

    // Default styles are ensured only on the clearDirty path. Each name is paired with an id, and
    // id 1 is the one looked up below through getDefStyle(1) to find the default paragraph style.
    if (clearDirty) {
        // we need these styles early, so define here for when running out of sequence.
        ensureDefStyle("Normal", 1);
        ensureDefStyle("DefaultParagraphFont", 2);
        ensureDefStyle("TableNormal", 3);
        ensureDefStyle("NoList", 4);
    }

    // The font table size is sampled before headerComplete runs. The same flag then decides both
    // whether the char defaults are created and whether applyDefaultFont runs.
    boolean fontEmpty = (document.getHeader().fontCollection().size() == 0);
    // headerComplete runs on every call that gets this far, with the same clearDirty flag;
    // initDefaults(false) skips only the guard, the style setup and the final default copy.
    this.document.getHeader().headerComplete(clearDirty);

    // If no style has id 1, defStyleName stays as it was, and applyCharDefaults then writes that
    // value into unstyled paragraphs.
    final ParaStyle defStyle = this.document.getHeader().getDefStyle(1);
    if (defStyle != null) {
        // Replaced on each call that finds style id 1, so the value used by applyCharDefaults is
        // the one found on the clearDirty pass.
        defStyleName = defStyle.getName();
        // The merge must happen before docChar is built below, because docChar takes its starting
        // values from defaultPara.
        mergeStyleProps(defaultPara, defStyle);
    }

    // docChar and baseChar are created at most once, and only when the font table was not empty.
    // baseChar starts as a copy built from docChar, so both begin equal.
    if ((!fontEmpty) && (!charStyleCreated)) {
        charStyleCreated = true;
        // docChar is built from defaultPara after the style chain was merged into it, and then
        // gets the fixed default font sizes.
        docChar = new ElementChar(defaultPara);
        setDefaultFontSize(docChar);
        // baseChar and docChar are distinct objects; the plain handler compares them with equals
        // to decide whether a reset is needed.
        baseChar = new ElementChar(docChar);
    }

    if (clearDirty) {
        // applyDefaultFont runs before applyCharDefaults, because the latter copies docChar into
        // baseChar and into every body char element.
        if (fontEmpty)
            applyDefaultFont();
        // If the font table was empty, applyDefaultFont has already run on the line above, so the
        // copy here sees whatever it set up.
        applyCharDefaults();
    }
}

/**
 * Merges the style and then each basedOn ancestor into defaultPara, nearest style first. The walk
 * ends when getStyle returns null.
 */
private void mergeStyleProps(ElementPara defaultPara, ParaStyle style) {
    // The style passed in is merged first and then each ancestor in turn, each looked up in the
    // document header by the basedOn value of the previous one.
    while (style != null) {
        defaultPara.getProps().markSetIfDifferent(style.getPara().getProps());
        style = this.document.getHeader().getStyle(style.getBasedOn().getValue());
    }
}

/**
 * Called only for a freshly created docChar, before baseChar is built from it.
 */
private void setDefaultFontSize(ElementChar ec) {
    // The regular and complex-script sizes get the same value, set without marking them dirty.
    ec.getFontSize().setValueNoDirty(24);
    ec.getFontSizeCs().setValueNoDirty(24);
}

/**
 * The picture handlers write into the picture from getPictInfo and expect a picture group to be in
 * progress when their tag arrives.
 */
private static class RtfPictScaleYControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Scale is clamped to at least 1, so 0 or a negative value becomes 1.
        reader.getPictInfo().pict.getyScale().setValue(Math.max(tok.value, 1));
    }
}

/**
 * Same clamp as the vertical scale: a value of 0 stores 1, and 150 stores 150.
 */
private static class RtfPictScaleXControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().pict.getxScale().setValue(Math.max(tok.value, 1));
    }
}

/**
 * Goal sizes go into the width and height fields, while the extent handlers below set the separate
 * pixel dimensions.
 */
private static class RtfPictGoalXControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Goal sizes are clamped the same way: 0 becomes 1.
        reader.getPictInfo().pict.getWidth().setValue(Math.max(tok.value, 1));
    }
}

/**
 * Height counterpart of the goal width handler; a value of -5 stores 1, and 3000 stores 3000.
 */
private static class RtfPictGoalYControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().pict.getHeight().setValue(Math.max(tok.value, 1));
    }
}

/**
 * The extent handlers set only the pixel size; the goal width and height fields are left as they
 * are.
 */
private static class RtfPictExtXControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Converts the extent to pixels by dividing by 26.4375 and adding 0.5 before the int cast,
        // which rounds to the nearest pixel for non-negative input. For example, 2644 / 26.4375 ≈
        // 100.01, plus 0.5 gives 100.51, which truncates to 100. Negative input truncates toward
        // zero instead, so -100 becomes -3.
        reader.getPictInfo().pict
                .setPixelWidth((int) ((tok.value / 26.4375F) + .5F));
    }
}

private static class RtfPictExtYControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Same conversion as the width: 5288 / 26.4375 ≈ 200.02, which rounds to 200 pixels.
        reader.getPictInfo().pict
                .setPixelHeight((int) ((tok.value / 26.4375F) + .5F));
    }
}

/**
 * Crop values are stored exactly as given, with no clamp, so zero and negative values pass through
 * unchanged.
 */
private static class RtfPictCropTopControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().pict.getCrop().getTop().setValue(tok.value);
    }
}

/**
 * Right crop, stored as given like the other three crop edges.
 */
private static class RtfPictCropRightControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().pict.getCrop().getRight()
                .setValue(tok.value);
    }
}

/**
 * Left crop, stored as given; no check against the right crop is made.
 */
private static class RtfPictCropLeftControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().pict.getCrop().getLeft().setValue(tok.value);
    }
}

/**
 * Bottom crop, stored as given; no check against the top crop is made.
 */
private static class RtfPictCropBotControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().pict.getCrop().getBottom().setValue(tok.value);
    }
}

/**
 * Marks the picture as a metafile of bitmap type 6 and as legit. The token value is checked first,
 * so a rejected value leaves both fields as they were.
 */
private static class RtfMetaFileControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Only metafile type 8 is accepted. Any other value stops parsing with error 9 at the
        // current line and column.
        if (tok.value != 8)
            throw new RtfException(9, reader.elementTable.getLine(),
                    reader.elementTable.getColumn());
        reader.getPictInfo().bitmapType = 6;
        reader.getPictInfo().pict.setLegit(true);
    }
}

/**
 * Each format handler stores its own bitmapType and calls setLegit(true). A later format tag in
 * the same picture overwrites bitmapType, so the last one seen wins.
 */
private static class RtfEmfControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().bitmapType = 8;
        reader.getPictInfo().pict.setLegit(true);
    }
}

/**
 * Format tag with bitmapType 1; the token value is not read.
 */
private static class RtfPngControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().bitmapType = 1;
        reader.getPictInfo().pict.setLegit(true);
    }
}

/**
 * Format tag with bitmapType 2; the token value is not read.
 */
private static class RtfJpegControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getPictInfo().bitmapType = 2;
        reader.getPictInfo().pict.setLegit(true);
    }
}

/**
 * Starts a picture group, adds it through addElement and, when a shape is current, links the new
 * picture into that shape.
 */
private static class RtfPictControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // if we are already creating a picture, ignore.
        if (reader.getPictInfo() != null)
            return;

        // added new pict group that must be dealt with.
        ShapeGroup shape = reader.getCurrentShape();
        PictureGroup pic = new PictureGroup(reader, reader.fontCollection());
        reader.addElement(pic);
        // The collection is handed to this picture and then reset to 0, so a following picture
        // does not inherit it.
        reader.setFontCollection(0);

        // put pointer in the shape
        if (shape != null)
            shape.setPict(pic.getPicture2().pict);
    }
}

/**
 * Also hands the pending font collection value to the new group and resets it, the same as the
 * pict handler does.
 */
private static class RtfPictureControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Unlike the pict handler, this always starts a new group, even while a picture is in
        // progress, and never links it to a shape.
        reader.addElement(new PictureGroup(reader, reader
                .fontCollection()));
        reader.setFontCollection(0);
    }
}

/**
 * The textbox is created on whatever shape getCurrentShape returns at this moment.
 */
private static class RtfShapeTextboxControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Requires a current shape; there is no null check here.
        reader.getCurrentShape().createTextbox();
    }
}

private static class RtfShapeZOrderControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Z-order is dropped when there is no current shape.
        ShapeGroup shape = reader.getCurrentShape();
        // The value goes to whichever block the shape reports as current at this moment, with no
        // range check.
        if (shape != null)
            shape.getCurrentBlock().getzIndex().setValue(tok.value);
    }
}

private static class RtfShapeBelowTextControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // A current block of another type ignores the tag, and so does a missing shape.
        ShapeGroup shape = reader.getCurrentShape();
        // Behind-text applies only when the current block is a picture. Only the value 1 means
        // behind, and any other value clears it.
        if ((shape != null) && (shape.getCurrentBlock() instanceof ElementPict))
            ((ElementPict) shape.getCurrentBlock()).getBehindDoc().setValue(
                    tok.value == 1);
    }
}

/**
 * Validates the tag's value only; nothing is stored in either case.
 */
private static class RtfShapeWrapSideControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Outside a shape, any value is ignored. Inside a shape, only 0 is allowed and anything
        // else throws.
        if ((reader.getCurrentShape() != null) && (tok.value != 0))
            throw new IllegalArgumentException("illegal tag \\shpwrk"
                    + tok.value);
    }
}

/**
 * Maps the wrap value to a wrap byte and fills in default anchors. With no current shape the tag
 * is ignored entirely, so even an out-of-range value does not throw.
 */
private static class RtfShapeWrapControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        ShapeGroup shape = reader.getCurrentShape();
        if (shape != null) {
            // Only values 1 to 5 are valid. 2 and 4 give the same wrap. 3 and 5 give the same wrap
            // and also zero the left and right padding. Any other value throws.
            switch (tok.value) {
                // Example: value 3 stores wrap 110 and sets the left and right padding to 0, while
                // top and bottom padding keep their values.
                case 1:
                    shape.getCurrentBlock().getWrap().setValue((byte) 98);
                    break;

                case 2:
                    shape.getCurrentBlock().getWrap().setValue((byte) 115);
                    break;

                case 3:
                    shape.getCurrentBlock().getWrap().setValue((byte) 110);
                    shape.getCurrentBlock().getPadding().getLeft().setValue(0);
                    shape.getCurrentBlock().getPadding().getRight()
                            .setValue(0);
                    break;

                case 4:
                    shape.getCurrentBlock().getWrap().setValue((byte) 115);
                    break;

                case 5:
                    shape.getCurrentBlock().getWrap().setValue((byte) 110);
                    shape.getCurrentBlock().getPadding().getLeft().setValue(0);
                    shape.getCurrentBlock().getPadding().getRight()
                            .setValue(0);
                    break;

                default:
                    throw new IllegalArgumentException(
                            "illegal tag \\shpwr" + tok.value);
            }
            // Relative anchors are filled in only while they are still 0. An earlier horizontal or
            // vertical positioning tag keeps its value. The defaults 10 and 20 are the same values
            // the column and paragraph positioning handlers set.
            if (shape.getCurrentBlock().getPositionHorizontalRelative()
                    .getValue() == 0)
                shape.getCurrentBlock().getPositionHorizontalRelative().setValue(
                        (byte) 10);
            // Example: if RtfShapeBxPgControl already stored 2, a later wrap keeps the horizontal
            // 2 but still sets the vertical anchor to 20 when it is still 0.
            if (shape.getCurrentBlock().getPositionVerticalRelative()
                    .getValue() == 0)
                shape.getCurrentBlock().getPositionVerticalRelative().setValue(
                        (byte) 20);
        }
    }
}

private static class RtfShapeBottomControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Height is bottom minus the current top, so the top tag must already have been applied.
        // The result is clamped to at least 1. For example, top 100 and bottom 400 give 300, and
        // bottom 50 gives 1. This handler requires a current shape and does not check for null.
        reader.getCurrentShape().getCurrentBlock().getHeight().setValue(
                Math.max(tok.value
                                - reader.getCurrentShape().getCurrentBlock()
                                .getTop().getValue(), 1));
    }
}

/**
 * Stores the top edge that the bottom handler subtracts from. This handler ignores the tag with no
 * current shape, while the bottom handler expects one.
 */
private static class RtfShapeTopControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        ShapeGroup shape = reader.getCurrentShape();
        if (shape != null)
            shape.getCurrentBlock().getTop().setValue(tok.value);
    }
}

private static class RtfShapeRightControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Width is right minus the current left, so the left tag must come first. The result is
        // clamped to at least 1. For example, left 200 and right 1200 give 1000.
        reader.getCurrentShape().getCurrentBlock().getWidth().setValue(
                Math.max(tok.value
                                - reader.getCurrentShape().getCurrentBlock()
                                .getLeft().getValue(), 1));
    }
}

private static class RtfShapeLeftControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Requires a current shape. Left must be set before right for the width to be correct.
        reader.getCurrentShape().getCurrentBlock().getLeft()
                .setValue(tok.value);
    }
}

private static class RtfBinControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Binary data is never accepted. Reaching this tag always aborts with error 8 at the
        // current position.
        throw new RtfException(8, reader.elementTable.getLine(),
                reader.elementTable.getColumn());
    }
}

/**
 * RtfShapeByParControl, RtfShapeByPgControl and RtfShapeByMarControl store 20, 2 and 1 into the
 * same vertical anchor, so the last one seen wins. A wrap tag that comes after them keeps their
 * value, since it is no longer 0.
 */
private static class RtfShapeByParControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Vertical relative 20 is the same default the wrap handler applies when nothing was set.
        reader.getCurrentShape().getCurrentBlock()
                .getPositionVerticalRelative().setValue(
                        (byte) 20);
    }
}

/**
 * Stores vertical anchor 2 unconditionally; it requires a current shape.
 */
private static class RtfShapeByPgControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getCurrentShape().getCurrentBlock()
                .getPositionVerticalRelative().setValue(
                        (byte) 2);
    }
}

/**
 * Stores vertical anchor 1 unconditionally; it requires a current shape.
 */
private static class RtfShapeByMarControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getCurrentShape().getCurrentBlock()
                .getPositionVerticalRelative().setValue(
                        (byte) 1);
    }
}

/**
 * The horizontal anchor handlers reuse the codes of the vertical ones: 2 here, 1 for
 * RtfShapeBxMarControl and 10 for RtfShapeBxColControl.
 */
private static class RtfShapeBxPgControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getCurrentShape().getCurrentBlock()
                .getPositionHorizontalRelative().setValue(
                        (byte) 2);
    }
}

/**
 * Stores horizontal anchor 1 unconditionally; it requires a current shape.
 */
private static class RtfShapeBxMarControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        reader.getCurrentShape().getCurrentBlock()
                .getPositionHorizontalRelative().setValue(
                        (byte) 1);
    }
}

private static class RtfShapeBxColControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // Horizontal relative 10 matches the wrap handler's default.
        reader.getCurrentShape().getCurrentBlock()
                .getPositionHorizontalRelative().setValue(
                        (byte) 10);
    }
}

/**
 * Every shape tag adds a new ShapeGroup through addElement, without checking for a group that is
 * already open.
 */
private static class RtfShapeControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        // if this is a shape group, we have something to deal with.
        reader.addElement(new ShapeGroup(reader));
    }
}

/**
 * Shared no-op handler; it reads nothing from the token and does not advance elementTable.
 */
private static class RtfIgnoreControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // ignore this tag
    }
}

private static class RtfSkipGroupControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Unlike the ignore handler, this acts on the token source, so the tokens it passes over
        // never reach any handler.
        reader.elementTable.skipGroup();
    }
}

/**
 * Each tab tag adds one ElementTab, whatever the token value is.
 */
private static class RtfTabControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        reader.addElement(new ElementTab());
    }
}

private static class RtfPlainControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Ensures docChar and baseChar exist before they are compared. Repeat calls return
        // immediately.
        reader.initDefaults(true);
        // Resets formatting only when something differs from the document defaults. Both baseChar
        // and the current level char are reset so later toggles compare against the defaults.
        if (!reader.baseChar.equals(reader.docChar)) {
            // we cannot just set explicitly at the current char level because
            // we need to "toggle" the font settings.
            reader.baseChar.assign(reader.docChar, 47);
            // getLevelChar may return null, in which case only baseChar is reset.
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.assign(reader.docChar, 47);
        }
    }
}

/**
 * Accepted and dropped; the token value is not read.
 */
private static class RtfSuperscriptPosControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // ignored
    }
}

/**
 * Looks up the color with true as the flag, like the foreground color handler, and with no special
 * case for index 0.
 */
private static class RtfUnderlineColorControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        RgbColor color = reader.getDocHeader().getColor(tok.value, true);
        // The level char is updated only when the color actually changes.
        if (!reader.baseChar.getUnderline().getColor().getRgbColor().equals(color)) {
            reader.baseChar.getUnderline().getColor().setValue(color);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getUnderline().getColor().setValue(color);
        }
    }
}

/**
 * Word underline stores type 3. The type field is shared with the single, double, thick and none
 * handlers, so the last underline tag seen decides the type.
 */
private static class RtfUnderlineWordControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        if (reader.baseChar.getUnderline().getType().getValue() != 3) {
            reader.baseChar.getUnderline().getType().setValue(3);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(3);
        }
    }
}

/**
 * Thick underline stores type 4, written only when the type differs.
 */
private static class RtfThickUnderlineControl implements RtfControl {
    @Override
    public void apply(final RtfReader reader, final RtfToken tok)
            throws IOException, RtfException {
        if (reader.baseChar.getUnderline().getType().getValue() != 4) {
            reader.baseChar.getUnderline().getType().setValue(4);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(4);
        }
    }
}

/**
 * Double underline stores type 2, written only when the type differs.
 */
private static class RtfDoubleUnderlineControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        if (reader.baseChar.getUnderline().getType().getValue() != 2) {
            reader.baseChar.getUnderline().getType().setValue(2);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(2);
        }
    }
}

/**
 * Clears the type to 0 unconditionally, even when underline is already off.
 */
private static class RtfUnderlineNoneControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        reader.baseChar.getUnderline().getType().setValue(0);
        ElementChar ec = reader.getLevelChar();
        if (ec != null)
            ec.getUnderline().getType().setValue(0);
    }
}

private static class RtfUnderlineControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Kind 4 always turns underline on. Otherwise any non-zero value turns it on and 0 turns
        // it off, so a value of 0 selects type 0.
        int override = ((tok.kind == 4) ||
                (tok.value != 0)) ? 1 : 0;
        // Unlike the other underline handlers, this and the none handler write the type even when
        // it is unchanged.
        reader.baseChar.getUnderline().getType().setValue(override);
        ElementChar ec = reader.getLevelChar();
        if (ec != null)
            ec.getUnderline().getType().setValue(override);
    }
}

/**
 * Vertical align uses one field: 0 off, 1 for RtfSuperscriptControl and 2 for RtfSubscriptControl.
 * A superscript tag followed by a subscript tag leaves 2.
 */
private static class RtfSuperSubOffControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        if (reader.baseChar.getVertAlign().getValue() != 0) {
            reader.baseChar.getVertAlign().setValue(0);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getVertAlign().setValue(0);
        }
    }
}

/**
 * Stores 1 only when the field holds something else, replacing a subscript if one is set.
 */
private static class RtfSuperscriptControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        if (reader.baseChar.getVertAlign().getValue() != 1) {
            reader.baseChar.getVertAlign().setValue(1);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getVertAlign().setValue(1);
        }
    }
}

/**
 * Stores 2 only when the field holds something else, replacing a superscript if one is set.
 */
private static class RtfSubscriptControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        if (reader.baseChar.getVertAlign().getValue() != 2) {
            reader.baseChar.getVertAlign().setValue(2);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getVertAlign().setValue(2);
        }
    }
}

private static class RtfDoubleStrikethroughControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // On gives 2 and off gives 0. Because single and double strike share one field, turning
        // double off also clears single.
        int override = ((tok.kind == 4) ||
                (tok.value != 0)) ? 2 : 0;
        if (reader.baseChar.getStrikeThrough().getValue() != override) {
            reader.baseChar.getStrikeThrough().setValue(override);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getStrikeThrough().setValue(override);
        }
    }
}

private static class RtfStrikethroughControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // On gives 1 and off gives 0 in the field shared with double strike.
        int override = ((tok.kind == 4) ||
                (tok.value != 0)) ? 1 : 0;
        if (reader.baseChar.getStrikeThrough().getValue() != override) {
            reader.baseChar.getStrikeThrough().setValue(override);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getStrikeThrough().setValue(override);
        }
    }
}

private static class RtfOutlineControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Kind 4 or a non-zero value means on. The same rule is used for engrave, emboss, shadow
        // and small caps.
        boolean override = (tok.kind == 4) || (tok.value != 0);
        if (reader.baseChar.getOutline().getValue() != override) {
            reader.baseChar.getOutline().setValue(override);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getOutline().setValue(override);
        }
    }
}

/**
 * Same on/off rule as the outline handler, applied to the engrave flag.
 */
private static class RtfEngraveControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        boolean override = (tok.kind == 4) || (tok.value != 0);
        if (reader.baseChar.getEngrave().getValue() != override) {
            reader.baseChar.getEngrave().setValue(override);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getEngrave().setValue(override);
        }
    }
}

/**
 * Same on/off rule as the outline handler, applied to the emboss flag.
 */
private static class RtfEmbossControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        boolean override = (tok.kind == 4) || (tok.value != 0);
        if (reader.baseChar.getEmboss().getValue() != override) {
            reader.baseChar.getEmboss().setValue(override);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getEmboss().setValue(override);
        }
    }
}

/**
 * Same on/off rule as the outline handler, applied to the shadow flag.
 */
private static class RtfCharShadowControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        boolean override = (tok.kind == 4) || (tok.value != 0);
        if (reader.baseChar.getShadow().getValue() != override) {
            reader.baseChar.getShadow().setValue(override);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getShadow().setValue(override);
        }
    }
}

/**
 * Same on/off rule as the outline handler, applied to the small caps flag.
 */
private static class RtfSmallCapsControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        boolean override = (tok.kind == 4) || (tok.value != 0);
        if (reader.baseChar.getSmallCaps().getValue() != override) {
            reader.baseChar.getSmallCaps().setValue(override);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getSmallCaps().setValue(override);
        }
    }
}

/**
 * Accepted and dropped; the token value is not read.
 */
private static class RtfSubscriptPosControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // ignored
    }
}

/**
 * Example: with the scale at 100, a value of 100 writes nothing, while 150 writes 150 to baseChar
 * and to the level char.
 */
private static class RtfCharScaleControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // The raw tag value is stored as the scale without a range check.
        if (reader.baseChar.getScale().getValue() != tok.value) {
            reader.baseChar.getScale().setValue(tok.value);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getScale().setValue(tok.value);
        }
    }
}

/**
 * Example: value 0 gives BLACK without consulting the color table, and value 3 gives getColor(3,
 * true).
 */
private static class RtfCharForeColorControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Index 0 is black without a table lookup. Other indexes are looked up with true as the
        // second argument.
        RgbColor value = (tok.value == 0) ? RgbColor.BLACK : reader
                .getDocHeader().getColor(tok.value, true);
        if (!reader.baseChar.getForeColor().getRgbColor().equals(value))
        {
            reader.baseChar.getForeColor().setValue(value);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getForeColor().setValue(value);
        }
    }
}

/**
 * Example: value 0 gives WHITE, and value 3 gives getColor(3, false); the change is written only
 * when it differs from baseChar.
 */
private static class RtfCharBackColorControl implements RtfControl {
    @Override
    public void apply(RtfReader reader, RtfToken tok) throws IOException,
            RtfException {
        // Index 0 is white here. Other indexes use false as the lookup flag, unlike the foreground
        // color.
        RgbColor value = (tok.value == 0) ? RgbColor.WHITE : reader
                .getDocHeader().getColor(tok.value, false);
        if (!reader.baseChar.getBackColor().getRgbColor().equals(value)) {
            reader.baseChar.getBackColor().setValue(value);
            ElementChar ec = reader.getLevelChar();
            if (ec != null)
                ec.getBackColor().setValue(value);
        }
    }
}

}
