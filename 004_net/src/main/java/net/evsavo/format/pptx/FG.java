package net.evsavo.format.pptx;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.Property;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.format.ColorRef;
import net.evsavo.format.wordml.WordMlException;

/**
 * Parser for PresentationML (pptx) files. Each XML element is handled by the control
 * registered for its tag in the maps below.
 */

public class FG implements ColorRef {

    /**
     * These maps are static, so every FG instance reads the same tables. They have no initializer,
     * and in this code they are assigned only in initControlMaps. Keys are qualified names that
     * include the prefix, so a lookup matches only when the element is written with exactly the
     * prefix used in the key.
     */
    private static Map dcControls;
    private static Map picNvPrControls;
    private static Map picCnvPrControls;
    private static Map blipControls;
    private static Map duoToneControls;
    private static Map schemeClrControls;
    private static Map picLocksControls;
    private static Map fillRectControls;
    private static Map presentationControls;
    private static Map slideControls;
    private static Map clrMapOvrControls;
    private static Map clrMruControls;
    private static Map sldMasterIdControls;
    private static Map defaultFontControls;
    private static Map cSldViewAltControls;
    private static Map cViewPrControls;
    private static Map guideControls;
    private static Map notesCViewControls;
    private static Map restoredControls;
    private static Map scaleControls;
    private static Map cSldViewPrControls;
    private static Map viewPrControls;
    private static Map spLocksControls;
    private static Map fontControls;
    private static Map bgControls;
    private static Map bgRefControls;
    private static Map colorControls;
    private static Map fillControls;
    private static Map txBodyControls;
    private static Map cNvSpPrControls;
    private static Map bodyControls;
    private static Map lvlpPrControls;
    private static Map textStyleControls;
    private static Map lvlpPrAltControls;
    private static Map lvlpPrIndexControls;
    private static Map lvlpPrLevelControls;
    private static Map lvlpPrNameControls;
    private static Map defRPrLtrControls;
    private static Map bulletControls;
    private static Map latinControls;
    private static Map spcControls;
    private static Map shapeControls;
    private static Map cNvGrpSpPrControls;
    private static Map groupControls;
    private static Map pPrChildControls;
    private static Map rPrControls;
    private static Map textRunControls;
    private static Map pPrControls;
    private static Map xfrmControls;
    private static Map themeControls;
    private static Map extraClrControls;
    private static Map sysSrgbShapeControls;
    private static Map sysSrgbSldControls;
    private static Map sysSrgbControls;
    private static Map sysSrgbAltControls;
    private static Map srgbTxControls;
    private static Map fontSchemeControls;
    private static Map majorMinorControls;
    private static Map accentControls;
    private static Map styleListControls;
    private static Map srgbBareControls;
    private static Map srgbPairControls;
    private static Map majorFontControls;
    private static Map minorFontControls;
    private static Map originControls;
    private static Map spPrChildControls;
    private static Map refControls;
    private static Map colorVariantControls;
    private static Map lineControls;
    private static Map avLstControls;
    private static Map avLstGeomControls;
    private static Map ahControls;
    private static Map posControls;
    private static Map posMasterControls;
    private static Map gdControls;
    private static Map gdAltControls;
    private static Map cxnControls;
    private static Map posAltControls;
    private static Map pathControls;
    private static Map ptControls;
    private static Map colorRefControls;
    private static Map cSldControls;
    private static Map xfrmExtControls;
    private static Map phControls;
    private static Map groupShapeControls;
    private static Map nvCxnSpPrControls;
    private static Map cNvCxnSpPrControls;
    private static Map spLocksAltControls;
    private static Map overrideClrMapControls;
    private static Map effectStyleControls;
    private static Map effectLstControls;
    private static Map outerShdwControls;
    private static Map srgbSchemeControls;
    private static Map gradFillControls;
    private static Map cameraControls;
    private static Map avLstPadControls;
    private static Map rotControls;
    private static Map rotTopControls;
    private static Map bevelControls;
    private static Map schemeSysControls;
    private static Map schemeSysYControls;
    private static Map solidGradControls;
    private static Map gradPathControls;
    private static Map pathCommandControls;
    private static Map gsControls;
    private static Map hslPrstControls;
    private static Map tblStyleFillControls;
    private static Map lnControls;
    private static Map colorModControls;
    private static Map bodyPropControls;
    private static Map srgbClrControls;
    private static Map tcTxStyleControls;
    private static Map tblStyleControls;
    private static Map tblPartControls;
    private static Map tcStyleControls;
    private static Map tcStyleAltControls;
    private static Map tcBorderControls;
    private static Map tcFillControls;
    private static Map fontRefControls;
    private static Map prstColorControls;
    private static Map solidFillControls;
    private static Map shapeHandlers;
    private static Map textHandlers;
    private static Map graphicDataControls;
    private static Map tableCellControls;
    private static Map tableCellContentControls;
    private static Map paragraphControls;
    private static Map runPropControls;
    private static Map attributeHandlers;
    private static Map cellBorderControls;
    private static Map tableRowControls;
    private static Map graphicFrameNvControls;
    private static Map graphicFrameLocksControls;
    private static Map tableStyleIdControls;
    private static Map tableControls;
    private static Map gridColControls;
    private static Map lineStyleControls;
    private static Map defaultRPrControls;
    private static Map pathStyles;
    private static Map colorSchemeControls;

