/*
 * Maps qualified element names from WordprocessingML and related namespaces (w:, wp:, a:, pic:,
 * v:, o:, mc: and others) to control objects, with one lookup table for each part of a document,
 * such as run properties, table cells, sections or drawings. Each control is called with the
 * parser, the element name and the element's attributes, and the controls defined here write what
 * they read into the parser's current state, mostly the section being built. The tables are static
 * and are filled once, under a class lock, by initControlMaps, so every parser instance shares the
 * same control objects. The same element name can map to a different control class in each table,
 * so w:shd or w:permStart is handled according to where it appears. Some controls span an
 * element's start and end by pairing applyAttributes with handleEnd.
 */
package net.evsavo.format.wordml;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.OfficeMLParser;

/**
 * Parser for Word XML documents; everything shown here is either a control class for section
 * elements or the static name-to-control tables those controls are looked up in.
 */
public class WordMLParser extends OfficeMLParser {

    /**
     * Top-level entries: document properties, fonts, lists, styles, docPr and body. This map also
     * serves as the flag that all tables are built, because initControlMaps returns at once when
     * it is non-null.
     */
    private static Map rootControls;
    /**
     * Holds only w:body and w:background, unlike rootControls, which has no w:background entry but
     * adds fonts, lists, styles and docPr.
     */
    private static Map documentControls;

    /**
     * Single entry, prop:AppVersion.
     */
    private static Map appVersionControls;

    /**
     * Core property names (dc:creator, dc:description, dc:subject, dc:title, cp:keywords) mapped
     * to the same five kinds of control that extendedPropsControls uses for its o: names.
     */
    private static Map corePropsControls;
    /**
     * The o:-prefixed counterparts of corePropsControls; each name here maps to the same control
     * class as its core equivalent, e.g. o:Author and dc:creator both use AuthorControl.
     */
    private static Map extendedPropsControls;

    /**
     * Font table entries: the default fonts and each individual w:font.
     */
    private static Map fontsControls;
    /**
     * Per-font details; both spellings w:panose1 and w:panose-1 map to panoseControl.
     */
    private static Map fontInfoControls;
    /**
     * Numbering definitions split into abstract definitions (w:abstractNum) and concrete numbering
     * instances (w:num).
     */
    private static Map numberingControls;
    private static Map numIdControls;
    private static Map listDefinitionControls;
    private static Map listPictControls;
    private static Map listOverrideControls;
    private static Map startOverrideControls;
    private static Map lvlControls;
    private static Map lvlPropertyControls;
    /**
     * Entries directly under the styles element: each w:style and the document defaults.
     */
    private static Map stylesControls;
    private static Map docDefaultsControls;
    private static Map styleControls;
    /**
     * Paragraph property elements; several names here (w:rPr, w:sectPr, w:spacing, w:shd) also
     * occur in other tables but map to different classes in some of them.
     */
    private static Map paragraphControls;
    private static Map numPrControls;
    private static Map listPrControls;
    private static Map borderControls;
    private static Map tabControls;
    /**
     * Run (character) property elements, including several alternative spellings that share one
     * control class.
     */
    private static Map runControls;
    /**
     * Document-wide settings; whether w:footnotePr is present depends on compatLevel when the
     * tables are built.
     */
    private static Map settingsControls;
    private static Map footnoteControls;
    /**
     * Block-level content: paragraphs, structured document tags, annotations, bookmarks and
     * tables.
     */
    private static Map bodyControls;
    private static Map footnotePropControls;
    private static Map docVarControls;
    private static Map settingFlagControls;
    /**
     * Same entries as bodyControls plus permission start/end markers and w:sectPr.
     */
    private static Map bodyItemControls;
    private static Map sdtControls;
    private static Map tagControls;
    /**
     * Union of bodyItemControls, inlineControls, runContentControls and rowItemControls, built
     * last in initControlMaps.
     */
    private static Map allBodyControls;
    /**
     * Paragraph-level content: paragraph properties, runs, fields, hyperlinks, annotations,
     * bookmarks and permission markers.
     */
    private static Map inlineControls;
    /**
     * What may sit inside a run: text, tabs, breaks, fields, symbols, footnote marks, pictures,
     * drawings, objects and alternate content.
     */
    private static Map runContentControls;
    private static Map formFieldControls;
    private static Map sectionControls;
    private static Map colControls;
    private static Map cellBodyControls;
    private static Map runEndControls;
    /**
     * Entries for v:shape and o:OLEObject.
     */
    private static Map shapeProps;
    private static Map drawingWrapControls;
    private static Map drawingExtentControls;
    private static Map drawingControls;
    private static Map positionHControls;
    private static Map positionVControls;
    private static Map graphicDataControls;
    private static Map graphicDataChildControls;
    private static Map picChildControls;
    private static Map cNvControls;
    private static Map blipControls;
    private static Map binDataControls;
    private static Map binDataImageControls;
    private static Map textboxControls;
    /**
     * Children of a table: its properties, grid, rows, bookmarks and permission markers.
     */
    private static Map tableItemControls;
    private static Map tableControls;
    private static Map tableCellRefControls;
    private static Map tableBorderControls;
    private static Map tableGridControls;
    private static Map rowItemControls;
    private static Map tableRowControls;
    private static Map tableCellControls;
    /**
     * Cell property elements, from grid span and width to vertical merge.
     */
    private static Map tcControls;
    private static Map tcBorderControls;
    /**
     * The two branches of mc:AlternateContent, mc:Choice and mc:Fallback.
     */
    private static Map choiceControls;
    /**
     * Holds only w:shd, handled by tbstyle_shdControl.
     */
    private static Map shadingControls;

