package net.evsavo.format.wordml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.evsavo.env.xml.XmlAttributes;
import net.evsavo.format.OfficeDocument;

/**
 * Reader which loads a Word 2003/2007 XML file into an object model.
 */
public class WordMLReader implements OfficeDocument {

    private List m_list = new ArrayList<>();

    /**
     * Document root controls.
     */
    private static Map rootControls;
    /**
     * Theme body controls.
     */
    private static Map themeBodyControls;
    /**
     * app controls.
     */
    private static Map appVersionControls;
    /**
     * docProps core controls.
     */
    private static Map coreControls;
    /**
     * docProps core controls for Word 2003 (o: prefix).
     */
    private static Map styleCoreControls;
    /**
     * Theme elements controls.
     */
    private static Map themeElementsControls;
    /**
     * Theme scheme controls.
     */
    private static Map themeSchemeControls;
    /**
     * Theme font controls.
     */
    private static Map themeFontControls;
    /**
     * Theme color controls.
     */
    private static Map themeColorControls;
    /**
     * Theme sysClr/srgbClr choice controls.
     */
    private static Map srgbSysControls;
    /**
     * Same keys as srgbSysControls (a:sysClr and a:srgbClr), held in a separate map.
     */
    private static Map srgbSysControls2;
    /**
     * Accepts both a:sysClr and a:srgbClr despite the name.
     */
    private static Map sysClrControls;
    private static Map sysClrFallbackControls;
    /**
     * Theme srgbClr item controls.
     */
    private static Map srgbControls;
    /**
     * Same single a:srgbClr key as srgbControls, held in a separate map.
     */
    private static Map srgbControls2;
    private static Map srgbControls3;
    /**
     * Theme color modifiers.
     */
    private static Map colorModifierControls;
    /**
     * Theme major font lang controls.
     */
    private static Map majorFontLangControls;
    /**
     * Theme minor font lang controls.
     */
    private static Map minorFontLangControls;
    /**
     * Font table controls.
     */
    private static Map fontControls;
    /**
     * Font item controls.
     */
    private static Map panoseControls;
    /**
     * List Definition Item controls.
     */
    private static Map abstractNumControls;
    /**
     * List Item controls.
     */
    private static Map abstractNumIdControls;
    /**
     * List of lists controls.
     */
    private static Map listControls;
    /**
     * w:pict controls.
     */
    private static Map pictControls;
    /**
     * ilst controls in Word 2003.
     */
    private static Map ilstControls;
    /**
     * Lvl controls.
     */
    private static Map lvlControls;
    /**
     * Level controls.
     */
    private static Map listLevelControls;
    /**
     * Level formatting controls.
     */
    private static Map lvlFormatControls;
    /**
     * Style header controls.
     */
    private static Map styleDefControls;
    /**
     * docDefaults item controls.
     */
    private static Map defaultPropsControls;
    /**
     * Style child controls.
     */
    private static Map styleChildControls;
    /**
     * Style child shd controls.
     */
    private static Map shdControls;
    /**
     * Paragraph style controls.
     */
    private static Map paragraphControls;
    /**
     * Numbering (w:ilvl, w:numId) controls.
     */
    private static Map ilvlIlfoControls;
    /**
     * Numbering (w:ilvl, w:ilfo) controls.
     */
    private static Map ilvlIlfoControls2;
    /**
     * Paragraph border controls.
     */
    private static Map borderControls;
    /**
     * Paragraph tabs controls.
     */
    private static Map tabControls;
    /**
     * Run/table style controls.
     */
    private static Map runControls;
    /**
     * Settings.xml controls.
     */
    private static Map settingsControls;
    /**
     * docVars item controls.
     */
    private static Map docVarControls;
    /**
     * Compatibility controls.
     */
    private static Map noTabControls;
    /**
     * Block (p, tbl) controls.
     */
    private static Map blockControls;
    /**
     * Inline block controls.
     */
    private static Map inlineBlockControls;
    /**
     * SdtPr controls.
     */
    private static Map sdtPropControls;
    /**
     * Sdt tags controls.
     */
    private static Map sdtTagControls;
    /**
     * Run controls.
     */
    private static Map runContentControls;
    /**
     * Drawing inline controls.
     */
    private static Map inlineDrawingControls;
    /**
     * Inline graphic controls.
     */
    private static Map inlineGraphicControls;
    /**
     * Anchor controls.
     */
    private static Map anchorControls;
    /**
     * Position controls.
     */
    private static Map positionHControls;
    /**
     * Vertical counterpart of positionHControls: the same tag names mapped to axis-specific
     * controls.
     */
    private static Map positionVControls;
    /**
     * Graphic data controls.
     */
    private static Map graphicDataControls;
    /**
     * Pic object controls.
     */
    private static Map pictureControls;
    /**
     * Accepts pic:nvPicPr and pic:blipFill.
     */
    private static Map pictureFillControls;
    /**
     * Accepts only pic:cNvPr.
     */
    private static Map pictureNvControls;
    /**
     * Accepts a:blip and a:srcRect.
     */
    private static Map blipControls;
    /**
     * Binary data (graphics) control.
     */
    private static Map binaryShapeControls;
    /**
     * Accepts w:binData, v:imagedata, v:textbox and w10:wrap.
     */
    private static Map imageControls;
    /**
     * Accepts only w:txbxContent.
     */
    private static Map textContentControls;
    /**
     * Table controls.
     */
    private static Map tableControls;
    /**
     * Table layout controls.
     */
    private static Map tableLayoutControls;
    /**
     * Table style cell controls.
     */
    private static Map tableCellControls;
    /**
     * Border controls.
     */
    private static Map tableBorderControls;
    /**
     * Grid controls.
     */
    private static Map gridControls;
    /**
     * Row sdt controls.
     */
    private static Map rowSdtControls;
    /**
     * Row controls.
     */
    private static Map rowControls;
    /**
     * Cell controls.
     */
    private static Map cellControls;
    /**
     * Cell properties controls.
     */
    private static Map cellPropControls;
    /**
     * Cell border controls.
     */
    private static Map cellBorderControls;
    /**
     * Section controls.
     */
    private static Map sectionControls;
    /**
     * Section column controls.
     */
    private static Map columnControls;
    /**
     * Block within body controls.
     */
    private static Map bodyBlockControls;
    /**
     * w:r controls.
     */
    private static Map runTagControls;
    private static Map lateControls;
    /**
     * All controls in a single map (convenience). The parsers know what is allowed in which section, so it shouldn't
     * be a problem sharing a group between different sections.
     */
    private static Map allControls;