    private void initControlMaps() {
        // The lock is on FG.class, not on this instance, because every map is a static field
        // shared by all parsers. Two parsers initializing at the same moment would otherwise
        // interleave their writes to the same fields. Each call replaces every map with a new
        // HashMap holding new control objects, so a map reference taken before a call keeps the
        // older set.
        synchronized (FG.class) {
            // Builds the static maps from an element tag to the control that handles it.

            presentationControls = new HashMap();
            // Every put constructs a fresh control, so no control object is shared between two
            // tags or two maps. Any state a control keeps therefore belongs to that one map entry.
            presentationControls.put("p:sldMasterIdLst", new ppt_sldMasterIdLstControl());
            presentationControls.put("p:sldSz", new sldSzControl());
            presentationControls.put("p:defaultTextStyle", new defaultTextStyleControl());

            dcControls = new HashMap();
            dcControls.put("dc:creator", new AuthorControl());
            dcControls.put("dc:description", new DescriptionControl());
            dcControls.put("dc:keywords", new KeywordsControl());
            dcControls.put("dc:subject", new SubjectControl());
            dcControls.put("dc:title", new TitleControl());

            clrMruControls = new HashMap();
            clrMruControls.put("p:clrMru", new clrMruControl());

            srgbClrControls = new HashMap();
            srgbClrControls.put("a:srgbClr", new ppt_srgbClrControl());

            // slideControls and cSldControls both register p:cSld, p:timing and p:hf, each with
            // its own instances. Only slideControls adds txStyles, clrMap, sldLayoutIdLst and
            // transition, and only cSldControls adds clrMapOvr.
            slideControls = new HashMap();
            slideControls.put("p:cSld", new cSldControl());
            slideControls.put("p:txStyles", new ppt_txStylesControl());
            slideControls.put("p:clrMap", new clrMapControl());
            slideControls.put("p:hf", new ppt_hfControl());
            slideControls.put("p:sldLayoutIdLst", new ppt_sldLayoutIdLstControl());
            slideControls.put("p:timing", new ppt_timingControl());
            slideControls.put("p:transition", new ppt_transitionControl());

            sldMasterIdControls = new HashMap();
            sldMasterIdControls.put("p:sldMasterId", new ppt_sldMasterIdControl());

            cSldControls = new HashMap();
            cSldControls.put("p:cSld", new cSldControl());
            cSldControls.put("p:clrMapOvr", new clrMapOvrControl());
            cSldControls.put("p:timing", new ppt_timingControl());
            cSldControls.put("p:hf", new ppt_hfControl());

            clrMapOvrControls = new HashMap();
            clrMapOvrControls.put("p:cSld", new cSldControl());
            clrMapOvrControls.put("p:clrMapOvr", new clrMapOvrControl());

            overrideClrMapControls = new HashMap();
            overrideClrMapControls.put("a:masterClrMapping", new masterClrMappingControl());
            overrideClrMapControls.put("a:overrideClrMapping", new overrideClrMappingControl());

            bgControls = new HashMap();
            // p:bg and p:spTree are the two children of p:cSld in PresentationML, so this map
            // covers the background and the shape tree of one slide.
            bgControls.put("p:bg", new bgControl());
            bgControls.put("p:spTree", new spTreeControl());

            bgRefControls = new HashMap();
            bgRefControls.put("p:bgRef", new bgRefControl());
            bgRefControls.put("p:bgPr", new bgPrControl());

            colorControls = new HashMap();
            colorControls.put("a:sysClr", new ppt_sysClrControl());
            colorControls.put("a:srgbClr", new ppt_srgbClrControl());
            colorControls.put("a:schemeClr", new ppt_schemeClrControl());

            fillControls = new HashMap();
            fillControls.put("a:solidFill", new solidFillControl());
            fillControls.put("a:gradFill", new ppt_gradFillControl());
            fillControls.put("a:blipFill", new ppt_blipFillControl());
            fillControls.put("a:noFill", new noFillControl());
            fillControls.put("a:pattFill", new ppt_pattFillControl());
            fillControls.put("a:effectLst", new ppt_effectLstControl());

            // groupShapeControls below registers the same seven tags with the same classes. A
            // shape inside a group is therefore handled by the same control types as one at the
            // top of the tree.
            shapeControls = new HashMap();
            shapeControls.put("p:sp", new ppt_spControl());
            shapeControls.put("p:nvGrpSpPr", new nvGrpSpPrControl());
            shapeControls.put("p:grpSpPr", new grpSpPrControl());
            shapeControls.put("p:pic", new ppt_picControl());
            shapeControls.put("p:graphicFrame", new ppt_graphicFrameControl());
            shapeControls.put("p:grpSp", new ppt_grpSpControl());
            shapeControls.put("p:cxnSp", new ppt_cxnSpControl());

            refControls = new HashMap();
            refControls.put("a:effectRef", new ppt_effectRefControl());
            refControls.put("a:fillRef", new ppt_fillRefControl());
            refControls.put("a:fontRef", new ppt_fontRefControl());
            refControls.put("a:lnRef", new ppt_lnRefControl());

            colorVariantControls = new HashMap();
            colorVariantControls.put("a:schemeClr", new ppt_schemeClrControl());
            colorVariantControls.put("a:scrgbClr", new ppt_scrgbClrControl());
            colorVariantControls.put("a:sysClr", new ppt_sysClrControl());
            colorVariantControls.put("a:srgbClr", new ppt_srgbClrControl());
            colorVariantControls.put("a:prstClr", new ppt_prstClrControl());
            colorVariantControls.put("a:hslClr", new ppt_hslClrControl());

            tblStyleControls = new HashMap();
            tblStyleControls.put("a:tblStyle", new ppt_tblStyleControl());

            tblPartControls = new HashMap();
            tblPartControls.put("a:wholeTbl", new ppt_wholeTblControl());
            tblPartControls.put("a:band1H", new ppt_band1HControl());
            tblPartControls.put("a:band2H", new ppt_band2HControl());
            tblPartControls.put("a:band1V", new ppt_band1VControl());
            tblPartControls.put("a:band2V", new ppt_band2VControl());
            tblPartControls.put("a:lastCol", new ppt_lastColControl());
            tblPartControls.put("a:firstCol", new ppt_firstColControl());
            tblPartControls.put("a:lastRow", new ppt_lastRowControl());
            tblPartControls.put("a:firstRow", new ppt_firstRowControl());

            tcStyleControls = new HashMap();
            tcStyleControls.put("a:tcStyle", new ppt_tcStyleControl());
            tcStyleControls.put("a:tcTxStyle", new ppt_tcTxStyleControl());

            // tcStyleAltControls and tcTxStyleControls hold the same two tags as tcStyleControls.
            // Only the insertion order differs, and that has no effect on a HashMap lookup.
            tcStyleAltControls = new HashMap();
            tcStyleAltControls.put("a:tcStyle", new ppt_tcStyleControl());
            tcStyleAltControls.put("a:tcTxStyle", new ppt_tcTxStyleControl());

            tcTxStyleControls = new HashMap();
            tcTxStyleControls.put("a:tcTxStyle", new ppt_tcTxStyleControl());
            tcTxStyleControls.put("a:tcStyle", new ppt_tcStyleControl());

            tcFillControls = new HashMap();
            tcFillControls.put("a:fill", new ppt_fillControl());
            tcFillControls.put("a:tcBdr", new ppt_tcBdrControl());

            tcBorderControls = new HashMap();
            tcBorderControls.put("a:left", new ppt_leftControl());
            tcBorderControls.put("a:right", new ppt_rightControl());
            tcBorderControls.put("a:top", new ppt_topControl());
            tcBorderControls.put("a:bottom", new ppt_bottomControl());
            tcBorderControls.put("a:insideH", new ppt_insideHControl());
            tcBorderControls.put("a:insideV", new ppt_insideVControl());

            fontRefControls = new HashMap();
            fontRefControls.put("a:fontRef", new ppt_fontRefControl());
            fontRefControls.put("a:schemeClr", new ppt_schemeClrControl());
            fontRefControls.put("a:srgbClr", new ppt_srgbClrControl());
            fontRefControls.put("a:sysClr", new ppt_sysClrControl());

            prstColorControls = new HashMap();
            prstColorControls.put("a:prstClr", new ppt_prstClrControl());
            prstColorControls.put("a:schemeClr", new ppt_schemeClrControl());
            prstColorControls.put("a:srgbClr", new ppt_srgbClrControl());
            prstColorControls.put("a:sysClr", new ppt_sysClrControl());

            solidFillControls = new HashMap();
            solidFillControls.put("a:solidFill", new solidFillControl());

            shapeHandlers = new HashMap();
            shapeHandlers.put("a:ln", new ppt_lnBdrControl());

            textHandlers = new HashMap();
            textHandlers.put("p:nvGraphicFramePr", new ppt_nvGraphicFramePrControl());
            textHandlers.put("p:xfrm", new ppt_p_xfrmControl());
            textHandlers.put("a:graphic", new ppt_graphicControl());

            graphicFrameNvControls = new HashMap();
            graphicFrameNvControls.put("p:cNvPr", new ppt_cNvPrControl());
            graphicFrameNvControls.put("p:cNvGraphicFramePr", new ppt_cNvGraphicFramePrControl());
            graphicFrameNvControls.put("p:nvPr", new ppt_nvPrControl());

            graphicFrameLocksControls = new HashMap();
            graphicFrameLocksControls.put("a:graphicFrameLocks", new ppt_graphicFrameLocksControl());

            graphicDataControls = new HashMap();
            graphicDataControls.put("a:graphicData", new ppt_graphicDataControl());

            tableControls = new HashMap();
            tableControls.put("a:tbl", new ppt_tblControl());

            tableRowControls = new HashMap();
            tableRowControls.put("a:tblPr", new ppt_tblPrControl());
            tableRowControls.put("a:tblGrid", new ppt_tblGridControl());
            tableRowControls.put("a:tr", new ppt_trControl());

            tableStyleIdControls = new HashMap();
            tableStyleIdControls.put("a:tableStyleId", new ppt_tblStyleIdControl());

            gridColControls = new HashMap();
            gridColControls.put("a:gridCol", new ppt_gridColControl());

            tableCellControls = new HashMap();
            tableCellControls.put("a:tc", new ppt_tcControl());

            tableCellContentControls = new HashMap();
            tableCellContentControls.put("a:txBody", new ppt_a_txBodyControl());
            tableCellContentControls.put("a:tcPr", new ppt_tcPrControl());

            paragraphControls = new HashMap();
            // Paragraphs reached through the table chain (graphicData, tbl, tr, tc, txBody) go to
            // ppt_gf_pControl. Paragraphs in bodyControls go to ppt_pControl, so changes to
            // paragraph handling may be needed in both classes.
            paragraphControls.put("a:p", new ppt_gf_pControl());

            attributeHandlers = new HashMap();
            attributeHandlers.put("a:pPr", new ppt_pPrControl());
            // Runs here go to ppt_gf_rControl, and their text in runPropControls goes to
            // ppt_gf_tControl. groupControls and textRunControls use ppt_rControl and ppt_tControl
            // for the same tags.
            attributeHandlers.put("a:r", new ppt_gf_rControl());
            attributeHandlers.put("a:endParaRPr", new ppt_endParaRPrControl());

            runPropControls = new HashMap();
            runPropControls.put("a:rPr", new ppt_rPrControl());
            runPropControls.put("a:t", new ppt_gf_tControl());

            cellBorderControls = new HashMap();
            // All six border tags map to ppt_ln_x_Control, whose constructor takes no argument.
            // The instance itself does not know which border it stands for, so left, right, top,
            // bottom and the two diagonals can only be told apart by the localName passed to it.
            cellBorderControls.put("a:lnL", new ppt_ln_x_Control());
            cellBorderControls.put("a:lnR", new ppt_ln_x_Control());
            cellBorderControls.put("a:lnT", new ppt_ln_x_Control());
            cellBorderControls.put("a:lnB", new ppt_ln_x_Control());
            cellBorderControls.put("a:lnTlToBr", new ppt_ln_x_Control());
            cellBorderControls.put("a:lnBlToTr", new ppt_ln_x_Control());
            cellBorderControls.put("a:solidFill", new solidFillControl());
            cellBorderControls.put("a:noFill", new noFillControl());

            lineStyleControls = new HashMap();
            lineStyleControls.put("a:bevel", new ppt_bevelControl());
            lineStyleControls.put("a:custDash", new ppt_custDashControl());
            lineStyleControls.put("a:gradFill", new ppt_gradFillControl());
            lineStyleControls.put("a:headEnd", new ppt_headEndControl());
            lineStyleControls.put("a:miter", new ppt_miterControl());
            lineStyleControls.put("a:noFill", new noFillControl());
            lineStyleControls.put("a:pattFill", new ppt_pattFillControl());
            lineStyleControls.put("a:prstDash", new ppt_prstDashControl());
            lineStyleControls.put("a:round", new ppt_roundControl());
            lineStyleControls.put("a:solidFill", new solidFillControl());
            lineStyleControls.put("a:tailEnd", new ppt_tailEndControl());

            picNvPrControls = new HashMap();
            picNvPrControls.put("p:nvPicPr", new ppt_nvPicPrControl());
            picNvPrControls.put("p:blipFill", new ppt_blipFillControl());
            picNvPrControls.put("p:spPr", new picSpPrControl());

            picCnvPrControls = new HashMap();
            picCnvPrControls.put("p:cNvPr", new picCnvPrControl());
            picCnvPrControls.put("p:cNvPicPr", new cNvPicPrControl());
            picCnvPrControls.put("p:nvPr", new ppt_nvPrControl());

            picLocksControls = new HashMap();
            picLocksControls.put("a:picLocks", new picLocksControl());

            blipControls = new HashMap();
            blipControls.put("a:blip", new picBlipControl());
            blipControls.put("a:stretch", new stretchControl());
            blipControls.put("a:srcRect", new picSrcRectControl());
            blipControls.put("a:tile", new tileControl());

            duoToneControls = new HashMap();
            duoToneControls.put("a:duotone", new duoToneControl());

            schemeClrControls = new HashMap();
            schemeClrControls.put("a:schemeClr", new ppt_schemeClrControl());

            fillRectControls = new HashMap();
            fillRectControls.put("a:fillRect", new fillRectControl());

            cNvGrpSpPrControls = new HashMap();
            cNvGrpSpPrControls.put("p:cNvPr", new ppt_cNvPrControl());
            cNvGrpSpPrControls.put("p:cNvGrpSpPr", new ppt_cNvGrpSpPrControl());
            cNvGrpSpPrControls.put("p:nvPr", new ppt_nvPrControl());

            spLocksControls = new HashMap();
            spLocksControls.put("a:spLocks", new spLocksControl());

            // No tag is put into fontControls, so a lookup in it finds nothing.
            fontControls = new HashMap();

            phControls = new HashMap();
            phControls.put("p:ph", new phControl());

            groupShapeControls = new HashMap();
            groupShapeControls.put("p:cxnSp", new ppt_cxnSpControl());
            groupShapeControls.put("p:graphicFrame", new ppt_graphicFrameControl());
            groupShapeControls.put("p:grpSp", new ppt_grpSpControl());
            groupShapeControls.put("p:grpSpPr", new grpSpPrControl());
            groupShapeControls.put("p:nvGrpSpPr", new nvGrpSpPrControl());
            groupShapeControls.put("p:pic", new ppt_picControl());
            groupShapeControls.put("p:sp", new ppt_spControl());

            nvCxnSpPrControls = new HashMap();
            nvCxnSpPrControls.put("p:nvCxnSpPr", new ppt_nvCxnSpPrControl());
            nvCxnSpPrControls.put("p:spPr", new spPrControl());
            nvCxnSpPrControls.put("p:style", new ppt_styleControl());

            cNvCxnSpPrControls = new HashMap();
            cNvCxnSpPrControls.put("p:cNvPr", new ppt_cNvPrControl());
            cNvCxnSpPrControls.put("p:cNvCxnSpPr", new ppt_cNvCxnSpPrControl());
            cNvCxnSpPrControls.put("p:nvPr", new ppt_nvPrControl());

            spLocksAltControls = new HashMap();
            spLocksAltControls.put("a:spLocks", new spLocksControl());

            xfrmControls = new HashMap();
            xfrmControls.put("a:xfrm", new xfrmControl());

            txBodyControls = new HashMap();
            txBodyControls.put("p:txBody", new txBodyControl());
            txBodyControls.put("p:nvSpPr", new nvSpPrControl());
            txBodyControls.put("p:spPr", new spPrControl());
            txBodyControls.put("p:style", new ppt_styleControl());

            cNvSpPrControls = new HashMap();
            cNvSpPrControls.put("p:cNvPr", new ppt_cNvPrControl());
            cNvSpPrControls.put("p:cNvSpPr", new ppt_cNvSpPrControl());
            cNvSpPrControls.put("p:nvPr", new ppt_nvPrControl());

            spPrChildControls = new HashMap();
            spPrChildControls.put("a:xfrm", new xfrmControl());
            // The tag a:ln resolves to different controls depending on which map is in use. It is
            // lnControl here and in defaultRPrControls and defaultFontControls, ppt_lnControl in
            // latinControls and lnControls, and ppt_lnBdrControl in shapeHandlers. A change to
            // line handling has to be made in the class that the context actually uses.
            spPrChildControls.put("a:ln", new lnControl());
            spPrChildControls.put("a:prstGeom", new prstGeomControl());
            spPrChildControls.put("a:custGeom", new custGeomControl());
            spPrChildControls.put("a:noFill", new noFillControl());
            spPrChildControls.put("a:effectLst", new ppt_effectLstControl());
            spPrChildControls.put("a:gradFill", new ppt_gradFillControl());
            spPrChildControls.put("a:solidFill", new solidFillControl());
            spPrChildControls.put("a:blipFill", new ppt_blipFillControl());
            spPrChildControls.put("a:scene3d", new ppt_scene3dControl());
            spPrChildControls.put("a:sp3d", new ppt_sp3dControl());

            avLstControls = new HashMap();
            avLstControls.put("a:avLst", new ppt_avLstControl());

            avLstGeomControls = new HashMap();
            avLstGeomControls.put("a:avLst", new ppt_avLstControl());
            avLstGeomControls.put("a:ahLst", new ppt_ahLstControl());
            avLstGeomControls.put("a:cxnLst", new ppt_cxnLstControl());
            avLstGeomControls.put("a:gdLst", new ppt_gdLstControl());
            avLstGeomControls.put("a:pathLst", new ppt_pathLstControl());
            avLstGeomControls.put("a:rect", new ppt_rectControl());

            ahControls = new HashMap();
            ahControls.put("a:ahPolar", new ppt_ahPolarControl());
            ahControls.put("a:ahXY", new ppt_ahXYControl());

            posControls = new HashMap();
            posControls.put("a:pos", new ppt_posControl());

            posMasterControls = new HashMap();
            posMasterControls.put("a:pos", new ppt_posControl());

            gdControls = new HashMap();
            gdControls.put("a:gd", new ppt_gdControl());

            gdAltControls = new HashMap();
            gdAltControls.put("a:gd", new ppt_gdControl());

            cxnControls = new HashMap();
            cxnControls.put("a:cxn", new ppt_cxnControl());

            posAltControls = new HashMap();
            posAltControls.put("a:pos", new ppt_posControl());

            pathControls = new HashMap();
            pathControls.put("a:path", new ppt_pathControl());

            pathCommandControls = new HashMap();
            pathCommandControls.put("a:fillToRect", new ppt_fillToRectControl());
            pathCommandControls.put("a:arcTo", new ppt_arcToControl());
            pathCommandControls.put("a:close", new ppt_closeControl());
            pathCommandControls.put("a:cubicBezTo", new ppt_cubicBezToControl());
            pathCommandControls.put("a:lnTo", new ppt_lnToControl());
            pathCommandControls.put("a:moveTo", new ppt_moveToControl());
            pathCommandControls.put("a:quadBezTo", new ppt_quadBezToControl());

            ptControls = new HashMap();
            ptControls.put("a:pt", new ppt_ptControl());

            lineControls = new HashMap();
            lineControls.put("a:solidFill", new solidFillControl());
            // A noFill under a line goes to line_noFillControl. Every other map in this method
            // sends a:noFill to noFillControl.
            lineControls.put("a:noFill", new line_noFillControl());
            lineControls.put("a:miter", new miterControl());
            lineControls.put("a:headEnd", new headEndControl());
            lineControls.put("a:tailEnd", new tailEndControl());
            lineControls.put("a:prstDash", new ppt_prstDashControl());
            lineControls.put("a:gradFill", new ppt_gradFillControl());
            lineControls.put("a:round", new ppt_roundControl());

            colorRefControls = new HashMap();
            colorRefControls.put("a:schemeClr", new ppt_schemeClrControl());
            colorRefControls.put("a:srgbClr", new ppt_srgbClrControl());

            xfrmExtControls = new HashMap();
            xfrmExtControls.put("a:off", new offControl());
            xfrmExtControls.put("a:ext", new extControl());
            xfrmExtControls.put("a:chOff", new chOffControl());
            xfrmExtControls.put("a:chExt", new chExtControl());

            bodyControls = new HashMap();
            bodyControls.put("a:p", new ppt_pControl());
            bodyControls.put("a:bodyPr", new ppt_bodyPrControl());
            bodyControls.put("a:lstStyle", new ppt_lstStyleControl());

            bodyPropControls = new HashMap();
            bodyPropControls.put("a:normAutofit", new normAutoFitControl());
            bodyPropControls.put("a:scene3d", new ppt_scene3dControl());
            bodyPropControls.put("a:sp3d", new ppt_sp3dControl());
            bodyPropControls.put("a:prstTxWarp", new ppt_prstTxWarp());
            bodyPropControls.put("a:spAutoFit", new ppt_spAutoFitControl());

            textStyleControls = new HashMap();
            textStyleControls.put("p:titleStyle", new ppt_titleStyleControl());
            textStyleControls.put("p:bodyStyle", new ppt_bodyStyleControl());
            textStyleControls.put("p:otherStyle", new ppt_otherStyleControl());

            lvlpPrControls = new HashMap();
            // All nine level tags share ppt_lvlpPrControl with a no-argument constructor. Any
            // difference between levels must come from the localName the control receives; level 1
            // through 9 is not stored in the object.
            lvlpPrControls.put("a:lvl1pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:lvl2pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:lvl3pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:lvl4pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:lvl5pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:lvl6pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:lvl7pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:lvl8pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:lvl9pPr", new ppt_lvlpPrControl());
            lvlpPrControls.put("a:extLst", new ppt_extLstControl());

            lvlpPrAltControls = new HashMap();
            lvlpPrAltControls.put("a:lvl1pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:lvl2pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:lvl3pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:lvl4pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:lvl5pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:lvl6pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:lvl7pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:lvl8pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:lvl9pPr", new ppt_lvlpPrControl());
            lvlpPrAltControls.put("a:extLst", new ppt_extLstControl());

            lvlpPrIndexControls = new HashMap();
            lvlpPrIndexControls.put("a:lvl1pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:lvl2pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:lvl3pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:lvl4pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:lvl5pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:lvl6pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:lvl7pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:lvl8pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:lvl9pPr", new ppt_lvlpPrControl());
            lvlpPrIndexControls.put("a:extLst", new ppt_extLstControl());

            lvlpPrLevelControls = new HashMap();
            lvlpPrLevelControls.put("a:lvl1pPr", new ppt_lvlpPrControl());
            lvlpPrLevelControls.put("a:lvl2pPr", new ppt_lvlpPrControl());
            lvlpPrLevelControls.put("a:lvl3pPr", new ppt_lvlpPrControl());
            lvlpPrLevelControls.put("a:lvl4pPr", new ppt_lvlpPrControl());
            lvlpPrLevelControls.put("a:lvl5pPr", new ppt_lvlpPrControl());
            lvlpPrLevelControls.put("a:lvl6pPr", new ppt_lvlpPrControl());
            lvlpPrLevelControls.put("a:lvl7pPr", new ppt_lvlpPrControl());
            lvlpPrLevelControls.put("a:lvl8pPr", new ppt_lvlpPrControl());
            lvlpPrLevelControls.put("a:lvl9pPr", new ppt_lvlpPrControl());
            // This map accepts a:defPPr but has no a:extLst entry. lvlpPrNameControls has both,
            // and the other three level maps have extLst but no defPPr. The five maps are not
            // interchangeable.
            lvlpPrLevelControls.put("a:defPPr", new ppt_defPPrControl());

            lvlpPrNameControls = new HashMap();
            lvlpPrNameControls.put("a:lvl1pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:lvl2pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:lvl3pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:lvl4pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:lvl5pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:lvl6pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:lvl7pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:lvl8pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:lvl9pPr", new ppt_lvlpPrControl());
            lvlpPrNameControls.put("a:defPPr", new ppt_defPPrControl());
            lvlpPrNameControls.put("a:extLst", new ppt_extLstControl());

            defRPrLtrControls = new HashMap();
            defRPrLtrControls.put("a:defRPr", new defPPr_defRPrControl());

            bulletControls = new HashMap();
            bulletControls.put("a:buNone", new ppt_buNoneControl());
            bulletControls.put("a:defRPr", new ppt_defRPrControl());
            bulletControls.put("a:spcBef", new ppt_spcBefControl());
            bulletControls.put("a:spcAft", new ppt_spcAftControl());
            bulletControls.put("a:buFont", new ppt_buFontControl());
            bulletControls.put("a:buChar", new ppt_buCharControl());
            bulletControls.put("a:buClr", new ppt_buClrControl());
            bulletControls.put("a:buSzPct", new ppt_buSzPctControl());
            bulletControls.put("a:buFontTx", new ppt_buFontTxControl());

            latinControls = new HashMap();
            latinControls.put("a:solidFill", new solidFillControl());
            latinControls.put("a:latin", new ppt_latinControl());
            latinControls.put("a:ea", new ppt_eaControl());
            latinControls.put("a:cs", new ppt_csControl());
            latinControls.put("a:ln", new ppt_lnControl());
            latinControls.put("a:effectLst", new ppt_effectLstControl());

            spcControls = new HashMap();
            spcControls.put("a:spcPct", new ppt_spcPctControl());
            spcControls.put("a:spcPts", new ppt_spcPtsControl());

            groupControls = new HashMap();
            groupControls.put("a:r", new ppt_rControl());
            groupControls.put("a:endParaRPr", new ppt_endParaRPrControl());
            groupControls.put("a:pPr", new ppt_pPrControl());
            groupControls.put("a:fld", new ppt_fldControl());
            groupControls.put("a:br", new ppt_brControl());

            pPrChildControls = new HashMap();
            // Inside pPr, bullet font and bullet character use ppt_pPrbuFontControl and
            // ppt_pPrbuCharControl. bulletControls maps the same two tags to ppt_buFontControl and
            // ppt_buCharControl.
            pPrChildControls.put("a:buFont", new ppt_pPrbuFontControl());
            pPrChildControls.put("a:buAutoNum", new ppt_buAutoNumControl());
            pPrChildControls.put("a:buChar", new ppt_pPrbuCharControl());
            pPrChildControls.put("a:lnSpc", new ppt_lnSpcControl());
            pPrChildControls.put("a:spcBef", new ppt_spcBefControl());
            pPrChildControls.put("a:spcAft", new ppt_spcAftControl());
            pPrChildControls.put("a:buClrTx", new ppt_buClrTxControl());
            pPrChildControls.put("a:buSzTx", new ppt_buSzTxControl());
            pPrChildControls.put("a:buFontTx", new ppt_buFontTxControl());
            pPrChildControls.put("a:buNone", new ppt_buNoneControl());
            pPrChildControls.put("a:tabLst", new ppt_tabLstControl());
            pPrChildControls.put("a:defRPr", new ppt_defRPrControl());


            rPrControls = new HashMap();
            rPrControls.put("a:rPr", new ppt_rPrControl());

            colorSchemeControls = new HashMap();
            colorSchemeControls.put("a:schemeClr", new ppt_schemeClrControl());

            pathStyles = new HashMap();
            pathStyles.put("a:tab", new ppt_tabControl());

            textRunControls = new HashMap();
            textRunControls.put("a:t", new ppt_tControl());
            textRunControls.put("a:rPr", new ppt_rPrControl());

            pPrControls = new HashMap();
            pPrControls.put("a:t", new ppt_tControl());
            pPrControls.put("a:rPr", new ppt_rPrControl());
            pPrControls.put("a:pPr", new ppt_pPrControl());

            defaultRPrControls = new HashMap();
            defaultRPrControls.put("a:latin", new ppt_latinControl());
            defaultRPrControls.put("a:cs", new ppt_csControl());
            defaultRPrControls.put("a:solidFill", new solidFillControl());
            defaultRPrControls.put("a:ln", new lnControl());
            defaultRPrControls.put("a:noFill", new noFillControl());
            defaultRPrControls.put("a:effectLst", new ppt_effectLstControl());

            defaultFontControls = new HashMap();
            defaultFontControls.put("a:latin", new ppt_latinControl());
            defaultFontControls.put("a:cs", new ppt_csControl());
            defaultFontControls.put("a:solidFill", new solidFillControl());
            defaultFontControls.put("a:ln", new lnControl());
            defaultFontControls.put("a:noFill", new noFillControl());
            defaultFontControls.put("a:effectLst", new ppt_effectLstControl());

            themeControls = new HashMap();
            themeControls.put("a:themeElements", new ppt_themeElementsControl());
            themeControls.put("a:extraClrSchemeLst", new ppt_extraClrSchemeLstControl());
            themeControls.put("a:objectDefaults", new ppt_objectDefaultsControl());

            extraClrControls = new HashMap();
            extraClrControls.put("a:extraClrScheme", new ppt_extraClrSchemeControl());

            fontSchemeControls = new HashMap();
            fontSchemeControls.put("a:fontScheme", new ppt_fontSchemeControl());
            fontSchemeControls.put("a:clrScheme", new ppt_clrSchemeControl());
            fontSchemeControls.put("a:fmtScheme", new ppt_fmtSchemeControl());

            accentControls = new HashMap();
            // Each of the twelve theme colour slots has its own control class. The slot is fixed
            // by the class, not passed to the control as data.
            accentControls.put("a:accent1", new ppt_accent1Control());
            accentControls.put("a:accent2", new ppt_accent2Control());
            accentControls.put("a:accent3", new ppt_accent3Control());
            accentControls.put("a:accent4", new ppt_accent4Control());
            accentControls.put("a:accent5", new ppt_accent5Control());
            accentControls.put("a:accent6", new ppt_accent6Control());
            accentControls.put("a:hlink", new ppt_hlinkControl());
            accentControls.put("a:folHlink", new ppt_folHlinkControl());
            accentControls.put("a:dk1", new ppt_dk1Control());
            accentControls.put("a:dk2", new ppt_dk2Control());
            accentControls.put("a:lt1", new ppt_lt1Control());
            accentControls.put("a:lt2", new ppt_lt2Control());

            srgbBareControls = new HashMap();
            srgbBareControls.put("a:srgbClr", new ppt_srgbClrControl());

            srgbPairControls = new HashMap();
            srgbPairControls.put("a:srgbClr", new ppt_srgbClrControl());

            srgbTxControls = new HashMap();
            srgbTxControls.put("a:srgbClr", new ppt_srgbClrControl());

            // sysSrgbControls, sysSrgbAltControls, sysSrgbShapeControls and sysSrgbSldControls
            // hold the same two tags and classes. Each one has its own instances.
            sysSrgbControls = new HashMap();
            sysSrgbControls.put("a:sysClr", new ppt_sysClrControl());
            sysSrgbControls.put("a:srgbClr", new ppt_srgbClrControl());

            sysSrgbAltControls = new HashMap();
            sysSrgbAltControls.put("a:sysClr", new ppt_sysClrControl());
            sysSrgbAltControls.put("a:srgbClr", new ppt_srgbClrControl());

            sysSrgbShapeControls = new HashMap();
            sysSrgbShapeControls.put("a:sysClr", new ppt_sysClrControl());
            sysSrgbShapeControls.put("a:srgbClr", new ppt_srgbClrControl());

            sysSrgbSldControls = new HashMap();
            sysSrgbSldControls.put("a:sysClr", new ppt_sysClrControl());
            sysSrgbSldControls.put("a:srgbClr", new ppt_srgbClrControl());

            majorMinorControls = new HashMap();
            majorMinorControls.put("a:majorFont", new ppt_majorFontControl());
            majorMinorControls.put("a:minorFont", new ppt_minorFontControl());

            majorFontControls = new HashMap();
            // Only a:latin differs between major and minor fonts: ppt_majorFont_latinControl here
            // and ppt_minorFont_latinControl below. The a:ea, a:cs and a:font entries use the same
            // classes in both maps.
            majorFontControls.put("a:latin", new ppt_majorFont_latinControl());
            majorFontControls.put("a:ea", new ppt_eaControl());
            majorFontControls.put("a:cs", new ppt_csControl());
            majorFontControls.put("a:font", new ppt_fontControl());

            minorFontControls = new HashMap();
            minorFontControls.put("a:latin", new ppt_minorFont_latinControl());
            minorFontControls.put("a:ea", new ppt_eaControl());
            minorFontControls.put("a:cs", new ppt_csControl());
            minorFontControls.put("a:font", new ppt_fontControl());

            styleListControls = new HashMap();
            styleListControls.put("a:effectStyleLst", new ppt_effectStyleLstControl());
            styleListControls.put("a:lnStyleLst", new ppt_lnStyleLstControl());
            styleListControls.put("a:fillStyleLst", new ppt_fillStyleLstControl());
            styleListControls.put("a:bgFillStyleLst", new ppt_bgFillStyleLstControl());

            effectStyleControls = new HashMap();
            effectStyleControls.put("a:effectStyle", new ppt_effectStyleControl());

            effectLstControls = new HashMap();
            effectLstControls.put("a:effectLst", new ppt_effectLstControl());
            effectLstControls.put("a:scene3d", new ppt_scene3dControl());
            effectLstControls.put("a:sp3d", new ppt_sp3dControl());

            outerShdwControls = new HashMap();
            outerShdwControls.put("a:outerShdw", new ppt_outerShdwControl());
            outerShdwControls.put("a:fillOverlay", new ppt_fillOverlayControl());

            gradFillControls = new HashMap();
            gradFillControls.put("a:gradFill", new ppt_gradFillControl());

            srgbSchemeControls = new HashMap();
            srgbSchemeControls.put("a:srgbClr", new ppt_srgbClrControl());
            srgbSchemeControls.put("a:schemeClr", new ppt_schemeClrControl());

            cameraControls = new HashMap();
            cameraControls.put("a:camera", new ppt_cameraControl());
            cameraControls.put("a:lightRig", new ppt_lightRigControl());

            avLstPadControls = new HashMap();
            avLstPadControls.put("a:avLst", new ppt_avLstControl());

            rotControls = new HashMap();
            rotControls.put("a:rot", new ppt_rotControl());

            rotTopControls = new HashMap();
            rotTopControls.put("a:rot", new ppt_rotControl());

            bevelControls = new HashMap();
            bevelControls.put("a:bevelT", new ppt_bevelTControl());
            bevelControls.put("a:bevelB", new ppt_bevelBControl());
            bevelControls.put("a:contourClr", new ppt_contourClrControl());
            bevelControls.put("a:extrusionClr", new ppt_extrusionClrControl());

            schemeSysControls = new HashMap();
            schemeSysControls.put("a:schemeClr", new ppt_schemeClrControl());
            schemeSysControls.put("a:srgbClr", new ppt_srgbClrControl());
            schemeSysControls.put("a:sysClr", new ppt_sysClrControl());

            schemeSysYControls = new HashMap();
            schemeSysYControls.put("a:schemeClr", new ppt_schemeClrControl());
            schemeSysYControls.put("a:srgbClr", new ppt_srgbClrControl());
            schemeSysYControls.put("a:sysClr", new ppt_sysClrControl());

            solidGradControls = new HashMap();
            solidGradControls.put("a:solidFill", new solidFillControl());
            solidGradControls.put("a:gradFill", new ppt_gradFillControl());

            gradPathControls = new HashMap();
            gradPathControls.put("a:gsLst", new ppt_gsLstControl());
            gradPathControls.put("a:lin", new ppt_linControl());
            gradPathControls.put("a:path", new ppt_pathControl());
            gradPathControls.put("a:tileRect", new ppt_tileRectControl());

            gsControls = new HashMap();
            gsControls.put("a:gs", new ppt_gsControl());

            hslPrstControls = new HashMap();
            hslPrstControls.put("a:schemeClr", new ppt_schemeClrControl());
            hslPrstControls.put("a:scrgbClr", new ppt_scrgbClrControl());
            hslPrstControls.put("a:sysClr", new ppt_sysClrControl());
            hslPrstControls.put("a:srgbClr", new ppt_srgbClrControl());
            hslPrstControls.put("a:prstClr", new ppt_prstClrControl());
            hslPrstControls.put("a:hslClr", new ppt_hslClrControl());

            colorModControls = new HashMap();
            // Each colour transform tag has its own class. The alpha, red, green, blue, hue, sat
            // and lum families each come as a plain, Mod and Off variant.
            colorModControls.put("a:alpha", new ppt_alphaControl());
            colorModControls.put("a:alphaMod", new ppt_alphaModControl());
            colorModControls.put("a:alphaOff", new ppt_alphaOffControl());
            colorModControls.put("a:blue", new ppt_blueControl());
            colorModControls.put("a:blueMod", new ppt_blueModControl());
            colorModControls.put("a:blueOff", new ppt_blueOffControl());
            colorModControls.put("a:comp", new ppt_compControl());
            colorModControls.put("a:gamma", new ppt_gammaControl());
            colorModControls.put("a:gray", new ppt_grayControl());
            colorModControls.put("a:green", new ppt_greenControl());
            colorModControls.put("a:greenMod", new ppt_greenModControl());
            colorModControls.put("a:greenOff", new ppt_greenOffControl());
            colorModControls.put("a:hue", new ppt_hueControl());
            colorModControls.put("a:hueMod", new ppt_hueModControl());
            colorModControls.put("a:hueOff", new ppt_hueOffControl());
            colorModControls.put("a:inv", new ppt_invControl());
            colorModControls.put("a:invGamma", new ppt_invGammaControl());
            colorModControls.put("a:lum", new ppt_lumControl());
            colorModControls.put("a:lumMod", new ppt_lumModControl());
            colorModControls.put("a:lumOff", new ppt_lumOffControl());
            colorModControls.put("a:red", new ppt_redControl());
            colorModControls.put("a:redMod", new ppt_redModControl());
            colorModControls.put("a:redOff", new ppt_redOffControl());
            colorModControls.put("a:sat", new ppt_satControl());
            colorModControls.put("a:satMod", new ppt_satModControl());
            colorModControls.put("a:satOff", new ppt_satOffControl());
            colorModControls.put("a:shade", new ppt_shadeControl());
            colorModControls.put("a:tint", new ppt_tintControl());

            tblStyleFillControls = new HashMap();
            tblStyleFillControls.put("a:solidFill", new solidFillControl());
            tblStyleFillControls.put("a:gradFill", new ppt_gradFillControl());
            tblStyleFillControls.put("a:blipFill", new ppt_blipFillControl());

            lnControls = new HashMap();
            lnControls.put("a:ln", new ppt_lnControl());

            viewPrControls = new HashMap();
            viewPrControls.put("p:gridSpacing", new gridSpacingControl());
            viewPrControls.put("p:normalViewPr", new normalViewPrControl());
            viewPrControls.put("p:slideViewPr", new slideViewPrControl());
            viewPrControls.put("p:notesTextViewPr", new notesTextViewPrControl());

            // cSldViewPrControls and cSldViewAltControls map p:cSldViewPr to the same class, each
            // with its own instance.
            cSldViewPrControls = new HashMap();
            cSldViewPrControls.put("p:cSldViewPr", new cSldViewPrControl());
            // cViewPrControls takes both p:cViewPr and p:guideLst. Notes views use
            // notesCViewControls instead, where p:cViewPr goes to notesText_cViewPrControl.
            cViewPrControls = new HashMap();
            cViewPrControls.put("p:cViewPr", new cViewPrControl());
            cViewPrControls.put("p:guideLst", new guideLstControl());
            originControls = new HashMap();
            originControls.put("p:origin", new originControl());
            originControls.put("p:scale", new scaleControl());

            guideControls = new HashMap();
            guideControls.put("p:guide", new guideControl());

            scaleControls = new HashMap();
            // The scale factors are keyed with the a: prefix, while their parent p:scale and the
            // other view tags use p:. Each key has to match the prefix the element is written
            // with.
            scaleControls.put("a:sx", new sxControl());
            scaleControls.put("a:sy", new syControl());

            restoredControls = new HashMap();
            restoredControls.put("p:restoredLeft", new restoredLeftControl());
            restoredControls.put("p:restoredTop", new restoredTopControl());

            notesCViewControls = new HashMap();
            notesCViewControls.put("p:cViewPr", new notesText_cViewPrControl());

            cSldViewAltControls = new HashMap();
            cSldViewAltControls.put("p:cSldViewPr", new cSldViewPrControl());
        }
    }