    // footnote properties in the settings are not handled when this is 7
    private int compatLevel;

    /**
     * Reads w:val through toBoolean and stores the result as the form-protection flag of the
     * section the parser is currently building, so tg.section must already refer to that section
     * when this element is met.
     */
    private static class formProtControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLParser tg, String name, OfficeMLAttributes atts) {
            // A missing w:val is passed to toBoolean unchanged; unlike titlePgControl, no default
            // of true is applied here.
            tg.section.getFormProt().setValue(toBoolean(atts.getValue("w:val")));
        }
    }

    /**
     * Copies the raw w:val string into the section's text direction via setFromString; no
     * conversion or checking happens in this class.
     */
    private static class sect_textDirectionControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLParser tg, String name, OfficeMLAttributes atts) {
            setFromString(tg.section.getTextDirection(), atts.getValue("w:val"));
        }
    }

    /**
     * Keeps the whole line-numbering element as raw XML instead of reading its attributes: capture
     * starts when the attributes are applied and ends in handleEnd, and the captured text becomes
     * the section's line-numbering value.
     */
    private static class lnNumTypeControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLParser tg, String name, OfficeMLAttributes atts) throws WordMLException {
            // The capture must start here, before any child content is read, so that endCapture in
            // handleEnd returns the complete element.
            try {
                tg.xmlCapture.startCapture();
            } catch (IOException e) {
                // An I/O failure is rethrown as a WordMLException with code 2, carrying the
                // parser's current path and location so the error can be placed in the source.
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.location);
            }
        }

        /**
         * Relies on the capture opened in applyAttributes for the same element; the string
         * returned by endCapture is stored as-is on the current section.
         */
        @Override
        void handleEnd(WordMLParser tg, String name) throws TinyException, WordMLException {
            try {
                String xml = tg.xmlCapture.endCapture();
                tg.section.getLnNumType().setValue(xml);
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getCurrentPath(), tg.location);
            }
        }
    }

    /**
     * Stores the w:val flag, converted by toBoolean, as the section's right-to-left setting; this
     * is a different class from bidiControl, which the paragraph table uses for its w:bidi.
     */
    private static class sect_bidiControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLParser tg, String name, OfficeMLAttributes atts) {
            tg.section.getBidi().setValue(toBoolean(atts.getValue("w:val")));
        }
    }

    /**
     * Both printer-bin attributes are optional and handled separately: with w:first="4" and no
     * w:other, only the first-page bin becomes 4 and the other-pages bin is left as it was.
     */
    private static class paperSrcControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLParser tg, String name, OfficeMLAttributes atts) {
            String value = atts.getValue("w:first");
            if (value != null)
                tg.section.getPrintBinFirstPage().setValue(Integer.parseInt(value));
            value = atts.getValue("w:other");
            if (value != null)
                tg.section.getPrintBinPages().setValue(Integer.parseInt(value));
        }
    }

    /**
     * Treats a bare title-page element as switched on: with no w:val the section's title-page flag
     * becomes true, otherwise the value goes through toBoolean.
     */
    private static class titlePgControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLParser tg, String name, OfficeMLAttributes atts) {
            String value = atts.getValue("w:val");
            if (value == null)
                tg.section.getTitlePage().setValue(true);
            else
                tg.section.getTitlePage().setValue(toBoolean(value));
        }
    }

    /**
     * Ignores the element's own attributes and hands the shared borderControls table (top, left,
     * bottom, right, between, insideH, insideV) to applyBorderControls, the same table the
     * paragraph border entries are registered against.
     */
    private static class pgBordersControl extends WordMLControl {
        @Override
        public void applyAttributes(WordMLParser tg, String name, OfficeMLAttributes atts) {
            tg.applyBorderControls(borderControls);
        }
    }

    /**
     * Registered in tcControls so that w:noWrap has a control; applying it records nothing.
     */
    private static class noWrapControl extends WordMLControl {
        @Override
        void applyAttributes(WordMLParser tg, String name, OfficeMLAttributes atts) {
        }
    }


    // Builds the shared element-name to control lookup tables once.
    private void initControlMaps() {
        // Locking on the class object covers every instance, which matters because the tables are
        // static and shared by all parsers.
        synchronized (WordMLParser.class) {
            // The null check sits inside the lock, so when two threads arrive together the second
            // waits and then returns here instead of filling the maps again.
            if (rootControls != null)
                return;

            // Both rootControls and documentControls register w:body, each with its own
            // bodyControl instance.
            rootControls = new HashMap();
            rootControls.put("o:DocumentProperties", new DocumentPropertiesControl());
            rootControls.put("w:fonts", new fontsControl());
            rootControls.put("w:lists", new listsControl());
            rootControls.put("w:styles", new stylesControl());
            rootControls.put("w:docPr", new docPrControl());
            rootControls.put("w:body", new bodyControl());

            documentControls = new HashMap();
            documentControls.put("w:body", new bodyControl());
            documentControls.put("w:background", new backgroundControl());

            // One control for prop:AppVersion.
            appVersionControls = new HashMap();
            appVersionControls.put("prop:AppVersion", new AppVersionControl());

            // Only these five core properties are recognised; other dc: or cp: names have no
            // entry.
            corePropsControls = new HashMap();
            corePropsControls.put("dc:creator", new AuthorControl());
            corePropsControls.put("dc:description", new DescriptionControl());
            corePropsControls.put("dc:subject", new SubjectControl());
            corePropsControls.put("dc:title", new TitleControl());
            corePropsControls.put("cp:keywords", new KeywordsControl());

            extendedPropsControls = new HashMap();
            extendedPropsControls.put("o:Author", new AuthorControl());
            extendedPropsControls.put("o:Description", new DescriptionControl());
            extendedPropsControls.put("o:Keywords", new KeywordsControl());
            extendedPropsControls.put("o:Subject", new SubjectControl());
            extendedPropsControls.put("o:Title", new TitleControl());

            // The w:font entry handles one font; the details inside it are found in
            // fontInfoControls.
            fontsControls = new HashMap();
            fontsControls.put("w:defaultFonts", new defaultFontsControl());
            fontsControls.put("w:font", new fontControl());

            fontInfoControls = new HashMap();
            fontInfoControls.put("w:panose1", new panoseControl());
            fontInfoControls.put("w:altName", new altNameControl());
            // Alternative spelling of w:panose1; both names get their own panoseControl instance.
            fontInfoControls.put("w:panose-1", new panoseControl());
            fontInfoControls.put("w:charset", new charsetControl());
            fontInfoControls.put("w:family", new familyControl());
            fontInfoControls.put("w:pitch", new pitchControl());

            // Numbering tables come in two shapes: this one and numIdControls use w:abstractNum
            // and w:num, while listDefinitionControls and listOverrideControls use w:listDef,
            // w:list and w:ilst.
            numberingControls = new HashMap();
            numberingControls.put("w:abstractNum", new abstractNumControl());
            numberingControls.put("w:num", new numControl());


            // Links a w:num to its abstract definition and holds level overrides.
            numIdControls = new HashMap();
            numIdControls.put("w:abstractNumId", new abstractNumIdControl());
            numIdControls.put("w:lvlOverride", new lvlOverrideControl());

            // Older list markup: picture bullets, list definitions and list instances.
            listDefinitionControls = new HashMap();
            listDefinitionControls.put("w:listPicBullet", new listPicBulletControl());
            listDefinitionControls.put("w:listDef", new listDefControl());
            listDefinitionControls.put("w:list", new listControl());

            listPictControls = new HashMap();
            listPictControls.put("w:pict", new pictControl());

            // w:lvlOverride is registered here and in numIdControls with separate
            // lvlOverrideControl instances.
            listOverrideControls = new HashMap();
            listOverrideControls.put("w:ilst", new ilstControl());
            listOverrideControls.put("w:lvlOverride", new lvlOverrideControl());

            // A level override can carry a full w:lvl definition as well as a new start value, so
            // lvlControl is reachable from here too.
            startOverrideControls = new HashMap();
            startOverrideControls.put("w:startOverride", new startOverrideControl());
            startOverrideControls.put("w:lvl", new lvlControl());

            lvlControls = new HashMap();
            lvlControls.put("w:lvl", new lvlControl());
            // w:multiLevelType and w:plt share pltControl.
            lvlControls.put("w:multiLevelType", new pltControl());
            lvlControls.put("w:name", new list_nameControl());
            // w:numStyleLink and w:listStyleLink share listStyleLinkControl, while w:styleLink has
            // its own styleLinkControl.
            lvlControls.put("w:numStyleLink", new listStyleLinkControl());
            lvlControls.put("w:styleLink", new styleLinkControl());
            lvlControls.put("w:tmpl", new tmplControl());
            lvlControls.put("w:listStyleLink", new listStyleLinkControl());
            lvlControls.put("w:plt", new pltControl());

            // Properties of a single list level; w:numFmt and w:nfc have separate control classes.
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

            // Top level of the styles part.
            stylesControls = new HashMap();
            stylesControls.put("w:style", new styleControl());
            stylesControls.put("w:docDefaults", new docDefaultsControl());

            docDefaultsControls = new HashMap();
            // Default run and paragraph properties for the whole document.
            docDefaultsControls.put("w:rPrDefault", new rPrDefaultControl());
            docDefaultsControls.put("w:pPrDefault", new pPrDefaultControl());

            // Inside one style, w:tcPr maps to tbstyle_tcprControl, whereas tableCellControls maps
            // w:tcPr to tcPrControl.
            styleControls = new HashMap();
            styleControls.put("w:basedOn", new basedOnControl());
            styleControls.put("w:link", new linkControl());
            styleControls.put("w:locked", new lockedControl());
            styleControls.put("w:name", new style_nameControl());
            styleControls.put("w:pPr", new pPrControl());
            styleControls.put("w:rPr", new rPrControl());
            styleControls.put("w:tblPr", new tblPrControl());
            styleControls.put("w:tblStylePr", new tblStylePrControl());
            styleControls.put("w:tcPr", new tbstyle_tcprControl());
            styleControls.put("w:trPr", new trPrControl());

            // w:shd gets a different class in each context: tbstyle_shdControl here,
            // para_shdControl for paragraphs, char_shdControl for runs, tbl_shdControl for tables
            // and tc_shdControl for cells.
            shadingControls = new HashMap();
            shadingControls.put("w:shd", new tbstyle_shdControl());

            paragraphControls = new HashMap();
            // Paragraph w:bidi uses bidiControl; the section table maps the same name to
            // sect_bidiControl.
            paragraphControls.put("w:bidi", new bidiControl());
            paragraphControls.put("w:contextualSpacing", new contextualSpacingControl());
            paragraphControls.put("w:ind", new indControl());
            paragraphControls.put("w:jc", new para_jcControl());
            paragraphControls.put("w:keepLines", new keepLinesControl());
            paragraphControls.put("w:keepNext", new keepNextControl());
            // Both list-membership forms are accepted here: w:listPr and w:numPr, each with its
            // own table of children below.
            paragraphControls.put("w:listPr", new listPrControl());
            paragraphControls.put("w:mirrorIndents", new mirrorIndentsControl());
            paragraphControls.put("w:numPr", new numPrControl());
            paragraphControls.put("w:outlineLvl", new outlineLvlControl());
            paragraphControls.put("w:pageBreakBefore", new pageBreakBeforeControl());
            paragraphControls.put("w:pBdr", new pBdrControl());
            paragraphControls.put("w:pStyle", new pStyleControl());
            paragraphControls.put("w:rPr", new rPrControl());
            paragraphControls.put("w:sectPr", new sectPrControl());
            paragraphControls.put("w:shd", new para_shdControl());
            paragraphControls.put("w:spacing", new spacingControl());
            paragraphControls.put("w:tabs", new tabsControl());
            paragraphControls.put("w:textAlignment", new textAlignmentControl());
            paragraphControls.put("w:textboxTightWrap", new textboxTightWrapControl());
            paragraphControls.put("w:widowControl", new widowControlControl());

            // Children of w:numPr; w:numId maps to ilfoControl, the same class listPrControls uses
            // for w:ilfo, so both forms of list reference go through one handler type.
            numPrControls = new HashMap();
            numPrControls.put("w:ilvl", new ilvlControl());
            numPrControls.put("w:numId", new ilfoControl());

            // Children of w:listPr, the older form of the list reference.
            listPrControls = new HashMap();
            listPrControls.put("w:ilvl", new ilvlControl());
            listPrControls.put("w:ilfo", new ilfoControl());

            // Seven border sides and inner lines; tableBorderControls and tcBorderControls hold
            // only four sides each, with their own classes.
            borderControls = new HashMap();
            borderControls.put("w:top", new bdr_topControl());
            borderControls.put("w:left", new bdr_leftControl());
            borderControls.put("w:bottom", new bdr_bottomControl());
            borderControls.put("w:right", new bdr_rightControl());
            borderControls.put("w:between", new bdr_betweenControl());
            borderControls.put("w:insideH", new insideHControl());
            borderControls.put("w:insideV", new insideVControl());

            // Tab stops inside paragraph properties use tabs_tabControl; a w:tab inside run
            // content maps to r_tabControl instead.
            tabControls = new HashMap();
            tabControls.put("w:tab", new tabs_tabControl());

            // Run properties accept several aliases: w:bCs and w:b-cs, w:iCs and w:i-cs, w:szCs
            // and w:sz-cs each share a class.
            runControls = new HashMap();
            runControls.put("w:b", new bControl());
            runControls.put("w:bCs", new bcsControl());
            runControls.put("w:b-cs", new bcsControl());
            runControls.put("w:bdr", new bdrControl());
            runControls.put("w:caps", new capsControl());
            runControls.put("w:color", new colorControl());
            runControls.put("w:cs", new csControl());
            runControls.put("w:dstrike", new dstrikeControl());
            runControls.put("w:emboss", new embossControl());
            runControls.put("w:fitText", new fitTextControl());
            runControls.put("wx:font", new wxfontControl());
            // Both w:hidden and w:vanish map to vanishControl.
            runControls.put("w:hidden", new vanishControl());
            runControls.put("w:highlight", new highlightControl());
            runControls.put("w:i", new iControl());
            runControls.put("w:iCs", new icsControl());
            runControls.put("w:i-cs", new icsControl());
            runControls.put("w:imprint", new imprintControl());
            runControls.put("w:kern", new kernControl());
            runControls.put("w:lang", new langControl());
            runControls.put("w:outline", new outlineControl());
            runControls.put("w:position", new positionControl());
            runControls.put("w:rFonts", new rFontsControl());
            runControls.put("w:rStyle", new rStyleControl());
            runControls.put("w:rtl", new rtlControl());
            runControls.put("w:shadow", new shadowControl());
            runControls.put("w:shd", new char_shdControl());
            runControls.put("w:smallCaps", new smallCapsControl());
            // Run-level w:spacing uses rPr_spacingControl, not the paragraph spacingControl.
            runControls.put("w:spacing", new rPr_spacingControl());
            runControls.put("w:strike", new strikeControl());
            runControls.put("w:sz", new szControl());
            runControls.put("w:sz-cs", new szcsControl());
            runControls.put("w:szCs", new szcsControl());
            runControls.put("w:u", new uControl());
            runControls.put("w:vanish", new vanishControl());
            runControls.put("w:vertAlign", new vertAlignControl());
            runControls.put("w:w", new wControl());

            // Document settings; the hyphenation controls are registered under the class names
            // they have, without a Control suffix.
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
            // compatLevel is read at the moment this runs, and because the maps are built only
            // once, the first instance to get here fixes whether settings carry w:footnotePr for
            // every later parser; sectionControls registers w:footnotePr regardless.
            if (compatLevel != 7)
                settingsControls.put("w:footnotePr", new footnotePrControl());

            // Footnote numbering options: format, restart, start value and position, plus
            // w:footnote.
            footnotePropControls = new HashMap();
            footnotePropControls.put("w:footnote", new footnote_footnoteControl());
            footnotePropControls.put("w:numFmt", new footnote_numFmtControl());
            footnotePropControls.put("w:numRestart", new footnote_numRestartControl());
            footnotePropControls.put("w:numStart", new footnote_numStartControl());
            footnotePropControls.put("w:pos", new footnote_posControl());

            docVarControls = new HashMap();
            docVarControls.put("w:docVar", new docVarControl());

            // Two flags with their own controls: w:doNotUseIndentAsNumberingTabStop and
            // w:noColumnBalance.
            settingFlagControls = new HashMap();
            settingFlagControls.put("w:doNotUseIndentAsNumberingTabStop", new doNotUseIndentAsNumberingTabStopControl());
            settingFlagControls.put("w:noColumnBalance", new noColumnBalanceControl());

            // Single entry for w:footnote, handled by footnoteControl, a different class from the
            // footnote_footnoteControl in footnotePropControls.
            footnoteControls = new HashMap();
            footnoteControls.put("w:footnote", new footnoteControl());

            // Block content without permission markers or w:sectPr; bodyItemControls is this set
            // plus those.
            bodyControls = new HashMap();
            bodyControls.put("w:p", new pControl());
            bodyControls.put("w:sdt", new sdtControl());
            bodyControls.put("aml:annotation", new annotationControl());
            bodyControls.put("w:bookmarkStart", new bookmarkStartControl());
            bodyControls.put("w:bookmarkEnd", new bookmarkEndControl());

            bodyControls.put("w:tbl", new tblControl());

            // Each map gets its own control instances, so no control object is shared between
            // tables here.
            bodyItemControls = new HashMap();
            bodyItemControls.put("w:p", new pControl());
            bodyItemControls.put("w:sdt", new sdtControl());
            bodyItemControls.put("aml:annotation", new annotationControl());
            bodyItemControls.put("w:bookmarkStart", new bookmarkStartControl());
            bodyItemControls.put("w:bookmarkEnd", new bookmarkEndControl());
            // Permission markers get a separate class in each context: body_ here, p_ in
            // inlineControls, tbl_ in tableItemControls, tr_ in rowItemControls and tc_ in
            // tableCellControls.
            bodyItemControls.put("w:permStart", new body_permStartControl());
            bodyItemControls.put("w:permEnd", new body_permEndControl());

            bodyItemControls.put("w:tbl", new tblControl());
            bodyItemControls.put("w:sectPr", new sectPrControl());

            // w:pPr appears here so paragraph properties can be found alongside the paragraph's
            // content.
            inlineControls = new HashMap();
            inlineControls.put("w:pPr", new pPrControl());
            inlineControls.put("w:r", new rControl());
            inlineControls.put("w:sdt", new sdtControl());
            inlineControls.put("w:fldSimple", new fldSimpleControl());
            inlineControls.put("w:hlink", new hlinkControl());
            // Both w:hlink and w:hyperlink are accepted, each with its own control class.
            inlineControls.put("w:hyperlink", new hyperlinkControl());
            inlineControls.put("aml:annotation", new annotationControl());
            inlineControls.put("w:bookmarkStart", new bookmarkStartControl());
            inlineControls.put("w:bookmarkEnd", new bookmarkEndControl());
            inlineControls.put("w:permStart", new p_permStartControl());
            inlineControls.put("w:permEnd", new p_permEndControl());

            // The three parts of a structured document tag: properties, end properties and
            // content.
            sdtControls = new HashMap();
            sdtControls.put("w:sdtPr", new sdtPrControl());
            sdtControls.put("w:sdtEndPr", new sdtEndPrControl());
            sdtControls.put("w:sdtContent", new sdtContentControl());

            tagControls = new HashMap();
            tagControls.put("w:tag", new tagControl());

            // w:pict is registered here as run content with its own pictControl instance, separate
            // from the one in listPictControls.
            runContentControls = new HashMap();
            runContentControls.put("mc:AlternateContent", new AlternateContentControl());
            runContentControls.put("w:br", new brControl());
            runContentControls.put("w:continuationSeparator", new continuationSeparatorControl());
            runContentControls.put("w:drawing", new drawingControl());
            runContentControls.put("w:fldChar", new fldCharControl());
            runContentControls.put("w:footnoteRef", new footnoteRefControl());
            runContentControls.put("w:footnoteReference", new footnoteReferenceControl());
            runContentControls.put("w:instrText", new instrTextControl());
            runContentControls.put("w:noBreakHyphen", new noBreakHyphenControl());
            runContentControls.put("w:object", new objectControl());
            runContentControls.put("w:pict", new pictControl());
            runContentControls.put("w:ptab", new ptabControl());
            runContentControls.put("w:rPr", new rPrControl());
            runContentControls.put("w:separator", new separatorControl());
            runContentControls.put("w:softHyphen", new softHyphenControl());
            runContentControls.put("w:sym", new symControl());
            runContentControls.put("w:t", new tControl());
            runContentControls.put("w:tab", new r_tabControl());

            // Single entry, w:ffData, handled by ffDataControl.
            formFieldControls = new HashMap();
            formFieldControls.put("w:ffData", new ffDataControl());

            shapeProps = new HashMap();
            shapeProps.put("v:shape", new shapeControl());
            shapeProps.put("o:OLEObject", new OLEObjectControl());

            // A drawing is wrapped either inline or anchored.
            drawingWrapControls = new HashMap();
            drawingWrapControls.put("wp:inline", new inlineControl());
            drawingWrapControls.put("wp:anchor", new anchorControl());

            // The subset of drawingControls without positioning and wrap modes: extents, docPr and
            // the graphic.
            drawingExtentControls = new HashMap();
            drawingExtentControls.put("wp:effectExtent", new effectExtentControl());
            drawingExtentControls.put("wp:extent", new extentControl());
            drawingExtentControls.put("wp:docPr", new bitmap_docPrControl());
            drawingExtentControls.put("a:graphic", new graphicControl());

            // Adds horizontal and vertical positioning and five wrap modes to the extent, docPr
            // and graphic entries.
            drawingControls = new HashMap();
            drawingControls.put("wp:positionH", new positionHControl());
            drawingControls.put("wp:positionV", new positionVControl());
            drawingControls.put("wp:effectExtent", new effectExtentControl());
            drawingControls.put("wp:extent", new extentControl());
            drawingControls.put("wp:wrapNone", new wrapNoneControl());
            drawingControls.put("wp:wrapSquare", new wrapSquareControl());
            drawingControls.put("wp:wrapThrough", new wrapThroughControl());
            drawingControls.put("wp:wrapTight", new wrapTightControl());
            drawingControls.put("wp:wrapTopAndBottom", new wrapTopAndBottomControl());
            drawingControls.put("wp:docPr", new bitmap_docPrControl());
            drawingControls.put("a:graphic", new graphicControl());

            // Horizontal and vertical positions use separate classes for the same two child names,
            // posOffset and align.
            positionHControls = new HashMap();
            positionHControls.put("wp:posOffset", new positionH_posOffsetControl());
            positionHControls.put("wp:align", new positionH_alignControl());

            positionVControls = new HashMap();
            positionVControls.put("wp:posOffset", new positionV_posOffsetControl());
            positionVControls.put("wp:align", new positionV_alignControl());

            // Single entry, a:graphicData, handled by graphicDataControl.
            graphicDataControls = new HashMap();
            graphicDataControls.put("a:graphicData", new graphicDataControl());

            // The graphic payload can be a picture, a chart or diagram relationship ids.
            graphicDataChildControls = new HashMap();
            graphicDataChildControls.put("pic:pic", new picControl());
            graphicDataChildControls.put("c:chart", new chartControl());
            graphicDataChildControls.put("dgm:relIds", new chartDgmRelIdsControl());

            // Parts of a picture: non-visual properties, fill (the image itself) and shape
            // properties.
            picChildControls = new HashMap();
            picChildControls.put("pic:nvPicPr", new nvPicPrControl());
            picChildControls.put("pic:blipFill", new blipFillControl());
            picChildControls.put("pic:spPr", new spPrControl());

            cNvControls = new HashMap();
            cNvControls.put("pic:cNvPr", new cNvPrControl());

            // Image reference and its source rectangle.
            blipControls = new HashMap();
            blipControls.put("a:blip", new blipControl());
            blipControls.put("a:srcRect", new srcRectControl());

            // w:binData paired with v:shape; binDataImageControls also has w:binData and adds
            // image data, stroke, textbox and wrap entries.
            binDataControls = new HashMap();
            binDataControls.put("w:binData", new binDataControl());
            binDataControls.put("v:shape", new shapeControl());

            binDataImageControls = new HashMap();
            binDataImageControls.put("w:binData", new binDataControl());
            binDataImageControls.put("v:imagedata", new imagedataControl());
            binDataImageControls.put("v:stroke", new strokeControl());
            binDataImageControls.put("v:textbox", new textboxControl());
            binDataImageControls.put("w10:wrap", new wrapControl());

            textboxControls = new HashMap();
            textboxControls.put("w:txbxContent", new txbxContentControl());

            // Table children; bookmarks and permission markers may sit between rows.
            tableItemControls = new HashMap();
            tableItemControls.put("w:tblPr", new tblPrControl());
            tableItemControls.put("w:tblGrid", new tblGridControl());
            tableItemControls.put("w:tr", new trControl());

            tableItemControls.put("w:bookmarkStart", new bookmarkStartControl());
            tableItemControls.put("w:bookmarkEnd", new bookmarkEndControl());
            tableItemControls.put("w:permStart", new tbl_permStartControl());
            tableItemControls.put("w:permEnd", new tbl_permEndControl());

            // Table-level properties such as borders, widths, indent, layout, style and banding.
            tableControls = new HashMap();
            tableControls.put("w:bidiVisual", new bidiVisualControl());
            tableControls.put("w:jc", new tbl_jcControl());
            tableControls.put("w:shd", new tbl_shdControl());
            tableControls.put("w:tblBorders", new tblBordersControl());
            tableControls.put("w:tblCellMar", new tblCellMarControl());
            tableControls.put("w:tblCellSpacing", new tblCellSpacingControl());
            tableControls.put("w:tblInd", new tblIndControl());
            tableControls.put("w:tblLayout", new tblLayoutControl());
            tableControls.put("w:tblLook", new tblLookControl());
            tableControls.put("w:tblOverlap", new tblOverlapControl());
            tableControls.put("w:tblpPr", new tblpPrControl());
            tableControls.put("w:tblStyle", new tblStyleControl());
            tableControls.put("w:tblStyleColBandSize", new tblStyleColBandSizeControl());
            tableControls.put("w:tblStyleRowBandSize", new tblStyleRowBandSizeControl());
            tableControls.put("w:tblW", new tblWControl());

            // w:tcPr here uses tblStyles_tcPrControl, and run properties may appear next to it.
            tableCellRefControls = new HashMap();
            tableCellRefControls.put("w:tcPr", new tblStyles_tcPrControl());
            tableCellRefControls.put("w:rPr", new rPrControl());

            tableBorderControls = new HashMap();
            tableBorderControls.put("w:top", new tbl_topControl());
            tableBorderControls.put("w:left", new tbl_leftControl());
            tableBorderControls.put("w:bottom", new tbl_bottomControl());
            tableBorderControls.put("w:right", new tbl_rightControl());

            // Single entry, w:gridCol, handled by gridColControl.
            tableGridControls = new HashMap();
            tableGridControls.put("w:gridCol", new gridColControl());

            // Row children; cells, row properties, permission markers and content controls.
            rowItemControls = new HashMap();
            rowItemControls.put("w:tblPrEx", new tblPrExControl());
            rowItemControls.put("w:trPr", new trPrControl());
            rowItemControls.put("w:tc", new tcControl());
            rowItemControls.put("w:permStart", new tr_permStartControl());
            rowItemControls.put("w:permEnd", new tr_permEndControl());
            rowItemControls.put("w:sdt", new sdtControl());

            // Row properties such as height, header repetition, split control and grid cells
            // before or after.
            tableRowControls = new HashMap();
            tableRowControls.put("w:cantSplit", new cantSplitControl());
            tableRowControls.put("w:gridAfter", new gridAfterControl());
            tableRowControls.put("w:gridBefore", new gridBeforeControl());
            tableRowControls.put("w:jc", new row_jcControl());
            tableRowControls.put("w:tblCellSpacing", new row_tblCellSpacingControl());
            tableRowControls.put("w:tblHeader", new tblHeaderControl());
            tableRowControls.put("w:trHeight", new trHeightControl());
            tableRowControls.put("w:wAfter", new wAfterControl());
            tableRowControls.put("w:wBefore", new wBeforeControl());

            // Cell content may include a nested w:tbl, so tables can nest inside cells.
            tableCellControls = new HashMap();
            tableCellControls.put("w:tcPr", new tcPrControl());
            tableCellControls.put("w:sdt", new sdtControl());
            tableCellControls.put("w:bookmarkStart", new bookmarkStartControl());
            tableCellControls.put("w:bookmarkEnd", new bookmarkEndControl());
            tableCellControls.put("w:p", new pControl());
            tableCellControls.put("w:permStart", new tc_permStartControl());
            tableCellControls.put("w:permEnd", new tc_permEndControl());

            tableCellControls.put("w:tbl", new tblControl());

            // w:vmerge and w:vMerge are registered as two keys with separate vmergeControl
            // instances.
            tcControls = new HashMap();
            tcControls.put("w:gridSpan", new gridSpanControl());
            tcControls.put("w:noWrap", new noWrapControl());
            tcControls.put("w:shd", new tc_shdControl());
            tcControls.put("w:tcBorders", new tcBordersControl());
            tcControls.put("w:tcFitText", new tcFitTextControl());
            tcControls.put("w:tcMar", new tcMarControl());
            tcControls.put("w:tcW", new tcWControl());
            // The textFlow class has no Control suffix but is registered the same way as the
            // others.
            tcControls.put("w:textFlow", new textFlow());
            tcControls.put("w:textDirection", new textDirectionControl());
            tcControls.put("w:vAlign", new vAlignControl());
            tcControls.put("w:vmerge", new vmergeControl());
            tcControls.put("w:vMerge", new vmergeControl());      // case difference

            tcBorderControls = new HashMap();
            tcBorderControls.put("w:top", new tc_topControl());
            tcBorderControls.put("w:left", new tc_leftControl());
            tcBorderControls.put("w:bottom", new tc_bottomControl());
            tcBorderControls.put("w:right", new tc_rightControl());

            // Section properties; header and footer references appear next to w:hdr and w:ftr.
            sectionControls = new HashMap();
            sectionControls.put("w:bidi", new sect_bidiControl());
            sectionControls.put("w:cols", new colsControl());
            sectionControls.put("w:footnotePr", new footnotePrControl());
            sectionControls.put("w:footerReference", new footerReferenceControl());
            sectionControls.put("w:formProt", new formProtControl());
            sectionControls.put("w:headerReference", new headerReferenceControl());

            // The only section entry here that reads its element as captured XML.
            sectionControls.put("w:lnNumType", new lnNumTypeControl());
            sectionControls.put("w:paperSrc", new paperSrcControl());
            sectionControls.put("w:pgBorders", new pgBordersControl());
            sectionControls.put("w:pgMar", new pgMarControl());

            sectionControls.put("w:pgNumType", new pgNumTypeControl());
            sectionControls.put("w:pgSz", new pgSzControl());
            sectionControls.put("w:textDirection", new sect_textDirectionControl());
            sectionControls.put("w:titlePg", new titlePgControl());
            sectionControls.put("w:type", new typeControl());
            sectionControls.put("w:ftr", new ftrControl());
            sectionControls.put("w:hdr", new hdrControl());

            // Single entry, w:col, handled by colControl.
            colControls = new HashMap();
            colControls.put("w:col", new colControl());

            // Only paragraphs, nested tables and content controls are listed.
            cellBodyControls = new HashMap();
            cellBodyControls.put("w:p", new pControl());
            cellBodyControls.put("w:tbl", new tblControl());
            cellBodyControls.put("w:sdt", new sdtControl());

            // Single entry, w:r, handled by rControl.
            runEndControls = new HashMap();
            runEndControls.put("w:r", new rControl());

            choiceControls = new HashMap();
            choiceControls.put("mc:Choice", new ChoiceControl());
            choiceControls.put("mc:Fallback", new FallbackControl());

            // Must come last because putAll copies only the entries present at that moment.
            // HashMap.putAll replaces existing keys, so later maps win: w:permStart starts as
            // body_permStartControl, is replaced by p_permStartControl from inlineControls, and
            // ends as tr_permStartControl from rowItemControls.
            allBodyControls = new HashMap();
            allBodyControls.putAll(bodyItemControls);
            allBodyControls.putAll(inlineControls);
            allBodyControls.putAll(runContentControls);
            // rowItemControls is merged last, so its entries for w:sdt, w:permStart and w:permEnd
            // are the ones kept in allBodyControls.
            allBodyControls.putAll(rowItemControls);
        }
    }
}