    /**
     * Builds the static tag-name-to-control tables once; later calls return at the first check.
     * Each map lists the tags accepted in one context, so one tag name can map to different
     * controls in different maps. For example, "w:shd" goes to para_shdControl in
     * paragraphControls, char_shdControl in runControls, tbl_shdControl in tableLayoutControls,
     * tc_shdControl in cellPropControls and tbstyle_shdControl in shdControls.
     */
    private void initControlMaps() {
        synchronized (WordMLReader.class) {
            // The maps are static and shared by every reader. The null check on rootControls is
            // sound only because it runs under the same class lock as the build, so a second
            // caller waits until every map is filled and never sees a partial set.
            if (rootControls != null)
                return;

            getChildren();
            // Keys are literal qualified names including the prefix, e.g. "w:body", so a tag
            // matches only under exactly this prefix.
            rootControls = new HashMap();
            rootControls.put("o:DocumentProperties", new DocumentPropertiesControl());
            rootControls.put("w:fonts", new fontsControl());
            rootControls.put("w:lists", new listsControl());
            rootControls.put("w:styles", new stylesControl());
            rootControls.put("w:docPr", new docPrControl());
            rootControls.put("w:body", new bodyControl());

            themeBodyControls = new HashMap();
            // Differs from the w:body entry in rootControls by also accepting w:background. Each
            // map holds its own bodyControl instance.
            themeBodyControls.put("w:body", new bodyControl());
            themeBodyControls.put("w:background", new backgroundControl());

            appVersionControls = new HashMap();
            appVersionControls.put("AppVersion", new AppVersionControl());

            coreControls = new HashMap();
            // coreControls takes dc: names, and styleCoreControls below takes o: names. Both route
            // to the same control classes, e.g. dc:creator and o:Author both use AuthorControl.
            coreControls.put("dc:creator", new AuthorControl());
            coreControls.put("dc:description", new DescriptionControl());
            coreControls.put("dc:keywords", new KeywordsControl());
            coreControls.put("dc:subject", new SubjectControl());
            coreControls.put("dc:title", new TitleControl());
            styleCoreControls = new HashMap();
            styleCoreControls.put("o:Author", new AuthorControl());
            styleCoreControls.put("o:Description", new DescriptionControl());
            styleCoreControls.put("o:Keywords", new KeywordsControl());
            styleCoreControls.put("o:Subject", new SubjectControl());
            styleCoreControls.put("o:Title", new TitleControl());

            // Theme controls
            themeElementsControls = new HashMap();
            themeElementsControls.put("a:themeElements", new themeElementsControl());
            themeSchemeControls = new HashMap();
            themeSchemeControls.put("a:fontScheme", new fontSchemeControl());
            themeSchemeControls.put("a:clrScheme", new clrSchemeControl());
            themeSchemeControls.put("a:fmtScheme", new fmtSchemeControl());
            themeFontControls = new HashMap();
            themeFontControls.put("a:majorFont", new majorFontControl());
            themeFontControls.put("a:minorFont", new minorFontControl());
            themeColorControls = new HashMap();
            themeColorControls.put("a:accent1", new accent1Control());
            themeColorControls.put("a:accent2", new accent2Control());
            themeColorControls.put("a:accent3", new accent3Control());
            themeColorControls.put("a:accent4", new accent4Control());
            themeColorControls.put("a:accent5", new accent5Control());
            themeColorControls.put("a:accent6", new accent6Control());
            themeColorControls.put("a:hlink", new clrScheme_hlinkControl());
            themeColorControls.put("a:folHlink", new folHlinkControl());
            themeColorControls.put("a:dk1", new dk1Control());
            themeColorControls.put("a:dk2", new dk2Control());
            themeColorControls.put("a:lt1", new lt1Control());
            themeColorControls.put("a:lt2", new lt2Control());

            // theme for colors
            srgbControls = new HashMap();
            srgbControls.put("a:srgbClr", new srgbClrControl());
            // srgbControls, srgbControls2 and srgbControls3 have identical keys but separate maps
            // and control instances, so editing one group leaves the others unchanged.
            srgbControls2 = new HashMap();
            srgbControls2.put("a:srgbClr", new srgbClrControl());
            srgbControls3 = new HashMap();
            srgbControls3.put("a:srgbClr", new srgbClrControl());
            // These four groups each accept both a:sysClr and a:srgbClr with their own instances,
            // so a color may be given either as a system color or as an RGB value.
            srgbSysControls = new HashMap();
            srgbSysControls.put("a:sysClr", new sysClrControl());
            srgbSysControls.put("a:srgbClr", new srgbClrControl());
            srgbSysControls2 = new HashMap();
            srgbSysControls2.put("a:sysClr", new sysClrControl());
            srgbSysControls2.put("a:srgbClr", new srgbClrControl());
            sysClrControls = new HashMap();
            sysClrControls.put("a:sysClr", new sysClrControl());
            sysClrControls.put("a:srgbClr", new srgbClrControl());
            sysClrFallbackControls = new HashMap();
            sysClrFallbackControls.put("a:sysClr", new sysClrControl());
            sysClrFallbackControls.put("a:srgbClr", new srgbClrControl());

            // One control per DrawingML color transform; each key is a distinct a: element name.
            colorModifierControls = new HashMap();
            colorModifierControls.put("a:alpha", new alphaControl());
            colorModifierControls.put("a:alphaMod", new alphaModControl());
            colorModifierControls.put("a:alphaOff", new alphaOffControl());
            colorModifierControls.put("a:blue", new blueControl());
            colorModifierControls.put("a:blueMod", new blueModControl());
            colorModifierControls.put("a:blueOff", new blueOffControl());
            colorModifierControls.put("a:comp", new compControl());
            colorModifierControls.put("a:gamma", new gammaControl());
            colorModifierControls.put("a:gray", new grayControl());
            colorModifierControls.put("a:green", new greenControl());
            colorModifierControls.put("a:greenMod", new greenModControl());
            colorModifierControls.put("a:greenOff", new greenOffControl());
            colorModifierControls.put("a:hue", new hueControl());
            colorModifierControls.put("a:hueMod", new hueModControl());
            colorModifierControls.put("a:hueOff", new hueOffControl());
            colorModifierControls.put("a:inv", new invControl());
            colorModifierControls.put("a:invGamma", new invGammaControl());
            colorModifierControls.put("a:lum", new lumControl());
            colorModifierControls.put("a:lumMod", new lumModControl());
            colorModifierControls.put("a:lumOff", new lumOffControl());
            colorModifierControls.put("a:red", new redControl());
            colorModifierControls.put("a:redMod", new redModControl());
            colorModifierControls.put("a:redOff", new redOffControl());
            colorModifierControls.put("a:sat", new satControl());
            colorModifierControls.put("a:satMod", new satModControl());
            colorModifierControls.put("a:satOff", new satOffControl());
            colorModifierControls.put("a:shade", new shadeControl());
            colorModifierControls.put("a:tint", new tintControl());

            majorFontLangControls = new HashMap();
            majorFontLangControls.put("a:latin", new majorFont_latinControl());
            majorFontLangControls.put("a:ea", new majorFont_eaControl());
            majorFontLangControls.put("a:cs", new majorFont_csControl());
            minorFontLangControls = new HashMap();
            minorFontLangControls.put("a:latin", new minorFont_latinControl());
            minorFontLangControls.put("a:ea", new minorFont_eaControl());
            minorFontLangControls.put("a:cs", new minorFont_csControl());

            // Font controls
            fontControls = new HashMap();
            fontControls.put("w:defaultFonts", new defaultFontsControl());
            fontControls.put("w:font", new fontControl());
            panoseControls = new HashMap();
            panoseControls.put("w:panose1", new panoseControl());
            panoseControls.put("w:altName", new altNameControl());
            // w:panose1 and w:panose-1 both go to panoseControl.
            panoseControls.put("w:panose-1", new panoseControl());
            panoseControls.put("w:charset", new charsetControl());
            panoseControls.put("w:family", new familyControl());
            panoseControls.put("w:pitch", new pitchControl());

            // List controls
            abstractNumControls = new HashMap();
            abstractNumControls.put("w:abstractNum", new abstractNumControl());
            abstractNumControls.put("w:num", new numControl());
            abstractNumIdControls = new HashMap();
            abstractNumIdControls.put("w:abstractNumId", new abstractNumIdControl());
            abstractNumIdControls.put("w:lvlOverride", new lvlOverrideControl());
            listControls = new HashMap();
            listControls.put("w:listPicBullet", new listPicBulletControl());
            listControls.put("w:listDef", new listDefControl());
            listControls.put("w:list", new listControl());
            pictControls = new HashMap();
            pictControls.put("w:pict", new pictControl());
            ilstControls = new HashMap();
            ilstControls.put("w:ilst", new ilstControl());
            // w:lvlOverride is accepted in both abstractNumIdControls and ilstControls, each with
            // its own lvlOverrideControl.
            ilstControls.put("w:lvlOverride", new lvlOverrideControl());
            lvlControls = new HashMap();
            lvlControls.put("w:lvl", new lvlControl());
            listLevelControls = new HashMap();
            // w:multiLevelType and w:plt share pltControl. Below, w:listStyleLink and
            // w:numStyleLink share listStyleLinkControl, while w:styleLink has its own control.
            listLevelControls.put("w:multiLevelType", new pltControl());
            listLevelControls.put("w:plt", new pltControl());
            listLevelControls.put("w:tmpl", new tmplControl());
            listLevelControls.put("w:name", new list_nameControl());
            listLevelControls.put("w:styleLink", new styleLinkControl());
            listLevelControls.put("w:listStyleLink", new listStyleLinkControl());
            listLevelControls.put("w:numStyleLink", new listStyleLinkControl());
            // w:lvl appears both here and in lvlControls as separate lvlControl instances.
            listLevelControls.put("w:lvl", new lvlControl());
            lvlFormatControls = new HashMap();
            lvlFormatControls.put("w:numFmt", new numFmtControl());
            lvlFormatControls.put("w:suff", new suffControl());
            lvlFormatControls.put("w:start", new startControl());
            lvlFormatControls.put("w:nfc", new nfcControl());
            lvlFormatControls.put("w:pStyle", new lvlpStyleControl());
            lvlFormatControls.put("w:lvlRestart", new lvlRestartControl());
            lvlFormatControls.put("w:lvlText", new lvlTextControl());
            lvlFormatControls.put("w:lvlJc", new lvlJcControl());
            // List levels accept w:pPr and w:rPr through the same control classes used by styles
            // and paragraphs.
            lvlFormatControls.put("w:pPr", new pPrControl());
            lvlFormatControls.put("w:rPr", new rPrControl());
            // Style controls
            styleDefControls = new HashMap();
            styleDefControls.put("w:style", new styleControl());
            styleDefControls.put("w:docDefaults", new docDefaultsControl());
            defaultPropsControls = new HashMap();
            defaultPropsControls.put("w:rPrDefault", new rPrDefaultControl());
            defaultPropsControls.put("w:pPrDefault", new pPrDefaultControl());
            styleChildControls = new HashMap();
            styleChildControls.put("w:basedOn", new basedOnControl());
            styleChildControls.put("w:link", new linkControl());
            // w:name here goes to style_nameControl, while the same tag in listLevelControls goes
            // to list_nameControl.
            styleChildControls.put("w:name", new style_nameControl());
            styleChildControls.put("w:pPr", new pPrControl());
            styleChildControls.put("w:rPr", new rPrControl());
            styleChildControls.put("w:tblPr", new tblPrControl());
            styleChildControls.put("w:tblStylePr", new tblStylePrControl());
            styleChildControls.put("w:trPr", new trPrControl());
            // w:tcPr maps to three different classes by context: tbstyle_tcprControl in style
            // children, tblStyles_tcPrControl in tableCellControls, and tcPrControl in
            // cellControls.
            styleChildControls.put("w:tcPr", new tbstyle_tcprControl());
            shdControls = new HashMap();
            shdControls.put("w:shd", new tbstyle_shdControl());
            paragraphControls = new HashMap();
            paragraphControls.put("w:pStyle", new pStyleControl());
            paragraphControls.put("w:keepNext", new keepNextControl());
            paragraphControls.put("w:keepLines", new keepLinesControl());
            paragraphControls.put("w:pageBreakBefore", new pageBreakBeforeControl());
            paragraphControls.put("w:widowControl", new widowControlControl());
            paragraphControls.put("w:numPr", new numPrControl());
            paragraphControls.put("w:listPr", new listPrControl());
            paragraphControls.put("w:pBdr", new pBdrControl());
            paragraphControls.put("w:shd", new para_shdControl());
            paragraphControls.put("w:tabs", new tabsControl());
            paragraphControls.put("w:bidi", new bidiControl());
            paragraphControls.put("w:spacing", new spacingControl());
            paragraphControls.put("w:ind", new indControl());
            paragraphControls.put("w:jc", new para_jcControl());
            paragraphControls.put("w:outlineLvl", new outlineLvlControl());
            paragraphControls.put("w:rPr", new rPrControl());
            // w:sectPr is accepted inside paragraph properties as well as at block level in
            // blockControls, both through sectPrControl.
            paragraphControls.put("w:sectPr", new sectPrControl());
            ilvlIlfoControls = new HashMap();
            ilvlIlfoControls.put("w:ilvl", new ilvlControl());
            // This group and ilvlIlfoControls2 differ only in the list-id tag: w:numId here and
            // w:ilfo there, both handled by ilfoControl. Which group is passed decides which
            // spelling is recognised.
            ilvlIlfoControls.put("w:numId", new ilfoControl());
            ilvlIlfoControls2 = new HashMap();
            ilvlIlfoControls2.put("w:ilvl", new ilvlControl());
            ilvlIlfoControls2.put("w:ilfo", new ilfoControl());
            borderControls = new HashMap();
            // These border sides use bdr_* controls. tableBorderControls uses tbl_* and
            // cellBorderControls uses tc_* for the same w:top/w:left/w:bottom/w:right keys.
            borderControls.put("w:top", new bdr_topControl());
            borderControls.put("w:left", new bdr_leftControl());
            borderControls.put("w:bottom", new bdr_bottomControl());
            borderControls.put("w:right", new bdr_rightControl());
            borderControls.put("w:between", new bdr_betweenControl());
            borderControls.put("w:insideH", new insideHControl());
            borderControls.put("w:insideV", new insideVControl());
            tabControls = new HashMap();
            // A w:tab inside w:tabs is a tab stop handled by tabs_tabControl. A w:tab inside a run
            // goes to r_tabControl in runContentControls.
            tabControls.put("w:tab", new tabs_tabControl());
            runControls = new HashMap();
            runControls.put("w:rStyle", new rStyleControl());
            runControls.put("w:rFonts", new rFontsControl());
            runControls.put("wx:font", new wxfontControl());
            runControls.put("w:b", new bControl());
            // The camel-case and hyphenated spellings share one control here and for w:iCs/w:i-cs
            // and w:szCs/w:sz-cs. Either form sets the same run property.
            runControls.put("w:bCs", new bcsControl());
            runControls.put("w:b-cs", new bcsControl());
            runControls.put("w:i", new iControl());
            runControls.put("w:iCs", new icsControl());
            runControls.put("w:i-cs", new icsControl());
            runControls.put("w:caps", new capsControl());
            runControls.put("w:smallCaps", new smallCapsControl());
            runControls.put("w:strike", new strikeControl());
            runControls.put("w:dstrike", new dstrikeControl());
            runControls.put("w:outline", new outlineControl());
            runControls.put("w:shadow", new shadowControl());
            runControls.put("w:emboss", new embossControl());
            runControls.put("w:imprint", new imprintControl());
            // w:hidden and w:vanish share vanishControl and are treated identically.
            runControls.put("w:hidden", new vanishControl());
            runControls.put("w:vanish", new vanishControl());
            runControls.put("w:color", new colorControl());
            runControls.put("w:w", new wControl());
            runControls.put("w:position", new positionControl());
            runControls.put("w:sz", new szControl());
            runControls.put("w:sz-cs", new szcsControl());
            runControls.put("w:szCs", new szcsControl());
            runControls.put("w:highlight", new highlightControl());
            runControls.put("w:u", new uControl());
            runControls.put("w:shd", new char_shdControl());
            runControls.put("w:vertAlign", new vertAlignControl());
            runControls.put("w:rtl", new rtlControl());
            runControls.put("w:cs", new csControl());
            runControls.put("w:lang", new langControl());
            settingsControls = new HashMap();
            settingsControls.put("w:attachedTemplate", new attachedTemplateControl());
            settingsControls.put("w:displayBackgroundShape", new displayBackgroundShapeControl());
            settingsControls.put("w:mirrorMargins", new mirrorMarginsControl());
            settingsControls.put("w:trackRevisions", new trackRevisionsControl());
            settingsControls.put("w:defaultTabStop", new defaultTabStopControl());
            settingsControls.put("w:evenAndOddHeaders", new evenAndOddHeadersControl());
            settingsControls.put("w:compat", new compatControl());
            settingsControls.put("w:docVars", new docVarsControl());
            settingsControls.put("w:clrSchemeMapping", new clrSchemeMappingControl());
            docVarControls = new HashMap();
            docVarControls.put("w:docVar", new docVarControl());
            noTabControls = new HashMap();
            noTabControls.put("w:doNotUseIndentAsNumberingTabStop", new doNotUseIndentAsNumberingTabStopControl());
            noTabControls.put("w:noColumnBalance", new noColumnBalanceControl());

            // Body controls
            blockControls = new HashMap();
            blockControls.put("w:p", new pControl());
            blockControls.put("w:sdt", new sdtControl());
            blockControls.put("aml:annotation", new annotationControl());
            blockControls.put("w:bookmarkStart", new bookmarkStartControl());
            blockControls.put("w:bookmarkEnd", new bookmarkEndControl());
            blockControls.put("w:tbl", new tblControl());
            // Block level also accepts bookmarks, annotations and w:sectPr, unlike
            // bodyBlockControls.
            blockControls.put("w:sectPr", new sectPrControl());
            // Paragraph controls
            inlineBlockControls = new HashMap();
            inlineBlockControls.put("w:pPr", new pPrControl());
            inlineBlockControls.put("w:r", new rControl());
            inlineBlockControls.put("w:sdt", new sdtControl());
            inlineBlockControls.put("w:fldSimple", new fldSimpleControl());
            inlineBlockControls.put("w:hlink", new hlinkControl());
            inlineBlockControls.put("w:hyperlink", new hyperlinkControl());
            inlineBlockControls.put("aml:annotation", new annotationControl());
            inlineBlockControls.put("w:bookmarkStart", new bookmarkStartControl());
            inlineBlockControls.put("w:bookmarkEnd", new bookmarkEndControl());
            // SDT controls
            sdtPropControls = new HashMap();
            sdtPropControls.put("w:sdtPr", new sdtPrControl());
            sdtPropControls.put("w:sdtEndPr", new sdtEndPrControl());
            sdtPropControls.put("w:sdtContent", new sdtContentControl());
            sdtTagControls = new HashMap();
            sdtTagControls.put("w:tag", new tagControl());
            // Run controls
            runContentControls = new HashMap();
            runContentControls.put("w:rPr", new rPrControl());
            runContentControls.put("w:br", new brControl());
            runContentControls.put("w:t", new tControl());
            runContentControls.put("w:sym", new symControl());
            runContentControls.put("w:instrText", new instrTextControl());
            runContentControls.put("w:tab", new r_tabControl());
            runContentControls.put("w:pict", new pictControl());
            runContentControls.put("w:fldChar", new fldCharControl());
            runContentControls.put("w:drawing", new drawingControl());
            // Drawing controls
            inlineDrawingControls = new HashMap();
            inlineDrawingControls.put("wp:inline", new inlineControl());
            inlineDrawingControls.put("wp:anchor", new anchorControl());
            inlineGraphicControls = new HashMap();
            inlineGraphicControls.put("wp:extent", new extentControl());
            // wp:docPr in drawings goes to bitmap_docPrControl, not to docPrControl used for
            // w:docPr in rootControls.
            inlineGraphicControls.put("wp:docPr", new bitmap_docPrControl());
            inlineGraphicControls.put("a:graphic", new graphicControl());
            anchorControls = new HashMap();
            anchorControls.put("wp:positionH", new positionHControl());
            anchorControls.put("wp:positionV", new positionVControl());
            anchorControls.put("wp:extent", new extentControl());
            anchorControls.put("wp:wrapNone", new wrapNoneControl());
            anchorControls.put("wp:wrapSquare", new wrapSquareControl());
            anchorControls.put("wp:wrapThrough", new wrapThroughControl());
            anchorControls.put("wp:wrapTight", new wrapTightControl());
            anchorControls.put("wp:wrapTopAndBottom", new wrapTopAndBottomControl());
            anchorControls.put("wp:docPr", new bitmap_docPrControl());
            anchorControls.put("a:graphic", new graphicControl());
            positionHControls = new HashMap();
            positionHControls.put("wp:posOffset", new positionH_posOffsetControl());
            positionHControls.put("wp:align", new positionH_alignControl());
            positionVControls = new HashMap();
            positionVControls.put("wp:posOffset", new positionV_posOffsetControl());
            positionVControls.put("wp:align", new positionV_alignControl());
            graphicDataControls = new HashMap();
            graphicDataControls.put("a:graphicData", new graphicDataControl());
            pictureControls = new HashMap();
            pictureControls.put("pic:pic", new picControl());
            // c:chart is accepted as graphic data alongside pic:pic.
            pictureControls.put("c:chart", new chartControl());
            pictureFillControls = new HashMap();
            pictureFillControls.put("pic:nvPicPr", new nvPicPrControl());
            pictureFillControls.put("pic:blipFill", new blipFillControl());
            pictureNvControls = new HashMap();
            pictureNvControls.put("pic:cNvPr", new cNvPrControl());
            blipControls = new HashMap();
            blipControls.put("a:blip", new blipControl());
            blipControls.put("a:srcRect", new srcRectControl());
            // Binary data (graphics) controls
            binaryShapeControls = new HashMap();
            binaryShapeControls.put("w:binData", new binDataControl());
            binaryShapeControls.put("v:shape", new shapeControl());
            imageControls = new HashMap();
            // w:binData appears in both binaryShapeControls and imageControls, each with its own
            // binDataControl.
            imageControls.put("w:binData", new binDataControl());
            imageControls.put("v:imagedata", new imagedataControl());
            imageControls.put("v:textbox", new textboxControl());
            imageControls.put("w10:wrap", new wrapControl());
            // Text box controls
            textContentControls = new HashMap();
            textContentControls.put("w:txbxContent", new txbxContentControl());
            // Table controls
            tableControls = new HashMap();
            tableControls.put("w:tblPr", new tblPrControl());
            tableControls.put("w:tblGrid", new tblGridControl());
            tableControls.put("w:tr", new trControl());
            tableControls.put("w:bookmarkStart", new bookmarkStartControl());
            tableControls.put("w:bookmarkEnd", new bookmarkEndControl());
            tableLayoutControls = new HashMap();
            tableLayoutControls.put("w:tblStyle", new tblStyleControl());
            tableLayoutControls.put("w:tblpPr", new tblpPrControl());
            tableLayoutControls.put("w:tblW", new tblWControl());
            tableLayoutControls.put("w:tblCellSpacing", new tblCellSpacingControl());
            // w:jc goes to tbl_jcControl in table properties, para_jcControl in paragraphControls
            // and row_jcControl in rowControls.
            tableLayoutControls.put("w:jc", new tbl_jcControl());
            tableLayoutControls.put("w:tblInd", new tblIndControl());
            tableLayoutControls.put("w:tblBorders", new tblBordersControl());
            tableLayoutControls.put("w:shd", new tbl_shdControl());
            tableLayoutControls.put("w:tblLayout", new tblLayoutControl());
            tableLayoutControls.put("w:tblCellMar", new tblCellMarControl());
            tableLayoutControls.put("w:tblLook", new tblLookControl());
            tableLayoutControls.put("w:tblStyleRowBandSize", new tblStyleRowBandSizeControl());
            tableLayoutControls.put("w:tblStyleColBandSize", new tblStyleColBandSizeControl());
            tableCellControls = new HashMap();
            tableCellControls.put("w:tcPr", new tblStyles_tcPrControl());
            tableCellControls.put("w:rPr", new rPrControl());
            tableBorderControls = new HashMap();
            tableBorderControls.put("w:top", new tbl_topControl());
            tableBorderControls.put("w:left", new tbl_leftControl());
            tableBorderControls.put("w:bottom", new tbl_bottomControl());
            tableBorderControls.put("w:right", new tbl_rightControl());
            gridControls = new HashMap();
            gridControls.put("w:gridCol", new gridColControl());
            rowSdtControls = new HashMap();
            rowSdtControls.put("w:tblPrEx", new tblPrExControl());
            rowSdtControls.put("w:trPr", new trPrControl());
            rowSdtControls.put("w:tc", new tcControl());
            // Rows accept w:sdt alongside w:tc, and the shared allControls map takes its w:sdt
            // instance from here.
            rowSdtControls.put("w:sdt", new sdtControl());
            rowControls = new HashMap();
            rowControls.put("w:gridBefore", new gridBeforeControl());
            rowControls.put("w:gridAfter", new gridAfterControl());
            rowControls.put("w:wBefore", new wBeforeControl());
            rowControls.put("w:wAfter", new wAfterControl());
            rowControls.put("w:cantSplit", new cantSplitControl());
            rowControls.put("w:trHeight", new trHeightControl());
            rowControls.put("w:tblHeader", new tblHeaderControl());
            rowControls.put("w:jc", new row_jcControl());
            cellControls = new HashMap();
            cellControls.put("w:tcPr", new tcPrControl());
            cellControls.put("w:sdt", new sdtControl());
            cellControls.put("w:bookmarkStart", new bookmarkStartControl());
            cellControls.put("w:bookmarkEnd", new bookmarkEndControl());
            cellControls.put("w:p", new pControl());
            // Cells may contain nested w:tbl elements as well as paragraphs.
            cellControls.put("w:tbl", new tblControl());
            cellPropControls = new HashMap();
            cellPropControls.put("w:tcW", new tcWControl());
            cellPropControls.put("w:shd", new tc_shdControl());
            cellPropControls.put("w:tcMar", new tcMarControl());
            cellPropControls.put("w:gridSpan", new gridSpanControl());
            // both spellings are accepted
            cellPropControls.put("w:vmerge", new vmergeControl());
            cellPropControls.put("w:vMerge", new vmergeControl());
            cellPropControls.put("w:tcBorders", new tcBordersControl());
            cellPropControls.put("w:vAlign", new vAlignControl());
            cellPropControls.put("w:textFlow", new textFlow());
            cellPropControls.put("w:textDirection", new textDirection());
            cellBorderControls = new HashMap();
            cellBorderControls.put("w:top", new tc_topControl());
            cellBorderControls.put("w:left", new tc_leftControl());
            cellBorderControls.put("w:bottom", new tc_bottomControl());
            cellBorderControls.put("w:right", new tc_rightControl());

            // Section controls
            sectionControls = new HashMap();
            sectionControls.put("w:cols", new colsControl());
            sectionControls.put("w:hdr", new hdrControl());
            sectionControls.put("w:ftr", new ftrControl());
            sectionControls.put("w:type", new typeControl());
            sectionControls.put("w:pgSz", new pgSzControl());
            sectionControls.put("w:pgMar", new pgMarControl());
            sectionControls.put("w:pgBorders", new pgBordersControl());
            sectionControls.put("w:pgNumType", new pgNumTypeControl());
            sectionControls.put("w:titlePg", new titlePgControl());
            sectionControls.put("w:paperSrc", new paperSrcControl());
            sectionControls.put("w:headerReference", new headerReferenceControl());
            sectionControls.put("w:footerReference", new footerReferenceControl());
            columnControls = new HashMap();
            columnControls.put("w:col", new colControl());
            // Body controls
            bodyBlockControls = new HashMap();
            // Narrower than blockControls: only w:p, w:tbl and w:sdt are accepted.
            bodyBlockControls.put("w:p", new pControl());
            bodyBlockControls.put("w:tbl", new tblControl());
            bodyBlockControls.put("w:sdt", new sdtControl());
            runTagControls = new HashMap();
            runTagControls.put("w:r", new rControl());

            // map of ALL controls
            allControls = new HashMap();
            // Later putAll calls overwrite earlier keys, so for tags found in several groups the
            // last group wins. "w:sdt" resolves to the instance from rowSdtControls, and
            // "aml:annotation", "w:bookmarkStart" and "w:bookmarkEnd" resolve to the instances
            // from inlineBlockControls. "w:tab" always means the run-level r_tabControl, never the
            // tab-stop control. Context-dependent names such as "w:shd", "w:jc" and "w:top" are
            // not in this map at all.
            allControls.putAll(blockControls);
            allControls.putAll(inlineBlockControls);
            allControls.putAll(runContentControls);
            allControls.putAll(rowSdtControls);
        }
    }

