package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.ElementDeque;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.Checks;
import net.evsavo.format.DocumentParser;
import net.evsavo.util.LocaleUtil;

/**
 * reads an input "rtf" file into a document.
 */
public class RtfParser implements DocumentParser {

    /** default dpi */
    public int dpi = 96;

    /** the document we are building */
    private Document document;

    private RtfTokenizer tokenizer;

    /**
     * Static, so the map is shared by every parser instance. It starts out null.
     */
    private static Map controlMap = null;

    /** the current paragraph we are building */
    private ElementPara currentPara;

    /** true if we are currently building a table */
    private boolean inTable = false;

    /** the current section we are building */
    private ElementSection currentSection;

    ArrayList items = new ArrayList<>();

    /** the current border we are on */
    private Border currentBorder;

    private char lastAlign = 'l';

    private char lastChar = ' ';

    private boolean addedToHeader = false;

    /** the current character formatting */
    private ElementChar currentChar;

    private ElementDeque elementDeque;

    /**
     * handler for one RTF control word.
     */
    private interface RtfControl {
        /**
         * Each handler reads and changes the parser's state through rtf, and takes its numeric
         * argument from token.param. Some handlers also read further tokens from the parser's
         * tokenizer.
         */
        void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException;
    }

    /**
     * per-char italic item for right to left languages.
     */
    private static class RtfBidiItalicControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            Checks.assertTrue(rtf.currentChar.getLtr().getValue());
            // The italic reaches slot 2 only while the current run is left-to-right; otherwise the
            // token has no effect.
            if (rtf.currentChar.getLtr().getValue())
                applyItalic(token, rtf, 2);
        }
    }

    /**
     * per-char italic item.
     */
    private static class RtfItalicControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            Checks.assertTrue(!rtf.currentChar.getLtr().getValue());
            // A left-to-right run takes the italic in slots 0 and 3, and any other run only in
            // slot 2. The same split is used for bold and font size.
            if (rtf.currentChar.getLtr().getValue()) {
                applyItalic(token, rtf, 0);
                applyItalic(token, rtf, 3);
            } else
                applyItalic(token, rtf, 2);
        }
    }

    /**
     * font size item for right to left languages
     */
    private static class RtfBidiFontSizeControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Inside a style definition the size always goes to slot 2. Outside one it is applied
            // only while the current run is left-to-right, and is otherwise dropped.
            if (rtf.getCurrentStyle() != null)
                applyFontSize(token, rtf, 2);
            else if (rtf.currentChar.getLtr().getValue())
                applyFontSize(token, rtf, 2);
        }
    }

    /**
     * font size item
     */
    private static class RtfFontSizeControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // A left-to-right run sets slots 0 and 3; any other run sets only slot 2.
            if (rtf.currentChar.getLtr().getValue()) {
                applyFontSize(token, rtf, 0);
                applyFontSize(token, rtf, 3);
            } else
                applyFontSize(token, rtf, 2);
        }
    }

    /**
     * alternate font name
     */
    private static class RtfFontAltControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            FontAttributes font = rtf.getCurrentFont();
            // The next token is read as the alternate name only when a font is current. Otherwise
            // nothing is consumed, and that token is left for the caller to handle as ordinary
            // input.
            if (font != null)
                font.setAltName(rtf.tokenizer.next().text);
        }
    }

    /**
     * start LTR (left to right)
     */
    private static class RtfLtrCharControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Direction is only switched when it differs. The current formatting is updated first,
            // then the open char element if there is one.
            if (!rtf.currentChar.getLtr().getValue()) {
                rtf.currentChar.getLtr().setValue(true);
                ElementChar ec = rtf.getCharElement();
                if (ec != null)
                    ec.getLtr().setValue(true);
            }
        }
    }

    /**
     * start RTL (right to left)
     */
    private static class RtfRtlCharControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Same as the left-to-right control, in the opposite direction: the parser state
            // always changes, while the element changes only when getCharElement() returns one.
            if (rtf.currentChar.getLtr().getValue()) {
                rtf.currentChar.getLtr().setValue(false);
                ElementChar ec = rtf.getCharElement();
                if (ec != null)
                    ec.getLtr().setValue(false);
            }
        }
    }

    /**
     * character language
     */
    private static class RtfLangfeControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            applyFarEastLang(rtf, token);
        }
    }

    /**
     * character language
     */
    private static class RtfBidiLangControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The same gating as the bidi font size: always inside a style, otherwise only for a
            // left-to-right run.
            if (rtf.getCurrentStyle() != null)
                applyBidiLang(rtf, token);
            else if (rtf.currentChar.getLtr().getValue())
                applyBidiLang(rtf, token);
        }
    }

    /**
     * character language
     */
    private static class RtfLangControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentChar.getLtr().getValue())
                applyLatinLang(rtf, token);
            else
                applyBidiLang(rtf, token);
            // The codepage is updated from the same language parameter whatever the direction. It
            // runs after the language has been applied.
            rtf.setCodepage(LocaleUtil.getCodepage(token.param));
        }
    }

    /**
     * per-char font name for right to left languages
     */
    private static class RtfBidiFontControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // While getCurrentFont() returns a font, this control changes nothing at all. The
            // direction and style checks below are never reached in that case.
            if (rtf.getCurrentFont() != null)
                return;
            // Inside a style the font always goes to slot 2. Outside one it goes there only for a
            // left-to-right run.
            if (rtf.getCurrentStyle() != null)
                applyFont(rtf, token, 2);
            else if (rtf.currentChar.getLtr().getValue())
                applyFont(rtf, token, 2);
        }
    }

    /**
     * per-char font name
     */
    private static class RtfFontControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The font number in token.param is looked up in the header's font table. An unknown
            // number skips the charset step but still runs applyFont below with the same param.
            FontAttributes font = rtf.document.getHeader().getFont(token.param);
            if (font != null) {
                // Charsets 128, 129, 134 and 136 set the run's charset to 3, and 177 through 181
                // set it to 2. Any other charset leaves the run's charset as it was, with no
                // default branch.
                switch (font.getCharset()) {
                    case 128:
                    case 129:
                    case 134:
                    case 136: {
                        rtf.currentChar.setCharset(3);
                        break;
                    }
                    case 177:
                    case 178:
                    case 179:
                    case 180:
                    case 181: {
                        rtf.currentChar.setCharset(2);
                        break;
                    }
                }
            }

            // A left-to-right run gets the font in slots 0, 1, 0 and 3, in that order. Any other
            // run gets it only in slot 2.
            if (rtf.currentChar.getLtr().getValue()) {
                applyFont(rtf, token, 0);
                applyFont(rtf, token, 1);
                applyFont(rtf, token, 0);
                applyFont(rtf, token, 3);
            } else
                applyFont(rtf, token, 2);
        }
    }

    /**
     * per-char hidden text character
     */
    private static class RtfHiddenControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // A token of type 4, or any nonzero parameter, turns hidden on. Only a parameter of 0
            // on another token type turns it off.
            boolean hidden = ((token.type == 4) || (token.param != 0));
            // The state is written only on a real change, so a repeated control leaves both the
            // parser state and the element untouched. When getCharElement() returns null, only the
            // parser's current formatting changes.
            if (rtf.currentChar.getHidden().getValue() != hidden) {
                rtf.currentChar.getHidden().setValue(hidden);
                ElementChar ec = rtf.getCharElement();
                if (ec != null)
                    ec.getHidden().setValue(hidden);
            }
        }
    }

    /**
     * per-char bold item for right to left languages
     */
    private static class RtfBidiBoldControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Slot 2 bold is applied only while the current run is left-to-right.
            if (rtf.currentChar.getLtr().getValue())
                applyBold(token, rtf, 2);
        }
    }

    /**
     * per-char bold item.
     */
    private static class RtfBoldControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // A left-to-right run sets slots 0 and 3; any other run sets only slot 2.
            if (rtf.currentChar.getLtr().getValue()) {
                applyBold(token, rtf, 0);
                applyBold(token, rtf, 3);
            } else
                applyBold(token, rtf, 2);
        }
    }

    /**
     * color for current border.
     */
    private static class RtfBorderColorControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Every border property control is ignored until one of the border-select controls has
            // set currentBorder. After that, each one applies to the selected side until another
            // side is selected.
            if (rtf.currentBorder != null)
                rtf.currentBorder.getColor().setValue(rtf.getDocHeader().getColor(token.param, true));
        }
    }

    /**
     * width for current border.
     */
    private static class RtfBorderWidthControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setWidth(token.param);
        }
    }

    /**
     * no border for current border side
     */
    private static class RtfBorderNoneControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The none type replaces any style set earlier on this side. Width, color, shadow and
            // spacing already set on the side are kept.
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(12);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderTripleControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(8);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderDoubleThickControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(2);
        }
    }

    /**
     * shadow for current border.
     */
    private static class RtfBorderShadowedControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Shadow is only ever set to true here, so no control in this class clears it once
            // set.
            if (rtf.currentBorder != null)
                rtf.currentBorder.setShadow(true);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderSingleControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(1);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderOutsetControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(7);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderInsetControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(6);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderHairthinControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(5);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderDotControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(9);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderDoubleControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(4);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderDashSmControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(10);
        }
    }

    /**
     * border style for current border.
     */
    private static class RtfBorderDashControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setType(11);
        }
    }

    /**
     * make the paragraph's top border the current border.
     */
    private static class RtfBorderParaTopControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Selecting a side routes all following border style, width, color and spacing
            // controls to that paragraph border.
            rtf.selectBorder(rtf.getPara().getProps().getBorder().getTop());
        }
    }

    /**
     * make the paragraph's right border the current border.
     */
    private static class RtfBorderParaRightControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getPara().getProps().getBorder().getRight());
        }
    }

    /**
     * make the paragraph's left border the current border.
     */
    private static class RtfBorderParaLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getPara().getProps().getBorder().getLeft());
        }
    }

    /**
     * make the paragraph's bottom border the current border.
     */
    private static class RtfBorderParaBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getPara().getProps().getBorder().getBottom());
        }
    }

    /**
     * make the page's bottom border the current border.
     */
    private static class RtfBorderPageBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Page borders are taken from the header's section, not from currentSection.
            rtf.selectBorder(rtf.getDocHeader().getSection().getBorder().getBottom());
        }
    }

    /**
     * make the page's right border the current border.
     */
    private static class RtfBorderPageRightControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getDocHeader().getSection().getBorder().getRight());
        }
    }

    /**
     * make the page's top border the current border.
     */
    private static class RtfBorderPageTopControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getDocHeader().getSection().getBorder().getTop());
        }
    }

    /**
     * make the page's left border the current border.
     */
    private static class RtfBorderPageLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.selectBorder(rtf.getDocHeader().getSection().getBorder().getLeft());
        }
    }

    /**
     * spacing for current border.
     */
    private static class RtfBorderSpacingControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            if (rtf.currentBorder != null)
                rtf.currentBorder.setSpace(token.param);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkDiagCrossControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(12);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkCrossControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(11);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkBackDiagControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(10);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkFwdDiagControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(9);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkVertControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(8);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDarkHorizControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(7);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatDiagCrossControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(6);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatCrossControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(5);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatBackDiagControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(4);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatFwdDiagControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(3);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatVertControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(2);
        }
    }

    /**
     * fill pattern for paragraph
     */
    private static class RtfParaPatHorizControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().setBackPattern(1);
        }
    }

    /**
     * fill background color for paragraph
     */
    private static class RtfParaBackColorControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The parameter is an index into the header's color table. Background and pattern
            // colors land in separate properties of the same background.
            rtf.getPara().getProps().getBackground().getColorBackground().getRgbProperty().setValue(rtf.getDocHeader().getColor(token.param, false));
        }
    }

    /**
     * fill foreground color for paragraph
     */
    private static class RtfParaFillColorControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getPara().getProps().getBackground().getColorPattern().getRgbProperty().setValue(rtf.getDocHeader().getColor(token.param, false));
        }
    }

    /**
     * fill shading percentage for paragraph
     */
    private static class RtfParaShadingControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The percentage is stored exactly as given, with no range check.
            rtf.getPara().getProps().getBackground().setShadingPercent(token.param);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkDiagCrossControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(12);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkCrossControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(11);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkBackDiagControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(10);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkFwdDiagControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(9);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkVertControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(8);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDarkHorizControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(7);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatDiagCrossControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(6);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatCrossControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(5);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatBackDiagControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(4);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatFwdDiagControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(3);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatVertControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(2);
        }
    }

    /**
     * fill pattern for cell
     */
    private static class RtfCellPatHorizControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().setBackPattern(1);
        }
    }

    /**
     * fill background color for cell
     */
    private static class RtfCellBackColorControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The cell fill colors follow the same lookup as the paragraph fill colors, but target
            // the cell from getCell().
            rtf.getCell().getProps().getBackground().getColorBackground().getRgbProperty().setValue(rtf.getDocHeader().getColor(token.param, false));
        }
    }

    /**
     * fill foreground color for cell
     */
    private static class RtfCellFillColorControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getBackground().getColorPattern().getRgbProperty().setValue(rtf.getDocHeader().getColor(token.param, false));
        }
    }

    /**
     * fill shading percentage for cell
     */
    private static class RtfCellShadingControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The percentage is stored exactly as given, with no range check.
            rtf.getCell().getProps().getBackground().setShadingPercent(token.param);
        }
    }

    /**
     * padding (space) around cell for current side.
     */
    private static class RtfCellPaddingTopControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Each padding control sets one side of the current cell with the raw parameter and
            // leaves the other sides alone.
            rtf.getCell().getProps().getPadding().getTop().setValue(token.param);
        }
    }

    /**
     * padding (space) around cell for current side.
     */
    private static class RtfCellPaddingRightControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getPadding().getRight().setValue(token.param);
        }
    }

    /**
     * padding (space) around cell for current side.
     */
    private static class RtfCellPaddingLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getPadding().getLeft().setValue(token.param);
        }
    }

    /**
     * padding (space) around cell for current side.
     */
    private static class RtfCellPaddingBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getCell().getProps().getPadding().getBottom().setValue(token.param);
        }
    }

    /**
     * change default alignment
     */
    private static class RtfTableRightAlignControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // This sets the shared table properties, so the last alignment control read wins for
            // the whole table.
            rtf.getTableProps().getAlignment().setValue('r');
        }
    }

    /**
     * change default alignment
     */
    private static class RtfTableLeftAlignControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getAlignment().setValue('l');
        }
    }

    /**
     * change default alignment
     */
    private static class RtfTableCenterAlignControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getAlignment().setValue('c');
        }
    }

    /**
     * space between cells
     */
    private static class RtfTableCellSpacingControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The cell spacing type is set before the width, so a width is never stored without
            // its type. The width is stored exactly as given in the parameter.
            rtf.getTable().getProps().getCellSpacing().getType().setValue('d');
            rtf.getTable().getProps().getCellSpacing().getWidth().setValue(token.param);
        }
    }

    /**
     * height of row
     */
    private static class RtfTableHeightControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // The height is stored exactly as given, including a zero or negative parameter.
            rtf.getRow().getProps().getHeight().setValue(token.param);
        }
    }

    /**
     * padding for row
     */
    private static class RtfTableRowPadTopControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            // Row padding is stored on the table properties, not on the row, so the last value
            // read applies to the whole table.
            rtf.getTableProps().getPadding().getTop().setValue(token.param);
        }
    }

    /**
     * padding for row
     */
    private static class RtfTableRowPadRightControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getPadding().getRight().setValue(token.param);
        }
    }

    /**
     * padding for row
     */
    private static class RtfTableRowPadLeftControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getPadding().getLeft().setValue(token.param);
        }
    }

    /**
     * padding for row
     */
    private static class RtfTableRowPadBottomControl implements RtfControl {
        @Override
        public void apply(RtfParser rtf, RtfToken token) throws IOException, RtfException {
            rtf.getTableProps().getPadding().getBottom().setValue(token.param);
        }
    }
}
