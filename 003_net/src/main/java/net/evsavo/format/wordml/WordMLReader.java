package net.evsavo.format.wordml;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLParser;

/**
 * Reads a WordprocessingML document, handing each element to the control registered for its tag name.
 */
@SuppressWarnings({"UseOfObsoleteCollectionType", "unchecked", "ThrowableInstanceNeverThrown"})
public class WordMLReader extends OfficeMLParser {

    /**
     * Definition of all w:body and w:background elements with their corresponding object to handle it.
     */
    private static Map documentControls;

    /**
     * Definition of all app property types.
     */
    private static Map appPropertyControls;

    /**
     * Definition of all core document property types.
     */
    private static Map documentPropertyControls;

    /**
     * Definition of all o:DocumentProperties types.
     */
    private static Map officePropertyControls;

    /**
     * Definition of all w:fonts types.
     */
    private static Map fontTableControls;

    /**
     * Definition of all w:font types.
     */
    private static Map fontInfoControls;

    /**
     * Definition of all numbering types.
     */
    private static Map listsControls;

    /**
     * Definition of all w:num types.
     */
    private static Map abstractNumControls;

    /**
     * Definition of all w:lists types.
     */
    private static Map listDefControls;

    /**
     * Definition of all w:pict types.
     */
    private static Map pictControls;

    /**
     * Definition of all w:list types.
     */
    private static Map listOverrideControls;

    /**
     * Definition of all w:lvlOverride types.
     */
    private static Map startOverrideControls;

    /**
     * Definition of all w:abstractNum and w:listDef types.
     */
    private static Map listLevelControls;

    /**
     * Definition of all w:lvl types.
     */
    private static Map lvlPropertyControls;

    /**
     * Definition of all w:styles types.
     */
    private static Map stylesControls;

    /**
     * Definition of all w:docDefaults types.
     */
    private static Map docDefaultsControls;

    /**
     * Definition of all w:style types.
     */
    private static Map styleControls;

    /**
     * Definition of all styles tcPr types.
     */
    private static Map shadingStyleControls;

    /**
     * Definition of all w:pPr types.
     */
    private static Map paragraphPropControls;

    /**
     * Definition of all w:numPr types.
     */
    private static Map numIdControls;

    /**
     * Definition of all w:listPr types.
     */
    private static Map numberingRefControls;

    /**
     * Definition of all w:pBdr, w:bdr types.
     */
    private static Map borderControls;

    /**
     * Definition of all w:tabs types.
     */
    private static Map tabControls;

    /**
     * Definition of all w:rPr types.
     */
    private static Map charPropControls;

    /**
     * Definition of all w:settings types.
     */
    private static Map settingsControls;

    /**
     * Definition of all w:footnotePr types.
     */
    private static Map footnotePropControls;

    /**
     * Definition of all w:docVars types.
     */
    private static Map docVarControls;

    /**
     * Definition of all w:compat types.
     */
    private static Map compatControls;

    /**
     * Definition of all w:footnotes types.
     */
    private static Map footnoteControls;

    /**
     * Definition of all w:body types.
     */
    private static Map bodyItemControls;

    /**
     * Definition of all items for subsets of body (headers, footers).
     */
    private static Map sublistControls;

    /**
     * Definition of all paragraph level types.
     */
    private static Map paragraphItemControls;

    /**
     * Definition of all sdt types.
     */
    private static Map sdtControls;

    /**
     * Content control tag (identifies content control).
     */
    private static Map tagControls;

    /**
     * Definition of all run item types.
     */
    private static Map runItemControls;

    /**
     * Definition of all form data types.
     */
    private static Map formDataControls;

    /**
     * Definition of all object types.
     */
    private static Map objectControls;

    private static Map inlineDrawingControls;

    private static Map anchorDrawingControls;

    private static Map inlineExtentControls;

    private static Map positionHControls;

    private static Map positionVControls;

    private static Map graphicDataControls;

    private static Map graphicUriControls;

    private static Map picPartControls;

    private static Map picPropsControls;

    private static Map blipControls;

    private static Map binaryObjectControls;

    private static Map vmlControls;

    private static Map txbxControls;

    private static Map tableControls;

    private static Map tablePropControls;

    private static Map tableRowCellControls;

    private static Map tableBorderControls;

    private static Map tableGridControls;

    private static Map tableRowControls;

    private static Map rowPropControls;

    private static Map cellItemControls;

    private static Map cellPropControls;

    private static Map cellBorderControls;

    private static Map sectionPropControls;

    private static Map columnControls;

    private static Map bodyBlockControls;

    private static Map runControls;

    private static Map alternateContentControls;

    /**
     * Definition of all top level elements with their corresponding object to handle it.
     */
    private static Map topLevelControls;

    // Union of the sublist, paragraph-item, run-item and table-row tables, filled at the end of
    // initControls.
    private static Map allControls;

    // Read by initControls only when the shared tables are first built.
    private int sourceFormat;

    // Handles w:formProt inside w:sectPr. It sets the section's form-protection flag from w:val
    // via isOn.
    private static class formProtControl extends WordMLControl {

