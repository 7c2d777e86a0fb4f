package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.ElementRow;
import net.evsavo.format.TemplateLoader;

public class RtfDocumentReader implements TemplateLoader {

    /**
     * Applies to the picture currently being read; every picture handler here requires
     * reader.picture to be non-null when its control word arrives, or the call throws
     * NullPointerException. The parameter is stored unchanged, unlike picw and pich.
     */
    private static class RtfPictScaleYControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setScaleY(token.param);
        }
    }

    /**
     * Same precondition as RtfPictScaleYControl: reader.picture must be set. The horizontal scale
     * is passed through without conversion.
     */
    private static class RtfPictScaleXControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setScaleX(token.param);
        }
    }

    /**
     * Stores the desired display width exactly as given in the token. No pixel conversion is
     * applied, so it stays in the document's own units while picw is converted to pixels.
     */
    private static class RtfPictGoalXControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setDisplayWidth(token.param);
        }
    }

    /**
     * Vertical counterpart of RtfPictGoalXControl. The value is stored as-is, with no rounding or
     * unit change.
     */
    private static class RtfPictGoalYControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setDisplayHeight(token.param);
        }
    }

    // Converts the picture extent to pixels (26.4375 units per pixel), rounded to the nearest pixel.
    private static class RtfPictExtXControl implements RtfControl {
        /**
         * Example: a picw of 2115 gives 2115 / 26.4375 = 80.0, plus 0.5 = 80.5, truncated to 80
         * pixels. A picw of 100 gives 3.78 + 0.5 = 4.28, so 4 pixels. The cast truncates toward
         * zero, so a negative value rounds toward zero rather than to the nearest pixel: -100
         * gives -3.28, which becomes -3.
         */
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            // The float division keeps the fraction so the +0.5 can round. Integer division would
            // always round down, turning 3.78 into 3.
            reader.picture.setPixelWidth((int) (token.param / 26.4375f + 0.5f));
        }
    }

    // see comments under RtfPictExtXControl
    private static class RtfPictExtYControl implements RtfControl {
        /**
         * Example: a pich of 1322 gives 50.0 + 0.5, which becomes 50 pixels. The same truncation
         * toward zero applies to negative values.
         */
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setPixelHeight((int) (token.param / 26.4375f + 0.5f));
        }
    }

    /**
     * The crop values are stored exactly as the token carries them, with no conversion to pixels.
     * Each edge is set independently.
     */
    private static class RtfPictCropTopControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setCropTop(token.param);
        }
    }

    private static class RtfPictCropRightControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setCropRight(token.param);
        }
    }

    private static class RtfPictCropLeftControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setCropLeft(token.param);
        }
    }

    private static class RtfPictCropBotControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setCropBottom(token.param);
        }
    }

    /**
     * Only a parameter of exactly 8 is accepted. Any other value aborts reading with an
     * RtfException that carries the parser's current line and column. In that case the bitmap type
     * and the legit flag stay as they were.
     */
    private static class RtfMetaFileControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            // The check runs before anything is set, so a rejected metafile leaves the picture
            // unmarked.
            if (token.param != 8)
                throw new RtfException(9, reader.parser.getLine(), reader.parser.getColumn());
            // The type is set before setLegit, the same order used by the other format handlers.
            reader.picture.setBitmapType(6);
            reader.picture.setLegit();
        }
    }

    /**
     * Marks the picture as this format and flags it with setLegit. Among the handlers defined in
     * this class, only the four image-format controls call setLegit.
     */
    private static class RtfEmfControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setBitmapType(8);
            reader.picture.setLegit();
        }
    }

    /**
     * Same two steps as RtfEmfControl, with a different bitmap type.
     */
    private static class RtfPngControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setBitmapType(1);
            reader.picture.setLegit();
        }
    }

    /**
     * Same two steps as RtfEmfControl, with a different bitmap type.
     */
    private static class RtfJpegControl implements RtfControl {
        public void apply(RtfDocumentReader reader, RtfToken token) throws IOException, RtfException {
            reader.picture.setBitmapType(2);
            reader.picture.setLegit();
        }
    }

    /**
     * Maps each control-word name to its RtfControl. The map is static and shared by every reader
     * instance. It stays null until the first registerHandlers call. Because one handler object
     * serves all documents, a handler must keep no per-document state. The picture handlers above
     * hold no fields and write only into the reader passed to them.
     */
    private static Map handlers = null;

    private ElementRow row;
    private String fontSize;

    /**
     * Builds the shared handler table once per class load. Later calls, from this or any other
     * instance, return at once.
     */
    private void registerHandlers() {
        // The class object is the lock, so callers on different instances still serialize on the
        // same monitor.
        synchronized (RtfDocumentReader.class) {
            // Once the map exists it is never rebuilt, so a handler registered below cannot be
            // replaced by calling this again.
            if (handlers != null)
                return;
            // The map is created and filled inside the same lock. A second caller waiting at
            // synchronized therefore finds it complete when it gets in.
            handlers = new HashMap();

            // Keys are control-word names without the leading backslash or numeric parameter.
            // HashMap lookups are case-sensitive and exact. Insertion order has no effect. If a
            // key were put twice, the later put would silently replace the earlier one. Several
            // names map to the same handler class, such as paragraph and section variants of one
            // property, and each put creates a separate instance.
            handlers.put("ab", new RtfBidiBoldControl());
            handlers.put("adeflang", new RtfBidiDefLangControl());
            handlers.put("af", new RtfBidiFontControl());
            handlers.put("afs", new RtfBidiFontSizeControl());
            handlers.put("ai", new RtfBidiItalicControl());
            handlers.put("alang", new RtfBidiLangControl());
            handlers.put("ansi", new RtfCharsetControl());
            handlers.put("ansicpg", new RtfCodepageControl());
            handlers.put("b", new RtfBoldControl());
            handlers.put("bgbdiag", new RtfParaPatBackDiagControl());
            handlers.put("bgcross", new RtfParaPatCrossControl());
            handlers.put("bgdcross", new RtfParaPatDiagCrossControl());
            handlers.put("bgdkbdiag", new RtfParaPatDarkBackDiagControl());
            handlers.put("bgdkcross", new RtfParaPatDarkCrossControl());
            handlers.put("bgdkdcross", new RtfParaPatDarkDiagCrossControl());
            handlers.put("bgdkfdiag", new RtfParaPatDarkFwdDiagControl());
            handlers.put("bgdkhoriz", new RtfParaPatDarkHorizControl());
            handlers.put("bgdkvert", new RtfParaPatDarkVertControl());
            handlers.put("bgfdiag", new RtfParaPatFwdDiagControl());
            handlers.put("bghoriz", new RtfParaPatHorizControl());
            handlers.put("bgvert", new RtfParaPatVertControl());
            // Registered like any other control word. How the binary data that follows it is
            // consumed is up to RtfBinControl.
            handlers.put("bin", new RtfBinControl());
            handlers.put("binfsxn", new RtfPrinterBinFirstControl());
            handlers.put("binsxn", new RtfPrinterBinControl());
            handlers.put("bkmkend", new RtfBookmarkEndControl());
            handlers.put("bkmkstart", new RtfBookmarkStartControl());
            handlers.put("brdrb", new RtfBorderParaBottomControl());
            handlers.put("brdrcf", new RtfBorderColorControl());
            handlers.put("brdrdash", new RtfBorderDashControl());
            handlers.put("brdrdashsm", new RtfBorderDashSmControl());
            handlers.put("brdrdb", new RtfBorderDoubleControl());
            handlers.put("brdrdot", new RtfBorderDotControl());
            handlers.put("brdrhair", new RtfBorderHairthinControl());
            handlers.put("brdrinset", new RtfBorderInsetControl());
            handlers.put("brdrl", new RtfBorderParaLeftControl());
            handlers.put("brdrnone", new RtfBorderNoneControl());
            handlers.put("brdroutset", new RtfBorderOutsetControl());
            handlers.put("brdrr", new RtfBorderParaRightControl());
            handlers.put("brdrs", new RtfBorderSingleControl());
            handlers.put("brdrsh", new RtfBorderShadowedControl());
            handlers.put("brdrt", new RtfBorderParaTopControl());
            handlers.put("brdrth", new RtfBorderDoubleThickControl());
            handlers.put("brdrtriple", new RtfBorderTripleControl());
            handlers.put("brdrw", new RtfBorderWidthControl());
            handlers.put("brsp", new RtfBorderSpacingControl());
            handlers.put("bxe", new RtfBoldXeControl());
            handlers.put("caps", new RtfAllCapsControl());
            handlers.put("cb", new RtfCharBackColorControl());
            handlers.put("cbpat", new RtfParaBackColorControl());
            handlers.put("cell", new RtfCellBreakControl());
            handlers.put("cellx", new RtfTableCellEndDefControl());
            handlers.put("cf", new RtfCharForeColorControl());
            handlers.put("cfpat", new RtfParaFillColorControl());
            handlers.put("charscalex", new RtfCharScaleControl());
            handlers.put("clbgbdiag", new RtfCellPatBackDiagControl());
            handlers.put("clbgcross", new RtfCellPatCrossControl());
            handlers.put("clbgdcross", new RtfCellPatDiagCrossControl());
            handlers.put("clbgdkbdiag", new RtfCellPatDarkBackDiagControl());
            handlers.put("clbgdkcross", new RtfCellPatDarkCrossControl());
            handlers.put("clbgdkdcross", new RtfCellPatDarkDiagCrossControl());
            handlers.put("clbgdkfdiag", new RtfCellPatDarkFwdDiagControl());
            handlers.put("clbgdkhoriz", new RtfCellPatDarkHorizControl());
            handlers.put("clbgdkvert", new RtfCellPatDarkVertControl());
            handlers.put("clbgfdiag", new RtfCellPatFwdDiagControl());
            handlers.put("clbghoriz", new RtfCellPatHorizControl());
            handlers.put("clbgvert", new RtfCellPatVertControl());
            handlers.put("clbrdrb", new RtfTableCellBorderBottomControl());
            handlers.put("clbrdrl", new RtfTableCellBorderLeftControl());
            handlers.put("clbrdrr", new RtfTableCellBorderRightControl());
            handlers.put("clbrdrt", new RtfTableCellBorderTopControl());
            handlers.put("clcbpat", new RtfCellBackColorControl());
            handlers.put("clcfpat", new RtfCellFillColorControl());
            handlers.put("clftswidth", new RtfTableCellWidthUnitsControl());
            handlers.put("clpadb", new RtfCellPaddingBottomControl());
            handlers.put("clpadl", new RtfCellPaddingTopControl());
            handlers.put("clpadr", new RtfCellPaddingRightControl());
            handlers.put("clpadt", new RtfCellPaddingLeftControl());
            handlers.put("clshdng", new RtfCellShadingControl());
            handlers.put("cltxbtlr", new RtfCellFlowBtLrControl());
            handlers.put("cltxlrtb", new RtfCellFlowLrTbControl());
            handlers.put("cltxlrtbv", new RtfCellFlowLrTbVControl());
            handlers.put("cltxtbrl", new RtfCellFlowTbLrControl());
            handlers.put("cltxtbrlv", new RtfCellFlowTbLrVControl());
            handlers.put("clvertalb", new RtfTableCellAlignBottomControl());
            handlers.put("clvertalc", new RtfTableCellAlignCenterControl());
            handlers.put("clvertalt", new RtfTableCellAlignTopControl());
            // The first cell of a vertical merge and the continuation cells have separate
            // handlers, so the two names must not be swapped.
            handlers.put("clvmgf", new RtfCellMergeVertFirst());
            handlers.put("clvmrg", new RtfCellMergeVert());
            handlers.put("clwwidth", new RtfTableCellWidthControl());
            handlers.put("colno", new RtfSectColOnControl());
            handlers.put("colortbl", new RtfColorTableControl());
            handlers.put("cols", new RtfSectColNumControl());
            // Both colsr and colsx use the same handler class, so they are treated alike here.
            handlers.put("colsr", new RtfSectColSpaceControl());
            handlers.put("colsx", new RtfSectColSpaceControl());
            handlers.put("column", new RtfColumnBreakControl());
            handlers.put("colw", new RtfSectColWidthControl());
            handlers.put("cs", new RtfParaCharStyleControl());
            handlers.put("dbch", new RtfCharsDbcsControl());
            handlers.put("deff", new RtfDefFontControl());
            handlers.put("deflang", new RtfDefLangControl());
            handlers.put("deflangfe", new RtfDefLangFeControl());
            handlers.put("deftab", new RtfDefTabControl());
            handlers.put("dn", new RtfSubscriptPosControl());
            handlers.put("docvar", new RtfDocVarControl());
            handlers.put("embo", new RtfEmbossControl());
            handlers.put("emfblip", new RtfEmfControl());
            handlers.put("f", new RtfFontControl());
            handlers.put("falt", new RtfFontAltControl());
            handlers.put("facingp", new RtfFacingPagesControl());
            handlers.put("fbidi", new RtfFontBidiControl());
            handlers.put("fcharset", new RtfFontCharsetControl());
            handlers.put("fdecor", new RtfFontDecorControl());
            handlers.put("fi", new RtfFirstIndentControl());
            handlers.put("field", new RtfFieldControl());
            handlers.put("fldinst", new RtfFieldInstControl());
            handlers.put("fldrslt", new RtfFieldRsltControl());
            handlers.put("fmodern", new RtfFontModernControl());
            handlers.put("fnil", new RtfFontNilControl());
            handlers.put("fonttbl", new RtfFontTableControl());
            handlers.put("footer", new RtfFooterControl());
            handlers.put("footerf", new RtfFooterFControl());
            handlers.put("footerl", new RtfFooterLControl());
            handlers.put("footerr", new RtfFooterRControl());
            handlers.put("footery", new RtfFooterPosControl());
            handlers.put("footnote", new RtfFootnoteControl());
            handlers.put("formprot", new RtfFormProtectedControl());
            handlers.put("formshade", new RtfFormShadedControl());
            handlers.put("fprq", new RtfFontPitchControl());
            handlers.put("froman", new RtfFontRomanControl());
            handlers.put("fs", new RtfFontSizeControl());
            handlers.put("fscript", new RtfFontScriptControl());
            handlers.put("fscriptn", new RtfFontScriptnControl());
            handlers.put("fswiss", new RtfFontSwissControl());
            handlers.put("ftech", new RtfFontTechControl());
            handlers.put("gutter", new RtfGutterControl());
            // The section form is an alias for the document-level handler class. The same pattern
            // follows for margins, paper size and landscape (the *sxn and pg*sxn names).
            handlers.put("guttersxn", new RtfGutterControl());
            handlers.put("gutterprl", new RtfParallelGutterControl());
            handlers.put("header", new RtfHeaderControl());
            handlers.put("headerf", new RtfHeaderFControl());
            handlers.put("headerl", new RtfHeaderLControl());
            handlers.put("headerr", new RtfHeaderRControl());
            handlers.put("headery", new RtfHeaderPosControl());
            handlers.put("hich", new RtfCharsSbcsControl());
            // highlight shares the handler class used for cb, so both set the character background
            // in the same way.
            handlers.put("highlight", new RtfCharBackColorControl());
            handlers.put("i", new RtfItalicControl());
            handlers.put("ilvl", new RtfParaLevelControl());
            handlers.put("impr", new RtfEngraveControl());
            handlers.put("info", new RtfInfoControl());
            handlers.put("intbl", new RtfIsTableControl());
            handlers.put("itap", new RtfTableLevelControl());
            handlers.put("irow", new RtfRowNumberControl());
            handlers.put("ixe", new RtfItalicXeControl());
            handlers.put("jpegblip", new RtfJpegControl());
            handlers.put("keep", new RtfKeepControl());
            handlers.put("keepn", new RtfKeepNextControl());
            handlers.put("landscape", new RtfLandscapeControl());
            handlers.put("lang", new RtfLangControl());
            handlers.put("langfe", new RtfLangfeControl());
            handlers.put("levelfollow", new RtfLevelFollowControl());
            handlers.put("leveljc", new RtfLevelJustifyControl());
            // The n-suffixed variants share handlers with their plain forms.
            handlers.put("leveljcn", new RtfLevelJustifyControl());
            handlers.put("levelnfc", new RtfLevelNumTypeControl());
            handlers.put("levelnfcn", new RtfLevelNumTypeControl());
            handlers.put("levelnumbers", new RtfLevelNumbersControl());
            handlers.put("levelstartat", new RtfLevelStartAtControl());
            handlers.put("leveltext", new RtfLevelTextControl());
            // Groups named here go to RtfSkipGroupControl. This is distinct from the
            // RtfIgnoreControl entries such as nesttableprops and shpinst, so moving a name
            // between the two changes how it is handled.
            handlers.put("lfolevel", new RtfSkipGroupControl());
            handlers.put("li", new RtfLeftIndentControl());
            handlers.put("line", new RtfNewLineControl());
            handlers.put("list", new RtfListControl());
            handlers.put("listhybrid", new RtfListHybridControl());
            handlers.put("listid", new RtfListIdControl());
            handlers.put("listlevel", new RtfListLevelControl());
            handlers.put("listname", new RtfListNameControl());
            handlers.put("listoverride", new RtfListOverControl());
            handlers.put("listoverridecount", new RtfListOverCountControl());
            handlers.put("listoverridetable", new RtfListOverrideTableControl());
            handlers.put("listsimple", new RtfListSimpleControl());
            handlers.put("listtable", new RtfListTableControl());
            handlers.put("listtemplateid", new RtfListTemplateIdControl());
            handlers.put("listtext", new RtfSkipGroupControl());
            handlers.put("lndscpsxn", new RtfLandscapeControl());
            handlers.put("loch", new RtfCharsSbcsControl());
            handlers.put("ls", new RtfListIndexControl());
            handlers.put("ltrch", new RtfLtrCharControl());
            handlers.put("ltrdoc", new RtfLtrDocControl());
            handlers.put("ltrpar", new RtfLtrParaControl());
            handlers.put("ltrrow", new RtfLtrRowControl());
            handlers.put("margb", new RtfMarginBottomControl());
            handlers.put("margbsxn", new RtfMarginBottomControl());
            handlers.put("margl", new RtfMarginLeftControl());
            handlers.put("marglsxn", new RtfMarginLeftControl());
            handlers.put("margmirror", new RtfMirrorMarginsControl());
            handlers.put("margr", new RtfMarginRightControl());
            handlers.put("margrsxn", new RtfMarginRightControl());
            handlers.put("margt", new RtfMarginTopControl());
            handlers.put("margtsxn", new RtfMarginTopControl());
            // Nested-table cell and row ends reuse the same handler classes as cell and row.
            handlers.put("nestcell", new RtfCellBreakControl());
            handlers.put("nestrow", new RtfEndRowControl());
            handlers.put("nesttableprops", new RtfIgnoreControl());
            handlers.put("nobrkwrptbl", new RtfDocTableKeepFollowControl());
            handlers.put("nonesttables", new RtfSkipGroupControl());
            handlers.put("nonshppict", new RtfSkipGroupControl());
            handlers.put("nosupersub", new RtfSuperSubOffControl());
            handlers.put("nowidctlpar", new RtfWidowsOffControl());
            handlers.put("outl", new RtfOutlineControl());
            handlers.put("outlinelevel", new RtfParaOutlineLevelControl());
            handlers.put("page", new RtfPageBreakControl());
            handlers.put("pagebb", new RtfPageBreakBeforeControl());
            handlers.put("panose", new RtfFontPanoseControl());
            handlers.put("paperh", new RtfPaperHeightControl());
            handlers.put("paperw", new RtfPaperWidthControl());
            handlers.put("par", new RtfNewParaControl());
            handlers.put("pard", new RtfDefParaControl());
            handlers.put("pgbrdrb", new RtfBorderPageBottomControl());
            handlers.put("pgbrdrl", new RtfBorderPageLeftControl());
            handlers.put("pgbrdrr", new RtfBorderPageRightControl());
            handlers.put("pgbrdrt", new RtfBorderPageTopControl());
            handlers.put("pghsxn", new RtfPaperHeightControl());
            handlers.put("pgncont", new RtfPageRestartOffControl());
            handlers.put("pgnrestart", new RtfPageRestartOnControl());
            handlers.put("pgnstart", new RtfPageStartNumControl());
            handlers.put("pgnstarts", new RtfPageStartNumControl());
            handlers.put("pgwsxn", new RtfPaperWidthControl());
            // These picture properties, and the format entries emfblip, jpegblip, pngblip and
            // wmetafile, all write into reader.picture. The document must open a picture before
            // they appear, or a NullPointerException follows.
            handlers.put("piccropb", new RtfPictCropBotControl());
            handlers.put("piccropl", new RtfPictCropLeftControl());
            handlers.put("piccropr", new RtfPictCropRightControl());
            handlers.put("piccropt", new RtfPictCropTopControl());
            // pich and picw are converted to pixels. pichgoal and picwgoal, the scales and the
            // crops are stored unchanged.
            handlers.put("pich", new RtfPictExtYControl());
            handlers.put("pichgoal", new RtfPictGoalYControl());
            handlers.put("picscalex", new RtfPictScaleXControl());
            handlers.put("picscaley", new RtfPictScaleYControl());
            handlers.put("pict", new RtfPictControl());
            handlers.put("picw", new RtfPictExtXControl());
            handlers.put("picwgoal", new RtfPictGoalXControl());
            handlers.put("plain", new RtfPlainControl());
            handlers.put("pntext", new RtfSkipGroupControl());
            handlers.put("qc", new RtfFlushCenterControl());
            // The entries are keyed, not ordered, so this one being out of alphabetical sequence
            // has no effect.
            handlers.put("pngblip", new RtfPngControl());
            handlers.put("qj", new RtfFlushJustifyControl());
            handlers.put("ql", new RtfFlushLeftControl());
            handlers.put("qr", new RtfFlushRightControl());
            handlers.put("revisions", new RtfRevisionsControl());
            handlers.put("ri", new RtfRightIndentControl());
            handlers.put("row", new RtfEndRowControl());
            handlers.put("rtlch", new RtfRtlCharControl());
            handlers.put("rtldoc", new RtfRtlDocControl());
            handlers.put("rtlpar", new RtfRtlParaControl());
            handlers.put("rtlrow", new RtfRtlRowControl());
            handlers.put("rtf", new RtfRtfControl());
            handlers.put("rtlgutter", new RtfRightGutterControl());
            handlers.put("s", new RtfParaStyleControl());
            handlers.put("sa", new RtfSpaceAfterControl());
            handlers.put("sb", new RtfSpaceBeforeControl());
            handlers.put("sbasedon", new RtfParaStyleBasedOnControl());
            handlers.put("sbkeven", new RtfSectionBreakEvenControl());
            handlers.put("sbknone", new RtfSectionBreakNoneControl());
            handlers.put("sbkpage", new RtfSectionBreakPageControl());
            handlers.put("sbkodd", new RtfSectionBreakOddControl());
            handlers.put("scaps", new RtfSmallCapsControl());
            handlers.put("sect", new RtfSectionControl());
            handlers.put("sectd", new RtfSectionDefaultControl());
            handlers.put("shad", new RtfCharShadowControl());
            handlers.put("shading", new RtfParaShadingControl());
            handlers.put("shp", new RtfShapeControl());
            handlers.put("shpbottom", new RtfShapeBottomControl());
            handlers.put("shpbxcolumn", new RtfShapeBxColControl());
            handlers.put("shpbxmargin", new RtfShapeBxMarControl());
            handlers.put("shpbxpage", new RtfShapeBxPgControl());
            handlers.put("shpbymargin", new RtfShapeByMarControl());
            handlers.put("shpbypage", new RtfShapeByPgControl());
            handlers.put("shpbypara", new RtfShapeByParControl());
            handlers.put("shpfblwtxt", new RtfShapeBelowTextControl());
            handlers.put("shpgrp", new RtfShpGrpControl());
            handlers.put("shpinst", new RtfIgnoreControl());
            handlers.put("shpleft", new RtfShapeLeftControl());
            handlers.put("shppict", new RtfPictureControl());
            handlers.put("shpright", new RtfShapeRightControl());
            handlers.put("shprslt", new RtfSkipGroupControl());
            handlers.put("shptop", new RtfShapeTopControl());
            handlers.put("shptxt", new RtfShapeTextboxControl());
            handlers.put("shpwr", new RtfShapeWrapControl());
            handlers.put("shpwrk", new RtfShapeWrapSideControl());
            handlers.put("shpz", new RtfShapeZOrderControl());
            handlers.put("sl", new RtfSpaceBetweenControl());
            handlers.put("slink", new RtfStyleLinkControl());
            handlers.put("slmult", new RtfSpaceMultControl());
            handlers.put("strike", new RtfStrikethroughControl());
            handlers.put("striked", new RtfDoubleStrikethroughControl());
            handlers.put("stylesheet", new RtfStyleTableControl());
            handlers.put("sub", new RtfSubscriptControl());
            handlers.put("super", new RtfSuperscriptControl());
            handlers.put("tab", new RtfTabControl());
            // These keys contain capital letters and match only control words spelled with exactly
            // that case.
            handlers.put("tdfrmtxtBottom", new RtfTablePadBottomControl());
            handlers.put("tdfrmtxtLeft", new RtfTablePadLeftControl());
            handlers.put("tdfrmtxtRight", new RtfTablePadRightControl());
            handlers.put("tdfrmtxtTop", new RtfTablePadTopControl());
            handlers.put("titlepg", new RtfTitlePageControl());
            handlers.put("tldot", new RtfTabDotLeaderControl());
            handlers.put("tlhyph", new RtfTabHyphenLeaderControl());
            handlers.put("tlul", new RtfTabUnderLeaderControl());
            handlers.put("tphcol", new RtfTablePosHorizColControl());
            handlers.put("tphmrg", new RtfTablePosHorizMarginControl());
            handlers.put("tphpg", new RtfTablePosHorizPageControl());
            // All of these positioning words share RtfPosTableControl. Only tposx and tposy have
            // their own handlers.
            handlers.put("tposnegx", new RtfPosTableControl());
            handlers.put("tposnegy", new RtfPosTableControl());
            handlers.put("tposx", new RtfTablePosXControl());
            handlers.put("tposxc", new RtfPosTableControl());
            handlers.put("tposxi", new RtfPosTableControl());
            handlers.put("tposxl", new RtfPosTableControl());
            handlers.put("tposxo", new RtfPosTableControl());
            handlers.put("tposxr", new RtfPosTableControl());
            handlers.put("tposy", new RtfTablePosYControl());
            handlers.put("tposyb", new RtfPosTableControl());
            handlers.put("tposyc", new RtfPosTableControl());
            handlers.put("tposyil", new RtfPosTableControl());
            handlers.put("tposyin", new RtfPosTableControl());
            handlers.put("tposyout", new RtfPosTableControl());
            handlers.put("tposyt", new RtfPosTableControl());
            handlers.put("tpvmrg", new RtfTablePosVertMarginControl());
            handlers.put("tpvpara", new RtfTablePosVertParaControl());
            handlers.put("tpvpg", new RtfTablePosVertPageControl());
            handlers.put("tqc", new RtfTabCenterAlignControl());
            handlers.put("tqr", new RtfTabRightAlignControl());
            handlers.put("trautofit", new RtfTableRowAutoFitControl());
            handlers.put("trbrdrb", new RtfTableRowBorderBottomControl());
            handlers.put("trbrdrh", new RtfTableRowBorderHorzControl());
            handlers.put("trbrdrl", new RtfTableRowBorderLeftControl());
            handlers.put("trbrdrr", new RtfTableRowBorderRightControl());
            handlers.put("trbrdrt", new RtfTableRowBorderTopControl());
            handlers.put("trbrdrv", new RtfTableRowBorderVertControl());
            handlers.put("trftswidth", new RtfTableRowWidthUnitsControl());
            handlers.put("trhdr", new RtfTableHeaderControl());
            handlers.put("trkeep", new RtfTableKeepControl());
            handlers.put("trkeepfollow", new RtfTableKeepFollowControl());
            handlers.put("trleft", new RtfTableLeftMarginControl());
            handlers.put("trowd", new RtfTableDataControl());
            handlers.put("trpaddb", new RtfTableRowPadBottomControl());
            handlers.put("trpaddl", new RtfTableRowPadLeftControl());
            handlers.put("trpaddr", new RtfTableRowPadRightControl());
            handlers.put("trpaddt", new RtfTableRowPadTopControl());
            handlers.put("trqc", new RtfTableCenterAlignControl());
            handlers.put("trql", new RtfTableLeftAlignControl());
            handlers.put("trqr", new RtfTableRightAlignControl());
            handlers.put("trrh", new RtfTableHeightControl());
            // All four spacing sides go to the same handler class, so any difference between sides
            // must come from the token, not from the handler.
            handlers.put("trspdb", new RtfTableCellSpacingControl());
            handlers.put("trspdl", new RtfTableCellSpacingControl());
            handlers.put("trspdr", new RtfTableCellSpacingControl());
            handlers.put("trspdt", new RtfTableCellSpacingControl());
            handlers.put("trwwidth", new RtfTableRowWidthControl());
            handlers.put("trwwidtha", new RtfTableRowWidthAControl());
            handlers.put("trwwidthb", new RtfTableRowWidthBControl());
            handlers.put("ts", new RtfParaTableStyleControl());
            handlers.put("tx", new RtfTabSetControl());
            handlers.put("txe", new RtfXrefXeControl());
            handlers.put("uc", new RtfUnicodeLengthControl());
            handlers.put("ul", new RtfUnderlineControl());
            handlers.put("ulnone", new RtfUnderlineNoneControl());
            handlers.put("ulc", new RtfUnderlineColorControl());
            handlers.put("uldb", new RtfDoubleUnderlineControl());
            handlers.put("ulth", new RtfThickUnderlineControl());
            handlers.put("ulw", new RtfUnderlineWordControl());
            handlers.put("up", new RtfSuperscriptPosControl());
            handlers.put("v", new RtfHiddenControl());
            handlers.put("widctlpar", new RtfWidowsParaControl());
            handlers.put("widowctrl", new RtfWidowsDocControl());
            // wmetafile is accepted only with parameter 8; see RtfMetaFileControl.
            handlers.put("wmetafile", new RtfMetaFileControl());
            handlers.put("xe", new RtfXeControl());
        }
    }
}
