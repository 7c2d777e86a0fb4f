package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Map;

import net.evsavo.document.Border;
import net.evsavo.document.DocumentBody;
import net.evsavo.document.Element;
import net.evsavo.document.ElementChar;
import net.evsavo.document.ElementPara;
import net.evsavo.document.ElementPict;
import net.evsavo.document.ElementRow;
import net.evsavo.document.ElementSection;
import net.evsavo.document.ElementTableProps;
import net.evsavo.document.Style;
import net.evsavo.format.TemplateLoader;
import net.evsavo.util.AssertException;

/**
 * Reads an RTF document.
 */
public class RtfDocumentReader implements TemplateLoader {
    private static Map controlMap = null;

    /**
     * main body of the doc - elements.
     */
    private DocumentBody body;

    private LinkedList bodyElements;

    // Tables as we parse.
    private LinkedList tables;

    private RtfTokenizer tokenizer;

    /**
     * The last ElementChar on the body.
     */
    private ElementChar appendChar;

    /**
     * The base character formatting.
     */
    private ElementChar baseChar;

    private ElementPara currentPara;

    /**
     * Current section.
     */
    private ElementSection section;

    private int classValue = 0;

    private int cellsToDelete = -1;

    private boolean pendingGet = false;

    private Border border;

    private int boldValue;
    private int elementBodyValue;
    private int cellValue;

    // name of the default paragraph style.
    private String fontSize;

    private ElementRow currentRow;

    /**
     * Resolution used for the conversions, 96 by default.
     */
    public int dpi = 96;

    private int equalsIndex = -1;

    private int defaultTabWidth = 720;

    private boolean finished = false;
    private boolean hasLastRow = false;


    /**
     * handler for one RTF control word.
     */
    private interface RtfControl {
        void apply(RtfDocumentReader self, RtfToken result) throws IOException, RtfException;
    }

    /**
     * An entry either wraps a given handler with no table position, or wraps a FlagHandler with a
     * table position. A non-null tablePos is what makes removeLastElement and getTableProps target
     * a table.
     */
    private static class CmdHandlers {
        int command;
        RtfHandler handler;
        TablePos tablePos;

        CmdHandlers(int command, RtfHandler handler) {
            this.command = command;
            this.handler = handler;
            this.tablePos = null;
        }

        CmdHandlers(RtfDocumentReader reader, int command, TablePos tablePos) {
            this.command = command;
            this.handler = new FlagHandler(reader, false);
            this.tablePos = tablePos;
        }
    }

    // Handlers being used, searched from the top of the stack down.
    private LinkedList columnHandlers;

    ArrayList badges = new ArrayList();

    private char headerAlign = 'l';
    private char italicMarker = ' ';


    /**
     * The handler stack is walked from the top down. The first entry with a table position yields
     * its cell's last element, otherwise the first handler holding elements does. The body is used
     * only when no handler qualifies.
     */
    private Element removeLastElement() {
        for (int i = columnHandlers.size() - 1; i >= 0; i--) {
            CmdHandlers handlers = (CmdHandlers) columnHandlers.get(i);
            if (handlers.tablePos != null)
                return handlers.tablePos.getCell().removeBodyLast();
            if (handlers.handler.hasElements())
                return handlers.handler.removeLastElement();
        }
        return body.removeLastElement();
    }

    /**
     * The search order matches removeLastElement, except that a TableHandler also counts. Finding
     * no table on the stack is an assertion failure.
     */
    private ElementTableProps getTableProps() {
        for (int i = columnHandlers.size() - 1; i >= 0; i--) {
            CmdHandlers handlers = (CmdHandlers) columnHandlers.get(i);
            if (handlers.tablePos != null)
                return handlers.tablePos.getTable().getProps();
            if (handlers.handler instanceof TableHandler)
                return ((TableHandler) handlers.handler).getTableInfo().getTableProps();
        }
        AssertException._assert(false);
        return null;
    }

    /**
     * When b is true this runs at most once, guarded by finished. When b is false it can run
     * repeatedly and skips font loading and base formatting. wasEmpty is measured before
     * applyDefaults, so it reflects the header as read rather than after defaults are filled in.
     */
    void finish(boolean b) {
        if (b) {
            if (finished)
                return;
            finished = true;
        }
        boolean wasEmpty = body.getHeader().getFontValues().size() == 0;
        body.getHeader().applyDefaults(b);

        Style style = body.getHeader().getDefaultStyle(1);
        if (style != null) {
            this.fontSize = style.getName();
            applyStyleChain(currentPara, style);
        }

        // baseChar and appendChar are built only once, guarded by hasLastRow, and only when the
        // header already had font values.
        if (!wasEmpty && !hasLastRow) {
            hasLastRow = true;
            baseChar = new ElementChar(currentPara);
            setDefaultFontSize(baseChar);
            appendChar = new ElementChar(baseChar);
        }

        if (b) {
            if (wasEmpty)
                loadDefaultFonts();
            applyBaseFormat();
        }
    }