        private formProtControl() {
        }

        @Override
        public void start(WordMLReader tg, String s, OfficeMLParser.OfficeMLAttributes officemlattributes) {
            tg.current.getFormProt().setValue(WordMLReader.isOn(officemlattributes.getAttribute("w:val")));
        }
    }

    // Handles w:textDirection inside w:sectPr. Cell text direction uses textDirectionControl
    // instead, so the same tag reaches a different handler depending on its parent.
    private static class sect_textDirectionControl extends WordMLControl {

        private sect_textDirectionControl() {
        }

        @Override
        public void start(WordMLReader tg, String s, OfficeMLParser.OfficeMLAttributes officemlattributes) {
            WordMLReader.assignValue(tg.current.getTextDirection(), officemlattributes.getAttribute("w:val"));
        }
    }

    // Handles w:lnNumType inside w:sectPr. It works in two steps: start advances the parser, and
    // end reads the text.
    private static class lnNumTypeControl extends WordMLControl {

        private lnNumTypeControl() {
        }

        /**
         * Steps the parser past the start tag, so the text read by end belongs to this element.
         */
        @Override
        public void start(WordMLReader tg, String s, OfficeMLParser.OfficeMLAttributes officemlattributes) throws WordMLException {
            try {
                tg.parser.next();
                return;
            } catch (IOException ioexception) {
                // Wraps the I/O failure with the reader's path and position, so the error points
                // at the element being read.
                throw new WordMLException(ioexception, 2, tg.getPath(), tg.position);
            }
        }

        @Override
        void end(WordMLReader tg, String s) throws TinyException, WordMLException {
            try {
                // Reads the element's text content, which is stored unparsed as the line-numbering
                // value.
                String s1 = tg.parser.nextText();
                tg.current.getLnNumType().setValue(s1);
                return;
            } catch (IOException ioexception) {
                throw new WordMLException(ioexception, 2, tg.getPath(), tg.position);
            }
        }
    }

    // Section-level w:bidi. Paragraph-level w:bidi is registered to bidiControl in
    // paragraphPropControls.
    private static class sect_bidiControl extends WordMLControl {

        private sect_bidiControl() {
        }

        @Override
        public void start(WordMLReader tg, String s, OfficeMLParser.OfficeMLAttributes officemlattributes) {
            tg.current.getBidi().setValue(WordMLReader.isOn(officemlattributes.getAttribute("w:val")));
        }
    }

    // Handles w:paperSrc inside w:sectPr, reading the w:first and w:other bin numbers.
    private static class paperSrcControl extends WordMLControl {

        private paperSrcControl() {
        }

        @Override
        public void start(WordMLReader tg, String s, OfficeMLParser.OfficeMLAttributes officemlattributes) {
            // Both attributes are optional and each is applied only when present. A value that is
            // not a decimal integer makes Integer.parseInt throw NumberFormatException out of
            // start.
            String s1 = officemlattributes.getAttribute("w:first");
            if (s1 != null)
                tg.current.getPrintBinFirstPage().setValue(Integer.parseInt(s1));
            String s2 = officemlattributes.getAttribute("w:other");
            if (s2 != null)
                tg.current.getPrintBinFirstPage().setValue(Integer.parseInt(s2));
        }
    }

    // Handles w:titlePg inside w:sectPr.
    private static class titlePgControl extends WordMLControl {

        private titlePgControl() {
        }

        /**
         * An absent w:val means the flag is on. So a bare <w:titlePg/> enables the title page, and
         * only an explicit value goes through isOn.
         */
        @Override
        public void start(WordMLReader tg, String s, OfficeMLParser.OfficeMLAttributes officemlattributes) {
            String s1 = officemlattributes.getAttribute("w:val");
            if (s1 == null)
                tg.current.getTitlePage().setValue(true);
            else
                tg.current.getTitlePage().setValue(WordMLReader.isOn(s1));
        }
    }

    // Handles w:pgBorders inside w:sectPr.
    private static class pgBordersControl extends WordMLControl {

        private pgBordersControl() {
        }

        @Override
        public void start(WordMLReader tg, String s, OfficeMLParser.OfficeMLAttributes officemlattributes) {
            // Child border elements of w:pgBorders go through the same table used for w:pBdr and
            // w:bdr. Page, paragraph and character borders therefore share the same side handlers.
            tg.applyBorders(WordMLReader.borderControls);
        }
    }

    // Handles w:noWrap inside w:tcPr.
    private static class noWrapControl extends WordMLControl {

        private noWrapControl() {
        }

        /**
         * Registered so that w:noWrap inside w:tcPr has a handler. start changes nothing on the
         * current element.
         */
        @Override
        void start(WordMLReader tg, String s, OfficeMLParser.OfficeMLAttributes officemlattributes) {
        }
    }

