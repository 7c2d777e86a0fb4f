package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import net.evsavo.document.Document;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementTab;
import net.evsavo.format.DocumentParser;

/**
 * Parses RTF-formatted data.
 */
public class RtfParser implements DocumentParser
{
    public int dpi = 96;

    private Document document;
    private RtfTokenizer tokenizer;
    private ElementPara currentPara;
    private ElementChar currentChar;
    private ElementChar baseChar;
    private ElementSection currentSection;
    private int parseState;
    private int groupLevel;

    ArrayList items = new ArrayList();
    private boolean charSetUp = false;
    private String defaultStyleName;

    /**
     * Sets up the header for this document if it isn't already done.
     *
     * @param finish true if doing definitve work to finish setting up header (eg can't modify appareance
     *               of header after this).
     */
    void setupHeader(boolean finish) {
        // A finishing call runs only once, because later finishing calls return here;
        // non-finishing calls skip this guard and run every time.
        if (finish) {
            if (baseStylesDone)
                return;
            baseStylesDone = true;
        }

        if (finish) {
            // Default styles 1 to 4 are ensured before the header is completed and before style 1
            // is looked up below, so a finishing call can always try to merge the Normal style
            // into the current paragraph.
            ensureDefStyle("Normal", 1);
            ensureDefStyle("DefaultParagraphFont", 2);
            ensureDefStyle("TableNormal", 3);
            ensureDefStyle("NoList", 4);
        }
        // Checked before headerComplete, so it reflects whether the font table was empty on entry;
        // this decides both the one-time char setup and whether the default font is applied below.
        boolean firstTime = document.getHeader().fontCollection().size() == 0;

        document.getHeader().headerComplete(finish);

        // special setup for first time (first char of doc).
        ParaStyle normStyle = document.getHeader().getDefStyle(1);
        if (normStyle != null) {
            // Stays unchanged when no style 1 exists; applyStyleToBody later writes this name into
            // every paragraph that has no style.
            defaultStyleName = normStyle.getName();

            mergeStyleProps(currentPara, normStyle);
        }

        // The base char is built only once, and only after fonts exist, so later calls do not
        // replace the base that currentChar and the body were assigned from.
        if (!firstTime && !charSetUp) {
            charSetUp = true;
            // The base char derives from the current paragraph, which already has the Normal style
            // merged in above, and it gets its default size before currentChar copies it.
            baseChar = new ElementChar(currentPara);
            setDefaultFontSize(baseChar);
            currentChar = new ElementChar(baseChar);
        }

        if (finish) {
            // The default font is applied only when the font table was empty on entry; the body is
            // then restyled with the base char in both cases.
            if (firstTime)
                applyDefaultFont();

            applyStyleToBody();
        }
    }

    private boolean baseStylesDone = false;

    /**
     * Applies the base char style to the current char and to every char in the body;
     * paragraphs without a style get the default style.
     */
    private void applyStyleToBody() {
        // The current char is reset as well as the body chars, so text added after the header is
        // finished starts from the same base as text added before.
        currentChar.assign(baseChar, 47);

        for (Element ele : document.getBody()) {
            if (ele instanceof ElementChar)
                ((ElementChar) ele).assign(baseChar, 47);
            else if (ele instanceof ElementPara &&
                    !((ElementPara) ele).getProps().getStyle().isSet()) {
                ((ElementPara) ele).getProps().getStyle().setValueNoDirty(defaultStyleName);
            }
        }
    }

    private void mergeStyleProps(ElementPara para, ParaStyle style) {
        // Walks from the given style up its basedOn chain until getStyle returns null, merging
        // each ancestor's paragraph properties into the paragraph in turn.
        for (; null != style; style = document.getHeader().getStyle(style.getBasedOn().getValue()))
            para.getProps().markSetIfDifferent(style.getPara().getProps());
    }