    // applies the style and every style it is based on.
    private void applyStyleChain(ElementPara basePara, Style style) {
        // This walks the basedOn chain, applying the nearest style first. markSetIfDifferent then
        // only fills what differs, and the loop ends once a name lookup yields null.
        while (style != null) {
            basePara.getProps().markSetIfDifferent(style.getPara().getProps());

            String baseFont = style.getBasedOn();
            style = body.getHeader().findStyleByName(baseFont);
        }
    }

    /**
     * All three font size slots are set without marking them dirty, so they read as defaults
     * rather than explicit settings.
     */
    private void setDefaultFontSize(ElementChar element) {
        for (int i = 0; i < 3; i++)
            element.getFontSize(i).setValueNoDirty(24);
    }

    /**
     * appendChar and every ElementChar take baseChar's formatting. Paragraphs with no explicit
     * style get the style name held in fontSize, while explicitly styled ones are left alone.
     */
    private void applyBaseFormat() {
        appendChar.assign(baseChar);
        for (Element tempArray1 : (LinkedList<Element>) body.getElements()) {
            if (tempArray1 instanceof ElementChar)
                ((ElementChar)tempArray1).assign(baseChar);
            else if (tempArray1 instanceof ElementPara && !((ElementPara)tempArray1).getProps().getStyle().isSet())
                ((ElementPara)tempArray1).getProps().getStyle().setValueNoDirty(fontSize);
        }
    }


    private static class RtfPictScaleYControl implements RtfControl {
        private RtfPictScaleYControl() {
        }

