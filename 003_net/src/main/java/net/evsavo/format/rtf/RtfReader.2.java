package net.evsavo.format.rtf;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.document.element.ElementPict;
import net.evsavo.format.TemplateLoader;

/**
 * Reads an RTF file and fill in an element tree.
 */
public class RtfReader implements TemplateLoader {
    /**
     * This builds the keyword table shared by every reader. It is filled once, and later calls
     * return without rebuilding it.
     */
    private void getCharProps() {
        // The class lock is held for the whole fill, so a second caller waits and then sees the
        // table as already built.
        synchronized (RtfReader.class) {
            if (_assert != null)
                return;

            _assert = new HashMap();

            // Each keyword is a whole key, and HashMap lookup is exact and case-sensitive.
            // Insertion order has no effect, and a repeated put of the same key would replace the
            // earlier handler.
            _assert.put("ab", new RtfBidiBoldControl());
            _assert.put("adeflang", new RtfBidiDefLangControl());
            _assert.put("af", new RtfBidiFontControl());
            _assert.put("afs", new RtfBidiFontSizeControl());
            _assert.put("ai", new RtfBidiItalicControl());
            _assert.put("alang", new RtfBidiLangControl());
            _assert.put("ansi", new RtfCharsetControl());
            _assert.put("ansicpg", new RtfCodepageControl());
            // The match is exact, so b is independent of bin, bkmkstart and brdrb.
            _assert.put("b", new RtfBoldControl());

            _assert.put("bgbdiag", new RtfParaPatBackDiagControl());
            _assert.put("bgcross", new RtfParaPatCrossControl());
            _assert.put("bgdcross", new RtfParaPatDiagCrossControl());
            _assert.put("bgdkbdiag", new RtfParaPatDarkBackDiagControl());
            _assert.put("bgdkcross", new RtfParaPatDarkCrossControl());
            _assert.put("bgdkdcross", new RtfParaPatDarkDiagCrossControl());
            _assert.put("bgdkfdiag", new RtfParaPatDarkFwdDiagControl());
            _assert.put("bgdkhoriz", new RtfParaPatDarkHorizControl());
            _assert.put("bgdkvert", new RtfParaPatDarkVertControl());
            _assert.put("bgfdiag", new RtfParaPatFwdDiagControl());
            _assert.put("bghoriz", new RtfParaPatHorizControl());
            _assert.put("bgvert", new RtfParaPatVertControl());

            _assert.put("bin", new RtfBinControl());
            _assert.put("binfsxn", new RtfPrinterBinFirstControl());
            _assert.put("binsxn", new RtfPrinterBinControl());
            _assert.put("bkmkend", new RtfBookmarkEndControl());
            _assert.put("bkmkstart", new RtfBookmarkStartControl());
            _assert.put("brdrb", new RtfBorderParaBottomControl());
            _assert.put("brdrcf", new RtfBorderColorControl());  // color
            _assert.put("brdrdash", new RtfBorderDashControl());
            _assert.put("brdrdashsm", new RtfBorderDashSmControl());
            _assert.put("brdrdb", new RtfBorderDoubleControl());
            _assert.put("brdrdot", new RtfBorderDotControl());
            _assert.put("brdrhair", new RtfBorderHairthinControl());
            _assert.put("brdrinset", new RtfBorderInsetControl());
            _assert.put("brdrl", new RtfBorderParaLeftControl());
            _assert.put("brdrnone", new RtfBorderNoneControl());
            _assert.put("brdroutset", new RtfBorderOutsetControl());
            _assert.put("brdrr", new RtfBorderParaRightControl());
            _assert.put("brdrs", new RtfBorderSingleControl());
            _assert.put("brdrsh", new RtfBorderShadowedControl());
            _assert.put("brdrt", new RtfBorderParaTopControl());
            _assert.put("brdrth", new RtfBorderDoubleThickControl());
            _assert.put("brdrtriple", new RtfBorderTripleControl());
            _assert.put("brdrw", new RtfBorderWidthControl());  // width
            _assert.put("brsp", new RtfBorderSpacingControl());  // width
            _assert.put("bxe", new RtfBoldXeControl());

            _assert.put("caps", new RtfAllCapsControl());
            _assert.put("cb", new RtfCharBackColorControl());
            _assert.put("cbpat", new RtfParaBackColorControl());
            _assert.put("cell", new RtfCellBreakControl());
            _assert.put("cellx", new RtfTableCellEndDefControl());
            _assert.put("cf", new RtfCharForeColorControl());
            _assert.put("cfpat", new RtfParaFillColorControl());
            _assert.put("charscalex", new RtfCharScaleControl());

            _assert.put("clbgbdiag", new RtfCellPatBackDiagControl());
            _assert.put("clbgcross", new RtfCellPatCrossControl());
            _assert.put("clbgdcross", new RtfCellPatDiagCrossControl());
            _assert.put("clbgdkbdiag", new RtfCellPatDarkBackDiagControl());
            _assert.put("clbgdkcross", new RtfCellPatDarkCrossControl());
            _assert.put("clbgdkdcross", new RtfCellPatDarkDiagCrossControl());
            _assert.put("clbgdkfdiag", new RtfCellPatDarkFwdDiagControl());
            _assert.put("clbgdkhoriz", new RtfCellPatDarkHorizControl());
            _assert.put("clbgdkvert", new RtfCellPatDarkVertControl());
            _assert.put("clbgfdiag", new RtfCellPatFwdDiagControl());
            _assert.put("clbghoriz", new RtfCellPatHorizControl());
            _assert.put("clbgvert", new RtfCellPatVertControl());

            _assert.put("clbrdrb", new RtfTableCellBorderBottomControl());
            _assert.put("clbrdrl", new RtfTableCellBorderLeftControl());
            _assert.put("clbrdrr", new RtfTableCellBorderRightControl());
            _assert.put("clbrdrt", new RtfTableCellBorderTopControl());
            _assert.put("clcbpat", new RtfCellBackColorControl());  // color
            _assert.put("clcfpat", new RtfCellFillColorControl());  // color
            _assert.put("clftswidth", new RtfTableCellWidthUnitsControl());
            _assert.put("clpadb", new RtfCellPaddingBottomControl());
            _assert.put("clpadl", new RtfCellPaddingTopControl());
            _assert.put("clpadr", new RtfCellPaddingRightControl());
            _assert.put("clpadt", new RtfCellPaddingLeftControl());
            _assert.put("clshdng", new RtfCellShadingControl());
            _assert.put("cltxbtlr", new RtfCellFlowBtLrControl());
            _assert.put("cltxlrtb", new RtfCellFlowLrTbControl());
            _assert.put("cltxlrtbv", new RtfCellFlowLrTbVControl());
            _assert.put("cltxtbrl", new RtfCellFlowTbLrControl());
            _assert.put("cltxtbrlv", new RtfCellFlowTbLrVControl());
            _assert.put("clvertalb", new RtfTableCellAlignBottomControl());
            _assert.put("clvertalc", new RtfTableCellAlignCenterControl());
            _assert.put("clvertalt", new RtfTableCellAlignTopControl());
            _assert.put("clvmgf", new RtfCellMergeVertFirst());
            _assert.put("clvmrg", new RtfCellMergeVert());
            _assert.put("clwwidth", new RtfTableCellWidthControl());

            _assert.put("colno", new RtfSectColOnControl());
            _assert.put("colortbl", new RtfColorTableControl());
            _assert.put("cols", new RtfSectColNumControl());
            _assert.put("colsr", new RtfSectColSpaceControl());
            // colsr and colsx each get their own instance of the same handler class.
            _assert.put("colsx", new RtfSectColSpaceControl());
            _assert.put("column", new RtfColumnBreakControl());
            _assert.put("colw", new RtfSectColWidthControl());
            _assert.put("cs", new RtfParaCharStyleControl());
            _assert.put("dbch", new RtfCharsDbcsControl());
            _assert.put("deff", new RtfDefFontControl());
            _assert.put("deflang", new RtfDefLangControl());
            _assert.put("deflangfe", new RtfDefLangFeControl());
            _assert.put("deftab", new RtfDefTabControl());
            _assert.put("dn", new RtfSubscriptPosControl());
            _assert.put("docvar", new RtfDocVarControl());

            _assert.put("embo", new RtfEmbossControl());
            _assert.put("emfblip", new RtfEmfControl());

            _assert.put("f", new RtfFontControl());
            _assert.put("falt", new RtfFontAltControl());
            _assert.put("facingp", new RtfFacingPagesControl());
            _assert.put("fbidi", new RtfFontBidiControl());
            _assert.put("fcharset", new RtfFontCharsetControl());
            _assert.put("fdecor", new RtfFontDecorControl());
            _assert.put("fi", new RtfFirstIndentControl());
            _assert.put("field", new RtfFieldControl());
            _assert.put("fldinst", new RtfFieldInstControl());
            _assert.put("fldrslt", new RtfFieldRsltControl());
            _assert.put("fmodern", new RtfFontModernControl());
            _assert.put("fnil", new RtfFontNilControl());
            _assert.put("fonttbl", new RtfFontTableControl());
            _assert.put("footer", new RtfFooterControl());
            _assert.put("footerf", new RtfFooterFControl());
            _assert.put("footerl", new RtfFooterLControl());
            _assert.put("footerr", new RtfFooterRControl());
            _assert.put("footery", new RtfFooterPosControl());    // twip
            _assert.put("footnote", new RtfFootnoteControl());
            _assert.put("formprot", new RtfFormProtectedControl());
            _assert.put("formshade", new RtfFormShadedControl());
            _assert.put("fprq", new RtfFontPitchControl());
            _assert.put("froman", new RtfFontRomanControl());
            _assert.put("fs", new RtfFontSizeControl());
            _assert.put("fscript", new RtfFontScriptControl());
            _assert.put("fscriptn", new RtfFontScriptnControl());
            _assert.put("fswiss", new RtfFontSwissControl());
            _assert.put("ftech", new RtfFontTechControl());

            _assert.put("gutter", new RtfGutterControl());
            // guttersxn uses the same handler class as gutter.
            _assert.put("guttersxn", new RtfGutterControl());
            _assert.put("gutterprl", new RtfParallelGutterControl());

            _assert.put("header", new RtfHeaderControl());
            _assert.put("headerf", new RtfHeaderFControl());
            _assert.put("headerl", new RtfHeaderLControl());
            _assert.put("headerr", new RtfHeaderRControl());
            _assert.put("headery", new RtfHeaderPosControl());    // twip
            _assert.put("hich", new RtfCharsSbcsControl());
            // highlight uses the same handler class as cb.
            _assert.put("highlight", new RtfCharBackColorControl()); // color

            _assert.put("i", new RtfItalicControl());
            _assert.put("ilvl", new RtfParaLevelControl());
            _assert.put("impr", new RtfEngraveControl());
            _assert.put("info", new RtfInfoControl());
            _assert.put("intbl", new RtfIsTableControl());
            _assert.put("itap", new RtfTableLevelControl());
            _assert.put("irow", new RtfRowNumberControl());
            _assert.put("ixe", new RtfItalicXeControl());

            _assert.put("jpegblip", new RtfJpegControl());

            _assert.put("keep", new RtfKeepControl());
            _assert.put("keepn", new RtfKeepNextControl());

            _assert.put("landscape", new RtfLandscapeControl());
            _assert.put("lang", new RtfLangControl());
            _assert.put("langfe", new RtfLangfeControl());
            _assert.put("levelfollow", new RtfLevelFollowControl());
            _assert.put("leveljc", new RtfLevelJustifyControl());
            _assert.put("leveljcn", new RtfLevelJustifyControl());
            _assert.put("levelnfc", new RtfLevelNumTypeControl());
            _assert.put("levelnfcn", new RtfLevelNumTypeControl());
            _assert.put("levelnumbers", new RtfLevelNumbersControl());
            _assert.put("levelstartat", new RtfLevelStartAtControl());
            _assert.put("leveltext", new RtfLevelTextControl());
            // Keywords mapped to RtfSkipGroupControl share one handler class, each with its own
            // instance.
            _assert.put("lfolevel", new RtfSkipGroupControl());
            _assert.put("li", new RtfLeftIndentControl());
            _assert.put("line", new RtfNewLineControl());
            _assert.put("list", new RtfListControl());
            _assert.put("listhybrid", new RtfListHybridControl());
            _assert.put("listid", new RtfListIdControl());
            _assert.put("listlevel", new RtfListLevelControl());
            _assert.put("listname", new RtfListNameControl());
            _assert.put("listoverride", new RtfListOverControl());
            _assert.put("listoverridecount", new RtfListOverCountControl());
            _assert.put("listoverridetable", new RtfListOverrideTableControl());
            _assert.put("listsimple", new RtfListSimpleControl());
            _assert.put("listtable", new RtfListTableControl());
            _assert.put("listtemplateid", new RtfListTemplateIdControl());
            _assert.put("listtext", new RtfSkipGroupControl());
            _assert.put("lndscpsxn", new RtfLandscapeControl());
            _assert.put("loch", new RtfCharsSbcsControl());
            _assert.put("ls", new RtfListIndexControl());
            _assert.put("ltrch", new RtfLtrCharControl());
            _assert.put("ltrdoc", new RtfLtrDocControl());
            _assert.put("ltrpar", new RtfLtrParaControl());
            _assert.put("ltrrow", new RtfLtrRowControl());

            _assert.put("margb", new RtfMarginBottomControl());  // twips
            // The section margin keywords (sxn) use the same handler classes as the document
            // margins.
            _assert.put("margbsxn", new RtfMarginBottomControl());  // twips
            _assert.put("margl", new RtfMarginLeftControl());  // twips
            _assert.put("marglsxn", new RtfMarginLeftControl());  // twips
            _assert.put("margmirror", new RtfMirrorMarginsControl());
            _assert.put("margr", new RtfMarginRightControl());  // twips
            _assert.put("margrsxn", new RtfMarginRightControl());  // twips
            _assert.put("margt", new RtfMarginTopControl());  // twips
            _assert.put("margtsxn", new RtfMarginTopControl());  // twips

            // nestcell and nestrow use the same handler classes as cell and row.
            _assert.put("nestcell", new RtfCellBreakControl());
            _assert.put("nestrow", new RtfEndRowControl());
            // nesttableprops and shpinst use RtfIgnoreControl, unlike the RtfSkipGroupControl
            // keywords.
            _assert.put("nesttableprops", new RtfIgnoreControl());
            _assert.put("nobrkwrptbl", new RtfDocTableKeepFollowControl());
            _assert.put("nonesttables", new RtfSkipGroupControl());
            _assert.put("nonshppict", new RtfSkipGroupControl());
            _assert.put("nosupersub", new RtfSuperSubOffControl());
            _assert.put("nowidctlpar", new RtfWidowsOffControl());

            _assert.put("outl", new RtfOutlineControl());
            _assert.put("outlinelevel", new RtfParaOutlineLevelControl());

            _assert.put("page", new RtfPageBreakControl());
            _assert.put("pagebb", new RtfPageBreakBeforeControl());
            _assert.put("panose", new RtfFontPanoseControl());
            _assert.put("paperh", new RtfPaperHeightControl());  // twip
            _assert.put("paperw", new RtfPaperWidthControl());  // twip
            _assert.put("par", new RtfNewParaControl());
            _assert.put("pard", new RtfDefParaControl());
            _assert.put("pgbrdrb", new RtfBorderPageBottomControl());
            _assert.put("pgbrdrl", new RtfBorderPageLeftControl());
            _assert.put("pgbrdrr", new RtfBorderPageRightControl());
            _assert.put("pgbrdrt", new RtfBorderPageTopControl());
            // pghsxn and pgwsxn use the same handler classes as paperh and paperw.
            _assert.put("pghsxn", new RtfPaperHeightControl());  // twip
            _assert.put("pgncont", new RtfPageRestartOffControl());
            _assert.put("pgnrestart", new RtfPageRestartOnControl());
            _assert.put("pgnstart", new RtfPageStartNumControl());
            _assert.put("pgnstarts", new RtfPageStartNumControl());
            _assert.put("pgwsxn", new RtfPaperWidthControl());  // twip
            _assert.put("piccropb", new RtfPictCropBotControl());
            _assert.put("piccropl", new RtfPictCropLeftControl());
            _assert.put("piccropr", new RtfPictCropRightControl());
            _assert.put("piccropt", new RtfPictCropTopControl());
            _assert.put("pich", new RtfPictExtYControl());
            _assert.put("pichgoal", new RtfPictGoalYControl()); // twip
            _assert.put("picscalex", new RtfPictScaleXControl());
            _assert.put("picscaley", new RtfPictScaleYControl());
            _assert.put("pict", new RtfPictControl());
            _assert.put("picw", new RtfPictExtXControl());
            _assert.put("picwgoal", new RtfPictGoalXControl()); // twip
            _assert.put("plain", new RtfPlainControl());
            _assert.put("pntext", new RtfSkipGroupControl());

            _assert.put("qc", new RtfFlushCenterControl());
            // The position of this entry among the q keywords has no effect on lookup.
            _assert.put("pngblip", new RtfPngControl());
            _assert.put("qj", new RtfFlushJustifyControl());
            _assert.put("ql", new RtfFlushLeftControl());
            _assert.put("qr", new RtfFlushRightControl());

            _assert.put("revisions", new RtfRevisionsControl());
            _assert.put("ri", new RtfRightIndentControl());  // twips
            _assert.put("row", new RtfEndRowControl());
            _assert.put("rtlch", new RtfRtlCharControl());
            _assert.put("rtldoc", new RtfRtlDocControl());
            _assert.put("rtlpar", new RtfRtlParaControl());
            _assert.put("rtlrow", new RtfRtlRowControl());
            _assert.put("rtf", new RtfRtfControl());
            _assert.put("rtlgutter", new RtfRightGutterControl());

            _assert.put("s", new RtfParaStyleControl());
            _assert.put("sa", new RtfSpaceAfterControl());
            _assert.put("sb", new RtfSpaceBeforeControl());
            _assert.put("sbasedon", new RtfParaStyleBasedOnControl());
            _assert.put("sbkeven", new RtfSectionBreakEvenControl());
            _assert.put("sbknone", new RtfSectionBreakNoneControl());
            _assert.put("sbkpage", new RtfSectionBreakPageControl());
            _assert.put("sbkodd", new RtfSectionBreakOddControl());
            _assert.put("scaps", new RtfSmallCapsControl());
            _assert.put("sect", new RtfSectionControl());
            _assert.put("sectd", new RtfSectionDefaultControl());
            _assert.put("shad", new RtfCharShadowControl());
            _assert.put("shading", new RtfParaShadingControl());
            _assert.put("shp", new RtfShapeControl());
            _assert.put("shpbottom", new RtfShapeBottomControl()); // twip
            _assert.put("shpbxcolumn", new RtfShapeBxColControl());
            _assert.put("shpbxmargin", new RtfShapeBxMarControl());
            _assert.put("shpbxpage", new RtfShapeBxPgControl());
            _assert.put("shpbymargin", new RtfShapeByMarControl());
            _assert.put("shpbypage", new RtfShapeByPgControl());
            _assert.put("shpbypara", new RtfShapeByParControl());
            _assert.put("shpfblwtxt", new RtfShapeBelowTextControl());
            _assert.put("shpgrp", new RtfShpGrpControl());
            _assert.put("shpinst", new RtfIgnoreControl());
            _assert.put("shpleft", new RtfShapeLeftControl()); // twip
            _assert.put("shppict", new RtfPictureControl());
            _assert.put("shpright", new RtfShapeRightControl()); // twip
            _assert.put("shprslt", new RtfSkipGroupControl());
            _assert.put("shptop", new RtfShapeTopControl()); // twip

            _assert.put("shptxt", new RtfShapeTextboxControl());
            _assert.put("shpwr", new RtfShapeWrapControl());
            _assert.put("shpwrk", new RtfShapeWrapSideControl());
            _assert.put("shpz", new RtfShapeZOrderControl());
            _assert.put("sl", new RtfSpaceBetweenControl()); // twip or line
            _assert.put("slink", new RtfStyleLinkControl());
            _assert.put("slmult", new RtfSpaceMultControl());
            _assert.put("strike", new RtfStrikethroughControl());
            _assert.put("striked", new RtfDoubleStrikethroughControl());
            _assert.put("stylesheet", new RtfStyleTableControl());
            _assert.put("sub", new RtfSubscriptControl());
            _assert.put("super", new RtfSuperscriptControl());

            _assert.put("tab", new RtfTabControl());
            // These keys are mixed-case and are matched exactly as spelled.
            _assert.put("tdfrmtxtBottom", new RtfTablePadBottomControl());
            _assert.put("tdfrmtxtLeft", new RtfTablePadLeftControl());
            _assert.put("tdfrmtxtRight", new RtfTablePadRightControl());
            _assert.put("tdfrmtxtTop", new RtfTablePadTopControl());
            _assert.put("titlepg", new RtfTitlePageControl());
            _assert.put("tldot", new RtfTabDotLeaderControl());
            _assert.put("tlhyph", new RtfTabHyphenLeaderControl());
            _assert.put("tlul", new RtfTabUnderLeaderControl());

            _assert.put("tphcol", new RtfTablePosHorizColControl());
            _assert.put("tphmrg", new RtfTablePosHorizMarginControl());
            _assert.put("tphpg", new RtfTablePosHorizPageControl());
            // All tposx and tposy variants with a suffix share RtfPosTableControl. Only tposx and
            // tposy have their own handlers.
            _assert.put("tposnegx", new RtfPosTableControl());
            _assert.put("tposnegy", new RtfPosTableControl());
            _assert.put("tposx", new RtfTablePosXControl());
            _assert.put("tposxc", new RtfPosTableControl());
            _assert.put("tposxi", new RtfPosTableControl());
            _assert.put("tposxl", new RtfPosTableControl());
            _assert.put("tposxo", new RtfPosTableControl());
            _assert.put("tposxr", new RtfPosTableControl());
            _assert.put("tposy", new RtfTablePosYControl());
            _assert.put("tposyb", new RtfPosTableControl());
            _assert.put("tposyc", new RtfPosTableControl());
            _assert.put("tposyil", new RtfPosTableControl());
            _assert.put("tposyin", new RtfPosTableControl());
            _assert.put("tposyout", new RtfPosTableControl());
            _assert.put("tposyt", new RtfPosTableControl());
            _assert.put("tpvmrg", new RtfTablePosVertMarginControl());
            _assert.put("tpvpara", new RtfTablePosVertParaControl());
            _assert.put("tpvpg", new RtfTablePosVertPageControl());

            _assert.put("tqc", new RtfTabCenterAlignControl());
            _assert.put("tqr", new RtfTabRightAlignControl());
            _assert.put("trautofit", new RtfTableRowAutoFitControl());
            _assert.put("trbrdrb", new RtfTableRowBorderBottomControl());
            _assert.put("trbrdrh", new RtfTableRowBorderHorzControl());
            _assert.put("trbrdrl", new RtfTableRowBorderLeftControl());
            _assert.put("trbrdrr", new RtfTableRowBorderRightControl());
            _assert.put("trbrdrt", new RtfTableRowBorderTopControl());
            _assert.put("trbrdrv", new RtfTableRowBorderVertControl());
            _assert.put("trftswidth", new RtfTableRowWidthUnitsControl());
            _assert.put("trhdr", new RtfTableHeaderControl());
            _assert.put("trkeep", new RtfTableKeepControl());
            _assert.put("trkeepfollow", new RtfTableKeepFollowControl());
            _assert.put("trleft", new RtfTableLeftMarginControl()); // twip
            _assert.put("trowd", new RtfTableDataControl());
            _assert.put("trpaddb", new RtfTableRowPadBottomControl()); // twip
            _assert.put("trpaddl", new RtfTableRowPadLeftControl()); // twip
            _assert.put("trpaddr", new RtfTableRowPadRightControl()); // twip
            _assert.put("trpaddt", new RtfTableRowPadTopControl()); // twip
            _assert.put("trqc", new RtfTableCenterAlignControl());
            _assert.put("trql", new RtfTableLeftAlignControl());
            _assert.put("trqr", new RtfTableRightAlignControl());
            _assert.put("trrh", new RtfTableHeightControl());
            _assert.put("trspdb", new RtfTableCellSpacingControl());
            _assert.put("trspdl", new RtfTableCellSpacingControl());
            _assert.put("trspdr", new RtfTableCellSpacingControl());
            _assert.put("trspdt", new RtfTableCellSpacingControl());
            _assert.put("trwwidth", new RtfTableRowWidthControl());
            _assert.put("trwwidtha", new RtfTableRowWidthAControl());
            _assert.put("trwwidthb", new RtfTableRowWidthBControl());
            _assert.put("ts", new RtfParaTableStyleControl());
            _assert.put("tx", new RtfTabSetControl()); // twips

            _assert.put("txe", new RtfXrefXeControl());

            _assert.put("uc", new RtfUnicodeLengthControl());
            _assert.put("ul", new RtfUnderlineControl());
            _assert.put("ulnone", new RtfUnderlineNoneControl());
            _assert.put("ulc", new RtfUnderlineColorControl());  // color
            _assert.put("uldb", new RtfDoubleUnderlineControl());
            _assert.put("ulth", new RtfThickUnderlineControl());
            _assert.put("ulw", new RtfUnderlineWordControl());
            _assert.put("up", new RtfSuperscriptPosControl());

            _assert.put("v", new RtfHiddenControl());

            _assert.put("widctlpar", new RtfWidowsParaControl());
            _assert.put("widowctrl", new RtfWidowsDocControl());
            _assert.put("wmetafile", new RtfMetaFileControl());

            _assert.put("xe", new RtfXeControl());
        }
    }