    /**
     * Controller for the w:paperSrc tags.
     */
    private static class paperSrcControl extends WordMLControl {
        /**
         * Apply changes from this control to the given section.
         *
         * @param parser     parser which is being called.
         * @param name       xml tag being handled.
         * @param attributes attributes for this tag.
         */
        public void apply(WordMLReader parser, String name, XmlAttributes attributes) {
            // Attribute names are built from parser.namespaceWord rather than a fixed "w". An
            // absent attribute leaves the section value as it was. A non-integer value makes
            // Integer.parseInt throw NumberFormatException.
            String strVal = attributes.getValue(parser.namespaceWord + ":first");
            if (strVal != null)
                parser.m_sectCurrWriter.getPrintBinFirstPage().setValue(Integer.parseInt(strVal));
            strVal = attributes.getValue(parser.namespaceWord + ":other");
            if (strVal != null)
                parser.m_sectCurrWriter.getPrintBinFirstPage().setValue(Integer.parseInt(strVal));
        }
    }

    /**
     * Controller for the w:titlePg tags.
     */
    private static class titlePgControl extends WordMLControl {
        /**
         * Apply changes from this control to the given section.
         *
         * @param parser     parser which is being called.
         * @param name       xml tag being handled.
         * @param attributes attributes for this tag.
         */
        public void apply(WordMLReader parser, String name, XmlAttributes attributes) {
            String strVal = attributes.getValue(parser.namespaceWord + ":val");
            // A bare w:titlePg with no val means on. Otherwise only the exact, case-sensitive
            // string "on" sets the title page; any other string, e.g. "off" or "0", clears it.
            if (strVal == null)
                parser.m_sectCurrWriter.getTitlePage().setValue(true);
            else
                parser.m_sectCurrWriter.getTitlePage().setValue(strVal.equals("on"));
        }
    }