        /**
         * getPict() is dereferenced unchecked, so the picture controls require an open picture
         * handler.
         */
        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setScaleY(result.param);
        }
    }

    private static class RtfPictScaleXControl implements RtfControl {
        private RtfPictScaleXControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setScaleX(result.param);
        }
    }

    private static class RtfPictGoalXControl implements RtfControl {
        private RtfPictGoalXControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setDisplayWidth(result.param);
        }
    }

    private static class RtfPictGoalYControl implements RtfControl {
        private RtfPictGoalYControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setDisplayHeight(result.param);
        }
    }

    private static class RtfPictExtXControl implements RtfControl {
        private RtfPictExtXControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // scale the extent down to pixels, rounded
            reader.getPict().setPixelWidth((int)(result.param / 26.4375F + 0.5f));
        }
    }

    private static class RtfPictExtYControl implements RtfControl {
        private RtfPictExtYControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // scale the extent down to pixels, rounded
            reader.getPict().setPixelHeight((int)(result.param / 26.4375F + 0.5f));
        }
    }

    private static class RtfPictCropTopControl implements RtfControl {
        private RtfPictCropTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setCropTop(result.param);
        }
    }

    private static class RtfPictCropRightControl implements RtfControl {
        private RtfPictCropRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setCropRight(result.param);
        }
    }

    private static class RtfPictCropLeftControl implements RtfControl {
        private RtfPictCropLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setCropLeft(result.param);
        }
    }

    private static class RtfPictCropBotControl implements RtfControl {
        private RtfPictCropBotControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setCropBottom(result.param);
        }
    }

    private static class RtfMetaFileControl implements RtfControl {
        private RtfMetaFileControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // Only param 8 is accepted. Any other value aborts with error 9 at the tokenizer's
            // current line and column.
            if (result.param != 8)
                throw new RtfException(9, reader.tokenizer.getLine(), reader.tokenizer.getColumn());
            reader.getPict().setBitmapType(6);
            reader.getPict().setLegit();
        }
    }

    private static class RtfEmfControl implements RtfControl {
        private RtfEmfControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setBitmapType(8);
            reader.getPict().setLegit();
        }
    }

    private static class RtfPngControl implements RtfControl {
        private RtfPngControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setBitmapType(1);
            reader.getPict().setLegit();
        }
    }

    private static class RtfJpegControl implements RtfControl {
        private RtfJpegControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getPict().setBitmapType(2);
            reader.getPict().setLegit();
        }
    }

    private static class RtfPictControl implements RtfControl {
        private RtfPictControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // A picture that is already open makes a nested pict a no-op, so no second handler is
            // pushed. The shape is looked up before the push, so the lookup sees the stack as it
            // was, and it is then linked to the new picture.
            if (reader.getPict() != null)
                return;
            ShapeHandler shape = reader.getShapeHandler();
            PictureHandler handler = new PictureHandler(reader, reader.getPictureParam());
            reader.pushHandler(handler);
            reader.setCodepage(0);
            if (shape != null)
                shape.setPict(handler.getPict());
        }
    }

    private static class RtfPictureControl implements RtfControl {
        private RtfPictureControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // Unlike RtfPictControl, this always pushes a new picture handler, even while one is
            // open.
            reader.pushHandler(new PictureHandler(reader, reader.getPictureParam()));
            reader.setCodepage(0);
        }
    }

    private static class RtfShapeTextboxControl implements RtfControl {
        private RtfShapeTextboxControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // getShapeHandler() is dereferenced unchecked, so a textbox is only valid inside a
            // shape.
            ShapeHandler p = reader.getShapeHandler();
            p.startTextbox();
        }
    }

    private static class RtfShapeZOrderControl implements RtfControl {
        private RtfShapeZOrderControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            ShapeHandler p = reader.getShapeHandler();
            if (p != null)
                p.getCurrentBlock().setZlevel(result.param);
        }
    }

    private static class RtfShapeBelowTextControl implements RtfControl {
        private RtfShapeBelowTextControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            ShapeHandler p = reader.getShapeHandler();
            // Only picture blocks can be behind the document, and only param 1 turns this on.
            if (p != null && p.getCurrentBlock() instanceof ElementPict)
                ((ElementPict)p.getCurrentBlock()).getBehindDoc().setValue(result.param == 1);
        }
    }

    private static class RtfShapeWrapSideControl implements RtfControl {
        private RtfShapeWrapSideControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            if (reader.getShapeHandler() != null) {
                // Inside a shape only param 0 is allowed, while outside a shape the control is
                // ignored.
                if (result.param != 0)
                    throw new IllegalArgumentException("illegal tag \\shpwrk" + result.param);
            }
        }
    }

    private static class RtfShapeWrapControl implements RtfControl {
        private RtfShapeWrapControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            ShapeHandler p = reader.getShapeHandler();
            if (p != null) {
                // Params 2 and 4 both map to wrap 2. Params 3 and 5 both map to wrap 3 and also
                // clear left and right padding. Any other value throws.
                switch (result.param) {
                    case 1:
                        p.getCurrentBlock().setWrap(1);
                        break;
                    case 2:
                        p.getCurrentBlock().setWrap(2);
                        break;
                    case 3:
                        p.getCurrentBlock().setWrap(3);
                        p.getCurrentBlock().setPadLeft(0);
                        p.getCurrentBlock().setPadRight(0);
                        break;
                    case 4:
                        p.getCurrentBlock().setWrap(2);
                        break;
                    case 5:
                        p.getCurrentBlock().setWrap(3);
                        p.getCurrentBlock().setPadLeft(0);
                        p.getCurrentBlock().setPadRight(0);
                        break;
                    default:
                        throw new IllegalArgumentException("illegal tag \\shpwr" + result.param);
                }
                // Positions still at -1 (unset) get defaults here, while values already set are
                // kept.
                if (p.getCurrentBlock().getPosFromX() == -1)
                    p.getCurrentBlock().setPosFromX(2);
                if (p.getCurrentBlock().getPosFromY() == -1)
                    p.getCurrentBlock().setPosFromY(4);
            }
        }
    }

    private static class RtfShapeBottomControl implements RtfControl {
        private RtfShapeBottomControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // The height is derived from the bottom edge minus the current top, so the top must
            // already be set. For example, top 100 and bottom 400 give 300. There is no null
            // check, so this requires an active shape handler.
            reader.getShapeHandler().getCurrentBlock().setDisplayHeight(result.param - reader.getShapeHandler().getCurrentBlock().getTop());
        }
    }

    private static class RtfShapeTopControl implements RtfControl {
        private RtfShapeTopControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            ShapeHandler p = reader.getShapeHandler();
            if (p != null)
                p.getCurrentBlock().setTop(result.param);
        }
    }

    private static class RtfShapeRightControl implements RtfControl {
        private RtfShapeRightControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // The width is the right edge minus the current left, for example left 50 and right
            // 250 give 200, so the left must be set first. This requires an active shape handler.
            reader.getShapeHandler().getCurrentBlock().setDisplayWidth(result.param - reader.getShapeHandler().getCurrentBlock().getLeft());
        }
    }

    private static class RtfShapeLeftControl implements RtfControl {
        private RtfShapeLeftControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getShapeHandler().getCurrentBlock().setLeft(result.param);
        }
    }

    private static class RtfBinControl implements RtfControl {
        private RtfBinControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // Binary data is never read; meeting this control always aborts with error 8.
            throw new RtfException(8, reader.tokenizer.getLine(), reader.tokenizer.getColumn());
        }
    }

    private static class RtfShapeByParControl implements RtfControl {
        private RtfShapeByParControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            // These position controls dereference the shape handler unchecked and overwrite any
            // earlier vertical anchor.
            reader.getShapeHandler().getCurrentBlock().setPosFromY(4);
        }
    }

    private static class RtfShapeByPgControl implements RtfControl {
        private RtfShapeByPgControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getShapeHandler().getCurrentBlock().setPosFromY(1);
        }
    }

    private static class RtfShapeByMarControl implements RtfControl {
        private RtfShapeByMarControl() {
        }

        public void apply(RtfDocumentReader reader, RtfToken result) throws IOException, RtfException {
            reader.getShapeHandler().getCurrentBlock().setPosFromY(0);
        }
    }

}