    /**
     * Handles p:clrMru. On start it records the current leaf, makes it the current clrMru, raises
     * the in-clrMru flag and switches the child handlers. On end it only lowers the flag.
     */
    private static class clrMruControl extends PptxControl {
        /**
         * The private constructor means only FG's own code creates these, which in the shown code
         * happens only in initControlMaps.
         */
        private clrMruControl() {
        }

        public void startElement2(FG parser, String localName, AttributeSet attrlist) {
            // The current leaf must be a Property. Any other type throws ClassCastException before
            // anything is added or assigned.
            Property property = (Property) accessCurrentLeaf(parser);
            // Every p:clrMru start appends to the list, so the list holds them in document order,
            // repeats included. assignClrMru keeps only the latest.
            accessClrMruList(parser).add(property);
            assignClrMru(parser, property);
            // The flag is a plain boolean set here and cleared in endElement2. It is not a count,
            // so it reads false after the first matching end tag.
            assignInClrMru(parser, true);
            // From here the child elements are resolved through the map that
            // accessClrMruChildControls returns.
            setAttributeHandlers(parser, accessClrMruChildControls());
        }

        void endElement2(FG parser, String localName)
                throws TinyException, WordMlException {
            // Only the flag is reset. The property stays in the list and stays assigned as the
            // clrMru, and this method does not restore the earlier child handlers.
            assignInClrMru(parser, false);
        }

    }

    /**
     * Handles a:pt. A point is kept only when the element being read accepts points.
     */
    private static class ppt_ptControl extends PptxControl {
        private ppt_ptControl() {
        }

        /**
         * No child handlers are set and there is no endElement2 here, so this control changes
         * nothing except possibly the point list.
         */
        public void startElement2(FG parser, String localName, AttributeSet attrlist) {
            // The cast to Property happens before the accepts check. A leaf of another type throws
            // even when the point would not have been kept.
            Property pt = (Property) accessCurrentLeaf(parser);
            // When the current element does not accept points, the leaf is dropped silently and
            // nothing else changes.
            if (accessAcceptsPoints(parser.getCurrentElement(parser)))
                accessPointList(parser).add(pt);
        }

    }

}