    private void setDefaultFontSize(ElementChar ec) {
        // Both the regular and the complex-script size are set to 24, using the no-dirty setter.
        ec.getFontSize().setValueNoDirty(24);
        ec.getFontSizeCs().setValueNoDirty(24);
    }

    private static interface RtfControl {
        void apply(RtfParser parser, RtfToken token) throws IOException, RtfException;
    }

    private static class RtfPictScaleYControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Zero or negative parameters are clamped to 1; the same clamp applies to the other
            // scale and goal sizes below.
            parser.getCurrentPictInfo().element.getyScale().setValue(Math.max(token.param, 1));
        }
    }

    private static class RtfPictScaleXControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getxScale().setValue(Math.max(token.param, 1));
        }
    }

    private static class RtfPictGoalXControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getWidth().setValue(Math.max(token.param, 1));
        }
    }

    private static class RtfPictGoalYControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getHeight().setValue(Math.max(token.param, 1));
        }
    }

    private static class RtfPictExtXControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // The parameter is divided by 26.4375 and rounded to the nearest whole number, e.g.
            // 2644 / 26.4375 = 100.009, plus 0.5, truncated to 100.
            parser.getCurrentPictInfo().element.setPixelWidth((int) (token.param / 26.4375f + 0.5f));
        }
    }

    private static class RtfPictExtYControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Same rounding as the width, e.g. 5288 / 26.4375 = 200.02, giving 200.
            parser.getCurrentPictInfo().element.setPixelHeight((int) (token.param / 26.4375f + 0.5f));
        }
    }

    private static class RtfPictCropTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getCrop().getTop().setValue(token.param);
        }
    }

    private static class RtfPictCropRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getCrop().getRight().setValue(token.param);
        }
    }

    private static class RtfPictCropLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getCrop().getLeft().setValue(token.param);
        }
    }

    private static class RtfPictCropBotControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().element.getCrop().getBottom().setValue(token.param);
        }
    }

    private static class RtfMetaFileControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Only parameter 8 is accepted; any other value throws RtfException code 9 with the
            // tokenizer position. The picture is marked legit only after its type is accepted.
            if (token.param == 8)
                parser.getCurrentPictInfo().pictType = 6;
            else
                throw new RtfException(9, parser.tokenizer.getLineNumber(), parser.tokenizer.getColumnNumber());

            parser.getCurrentPictInfo().element.setLegit(true);
        }
    }

    private static class RtfEmfControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().pictType = 8;
            parser.getCurrentPictInfo().element.setLegit(true);
        }
    }

    private static class RtfPngControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().pictType = 1;
            parser.getCurrentPictInfo().element.setLegit(true);
        }
    }

    private static class RtfJpegControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentPictInfo().pictType = 2;
            parser.getCurrentPictInfo().element.setLegit(true);
        }
    }

    /**
     * Handles picture block (\pict).
     */
    private static class RtfPictControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // A \pict inside an already open picture is ignored, so one picture command covers the
            // whole group.
            if (parser.getCurrentPictInfo() != null)
                return;

            RtfShapeCommand shape = parser.getCurrentShape();
            RtfPictCommand pict = new RtfPictCommand(parser, parser.getGroupLevel());
            parser.addCommand(pict);
            // The second codepage is reset to 0 whenever a picture command is added.
            parser.setCodepage2(0);

            // Inside a shape, the new picture element also becomes the shape's picture.
            if (shape != null)
                shape.setPict(pict.getPictInfo().element);
        }
    }

    private static class RtfPictureControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Unlike \pict, this always adds a new picture command, even when one is already open,
            // and never attaches it to a shape.
            parser.addCommand(new RtfPictCommand(parser, parser.getGroupLevel()));
            parser.setCodepage2(0);
        }
    }

    private static class RtfShapeTextboxControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().createTextbox();
        }
    }

    private static class RtfShapeZOrderControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            if (shape != null)
                shape.getCurrentBlock().getzIndex().setValue(token.param);
        }
    }

    private static class RtfShapeBelowTextControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            // Only picture blocks take this setting; a parameter of 1 puts the picture behind the
            // document, and any other value clears it.
            if (shape != null && shape.getCurrentBlock() instanceof ElementPict)
                ((ElementPict) shape.getCurrentBlock()).getBehindDoc().setValue(token.param == 1);
        }
    }

    private static class RtfShapeWrapSideControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            // Only a zero parameter is accepted while a shape is open; any other value throws
            // IllegalArgumentException. Outside a shape the token is ignored.
            if (shape != null && token.param != 0) {
                throw new IllegalArgumentException("illegal tag \\shpwrk" + token.param);
            }
        }
    }

    private static class RtfShapeWrapControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            if (shape != null) {
                // Parameters 2 and 4 store the same wrap value, and 3 and 5 store the same value.
                // Cases 3 and 5 also clear the left and right padding. Any parameter outside 1 to
                // 5 throws.
                switch (token.param) {
                    case 1:
                        shape.getCurrentBlock().getWrap().setValue((byte) 98);
                        break;
                    case 2:
                        shape.getCurrentBlock().getWrap().setValue((byte) 115);
                        break;
                    case 3:
                        shape.getCurrentBlock().getWrap().setValue((byte) 110);
                        shape.getCurrentBlock().getPadding().getLeft().setValue(0);
                        shape.getCurrentBlock().getPadding().getRight().setValue(0);
                        break;
                    case 4:
                        shape.getCurrentBlock().getWrap().setValue((byte) 115);
                        break;
                    case 5:
                        shape.getCurrentBlock().getWrap().setValue((byte) 110);
                        shape.getCurrentBlock().getPadding().getLeft().setValue(0);
                        shape.getCurrentBlock().getPadding().getRight().setValue(0);
                        break;
                    default:
                        throw new IllegalArgumentException("illegal tag \\shpwr" + token.param);
                }
                // unset anchors default to column horizontally and paragraph vertically
                if (shape.getCurrentBlock().getPositionHorizontalRelative().getValue() == 0)
                    shape.getCurrentBlock().getPositionHorizontalRelative().setValue((byte) 10);
                if (shape.getCurrentBlock().getPositionVerticalRelative().getValue() == 0)
                    shape.getCurrentBlock().getPositionVerticalRelative().setValue((byte) 20);
            }
        }
    }

    private static class RtfShapeBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Height is bottom minus the top already stored, clamped to at least 1, e.g. top 1000
            // and bottom 3000 give 2000, and bottom 900 gives 1. This requires an open shape and
            // depends on the top being set first.
            parser.getCurrentShape().getCurrentBlock().getHeight().setValue(Math.max(token.param - parser.getCurrentShape().getCurrentBlock().getTop().getValue(), 1));
        }
    }

    private static class RtfShapeTopControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RtfShapeCommand shape = parser.getCurrentShape();
            if (shape != null) {
                shape.getCurrentBlock().getTop().setValue(token.param);
            }
        }
    }

    private static class RtfShapeRightControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Width is right minus the stored left, clamped to at least 1, e.g. left 500 and right
            // 2500 give 2000. This requires an open shape and depends on the left being set first.
            parser.getCurrentShape().getCurrentBlock().getWidth().setValue(Math.max(token.param - parser.getCurrentShape().getCurrentBlock().getLeft().getValue(), 1));
        }
    }

    private static class RtfShapeLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getLeft().setValue(token.param);
        }
    }

    private static class RtfBinControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Any \bin token always aborts the parse with RtfException code 8 at the current
            // tokenizer position.
            throw new RtfException(8, parser.tokenizer.getLineNumber(), parser.tokenizer.getColumnNumber());
        }
    }

    private static class RtfShapeByParControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionVerticalRelative().setValue((byte) 20);
        }
    }

    private static class RtfShapeByPgControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionVerticalRelative().setValue((byte) 2);
        }
    }

    private static class RtfShapeByMarControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionVerticalRelative().setValue((byte) 1);
        }
    }

    private static class RtfShapeBxPgControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionHorizontalRelative().setValue((byte) 2);
        }
    }

    private static class RtfShapeBxMarControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionHorizontalRelative().setValue((byte) 1);
        }
    }

    private static class RtfShapeBxColControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.getCurrentShape().getCurrentBlock().getPositionHorizontalRelative().setValue((byte) 10);
        }
    }

    /**
     * Handles shape block (\shp).
     */
    private static class RtfShapeControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addCommand(new RtfShapeCommand(parser));
        }
    }

    /**
     * Ignores command.
     */
    private static class RtfIgnoreControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
        }
    }

    /**
     * Skips entire block command (ie ignore inside groups embedded in
     * control).
     */
    private static class RtfSkipGroupControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Skips the whole group, including any nested groups, so none of its content reaches
            // the document.
            parser.tokenizer.skipGroup();
        }
    }


    private static class RtfTabControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            parser.addElement(new ElementTab());
        }
    }


    /**
     * Handles \plain command, setting up current char style.
     */
    private static class RtfPlainControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // creating default char style (based on default para style)
            parser.setupHeader(true);
            // Only when the current char differs from the base is it reset, and the most recent
            // char element, if one exists, is reset too. The other char controls follow the same
            // pattern.
            if (!parser.currentChar.equals(parser.baseChar)) {
                parser.currentChar.assign(parser.baseChar, 47);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.assign(parser.baseChar, 47);
            }
        }
    } 

    /**
     * The parameter is accepted and ignored; only the superscript or subscript state itself is
     * tracked.
     */
    private static class RtfSuperscriptPosControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // We handle superscript and subscript, but do not control location above/below baseline.
        }
    }

    private static class RtfUnderlineColorControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RgbColor color = parser.getHeader4().getColor(token.param, true);
            if (!parser.currentChar.getUnderline().getColor().getRgbColor().equals(color)) {
                parser.currentChar.getUnderline().getColor().setValue(color);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getUnderline().getColor().setValue(color);
            }
        }
    }

    private static class RtfUnderlineWordControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Word, thick, double and plain underline share one type field, so setting one
            // replaces the others.
            if (parser.currentChar.getUnderline().getType().getValue() != 3) {
                parser.currentChar.getUnderline().getType().setValue(3);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getUnderline().getType().setValue(3);
            }
        }
    }

    private static class RtfThickUnderlineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getUnderline().getType().getValue() != 4) {
                parser.currentChar.getUnderline().getType().setValue(4);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getUnderline().getType().setValue(4);
            }
        }
    }

    private static class RtfDoubleUnderlineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getUnderline().getType().getValue() != 2) {
                parser.currentChar.getUnderline().getType().setValue(2);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getUnderline().getType().setValue(2);
            }
        }
    }

    private static class RtfUnderlineNoneControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Clears the underline unconditionally, without comparing with the current value
            // first.
            parser.currentChar.getUnderline().getType().setValue(0);
            ElementChar ec = parser.getLastChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(0);
        }
    }

    private static class RtfUnderlineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // A token of type 4, or any nonzero parameter, turns the underline on; a parameter of
            // 0 turns it off. This sets the value without first comparing it.
            int val = token.type == 4 || token.param != 0 ? 1 : 0;
            parser.currentChar.getUnderline().getType().setValue(val);
            ElementChar ec = parser.getLastChar();
            if (ec != null)
                ec.getUnderline().getType().setValue(val);
        }
    }

    private static class RtfSuperSubOffControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Superscript and subscript share one vertical-align field, so this clears either one.
            if (parser.currentChar.getVertAlign().getValue() != 0) {
                parser.currentChar.getVertAlign().setValue(0);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getVertAlign().setValue(0);
            }
        }
    }

    private static class RtfSuperscriptControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getVertAlign().getValue() != 1) {
                parser.currentChar.getVertAlign().setValue(1);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getVertAlign().setValue(1);
            }
        }
    }

    private static class RtfSubscriptControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            if (parser.currentChar.getVertAlign().getValue() != 2) {
                parser.currentChar.getVertAlign().setValue(2);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getVertAlign().setValue(2);
            }
        }
    }

    private static class RtfDoubleStrikethroughControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // Single and double strikethrough share one field, so on stores 2 and replaces a
            // single strikethrough; off stores 0 and clears either kind.
            int val = token.type == 4 || token.param != 0 ? 2 : 0;
            if (parser.currentChar.getStrikeThrough().getValue() != val) {
                parser.currentChar.getStrikeThrough().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getStrikeThrough().setValue(val);
            }
        }
    }

    private static class RtfStrikethroughControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            int val = token.type == 4 || token.param != 0 ? 1 : 0;
            if (parser.currentChar.getStrikeThrough().getValue() != val) {
                parser.currentChar.getStrikeThrough().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getStrikeThrough().setValue(val);
            }
        }
    }

    private static class RtfOutlineControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // A token of type 4, or a nonzero parameter, turns the flag on; the same rule applies
            // to engrave, emboss, shadow, small caps and all caps.
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getOutline().getValue() != val) {
                parser.currentChar.getOutline().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getOutline().setValue(val);
            }
        }
    }

    private static class RtfEngraveControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getEngrave().getValue() != val) {
                parser.currentChar.getEngrave().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getEngrave().setValue(val);
            }
        }
    }

    private static class RtfEmbossControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getEmboss().getValue() != val) {
                parser.currentChar.getEmboss().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getEmboss().setValue(val);
            }
        }
    }

    private static class RtfCharShadowControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getShadow().getValue() != val) {
                parser.currentChar.getShadow().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getShadow().setValue(val);
            }
        }
    }

    private static class RtfSmallCapsControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getSmallCaps().getValue() != val) {
                parser.currentChar.getSmallCaps().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getSmallCaps().setValue(val);
            }
        }
    }

    private static class RtfSubscriptPosControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // We handle superscript and subscript, but do not control location above/below baseline.
        }
    }

    private static class RtfCharScaleControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            // The scale is stored as given, without range checks.
            if (parser.currentChar.getScale().getValue() != token.param) {
                parser.currentChar.getScale().setValue(token.param);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getScale().setValue(token.param);
            }
        }
    }

    private static class RtfCharForeColorControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RgbColor color;
            // Color index 0 maps straight to black without a color table lookup; any other index
            // goes through the header's color table.
            if (token.param == 0)
                color = RgbColor.BLACK;
            else
                color = parser.getHeader4().getColor(token.param, true);

            if (!parser.currentChar.getForeColor().getRgbColor().equals(color)) {
                parser.currentChar.getForeColor().setValue(color);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getForeColor().setValue(color);
            }
        }
    }

    private static class RtfCharBackColorControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            RgbColor color;
            // Color index 0 maps straight to white for the background, unlike the foreground,
            // which uses black.
            if (token.param == 0)
                color = RgbColor.WHITE;
            else
                color = parser.getHeader4().getColor(token.param, false);

            if (!parser.currentChar.getBackColor().getRgbColor().equals(color)) {
                parser.currentChar.getBackColor().setValue(color);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getBackColor().setValue(color);
            }
        }
    }

    private static class RtfAllCapsControl implements RtfControl {
        @Override
        public void apply(RtfParser parser, RtfToken token) throws IOException, RtfException {
            boolean val = token.type == 4 || token.param != 0;
            if (parser.currentChar.getAllCaps().getValue() != val) {
                parser.currentChar.getAllCaps().setValue(val);
                ElementChar ec = parser.getLastChar();
                if (ec != null)
                    ec.getAllCaps().setValue(val);
            }
        }
    }


}