    // Builds every tag-to-control table once per class. Each table maps a qualified tag name to
    // the control instance that handles that element in one parent context. Readers running at the
    // same time share these static maps, so the maps must not be changed after this method
    // returns.
    private void initControls() {
        // The null test and all the assignments run under the class lock. Only the first caller
        // fills the tables; every later caller, on any thread, returns at the guard.
        synchronized (WordMLReader.class) {
            // topLevelControls serves as the "already built" flag. It must stay the map tested
            // here and the first one assigned below.
            if (topLevelControls != null)
                return;
            // Root-level elements. w:body appears here and in documentControls, each with its own
            // bodyControl instance.
            topLevelControls = new HashMap();
            topLevelControls.put("o:DocumentProperties", new DocumentPropertiesControl());
            topLevelControls.put("w:fonts", new fontsControl());
            topLevelControls.put("w:lists", new listsControl());
            topLevelControls.put("w:styles", new stylesControl());
            topLevelControls.put("w:docPr", new docPrControl());
            topLevelControls.put("w:body", new bodyControl());
            // Children of the document root: the body and its background.
            documentControls = new HashMap();
            documentControls.put("w:body", new bodyControl());
            documentControls.put("w:background", new backgroundControl());
            appPropertyControls = new HashMap();
            appPropertyControls.put("prop:AppVersion", new AppVersionControl());
            // dc: and cp: core property names, and the o: names below, map to the same control
            // classes. Either property format fills the same fields.
            documentPropertyControls = new HashMap();
            documentPropertyControls.put("dc:creator", new AuthorControl());
            documentPropertyControls.put("dc:description", new DescriptionControl());
            documentPropertyControls.put("dc:subject", new SubjectControl());
            documentPropertyControls.put("dc:title", new TitleControl());
            documentPropertyControls.put("cp:keywords", new KeywordsControl());
            officePropertyControls = new HashMap();
            officePropertyControls.put("o:Author", new AuthorControl());
            officePropertyControls.put("o:Description", new DescriptionControl());
            officePropertyControls.put("o:Keywords", new KeywordsControl());
            officePropertyControls.put("o:Subject", new SubjectControl());
            officePropertyControls.put("o:Title", new TitleControl());
            fontTableControls = new HashMap();
            fontTableControls.put("w:defaultFonts", new defaultFontsControl());
            fontTableControls.put("w:font", new fontControl());
            fontInfoControls = new HashMap();
            fontInfoControls.put("w:panose1", new panoseControl());
            fontInfoControls.put("w:altName", new altNameControl());
            // w:panose1 and w:panose-1 are two spellings routed to one handler.
            fontInfoControls.put("w:panose-1", new panoseControl());
            fontInfoControls.put("w:charset", new charsetControl());
            fontInfoControls.put("w:family", new familyControl());
            fontInfoControls.put("w:pitch", new pitchControl());
            listsControls = new HashMap();
            listsControls.put("w:abstractNum", new abstractNumControl());
            listsControls.put("w:num", new numControl());
            abstractNumControls = new HashMap();
            abstractNumControls.put("w:abstractNumId", new abstractNumIdControl());
            // w:lvlOverride is accepted both here and in listOverrideControls, so a level override
            // is handled under w:num and under w:list.
            abstractNumControls.put("w:lvlOverride", new lvlOverrideControl());
            listDefControls = new HashMap();
            listDefControls.put("w:listPicBullet", new listPicBulletControl());
            listDefControls.put("w:listDef", new listDefControl());
            listDefControls.put("w:list", new listControl());
            pictControls = new HashMap();
            pictControls.put("w:pict", new pictControl());
            listOverrideControls = new HashMap();
            listOverrideControls.put("w:ilst", new ilstControl());
            listOverrideControls.put("w:lvlOverride", new lvlOverrideControl());
            startOverrideControls = new HashMap();
            startOverrideControls.put("w:startOverride", new startOverrideControl());
            // w:lvl is allowed inside an override, so an override can replace a whole level as
            // well as its start value.
            startOverrideControls.put("w:lvl", new lvlControl());
            listLevelControls = new HashMap();
            listLevelControls.put("w:lvl", new lvlControl());
            // w:multiLevelType and w:plt share pltControl. Likewise, w:numStyleLink and
            // w:listStyleLink share listStyleLinkControl.
            listLevelControls.put("w:multiLevelType", new pltControl());
            listLevelControls.put("w:name", new list_nameControl());
            listLevelControls.put("w:numStyleLink", new listStyleLinkControl());
            listLevelControls.put("w:styleLink", new styleLinkControl());
            listLevelControls.put("w:tmpl", new tmplControl());
            listLevelControls.put("w:listStyleLink", new listStyleLinkControl());
            listLevelControls.put("w:plt", new pltControl());
            lvlPropertyControls = new HashMap();
            lvlPropertyControls.put("w:isLgl", new isLglControl());
            lvlPropertyControls.put("w:lvlJc", new lvlJcControl());
            lvlPropertyControls.put("w:lvlRestart", new lvlRestartControl());
            lvlPropertyControls.put("w:lvlText", new lvlTextControl());
            lvlPropertyControls.put("w:numFmt", new numFmtControl());
            lvlPropertyControls.put("w:pPr", new pPrControl());
            lvlPropertyControls.put("w:pStyle", new lvlpStyleControl());
            lvlPropertyControls.put("w:rPr", new rPrControl());
            lvlPropertyControls.put("w:start", new startControl());
            lvlPropertyControls.put("w:suff", new suffControl());
            lvlPropertyControls.put("w:nfc", new nfcControl());
            stylesControls = new HashMap();
            stylesControls.put("w:style", new styleControl());
            stylesControls.put("w:docDefaults", new docDefaultsControl());
            docDefaultsControls = new HashMap();
            docDefaultsControls.put("w:rPrDefault", new rPrDefaultControl());
            docDefaultsControls.put("w:pPrDefault", new pPrDefaultControl());
            styleControls = new HashMap();
            styleControls.put("w:basedOn", new basedOnControl());
            styleControls.put("w:link", new linkControl());
            styleControls.put("w:locked", new lockedControl());
            styleControls.put("w:name", new style_nameControl());
            styleControls.put("w:pPr", new pPrControl());
            styleControls.put("w:rPr", new rPrControl());
            styleControls.put("w:tblPr", new tblPrControl());
            styleControls.put("w:tblStylePr", new tblStylePrControl());
            // The same w:tcPr tag is dispatched to tbstyle_tcprControl inside a style,
            // tblStyles_tcPrControl inside table-style parts, and tcPrControl inside a cell.
            styleControls.put("w:tcPr", new tbstyle_tcprControl());
            styleControls.put("w:trPr", new trPrControl());
            // Tags read inside a style's w:tcPr.
            shadingStyleControls = new HashMap();
            shadingStyleControls.put("w:shd", new tbstyle_shdControl());
            paragraphPropControls = new HashMap();
            paragraphPropControls.put("w:bidi", new bidiControl());
            paragraphPropControls.put("w:contextualSpacing", new contextualSpacingControl());
            paragraphPropControls.put("w:ind", new indControl());
            paragraphPropControls.put("w:jc", new para_jcControl());
            paragraphPropControls.put("w:keepLines", new keepLinesControl());
            paragraphPropControls.put("w:keepNext", new keepNextControl());
            // w:listPr and w:numPr are alternative numbering containers, each with its own child
            // table below.
            paragraphPropControls.put("w:listPr", new listPrControl());
            paragraphPropControls.put("w:mirrorIndents", new mirrorIndentsControl());
            paragraphPropControls.put("w:numPr", new numPrControl());
            paragraphPropControls.put("w:outlineLvl", new outlineLvlControl());
            paragraphPropControls.put("w:pageBreakBefore", new pageBreakBeforeControl());
            paragraphPropControls.put("w:pBdr", new pBdrControl());
            paragraphPropControls.put("w:pStyle", new pStyleControl());
            paragraphPropControls.put("w:rPr", new rPrControl());
            paragraphPropControls.put("w:sectPr", new sectPrControl());
            paragraphPropControls.put("w:shd", new para_shdControl());
            paragraphPropControls.put("w:spacing", new spacingControl());
            paragraphPropControls.put("w:tabs", new tabsControl());
            paragraphPropControls.put("w:textAlignment", new textAlignmentControl());
            paragraphPropControls.put("w:textboxTightWrap", new textboxTightWrapControl());
            paragraphPropControls.put("w:widowControl", new widowControlControl());
            numIdControls = new HashMap();
            numIdControls.put("w:ilvl", new ilvlControl());
            // w:numId is routed to ilfoControl, so w:numPr and w:listPr numbering references end
            // up in the same handler.
            numIdControls.put("w:numId", new ilfoControl());
            numberingRefControls = new HashMap();
            numberingRefControls.put("w:ilvl", new ilvlControl());
            numberingRefControls.put("w:ilfo", new ilfoControl());
            // Besides the four sides, this table accepts w:between, w:insideH and w:insideV. It is
            // shared by every control that passes borderControls.
            borderControls = new HashMap();
            borderControls.put("w:top", new bdr_topControl());
            borderControls.put("w:left", new bdr_leftControl());
            borderControls.put("w:bottom", new bdr_bottomControl());
            borderControls.put("w:right", new bdr_rightControl());
            borderControls.put("w:between", new bdr_betweenControl());
            borderControls.put("w:insideH", new insideHControl());
            borderControls.put("w:insideV", new insideVControl());
            tabControls = new HashMap();
            tabControls.put("w:tab", new tabs_tabControl());
            charPropControls = new HashMap();
            charPropControls.put("w:b", new bControl());
            charPropControls.put("w:bCs", new bcsControl());
            // Hyphenated and camel-case spellings of the same property (b-cs/bCs, i-cs/iCs,
            // sz-cs/szCs) share a control.
            charPropControls.put("w:b-cs", new bcsControl());
            charPropControls.put("w:bdr", new bdrControl());
            charPropControls.put("w:caps", new capsControl());
            charPropControls.put("w:color", new colorControl());
            charPropControls.put("w:cs", new csControl());
            charPropControls.put("w:dstrike", new dstrikeControl());
            charPropControls.put("w:emboss", new embossControl());
            charPropControls.put("w:fitText", new fitTextControl());
            charPropControls.put("wx:font", new wxfontControl());
            // w:hidden and w:vanish are both read by vanishControl.
            charPropControls.put("w:hidden", new vanishControl());
            charPropControls.put("w:highlight", new highlightControl());
            charPropControls.put("w:i", new iControl());
            charPropControls.put("w:iCs", new icsControl());
            charPropControls.put("w:i-cs", new icsControl());
            charPropControls.put("w:imprint", new imprintControl());
            charPropControls.put("w:kern", new kernControl());
            charPropControls.put("w:lang", new langControl());
            charPropControls.put("w:outline", new outlineControl());
            charPropControls.put("w:position", new positionControl());
            charPropControls.put("w:rFonts", new rFontsControl());
            charPropControls.put("w:rStyle", new rStyleControl());
            charPropControls.put("w:rtl", new rtlControl());
            charPropControls.put("w:shadow", new shadowControl());
            // w:shd has a separate control for runs, paragraphs, tables, cells and table styles.
            charPropControls.put("w:shd", new char_shdControl());
            charPropControls.put("w:smallCaps", new smallCapsControl());
            // Run-level w:spacing uses rPr_spacingControl, not the paragraph spacingControl
            // registered under the same tag.
            charPropControls.put("w:spacing", new rPr_spacingControl());
            charPropControls.put("w:strike", new strikeControl());
            charPropControls.put("w:sz", new szControl());
            charPropControls.put("w:sz-cs", new szcsControl());
            charPropControls.put("w:szCs", new szcsControl());
            charPropControls.put("w:u", new uControl());
            charPropControls.put("w:vanish", new vanishControl());
            charPropControls.put("w:vertAlign", new vertAlignControl());
            charPropControls.put("w:w", new wControl());
            settingsControls = new HashMap();
            settingsControls.put("w:attachedTemplate", new attachedTemplateControl());
            settingsControls.put("w:displayBackgroundShape", new displayBackgroundShapeControl());
            settingsControls.put("w:mirrorMargins", new mirrorMarginsControl());
            settingsControls.put("w:trackRevisions", new trackRevisionsControl());
            settingsControls.put("w:defaultTabStop", new defaultTabStopControl());
            settingsControls.put("w:documentProtection", new documentProtectionControl());
            settingsControls.put("w:autoHyphenation", new autoHyphenation());
            settingsControls.put("w:consecutiveHyphenLimit", new consecutiveHyphenLimit());
            settingsControls.put("w:hyphenationZone", new hyphenationZone());
            settingsControls.put("w:doNotHyphenateCaps", new doNotHyphenateCaps());
            settingsControls.put("w:evenAndOddHeaders", new evenAndOddHeadersControl());
            settingsControls.put("w:compat", new compatControl());
            settingsControls.put("w:docVars", new docVarsControl());
            settingsControls.put("w:clrSchemeMapping", new clrSchemeMappingControl());
            // The tables are static and built only once. So the sourceFormat of whichever reader
            // calls this first decides, for every later reader in the process, whether
            // w:footnotePr inside w:settings has a handler.
            if (sourceFormat != 7)
                settingsControls.put("w:footnotePr", new footnotePrControl());
            // Children of w:footnotePr, reached from w:settings when registered there and from
            // w:sectPr.
            footnotePropControls = new HashMap();
            footnotePropControls.put("w:footnote", new footnote_footnoteControl());
            footnotePropControls.put("w:numFmt", new footnote_numFmtControl());
            footnotePropControls.put("w:numRestart", new footnote_numRestartControl());
            footnotePropControls.put("w:numStart", new footnote_numStartControl());
            footnotePropControls.put("w:pos", new footnote_posControl());
            docVarControls = new HashMap();
            docVarControls.put("w:docVar", new docVarControl());
            compatControls = new HashMap();
            compatControls.put("w:doNotUseIndentAsNumberingTabStop", new doNotUseIndentAsNumberingTabStopControl());
            compatControls.put("w:noColumnBalance", new noColumnBalanceControl());
            footnoteControls = new HashMap();
            footnoteControls.put("w:footnote", new footnoteControl());
            // Direct children of w:body.
            bodyItemControls = new HashMap();
            bodyItemControls.put("w:p", new pControl());
            bodyItemControls.put("w:sdt", new sdtControl());
            bodyItemControls.put("aml:annotation", new annotationControl());
            bodyItemControls.put("w:bookmarkStart", new bookmarkStartControl());
            bodyItemControls.put("w:bookmarkEnd", new bookmarkEndControl());
            bodyItemControls.put("w:tbl", new tblControl());
            // Same as bodyItemControls, plus permission ranges and w:sectPr, for headers, footers
            // and similar sub-lists.
            sublistControls = new HashMap();
            sublistControls.put("w:p", new pControl());
            sublistControls.put("w:sdt", new sdtControl());
            sublistControls.put("aml:annotation", new annotationControl());
            sublistControls.put("w:bookmarkStart", new bookmarkStartControl());
            sublistControls.put("w:bookmarkEnd", new bookmarkEndControl());
            sublistControls.put("w:permStart", new body_permStartControl());
            sublistControls.put("w:permEnd", new body_permEndControl());
            sublistControls.put("w:tbl", new tblControl());
            sublistControls.put("w:sectPr", new sectPrControl());
            // Paragraph-level permission markers use p_permStartControl and p_permEndControl, not
            // the body or table variants.
            paragraphItemControls = new HashMap();
            paragraphItemControls.put("w:pPr", new pPrControl());
            paragraphItemControls.put("w:r", new rControl());
            paragraphItemControls.put("w:sdt", new sdtControl());
            paragraphItemControls.put("w:fldSimple", new fldSimpleControl());
            paragraphItemControls.put("w:hlink", new hlinkControl());
            paragraphItemControls.put("w:hyperlink", new hyperlinkControl());
            paragraphItemControls.put("aml:annotation", new annotationControl());
            paragraphItemControls.put("w:bookmarkStart", new bookmarkStartControl());
            paragraphItemControls.put("w:bookmarkEnd", new bookmarkEndControl());
            paragraphItemControls.put("w:permStart", new p_permStartControl());
            paragraphItemControls.put("w:permEnd", new p_permEndControl());
            sdtControls = new HashMap();
            sdtControls.put("w:sdtPr", new sdtPrControl());
            sdtControls.put("w:sdtEndPr", new sdtEndPrControl());
            sdtControls.put("w:sdtContent", new sdtContentControl());
            tagControls = new HashMap();
            tagControls.put("w:tag", new tagControl());
            // w:tab inside a run is a tab character (r_tabControl). Inside w:tabs it is a tab stop
            // (tabs_tabControl in tabControls).
            runItemControls = new HashMap();
            runItemControls.put("mc:AlternateContent", new AlternateContentControl());
            runItemControls.put("w:br", new brControl());
            runItemControls.put("w:continuationSeparator", new continuationSeparatorControl());
            runItemControls.put("w:drawing", new drawingControl());
            runItemControls.put("w:fldChar", new fldCharControl());
            runItemControls.put("w:footnoteRef", new footnoteRefControl());
            runItemControls.put("w:footnoteReference", new footnoteReferenceControl());
            runItemControls.put("w:instrText", new instrTextControl());
            runItemControls.put("w:noBreakHyphen", new noBreakHyphenControl());
            runItemControls.put("w:object", new objectControl());
            // w:pict is handled inside a run here and also through pictControls.
            runItemControls.put("w:pict", new pictControl());
            runItemControls.put("w:ptab", new ptabControl());
            runItemControls.put("w:rPr", new rPrControl());
            runItemControls.put("w:separator", new separatorControl());
            runItemControls.put("w:softHyphen", new softHyphenControl());
            runItemControls.put("w:sym", new symControl());
            runItemControls.put("w:t", new tControl());
            runItemControls.put("w:tab", new r_tabControl());
            formDataControls = new HashMap();
            formDataControls.put("w:ffData", new ffDataControl());
            objectControls = new HashMap();
            objectControls.put("v:shape", new shapeControl());
            objectControls.put("o:OLEObject", new OLEObjectControl());
            // Both the inline and the anchored drawing forms are accepted under w:drawing.
            inlineDrawingControls = new HashMap();
            inlineDrawingControls.put("wp:inline", new inlineControl());
            inlineDrawingControls.put("wp:anchor", new anchorControl());
            inlineExtentControls = new HashMap();
            inlineExtentControls.put("wp:effectExtent", new effectExtentControl());
            inlineExtentControls.put("wp:extent", new extentControl());
            inlineExtentControls.put("wp:docPr", new bitmap_docPrControl());
            inlineExtentControls.put("a:graphic", new graphicControl());
            // Anchored drawings accept everything inline ones do, plus positioning and text-wrap
            // elements.
            anchorDrawingControls = new HashMap();
            anchorDrawingControls.put("wp:positionH", new positionHControl());
            anchorDrawingControls.put("wp:positionV", new positionVControl());
            anchorDrawingControls.put("wp:effectExtent", new effectExtentControl());
            anchorDrawingControls.put("wp:extent", new extentControl());
            anchorDrawingControls.put("wp:wrapNone", new wrapNoneControl());
            anchorDrawingControls.put("wp:wrapSquare", new wrapSquareControl());
            anchorDrawingControls.put("wp:wrapThrough", new wrapThroughControl());
            anchorDrawingControls.put("wp:wrapTight", new wrapTightControl());
            anchorDrawingControls.put("wp:wrapTopAndBottom", new wrapTopAndBottomControl());
            anchorDrawingControls.put("wp:docPr", new bitmap_docPrControl());
            anchorDrawingControls.put("a:graphic", new graphicControl());
            // Each axis accepts either an absolute offset or an alignment keyword, each with its
            // own handler.
            positionHControls = new HashMap();
            positionHControls.put("wp:posOffset", new positionH_posOffsetControl());
            positionHControls.put("wp:align", new positionH_alignControl());
            positionVControls = new HashMap();
            positionVControls.put("wp:posOffset", new positionV_posOffsetControl());
            positionVControls.put("wp:align", new positionV_alignControl());
            graphicDataControls = new HashMap();
            graphicDataControls.put("a:graphicData", new graphicDataControl());
            // Payloads accepted inside a:graphicData: a picture, a chart or diagram relationship
            // ids.
            graphicUriControls = new HashMap();
            graphicUriControls.put("pic:pic", new picControl());
            graphicUriControls.put("c:chart", new chartControl());
            graphicUriControls.put("dgm:relIds", new chartDgmRelIdsControl());
            picPartControls = new HashMap();
            picPartControls.put("pic:nvPicPr", new nvPicPrControl());
            picPartControls.put("pic:blipFill", new blipFillControl());
            picPartControls.put("pic:spPr", new spPrControl());
            picPropsControls = new HashMap();
            picPropsControls.put("pic:cNvPr", new cNvPrControl());
            blipControls = new HashMap();
            blipControls.put("a:blip", new blipControl());
            blipControls.put("a:srcRect", new srcRectControl());
            // w:binData is accepted both directly under an object and inside VML shapes.
            binaryObjectControls = new HashMap();
            binaryObjectControls.put("w:binData", new binDataControl());
            binaryObjectControls.put("v:shape", new shapeControl());
            vmlControls = new HashMap();
            vmlControls.put("w:binData", new binDataControl());
            vmlControls.put("v:imagedata", new imagedataControl());
            vmlControls.put("v:stroke", new strokeControl());
            vmlControls.put("v:textbox", new textboxControl());
            vmlControls.put("w10:wrap", new wrapControl());
            txbxControls = new HashMap();
            txbxControls.put("w:txbxContent", new txbxContentControl());
            tableControls = new HashMap();
            tableControls.put("w:tblPr", new tblPrControl());
            tableControls.put("w:tblGrid", new tblGridControl());
            tableControls.put("w:tr", new trControl());
            tableControls.put("w:bookmarkStart", new bookmarkStartControl());
            tableControls.put("w:bookmarkEnd", new bookmarkEndControl());
            tableControls.put("w:permStart", new tbl_permStartControl());
            tableControls.put("w:permEnd", new tbl_permEndControl());
            tablePropControls = new HashMap();
            tablePropControls.put("w:bidiVisual", new bidiVisualControl());
            tablePropControls.put("w:jc", new tbl_jcControl());
            tablePropControls.put("w:shd", new tbl_shdControl());
            tablePropControls.put("w:tblBorders", new tblBordersControl());
            tablePropControls.put("w:tblCellMar", new tblCellMarControl());
            tablePropControls.put("w:tblCellSpacing", new tblCellSpacingControl());
            tablePropControls.put("w:tblInd", new tblIndControl());
            tablePropControls.put("w:tblLayout", new tblLayoutControl());
            tablePropControls.put("w:tblLook", new tblLookControl());
            tablePropControls.put("w:tblOverlap", new tblOverlapControl());
            tablePropControls.put("w:tblpPr", new tblpPrControl());
            tablePropControls.put("w:tblStyle", new tblStyleControl());
            tablePropControls.put("w:tblStyleColBandSize", new tblStyleColBandSizeControl());
            tablePropControls.put("w:tblStyleRowBandSize", new tblStyleRowBandSizeControl());
            tablePropControls.put("w:tblW", new tblWControl());
            // Property tags accepted inside table-style parts.
            tableRowCellControls = new HashMap();
            tableRowCellControls.put("w:tblPr", new tblPrControl());
            tableRowCellControls.put("w:trPr", new trPrControl());
            tableRowCellControls.put("w:tcPr", new tblStyles_tcPrControl());
            tableRowCellControls.put("w:pPr", new pPrControl());
            tableRowCellControls.put("w:rPr", new rPrControl());
            // Unlike borderControls, table borders here accept only the four outer sides. Inside
            // lines are not in this table.
            tableBorderControls = new HashMap();
            tableBorderControls.put("w:top", new tbl_topControl());
            tableBorderControls.put("w:left", new tbl_leftControl());
            tableBorderControls.put("w:bottom", new tbl_bottomControl());
            tableBorderControls.put("w:right", new tbl_rightControl());
            tableGridControls = new HashMap();
            tableGridControls.put("w:gridCol", new gridColControl());
            // Children of w:tr, including content controls wrapping cells.
            tableRowControls = new HashMap();
            tableRowControls.put("w:tblPrEx", new tblPrExControl());
            tableRowControls.put("w:trPr", new trPrControl());
            tableRowControls.put("w:tc", new tcControl());
            tableRowControls.put("w:permStart", new tr_permStartControl());
            tableRowControls.put("w:permEnd", new tr_permEndControl());
            tableRowControls.put("w:sdt", new sdtControl());
            rowPropControls = new HashMap();
            rowPropControls.put("w:cantSplit", new cantSplitControl());
            rowPropControls.put("w:gridAfter", new gridAfterControl());
            rowPropControls.put("w:gridBefore", new gridBeforeControl());
            rowPropControls.put("w:jc", new row_jcControl());
            rowPropControls.put("w:tblCellSpacing", new row_tblCellSpacingControl());
            rowPropControls.put("w:tblHeader", new tblHeaderControl());
            rowPropControls.put("w:trHeight", new trHeightControl());
            rowPropControls.put("w:wAfter", new wAfterControl());
            rowPropControls.put("w:wBefore", new wBeforeControl());
            // Children of w:tc. A cell can hold a nested w:tbl.
            cellItemControls = new HashMap();
            cellItemControls.put("w:tcPr", new tcPrControl());
            cellItemControls.put("w:sdt", new sdtControl());
            cellItemControls.put("w:bookmarkStart", new bookmarkStartControl());
            cellItemControls.put("w:bookmarkEnd", new bookmarkEndControl());
            cellItemControls.put("w:p", new pControl());
            cellItemControls.put("w:permStart", new tc_permStartControl());
            cellItemControls.put("w:permEnd", new tc_permEndControl());
            cellItemControls.put("w:tbl", new tblControl());
            cellPropControls = new HashMap();
            cellPropControls.put("w:gridSpan", new gridSpanControl());
            cellPropControls.put("w:noWrap", new noWrapControl());
            cellPropControls.put("w:shd", new tc_shdControl());
            cellPropControls.put("w:tcBorders", new tcBordersControl());
            cellPropControls.put("w:tcFitText", new tcFitTextControl());
            cellPropControls.put("w:tcMar", new tcMarControl());
            cellPropControls.put("w:tcW", new tcWControl());
            cellPropControls.put("w:textFlow", new textFlow());
            cellPropControls.put("w:textDirection", new textDirectionControl());
            cellPropControls.put("w:vAlign", new vAlignControl());
            // Both letter cases of the vertical-merge tag are accepted.
            cellPropControls.put("w:vmerge", new vmergeControl());
            cellPropControls.put("w:vMerge", new vmergeControl());
            cellBorderControls = new HashMap();
            cellBorderControls.put("w:top", new tc_topControl());
            cellBorderControls.put("w:left", new tc_leftControl());
            cellBorderControls.put("w:bottom", new tc_bottomControl());
            cellBorderControls.put("w:right", new tc_rightControl());
            // Children of w:sectPr. Header and footer content can arrive either as
            // w:headerReference and w:footerReference or inline as w:hdr and w:ftr.
            sectionPropControls = new HashMap();
            sectionPropControls.put("w:bidi", new sect_bidiControl());
            sectionPropControls.put("w:cols", new colsControl());
            sectionPropControls.put("w:footnotePr", new footnotePrControl());
            sectionPropControls.put("w:footerReference", new footerReferenceControl());
            sectionPropControls.put("w:formProt", new formProtControl());
            sectionPropControls.put("w:headerReference", new headerReferenceControl());
            sectionPropControls.put("w:lnNumType", new lnNumTypeControl());
            sectionPropControls.put("w:paperSrc", new paperSrcControl());
            sectionPropControls.put("w:pgBorders", new pgBordersControl());
            sectionPropControls.put("w:pgMar", new pgMarControl());
            sectionPropControls.put("w:pgNumType", new pgNumTypeControl());
            sectionPropControls.put("w:pgSz", new pgSzControl());
            sectionPropControls.put("w:textDirection", new sect_textDirectionControl());
            sectionPropControls.put("w:titlePg", new titlePgControl());
            sectionPropControls.put("w:type", new typeControl());
            sectionPropControls.put("w:ftr", new ftrControl());
            sectionPropControls.put("w:hdr", new hdrControl());
            columnControls = new HashMap();
            columnControls.put("w:col", new colControl());
            // Block content accepted in contexts that allow only paragraphs, tables and content
            // controls, with no bookmarks or permission markers.
            bodyBlockControls = new HashMap();
            bodyBlockControls.put("w:p", new pControl());
            bodyBlockControls.put("w:tbl", new tblControl());
            bodyBlockControls.put("w:sdt", new sdtControl());
            runControls = new HashMap();
            runControls.put("w:r", new rControl());
            // Both branches of mc:AlternateContent have handlers.
            alternateContentControls = new HashMap();
            alternateContentControls.put("mc:Choice", new ChoiceControl());
            alternateContentControls.put("mc:Fallback", new FallbackControl());
            // Later putAll calls overwrite entries with the same key, so the order of these calls
            // matters. For example, w:permStart appears in sublist, paragraph and table-row tables
            // with three different controls. After these four calls, allControls holds the
            // table-row one, tr_permStartControl.
            allControls = new HashMap();
            allControls.putAll(sublistControls);
            allControls.putAll(paragraphItemControls);
            allControls.putAll(runItemControls);
            // w:pPr comes only from the paragraph table and w:rPr only from the run table.
            // Together these four tables give allControls about forty distinct tags.
            allControls.putAll(tableRowControls);
        }
    }
}
