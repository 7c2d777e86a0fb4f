package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.env.DebugTrace;
import net.evsavo.format.TemplateLoader;

/**
 * RTF reader. This can be used as a TemplateLoader.
 */

public class RtfReader implements TemplateLoader {


    /**
     * resolution of image.
     */
    public int dpi = 96;

    ArrayList items = new ArrayList();


    /**
     * Shared by every reader instance; it starts out null.
     */
    private static Map controlMap = null;

    private RtfTokenReader tokenReader;
    private ElementRow row;
    /**
     * Alignment starts as 'l' until a control word changes it.
     */
    private char alignment = 'l';
    private Border currentBorder;
    private char lastChar = ' ';
    private boolean inCell = false;
    private boolean inChar = false;
    private ElementChar currentChar;
    private net.evsavo.document.DequeList elementList;
    private String currentText;
    private Document document;


    /**
     * this interface is used in handling the RTF control words.
     */
    private interface RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException;
    }

    /**
     * Sets or clears all caps on the current run. A token of type 4 (no parameter) and any nonzero
     * parameter both mean on, so only an explicit 0 turns it off.
     */
    private static class RtfAllCapsControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Note if we get \allcaps w/o value, it is \allcaps1.
            boolean b = (token.type == 4 || token.value != 0);
            // Writes only when the value changes, and mirrors the new value onto the current
            // character element when there is one, so both stay in step.
            if (reader.currentChar.getAllCaps().getValue() != b) {
                reader.currentChar.getAllCaps().setValue(b);
                ElementChar level = reader.currentCharElement();
                if (level != null)
                    level.getAllCaps().setValue(b);
            }
        }
    }

    private static class RtfBidiItalicControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The trace fires for left-to-right runs, which is also the only case in which italic
            // slot 2 is changed here.
            DebugTrace.traceIf(reader.currentChar.getLtr().getValue());
            if (reader.currentChar.getLtr().getValue())
                RtfReader.italic(token, reader, 2);
        }
    }

    private static class RtfItalicControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The trace fires for right-to-left runs, the branch that writes slot 2.
            DebugTrace.traceIf(!reader.currentChar.getLtr().getValue());
            // Left-to-right runs set italic slots 0 and 3; right-to-left runs set only slot 2.
            if (reader.currentChar.getLtr().getValue()) {
                RtfReader.italic(token, reader, 0);
                RtfReader.italic(token, reader, 3);
            } else
                RtfReader.italic(token, reader, 2);
        }
    }

    private static class RtfBidiFontSizeControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Inside a style entry size slot 2 is always set; in body text it is set only while
            // the current run is left-to-right.
            if (reader.getStyleEntry() != null)
                RtfReader.setFontSize(token, reader, 2);
            else {
                if (reader.currentChar.getLtr().getValue())
                    RtfReader.setFontSize(token, reader, 2);
            }
        }
    }

    private static class RtfFontSizeControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Left-to-right runs set size slots 0 and 3; right-to-left runs set only slot 2.
            if (reader.currentChar.getLtr().getValue()) {
                RtfReader.setFontSize(token, reader, 0);
                RtfReader.setFontSize(token, reader, 3);
            } else
                RtfReader.setFontSize(token, reader, 2);
        }
    }

    private static class RtfFontAltControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Takes the token after this one as the alternate name and consumes it. Outside a
            // font-table entry that token is not read here and stays in the stream for normal
            // handling.
            FontAttributes font = reader.getFontTableEntry();
            if (font != null)
                font.setAltName(reader.tokenReader.next().text);
        }
    }

    private static class RtfLtrCharControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Switches the run to left-to-right only when it is not already, and mirrors that onto
            // the current character element if there is one.
            if (!reader.currentChar.getLtr().getValue()) {
                reader.currentChar.getLtr().setValue(true);
                ElementChar level = reader.currentCharElement();
                if (level != null)
                    level.getLtr().setValue(true);
            }
        }
    }

    private static class RtfRtlCharControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Switches the run to right-to-left only when it is not already, and mirrors that onto
            // the current character element if there is one.
            if (reader.currentChar.getLtr().getValue()) {
                reader.currentChar.getLtr().setValue(false);
                ElementChar level = reader.currentCharElement();
                if (level != null)
                    level.getLtr().setValue(false);
            }
        }
    }

    private static class RtfLangfeControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            RtfReader.setLanguageFe(reader, token);
        }
    }

    private static class RtfBidiLangControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Inside a style entry the bidi language is always set; in body text it is set only
            // while the current run is left-to-right.
            if (reader.getStyleEntry() != null)
                RtfReader.setBidiLanguage(reader, token);
            else {
                if (reader.currentChar.getLtr().getValue())
                    RtfReader.setBidiLanguage(reader, token);
            }
        }
    }

    private static class RtfLangControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Left-to-right runs store the number as the language, right-to-left runs as the bidi
            // language.
            if (reader.currentChar.getLtr().getValue())
                RtfReader.setLanguage(reader, token);
            else
                RtfReader.setBidiLanguage(reader, token);
            // The font collection follows the language number on every call, whichever direction
            // branch ran above.
            reader.setFontCollection(net.evsavo.util.LanguageUtils.getFontCollection(token.value));
        }
    }

    private static class RtfBidiFontControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Does nothing while a font-table entry is being read, so a bidi font word inside the
            // font table never touches run fonts.
            if (reader.getFontTableEntry() != null)
                return;

            // Inside a style entry slot 2 is always set; in body text it is set only while the
            // current run is left-to-right.
            if (reader.getStyleEntry() != null)
                RtfReader.setFont(reader, token, 2);
            else {
                if (reader.currentChar.getLtr().getValue())
                    RtfReader.setFont(reader, token, 2);
            }
        }
    }

    private static class RtfFontControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Looks the font up by the control word's number, so the header's font list must
            // already hold that font for the charset step to apply.
            FontAttributes font = reader.document.getHeader().getFont(token.value);
            if (font != null) {
                // Only the font's charset picks the run charset. Values 128, 129, 134 and 136 set
                // charset 3, and values 177 to 181 set charset 2. Any other value, or a font
                // number the header does not know, leaves the run charset unchanged.
                switch (font.getCharset()) {
                    case 128: // SHIFTJIS_CHARSET 
                    case 129: // HANGEUL_CHARSET 
                    case 134: // GB2312_CHARSET 
                    case 136: // CHINESEBIG5_CHARSET 
                        reader.currentChar.setCharset(3);
                        break;

                    case 177: // HEBREW_CHARSET 
                    case 178: // ARABIC_CHARSET 
                    case 179:
                    case 180:
                    case 181:
                        reader.currentChar.setCharset(2);
                        break;

                    default:
                        break;
                }
            }
            // Left-to-right runs write font slots 0, 1 and 3, with slot 0 written again after slot
            // 1. Right-to-left runs write only slot 2. The bold, italic and size controls use the
            // same split.
            if (reader.currentChar.getLtr().getValue()) {
                RtfReader.setFont(reader, token, 0);
                RtfReader.setFont(reader, token, 1);
                RtfReader.setFont(reader, token, 0);
                RtfReader.setFont(reader, token, 3);
            } else
                RtfReader.setFont(reader, token, 2);
        }
    }

    /**
     * Sets or clears hidden text with the same rule as all caps: no parameter or a nonzero one
     * means on, only 0 means off.
     */
    private static class RtfHiddenControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Note if we get \hidden w/o value, it is \hidden1.
            boolean b = (token.type == 4 || token.value != 0);
            // Writes only on a change, and mirrors the value onto the current character element
            // when there is one.
            if (reader.currentChar.getHidden().getValue() != b) {
                reader.currentChar.getHidden().setValue(b);
                ElementChar level = reader.currentCharElement();
                if (level != null)
                    level.getHidden().setValue(b);
            }
        }
    }

    private static class RtfBidiBoldControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Bold slot 2 changes only while the current run is left-to-right; otherwise the word
            // has no effect.
            if (reader.currentChar.getLtr().getValue())
                RtfReader.bold(token, reader, 2);
        }
    }

    private static class RtfBoldControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Left-to-right runs set bold slots 0 and 3; right-to-left runs set only slot 2.
            if (reader.currentChar.getLtr().getValue()) {
                RtfReader.bold(token, reader, 0);
                RtfReader.bold(token, reader, 3);
            } else
                RtfReader.bold(token, reader, 2);
        }
    }

    private static class RtfBorderColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Border property controls act on the border chosen by the last border selector; while
            // none is chosen they are ignored. The colour index is resolved with the second
            // argument true, while the paragraph and cell colour controls pass false.
            if (reader.currentBorder != null)
                reader.currentBorder.getColor().setValue(reader.getDocHeader().getColor(token.value, true));
        }
    }

    private static class RtfBorderWidthControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The width is stored exactly as the token value, with no unit conversion.
            if (reader.currentBorder != null)
                reader.currentBorder.setWidth(token.value);
        }
    }

    private static class RtfBorderNoneControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Each border style word stores one style number, here 12. A later style word on the
            // same border overwrites it.
            if (reader.currentBorder != null)
                reader.currentBorder.setType(12);
        }
    }

    private static class RtfBorderTripleControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(8);
        }
    }

    private static class RtfBorderDoubleThickControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(2);
        }
    }

    private static class RtfBorderShadowedControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Shadow is a separate flag, so it combines with whatever style number the border
            // already has.
            if (reader.currentBorder != null)
                reader.currentBorder.setShadow(true);
        }
    }

    private static class RtfBorderSingleControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(1);
        }
    }

    private static class RtfBorderOutsetControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(7);
        }
    }

    private static class RtfBorderInsetControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(6);
        }
    }

    private static class RtfBorderHairthinControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(5);
        }
    }

    private static class RtfBorderDotControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(9);
        }
    }

    private static class RtfBorderDoubleControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(4);
        }
    }

    private static class RtfBorderDashSmControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(10);
        }
    }

    private static class RtfBorderDashControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            if (reader.currentBorder != null)
                reader.currentBorder.setType(11);
        }
    }

    private static class RtfBorderParaTopControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Only chooses the paragraph's top border as the target of the following border
            // property words; no border value changes here.
            reader.setCurrentBorder(reader.currentPara().getProps().getBorder().getTop());
        }
    }

    private static class RtfBorderParaRightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Chooses the paragraph's right border as the target of the following border property
            // words.
            reader.setCurrentBorder(reader.currentPara().getProps().getBorder().getRight());
        }
    }

    private static class RtfBorderParaLeftControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Chooses the paragraph's left border as the target of the following border property
            // words.
            reader.setCurrentBorder(reader.currentPara().getProps().getBorder().getLeft());
        }
    }

    private static class RtfBorderParaBottomControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Chooses the paragraph's bottom border as the target of the following border property
            // words.
            reader.setCurrentBorder(reader.currentPara().getProps().getBorder().getBottom());
        }
    }

    private static class RtfBorderPageBottomControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Page borders live on the header's section rather than on a paragraph, so later
            // border words edit the section border.
            reader.setCurrentBorder(reader.getDocHeader().getSection().getBorder().getBottom());
        }
    }

    private static class RtfBorderPageRightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.setCurrentBorder(reader.getDocHeader().getSection().getBorder().getRight());
        }
    }

    private static class RtfBorderPageTopControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.setCurrentBorder(reader.getDocHeader().getSection().getBorder().getTop());
        }
    }

    private static class RtfBorderPageLeftControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.setCurrentBorder(reader.getDocHeader().getSection().getBorder().getLeft());
        }
    }

    private static class RtfBorderSpacingControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The spacing is stored as the token value, and only when a border has been chosen.
            if (reader.currentBorder != null)
                reader.currentBorder.setSpace(token.value);
        }
    }

    private static class RtfParaPatDarkDiagCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Paragraph patterns are numbered 1 to 6 for horizontal, vertical, forward diagonal,
            // back diagonal, cross and diagonal cross. The dark forms add 6, so dark diagonal
            // cross is 6 + 6 = 12.
            reader.currentPara().getProps().getBackground().setBackPattern(12);
        }
    }

    private static class RtfParaPatDarkCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(11);
        }
    }

    private static class RtfParaPatDarkBackDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(10);
        }
    }

    private static class RtfParaPatDarkFwdDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(9);
        }
    }

    private static class RtfParaPatDarkVertControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(8);
        }
    }

    private static class RtfParaPatDarkHorizControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(7);
        }
    }

    private static class RtfParaPatDiagCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(6);
        }
    }

    private static class RtfParaPatCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(5);
        }
    }

    private static class RtfParaPatBackDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(4);
        }
    }

    private static class RtfParaPatFwdDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(3);
        }
    }

    private static class RtfParaPatVertControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(2);
        }
    }

    private static class RtfParaPatHorizControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().setBackPattern(1);
        }
    }

    private static class RtfParaBackColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The background colour and the pattern fill colour below are separate properties on
            // the same background, so setting one leaves the other unchanged.
            reader.currentPara().getProps().getBackground().getColorBackground().getRgbProperty().setValue(reader.getDocHeader().getColor(token.value, false));
        }
    }

    private static class RtfParaFillColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentPara().getProps().getBackground().getColorPattern().getRgbProperty().setValue(reader.getDocHeader().getColor(token.value, false));
        }
    }

    private static class RtfParaShadingControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The shading percent is stored as the token value with no scaling.
            reader.currentPara().getProps().getBackground().setShadingPercent(token.value);
        }
    }

    private static class RtfCellPatDarkDiagCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Cell patterns use the same numbering as paragraph patterns: 1 to 6 for the light
            // forms, plus 6 for the dark ones, so 12 here.
            reader.currentCell().getProps().getBackground().setBackPattern(12);
        }
    }

    private static class RtfCellPatDarkCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(11);
        }
    }

    private static class RtfCellPatDarkBackDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(10);
        }
    }

    private static class RtfCellPatDarkFwdDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(9);
        }
    }

    private static class RtfCellPatDarkVertControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(8);
        }
    }

    private static class RtfCellPatDarkHorizControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(7);
        }
    }

    private static class RtfCellPatDiagCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(6);
        }
    }

    private static class RtfCellPatCrossControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(5);
        }
    }

    private static class RtfCellPatBackDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(4);
        }
    }

    private static class RtfCellPatFwdDiagControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(3);
        }
    }

    private static class RtfCellPatVertControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(2);
        }
    }

    private static class RtfCellPatHorizControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().setBackPattern(1);
        }
    }

    private static class RtfCellBackColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Sets the cell background colour, separate from the cell pattern fill colour below.
            reader.currentCell().getProps().getBackground().getColorBackground().getRgbProperty().setValue(reader.getDocHeader().getColor(token.value, false));
        }
    }

    private static class RtfCellFillColorControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getBackground().getColorPattern().getRgbProperty().setValue(reader.getDocHeader().getColor(token.value, false));
        }
    }

    private static class RtfCellShadingControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The cell shading percent is stored as the token value with no scaling.
            reader.currentCell().getProps().getBackground().setShadingPercent(token.value);
        }
    }

    private static class RtfCellPaddingTopControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Cell padding goes on the current cell only, unlike the row padding words, which
            // write to the table properties.
            reader.currentCell().getProps().getPadding().getTop().setValue(token.value);
        }
    }

    private static class RtfCellPaddingRightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getPadding().getRight().setValue(token.value);
        }
    }

    private static class RtfCellPaddingLeftControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getPadding().getLeft().setValue(token.value);
        }
    }

    private static class RtfCellPaddingBottomControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentCell().getProps().getPadding().getBottom().setValue(token.value);
        }
    }

    private static class RtfTableRightAlignControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Table alignment is stored as a single letter: 'r', 'l' or 'c'.
            reader.currentTableProps().getAlignment().setValue('r');
        }
    }

    private static class RtfTableLeftAlignControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentTableProps().getAlignment().setValue('l');
        }
    }

    private static class RtfTableCenterAlignControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentTableProps().getAlignment().setValue('c');
        }
    }

    private static class RtfTableCellSpacingControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The spacing type is set to 'd' before the width, and both go on the current table's
            // properties, not the row.
            reader.currentTable().getProps().getCellSpacing().getType().setValue('d');
            reader.currentTable().getProps().getCellSpacing().getWidth().setValue(token.value);
        }
    }

    private static class RtfTableHeightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // The row height is stored as the token value on the current row.
            reader.currentRow().getProps().getHeight().setValue(token.value);
        }
    }

    private static class RtfTableRowPadTopControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            // Row padding is written to the current table properties, not the current row, so it
            // serves as the table-wide default.
            reader.currentTableProps().getPadding().getTop().setValue(token.value);
        }
    }

    private static class RtfTableRowPadRightControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentTableProps().getPadding().getRight().setValue(token.value);
        }
    }

    private static class RtfTableRowPadLeftControl implements RtfControl {
        /**
         * takes the given action.
         *
         * @param reader the current RtfReader.
         * @param token  the current token.
         * @throws IOException if problem reading or writing.
         */
        public void apply(final RtfReader reader, final RtfToken token) throws IOException, RtfException {
            reader.currentTableProps().getPadding().getLeft().setValue(token.value);
        }
    }


}