    /**
     * This is static and shared by all RtfReader instances. It stays null until getCharProps first
     * runs.
     */
    private static Map _assert = null;

    /**
     * handles the wmetafile command. Only mapping mode 8 is accepted; any other mode is an error.
     */
    private static class RtfMetaFileControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // Only a wmetafile parameter of exactly 8 is accepted. Any other value stops reading
            // with an error, and no format is set.
            if (props.param != 8)
                throw new RtfException(9, rtf.addImportFont.getLine(),
                        rtf.addImportFont.getColumn());
            // This requires an open picture, because getLang() is dereferenced without a check.
            // The format code is overwritten, so the last blip keyword in the picture wins.
            rtf.getLang().format = 6;
            // Every format keyword marks the picture with setLegit(true). A picture that has no
            // format keyword is not marked here.
            rtf.getLang().picture.setLegit(true);
        }
    }

    /**
     * handles the emfblip command, which sets an embedded picture in EMF format.
     */
    private static class RtfEmfControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This overwrites any format set earlier in the same picture and marks it the same way
            // as the other blip keywords.
            rtf.getLang().format = 8;
            rtf.getLang().picture.setLegit(true);
        }
    }

    /**
     * handles the pngblip command, which sets an embedded picture in PNG format.
     */
    private static class RtfPngControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This overwrites any format set earlier in the same picture and marks it the same way
            // as the other blip keywords.
            rtf.getLang().format = 1;
            rtf.getLang().picture.setLegit(true);
        }
    }

    /**
     * handles the jpegblip command, which sets an embedded picture in JPEG format.
     */
    private static class RtfJpegControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This overwrites any format set earlier in the same picture and marks it the same way
            // as the other blip keywords.
            rtf.getLang().format = 2;
            rtf.getLang().picture.setLegit(true);
        }
    }

    /**
     * handles the pict command, which starts a picture.
     */
    private static class RtfPictControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // a picture is already open
            if (rtf.getLang() != null)
                return;

            // This is the shape, if any, that is open when the picture starts. A pict outside a
            // shape leaves tk null, and the picture is added without being linked to a shape.
            ShapeGroup tk = rtf.getLastRow();
            PictureGroup rk = new PictureGroup(rtf, rtf.fontCollection());
            rtf.addElement(rk);
            // The current font collection value goes to the new PictureGroup and is then reset to
            // 0, so the next group does not start with it.
            rtf.setFontCollection(0);

            // The link uses the picture object of the group just added, so the shape and the
            // picture group refer to the same picture.
            if (tk != null)
                tk.setPict(rk.getPicture2().picture);
        }
    }

    /**
     * handles the shppict command.
     */
    private static class RtfPictureControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // Unlike pict, this does not check for an open picture and does not link the picture
            // to a shape, so each shppict adds its own group.
            rtf.addElement(new PictureGroup(rtf, rtf.fontCollection()));
            // This resets the font collection to 0 after handing it to the group, the same as
            // pict.
            rtf.setFontCollection(0);
        }
    }

    /**
     * handles the shptxt command.
     */
    private static class RtfShapeTextboxControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This requires an open shape, because getLastRow() is not null-checked here, unlike
            // in the shpz and shpfblwtxt handlers.
            rtf.getLastRow().createTextbox();
        }
    }

    /**
     * handles the shpz (Z order) command.
     */
    private static class RtfShapeZOrderControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // Without an open shape, the z order is ignored.
            ShapeGroup tk = rtf.getLastRow();
            // The value goes to the shape's current block unchanged, so negative and zero z orders
            // are kept as given.
            if (tk != null)
                tk.getCurrentBlock().getzIndex().setValue(props.param);
        }
    }

    /**
     * handles the shpfblwtxt command.
     */
    private static class RtfShapeBelowTextControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            ShapeGroup tk = rtf.getLastRow();
            // Only a picture block takes this flag. With no shape, or with a block of another
            // kind, the keyword is ignored.
            if (tk != null && tk.getCurrentBlock() instanceof ElementPict)
                ((ElementPict) tk.getCurrentBlock()).getBehindDoc().setValue(props.param == 1);
        }
    }

    /**
     * handles the piccropr command.
     */
    private static class RtfPictCropRightControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The crop value is stored as given, with no clamping. Like all piccrop keywords, this
            // requires an open picture.
            rtf.getLang().picture.getCrop().getRight().setValue(props.param);
        }
    }

    /**
     * handles the piccropl command.
     */
    private static class RtfPictCropLeftControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            rtf.getLang().picture.getCrop().getLeft().setValue(props.param);
        }
    }

    /**
     * handles the piccropb command.
     */
    private static class RtfPictCropBotControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            rtf.getLang().picture.getCrop().getBottom().setValue(props.param);
        }
    }

    /**
     * handles the piccropt command.
     */
    private static class RtfPictCropTopControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            rtf.getLang().picture.getCrop().getTop().setValue(props.param);
        }
    }

    /**
     * handles the picw command.
     */
    private static class RtfPictExtXControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The extent is converted by dividing by 26.4375 and adding 0.5 before truncating. For
            // example, picw 1000 gives 1000 / 26.4375 = 37.82, plus 0.5 is 38.32, so 38 is stored.
            // A negative extent truncates toward zero instead: -100 gives -3.78 + 0.5 = -3.28,
            // which becomes -3.
            rtf.getLang().picture.setPixelWidth((int)(props.param / 26.4375F + 0.5F));
        }
    }

    /**
     * handles the pich command.
     */
    private static class RtfPictExtYControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // This uses the same conversion as picw. For example, pich 529 gives 529 / 26.4375 =
            // 20.01, plus 0.5 is 20.51, so 20 is stored.
            rtf.getLang().picture.setPixelHeight((int)(props.param / 26.4375F + 0.5F));
        }
    }

    /**
     * handles the picwgoal command. Units are twips.
     */
    private static class RtfPictGoalXControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The value is clamped to at least 1, so picwgoal0 or a negative value becomes 1.
            rtf.getLang().picture.getWidth().setValue(Math.max(props.param, 1));
        }
    }

    /**
     * handles the pichgoal command.
     */
    private static class RtfPictGoalYControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The value is clamped to at least 1, so pichgoal0 or a negative value becomes 1.
            rtf.getLang().picture.getHeight().setValue(Math.max(props.param, 1));
        }
    }

    /**
     * handles the picscalex command.
     */
    private static class RtfPictScaleXControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The value is clamped to at least 1, so picscalex0 becomes 1 instead of collapsing
            // the picture.
            rtf.getLang().picture.getxScale().setValue(Math.max(props.param, 1));
        }
    }

    /**
     * handles the picscaley command.
     */
    private static class RtfPictScaleYControl implements RtfControl {
        @Override
        public void apply(RtfReader rtf, RtfToken props) throws IOException, RtfException {
            // The value is clamped to at least 1, so picscaley0 becomes 1.
            rtf.getLang().picture.getyScale().setValue(Math.max(props.param, 1));
        }
    }

}
