package net.evsavo.format.rtf;

import java.util.ArrayList;
import net.evsavo.document.ElementChar;
import net.evsavo.document.RgbColor;
import net.evsavo.format.TemplateLoader;

/**
 * converts a RTF Document to our internal model.
 *
 */
public class RtfDocumentReader implements TemplateLoader {

    public int dpi = 96; // the resolution of the template rtf.

    ArrayList entries = new ArrayList();

    /**
     * One handler for each RTF control word. apply receives the reader so that a single stateless
     * handler can serve every reader, and the token so it can read the type and parameter.
     */
    static private interface RtfControl {

        void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, net.evsavo.format.rtf.RtfException;

    } // end of interface RtfControl;

    /**
     * The control classes hold no fields and have private constructors, so only this reader
     * creates them, and one instance of each can be shared across documents.
     */
    static private class RtfHiddenControl implements RtfControl {

        private RtfHiddenControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // A token of type 4 always switches hidden text on, whatever its parameter; any other
            // token switches it on only for a nonzero parameter, so a parameter of 0 turns it off.
            boolean val = (token.type == 4 || token.param != 0);
            // The property changes only when the new value differs, so repeating the same control
            // does nothing and leaves the current character alone.
            if (RtfDocumentReader.getCharProps(reader).getHidden().getValue() != val) {
                RtfDocumentReader.getCharProps(reader).getHidden().setValue(val);
                // The current character may be null, for example before any text has been read;
                // then only the running character properties change, and later characters pick up
                // the value from them.
                ElementChar ec = RtfDocumentReader.getCurrentChar(reader);
                if (ec != null)
                    ec.getHidden().setValue(val);
            }

        }
    } // end of private class RtfHiddenControl implements RtfControl


    static private class RtfBidiBoldControl implements RtfControl {

        private RtfBidiBoldControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // The bidi bold control acts only in left-to-right text, where it sets state 1. In any
            // other direction it is ignored, because plain bold already writes state 1 there.
            if (RtfDocumentReader.getCharProps(reader).getLtr().getValue())
                RtfDocumentReader.applyBoldState(token, reader, 1);
        }
    } // end of private class RtfBidiBoldControl implements RtfControl


    static private class RtfBoldControl implements RtfControl {

        private RtfBoldControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // In left-to-right text, plain bold sets states 0 and 2 and leaves state 1 to the bidi
            // control; otherwise it sets only state 1. Changing these indexes must keep the two
            // controls from writing the same state.
            if (RtfDocumentReader.getCharProps(reader).getLtr().getValue()) {
                RtfDocumentReader.applyBoldState(token, reader, 0);
                RtfDocumentReader.applyBoldState(token, reader, 2);
            } else
                RtfDocumentReader.applyBoldState(token, reader, 1);
        }
    } // end of private class RtfBoldControl implements RtfControl


    static private class RtfBorderColorControl implements RtfControl {

        private RtfBorderColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {

            // Border controls act on whichever border setBorder last selected. When none is
            // selected, getBorder returns null and the control is dropped, so a stray border
            // control before any side is chosen changes nothing.
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setColor(new RgbColor(reader.getDocumentContext().getColor(token.param, true)));
        }
    } // end of private class RtfBorderColorControl implements RtfControl


    static private class RtfBorderWidthControl implements RtfControl {

        private RtfBorderWidthControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {

            // The width is stored exactly as it appears in the control's parameter, with no
            // conversion to another unit.
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setWidth(token.param);
        }
    } // end of private class RtfBorderWidthControl implements RtfControl


    /**
     * The border style controls differ only in the numeric type code they set; each code must stay
     * distinct, because the border keeps only one type at a time.
     */
    static private class RtfBorderNoneControl implements RtfControl {

        private RtfBorderNoneControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(0);

        }
    } // end of private class RtfBorderNoneControl implements RtfControl


    static private class RtfBorderTripleControl implements RtfControl {

        private RtfBorderTripleControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(8);

        }
    } // end of private class RtfBorderTripleControl implements RtfControl


    static private class RtfBorderDoubleThickControl implements RtfControl {

        private RtfBorderDoubleThickControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(2);

        }
    } // end of private class RtfBorderDoubleThickControl implements RtfControl


    static private class RtfBorderShadowedControl implements RtfControl {

        private RtfBorderShadowedControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Shadowing is a separate flag rather than a type, so it combines with any style and
            // survives a later style control.
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setShadowed(true);
        }
    } // end of private class RtfBorderShadowedControl implements RtfControl


    static private class RtfBorderSingleControl implements RtfControl {

        private RtfBorderSingleControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(1);

        }
    } // end of private class RtfBorderSingleControl implements RtfControl


    static private class RtfBorderOutsetControl implements RtfControl {

        private RtfBorderOutsetControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(7);

        }
    } // end of private class RtfBorderOutsetControl implements RtfControl


    static private class RtfBorderInsetControl implements RtfControl {

        private RtfBorderInsetControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(6);

        }
    } // end of private class RtfBorderInsetControl implements RtfControl


    static private class RtfBorderHairthinControl implements RtfControl {

        private RtfBorderHairthinControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(5);

        }
    } // end of private class RtfBorderHairthinControl implements RtfControl


    static private class RtfBorderDotControl implements RtfControl {

        private RtfBorderDotControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(9);
        }
    } // end of private class RtfBorderDotControl implements RtfControl


    static private class RtfBorderDoubleControl implements RtfControl {

        private RtfBorderDoubleControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(4);

        }
    } // end of private class RtfBorderDoubleControl implements RtfControl


    static private class RtfBorderDashSmControl implements RtfControl {

        private RtfBorderDashSmControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(10);

        }
    } // end of private class RtfBorderDashSmControl implements RtfControl


    static private class RtfBorderDashControl implements RtfControl {

        private RtfBorderDashControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setType(11);

        }
    } // end of private class RtfBorderDashControl implements RtfControl


    static private class RtfBorderParaTopControl implements RtfControl {

        private RtfBorderParaTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Selects the paragraph's top border as the target for the border controls that
            // follow, until another side control selects a different one.
            setBorder(reader, RtfDocumentReader.getParaProps(reader).getProps().getTopBorder());
        }
    } // end of private class RtfBorderParaTopControl implements RtfControl


    static private class RtfBorderParaRightControl implements RtfControl {

        private RtfBorderParaRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, RtfDocumentReader.getParaProps(reader).getProps().getRightBorder());
        }
    } // end of private class RtfBorderParaRightControl implements RtfControl


    static private class RtfBorderParaLeftControl implements RtfControl {

        private RtfBorderParaLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, RtfDocumentReader.getParaProps(reader).getProps().getLeftBorder());
        }
    } // end of private class RtfBorderParaLeftControl implements RtfControl


    static private class RtfBorderParaBottomControl implements RtfControl {

        private RtfBorderParaBottomControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, RtfDocumentReader.getParaProps(reader).getProps().getBottomBorder());
        }
    } // end of private class RtfBorderParaBottomControl implements RtfControl


    static private class RtfBorderPageBottomControl implements RtfControl {

        private RtfBorderPageBottomControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Page borders belong to the current section, so a section started later gets its own
            // border set rather than changing this one.
            setBorder(reader, reader.getDocumentContext().getSection().getPageBrdrBottom());
        }
    } // end of private class RtfBorderPageBottomControl implements RtfControl


    static private class RtfBorderPageRightControl implements RtfControl {

        private RtfBorderPageRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, reader.getDocumentContext().getSection().getPageBrdrRight());
        }
    } // end of private class RtfBorderPageRightControl implements RtfControl


    static private class RtfBorderPageTopControl implements RtfControl {

        private RtfBorderPageTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, reader.getDocumentContext().getSection().getPageBrdrTop());
        }
    } // end of private class RtfBorderPageTopControl implements RtfControl


    /**
     * Each page side selects its own border object from the section; the controls after it then
     * fill in the style, width, color and spacing for that side only.
     */
    static private class RtfBorderPageLeftControl implements RtfControl {

        private RtfBorderPageLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            setBorder(reader, reader.getDocumentContext().getSection().getPageBrdrLeft());
        }
    } // end of private class RtfBorderPageLeftControl implements RtfControl


    static private class RtfBorderSpacingControl implements RtfControl {

        private RtfBorderSpacingControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {

            // Spacing is likewise stored as the raw parameter, with no unit conversion.
            if (RtfDocumentReader.getBorder(reader) != null)
                RtfDocumentReader.getBorder(reader).setSpacing(token.param);
        }
    } // end of private class RtfBorderSpacingControl implements RtfControl


    static private class RtfParaPatDarkDiagCrossControl implements RtfControl {

        private RtfParaPatDarkDiagCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Pattern codes 1 to 6 are the light patterns, and each dark variant is its light code
            // plus 6. Horizontal is 1 and dark horizontal is 7; diagonal cross is 6 and dark
            // diagonal cross is 12. The cell controls use the same numbering, so both sets must
            // change together.
            getParaProps(reader).getProps().getBackground().setPattern(12);
        }
    } // end of private class RtfParaPatDarkDiagCrossControl implements RtfControl


    static private class RtfParaPatDarkCrossControl implements RtfControl {

        private RtfParaPatDarkCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(11);
        }
    } // end of private class RtfParaPatDarkCrossControl implements RtfControl


    static private class RtfParaPatDarkBackDiagControl implements RtfControl {

        private RtfParaPatDarkBackDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(10);
        }
    } // end of private class RtfParaPatDarkBackDiagControl implements RtfControl


    static private class RtfParaPatDarkFwdDiagControl implements RtfControl {

        private RtfParaPatDarkFwdDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(9);
        }
    } // end of private class RtfParaPatDarkFwdDiagControl implements RtfControl


    static private class RtfParaPatDarkVertControl implements RtfControl {

        private RtfParaPatDarkVertControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(8);
        }
    } // end of private class RtfParaPatDarkVertControl implements RtfControl


    static private class RtfParaPatDarkHorizControl implements RtfControl {

        private RtfParaPatDarkHorizControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(7);
        }
    } // end of private class RtfParaPatDarkHorizControl implements RtfControl


    static private class RtfParaPatDiagCrossControl implements RtfControl {

        private RtfParaPatDiagCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(6);
        }
    } // end of private class RtfParaPatDiagCrossControl implements RtfControl


    static private class RtfParaPatCrossControl implements RtfControl {

        private RtfParaPatCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(5);
        }
    } // end of private class RtfParaPatCrossControl implements RtfControl


    static private class RtfParaPatBackDiagControl implements RtfControl {

        private RtfParaPatBackDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(4);
        }
    } // end of private class RtfParaPatBackDiagControl implements RtfControl


    static private class RtfParaPatFwdDiagControl implements RtfControl {

        private RtfParaPatFwdDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(3);
        }
    } // end of private class RtfParaPatFwdDiagControl implements RtfControl


    static private class RtfParaPatVertControl implements RtfControl {

        private RtfParaPatVertControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(2);
        }
    } // end of private class RtfParaPatVertControl implements RtfControl


    static private class RtfParaPatHorizControl implements RtfControl {

        private RtfParaPatHorizControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPattern(1);
        }
    } // end of private class RtfParaPatHorizControl implements RtfControl


    /**
     * The color index comes from the token parameter and is resolved through the document's color
     * table, so the table has to be read before any paragraph color control.
     */
    static private class RtfParaBackColorControl implements RtfControl {

        private RtfParaBackColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setPatternColor(reader.getDocumentContext().getColor(token.param, false));
        }
    } // end of private class RtfParaBackColorControl implements RtfControl


    static private class RtfParaFillColorControl implements RtfControl {

        private RtfParaFillColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getParaProps(reader).getProps().getBackground().setColor(reader.getDocumentContext().getColor(token.param, false));
        }
    } // end of private class RtfParaFillColorControl implements RtfControl


    static private class RtfParaShadingControl implements RtfControl {

        private RtfParaShadingControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Shading is stored as the raw parameter, with no scaling and no range check, so
            // out-of-range values pass straight through to the background.
            getParaProps(reader).getProps().getBackground().setShading(token.param);
        }
    } // end of private class RtfParaShadingControl implements RtfControl


    static private class RtfCellPatDarkDiagCrossControl implements RtfControl {

        private RtfCellPatDarkDiagCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Cell pattern codes match the paragraph ones, 1 to 12, with each dark pattern six
            // above its light form.
            getCellProps(reader).getProps().getBackground().setPattern(12);

        }
    } // end of private class RtfCellPatDarkDiagCrossControl implements RtfControl


    static private class RtfCellPatDarkCrossControl implements RtfControl {

        private RtfCellPatDarkCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(11);
        }
    } // end of private class RtfCellPatDarkCrossControl implements RtfControl


    static private class RtfCellPatDarkBackDiagControl implements RtfControl {

        private RtfCellPatDarkBackDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(10);
        }
    } // end of private class RtfCellPatDarkBackDiagControl implements RtfControl


    static private class RtfCellPatDarkFwdDiagControl implements RtfControl {

        private RtfCellPatDarkFwdDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(9);
        }
    } // end of private class RtfCellPatDarkFwdDiagControl implements RtfControl


    static private class RtfCellPatDarkVertControl implements RtfControl {

        private RtfCellPatDarkVertControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(8);
        }
    } // end of private class RtfCellPatDarkVertControl implements RtfControl


    static private class RtfCellPatDarkHorizControl implements RtfControl {

        private RtfCellPatDarkHorizControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(7);
        }
    } // end of private class RtfCellPatDarkHorizControl implements RtfControl


    static private class RtfCellPatDiagCrossControl implements RtfControl {

        private RtfCellPatDiagCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(6);
        }
    } // end of private class RtfCellPatDiagCrossControl implements RtfControl


    static private class RtfCellPatCrossControl implements RtfControl {

        private RtfCellPatCrossControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(5);
        }
    } // end of private class RtfCellPatCrossControl implements RtfControl


    static private class RtfCellPatBackDiagControl implements RtfControl {

        private RtfCellPatBackDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(4);
        }
    } // end of private class RtfCellPatBackDiagControl implements RtfControl


    static private class RtfCellPatFwdDiagControl implements RtfControl {

        private RtfCellPatFwdDiagControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(3);
        }
    } // end of private class RtfCellPatFwdDiagControl implements RtfControl


    static private class RtfCellPatVertControl implements RtfControl {

        private RtfCellPatVertControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(2);
        }
    } // end of private class RtfCellPatVertControl implements RtfControl


    static private class RtfCellPatHorizControl implements RtfControl {

        private RtfCellPatHorizControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPattern(1);
        }
    } // end of private class RtfCellPatHorizControl implements RtfControl


    /**
     * The cell colors come from the same color table, looked up with the same second argument as
     * the paragraph colors.
     */
    static private class RtfCellBackColorControl implements RtfControl {

        private RtfCellBackColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setPatternColor(reader.getDocumentContext().getColor(token.param, false));
        }
    } // end of private class RtfCellBackColorControl implements RtfControl


    static private class RtfCellFillColorControl implements RtfControl {

        private RtfCellFillColorControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getBackground().setColor(reader.getDocumentContext().getColor(token.param, false));
        }
    } // end of private class RtfCellFillColorControl implements RtfControl


    static private class RtfCellShadingControl implements RtfControl {

        private RtfCellShadingControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Cell shading is stored as the raw parameter, the same as paragraph shading.
            getCellProps(reader).getProps().getBackground().setShading(token.param);
        }
    } // end of private class RtfCellShadingControl implements RtfControl


    static private class RtfCellPaddingTopControl implements RtfControl {

        private RtfCellPaddingTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            // Each cell padding side stores the parameter unchanged, with no unit conversion; a
            // later control for the same side overwrites it.
            getCellProps(reader).getProps().getPadTop().setValue(token.param);
        }
    } // end of private class RtfCellPaddingTopControl implements RtfControl


    static private class RtfCellPaddingRightControl implements RtfControl {

        private RtfCellPaddingRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getPadRight().setValue(token.param);
        }
    } // end of private class RtfCellPaddingRightControl implements RtfControl


    static private class RtfCellPaddingLeftControl implements RtfControl {

        private RtfCellPaddingLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getPadLeft().setValue(token.param);
        }
    } // end of private class RtfCellPaddingLeftControl implements RtfControl


    static private class RtfCellPaddingBottomControl implements RtfControl {

        private RtfCellPaddingBottomControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken token) throws java.io.IOException, RtfException {
            getCellProps(reader).getProps().getPadBottom().setValue(token.param);
        }
    } // end of private class RtfCellPaddingBottomControl implements RtfControl

}