    /**
     * Controller for the w:pgNumType tags.
     */
    private static class pgNumTypeControl extends WordMLControl {
        /**
         * Apply changes from this control to the given section.
         *
         * @param parser     parser which is being called.
         * @param name       xml tag being handled.
         * @param attributes attributes for this tag.
         */
        public void apply(WordMLReader parser, String name, XmlAttributes attributes) {
            String strVal = attributes.getValue(parser.namespaceWord + ":start");
            // A start attribute both turns page-number restart on and sets the number, e.g.
            // w:start="5" gives PageRestart true and PageStartNum 5. Without it, restart is set
            // false explicitly rather than left as is, and PageStartNum keeps its previous value.
            if (strVal != null) {
                parser.m_sectCurrWriter.getPageRestart().setValue(true);
                parser.m_sectCurrWriter.getPageStartNum().setValue(Integer.parseInt(strVal));
            } else
                parser.m_sectCurrWriter.getPageRestart().setValue(false);
        }
    }

    /**
     * Controller for the w:pgBorders tags.
     */
    private static class pgBordersControl extends WordMLControl {
        /**
         * Apply changes from this control to the given section.
         *
         * @param parser     parser which is being called.
         * @param name       xml tag being handled.
         * @param attributes attributes for this tag.
         */
        public void apply(WordMLReader parser, String name, XmlAttributes attributes) {
            // Child tags of w:pgBorders are dispatched through borderControls. Page borders are
            // therefore handled by the same bdr_* controls as paragraph borders, not by the table
            // or cell border groups.
            parser.processContent(borderControls);
        }
    }

    /**
     * Controller for the w:col tags.
     */
    private static class colControl extends WordMLControl {
        /**
         * Apply changes from this control to the given section.
         *
         * @param parser     parser which is being called.
         * @param name       xml tag being handled.
         * @param attributes attributes for this tag.
         */
        public void apply(WordMLReader parser, String name, XmlAttributes attributes) {
            String strVal = attributes.getValue(parser.namespaceWord + ":space");
            // w:space is optional and defaults to 0. w:w has no default: if it is missing,
            // Integer.parseInt receives null and throws NumberFormatException.
            int nSpace = (strVal == null) ? 0 : Integer.parseInt(strVal);
            int nWidth = Integer.parseInt(attributes.getValue(parser.namespaceWord + ":w"));
            // Each w:col appends one column, so columns follow document order and their count
            // equals the number of w:col children seen.
            parser.m_sectCurrWriter.addColumn(nWidth, nSpace);
        }
    }

}
