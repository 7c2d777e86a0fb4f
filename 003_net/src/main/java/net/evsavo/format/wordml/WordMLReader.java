package net.evsavo.format.wordml;

import java.awt.Point;
import java.util.ListIterator;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.format.RelationshipsPart;
import net.evsavo.xmlreport.EvsavoReports;
import java.util.Collection;
import net.evsavo.document.BorderProvider;
import net.evsavo.document.DequeList;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import net.evsavo.env.xml.TinyException;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubCollection;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.document.element.word.ElementPerm;
import net.evsavo.document.element.word.FootnoteProperty;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.OfficeXmlUtil;
import net.evsavo.util.AssertException;
import net.evsavo.util.LocaleUtil;
import java.util.Arrays;
import java.util.List;
import java.util.StringTokenizer;
import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.ElementContainer;
import net.evsavo.document.DocumentElementIterator;
import net.evsavo.document.ElementList;
import net.evsavo.document.LangProperty;
import net.evsavo.document.RgbColor;
import net.evsavo.document.TextDirection;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.xml.NodeSet;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.document.PageHeader;
import net.evsavo.document.TableStyles;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.document.TableStyle;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.tags.BaseTag;
import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.tags.TagException;
import net.evsavo.util.ImageInfo;
import org.apache.log4j.Logger;
import app.diagram.DrawingImporter;
import java.io.File;
import java.io.InputStream;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.xlsx.XlsxReader;
import net.evsavo.util.FileUtil;
import net.evsavo.util.TextUtil;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.element.ElementBreak;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementSymbol;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.document.element.word.ElementChoice;
import net.evsavo.document.element.word.ElementFallback;
import net.evsavo.document.Property;

/**
 * Reads a WordprocessingML document, handing each element to the control registered for its tag name.
 */
@SuppressWarnings({"UseOfObsoleteCollectionType", "unchecked", "ThrowableInstanceNeverThrown"})
public class WordMLReader extends OfficeXmlUtil {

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


    // Handles w:formProt inside w:sectPr. It sets the section's form-protection flag from w:val
    // via isOn.
    private static class formProtControl extends WordMLControl {

        private formProtControl() {
        }

        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // A formProt tag without w:val turns form protection on.
            tg.currentSection.getFormProt().setValue(isOn(a.getAttribute("w:val")));
        }
    }

    // Handles w:textDirection inside w:sectPr. Cell text direction uses textDirectionControl
    // instead, so the same tag reaches a different handler depending on its parent.
    private static class sect_textDirectionControl extends WordMLControl {

        private sect_textDirectionControl() {
        }

        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The same direction parser is used for table cells, but here the target is the
            // section.
            setTextDirection(tg.currentSection.getTextDirection(), a.getAttribute("w:val"));
        }
    }

    // Handles w:lnNumType inside w:sectPr. It works in two steps: start advances the parser, and
    // end reads the text.
    private static class lnNumTypeControl extends WordMLControl {

        private lnNumTypeControl() {
        }

        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) throws WordMLException {
            try {
                // Everything between this start and the matching end2 is captured as raw XML, so
                // beginFragment and endFragment must stay paired. An IOException is wrapped with
                // code 2, the path and listIndex.
                tg.xmlHandler.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }
        @Override
        void end2(WordMLReader tg, String nodeName) throws TinyException, WordMLException {
            try {
                // The captured fragment is stored as the section's line-numbering value without
                // being parsed.
                String val = tg.xmlHandler.endFragment();
                tg.currentSection.getLnNumType().setValue(val);
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }
    }

    // Section-level w:bidi. Paragraph-level w:bidi is registered to bidiControl in
    // paragraphPropControls.
    private static class sect_bidiControl extends WordMLControl {

        private sect_bidiControl() {
        }

        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.currentSection.getBidi().setValue(isOn(a.getAttribute("w:val")));
        }
    }

    // Handles w:paperSrc inside w:sectPr, reading the w:first and w:other bin numbers.
    private static class paperSrcControl extends WordMLControl {

        private paperSrcControl() {
        }

        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String val = a.getAttribute("w:first");
            if (val != null)
                tg.currentSection.getPrintBinFirstPage().setValue(Integer.parseInt(val));
            val = a.getAttribute("w:other");
            if (val != null)
                tg.currentSection.getPrintBinPages().setValue(Integer.parseInt(val));
        }
    }

    // Handles w:titlePg inside w:sectPr.
    private static class titlePgControl extends WordMLControl {

        private titlePgControl() {
        }

        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String a2 = a.getAttribute("w:val");
            if (a2 == null)
                // w:val is optional; if it is missing, it is on
                tg.currentSection.getTitlePage().setValue(true);
            else
                tg.currentSection.getTitlePage().setValue(isOn(a2));
        }
    }

    // Handles w:pgBorders inside w:sectPr.
    private static class pgBordersControl extends WordMLControl {

        private pgBordersControl() {
        }

        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The child border tags write into the section's page border, pushed until end2.
            tg.setControls(borderControls);
            tg.currentParaStatus().deque.push(tg.currentSection);
        }

        @Override
        void end2(WordMLReader tg, String nodeName) {
            tg.currentParaStatus().deque.pop();
        }
    }

    // Handles w:noWrap inside w:tcPr.
    private static class noWrapControl extends WordMLControl {

        private noWrapControl() {
        }

        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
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
            // The tables are static and built only once. So the templateFormat of whichever reader
            // calls this first decides, for every later reader in the process, whether
            // w:footnotePr inside w:settings has a handler.
            if (templateFormat != ProcessReport.TEMPLATE_TYPE_WORD_11)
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

    // font size given to a newly created default Normal style
    private static Map justificationValues;
    private static Map underlineValues;
    private static Map borderValues;
    private static Map highlightValues;
    private static Map verticalAlignValues;
    private static Map textDirectionValues;
    private static Map shadingPatternValues;
    private static Map numberFormatValues;
    private static Map tabAlignValues;
    private static Map tabLeaderValues;
    private static Map breakTypeValues;
    private static Map sectionTypeValues;
    private static Map lineRuleValues;
    private static Map emphasisValues;
    private static Map heightRuleValues;
    private static Map wrapValues;
    private static Map anchorValues;
    private static Map positionValues;
    private static Map fieldTypeValues;
    private static Map styleTypeValues;
    private static Map fontFamilyValues;
    private static Map pitchValues;
    private static Map charsetValues;
    private static Map themeColorValues;
    /**
     * The document we are creating from the XML stream.
     */
    protected Document document;
    private ElementSection firstSection;                                // the first section of the document
    private boolean fontPending;                                        // if true, the first section has not been created yet.
    public ArrayList blockItems;
    private boolean leftFlag;
    private ParaListIndex listIndex;
    private ParaSubList listLevel;
    private String ltrStyleName;                         // style given to new paragraphs that have none
    protected int depth;
    /**
     * Pieces of the auto tag data, joined in flushBuffers().
     */
    protected ArrayList autoTagParts;
    /**
     * Pieces of the encoded Evsavo metadata, joined and decoded in flushBuffers().
     */
    protected ArrayList drawings;
    /**
     * The guid-to-content map of the tags read from the Evsavo metadata.
     */
    private Map tagMap;
    private LinkedList paraStatusStack;
    private boolean paraPending;
    /**
     * The package being read, so we can read the image parts from it.
     */
    private OoxmlPackage ooxmlPackage;
    private ElementAlternateContent alternateProps;
    private Map indentMap;
    /**
     * Adds the images referenced by the theme to the document header. Each part is stored only once.
     *
     * @param theme
     */
    public void loadThemeImages(Theme theme) {
        if (theme == null) {
            return;
        }

        if (theme.getRelsFile() == null)
            return;

        // Only image relationships are loaded. Every other relationship type is just traced.
        for (Relationship rel : (Iterable<Relationship>) theme.getRelsFile()) {
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image")) {
                loadThemeImage(rel.getTarget());
            } else {
                DebugTrace.trace();
            }
        }
    }
    /**
     * Reads an image part and adds it to the document header, unless it was added before.
     */
    private void loadThemeImage(String part) {
        // Everything up to the last "../" is dropped, and the part is taken as relative to
        // "word/". "../media/image1.png" becomes "word/media/image1.png".
        int tpos = part.lastIndexOf("../");
        if (tpos != -1)
            part = part.substring(tpos + 3);
        String fullPart = "word/" + part;

        // pictureIndexes keys on the full part name. Two relationships to one image add a single
        // picture to the header.
        if (pictureIndexes.containsKey(fullPart))
            // already loaded
            return;

        byte[] data = ooxmlPackage.readEntry(fullPart);

        int pictureRef = document.getHeader().addPicture(fullPart, getImageType(fullPart), data);
        pictureIndexes.put(fullPart, pictureRef);
    }
    /**
     * The picture type from the file extension: 2 jpeg, 1 png, 3 tiff, 5 gif, 4 bmp, else 0.
     */
    private int getImageType(String part) {
        // The comparison is case sensitive, so "JPG" gives 0. A name with no '.' is compared
        // whole.
        String ext = part.substring(part.lastIndexOf('.') + 1);
        return ext.equals("jpg") || ext.equals("jpeg") ? 2 : ext.equals("png") ? 1
                : ext.equals("tiff") || ext.equals("tif") ? 3
                : ext.equals("gif") ? 5
                : ext.equals("bmp") ? 4
                : 0;
    }
    /**
     * Makes the sublist of the given level the current one, creating it (and empty ones before it) if it does not exist.
     */
    private void selectSublist(int level) {
        // A listOverride of -1 selects list; any other value selects listIndex.
        ParaSubCollection collection = listOverride == -1 ? list : listIndex;
        // Empty (null) sublists pad the collection so the new sublist lands exactly at index
        // level. Level 3 in a collection of 1 adds nulls at 1 and 2, then the new sublist at 3.
        if (collection.getNumSublist() <= level) {
            while (collection.getNumSublist() < level) {
                collection.addSublist(null);
            }
            listLevel = new ParaSubList(document.getHeader(), level);
            collection.addSublist(listLevel);
        } else {
            // The level already exists, so the existing sublist is reused and nothing is added.
            DebugTrace.trace();
            listLevel = collection.getSublist(level);
        }
    }
    /**
     * Assigns the properties of the named style, after those of the styles it is based on, to the given style.
     */
    private void applyBasedOnStyles(ParaStyle style, String styleId) {
        if (styleId == null) {
            return;
        }
        ParaStyle baseStyle = document.getHeader().getStyle(styleId);
        if (baseStyle == null) {
            return;
        }
        // Ancestors are applied first, recursively, so each nearer style's properties are assigned
        // after its base's. The given style's own props are not reapplied here.
        applyBasedOnStyles(style, baseStyle.getBasedOn().getValue());
        style.getPara().assign(baseStyle.getPara(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
        style.getChar().assign(baseStyle.getChar(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
        // Table, row and cell props are copied only when both styles have them. Other style kinds
        // skip them.
        if (style.getTableProps() != null && baseStyle.getTableProps() != null) {
            style.getTableProps().assign(baseStyle.getTableProps(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
        }
        if (style.getRowProps() != null && baseStyle.getRowProps() != null) {
            style.getRowProps().assign(baseStyle.getRowProps(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
        }
        if (style.getCellProps() != null && baseStyle.getCellProps() != null) {
            style.getCellProps().assign(baseStyle.getCellProps(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
        }
    }
    /**
     * Make sure the current style has a font size for the given region, taking the document's one or else 20.
     *
     * @param region What kind of font we are looking for.
     */
    private void ensureFontSize(int region) {
        // Only a missing size is filled, from the document's char props for the region, else 20. A
        // size already set on the style is kept.
        if (!currentStyle.getChar().getFontSizeByRegion(region).isSet()) {
            if (document.getHeader().getCharProps().getFontSizeByRegion(region).isSet())
                currentStyle.getChar().getFontSizeByRegion(region).setValue(document.getHeader().getCharProps().getFontSizeByRegion(region).getValue());
            else
                currentStyle.getChar().getFontSizeByRegion(region).setValue(20);
        }
    }
    /**
     * Resolves the list settings. For a style, only a missing list level is set to 0. For a paragraph in a list, the
     * indents and the paragraph style come from the list level; for a paragraph without a list index the list is turned
     * off, and a missing list level comes from the style chain, else 0.
     */
    private static void resolveListLevel(WordMLReader reader) {
        // A style only gets a missing list level defaulted to 0. Indents and list styles apply to
        // paragraphs only.
        if (reader.currentStyle != null) {
            // the current block is a style. If it has a list index and no list level, set it to 0.
            ParaStyle s = reader.currentStyle;
            if (s.getPara().getListIndex().isSet() && !s.getPara().getListLevel().isSet())
                s.getPara().getListLevel().setValue(0);
            return;
        }

        // no list index turns the list off
        int listIndex = reader.currentParaStatus().para.getListIndex().getValue();
        int listLevel = reader.currentParaStatus().para.getListLevel().getValue();
        // A value of -1 means not set. Without a list index, the list is switched off and the
        // level is stored as -1 without marking it dirty.
        if (listIndex == -1) {
            reader.currentParaStatus().para.getListIndex().setOff(true);
            reader.currentParaStatus().para.getListLevel().setValueNoDirty(-1);
            return;
        }

        ParaStyle ps = reader.document.getHeader().getStyle(reader.currentParaStatus().para.getProps().getStyle().getValue());
        while ((ps != null) && ((listIndex == -1) || (listLevel == -1))) {
            if (listIndex == -1)
                listIndex = ps.getPara().getListIndex().getValue();
            if (listLevel == -1)
                listLevel = ps.getPara().getListLevel().getValue();
            ps = reader.document.getHeader().getStyle(ps.getBasedOn().getValue());
        }
        if (listLevel == -1) {
            listLevel = 0;
            reader.currentParaStatus().para.getListLevel().setValue(0);
        }

        // Indent and style come from the sublist for this index and level. The list's style is
        // passed as the style applied before the paragraph's own style.
        ParaSubList sub = reader.document.getHeader().getSubListByIndex(listIndex, listLevel);

        // assign indents from the list level
        reader.currentParaStatus().para.getProps().getIndent().getLeft().setValueNoDirty(sub.getIndent().getLeft().getValue());
        // Left and first-line indents are copied with setValueNoDirty, so they are not recorded as
        // explicit paragraph settings.
        reader.currentParaStatus().para.getProps().getIndent().getFirst().setValueNoDirty(sub.getIndent().getFirst().getValue());
        // assign style - this is based on the list level.
        if (sub.getStyle() != null)
            reader.computeParaStyle(sub.getStyle(), reader.currentParaStatus().para.getProps().getStyle().getValue(), reader.currentParaStatus().para);
        return;
    }
    private void switchCurrentChar(boolean force) {
        // If the current char is the same as the last char, there is nothing to switch.
        if (!force && currentParaStatus().startChar.equals(currentParaStatus().endChar)) {
            currentParaStatus().startChar = currentParaStatus().endChar;
            return;
        }

        // If the last element is a char, copy the attributes into it.
        Element e = peekParaElement();
        // When the body already ends with a type 3 element, the new attributes go into lastChar
        // instead of adding an element. Adjacent runs therefore share one char element.
        if ((e != null) && (e.getType() == Element.TYPE_CHAR)) {
            currentParaStatus().endChar.assign(currentParaStatus().startChar, Property.MODE_ASSIGN);
            currentParaStatus().startChar = currentParaStatus().endChar;
            return;
        }

        // else add the new char
        currentParaStatus().elements.add(currentParaStatus().startChar);

        currentParaStatus().endChar = currentParaStatus().startChar;
    }
    /**
     * Apply the font attributes from an element to the current char item.
     */
    private void applyFontAttributes(OfficeMLAttributes attrs) {
        // Theme fonts are read before explicit font names, so a w:ascii, w:hAnsi, w:eastAsia or
        // w:cs name wins over the theme font for the same index. Indices: 0 ascii, 1 hAnsi, 2 cs,
        // 3 eastAsia.
        applyThemeFont(attrs, "w:asciiTheme", 0, currentParaStatus().charProps);
        applyThemeFont(attrs, "w:hAnsiTheme", 1, currentParaStatus().charProps);
        applyThemeFont(attrs, "w:eastAsiaTheme", 3, currentParaStatus().charProps);
        applyThemeFont(attrs, "w:cstheme", 2, currentParaStatus().charProps);

        applyFontName(attrs, "w:ascii", 0);
        // Two attribute names map to each index. When both are present, the later call (w:latin,
        // w:h-ansi, w:fareast) wins.
        applyFontName(attrs, "w:latin", 0);
        applyFontName(attrs, "w:hAnsi", 1);
        applyFontName(attrs, "w:h-ansi", 1);
        applyFontName(attrs, "w:eastAsia", 3);
        applyFontName(attrs, "w:fareast", 3);
        applyFontName(attrs, "w:cs", 2);

        String val = attrs.getAttribute("w:hint");
        // Hint values other than default, eastAsia and cs leave the hint unchanged.
        if (val != null) {
            if (val.equals("default")) {
                currentParaStatus().charProps.getFont().getHint().setValue(0);
            } else if (val.equals("eastAsia")) {
                currentParaStatus().charProps.getFont().getHint().setValue(3);
            } else if (val.equals("cs")) {
                currentParaStatus().charProps.getFont().getHint().setValue(2);
            }

            // Else ignored
        }

        // Fix up the ascii and hAnsi fonts from each other.
        if (currentParaStatus().charProps.getFont().getAscii().isSet()) {
            if (!currentParaStatus().charProps.getFont().getAscii().isSet())
                currentParaStatus().charProps.getFont().getAscii().setValue(currentParaStatus().charProps.getFont().getAscii().getValue());
            if (!currentParaStatus().charProps.getFont().gethAnsi().isSet())
                currentParaStatus().charProps.getFont().gethAnsi().setValue(currentParaStatus().charProps.getFont().getAscii().getValue());
        } else if (!currentParaStatus().charProps.getFont().getAscii().isSet()) {
            // ascii not set
            if (currentParaStatus().charProps.getFont().getAscii().isSet())
                currentParaStatus().charProps.getFont().getAscii().setValue(currentParaStatus().charProps.getFont().getAscii().getValue());
            else if (currentParaStatus().charProps.getFont().gethAnsi().isSet())
                currentParaStatus().charProps.getFont().getAscii().setValue(currentParaStatus().charProps.getFont().gethAnsi().getValue());
        }

    }
    /**
     * Reads a theme font attribute, stores the theme on the char and sets the font of the given index to the theme's
     * major or minor font for the language.
     *
     * @param attrs   The attribute set to get the attribute from.
     * @param attr    The name of the attribute to read (naturally).
     * @param fontIdx The index of the font to set.
     * @param fa      the char to store the theme name on
     */
    private void applyThemeFont(OfficeMLAttributes attrs, String attr, int fontIdx, ElementChar fa) {
        String family = attrs.getAttribute(attr);
        if ((family == null) || (family.length() == 0))
            return;

        // the theme font index comes from the suffix
        int temp = 0;
        // The suffix decides which theme font slot is looked up. That slot can differ from
        // fontIdx, the slot written on the char. For example, "minorBidi" looks up slot 2.
        if (family.endsWith("Ascii"))
            temp += 0;
        else if (family.endsWith("HAnsi"))
            temp++;
        else if (family.endsWith("EastAsia"))
            temp += 3;
        else if (family.endsWith("Bidi"))
            temp += 2;
        else {
            AssertException._assert(false);
        }

        // The language used for the theme lookup comes from the current char: Latin for ascii and
        // hAnsi, East Asian for eastAsia, Bidi for cs.
        Locale loc = null;
        if (attr.equals("w:asciiTheme")) {
            fa.getFont().getAsciiTheme().setValue(family);
            loc = currentParaStatus().charProps.getLang().getLatin().getValue();
        } else if (attr.equals("w:hAnsiTheme")) {
            fa.getFont().gethAnsiTheme().setValue(family);
            loc = currentParaStatus().charProps.getLang().getLatin().getValue();
        } else if (attr.equals("w:eastAsiaTheme")) {
            fa.getFont().getEastAsiaTheme().setValue(family);
            loc = currentParaStatus().charProps.getLang().getEastAsia().getValue();
        } else if (attr.equals("w:cstheme")) {
            fa.getFont().getCsTheme().setValue(family);
            loc = currentParaStatus().charProps.getLang().getBidi().getValue();
        } else
            AssertException._assert(false);

        // Names beginning "major" use the theme's major fonts; all others use the minor fonts.
        // With no theme font for the slot and language, the char is left as is.
        String font = family.startsWith("major") ? getDocument().getHeader().getTheme().getFontMajor(temp, loc) : getDocument().getHeader().getTheme().getFontMinor(temp, loc);
        if (font == null)
            return;

        FontAttributes fa2 = document.getHeader().getFont(font);
        // A font not yet in the header is added, so every name stored on a char has a header font
        // entry.
        if (fa2 == null)
            fa2 = findFontAttributes(this, font);
        // The theme-derived name is stored without marking it dirty. An explicit name from
        // applyFontName is stored with setValue.
        currentParaStatus().charProps.getFont().getFont(fontIdx).setValueNoDirty(fa2.getName());
    }
    /**
     * Get the faceName actually requested and assign it to the current char.
     *
     * @param attrs   The attribute set to get the attribute from.
     * @param attr    The name of the attribute to read (naturally).
     * @param fontIdx The index of the font to set.
     */
    private void applyFontName(OfficeMLAttributes attrs, String attr, int fontIdx) {
        String family = attrs.getAttribute(attr);
        if ((family == null) || (family.length() == 0))
            return;

        FontAttributes fa2 = document.getHeader().getFont(family);
        // Unknown font names are added to the header before use, as for theme fonts.
        if (fa2 == null)
            fa2 = findFontAttributes(this, family);
        currentParaStatus().charProps.getFont().getFont(fontIdx).setValue(fa2.getName());
    }
    /**
     * Flush the buffers if any: the Evsavo metadata is decoded into the tag map and the auto tag data is set on the
     * document header.
     *
     * @throws TinyException
     */
    private void flushBuffers() throws TinyException, UnsupportedEncodingException {
        // The metadata pieces are joined in arrival order before decoding. A split piece only
        // decodes once the whole string is rebuilt.
        if (drawings != null && drawings.size() > 0) {
            StringBuffer buf = new StringBuffer();

            for (int i = 0; i < drawings.size(); i++) {
                buf.append(drawings.get(i));
            }

            drawings.clear();
            // Nulling the list (and autoTagParts below) makes a second call do nothing for that
            // data.
            drawings = null;                                                                        // free memory

            byte[] data = decodeMetadata(buf.toString());

            /*
            * now create tags from the data.
            */
            ByteArrayInputStream str = new ByteArrayInputStream(data);
            for (Iterator it = XmlDocument.parse(str).selectNodes("/tags/tag").iterator(); it.hasNext(); ) {
                XmlElement2 elm = (XmlElement2) it.next();
                // Each tag is keyed by its guid attribute. With a repeated guid, the later tag's
                // text replaces the earlier one.
                tagMap.put(elm.readAttribute("guid"), elm.getText());
            }
        }

        if (autoTagParts != null && autoTagParts.size() > 0) {
            StringBuilder buf = new StringBuilder();
            for (String part : (ArrayList<String>) autoTagParts)
                buf.append(part);
            autoTagParts.clear();
            autoTagParts = null;                                                                        // free memory
            document.getHeader().setAutoTagData(buf.toString());
        }
    }
    /**
     * Given a piece of data that holds Evsavo metadata of some kind, this decodes and decompresses it.
     *
     * @param metaStr The string of metadata. Includes the
     *                \<0:bbbbbb\> part.
     * @return The resulting decoded metadata. Throws a RuntimeException if the prefix is missing or the data cannot be
     *         decompressed.
     */
    public static byte[] decodeMetadata(String metaStr) {
        /*
        * parse the text starting with the prefix <#:bbbbbb> then the encoded data.
        */

        int end = metaStr.indexOf('>');
        int col = metaStr.indexOf(':');
        // The prefix must start the string, and its closing '>' must be at index 18 or less. The
        // length sits between the first ':' and that '>'. For "<0:1234>..." the decompressed
        // length is 1234 and the encoded data starts at index 8. A non-numeric length makes
        // parseInt throw NumberFormatException.
        if ((metaStr.charAt(0) != '<') || (end == -1) || (end > 18) || (col == -1) || (col > end)) {
            throw new RuntimeException("Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        }

        int bytesLen = Integer.parseInt(metaStr.substring(col + 1, end));
        if (bytesLen < 0) {
            throw new RuntimeException("Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        }
        // Only the text after the prefix is Base64 data. The prefix is never decoded.
        byte[] buf = Base64Encoder.decode(metaStr.substring(end + 1).getBytes());

        try {
            Inflater decompressor = new Inflater();
            decompressor.setInput(buf);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int total = 0;
            // Output is capped at the length stated in the prefix, even if more could be inflated.
            // A length of 0 returns an empty array without inflating. For bytesLen 20000 the reads
            // are 8192, 8192, then at most 3616.
            while (total < bytesLen && !decompressor.finished()) {
                int n = decompressor.inflate(chunk, 0, Math.min(chunk.length, bytesLen - total));
                // If no bytes come out and the inflater wants more input or a dictionary, the data
                // ended short. The bytes read so far are returned, not an error.
                if (n == 0 && (decompressor.needsInput() || decompressor.needsDictionary()))
                    break;
                out.write(chunk, 0, n);
                total += n;
            }
            // The inflater holds native memory and is ended here. A DataFormatException skips this
            // line.
            decompressor.end();
            return out.toByteArray();
        } catch (DataFormatException ex) {
            throw new RuntimeException("Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.", ex);
        }
    }
    /**
     * Add the standard Word styles the document does not have.
     */
    private void addDefaultStyles() {
        addDefaultStyle("Normal", 1);
        addDefaultStyle("DefaultParagraphFont", 2);
        addDefaultStyle("TableNormal", 3);
        addDefaultStyle("NoList", 4);
    }
    /**
     * If there is no default style of the given type, add one with the given name.
     */
    private void addDefaultStyle(String defName, int type) {
        // if one already exists, we do not add
        ParaStyle p = getDocument().getHeader().getDefStyle(type);
        // An existing default style of this type is never replaced.
        if (p != null)
            return;

        p = new ParaStyle(getDocument());
        DebugTrace.trace();
        p.setName(defName);
        p.setStyleType(type);
        p.setDefaultStyle(true);
        p.setLegit();

        // paragraph style: set the font sizes
        if (type == 1) {
            p.getChar().getFontSize().setValueNoDirty(normalFontSize);
            p.getChar().getFontSizeCs().setValueNoDirty(normalFontSize);
        }

        // make sure the document's default font is known
        String fontName = document.getHeader().getCharProps().getFont().getAscii().getValue();
        if (document.getHeader().getFont(fontName) == null)
            findFontAttributes(this, fontName);

        getDocument().getHeader().addStyle(p);
    }
    /**
     * Apply the style of the current paragraph to the paragraph and to its chars.
     */
    private void applyStyleColor() {
        // The paragraph is flagged as styled before its props are computed.
        currentParaStatus().para.setStyleApplied(true);

        // first apply the style for the paragraph
        String style = currentParaStatus().para.getProps().getStyle().getValue();
        computeParaStyle(null, style, currentParaStatus().para);

        // then the char properties of the style
        ElementChar chg = computeCharStyle(style);
        // The chars are assigned the computed props here and again inside computeCharStyle.
        // curChar may be null; paraChar and lastChar are assumed set.
        if (currentParaStatus().startChar != null)
            currentParaStatus().startChar.assign(chg, Property.MODE_INIT_DEST_UNSET_SRC_SET);
        currentParaStatus().chars.assign(chg, Property.MODE_INIT_DEST_UNSET_SRC_SET);
        currentParaStatus().endChar.assign(chg, Property.MODE_INIT_DEST_UNSET_SRC_SET);
    }
    /**
     * Compute the char props from the document defaults, the table style, the list level style and the given style,
     * and apply them to the current chars.
     *
     * @param style The style of the paragraph (already set up in the document header).
     */
    private ElementChar computeCharStyle(String style) {
        ElementChar cprops = new ElementChar(document.getHeader());
        // Layers are applied in this order: document defaults, the table style (only inside a
        // table, height > 0), the list level style, then the paragraph style or the default Normal
        // (type 1). The paragraph's own style is applied last.
        cprops.assign(document.getHeader().getCharProps(), Property.MODE_SET_SRC_SET);

        // get the level props
        if ((tableLevel > 0) && currentParaStatus().table.getProps().getStyle().isSet())
            applyCharStyle(cprops, document.getHeader().getStyle(currentParaStatus().table.getProps().getStyle().getValue()), 0);
        int listIndex = currentParaStatus().para.getListIndex().getValue();
        int listLevel = currentParaStatus().para.getListLevel().getValue();
        if ((listIndex != -1) && (listLevel != -1)) {
            ParaSubList sub = document.getHeader().getSubListByIndex(listIndex, listLevel);
            if ((sub != null) && (sub.getStyle() != null) && (sub.getStyle().length() > 0))
                applyCharStyle(cprops, document.getHeader().getStyle(sub.getStyle()), 0);
        }

        ParaStyle ps;
        // else apply the default style
        if ((style != null) && (style.length() > 0))
            ps = document.getHeader().getStyle(style);
        else
            ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            applyCharStyle(cprops, ps, 0);

        if (currentParaStatus().startChar != null)
            currentParaStatus().startChar.assign(cprops, Property.MODE_INIT_DEST_UNSET_SRC_SET);
        currentParaStatus().chars.assign(cprops, Property.MODE_INIT_DEST_UNSET_SRC_SET);
        currentParaStatus().endChar.assign(cprops, Property.MODE_INIT_DEST_UNSET_SRC_SET);
        return cprops;
    }
    /**
     * Apply the char props of this style, after those of the styles it is based on, to the given ElementChar.
     */
    private void applyCharStyle(ElementChar cs, ParaStyle ps, int level) {
        // Base style chains are followed at most 11 styles deep (levels 0 to 10). A style based on
        // itself is not followed.
        if (level > 10)
            // if style hiearchy longer than 10, probly infinite loop
            return;

        String bs = ps.getBasedOn().getValue();
        if ((bs != null) && (bs.length() > 0) && !bs.equals(ps.getId()) && document.getHeader().getStyle(bs) != null)
            applyCharStyle(cs, document.getHeader().getStyle(bs), level + 1);

        cs.assign(ps.getChar(), Property.MODE_SET_SRC_SET);
    }
    /**
     * Compute the paragraph props from the document defaults, the table style, the given style or else the list level
     * style, and the paragraph's style or else the default, and assign them to the paragraph.
     *
     * @param style     The style to apply before the paragraph's style.
     * @param stylename Our current style name (NOT the list).
     * @param para      The current para to assign it to
     */
    private void computeParaStyle(String style, String stylename, ElementPara para) {
        ElementPara props = new ElementPara(document.getHeader());
        props.assign(document.getHeader().getParaProps(), Property.MODE_ASSIGN_SRC_SET);

        // get the level props
        if ((tableLevel > 0) && currentParaStatus().table.getProps().getStyle().isSet())
            applyParaStyle(props, document.getHeader().getStyle(currentParaStatus().table.getProps().getStyle().getValue()), 0);

        ParaStyle ps = null;
        // An explicit style replaces the list level style; the list style is used only when none
        // is given. resolveListLevel passes the list's style here.
        if (style != null && style.length() > 0)
            ps = document.getHeader().getStyle(style);
        else if (currentParaStatus().para != null) {
            int listIndex = currentParaStatus().para.getListIndex().getValue();
            int listLevel = currentParaStatus().para.getListLevel().getValue();
            if ((listIndex != -1) && (listLevel != -1)) {
                ParaSubList sub = document.getHeader().getSubListByIndex(listIndex, listLevel);
                if ((sub.getStyle() != null) && (sub.getStyle().length() > 0))
                    ps = document.getHeader().getStyle(sub.getStyle());
            }
        }
        if (ps != null)
            applyParaStyle(props, ps, 0);

        // if there
        if ((stylename != null) && (stylename.length() > 0))
            ps = document.getHeader().getStyle(stylename);
            // else apply the default
        else
            ps = document.getHeader().getDefStyle(1);
        if (ps != null)
            applyParaStyle(props, ps, 0);

        // The paragraph receives the merged props only after every layer is applied.
        para.assign(props, Property.MODE_INIT_DEST_UNSET_SRC_SET);
    }
    /**
     * Apply the paragraph props of this style, after those of the styles it is based on, to the given ElementPara.
     */
    private void applyParaStyle(ElementPara ep, ParaStyle ps, int level) {
        // Base style chains are followed at most 11 styles deep (levels 0 to 10). A style based on
        // itself is not followed.
        if (level > 10)
            // if style hierarchy longer than 10, probably infinite loop
            return;

        String bs = ps.getBasedOn().getValue();
        if ((bs != null) && (bs.length() > 0) && !bs.equals(ps.getId()) && document.getHeader().getStyle(bs) != null)
            applyParaStyle(ep, document.getHeader().getStyle(bs), level + 1);

        ep.assign(ps.getPara(), Property.MODE_SET_SRC_SET);
    }
    private void resolveFont() {
        // The first section is created once, only at the top level. That means outside any table,
        // outside any block, and with every pushed paragraph and sdt status of kind 0. Until then
        // fontPending stays true, and each call checks again.
        if (fontPending) {
            // only at the top level: not in a table, a block or a nested status.
            boolean found = ((tableLevel == 0) && (currentBlockItem() == null));
            if (found) {
                ParaStatus cur = null;
                for (int j = 0; j < paraStatuses.size(); j++) {
                    cur = paraStatusFromTop(j);
                    if (cur.level != 0) {
                        DebugTrace.trace();
                        found = false;
                        break;
                    }
                }
            }
            if (found) {
                SdtStatus sdt = null;
                for (int j = 0; j < sdtStatuses.size(); j++) {
                    sdt = sdtStatusAt(j);
                    if (sdt.value != 0) {
                        DebugTrace.trace();
                        found = false;
                        break;
                    }
                }
            }
            if (found) {
                // create the first section.
                firstSection = new ElementSection(document.getHeader());
                currentParaStatus().elements.add(firstSection);
                // Footnote properties for the header come from the first section.
                footnoteProperty = firstSection.getFootnotes();
                fontPending = false;
            }
        }
    }
    /**
     * Starts a new ElementPara.
     */
    private void startPara() {
        ElementPara para = new ElementPara(document.getHeader());
        beginPara(para);
    }
    /**
     * Makes the given paragraph the current one and sets up its chars.
     */
    private void beginPara(ElementPara page) {
        currentParaStatus().para = page;
        // ltrStyleName applies only when the paragraph has no style of its own.
        if ((ltrStyleName != null) && !page.getProps().getStyle().isSet())
            currentParaStatus().para.getProps().getStyle().setValueNoDirty(ltrStyleName);

        // The paragraph must be added to the enclosing body before the status is pushed and the
        // body is switched to the paragraph's own body.
        currentParaStatus().elements.add(currentParaStatus().para);

        pushParaStatusCopy(currentParaStatus());
        currentParaStatus().elements = currentParaStatus().para.getElementBody();

        // use the paragraph's first char, else start new chars.
        if ((page.getElementBody().size() == 0) || !(page.getElementBody().getFirstElement() instanceof ElementChar)) {
            currentParaStatus().chars = new ElementChar(document.getHeader());
            currentParaStatus().startChar = new ElementChar(currentParaStatus().chars);
            currentParaStatus().elements.add(currentParaStatus().startChar);
        } else
            currentParaStatus().chars = currentParaStatus().startChar = (ElementChar) page.getElementBody().getFirstElement();
        currentParaStatus().endChar = currentParaStatus().startChar;
    }
    /**
     * If there are any perms in the pending perms list, flush them out to the current body.
     */
    private void flushPerms() {
        if (currentParaStatus().stack.size() > 0) {
            // Pending perms are added in list order. The list is then cleared so they are added
            // only once.
            for (Iterator it = currentParaStatus().stack.iterator(); it.hasNext(); ) {
                ElementPerm perm = (ElementPerm) it.next();
                currentParaStatus().elements.add(perm);
            }
            currentParaStatus().stack.clear();
        }
    }
    /**
     * This makes sure our current char is LTR,
     *
     * @param reader The data we are processing.
     */
    private static void ensureLtrChar(WordMLReader reader) {
        // Nothing changes after a w:sym in this run (symbolRun), in a run with its own rPr
        // (charPropsApplied) or when curChar already equals paraChar. Otherwise a fresh LTR char
        // is built from paraChar.
        if (!reader.currentParaStatus().symbolRun && !reader.currentParaStatus().charPropsApplied && !reader.currentParaStatus().startChar.equals(reader.currentParaStatus().chars)) {
            reader.currentParaStatus().startChar = new ElementChar(reader.currentParaStatus().chars);
            reader.currentParaStatus().startChar.getLtr().setValue(true);

            // if the last element is a char, copy the attributes into it, else add the new char
            Element e = reader.peekParaElement();
            // As in switchCurrentChar, a trailing type 3 element (cast to ElementChar) takes the
            // attributes instead of a new char being added.
            if ((e != null) && (e.getType() == Element.TYPE_CHAR)) {
                ((ElementChar) e).assign(reader.currentParaStatus().startChar, Property.MODE_ASSIGN);
                reader.currentParaStatus().startChar = reader.currentParaStatus().endChar = (ElementChar) e;
            } else {
                reader.currentParaStatus().elements.add(reader.currentParaStatus().startChar);
            }
            reader.currentParaStatus().endChar = reader.currentParaStatus().startChar;
        }

    }
    /**
     * Picks the font index for the text: the region of the text, or the ascii or hAnsi font when that region has no
     * font.
     */
    public static int findFontIndex(String s, ElementChar chg) {
        int i;
        // LTR with a Times New Roman East Asian font and the same ascii and hAnsi font uses the ascii font
        if (chg.getLtr().getValue() && chg.getFont().getEastAsia().getValue() != null
                && chg.getFont().getEastAsia().getValue().equals("Times New Roman")
                && chg.getFont().getAscii().getValue() != null && chg.getFont().gethAnsi().getValue() != null
                && chg.getFont().getAscii().getValue().equals(chg.getFont().gethAnsi().getValue())) {
            i = 0;
        } else {
            // The region counts as LTR only for non-complex-script text. "EN-US" and "CP1252" are
            // passed as the language and code page.
            i = LocaleUtil.getFontIndex(s, !chg.getCs().getValue() && chg.getLtr().getValue(),
                    chg.getFont().getHint().getValue(), "EN-US", "CP1252");
        }
        if (chg.getFont().getFont(i).getValue() != null && chg.getFont().getFont(i).getValue().length() > 0)
            return i;
        // If the region has no font name, the ascii font is used, then the hAnsi font. If none is
        // set, the region index is still returned.
        if (chg.getFont().getAscii().getValue() != null && chg.getFont().getAscii().getValue().length() > 0)
            return 0;
        if (chg.getFont().gethAnsi().getValue() != null && chg.getFont().gethAnsi().getValue().length() > 0)
            return 1;
        return i;
    }

	private static Map paraTags;
	private static Map runTags;
	private static Map styleAssignCache;
	private static Map tableTags;
	private static Map sectionTags;
	private static Map styleTags;
	private static Map fontTags;
	private static Map listTags;
	private static Map drawingTags;
	private static Map fieldTags;
	private static Map borderTags;
	private static Map shadingTags;
	private static Map settingsTags;
	private static Map headerTags;
	private static Map footnoteTags;
	private static Map commentTags;
	private static Map bookmarkTags;
	private static Map themeTags;
	private static Map numberingTags;
	private int heightValue = 0;
	private List heightPercentList;
	private Map heightRelativeMap;
	private boolean leftPercentFlag;
    private Map propertyMap = new HashMap<>();
	private XmlSaxHandler xmlHandler;
	private int dpi = 96;
	private Map idMap = new HashMap();
	private Map nameMap = new HashMap();
	private static class StackVars
	{
		public String name;
		public Map vars;

		public StackVars(String tagName)
		{
			name = tagName;
			vars = null;
		}
	}
	private List parseDrawingImages(String drawing) throws UnsupportedEncodingException, TinyException
	{
		// The drawing markup is parsed as its own UTF-8 document. VML imagedata ids are listed
		// before DrawingML blip ids, and empty ids are skipped.
		XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(drawing.getBytes("UTF8")));
		List images = new ArrayList();
		final XmlNodeList imagedata = doc
			.selectNodesWithNamespaces("v", "urn:schemas-microsoft-com:vml", "//v:imagedata");
		if (imagedata != null)
		{
			for (Iterator iter = imagedata.iterator(); iter.hasNext();)
			{
				final XmlElement2 element = (XmlElement2) iter.next();
				final String embedId = element
					.readAttributeNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				if (embedId == null || embedId.length() == 0)
					continue;
				int posEmbed = addImageRel(embedId);
				images.add(new ElementDrawing.DrawingImage(embedId, posEmbed));
			}
		}

		final XmlNodeList blip = doc
			.selectNodesWithNamespaces("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "//a:blip");
		if (blip != null)
		{
			for (Iterator b = blip.iterator(); b.hasNext();)
			{
				final XmlElement2 element = (XmlElement2) b.next();
				final String embedId = element.readAttributeNs("r:embed",
					"http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				if (embedId == null || embedId.length() == 0)
					continue;
				int posEmbed = addImageRel(embedId);
				images.add(new ElementDrawing.DrawingImage(embedId, posEmbed));
			}
		}
		return images;
	}
	/**
	 * parse the style for a style=
	 */
	private void applyShapeStyle(ElementBlock block, String style)
	{
		StringTokenizer st = new StringTokenizer(style);
		while (st.hasMoreTokens())
		{
			// Passing ";" switches the delimiter for every later call, so pairs split on ';' only.
			// Whitespace stays inside the names, and " top" will not match "top". A pair without
			// ':' makes substring throw.
			String nv = st.nextToken(";");
			int pos = nv.indexOf(':');
			String name = nv.substring(0, pos);
			String value = nv.substring(pos + 1);
			if (name.equals("left"))
				block.getLeft().setValue(parseLength(value));
			else if (name.equals("top"))
			{
				DebugTrace.trace();
				block.getTop().setValue(parseLength(value));
			}
			else if (name.equals("width"))
				block.getWidth().setValue(Math.max(parseLength(value), 1));
			else if (name.equals("height"))
				block.getHeight().setValue(Math.max(parseLength(value), 1));
			else if (name.equals("position"))
				block.getPosition().setDocxPosition(value);
			else if (name.equals("mso-position-horizontal-relative"))
				block.getPositionHorizontalRelative().setDocxPositionRelative(value);
			else if (name.equals("mso-position-vertical-relative"))
				block.getPositionVerticalRelative().setDocxPositionRelative(value);
			else if (name.equals("mso-position-horizontal"))
				block.getPositionHorizontal().setDocxJustify(value);
			else if (name.equals("mso-position-vertical"))
				block.getPositionVertical().setValue(VertAlignProperty.parseVertAlign(value));
			else if (name.equals("mso-wrap-distance-left"))
				block.setPadding(parseLength(value), null, null, null);
			else if (name.equals("mso-wrap-distance-top"))
				block.setPadding(null, parseLength(value), null, null);
			else if (name.equals("mso-wrap-distance-right"))
				block.setPadding(null, null, parseLength(value), null);
			else if (name.equals("mso-wrap-distance-bottom"))
				block.setPadding(null, null, null, parseLength(value));
			else if (name.equals("margin-left"))
				block.setMargin(parseLength(value), null, null, null);
			else if (name.equals("margin-top"))
				block.setMargin(null, parseLength(value), null, null);
			else if (name.equals("margin-right"))
			{
				DebugTrace.trace();
				block.setMargin(null, null, parseLength(value), null);
			}
			else if (name.equals("margin-bottom"))
			{
				DebugTrace.trace();
				block.setMargin(null, null, null, parseLength(value));
			}
			else if (name.equals("z-index"))
			{
				// The value must be an integer, or parseInt throws. A negative z-index on a
				// picture also places it behind the text.
				int z = Integer.parseInt(value);
				if (z < 0 && block instanceof ElementPict)
					((ElementPict) block).getBehindDoc().setValue(true);
				block.getzIndex().setValue(z);
			}
			else if (name.equals("v-text-anchor"))
			{
				if (block instanceof ElementTextbox)
					((ElementTextbox) block).getTextAnchor().setDocxAnchor(value);
			}
			else if (name.equals("visibility"))
				block.getVisible().setValue(!value.toLowerCase().equals("hidden"));
			else if (name.equals("mso-wrap-style"))
				block.getWrap().setDocxWrap(value);
			else if (name.equals("mso-width-percent"))
				block.getWidthPercent().setValue(Integer.parseInt(value));
			else if (name.equals("mso-height-percent"))
				block.getHeightPercent().setValue(Integer.parseInt(value));
			else if (name.equals("mso-width-relative"))
				block.getWidthRelative().setDocxWidthRelative(value);
			else if (name.equals("mso-height-relative"))
				block.getHeightRelative().setDocxHeightRelative(value);
			else if (name.equals("mso-left-percent"))
				block.getLeftPercent().setValue(Integer.parseInt(value));
			else if (name.equals("mso-top-percent"))
				block.getTopPercent().setValue(Integer.parseInt(value));
			else
			{
				// Unknown names are ignored. In debug mode, a trace fires only for names that are
				// not listed in rowPropKeys.
				if (DebugTrace.isDebugEnabled())
				{
					boolean bFound = false;
					for (int i = 0; !bFound && i < rowPropKeys.length; i++)
					{
						if (rowPropKeys[i].equals(name))
							bFound = true;
					}
					DebugTrace.traceIf(!bFound);
				}
			}
		}

		// In this theme mode, a block with position 0 has its wrap forced to 105 after all style
		// pairs are applied. This overrides any mso-wrap-style read above.
		if (templateFormat == ProcessReport.TEMPLATE_TYPE_WORD_11 && block.getPosition().getValue() == 0
			&& block.getWrap().getValue() != 105)
			block.getWrap().setValue((byte) 105);
	}
	private static ElementPermStart createPermStart(OfficeXmlUtil.OfficeMLAttributes a, int ch)
	{
		ElementPermStart perm = new ElementPermStart(ch);
		// Missing or empty attributes leave the property unset. colFirst and colLast must be
		// integers, or parseInt throws.
		String tempValue = a.getAttribute("w:colFirst");
		if (tempValue != null && tempValue.length() > 0)
			perm.getColFirst().setValue(Integer.parseInt(tempValue));
		tempValue = a.getAttribute("w:colLast");
		if (tempValue != null && tempValue.length() > 0)
			perm.getColLast().setValue(Integer.parseInt(tempValue));
		tempValue = a.getAttribute("w:ed");
		if (tempValue != null && tempValue.length() > 0)
			perm.getEd().setValue(tempValue);
		tempValue = a.getAttribute("w:edGrp");
		if (tempValue != null && tempValue.length() > 0)
			perm.getEdGrp().setValue(tempValue);
		tempValue = a.getAttribute("w:id");
		if (tempValue != null && tempValue.length() > 0)
			perm.getEditors().setValue(tempValue);

		return perm;
	}
	private static ElementPermEnd createPermEnd(OfficeXmlUtil.OfficeMLAttributes a, int ch)
	{
		ElementPermEnd perm = new ElementPermEnd(ch);
		String tempValue = a.getAttribute("w:id");
		if (tempValue != null && tempValue.length() > 0)
			perm.getEditors().setValue(tempValue);
		return perm;
	}
	private static void setTextDirection(TextDirection textDirection, String val)
	{
		if (val.equals("btLr"))
			textDirection.setDirection(1);
		else if (val.equals("lrTb"))
			textDirection.setDirection(0);
		else if (val.equals("lrTbV"))
			textDirection.setDirection(2);
		else if (val.equals("tbLrV"))
			textDirection.setDirection(3);
		else if (val.equals("tbRl"))
			textDirection.setDirection(4);
		else if (val.equals("tbRlV"))
			textDirection.setDirection(5);
		else
			AssertException._assert(false);
	}
	/**
	 * last element in list
	 */
	private Element peekParaElement()
	{
		// This returns null when the current paragraph has no elements yet.
		if (currentParaStatus().elements.size() == 0)
			return null;
		return currentParaStatus().elements.getLastElement();
	}
	private LinkedList statusStack;
	private WordMLControl currentControl;
	private static FontAttributes findFontAttributes(WordMLReader wordML, String fontName)
	{
		FontAttributes fontAttr = new FontAttributes();
		fontAttr.setName(fontName);
		// Charset 0 applies unless a font below overrides it. Unknown fonts get the same family
		// and pitch as Arial.
		fontAttr.setCharset(0);
		if (fontName.equals("Times New Roman"))
		{
			fontAttr.setFamily(6);
			fontAttr.setPitch(2);
		}
		else if (fontName.equals("Arial"))
		{
			fontAttr.setFamily(4);
			fontAttr.setPitch(2);
		}
		else if (fontName.equals("Courier New"))
		{
			fontAttr.setFamily(3);
			fontAttr.setPitch(1);
		}
		else if (fontName.equals("Symbol"))
		{
			fontAttr.setFamily(7);
			fontAttr.setPitch(2);
			fontAttr.setCharset(2);
		}
		else if (fontName.equals("MS Mincho"))
		{
			fontAttr.setFamily(3);
			fontAttr.setPitch(1);
			fontAttr.setCharset(128);
		}
		else
		{
			fontAttr.setFamily(4);
			fontAttr.setPitch(2);
		}

		return wordML.document.getHeader().addImportFont(fontAttr);
	}
	private void applyBackground(OfficeXmlUtil.OfficeMLAttributes a, Background background)
	{
		String tempValue = a.getAttribute("w:color");
		if (tempValue != null && tempValue.length() > 0)
			background.getColorPattern().setValue(tempValue);

		tempValue = a.getAttribute("w:themeColor");
		// Theme shade and tint are read only when a theme color is given.
		if (tempValue != null)
		{
			background.getColorPattern().getThemeColor().setValue(tempValue);

			tempValue = a.getAttribute("w:themeShade");
			if (tempValue != null)
			{
				DebugTrace.trace();
				background.getColorPattern().setDocxThemeShade(tempValue);
			}

			tempValue = a.getAttribute("w:themeTint");
			if (tempValue != null)
				background.getColorPattern().setDocxThemeTint(tempValue);
		}

		String fill = a.getAttribute("w:fill");
		if (fill != null)
		{
			// "auto" becomes an automatic color with a white fallback.
			if (fill.equals("auto"))
				background.getColorBackground().setAuto(RgbColor.WHITE);
			else
				background.getColorBackground().setValue(fill);
		}

		tempValue = a.getAttribute("w:themeFill");
		if (tempValue != null)
		{
			background.getColorBackground().getThemeColor().setValue(tempValue);

			tempValue = a.getAttribute("w:themeFillShade");
			if (tempValue != null)
				background.getColorBackground().setDocxThemeShade(tempValue);

			tempValue = a.getAttribute("w:themeFillTint");
			if (tempValue != null)
				background.getColorBackground().setDocxThemeTint(tempValue);
		}

		// The color is computed only after the explicit fill and the theme fill, shade and tint
		// have all been stored. Moving this call earlier would ignore them.
		background.calculateColor(document.getHeader().getTheme());

		tempValue = a.getAttribute("w:val");
		if (tempValue != null)
		{
			applyShadingPattern(background, tempValue);
			if (tempValue.equals("clear") && fill != null && fill.equals("auto"))
			{
				background.setShadingPercent(0);
				background.setBackPattern(-1);
			}
		}
	}
	private void applyShadingPattern(Background background, String val)
	{
		background.getVal().setValue(val);
		if (!val.equals("clear") && !val.equals("nil"))
		{
			if (val.equals("solid"))
				background.setShadingPercent(10000);
			else if (val.equals("horz-stripe") || val.equals("horzStripe"))
			{
				background.setBackPattern(7);
				val = "horzStripe";
			}
			else if (val.equals("vert-stripe") || val.equals("vertStripe"))
			{
				background.setBackPattern(8);
				val = "vertStripe";
			}
			else if (val.equals("reverse-diag-stripe") || val.equals("reverseDiagStripe"))
			{
				background.setBackPattern(9);
				val = "reverseDiagStripe";
			}
			else if (val.equals("diag-stripe") || val.equals("diagStripe"))
			{
				background.setBackPattern(10);
				val = "diagStripe";
			}
			else if (val.equals("horz-cross") || val.equals("horzCross"))
			{
				background.setBackPattern(11);
				val = "horzCross";
			}
			else if (val.equals("diag-cross") || val.equals("diagCross"))
			{
				background.setBackPattern(12);
				val = "diagCross";
			}
			else if (val.equals("thin-horz-stripe") || val.equals("thinHorzStripe"))
			{
				background.setBackPattern(1);
				val = "thinHorzStripe";
			}
			else if (val.equals("thin-vert-stripe") || val.equals("thinVertStripe"))
			{
				background.setBackPattern(2);
				val = "thinVertStripe";
			}
			else if (val.equals("thin-reverse-diag-stripe") || val.equals("thinReverseDiagStripe"))
			{
				background.setBackPattern(3);
				val = "thinReverseDiagStripe";
			}
			else if (val.equals("thin-diag-stripe") || val.equals("thinDiagStripe"))
			{
				background.setBackPattern(4);
				val = "thinDiagStripe";
			}
			else if (val.equals("thin-horz-cross") || val.equals("thinHorzCross"))
			{
				background.setBackPattern(5);
				val = "thinHorzCross";
			}
			else if (val.equals("thin-diag-cross") || val.equals("thinDiagCross"))
			{
				background.setBackPattern(6);
				val = "thinDiagCross";
			}
			else if (val.startsWith("pct-"))
				background.setShadingPercent(Integer.parseInt(val.substring("pct-".length())) * 100);
			else if (val.startsWith("pct"))
				background.setShadingPercent(Integer.parseInt(val.substring("pct".length())) * 100);
			else
				AssertException._assert(false);
		}
		else
			background.setShadingPercent(0);

		// Only in this theme mode is the stored value replaced by the normalised camelCase name.
		// Otherwise the spelling read from the file stays, hyphenated forms included.
		if (templateFormat == ProcessReport.TEMPLATE_TYPE_WORD_11)
			background.getVal().setValue(val);
	}
	public String edAt(int index)
	{
		return (String) elementNames.get(index);
	}
	private void applyBorder(OfficeXmlUtil.OfficeMLAttributes a, Border border)
	{
		String val = a.getAttribute("w:val");
		// w:val must be present, or this throws. "none" keeps its value with type 0 only when the
		// third-from-last elementNames entry is w:tcPr; anywhere else it becomes "nil" and type 12. The
		// assertions require that stackVars agrees with elementNames at the same depth.
		if (val.equals("none"))
		{
			String ed = edAt(elementNames.size() - 3);
			String stackName = ((StackVars) stackVars.get(stackVars.size() - 3)).name;
			if (ed.equals("w:tcPr"))
			{
				AssertException._assert(stackName.equals("w:tcPr"));
				border.setType(0);
				border.getVal().setValue(val);
				return;
			}
			AssertException._assert(!stackName.equals("w:tcPr"));
			val = "nil";
		}
		// The border is reset first, so attributes that this element omits do not carry over from
		// an earlier border.
		border.reset();
		border.getVal().setValue(val);
		String tempValue = a.getAttribute("w:color");
		if (tempValue != null)
		{
			if (tempValue.equals("auto"))
				border.getColor().setAuto(RgbColor.BLACK);
			else
				border.getColor().setValue(tempValue);
		}

		tempValue = a.getAttribute("w:themeColor");
		if (tempValue != null)
		{
			border.getColor().getThemeColor().setValue(tempValue);

			tempValue = a.getAttribute("w:themeShade");
			if (tempValue != null)
				border.getColor().setDocxThemeShade(tempValue);

			tempValue = a.getAttribute("w:themeTint");
			if (tempValue != null)
				border.getColor().setDocxThemeTint(tempValue);
		}

		border.calculateColor(document.getHeader().getTheme());

		tempValue = a.getAttribute("w:sz");
		if (tempValue != null)
			border.setWidth(Integer.parseInt(tempValue) * 20 / 8);
		else
			border.setWidth(0);
		tempValue = a.getAttribute("w:space");
		if (tempValue != null)
			border.setSpace(Integer.parseInt(tempValue) * 20);
		tempValue = a.getAttribute("w:frame");
		if (tempValue != null)
		{
			DebugTrace.trace();
			border.setFrame(parseBoolean(tempValue));
		}
		tempValue = a.getAttribute("w:shadow");
		if (tempValue != null)
			border.setShadow(parseBoolean(tempValue));

		if (val.equals("nil"))
			border.setType(12);
		else if (val.equals("thick"))
			border.setType(2);
		else if (val.equals("double"))
			border.setType(4);
		else if (val.equals("dotted"))
			border.setType(9);
		else if (val.equals("dashed"))
			border.setType(11);
		else if (val.equals("triple"))
			border.setType(8);
		else if (val.equals("outset"))
			border.setType(7);
		else if (val.equals("inset"))
			border.setType(6);
		else
			border.setType(1);
	}
	private static char alignmentChar(String vAlign)
	{
		if (vAlign.equals("center"))
			return 'c';
		if (vAlign.equals("bottom"))
			return 'b';
		if (vAlign.equals("both"))
			return 'j';
		// Every value other than center, bottom and both, including "top", maps to 't'.
		return 't';
	}
	private void applyFieldContent(boolean nestedFlag, ElementChar e, LangProperty p, String vAlign)
			throws WordMLException, TinyException
	{
		// Nothing is done unless some entry on the status stack is collecting a field.
		boolean capture = false;
		for (Iterator iter = paraStatuses.iterator(); !capture && iter.hasNext();)
		{
			capture = ((ParaStatus) iter.next()).field != null;
		}
		if (!capture)
			return;

		// Statuses are popped until the top one holds the field, but the bottom one is never
		// popped.
		while (paraStatuses.size() > 1 && currentParaStatus().field == null)
			popParaStatus();

		// The code, the collected elements and the start char must be read before the pop below
		// discards that status.
		String fieldCode = currentFieldStatus().text.toString();
		ElementList saveList = currentParaStatus().elements;

		ElementChar saveChar = currentParaStatus().startChar;
		popParaStatus();
		popFieldStatus();

		// A blank field code drops the collected elements with the popped status.
		if (fieldCode.trim().length() == 0)
			return;

		Element[] newEls = ElementField.factory(document.getHeader(), e, p, nestedFlag, vAlign, fieldCode, saveList);

		// A lone TOC or index field is hoisted out of its paragraph. Its trailing paragraph
		// becomes the paragraph that ends here (as the one before it, only when it holds no more
		// than its char: one holding the last entry stays in the field and a copy goes on), and
		// leading or trailing sections are moved outside the field.
		if (newEls.length == 1 && (newEls[0] instanceof ElementFieldTOC || newEls[0] instanceof ElementFieldIndex))
		{
			ElementField field = (ElementField) newEls[0];
			ElementPara para = null;
			if (field.getElementBody().size() > 0 && (field.getElementBody().getLastElement() instanceof ElementPara)
					&& ((ElementPara) field.getElementBody().getLastElement()).getElementBody().size() >= 2)
				para = ((ElementPara) field.getElementBody().getLastElement()).duplicate(3, 0);
			else if (field.getElementBody().size() > 0 && (field.getElementBody().getLastElement() instanceof ElementPara))
				para = (ElementPara) field.getElementBody().removeLastElement();
			else
			{
				DebugTrace.trace();
				para = currentParaStatus().para.duplicate(3, 0);
			}

			List sectionsBefore = new ArrayList();
			while (field.getElementBody().size() > 0 && (field.getElementBody().getFirstElement() instanceof ElementSection))
				sectionsBefore.add((ElementSection) field.getElementBody().removeFirstElement());
			List sectionsAfter = new ArrayList();
			// Sections are inserted at index 0, so the original order is kept.
			while ((field.getElementBody().getLastElement() instanceof ElementSection))
				sectionsAfter.add(0, (ElementSection) field.getElementBody().removeLastElement());

			//add needed Paragraphs into the TOC Field
			// see if we need a Paragraph above us
			if (field.getElementBody().size() > 0)
			{
				Element el = field.getElementBody().getFirstElement();
				if (!(el instanceof ElementPara))
				{
					ElementPara before = null;
					// Index 1 is the status below the top, which holds the paragraph before the
					// field.
					Element last = paraStatusFromTop(1).elements.size() == 0 ? null : paraStatusFromTop(1).elements.getLastElement();
					if (last instanceof ElementPara)
						before = (ElementPara) last;
					// A preceding paragraph with fewer than two elements is moved into the field
					// itself to hold the leading non-paragraph content. Otherwise a copy of it is
					// used.
					if (before != null && before.getElementBody().size() < 2)
						paraStatusFromTop(1).elements.removeLastElement();
					else
					{
						DebugTrace.trace();
						if (before != null)
						{
							DebugTrace.trace();
							before = before.duplicate(3, 0);
						}
						else
						{
							DebugTrace.trace();
							if (el instanceof ElementPara)
							{
								DebugTrace.trace();
								before = (ElementPara) el.duplicate(3, 0);
							}
							else
								DebugTrace.trace();
						}
					}
					if (before != null)
					{
						while (field.getElementBody().size() > 0
								&& !(field.getElementBody().getFirstElement() instanceof ElementPara))
						{
							el = field.getElementBody().removeFirstElement();
							before.getElementBody().addLinked(el);
						}
						field.getElementBody().insertElement(0, before);
					}
					else
						DebugTrace.trace();
				}
			}

			//we'll cheat and get rid of any paragraphs (we're putting things into the TOC field)
			popParaStatus();

			currentParaStatus().elements.addAll(sectionsBefore); // sections before the TOC
			currentParaStatus().elements.addLinked(field);
			currentParaStatus().elements.addAll(sectionsAfter);

			//actually add a paragraph (the paragraph that was inside the field).
			beginPara(para);
			// After closing with the field's paragraph, the current paragraph starts from its
			// properties and styles are reapplied.
			currentParaStatus().para.assign(para);
			currentParaStatus().inPara = false;
			applyStyleColor();
			currentParaStatus().deque.push(currentParaStatus().para.getProps());
		}
		else
		{
			for (Iterator itnt = Arrays.asList(newEls).iterator(); itnt.hasNext();)
			{
				Element el = (Element) itnt.next();

				// currentChar ends up as the last char element in the result, including chars
				// nested in containers.
				if (el instanceof ElementChar)
					currentParaStatus().startChar = (ElementChar) el;
				else if (el instanceof ElementContainer)
				{
					DocumentElementIterator cIter = new DocumentElementIterator(((ElementContainer) el).getElementBody());
					while (cIter.hasNext())
					{
						Element element = cIter.next();
						if (element instanceof ElementChar)
							currentParaStatus().startChar = (ElementChar) element;
					}
				}

				if ((el instanceof ElementPara) || (el instanceof ElementTable))
				{
					DebugTrace.traceIf(el instanceof ElementTable);
					//we'll cheat and get rid of the current paragraph
					popParaStatus();
					beginPara((ElementPara) el);
					currentParaStatus().inPara = false;
					currentParaStatus().deque.push(currentParaStatus().para.getProps());
				}
				else
					currentParaStatus().elements.addLinked(el);
			}
		}

		// if the character properties changed
		if (saveChar != null && !saveChar.equals(currentParaStatus().startChar))
		{
			currentParaStatus().startChar = new ElementChar(currentParaStatus().startChar);

			switchCurrentChar(true);
		}
	}

    private static Map whiteMap;
    private static Map assertMap;
    private static Map equalsMap;
    private static Map textDirectionMap;
    private static Map shadingMap;
    private static Map bodyMap;
    private static Map bottomMap;
    private static Map alignMap;
    private static Map cellPropsMap;
    private static Map charMap;
    private static Map charPropsMap;
    private static Map colFirstMap;
    private static Map colLastMap;
    private TableStyles tableStyles;
    private ElementSection currentSection;
    private FootnoteProperty footnoteProperty;
    private Map imageIndices;
    private Map embedIndices;
    private LinkedList paddingStack;
    private static String[] nameTable;
    /**
     * Base for the handlers of the individual tags.
     */
    private abstract static class WordMLControl {
        /**
         * All three callbacks do nothing by default, so a handler overrides only the events its
         * tag needs. end2 runs when the tag closes, after its children.
         */
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) throws TinyException, WordMLException {}

        void characters(WordMLReader tg, String nodeName, String value) throws WordMLException {}

        void end2(WordMLReader tg, String nodeName) throws TinyException, WordMLException {}

        void applyValue(WordMLReader reader, String tag, String value) throws WordMLException {
        }
    }
    /**
     * Converts a measurement with a unit suffix to twips, truncating toward zero: "12pt" gives
     * 240, "1in" gives 1440, "10mm" gives 566 (566.93 truncated), and "667.5f" gives 20. A bare
     * "0" is handled first because it has no suffix and would otherwise reach the assertion. Any
     * other unsuffixed or unknown value goes to the assertion, and a bad number throws
     * NumberFormatException.
     */
    private static int parseLength(String s) {
        int result = 0;
        // Word expects to see measurements in twips (1/20 of a point), so that is what we are converting to
        if (s.equals("0")) // I see this unmarked
            result = 0;
        else if (s.endsWith("pt"))
            result = (int) (Float.parseFloat(s.substring(0, s.length() - 2)) * 20.0f);
        else if (s.endsWith("f"))
            result = (int) (Float.parseFloat(s.substring(0, s.length() - 1)) / 33.375f);
        else if (s.endsWith("in"))
            result = (int) (Float.parseFloat(s.substring(0, s.length() - 2)) * 1440.0f);
        else if (s.endsWith("mm"))
            result = (int) (Float.parseFloat(s.substring(0, s.length() - 2)) * 56.692917f);
        else
            AssertException._assert(false);
        return result;
    }
    /**
     * A null or empty value counts as on, so a flag tag with no w:val switches the property on.
     * Matching ignores case; every other value, including "off", "0" and "false", gives false.
     */
    private static boolean isOn(String s) {
        if ((s == null) || (s.length() == 0))
            return true;
        s = s.toLowerCase();
        return s.equals("on") || s.equals("1") || s.equals("true");
    }
    /**
     * Relationship targets are relative to "word/". Each image path is added to the document
     * header only once, and later references reuse the stored index. The current block's picture,
     * if there is one, is pointed at the index and rId in both cases.
     */
    private int addImageRel(String id) {
        Relationship rel = ooxmlPackage.findRelationship(id);
        String fn = "word/" + rel.getTarget();
        if (pictureIndexes.containsKey(fn)) {
            int index = (Integer) pictureIndexes.get(fn);
            if ((currentBlockItem() != null) && (currentBlockItem().pict != null)) {
                currentBlockItem().pict.setImageIndex(index);
                currentBlockItem().pict.set_rId(id);
                currentBlockItem().pict.setLegit(true);
            }
            return index;
        }
        byte[] file = ooxmlPackage.readEntry(fn);
        fn = ImageHandler.ensureCorrectExtension(fn, file);
        int index = document.getHeader().addPicture(fn, HtmlImage.stringToTypeNoError(fn), file);
        pictureIndexes.put(fn, index);
        if ((currentBlockItem() != null) && (currentBlockItem().pict != null)) {
            currentBlockItem().pict.setImageIndex(index);
            currentBlockItem().pict.set_rId(id);
            currentBlockItem().pict.setLegit(true);
        }
        return index;
    }
    /**
     * Targets containing ':' are used as they are; all others are resolved under "word/". The
     * caller must have a current block with an embedded object, because it is updated without a
     * null check.
     */
    private void addEmbedRel(String id) {
        Relationship rel = ooxmlPackage.findRelationship(id);
        String fn = rel.getTarget();
        if (fn.indexOf(':') == -1)
            fn = "word/" + fn;
        // An embed already read reuses its index, so the part is neither read nor added to the
        // header a second time.
        if (embedIndexes.containsKey(fn)) {
            int index = (Integer) embedIndexes.get(fn);
            currentBlockItem().object.setEmbedIndex(index);
            currentBlockItem().object.set_rIdObject(id);
            return;
        }
        byte[] file = ooxmlPackage.readEntry(fn);
        int index = document.getHeader().addEmbed(fn, file, rel);
        embedIndexes.put(fn, index);
        currentBlockItem().object.setEmbedIndex(index);
        currentBlockItem().object.set_rIdObject(id);
    }
    private static class pgMarControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // All seven margin attributes are required; a missing one makes Integer.parseInt throw
            // NumberFormatException. Values are stored without unit conversion.
            int n = Integer.parseInt(a.getAttribute("w:top"));
            tg.currentSection.getMarginTop().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:right"));
            tg.currentSection.getMarginRight().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:bottom"));
            tg.currentSection.getMarginBottom().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:left"));
            tg.currentSection.getMarginLeft().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:header"));
            tg.currentSection.getMarginHeader().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:footer"));
            tg.currentSection.getMarginFooter().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:gutter"));
            tg.currentSection.getGutterWidth().setValue(n);
        }
    }
    private static class pgNumTypeControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Restart is set explicitly in both cases, so a pgNumType without w:start turns off
            // page restarting for the section.
            String val = a.getAttribute("w:start");
            if (val != null) {
                tg.currentSection.getPageRestart().setValue(true);
                tg.currentSection.getPageStartNum().setValue(Integer.parseInt(val));
            } else
                tg.currentSection.getPageRestart().setValue(false);
        }
    }
    private static class pgSzControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // w:w and w:h are required. w:orient only changes landscape when it is present and
            // non-empty, and any value other than "landscape" clears it.
            int n = Integer.parseInt(a.getAttribute("w:w"));
            tg.currentSection.getPaperWidth().setValue(n);
            n = Integer.parseInt(a.getAttribute("w:h"));
            tg.currentSection.getPaperHeight().setValue(n);
            String val = a.getAttribute("w:orient");
            if ((val != null) && (val.length() > 0))
                tg.currentSection.getLandscape().setValue(val.equals("landscape"));
        }
    }
    private static class typeControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Both the hyphenated and camel-case spellings are accepted. Break codes: continuous
            // 0, next page 1, even page 2, odd page 3, next column 4. w:val is required.
            String a2 = a.getAttribute("w:val");
            if (a2.equals("next-page") || a2.equals("nextPage"))
                tg.currentSection.setPageBreak(1);
            else if (a2.equals("next-column") || a2.equals("nextColumn"))
                tg.currentSection.setPageBreak(4);
            else if (a2.equals("continuous"))
                tg.currentSection.setPageBreak(0);
            else if (a2.equals("evenPage") || a2.equals("even-page"))
                tg.currentSection.setPageBreak(2);
            else if (a2.equals("oddPage") || a2.equals("odd-page"))
                tg.currentSection.setPageBreak(3);
            else
                AssertException._assert(false);
        }
    }
    private static class ftrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The body's pending perms are flushed and its block items saved, and blockItems is
            // cleared, before header state is set up. Otherwise body content would be collected
            // into the footer.
            tg.resetHeaderState();
            tg.flushPerms();
            tg.saveBlockItems();
            tg.blockItems.clear();
            String a2 = a.getAttribute("w:type");
            // Footer types: "first" is always 5. Without facing pages every other type collapses
            // to 4. With facing pages, "even" is 7, "odd" is 6, and anything else is 4.
            if (a2.equals("first"))
                tg.currentParaStatus().index = 5;
            else if (!tg.getDocument().getHeader().isFacingPages())
                tg.currentParaStatus().index = 4;
            else if (a2.equals("even"))
                tg.currentParaStatus().index = 7;
            else if (a2.equals("odd"))
                tg.currentParaStatus().index = 6;
            else
                tg.currentParaStatus().index = 4;
            tg.currentParaStatus().header = new PageHeader();
            tg.currentParaStatus().elements = tg.currentParaStatus().header.getBody();
            tg.currentParaStatus().level = 1;
            tg.setControls(sublistControls);
        }

        @Override
        void end2(WordMLReader tg, String nodeName) {
            // The collected footer is stored on the section before the header body is closed and
            // the saved block is restored.
            tg.currentSection.setHeader(tg.currentParaStatus().index, tg.currentParaStatus().header);
            tg.endHeaderBody();
            tg.restoreBlockItems();
            tg.finishHeader();
        }
    }
    private static class hdrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Same order as the footer handler: the body's pending perms are flushed and its block
            // items saved before header collection starts.
            tg.resetHeaderState();
            tg.flushPerms();
            tg.saveBlockItems();
            tg.blockItems.clear();
            String a2 = a.getAttribute("w:type");
            // Header types mirror the footer ones shifted down by 4: "first" 1, non-facing 0, even
            // 3, odd 2, otherwise 0.
            if (a2.equals("first"))
                tg.currentParaStatus().index = 1;
            else if (!tg.getDocument().getHeader().isFacingPages())
                tg.currentParaStatus().index = 0;
            else if (a2.equals("even"))
                tg.currentParaStatus().index = 3;
            else if (a2.equals("odd"))
                tg.currentParaStatus().index = 2;
            else
                tg.currentParaStatus().index = 0;
            tg.currentParaStatus().header = new PageHeader();
            tg.currentParaStatus().elements = tg.currentParaStatus().header.getBody();
            tg.currentParaStatus().level = 1;
            tg.setControls(sublistControls);
        }

        @Override
        void end2(WordMLReader tg, String nodeName) {
            tg.currentSection.setHeader(tg.currentParaStatus().index, tg.currentParaStatus().header);
            tg.endHeaderBody();
            tg.restoreBlockItems();
            tg.finishHeader();
        }
    }
    private static class footerReferenceControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The default is 4, or 6 when facing pages are on; "first", "even" and "odd" override
            // it. With facing pages, a type other than "default" is only traced and keeps 6.
            int type = 4;
            if (tg.getDocument().getHeader().isFacingPages())
                type = 6;
            String a2 = a.getAttribute("w:type");
            if (a2.equals("first"))
                type = 5;
            else if (a2.equals("even"))
                type = 7;
            else if (a2.equals("odd"))
                type = 6;
            else if (!tg.getDocument().getHeader().isFacingPages())
                type = 4;
            else
                DebugTrace.traceIf(!a2.equals("default"));
            // The referenced package part must be a PageHeader. With no r:id the section's footer
            // is left unchanged.
            String rId = a.getAttribute("r:id");
            if (rId != null)
                tg.currentSection.setHeader(type, (PageHeader) tg.ooxmlPackage.getPart((Object) rId));
        }
    }
    private static class headerReferenceControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The default is 0, or 2 with facing pages; "first" is 1, "even" 3, "odd" 2. An
            // unexpected type is traced and keeps the default.
            int type = 0;
            if (tg.getDocument().getHeader().isFacingPages())
                type = 2;
            String a2 = a.getAttribute("w:type");
            if (a2.equals("first"))
                type = 1;
            else if (a2.equals("even"))
                type = 3;
            else if (a2.equals("odd"))
                type = 2;
            else if (!tg.getDocument().getHeader().isFacingPages())
                type = 0;
            else
                DebugTrace.traceIf(!a2.equals("default"));
            String rId = a.getAttribute("r:id");
            if (rId != null)
                tg.currentSection.setHeader(type, (PageHeader) tg.ooxmlPackage.getPart((Object) rId));
        }
    }
    /**
     * Control that handles an individual column def from a section definition.
     */
    private static class colControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // w:space is optional and defaults to 0; w:w is required.
            String a2 = a.getAttribute("w:space");
            int size = a2 == null ? 0 : Integer.parseInt(a2);
            int width = Integer.parseInt(a.getAttribute("w:w"));
            tg.currentSection.getColumns().addColumn(width, size);
        }
    }
    /**
     * Control that handles a "cols" tag inside a section definition.
     */
    private static class colsControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // Only attributes that are present overwrite the section's column settings. The column
            // map is applied afterwards so the col children get handled.
            String a2 = a.getAttribute("w:equalWidth");
            if (a2 != null)
                tg.currentSection.getColumns().getEqualWidths().setValue(isOn(a2));
            a2 = a.getAttribute("w:num");
            if (a2 != null)
                tg.currentSection.getColumns().getNum().setValue(Integer.parseInt(a2));
            a2 = a.getAttribute("w:sep");
            if (a2 != null)
                tg.currentSection.getColumns().getSep().setValue(isOn(a2));
            a2 = a.getAttribute("w:space");
            if (a2 != null)
                tg.currentSection.getColumns().getSpace().setValue(Integer.parseInt(a2));
            tg.setControls(columnControls);
        }
    }
    /**
     * Control that handles a "sectPr" tag, which contains section definitions.
     */
    private static class sectPrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The child tags set the properties of the section that the content read so far
            // belongs to.
            tg.currentSection = tg.firstSection;
            tg.setControls(sectionPropControls);
        }

        @Override
        void end2(WordMLReader tg, String nodeName) {
            // Columns are recalculated only when w:num asks for more columns than the col children
            // defined.
            if (!tg.currentSection.getColumns().isColumns()) {
                // fewer columns defined than requested: recalculate them from the section's text width
                if (tg.currentSection.getColumns().getNum().getValue() > tg.currentSection.getColumns().getNumColumns()) {
                    // Example: a 12240-wide page with 1440 left and right margins leaves 9360 to
                    // divide among the columns.
                    int width = tg.currentSection.getPaperWidth().getValue() - tg.currentSection.getMarginLeft().getValue() - tg.currentSection.getMarginRight().getValue();
                    tg.currentSection.getColumns().calculateColumns(width);
                }
            }
            // The section is done: resolveFont starts the next one once the top-level content
            // that holds this sectPr ends.
            tg.fontPending = true;
        }
    }
    /**
     * Control that handles a "textDirection" tag inside a table cell.
     */
    private static class textDirectionControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            setTextDirection(tg.currentParaStatus().cellProps.getTextDirection(), a.getAttribute("w:val"));
        }
    }
    /**
     * Control that handles the "textFlow" variant of the "textDirection" tag inside a table cell.
     */
    private static class textFlow extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String val = a.getAttribute("w:val");
            // Codes: lr-tb 0, bt-lr 1, lr-tb-v 2, tb-rl 4, tb-rl-v 5. Any other value, or a
            // missing one, fails.
            if (val.equals("bt-lr"))
                tg.currentParaStatus().cellProps.getTextDirection().setDirection(1);
            else if (val.equals("lr-tb"))
                tg.currentParaStatus().cellProps.getTextDirection().setDirection(0);
            else if (val.equals("lr-tb-v"))
                tg.currentParaStatus().cellProps.getTextDirection().setDirection(2);
            else if (val.equals("tb-rl"))
                tg.currentParaStatus().cellProps.getTextDirection().setDirection(4);
            else if (val.equals("tb-rl-v"))
                tg.currentParaStatus().cellProps.getTextDirection().setDirection(5);
            else
                AssertException._assert(false);
        }
    }
    /**
     * Control that handles a "vAlign" tag inside a table cell.
     */
    private static class vAlignControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.currentParaStatus().cellProps.getVerticalAlignment().setValue(alignmentChar(a.getAttribute("w:val")));
        }
    }
    /**
     * Control that handles a "shd" tag inside a table cell. This defines the shading/background
     * of the current cell properties.
     */
    private static class tc_shdControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.applyBackground(a, tg.currentParaStatus().cellProps.getBackground());
        }
    }
    /**
     * Control that handles a "tcBorders" tag inside a table cell.
     */
    private static class tcBordersControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.setControls(borderControls);
        }
    }
    /**
     * Control that handles a "vMerge" tag inside a table cell. This is used to map which cells
     * are vertically merged.
     */
    private static class vmergeControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // A missing w:val is not "restart", so it continues the merge above.
            String s = a.getAttribute("w:val");
            boolean first = (s != null) && s.equals("restart");

            // "restart" starts a vertical merge, anything else continues it
            tg.currentParaStatus().cell.setNumVertMerged(first ? 1 : -1);
        }
    }
    /**
     * Control that handles a "gridSpan" tag inside a table cell. This is used to map which cells
     * are horizontally merged.
     */
    private static class gridSpanControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // w:val is required and is stored as the number of grid columns the cell spans.
            tg.currentParaStatus().cell.setNumHorzMerge(Integer.parseInt(a.getAttribute("w:val")));
        }
    }
    /**
     * Control that handles a "bottom" tag inside a table cell margin tag.
     */
    private static class tc_bottomControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // A missing w:w gives a zero bottom padding. The other three margin handlers follow
            // the same rule.
            String a2 = a.getAttribute("w:w");
            int n = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentParaStatus().cellProps.setPadding(null, null, null, n);
        }
    }
    /**
     * Control that handles a "right" tag inside a table cell margin tag.
     */
    private static class tc_rightControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String a2 = a.getAttribute("w:w");
            int n = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentParaStatus().cellProps.setPadding(null, null, n, null);
        }
    }
    /**
     * Control that handles a "top" tag inside a table cell margin tag.
     */
    private static class tc_topControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String a2 = a.getAttribute("w:w");
            int n = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentParaStatus().cellProps.setPadding(null, n, null, null);
        }
    }
    /**
     * Control that handles a "left" tag inside a table cell margin tag.
     */
    private static class tc_leftControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            String a2 = a.getAttribute("w:w");
            int n = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentParaStatus().cellProps.setPadding(n, null, null, null);
        }
    }
    /**
     * Control that handles a "tcFitText" tag inside a table cell.
     */
    private static class tcFitTextControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.currentParaStatus().cellProps.getFitText().setValue(isOn(a.getAttribute("w:val")));
        }
    }
    /**
     * Control that handles a "tcMar" tag inside a table cell tag.
     */
    private static class tcMarControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            tg.setControls(cellBorderControls);
        }
    }
    /**
     * Control that handles a "tcW" tag inside a table cell, setting the cell width.
     */
    private static class tcWControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The width type is set before the value. A missing w:w stores 0 with that type.
            tg.currentParaStatus().cellProps.getWidth().setDocxType(a.getAttribute("w:type"));
            String a2 = a.getAttribute("w:w");
            int w = (a2 == null) ? 0 : Integer.parseInt(a2);
            tg.currentParaStatus().cellProps.getWidth().getWidth().setValue(w);
        }
    }
    /**
     * Control that handles a "shd" tag inside a table cell style. This defines the
     * default shading of the cells of the style.
     */
    private static class tbstyle_shdControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // The shading goes to the current paragraph style's cell properties, not to the cell
            // being read.
            tg.applyBackground(a, tg.currentStyle.getCellProps().getBackground());
        }
    }
    /**
     * Control that handles a "tcPr" tag inside a table cell style, creating the style's
     * table styles on first use.
     */
    private static class tbstyle_tcprControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String nodeName, OfficeMLAttributes a) {
            // TableStyles is created only while tableStyles is null, and only then attached to the
            // current style. After that the existing instance is kept and is not attached to a
            // later style.
            tg.setControls(shadingStyleControls);
            if (tg.tableStyles == null) {
                tg.tableStyles = new TableStyles();
                tg.currentStyle.setTblStyles(tg.tableStyles);
            }
        }
    }

    private static Map paraMap;
    private static Map paraPropsMap;
    private static Map runMap;
    private static Map runPropsMap;
    private static Map sectPrMap;
    private TableStyle tableStyle;
    private boolean left;
    private String ltr;
    private LinkedList padding;
    private ElementAlternateContent alternateContent;
    private static String[] tagNames;
    private static String[] attributeNames;
    /**
     * A per-cell marker, set in tcControl.start and read in trControl.end2.
     */
    private static class CellBordersSet {
        private boolean bottom = false;
        private boolean bottom2 = false;

        public void setBottom() {
            bottom = true;
        }

        public void setBottom2() {
            bottom2 = true;
        }

        public boolean isBottom() {
            return bottom;
        }

        public boolean isBottom2() {
            return bottom2;
        }

        public void markLeft() {
            bottom = true;
        }
        public void markBottom() {
            bottom2 = true;
        }
        private CellBordersSet() {
        }
    }
    private static class tblStyleColBandSizeControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            // TableStyles is created on the first band size and attached to the paragraph style,
            // so column and row band sizes share one instance. currentStyle must be set when this tag
            // is read.
            if (reader.tableStyles == null) {
                reader.tableStyles = new TableStyles();
                reader.currentStyle.setTblStyles(reader.tableStyles);
            }
            reader.tableStyles.vertBandSize = Integer.parseInt(attrs.getAttribute("w:val"), 10);
        }
    }
    private static class tblStyleRowBandSizeControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            if (reader.tableStyles == null) {
                reader.tableStyles = new TableStyles();
                reader.currentStyle.setTblStyles(reader.tableStyles);
            }
            reader.tableStyles.horzBandSize = Integer.parseInt(attrs.getAttribute("w:val"), 10);
        }
    }
    private static class tblCellMarControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(tableBorderControls);
        }
    }
    private static class tblLayoutControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:type");
            if (val == null) {
                // If this attribute is omitted, then the consuming application shall assume that the tables layout is
                // "autofit".
                reader.currentParaStatus().tableProps.getIsAutoFit().setValue(true);
            } else {
                // Only "fixed" or "Fixed" turns autofit off; every other value leaves it on.
                reader.currentParaStatus().tableProps.getIsAutoFit().setValue(!val.equals("Fixed") && !val.equals("fixed"));
            }
        }
    }
    private static class tblBordersControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(borderControls);
        }
    }
    private static class tblCellSpacingControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:type");
            reader.currentParaStatus().tableProps.getCellSpacing().setDocxType(val);
            val = attrs.getAttribute("w:w");
            // w:w must be present, because Integer.parseInt throws NumberFormatException on null.
            reader.currentParaStatus().tableProps.getCellSpacing().getWidth().setValue(Integer.parseInt(val));
        }
    }
    private static class tbl_shdControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.applyBackground(attrs, reader.currentParaStatus().tableProps.getBackground());
        }
    }
    private static class tbl_leftControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            // A missing w:w sets the padding to 0. The right, bottom and top handlers below follow
            // the same rule.
            if (val == null)
                reader.currentParaStatus().tableProps.setPadding(0, null, null, null);
            else
                reader.currentParaStatus().tableProps.setPadding(Integer.parseInt(val), null, null, null);
        }
    }
    private static class tbl_rightControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            if (val == null)
                reader.currentParaStatus().tableProps.setPadding(null, null, 0, null);
            else
                reader.currentParaStatus().tableProps.setPadding(null, null, Integer.parseInt(val), null);
        }
    }
    private static class tbl_bottomControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            if (val == null)
                reader.currentParaStatus().tableProps.setPadding(null, null, null, 0);
            else
                reader.currentParaStatus().tableProps.setPadding(null, null, null, Integer.parseInt(val));
        }
    }
    private static class tbl_topControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            if (val == null)
                reader.currentParaStatus().tableProps.setPadding(null, 0, null, null);
            else
                reader.currentParaStatus().tableProps.setPadding(null, Integer.parseInt(val), null, null);
        }
    }
    private static class tcControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(cellItemControls);

            ElementCell cell = new ElementCell();

            // Style cell props are applied first, so the table borders and padding assigned below
            // go on top of them.
            if (reader.currentParaStatus().table.getProps().getStyle().isSet()) {
                ParaStyle laStyle = reader.document.getHeader().getStyle(reader.currentParaStatus().table.getProps().getStyle().getValue());
                if ((laStyle.getCellProps() != null))
                    cell.getProps().assign(laStyle.getCellProps(), Property.MODE_INIT);
            }

            // A row carrying tblPrEx has its own override props, and they win over the table props
            // for the borders and padding of every cell in that row.
            ElementTableProps tableProps2 = reader.currentParaStatus().row.getProps().getOverride();
            if (tableProps2 == null)
                tableProps2 = reader.currentParaStatus().table.getProps();

            if (!tableProps2.getBorder().getVertical().isNil()) {
                // The cell has not been added to the row yet, so getNumCells() is 0 for the first
                // cell. That cell takes the table's left border and every later cell takes the
                // inside vertical border. The right edge always gets the inside vertical border.
                cell.getProps().getBorder().getLeft().assign(reader.currentParaStatus().row.getNumCells() < 1 ? tableProps2.getBorder().getLeft() : tableProps2.getBorder().getVertical(), Property.MODE_INIT);
                cell.getProps().getBorder().getRight().assign(tableProps2.getBorder().getVertical(), Property.MODE_INIT);
            } else if ((reader.currentParaStatus().row.getNumCells() < 1) && !tableProps2.getBorder().getLeft().isNil()) {
                cell.getProps().getBorder().getLeft().assign(tableProps2.getBorder().getLeft(), Property.MODE_INIT);
            }

            if (!tableProps2.getBorder().getHorizontal().isNil()) {
                // The row was already added to the table in trControl.start, so getNumRows() is 1
                // while the first row's cells are read. Only that row takes the table's top
                // border; later rows take the inside horizontal border. The bottom edge always
                // takes the inside horizontal border here.
                cell.getProps().getBorder().getTop().assign(reader.currentParaStatus().table.getNumRows() <= 1 ? tableProps2.getBorder().getTop() : tableProps2.getBorder().getHorizontal(), Property.MODE_INIT);
                cell.getProps().getBorder().getBottom().assign(tableProps2.getBorder().getHorizontal(), Property.MODE_INIT);
            } else if ((reader.currentParaStatus().table.getNumRows() <= 1) && !tableProps2.getBorder().getTop().isNil()) {
                cell.getProps().getBorder().getTop().assign(tableProps2.getBorder().getTop(), Property.MODE_INIT);
            }

            // This marker is read back in trControl.end2. The row's last cell gets the table's
            // right border only while setBottom has not been called on its marker.
            cell.setVisitorData(new CellBordersSet());

            // Padding is copied from the row override or the table: only the sides set there, so a
            // side left absent stays absent.
            EdgeProperty pad = tableProps2.getPadding();
            cell.getProps().setPadding(pad.hasLeft() ? pad.getLeft() : null, pad.hasTop() ? pad.getTop() : null,
                    pad.hasRight() ? pad.getRight() : null, pad.hasBottom() ? pad.getBottom() : null);

            reader.currentParaStatus().row.addCell(cell);

            reader.currentParaStatus().cell = cell;

            // level is tested before the line below overwrites it with 2, so these two steps must stay
            // in this order.
            if (reader.currentParaStatus().level != 3) {
                reader.pushParaStatusCopy(reader.currentParaStatus());
                reader.currentParaStatus().elements = cell.getBody();
            } else {
                reader.currentSdtStatus().value = 3;
            }
            reader.currentParaStatus().level = 2;
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            ElementList children = reader.currentParaStatus().elements;

            // A cell whose getNumVertMerged() is -1 keeps no content. At most two body elements
            // are expected there, and they are dropped.
            if (reader.currentParaStatus().cell.getNumVertMerged() == -1) {
                AssertException._assert(reader.currentParaStatus().elements.size() <= 2);
                children.clear();
            }

            // drop a trailing char and paragraph that directly follow a nested table
            if ((children.size() >= 3) && (children.getLastElement() instanceof ElementChar) && (children.get(children.size() - 2) instanceof ElementPara) && (children.get(children.size() - 3) instanceof ElementTable)) {
                // The two removals drop the trailing char and paragraph, leaving the nested table
                // as the last child.
                children.removeLastElement();
                children.removeLastElement();
            }

            // This mirrors start: only a cell that pushed a status of its own, whose body is then
            // the current element list, pops it. The first cell of a content control pushed none;
            // a later cell in the same control did.
            if (children == reader.currentParaStatus().cell.getBody())
                reader.popParaStatus();
        }
    }
    private static class tcPrControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(cellPropControls);

            // Inside a style definition, cell properties go to the style; otherwise they go to the
            // current cell.
            if (reader.currentStyle != null)
                reader.currentParaStatus().cellProps = reader.currentStyle.getCellProps();
            else
                reader.currentParaStatus().cellProps = reader.currentParaStatus().cell.getProps();

            // This push must be matched by the pop in end2 so that propsStack stays balanced.
            reader.currentParaStatus().deque.push(reader.currentParaStatus().cellProps);
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            reader.currentParaStatus().cellProps = null;
            reader.currentParaStatus().deque.pop();
        }
    }
    private static class tblStyles_tcPrControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(cellPropControls);

            // Unlike tcPrControl, nothing is pushed onto propsStack here, and cellProps is not
            // reset when the tag closes.
            reader.currentParaStatus().cellProps = reader.tableStyle.getCellProps();
        }
    }
    private static class bidiVisualControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            // A bidiVisual that is on means right-to-left, so Ltr is stored as its negation.
            reader.currentParaStatus().tableProps.getLtr().setValue(!isOn(val));
        }
    }
    private static class gridAfterControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.currentParaStatus().rowProps.setCellsAfter(Integer.parseInt(attrs.getAttribute("w:val")));
        }
    }
    private static class wAfterControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.currentParaStatus().rowProps.setTwipsAfter(Integer.parseInt(attrs.getAttribute("w:w")));
        }
    }
    private static class wBeforeControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.currentParaStatus().rowProps.setTwipsBefore(Integer.parseInt(attrs.getAttribute("w:w")));
        }
    }
    private static class gridBeforeControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.currentParaStatus().rowProps.setCellsBefore(Integer.parseInt(attrs.getAttribute("w:val")));
        }
    }
    private static class tblHeaderControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            // With no current row, the header flag is ignored.
            if (reader.currentParaStatus().row != null)
                reader.currentParaStatus().row.getIsHeader().setValue(isOn(val));
        }
    }
    private static class cantSplitControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            reader.currentParaStatus().rowProps.getKeepTogether().setValue(isOn(val));
        }
    }
    private static class trHeightControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");

            if (val == null) {
                // Without w:val the height is 0, the same as an "auto" rule.
                reader.currentParaStatus().rowProps.getHeight().setValue(0);
            } else {
                int height = Integer.parseInt(val);

                // The hyphenated attribute is read first; w:hRule is the fallback when it is
                // missing or empty.
                String val2 = attrs.getAttribute("w:h-rule");
                if ((val2 == null) || (val2.length() == 0))
                    val2 = attrs.getAttribute("w:hRule");
                // The sign carries the rule: "exact" stores a negative height, "auto" stores 0,
                // and any other rule or none keeps it positive. For w:val="360" with rule "exact",
                // the stored height is -360.
                if (val2 != null) {
                    if (val2.equals("exact"))
                        height = -height;
                    else if (val2.equals("auto"))
                        height = 0;
                }
                DebugTrace.traceIf(height == 0);

                reader.currentParaStatus().rowProps.getHeight().setValue(height);
            }
        }
    }
    private static class row_tblCellSpacingControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:type");
            reader.currentParaStatus().rowProps.getCellSpacing().setDocxType(val);
            val = attrs.getAttribute("w:w");
            // w:w must be present, because Integer.parseInt throws NumberFormatException on null.
            reader.currentParaStatus().rowProps.getCellSpacing().getWidth().setValue(Integer.parseInt(val));
        }
    }
    private static class row_jcControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            reader.currentParaStatus().rowProps.getAlignment().setDocxJustify(val);
        }
    }
    private static class tblPrExControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(tablePropControls);

            // The override is built from the table props and tableProps then points at it, so
            // table-property handlers inside tblPrEx change only this row.
            reader.currentParaStatus().row.getProps().createOverride(reader.currentParaStatus().table.getProps());

            reader.currentParaStatus().tableProps = reader.currentParaStatus().row.getProps().getOverride();

            // This push must be matched by the pop in end2 so that propsStack stays balanced.
            reader.currentParaStatus().deque.push(reader.currentParaStatus().tableProps);
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            // After tblPrEx closes, tableProps is null, so table-property handlers must not run
            // until it is set again.
            reader.currentParaStatus().tableProps = null;

            reader.currentParaStatus().deque.pop();
        }
    }
    private static class trPrControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(rowPropControls);

            // Inside a style definition, row properties go to the style; otherwise they go to the
            // current row.
            if (reader.currentStyle != null)
                reader.currentParaStatus().rowProps = reader.currentStyle.getRowProps();
            else
                reader.currentParaStatus().rowProps = reader.currentParaStatus().row.getProps();
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            // rowProps is non-null only between the start and end of trPr, so the row-property
            // handlers rely on running inside it.
            reader.currentParaStatus().rowProps = null;
        }
    }
    private static class tblWControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.currentParaStatus().tableProps.getWidth().setDocxType(attrs.getAttribute("w:type"));
            String val = attrs.getAttribute("w:w");
            // A missing w:w gives a width of 0; the type is set from w:type either way.
            int un = val == null ? 0 : Integer.parseInt(val);
            reader.currentParaStatus().tableProps.getWidth().getWidth().setValue(un);
        }
    }
    private static class tblOverlapControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            // Any value other than "never" allows overlap. w:val must be present, or equals is
            // called on null.
            reader.currentParaStatus().tableProps.getOverlap().setValue(!val.equals("never"));
        }
    }
    private static class tblIndControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:type");
            reader.currentParaStatus().tableProps.getLeftMargin().setDocxType(val);
            val = attrs.getAttribute("w:w");
            // Without w:w only the type changes, and the width keeps its previous value.
            if (val != null)
                reader.currentParaStatus().tableProps.getLeftMargin().getWidth().setValue(Integer.parseInt(val));
        }
    }
    private static class tbl_jcControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.currentParaStatus().tableProps.getAlignment().setDocxJustify(attrs.getAttribute("w:val"));
        }
    }
    private static class trControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(tableRowControls);

            // The row is added to the table before its cells are read, and tcControl counts rows
            // relying on this.
            reader.currentParaStatus().row = new ElementRow();

            if (reader.currentParaStatus().table.getProps().getStyle().isSet()) {
                ParaStyle laStyle = reader.document.getHeader().getStyle(reader.currentParaStatus().table.getProps().getStyle().getValue());
                if ((laStyle.getRowProps() != null))
                    reader.currentParaStatus().row.getProps().assign(laStyle.getRowProps(), Property.MODE_INIT);
            }

            reader.currentParaStatus().table.addRow(reader.currentParaStatus().row);
        }

        @Override
        void end2(WordMLReader reader, String tag) {
            ElementCell lastCell = reader.currentParaStatus().row.getLastCell();
            CellBordersSet marker = (CellBordersSet) lastCell.getVisitorData();
            if ((marker != null) && !marker.isBottom()) {
                ElementTableProps tableProps2 = reader.currentParaStatus().row.getProps().getOverride();
                if (tableProps2 == null)
                    tableProps2 = reader.currentParaStatus().table.getProps();

                lastCell.getProps().getBorder().getRight().assign(tableProps2.getBorder().getRight(), Property.MODE_INIT_DEST_UNSET);
            }

            reader.currentParaStatus().row = null;
        }
    }
    private static class tblGridControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            reader.setControls(tableGridControls);
        }
    }
    private static class tblLookControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            boolean firstRow = false;
            boolean lastRow = false;
            boolean firstCol = false;
            boolean lastCol = false;
            boolean noHorzBand = false;
            boolean noVertBand = false;

            String val = attrs.getAttribute("w:val");
            if (val != null) {
                // w:val is a hex bitmask, and the named attributes below override single flags.
                // For w:val="04A0" the bits are 0x400 + 0x80 + 0x20, giving firstRow, firstCol and
                // noVertBand.
                int flags = Integer.parseInt(val, 16);

                firstRow = (flags & 0x20) > 0;
                lastRow = (flags & 0x40) > 0;
                firstCol = (flags & 0x80) > 0;
                lastCol = (flags & 0x10) > 0;
                noHorzBand = (flags & 0x200) > 0;
                noVertBand = (flags & 0x400) > 0;
            }

            val = attrs.getAttribute("w:firstRow");
            if (val != null)
                firstRow = parseBoolean(val);

            val = attrs.getAttribute("w:lastRow");
            if (val != null)
                lastRow = parseBoolean(val);

            val = attrs.getAttribute("w:firstColumn");
            if (val != null)
                firstCol = parseBoolean(val);

            val = attrs.getAttribute("w:lastColumn");
            if (val != null)
                lastCol = parseBoolean(val);

            val = attrs.getAttribute("w:noHBand");
            if (val != null)
                noHorzBand = parseBoolean(val);

            val = attrs.getAttribute("w:noVBand");
            if (val != null)
                noVertBand = parseBoolean(val);

            // One flag controls both bands in each direction.
            reader.currentParaStatus().tableProps.getTblStyleProps().band1Vert = !noVertBand;
            reader.currentParaStatus().tableProps.getTblStyleProps().band2Vert = !noVertBand;
            reader.currentParaStatus().tableProps.getTblStyleProps().band1Horz = !noHorzBand;
            reader.currentParaStatus().tableProps.getTblStyleProps().band2Horz = !noHorzBand;

            reader.currentParaStatus().tableProps.getTblStyleProps().firstCol = firstCol;
            reader.currentParaStatus().tableProps.getTblStyleProps().lastCol = lastCol;
            reader.currentParaStatus().tableProps.getTblStyleProps().firstRow = firstRow;
            reader.currentParaStatus().tableProps.getTblStyleProps().lastRow = lastRow;
        }
    }
    private static class gridColControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:w");
            // Each gridCol appends one width, so the column order follows document order.
            reader.currentParaStatus().table.getProps().addGridCol(Integer.parseInt(val));
        }
    }

    private static Map whiteKey;
    private static Map assertKey;
    private static Map addKey;
    private static Map appendKey;
    private static Map assignKey;
    private static Map clearKey;
    private static Map endKey;
    private static Map equalsKey;
    private static Map getKey;
    private static Map asciiKey;
    private static Map bottomKey;
    private ParaStyle currentStyle;
    /**
     * Nesting depth of the tables being read; 0 outside any table.
     */
    private int tableLevel = 0;
    private ByteArrayOutputStream outputBuffer;
    private BaseTag baseTag;
    private boolean enabled;
    private LinkedList pendingList;
    private LinkedList openList;
    private Map lookupMap = new HashMap<>();
    private Map secondaryMap = new HashMap<>();
    private static String[] names;
    private static class fldSimpleControl extends WordMLControl {
        private fldSimpleControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The field and paragraph are pushed before instr, elements and state are reset,
            // giving the field a fresh element list. State 1 marks this simple form, apart from
            // the 2 and 3 that fldChar uses.
            tg.pushFieldStatusCopy(tg.currentFieldStatus());
            tg.pushParaStatusCopy(tg.currentParaStatus());
            tg.currentParaStatus().field = tg.currentFieldStatus();
            // The whole instruction comes from the w:instr attribute here. For fldChar it is built
            // up piece by piece by instrTextControl.
            tg.currentFieldStatus().text = new StringBuffer(attr.getAttribute("w:instr"));
            tg.currentParaStatus().elements = new ElementList();
            tg.currentFieldStatus().level = 1;
            tg.setControls(runControls);
        }

        @Override
        // @param tg WordMLReader this is operating on.
        void end2(WordMLReader tg, String name) throws WordMLException, TinyException {
            // The simple form passes the paragraph's char element for formatting, with null
            // language and result.
            tg.applyFieldContent(true, tg.currentParaStatus().startChar, null, null);
        }
    }
    private static class ffDataControl extends WordMLControl {
        private ffDataControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) throws TinyException, WordMLException {
            try {
                // The ffData content is captured as a raw fragment. endFragment's output becomes
                // the field's result, which fldChar end passes to completeField. IO errors are
                // rethrown with the path and line number.
                tg.xmlHandler.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }

        @Override
        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
            try {
                FieldStatus fld = tg.currentFieldStatus();
                fld.name = tg.xmlHandler.endFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }
    }
    private static class fldCharControl extends WordMLControl {
        private fldCharControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) throws WordMLException, TinyException {
            // fldChar tags must arrive as begin, separate, end. State goes from 2 to 3 at
            // separate, and end accepts either, so a field with no separate still completes. Any
            // other type hits the assertion.
            String type = attr.getAttribute("w:fldCharType");
            if (type.equals("begin")) {
                tg.pushFieldStatusCopy(tg.currentFieldStatus());
                tg.pushParaStatusCopy(tg.currentParaStatus());
                tg.currentParaStatus().field = tg.currentFieldStatus();
                tg.currentFieldStatus().text = new StringBuffer();
                tg.currentParaStatus().elements = new ElementList();
                tg.currentFieldStatus().level = 2;
                // This element gets the run formatting when the first instruction text arrives. It
                // then carries that formatting and the language to completeField at end.
                tg.currentFieldStatus().element = new ElementChar();

            } else if (type.equals("separate")) {
                AssertException._assert(tg.currentFieldStatus().level == 2);
                // NOTE: ignoring the field display until the end
                tg.currentParaStatus().elements.clear();
                tg.currentFieldStatus().level = 3;
            } else if (type.equals("end")) {
                AssertException._assert(tg.currentFieldStatus().level == 2 || tg.currentFieldStatus().level == 3);
                tg.applyFieldContent(false, tg.currentFieldStatus().element, tg.currentFieldStatus().lang, tg.currentFieldStatus().name);
            } else
                AssertException._assert(false);
            tg.setControls(formDataControls);
        }
    }
    private static class wrapControl extends WordMLControl {
        private wrapControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // A wrap with no type attribute still gets a fixed value instead of staying unset.
            String type = attr.getAttribute("type");
            if (type != null)
                tg.currentBlockItem().block.getWrap().setDocxWrap(type);
            else
                tg.currentBlockItem().block.getWrap().setValue((byte) 115);
        }
    }
    private static class instrTextControl extends WordMLControl {
        private instrTextControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader tg, String name, String value) {
            // The language is picked up on every piece whose element has a locale set, so the last
            // such piece wins.
            if (tg.currentFieldStatus().element.getLocale().isSet())
                tg.currentFieldStatus().lang = tg.currentFieldStatus().element.getLang();
            // Formatting is copied only for the first piece of instruction text, while instr is
            // still empty. Later pieces are just appended in order.
            if (tg.currentFieldStatus().text.length() == 0)
                tg.currentFieldStatus().element.assign(tg.currentParaStatus().startChar, Property.MODE_ASSIGN);
            tg.currentFieldStatus().text.append(value);
        }
    }
    private static class hlinkControl extends WordMLControl {
        private hlinkControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            ElementLink el;
            String dest = attr.getAttribute("w:dest");
            String bkmk = attr.getAttribute("w:bookmark");
            // A non-empty w:dest wins over w:bookmark, and empty strings count as absent. The
            // second argument is 0 for a destination and 1 for a bookmark.
            if (dest != null && dest.length() > 0)
                el = new ElementLink(dest, 0);
            else if (bkmk != null && bkmk.length() > 0)
                el = new ElementLink(attr.getAttribute("w:bookmark"), 1);
            else {
                // a failsafe
                AssertException._assert(false);
                // Without assertions, a link with neither attribute still gets a start element, so
                // the ElementLinkEnd added in end2 stays paired.
                el = new ElementLink("http://localhost", 0);
            }
            tg.currentParaStatus().elements.addLinked(el);
        }

        @Override
        void end2(WordMLReader tg, String name) {
            tg.currentParaStatus().elements.addLinked(new ElementLinkEnd());
        }
    }
    private static class hyperlinkControl extends WordMLControl {
        private hyperlinkControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // w:anchor takes precedence over r:id. The "#" fallback makes sure every
            // ElementLinkEnd from end2 has a start.
            String anchor = attr.getAttribute("w:anchor");
            ElementLink el = null;
            if (anchor != null)
                el = new ElementLink(anchor, 1);
            else {
                String id = attr.getAttribute("r:id");
                if (id != null) {
                    String link = tg.ooxmlPackage.findRelationship(id).getTarget();
                    if (link != null)
                        el = new ElementLink(link, id);
                }
                if (el == null)
                    el = new ElementLink("#", 0);
            }
            tg.currentParaStatus().elements.addLinked(el);
        }

        @Override
        void end2(WordMLReader tg, String name) {
            tg.currentParaStatus().elements.addLinked(new ElementLinkEnd());
        }
    }
    private static class annotationControl extends WordMLControl {
        private annotationControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            String type = attr.getAttribute("w:type");
            // Starts are kept in blockItems by aml:id until the matching end. An end with no
            // recorded start adds nothing, and with duplicate ids the first recorded pair is used.
            if (type.equals("Word.Bookmark.Start")) {
                ElementMark el = new ElementMark(attr.getAttribute("w:name"));
                int id = Integer.parseInt(attr.getAttribute("aml:id"));
                tg.blockItems.add(new MarkPair(el, id));
                tg.currentParaStatus().elements.addLinked(el);
            } else if (type.equals("Word.Bookmark.End")) {
                int id = Integer.parseInt(attr.getAttribute("aml:id"));
                for (int i = 0; i < tg.blockItems.size(); ++i) {
                    MarkPair mkPr = (MarkPair) tg.blockItems.get(i);
                    if (mkPr.id == id) {
                        tg.currentParaStatus().elements.addLinked(new ElementMarkEnd(mkPr.mark));
                        tg.blockItems.remove(i);
                        break;
                    }
                }
            }
        }
    }
    private static class bookmarkStartControl extends WordMLControl {
        private bookmarkStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            ElementMark el = new ElementMark(attr.getAttribute("w:name"));
            // No pair is recorded for skipped bookmarks, so their bookmarkEnd later finds no id
            // and is dropped as well.
            if (el.getName().equals("_GoBack"))
                return;
            // A _Toc bookmark directly after another mark is dropped.
            if (el.getName().startsWith("_Toc") && tg.currentParaStatus().elements.size() > 0 && tg.currentParaStatus().elements.getLastElement() instanceof ElementMark)
                return;
            ElementList elms = tg.currentParaStatus().elements;
            // tblControl leaves elements null between the table tag and its content. A start seen
            // then is dropped before its id is recorded.
            if (elms == null) {
                return;
            }
            int id = Integer.parseInt(attr.getAttribute("w:id"));
            tg.blockItems.add(new MarkPair(el, id));
            elms.addLinked(el);
        }
    }
    private static class bookmarkEndControl extends WordMLControl {
        private bookmarkEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            int id = Integer.parseInt(attr.getAttribute("w:id"));
            // An unknown id is ignored. A matched pair is removed even when there is no list to
            // take the end marker.
            for (int i = 0; i < tg.blockItems.size(); ++i) {
                MarkPair mkPr = (MarkPair) tg.blockItems.get(i);
                if (mkPr.id == id) {
                    ElementList elms = tg.currentParaStatus().elements;
                    if (elms != null)
                        elms.addLinked(new ElementMarkEnd(mkPr.mark));
                    tg.blockItems.remove(i);
                    return;
                }
            }
        }
    }
    private static class p_permStartControl extends WordMLControl {
        private p_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The second argument of createPermStart and createPermEnd follows the tag's scope: 0
            // body, 1 paragraph, 2 table, 3 row, 4 cell.
            ElementPermStart nel = createPermStart(attr, 1);

            tg.currentParaStatus().elements.addLinked(nel);
        }
    }
    private static class body_permStartControl extends WordMLControl {
        private body_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermStart nel = createPermStart(attr, 0);

            ElementList elms = tg.currentParaStatus().elements;
            AssertException._assert(elms == null || elms.size() == 0);
            // At body level the start is not added to the list; it is held in pending instead.
            tg.currentParaStatus().stack.add(nel);
        }
    }
    private static class tbl_permStartControl extends WordMLControl {
        private tbl_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermStart nel = createPermStart(attr, 2);

            tg.currentParaStatus().stack.add(nel);
        }
    }
    private static class tr_permStartControl extends WordMLControl {
        private tr_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermStart nel = createPermStart(attr, 3);

            tg.currentParaStatus().stack.add(nel);
        }
    }
    private static class tc_permStartControl extends WordMLControl {
        private tc_permStartControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermStart nel = createPermStart(attr, 4);

            // with no elements yet it is kept pending
            ElementList elms = tg.currentParaStatus().elements;
            // A cell-level start is added directly only once the cell's list has elements.
            if (elms == null || elms.size() == 0) {
                tg.currentParaStatus().stack.add(nel);
            } else
                elms.addLinked(nel);
        }
    }
    private static class p_permEndControl extends WordMLControl {
        private p_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            ElementPermEnd nel = createPermEnd(attr, 1);

            ElementList elms = tg.currentParaStatus().elements;
            AssertException._assert(elms != null && elms.size() >= 2);
            elms.addLinked(nel);
        }
    }
    private static class body_permEndControl extends WordMLControl {
        private body_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            ElementPermEnd nel = createPermEnd(attr, 0);

            ElementList elms = tg.currentParaStatus().elements;

            {
                // goes into the last paragraph if there is one
                if (elms.getLastElement() instanceof ElementPara)
                    ((ElementPara) elms.getLastElement()).getElementBody().addLinked(nel);
                else {
                    // Without assertions, an end with no preceding paragraph is kept in pending
                    // instead of being lost.
                    AssertException._assert(false);
                    tg.currentParaStatus().stack.add(nel);
                }
            }
        }
    }
    private static class tbl_permEndControl extends WordMLControl {
        private tbl_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermEnd nel = createPermEnd(attr, 2);

            // The end goes into the last cell of the last row. With no rows, or an empty last row,
            // it is held in pending.
            if (tg.currentParaStatus().table.getNumRows() == 0 || tg.currentParaStatus().table.getLastRow().getNumCells() == 0) {
                // remember this for the next paragraph
                DebugTrace.trace();
                tg.currentParaStatus().stack.add(nel);
            } else
                tg.currentParaStatus().table.getLastRow().getLastCell().addBody(nel);
        }
    }
    private static class tr_permEndControl extends WordMLControl {
        private tr_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermEnd nel = createPermEnd(attr, 3);

            // With no cells yet the end waits in pending; otherwise it goes into the row's last
            // cell.
            if (tg.currentParaStatus().row.getNumCells() == 0) {
                DebugTrace.trace();
                // remember this for the next paragraph
                tg.currentParaStatus().stack.add(nel);
            } else {
                DebugTrace.trace();
                tg.currentParaStatus().row.getLastCell().addBody(nel);
            }
        }
    }
    private static class tc_permEndControl extends WordMLControl {
        private tc_permEndControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            DebugTrace.trace();
            ElementPermEnd nel = createPermEnd(attr, 4);

            ElementList elms = tg.currentParaStatus().elements;
            if (elms == null || elms.size() == 0) {
                AssertException._assert(false);
                tg.currentParaStatus().stack.add(nel);
            } else
                elms.addLinked(nel);
        }
    }
    private static class tblControl extends WordMLControl {
        private tblControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // The enclosing paragraph is pushed so the table's content stays apart from it.
            // tableLevel is pre-incremented, so the outermost table is level 1. The props pushed
            // here are popped first thing in end2.
            tg.setControls(tableControls);
            tg.pushParaStatusCopy(tg.currentParaStatus());
            tg.currentParaStatus().level = 0;
            tg.currentParaStatus().elements = null;
            tg.currentParaStatus().table = new ElementTable();
            tg.currentParaStatus().table.setLevel(++tg.tableLevel);
            tg.currentParaStatus().deque.push(tg.currentParaStatus().table.getProps());
        }

        @Override
        // @param tg WordMLReader this is operating on.
        void end2(WordMLReader tg, String name) {
            tg.currentParaStatus().deque.pop();
            ElementTable table = tg.currentParaStatus().table;
            // A table with no rows is never added to the document; its status and level still end.
            if (table.getNumRows() == 0) {
                tg.popParaStatus();
                --tg.tableLevel;
                return;
            }

            boolean merge = false;

            // check if the table is absolutely placed, if so we won't merge
            // we can't merge if there is no previous
            if (!table.isAbsPositioned() && tg.paraStatusFromTop(1).elements.size() > 0) {
                // see if these are consecutive tables.  Only tables with no paragraphs between then.
                Element el = tg.paraStatusFromTop(1).elements.getLastElement();
                if (el instanceof ElementTable) {
                    ElementTable old = (ElementTable) el;
                    boolean abs = old.isAbsPositioned();

                    // merge as long as both tables have the same table style (or both have none)
                    if (!abs && ((table.getProps().getStyle().getValue() == null && old.getProps().getStyle().getValue() == null) ||
                            (table.getProps().getStyle().getValue() != null && table.getProps().getStyle().getValue().equals(old.getProps().getStyle().getValue())))) {
                        merge = true;
                        for (int r = 0; r < table.getNumRows(); ++r)
                            old.addRow(table.getRow(r));

                        // update gridcols
                        DebugTrace.traceIf(old.getProps().getGridCols().size() < table.getProps().getGridCols().size());
                        // Only the extra grid columns are copied. If the old table has 3 and the
                        // new one 5, entries 3 and 4 are appended; when the old table is wider
                        // nothing is added.
                        for (int i = old.getProps().getGridCols().size(); i < table.getProps().getGridCols().size(); ++i)
                            old.getProps().getGridCols().add(table.getProps().getGridCols().get(i));
                        table = old;
                        // After a merge, layout points at the old table, so the border pass and
                        // normalize below run on the combined rows. The merge flag keeps the old
                        // table from being added a second time.
                        tg.currentParaStatus().table = old;
                    }
                }
            }

            // Cells carry a CellBordersSet as visitor data. Only last-row cells without a bottom
            // border of their own get one, taken from the row override or else the table props.
            // Every visited cell has its data cleared, so rows already processed are skipped if
            // this table later absorbs another.
            for (int r = 0; r < table.getNumRows(); ++r) {
                ElementRow row = table.getRow(r);
                boolean isLast = (r >= table.getNumRows() - 1);

                // cells of the last row get the bottom border unless one was set
                for (int col = 0; col < row.getNumCells(); ++col) {
                    ElementCell c = row.getCell(col);
                    CellBordersSet bVisit = (CellBordersSet) c.getVisitorData();
                    if (bVisit == null)
                        continue;

                    if (!isLast) {
                        c.setVisitorData(null);
                        continue;
                    }

                    if (isLast && !bVisit.isBottom()) {
                        ElementTableProps pr = row.getProps().getOverride();
                        if (pr == null)
                            pr = tg.currentParaStatus().table.getProps();
                        c.getProps().getBorder().getBottom().assign(pr.getBorder().getBottom(), Property.MODE_INIT_DEST_UNSET);
                    }
                    c.setVisitorData(null);
                }
            }
            table.normalize();

            // give the table props their own copy of the style props
            if (tg.currentParaStatus().tableProps != null) {
                TableStyleProps props = new TableStyleProps(tg.currentParaStatus().tableProps.getTblStyleProps());
                tg.currentParaStatus().tableProps.setTblStyleProps(props);
            }
            tg.currentParaStatus().tableProps = null;
            tg.popParaStatus();
            // The table is added after the pop, to the element list current at that point.
            if (!merge)
                tg.currentParaStatus().elements.addLinked(table);
            --tg.tableLevel;
        }
    }
    private static class tblPrControl extends WordMLControl {
        private tblPrControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            tg.setControls(tablePropControls);
            // Inside a style definition the props go to the style; otherwise they go to the table
            // being read.
            if (tg.currentStyle != null)
                tg.currentParaStatus().tableProps = tg.currentStyle.getTableProps();
            else
                tg.currentParaStatus().tableProps = tg.currentParaStatus().table.getProps();
            // unless says otherwise, we default to autofit
            tg.currentParaStatus().tableProps.getIsAutoFit().setValueNoDirty(true);
            tg.currentParaStatus().deque.push(tg.currentParaStatus().tableProps);
        }

        @Override
        void end2(WordMLReader tg, String name) {
            // tableProps is left pointing at the props pushed in start. tblControl.end2 later
            // copies their style props and clears tableProps.
            tg.currentParaStatus().tableProps = (ElementTableProps) tg.currentParaStatus().deque.peek();
            tg.currentParaStatus().deque.pop();
        }
    }
    private static class tblStylePrControl extends WordMLControl {
        private tblStylePrControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // TableStyles is created on the first tblStylePr and attached to currentStyle, so this
            // tag needs a current style.
            if (tg.tableStyles == null) {
                tg.tableStyles = new TableStyles();
                tg.currentStyle.setTblStyles(tg.tableStyles);
            }
            tg.tableStyle = new TableStyle(attr.getAttribute("w:type"));
            tg.currentParaStatus().deque.push(tg.tableStyle);
            tg.setControls(tableRowCellControls);
        }

        @Override
        void end2(WordMLReader tg, String name) {
            tg.currentParaStatus().deque.pop();
            // The finished style is stored under its own name once its nested tags are done.
            tg.tableStyles.setTableStyle(tg.tableStyle.getName(), tg.tableStyle);
            tg.tableStyle = null;
        }
    }
    private static class tblStyleControl extends WordMLControl {
        private tblStyleControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            String id = attr.getAttribute("w:val");
            ParaStyle s = tg.document.getHeader().getStyle(id);
            // The tag is ignored when the style is unknown or no tblPr is open. The style's props
            // are copied before its id is recorded.
            if (s != null && tg.currentParaStatus().tableProps != null) {
                if (s.getTableProps() != null)
                    tg.currentParaStatus().tableProps.assign(s.getTableProps(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
                tg.currentParaStatus().tableProps.getStyle().setValue(s.getId());
            }
        }
    }
    private static class tblpPrControl extends WordMLControl {
        private tblpPrControl() {
            super();
        }

        @Override
        void start(WordMLReader tg, String name, OfficeXmlUtil.OfficeMLAttributes attr) {
            // Any tblpPr makes the table absolutely placed, which also keeps tblControl.end2 from
            // merging it. Missing anchors get a fixed default, and numeric attributes must parse
            // as integers.
            tg.currentParaStatus().table.setAbsPositioned(true);
            String val = attr.getAttribute("w:leftFromText");
            if (val != null)
                tg.currentParaStatus().table.getProps().setPadding(Integer.parseInt(val), null, null, null);
            val = attr.getAttribute("w:topFromText");
            if (val != null)
                tg.currentParaStatus().table.getProps().setPadding(null, Integer.parseInt(val), null, null);
            val = attr.getAttribute("w:rightFromText");
            if (val != null)
                tg.currentParaStatus().table.getProps().setPadding(null, null, Integer.parseInt(val), null);
            val = attr.getAttribute("w:bottomFromText");
            if (val != null)
                tg.currentParaStatus().table.getProps().setPadding(null, null, null, Integer.parseInt(val));
            val = attr.getAttribute("w:horzAnchor");
            if (val != null)
                tg.currentParaStatus().table.getPositionHorizontalRelative().setDocxPositionRelative(val);
            else
                tg.currentParaStatus().table.getPositionHorizontalRelative().setValue((byte) 2);
            val = attr.getAttribute("w:vertAnchor");
            if (val != null)
                tg.currentParaStatus().table.getPositionVerticalRelative().setDocxPositionRelative(val);
            else
                tg.currentParaStatus().table.getPositionVerticalRelative().setValue((byte) 2);
            val = attr.getAttribute("w:tblpX");
            if (val != null)
                tg.currentParaStatus().table.getLeft().setValue(Integer.parseInt(val));
            val = attr.getAttribute("w:tblpY");
            if (val != null)
                tg.currentParaStatus().table.getTop().setValue(Integer.parseInt(val));
            val = attr.getAttribute("w:tblpXSpec");
            if (val != null) {
                // Other tblpXSpec values leave horizontal justification unset.
                if (!val.equals("left") && !val.equals("center") && !val.equals("right")) {
                    DebugTrace.trace();
                } else
                    tg.currentParaStatus().table.getPositionHorizontal().setDocxJustify(val);
            }
            val = attr.getAttribute("w:tblpYSpec");
            if (val != null) {
                // Other tblpYSpec values are ignored.
                if (val.equals("top") || val.equals("center") || val.equals("bottom"))
                    tg.currentParaStatus().table.getPositionVertical().setValue(VertAlignProperty.parseVertAlign(val));
            }
        }
    }
    /**
     * Pairs a bookmark element with its numeric id until the matching end tag.
     */
    private static class MarkPair {
        public ElementMark mark;
        public int id;

        public MarkPair(ElementMark mk, int id) {
            mark = mk;
            this.id = id;
        }
    }

    private boolean ignorePicture;
    /**
     * Maps binData names to picture indexes in the document header.
     */
    private Map pictureIndexes;
    private ByteArrayOutputStream binData;
    private LinkedList paraStack;
    private static Logger log = Logger.getLogger(WordMLReader.class);
    private static String[] knownStyleProps;
    private LinkedList stateStack;
    private String pictureName;
    private boolean active;
    protected int level;
    private static int counter;
    private static Map documentState;
    private static Map bodyState;
    private static Map paragraphState;
    private static Map runState;
    private static Map tableState;
    private static Map rowState;
    private static Map cellState;
    private static Map sectionState;
    private static Map stylesState;
    private static Map listsState;
    private static Map fontsState;
    private static Map headerState;
    private static Map footnoteState;
    private static Map settingsState;
    private static class binDataControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            reader.pictureName = attrs.getAttribute("w:name");
            reader.binData = new ByteArrayOutputStream();
        }

        @Override
        void applyValue(WordMLReader reader, String tag, String value) throws WordMLException {
            // Text may arrive in several chunks, so it is appended here and base64 decoded only
            // once, at the end.
            try {
                reader.binData.write(value.getBytes());
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
            }
        }

        @Override
        void end2(WordMLReader reader, String tag) throws WordMLException {
            try {
                int index = reader.document.getHeader().addPicture(reader.pictureName, HtmlImage.stringToTypeNoError(reader.pictureName),
                        Base64Encoder.decode(reader.binData.toByteArray()));

                BlockItem bi = reader.currentBlockItem();
                bi.pict.setImageIndex(index);
                reader.binData.close();
                reader.binData = null;

                // This is keyed by w:name so that a later imagedata src with the same name (format
                // 7) finds the index.
                reader.pictureIndexes.put(reader.pictureName, index);
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
            }
        }
    }
    private static class textboxControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            String s = attrs.getAttribute("id");
            if ((s != null) && (s.length() > 0)) {
                reader.currentBlockItem().textbox.getId().setValue(s);
            }
            s = attrs.getAttribute("inset");
            if ((s != null) && (s.length() > 0)) {
                StringTokenizer st = new StringTokenizer(s);
                // StringTokenizer starts with whitespace delimiters, and nextToken(",") switches
                // it to commas. The values are left, top, right and bottom in that order; missing
                // ones keep their current values.
                if (st.hasMoreTokens())
                    reader.currentBlockItem().textbox.setInset(WordMLReader.parseLength(st.nextToken(",")), null, null, null);
                if (st.hasMoreTokens())
                    reader.currentBlockItem().textbox.setInset(null, WordMLReader.parseLength(st.nextToken(",")), null, null);
                if (st.hasMoreTokens())
                    reader.currentBlockItem().textbox.setInset(null, null, WordMLReader.parseLength(st.nextToken(",")), null);
                if (st.hasMoreTokens())
                    reader.currentBlockItem().textbox.setInset(null, null, null, WordMLReader.parseLength(st.nextToken(",")));
            }

            s = attrs.getAttribute("insetmode");
            if ((s != null) && (s.length() > 0)) {
                DebugTrace.trace();
                if (s.equals("auto"))
                    reader.currentBlockItem().textbox.getInsetModeAuto().setValue(true);
                else if (s.equals("custom"))
                    reader.currentBlockItem().textbox.getInsetModeAuto().setValue(false);
                else
                    DebugTrace.trace();
            }

            // apply the CSS style of the shape
            s = attrs.getAttribute("style");
            if (s != null) {
                // applyStyle handles the general CSS; the loop below picks out the textbox-only
                // keys.
                reader.applyShapeStyle(reader.currentBlockItem().textbox, s);
                StringTokenizer st = new StringTokenizer(s);
                while (st.hasMoreTokens()) {
                    String tk = st.nextToken(";");
                    int pos = tk.indexOf(':');
                    String key = tk.substring(0, pos);
                    String value = tk.substring(pos + 1);
                    if (key.equals("mso-fit-shape-to-text")) {
                        // VML also writes booleans as "t", so that is accepted as well as anything
                        // isTrue accepts.
                        reader.currentBlockItem().textbox.getFitShapeToText().setValue(WordMLReader.isOn(value) || "t".equals(value));
                    } else if (key.equals("mso-next-textbox")) {
                        reader.currentBlockItem().textbox.getNextTextbox().setValue(value);
                    } else if (key.equals("v-text-anchor")) {
                        reader.currentBlockItem().textbox.getTextAnchor().setDocxAnchor(value);
                    } else if (key.equals("layout-flow")) {
                        reader.currentBlockItem().textbox.getLayoutFlow().setDocxLayoutFlow(value);
                    } else if (DebugTrace.isDebugEnabled()) {
                        boolean valid = false;
                        for (String tp : WordMLReader.rightKeys)
                            if (tp.equals(key)) {
                                valid = true;
                                break;
                            }
                        DebugTrace.traceIf(!valid);
                    }
                }
            }
            reader.setControls(WordMLReader.txbxControls);
        }
    }
    private static class shapeControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) {
            String s = attrs.getAttribute("alt");
            // looking for tags as alt text
            if ((s != null) && (s.length() > 0)) {
                // Only alt text that starts like a wr tag is parsed. A TagException means ordinary
                // alt text and is ignored.
                if (s.startsWith("<wr:") || s.startsWith("</wr:")) {
                    try {
                        reader.currentBlockItem().pict.setTag(BaseTag.factory(s, 0, true));
                    }
                    catch (TagException e) {
                        // not a tag
                    }
                }
            }
            s = attrs.getAttribute("type");
            if (s == null)
                return;

            if (s.equals("#_x0000_t75")) {
                // encapsulated picture
                reader.currentBlockItem().pict.setLegit(true);
            } else if (s.equals("#_x0000_t202")) {
                // textbox
                reader.currentBlockItem().textbox = new ElementTextbox(reader.currentBlockItem().pict);
                // From here on block is the textbox and pict is null, so later code that reads
                // pict no longer sees this shape as a picture.
                reader.currentBlockItem().block = reader.currentBlockItem().textbox;
                reader.currentBlockItem().pict = null;
                reader.currentBlockItem().block.getBorder().setWidthNoDirty(20);  // 20 twips
            } else {
                // Unknown shape types return before enterState, so their child elements are not
                // read in shape state.
                return; // unknown
            }

            if (reader.currentBlockItem().textbox != null) {
                s = attrs.getAttribute("id");
                if (s != null)
                    reader.currentBlockItem().textbox.getId().setValue(s);
            }

            s = attrs.getAttribute("stroked");
            if ((s != null) && s.equals("f"))
                reader.currentBlockItem().block.getBorder().setTypeNoDirty(12);

            s = attrs.getAttribute("filled");
            if ((s != null) && (s.equals("f")))
                // not filled, so no background
                reader.currentBlockItem().block.getBackground().setBackPatternNoDirty(-1);

            s = attrs.getAttribute("strokecolor");
            if ((s != null) && (s.length() > 0))
                reader.currentBlockItem().block.getBorder().getColor().setValue(s);

            s = attrs.getAttribute("strokeweight");
            if ((s != null) && (s.length() > 0))
                reader.currentBlockItem().block.getBorder().setWidth(WordMLReader.parseLength(s));
            // The theme colour is worked out only after the border colour and width are final. The
            // same holds for the background below.
            reader.currentBlockItem().block.getBorder().calculateColor(reader.getTheme2());

            // This is read after filled, so a fillcolor turns the background back on with pattern
            // 0 even when filled="f".
            s = attrs.getAttribute("fillcolor");
            if ((s != null) && (s.length() > 0)) {
                reader.currentBlockItem().block.getBackground().getColorBackground().setValue(s);
                reader.currentBlockItem().block.getBackground().setBackPattern(0);
            }
            reader.currentBlockItem().block.getBackground().calculateColor(reader.getTheme2());

            // Both relative positions are reset before applyStyle, so the shape's style can still
            // set them.
            reader.currentBlockItem().block.getPositionHorizontalRelative().setValueNoDirty((byte) 0);
            reader.currentBlockItem().block.getPositionVerticalRelative().setValueNoDirty((byte) 0);

            // apply the CSS style of the shape
            reader.applyShapeStyle(reader.currentBlockItem().block, attrs.getAttribute("style"));

            s = attrs.getAttribute("o:gfxdata");
            if ((s != null) && (s.length() > 0))
                reader.currentBlockItem().block.getGfxdata().setValue(s);

            reader.setControls(WordMLReader.vmlControls);
        }

        @Override
        void end2(WordMLReader reader, String tag) throws WordMLException {
            if (reader.currentBlockItem().block instanceof ElementPict) {
                ElementPict pict = reader.currentBlockItem().pict;
                // An index of -1 means no image data was found for the shape, so it is treated as
                // not a picture.
                if (pict.getImageIndex() == -1)
                    pict.setLegit(false);
                if (!pict.isLegit())
                    return;     // not a picture, no data
                // no side padding for this wrap type
                if (reader.currentBlockItem().block.getWrap().getValue() == 110) {
                    reader.currentBlockItem().block.setPadding(0, null, 0, null);
                }

                // the sizes come from the picture data
                try {
                    DocHeader.PictData pd = reader.document.getHeader().getPicture(pict.getImageIndex());
                    if ((pd.getBitmapType() == 9) || (pd.getBitmapType() == 7)) {
                        // use the positional sizes for these bitmap types
                        pict.setPixelWidth((reader.currentBlockItem().block.getWidth().getValue() * reader.dpi + 720) / 1440);
                        pict.setPixelHeight((reader.currentBlockItem().block.getHeight().getValue() * reader.dpi + 720) / 1440);
                    } else {
                        ImageInfo ii = ImageHandler.readBitmapHeader(pd.getData(), pd.getBitmapType(), reader.dpi, reader.dpi);
                        pict.setPixelWidth(ii.getSizeX());
                        pict.setPixelHeight(ii.getSizeY());

                        // actual size of uncropped image
                        int tmp = (pict.getWidth().getValue() + pict.getCrop().getLeft() + pict.getCrop().getRight()) * 100;
                        // An image with no stored DPI reports -1 and falls back to the reader's
                        // dpi.
                        tmp = tmp * (ii.getDpiX() == -1 ? reader.dpi : ii.getDpiX());
                        tmp = tmp / (ii.getSizeX() * 72 * 20);
                        // A very small result would truncate to 0, so the scale never drops below
                        // 1.
                        pict.getxScale().setValueNoDirty(Math.max(tmp, 1));

                        tmp = (reader.currentBlockItem().block.getHeight().getValue() + pict.getCrop().getTop() + pict.getCrop().getBottom()) * 100;
                        tmp = tmp * (ii.getDpiY() == -1 ? reader.dpi : ii.getDpiY());
                        tmp = tmp / (ii.getSizeY() * 72 * 20);
                        pict.getyScale().setValueNoDirty(Math.max(tmp, 1));
                    }
                }
                catch (IOException e)
                {
                    throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                }
            }
        }
    }
    private static class imagedataControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            if (reader.templateFormat == ProcessReport.TEMPLATE_TYPE_WORD_11) {
                String s = attrs.getAttribute("src");
                if ((s != null) && (s.length() > 0)) {
                    reader.pictureName = s;
                    // Format 7 carries the picture inline in a binData element, found here by its
                    // name; a src with none, such as a linked image, sets no index. Other formats
                    // load it through the relationship id.
                    Integer idx = (Integer) reader.pictureIndexes.get(s);
                    if (idx != null)
                        reader.currentBlockItem().pict.setImageIndex(idx);
                }
            } else {
                String id = attrs.getAttribute("r:id");
                // Without r:id there is no image. Marking the picture not legit makes the shape
                // and pict ends drop it. pict may be null when the shape became a textbox.
                if (id == null || id.length() == 0) {
                    if (reader.currentBlockItem().pict != null)
                        reader.currentBlockItem().pict.setLegit(false);
                    return;     // not a valid picture - skip it
                }
                reader.addImageRel(id);
            }

            String s = attrs.getAttribute("o:title");
            if ((s != null) && (s.length() > 0))
                reader.currentBlockItem().pict.setName(s);

            s = attrs.getAttribute("croptop");
            if (s != null)
                reader.currentBlockItem().pict.setCrop(null, WordMLReader.parseLength(s), null, null);
            s = attrs.getAttribute("cropleft");
            if (s != null)
                reader.currentBlockItem().pict.setCrop(WordMLReader.parseLength(s), null, null, null);
            s = attrs.getAttribute("cropright");
            if (s != null)
                reader.currentBlockItem().pict.setCrop(null, null, WordMLReader.parseLength(s), null);
            s = attrs.getAttribute("cropbottom");
            if (s != null)
                reader.currentBlockItem().pict.setCrop(null, null, null, WordMLReader.parseLength(s));
        }
    }
    private static class srcRectControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) {
            int l = 0;
            int t = 0;
            int r = 0;
            int b = 0;

            String s = attrs.getAttribute("l");
            // A non-integer value makes parseInt throw NumberFormatException.
            if (s != null)
                l = Integer.parseInt(s);
            s = attrs.getAttribute("r");
            if (s != null)
                r = Integer.parseInt(s);
            s = attrs.getAttribute("t");
            if (s != null)
                t = Integer.parseInt(s);
            s = attrs.getAttribute("b");
            if (s != null)
                b = Integer.parseInt(s);

            // Missing attributes count as 0. When all four are zero, the existing crop values are
            // kept.
            if ((l == 0) && (t == 0) && (r == 0) && (b == 0))
                return;     // none

            // srcRect edges are fractions of the uncropped image in units of 1/100000. The
            // uncropped width is therefore the shown width divided by the part left after
            // cropping. Example: width 1440 twips with l=25000 and r=25000 gives d0 = 1440 / 0.5 =
            // 2880, and a left crop of 25000 * 2880 / 100000 = 720 twips.
            float d0 = (int) (reader.currentBlockItem().block.getWidth().getValue() / (1 - (float) l/100000 - (float) r/100000));
            float d1 = (int) (reader.currentBlockItem().block.getHeight().getValue() / (1 - (float) t/100000 - (float) b/100000));

            if (l != 0)
                reader.currentBlockItem().pict.setCrop((int) (((float) l * d0 / 100000) + 0.5f), null, null, null);
            if (r != 0)
                reader.currentBlockItem().pict.setCrop(null, null, (int) (((float) r * d0 / 100000) + 0.5f), null);
            if (t != 0)
                reader.currentBlockItem().pict.setCrop(null, (int) (((float) t * d1 / 100000) + 0.5f), null, null);
            if (b != 0)
                reader.currentBlockItem().pict.setCrop(null, null, null, (int) (((float) b * d1 / 100000) + 0.5f));
        }
    }
    /**
     * Holds the element being built for the current pict or object. block is the general view, and
     * the other fields hold the typed views.
     */
    private static class BlockItem {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative chartNative;
        public ElementDrawing drawing;
    }
    private static class pictControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            // Each pict gets its own block item. block and pict point to the same element until a
            // shape changes them.
            BlockItem bi = reader.addBlockItem();
            ElementPict pict = new ElementPict();
            bi.block = bi.pict = pict;
            reader.setControls(WordMLReader.binaryObjectControls);

            try {
                // start capturing the stream
                reader.xmlHandler.beginFragment();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
            }
        }

        @Override
        void end2(WordMLReader reader, String tag) throws WordMLException {
            boolean discarded = false;
            try {
                // Ignored pictures are left out of the body. Only the block item is popped, and
                // pictureName is left as it is.
                if (reader.ignorePicture) {
                    reader.removeBlockItem();
                } else {
                    // The order of preference is a legit picture, then a non-picture block such as
                    // a textbox, then in format 8 the raw captured XML as a drawing. Anything else
                    // adds nothing to the body.
                    if ((reader.currentBlockItem().pict != null) && (reader.currentBlockItem().pict.isLegit())) {
                        reader.currentParaStatus().elements.add(reader.currentBlockItem().pict);
                    } else {
                        if ((reader.currentBlockItem().block != null) && !(reader.currentBlockItem().block instanceof ElementPict))
                            reader.currentParaStatus().elements.add(reader.currentBlockItem().block);
                        else if (reader.templateFormat == ProcessReport.TEMPLATE_TYPE_DOCX) {
                            try {
                                // This is set before endFragment because endFragment consumes the
                                // capture. The finally block then skips discardFragment, and it
                                // skips it too if endFragment throws.
                                discarded = true;
                                String s = reader.xmlHandler.endFragment();
                                List prts = reader.parseDrawingImages(s);
                                ElementDrawing drawing = new ElementDrawing();
                                drawing.setXmlDrawing(s);
                                drawing.addAllMedia(prts);
                                reader.currentParaStatus().elements.add(drawing);
                            }
                            catch (IOException e) {
                                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                            }
                            catch (TinyException e) {
                                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                            }
                        }
                    }
                    reader.removeBlockItem();
                    reader.pictureName = null;
                }
            }
            finally {
                // Every beginFragment from start is closed here by discardFragment unless the
                // capture was already ended. This covers the ignorePicture path and exceptions.
                try {
                    if (!discarded)
                        // always reset the capture
                        reader.xmlHandler.discardFragment();
                }
                catch (IOException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                }
            }
        }
    }
    private static class OLEObjectControl extends WordMLControl {
        @Override
        void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws TinyException, WordMLException {
            String id = attrs.getAttribute("r:id");
            if ((id != null) && (id.length() > 0)) {
                reader.currentBlockItem().object.set_rIdObject(id);
                reader.addEmbedRel(id);
            }

            String prog = attrs.getAttribute("ProgID");
            // The name is set even when ProgID is absent.
            reader.currentBlockItem().object.setName(prog);
        }
    }
    private static class objectControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            BlockItem bi = reader.addBlockItem();
            ElementObject object = new ElementObject(reader.templateFormat);
            bi.object = object;
            // ElementObject is assigned to pict too, so picture steps such as image data and crop
            // apply to the object.
            bi.block = bi.pict = object;
            reader.setControls(WordMLReader.objectControls);
            try {
                // start capturing the stream
                reader.xmlHandler.beginFragment();
            }
            catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
            }
        }

        @Override
        void end2(WordMLReader reader, String tag) throws TinyException, WordMLException {
            try {
                ElementObject object = reader.currentBlockItem().object;

                try {
                    // Without an r:id there is no embedded file. The capture is dropped and a
                    // picture of the last rendering is added instead.
                    if (object.get_rIdObject() == null) {
                        reader.xmlHandler.discardFragment();
                        WordMLReader.log.warn("Embedded OLE Object " + object.getName() + " has no embedded file. Replacing with picture of last rendering.");
                        ElementPict pict = new ElementPict(object);         // picture of the last rendering
                        reader.currentParaStatus().elements.add(pict);
                        return;
                    }

                    object.setXmlObject(reader.xmlHandler.endFragment());
                }
                catch (IOException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                }
                reader.currentParaStatus().elements.add(object);
            } finally {
                // The block item is popped on every path, including the early return and
                // exceptions.
                reader.removeBlockItem();
                reader.pictureName = null;
            }
        }
    }
    private static class txbxContentControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            // save the paragraph status and switch to the textbox body
            reader.pushParaStatusCopy(reader.currentParaStatus());
            reader.currentParaStatus().elements = reader.currentBlockItem().textbox.getElementBody();
            reader.setControls(WordMLReader.bodyBlockControls);
        }

        @Override
        void end2(WordMLReader reader, String tag) throws TinyException, WordMLException {
            // back to the paragraph status saved in start
            reader.popParaStatus();
        }
    }
    private static class strokeControl extends WordMLControl {
        @Override
        public void start(WordMLReader reader, String tag, OfficeXmlUtil.OfficeMLAttributes attrs) throws WordMLException {
            String s = attrs.getAttribute("color");
            if ((s != null) && (s.length() > 0)) {
                DebugTrace.trace();
                reader.currentBlockItem().block.getBorder().getColor().setValue(s);
            }
            s = attrs.getAttribute("dashstyle");
            if ((s != null) && (s.length() > 0)) {
                // "solid" is tested first and "dash" before "dot", so a value naming both, such as
                // "dashdot", becomes type 11. Other values leave the border type unchanged.
                if (s.equals("solid"))
                    reader.currentBlockItem().block.getBorder().setType(1);
                else if (s.contains("dash"))
                    reader.currentBlockItem().block.getBorder().setType(11);
                else if (s.contains("dot"))
                    reader.currentBlockItem().block.getBorder().setType(9);
            }
        }
    }

    /*
     * Control maps. The anchor, position, graphic, pic and blip fill maps are pushed by the
     * controls below when their element starts.
     */
    private static Map blockMap;
    private static Map addPictureMap;
    private static Map containsKeyMap;
    private static Map endsWithMap;
    private boolean inParagraph;
    protected ArrayList controlStack;
    protected ArrayList mapStack;
    private Map verticalPositions = new HashMap<>();
    private Map verticalRelatives = new HashMap<>();
    private static String[] tokenNames;
    private static class blipControl extends WordMLControl {
        private blipControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String relId = attributes.getAttribute("r:embed");
            if (relId != null) {
                reader.addImageRel(relId);
            }
        }

        @Override
        void end2(WordMLReader reader, String name) throws TinyException, WordMLException {
            if (!reader.currentBlockItem().pict.isLegit()) {
                return;
            }
            try {
                DocHeader.PictData picture = reader.document.getHeader().getPicture(reader.currentBlockItem().pict.getImageIndex());
                // bitmap types 7 and 9 take their pixel size from the element's extent
                if (picture.getBitmapType() == 9 || picture.getBitmapType() == 7) {
                    reader.currentBlockItem().pict
                            .setPixelWidth((reader.currentBlockItem().block.getWidth().getValue() * reader.dpi + 720)
                            / 1440);
                    reader.currentBlockItem().pict
                            .setPixelHeight((reader.currentBlockItem().block.getHeight().getValue() * reader.dpi
                            + 720) / 1440);
                    return;
                }
                ImageInfo info = ImageHandler.readBitmapHeader(reader.document.getHeader().getPicture(reader.currentBlockItem().pict.getImageIndex())
                        .getData(), picture.getBitmapType(), reader.dpi,
                        reader.dpi);
                reader.currentBlockItem().pict.setPixelWidth(info.getSizeX());
                reader.currentBlockItem().pict.setPixelHeight(info.getSizeY());
                int xScale = (reader.currentBlockItem().block.getWidth().getValue() + reader.currentBlockItem().pict.getCrop().getLeft()
                        + reader.currentBlockItem().pict.getCrop().getRight()) * 100
                        * (info.getDpiX() == -1 ? reader.dpi : info.getDpiX())
                        / (info.getSizeX() * 72 * 20);
                reader.currentBlockItem().pict.getxScale().setValue(Math.max(xScale, 1));
                int yScale = (reader.currentBlockItem().block.getHeight().getValue() + reader.currentBlockItem().pict.getCrop().getTop()
                        + reader.currentBlockItem().pict.getCrop().getBottom()) * 100
                        * (info.getDpiY() == -1 ? reader.dpi : info.getDpiY())
                        / (info.getSizeY() * 72 * 20);
                reader.currentBlockItem().pict.getyScale().setValue(Math.max(yScale, 1));
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
            }
        }
    }
    private static class spPrControl extends WordMLControl {
        private spPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            try {
                reader.xmlHandler.beginFragment();
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
            }
        }

        @Override
        void end2(WordMLReader reader, String name) throws TinyException, WordMLException {
            try {
                reader.currentBlockItem().pict.getSpPr().setValue(reader.xmlHandler.endFragment());
                return;
            } catch (IOException e) {
                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
            }
        }
    }
    private static class blipFillControl extends WordMLControl {
        private blipFillControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.setControls(WordMLReader.blipControls);
        }
    }
    private static class cNvPrControl extends WordMLControl {
        private cNvPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.pictureName = attributes.getAttribute("name");
            reader.currentBlockItem().pict.setName(reader.pictureName);
        }
    }
    private static class nvPicPrControl extends WordMLControl {
        private nvPicPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.setControls(WordMLReader.picPropsControls);
        }
    }
    private static class picControl extends WordMLControl {
        private picControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.setControls(WordMLReader.picPartControls);
        }
    }
    private static class chartDgmRelIdsControl extends WordMLControl {
        private chartDgmRelIdsControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws TinyException {
            DrawingImporter importer = new DrawingImporter(reader.ooxmlPackage);
            importer.importDiagram(attributes.getAttribute("r:dm"), reader.document.getHeader(), true);
            importer.importDiagram(attributes.getAttribute("r:lo"), reader.document.getHeader(), true);
            importer.importDiagram(attributes.getAttribute("r:qs"), reader.document.getHeader(), true);
            importer.importDiagram(attributes.getAttribute("r:cs"), reader.document.getHeader(), true);
            reader.currentBlockItem().drawing = importer.getDrawing();
        }
    }
    private static class chartControl extends WordMLControl {
        private chartControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            // a picture name that is a tag makes a tag chart, anything else a native chart
            boolean isTag = false;
            try {
                isTag = BaseTag.factory(reader.pictureName, 0, true) != null;
            } catch (TagException e) {}
            if (isTag) {
                reader.currentBlockItem().block = reader.currentBlockItem().chart = ElementChart.fromPict(reader.currentBlockItem().pict);
                String relId = attributes.getAttribute("r:id");
                String chartPath = "word/" + reader.ooxmlPackage.findRelationship(relId).getTarget();
                try {
                    byte[] chartXml = reader.ooxmlPackage.readEntry(chartPath);
                    if (chartXml != null && chartXml.length != 0) {
                        reader.currentBlockItem().chart.setPart(chartPath.substring(chartPath.lastIndexOf('/') + 1), new String(chartXml, "UTF8"));
                        String windowsPath = FileUtil.toWindowsSeparators(chartPath);
                        int lastSlash = windowsPath.lastIndexOf(92);
                        String relsPath = windowsPath.substring(0, lastSlash) + "\\_rels" + windowsPath.substring(lastSlash) + ".rels";
                        byte[] rels = reader.ooxmlPackage.readEntry(relsPath);
                        if (rels != null) {
                            reader.document.getHeader().addChartRelFile(relsPath, rels);
                            reader.currentBlockItem().chart.setRelsPart(relsPath.substring(relsPath.lastIndexOf('\\') + 1), new String(rels, "UTF8"));
                            XmlDocument relsDoc;
                            try {
                                relsDoc = XmlDocument.parse(new ByteArrayInputStream(rels));
                            } catch (TinyException e) {
                                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                            }
                            for (Iterator iterator = relsDoc.selectNodesWithNamespaces("ns",
                                    "http://schemas.openxmlformats.org/package/2006/relationships", "//ns:Relationship")
                                    .iterator(); iterator.hasNext();) {
                                XmlElement2 relationship = (XmlElement2) iterator.next();
                                String target = relationship.getAttributeValue("Target");
                                String type = relationship.getAttributeValue("Type");
                                if (target != null) {
                                    String partPath = FileUtil.joinPath("word/charts/", target);
                                    byte[] partData = reader.ooxmlPackage.readEntry(partPath);
                                    // the workbook its rels and c:externalData name goes along, as ChartPartWriter copies a tagged chart's
                                    if (TextUtil.endsWithIgnoreCase(target, ".xlsx") && partData != null)
                                        reader.currentBlockItem().chart.setExcelFile(partPath, partData, true);
                                    if (!target.startsWith("colors") && !target.startsWith("style")) {
                                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes"
                                                .equals(type)) {
                                            int drawingIndex = reader.document.getHeader().addChartDrawing(partData);
                                            reader.currentBlockItem().chart.addReferencedDrawing(drawingIndex);
                                            continue;
                                        }
                                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"
                                                .equals(type)) {
                                            String picPath = "word/"
                                                    + ImageHandler.ensureCorrectExtension(target, partData).substring(3);
                                            int picIndex;
                                            if (reader.pictureIndexes.containsKey(picPath)) {
                                                picIndex = (Integer) reader.pictureIndexes.get(picPath);
                                            } else {
                                                picIndex = reader.document.getHeader()
                                                        .addPicture(picPath, HtmlImage.stringToTypeNoError(partPath), partData);
                                                reader.pictureIndexes.put(picPath, new Integer(picIndex));
                                            }
                                            reader.currentBlockItem().chart.addChartRelIndex(picIndex, relationship.getAttributeValue("Id"));
                                        }
                                        continue;
                                    }
                                    reader.currentBlockItem().chart.addReferencedFile(partPath, reader.ooxmlPackage.getContentTypeForPart("/" + partPath), partData);
                                }
                            }
                        }
                    } else {
                        reader.currentBlockItem().chart.setPartXml(null);
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                }
            } else {
                reader.currentBlockItem().block = reader.currentBlockItem().chartNative = new ElementChartNative(reader.currentBlockItem().pict, reader.document);
                String relId = attributes.getAttribute("r:id");
                String chartPath = "word/" + reader.ooxmlPackage.findRelationship(relId).getTarget();
                byte[] chartXml = reader.ooxmlPackage.readEntry(chartPath);
                try {
                    if (chartXml != null && chartXml.length > 0) {
                        String chartXmlString = new String(chartXml, "UTF8");
                        reader.currentBlockItem().chartNative.setChartXmlString(chartXmlString);
                        reader.currentBlockItem().chartNative.setAxisTitles();
                        String windowsPath = FileUtil.toWindowsSeparators(chartPath);
                        int lastSlash = windowsPath.lastIndexOf(92);
                        String relsPath = windowsPath.substring(0, lastSlash) + "\\_rels" + windowsPath.substring(lastSlash) + ".rels";
                        byte[] rels = reader.ooxmlPackage.readEntry(relsPath);
                        if (rels != null) {
                            reader.document.getHeader().addChartRelFile(relsPath, rels);
                            reader.currentBlockItem().chartNative.setChartRelsPart(new String(rels, "UTF8"));
                            XmlDocument relsDoc;
                            try {
                                relsDoc = XmlDocument.parse(new ByteArrayInputStream(rels));
                            } catch (TinyException e) {
                                throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                            }
                            XmlNodeList relationships = relsDoc.selectNodesWithNamespaces("ns", "http://schemas.openxmlformats.org/package/2006/relationships",
                                    "//ns:Relationship");
                            boolean oleFound = false;
                            boolean xlsxFound = false;
                            for (Iterator iterator = relationships.iterator(); iterator.hasNext();) {
                                XmlElement2 relationship = (XmlElement2) iterator.next();
                                String target = relationship.getAttributeValue("Target");
                                String type = relationship.getAttributeValue("Type");
                                if (type.endsWith("/oleObject")) {
                                    oleFound = true;
                                }
                                if (TextUtil.endsWithIgnoreCase(target, ".xlsx")) {
                                    String xlsxPath = target;
                                    boolean embedded;
                                    byte[] xlsxData;
                                    if (FileUtil.pathType(xlsxPath) == 1 && !new File(xlsxPath).isAbsolute()) {
                                        embedded = true;
                                        xlsxPath = FileUtil.joinPath("word/charts/", xlsxPath);
                                        xlsxData = reader.ooxmlPackage.readEntry(xlsxPath);
                                    } else {
                                        // a workbook outside of the package (a path on this machine, a share or a URL) is not read
                                        throw new IOException("The chart's workbook is not a part of the template: " + xlsxPath);
                                    }
                                    reader.currentBlockItem().chartNative.setExcelFile(xlsxPath, xlsxData, embedded);
                                    OoxmlPackage xlsxPackage = new OoxmlPackage(9, new ByteArrayInputStream(xlsxData));
                                    XlsxReader xlsxReader = new XlsxReader(xlsxPackage, 0);
                                    xlsxPackage.convertDocument(xlsxReader);
                                    Document xlsxDocument = xlsxReader.getDocument();
                                    reader.currentBlockItem().chartNative.setExcelFile(xlsxPath, xlsxDocument);
                                    xlsxFound = true;
                                    continue;
                                }
                                if (target != null) {
                                    String partPath = FileUtil.joinPath("word/charts/", target);
                                    byte[] partData = reader.ooxmlPackage.readEntry(partPath);
                                    if (!target.startsWith("colors") && !target.startsWith("style")) {
                                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes"
                                                .equals(type)) {
                                            int drawingIndex = reader.document.getHeader().addChartDrawing(partData);
                                            reader.currentBlockItem().chartNative.addReferencedDrawing(drawingIndex);
                                            continue;
                                        }
                                        if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"
                                                .equals(type)) {
                                            String picPath = "word/"
                                                    + ImageHandler.ensureCorrectExtension(target, partData).substring(3);
                                            int picIndex;
                                            if (reader.pictureIndexes.containsKey(picPath)) {
                                                picIndex = (Integer) reader.pictureIndexes.get(picPath);
                                            } else {
                                                picIndex = reader.document.getHeader()
                                                        .addPicture(picPath, HtmlImage.stringToTypeNoError(partPath), partData);
                                                reader.pictureIndexes.put(picPath, new Integer(picIndex));
                                            }
                                            reader.currentBlockItem().chartNative.addReferencedPic(picIndex, relationship.getAttributeValue("Id"));
                                        }
                                        continue;
                                    }
                                    reader.currentBlockItem().chartNative.addReferencedFile(partPath, partData);
                                }
                            }
                            if (!xlsxFound) {
                                String message = "Embedded XLSX data not found for native chart.";
                                if (oleFound) {
                                    message = message + " OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported.";
                                }
                                throw new WordMLException(new TemplateParseException(message), 2, reader.getPath(), reader.elementIndex);
                            }
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                } catch (TinyException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                } catch (IOException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                }
            }
        }
    }
    private static class graphicDataControl extends WordMLControl {
        private graphicDataControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.setControls(WordMLReader.graphicUriControls);
        }
    }
    private static class graphicControl extends WordMLControl {
        private graphicControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.setControls(WordMLReader.graphicDataControls);
        }
    }
    private static class bitmap_docPrControl extends WordMLControl {
        private bitmap_docPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            String descr = attributes.getAttribute("descr");
            if (descr == null) {
                descr = attributes.getAttribute("name");
                if (descr == null) {
                    descr = "Image" + (reader.getDocument().getHeader().getNumPictures() + 1);
                }
            }
            reader.pictureName = descr;
            reader.currentBlockItem().pict.setName(reader.pictureName);
            if (descr.startsWith("<wr:") || descr.startsWith("</wr:")) {
                try {
                    BaseTag tag = BaseTag.factory(descr, 0, true);
                    reader.currentBlockItem().pict.setTag(tag);
                } catch (TagException e) {
                    throw new WordMLException(e, 2, reader.getPath(), reader.elementIndex);
                }
            }
        }
    }
    private static class wrapTopAndBottomControl extends WordMLControl {
        private wrapTopAndBottomControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 98);
        }
    }
    private static class wrapTightControl extends WordMLControl {
        private wrapTightControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 116);
        }
    }
    private static class wrapThroughControl extends WordMLControl {
        private wrapThroughControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 104);
        }
    }
    private static class wrapSquareControl extends WordMLControl {
        private wrapSquareControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 115);
        }
    }
    private static class wrapNoneControl extends WordMLControl {
        private wrapNoneControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWrap().setValue((byte) 110);
        }
    }
    private static class extentControl extends WordMLControl {
        private extentControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getWidth().setValue(Math.max(OfficeXmlUtil.parseEmuToTwips(attributes.getAttribute("cx")), 1));
            reader.currentBlockItem().block.getHeight().setValue(Math.max(OfficeXmlUtil.parseEmuToTwips(attributes.getAttribute("cy")), 1));
        }
    }
    private static class effectExtentControl extends WordMLControl {
        private effectExtentControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String left = attributes.getAttribute("l");
            String top = attributes.getAttribute("t");
            String right = attributes.getAttribute("r");
            String bottom = attributes.getAttribute("b");
            ElementPict pict = reader.currentBlockItem().pict;
            pict.setEffectExtent(pict.getEffectExtent().overlay(left != null ? OfficeXmlUtil.parseEmuToTwips(left) : null,
                    top != null ? OfficeXmlUtil.parseEmuToTwips(top) : null, right != null ? OfficeXmlUtil.parseEmuToTwips(right) : null,
                    bottom != null ? OfficeXmlUtil.parseEmuToTwips(bottom) : null));
        }
    }
    private static class positionV_posOffsetControl extends WordMLControl {
        private positionV_posOffsetControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader reader, String name, String value) throws WordMLException {
            reader.currentBlockItem().block.getTop().setValue(OfficeXmlUtil.parseEmuToTwips(value));
        }
    }
    private static class positionV_alignControl extends WordMLControl {
        private positionV_alignControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader reader, String name, String value) throws WordMLException {
            reader.currentBlockItem().block.getPositionVertical().setValue(VertAlignProperty.parseVertAlign(value));
        }
    }
    private static class positionVControl extends WordMLControl {
        private positionVControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getPositionVerticalRelative().setDocxPositionV(attributes.getAttribute("relativeFrom"));
            reader.setControls(WordMLReader.positionVControls);
        }
    }
    private static class positionH_alignControl extends WordMLControl {
        private positionH_alignControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader reader, String name, String value) throws WordMLException {
            if (!value.equals("left") && !value.equals("center") && !value.equals("right")) {
                DebugTrace.trace();
            } else {
                reader.currentBlockItem().block.getPositionHorizontal().setDocxJustify(value);
            }
        }
    }
    private static class positionH_posOffsetControl extends WordMLControl {
        private positionH_posOffsetControl() {
            super();
        }

        @Override
        void applyValue(WordMLReader reader, String name, String value) throws WordMLException {
            reader.currentBlockItem().block.getLeft().setValue(OfficeXmlUtil.parseEmuToTwips(value));
        }
    }
    private static class positionHControl extends WordMLControl {
        private positionHControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            reader.currentBlockItem().block.getPositionHorizontalRelative().setDocxPositionH(attributes.getAttribute("relativeFrom"));
            reader.setControls(WordMLReader.positionHControls);
        }
    }
    private static class anchorControl extends WordMLControl {
        private anchorControl() {
            super();
        }

        @Override
        public void start(WordMLReader reader, String name, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String allowOverlap = attributes.getAttribute("allowOverlap");
            if (allowOverlap != null) {
                reader.currentBlockItem().block.getAllowOverlap().setValue(WordMLReader.parseBoolean(allowOverlap));
            }
            String behindDoc = attributes.getAttribute("behindDoc");
            if (behindDoc != null) {
                ((ElementPict) reader.currentBlockItem().block).getBehindDoc().setValue(WordMLReader.parseBoolean(behindDoc));
            }
            String hidden = attributes.getAttribute("hidden");
            if (hidden != null) {
                reader.currentBlockItem().block.getVisible().setValue(!WordMLReader.parseBoolean(hidden));
            }
            String relativeHeight = attributes.getAttribute("relativeHeight");
            if (relativeHeight != null) {
                reader.currentBlockItem().block.getzIndex().setValue(Integer.parseInt(relativeHeight));
            }
            String distLeft = attributes.getAttribute("distL");
            if (distLeft != null) {
                reader.currentBlockItem().block.setPadding(OfficeXmlUtil.parseEmuToTwips(distLeft), null, null, null);
            }
            String distRight = attributes.getAttribute("distR");
            if (distRight != null) {
                reader.currentBlockItem().block.setPadding(null, null, OfficeXmlUtil.parseEmuToTwips(distRight), null);
            }
            String distTop = attributes.getAttribute("distT");
            if (distTop != null) {
                reader.currentBlockItem().block.setPadding(null, OfficeXmlUtil.parseEmuToTwips(distTop), null, null);
            }
            String distBottom = attributes.getAttribute("distB");
            if (distBottom != null) {
                reader.currentBlockItem().block.setPadding(null, null, null, OfficeXmlUtil.parseEmuToTwips(distBottom));
            }
            String layoutInCell = attributes.getAttribute("layoutInCell");
            if (layoutInCell != null) {
                reader.currentBlockItem().block.getLayoutInCell().setValue(WordMLReader.parseBoolean(layoutInCell));
            }
            reader.setControls(WordMLReader.anchorDrawingControls);
        }
    }

    private static int instanceCount;
    // element name to handler maps, one per parent element context
    private static Map rootControls;
    private static Map pPrControls;
    private static Map rPrControls;
    private static Map tblControls;
    private static Map tblPrControls;
    private static Map trControls;
    private static Map tcControls;
    private static Map tcPrControls;
    private static Map sectPrControls;
    private static Map hdrControls;
    private static Map ftrControls;
    private static Map numberingControls;
    private static Map fontsControls;
    private static Map footnotesControls;
    static private class ptabControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            ensureLtrChar(tg);
            ElementTab elTab = new ElementTab();
            elTab.setAbsolute(true);
            TabAttributes tab = new TabAttributes();
            // The leader and alignment pass through the docx parsers of TabAttributes before being
            // copied onto the tab element.
            String str = attsAll.getAttribute("w:leader");
            if (str != null) {
                tab.setDocxLeader(str);
                elTab.setLeader(tab.getLeader());
            }
            str = attsAll.getAttribute("w:alignment");
            if (str != null) {
                tab.setDocxTabStop(str);
                elTab.setAlignment(tab.getTabStop());
            }
            str = attsAll.getAttribute("w:relativeTo");
            // margin maps to 'm' and indent to 'i'; other values leave the reference unset.
            if (str.equals("margin")) {
                elTab.setRelativeTo('m');
            } else if (str.equals("indent")) {
                elTab.setRelativeTo('i');
            }
            tg.currentParaStatus().elements.addLinked(elTab);
        }
    }
    private int partType;
    private List sdtPrXml = new ArrayList();
    private List sdtEndPrXml = new ArrayList();
    private int nestLevel = 0;
    private BaseTag sdtTag;
    private LinkedList elementStack;
    private ByteArrayOutputStream byteBuffer;
    private boolean collapseParagraphs;
    private String pendingText;
    private static String[] tagStrings;
    static private class brControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            String str = attsAll.getAttribute("w:type");
            // A missing w:type, and both spellings of text wrapping, give a line break. For
            // w:clear, all maps to 1, none to 0, left to 2 and right to 3; any other value keeps
            // the default.
            if (str == null || str.equals("textWrapping") || str.equals("text-wrapping")) {
                ElementEoln eoln = new ElementEoln(1);
                str = attsAll.getAttribute("w:clear");
                if (str != null) {
                    if (str.equals("all"))
                        eoln.setClear(1);
                    else if (str.equals("none"))
                        eoln.setClear(0);
                    else if (str.equals("left"))
                        eoln.setClear(2);
                    else if (str.equals("right"))
                        eoln.setClear(3);
                }
                tg.currentParaStatus().elements.addLinked(eoln);
            } else if (str.equals("page")) {
                // A page break is kept only at top level and outside any block item; elsewhere it
                // is dropped. Unknown break types are dropped as well.
                if ((tg.nestLevel > 0) || (tg.currentBlockItem() != null))
                    DebugTrace.traceIf(tg.nestLevel == 0);
                else
                    tg.currentParaStatus().elements.addLinked(new ElementBreak(ElementBreak.HARD_PAGE));
            } else if (str.equals("column"))
                tg.currentParaStatus().elements.addLinked(new ElementBreak(ElementBreak.HARD_COLUMN));
            else
                DebugTrace.trace();
        }
    }
    static private class r_tabControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            ensureLtrChar(tg);
            tg.currentParaStatus().elements.addLinked(new ElementTab());
        }
    }
    static private class softHyphenControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.currentParaStatus().elements.addLinked(new ElementSymbol(1));
        }
    }
    static private class noBreakHyphenControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.currentParaStatus().elements.addLinked(new ElementSymbol(2));
        }
    }
    static private class continuationSeparatorControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.currentParaStatus().elements.addLinked(new ElementSymbol(4));
        }
    }
    static private class separatorControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.currentParaStatus().elements.addLinked(new ElementSymbol(3));
        }
    }
    static private class symControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            // The symbol gets its own character format copied from the current one. Text direction
            // is read before the copy and written back onto it.
            boolean ltr = tg.currentParaStatus().startChar.getLtr().getValue();
            tg.currentParaStatus().startChar = new ElementChar(tg.currentParaStatus().startChar);
            tg.currentParaStatus().startChar.getLtr().setValue(ltr);
            tg.currentParaStatus().symbolRun = true;
            String str = attsAll.getAttribute("w:font");
            // A font named only in the symbol is created, so the name lookup below has a font to
            // read.
            FontAttributes font = tg.document.getHeader().getFont(str);
            if (font == null)
                font = findFontAttributes(tg, str);
            tg.currentParaStatus().startChar.getFont().gethAnsi().setValue(font.getName());
            tg.switchCurrentChar(false);
            // w:char holds a hexadecimal code unit, for example "F0B7" gives char 0xF0B7. The cast
            // keeps only the low 16 bits, and a missing or non-hex value throws
            // NumberFormatException.
            str = String.valueOf((char) Integer.parseInt(attsAll.getAttribute("w:char"), 16));
            tg.currentParaStatus().elements.addLinked(new ElementText(str));
            tg.currentParaStatus().startChar.setCharset(findFontIndex(str, tg.currentParaStatus().startChar));
        }
    }
    static private class tControl extends WordMLControl {
        @Override
        void applyValue(WordMLReader tg, String xmlName, String text) {
            ensureLtrChar(tg);
            Element top = tg.peekParaElement();
            ElementChar chr = tg.currentParaStatus().startChar;
            int fontIndex = findFontIndex(text, chr);
            // An element of type 9 is treated as ElementText. New text joins it only while the
            // charset index is unchanged. A different charset inserts a duplicated character
            // format, which becomes both the run and the current format, ahead of a new text
            // element.
            if ((top != null) && (top.getType() == Element.TYPE_TEXT)) {
                if (fontIndex == chr.getCharset())
                    ((ElementText) top).append(text);
                else {
                    chr = chr.duplicate(1, 1);
                    chr.setCharset(fontIndex);
                    tg.currentParaStatus().elements.addLinked(chr);
                    tg.currentParaStatus().midChar = chr;
                    tg.currentParaStatus().startChar = chr;
                    tg.currentParaStatus().elements.addLinked(new ElementText(text));
                }
            } else {
                // After any non-text element the text starts a new element, and the current format
                // takes the charset of this text.
                tg.currentParaStatus().elements.addLinked(new ElementText(text));
                chr.setCharset(fontIndex);
            }
        }
    }
    static private class rControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            // The paragraph style is applied lazily at the first run, after the paragraph
            // properties have been read. pControl.end2 applies it when the paragraph has no run.
            if (!tg.currentParaStatus().para.isStyleApplied())
                tg.applyStyleColor();
            tg.beginRun();
            tg.setControls(WordMLReader.runItemControls);
            tg.currentParaStatus().symbolRun = false;
            tg.currentParaStatus().hasRun = true;
        }
    }
    static private class footnoteControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            // Block items are saved before clearing so the surrounding list is restored in end2.
            // Fresh sdt and paragraph statuses make the footnote content go into the footnote body
            // rather than the enclosing paragraph.
            tg.saveBlockItems();
            tg.pushSdtStatus();
            tg.pushParaStatus();
            tg.blockItems.clear();
            // A missing or non-numeric w:id throws NumberFormatException.
            ElementFootnote elm = new ElementFootnote(Integer.parseInt(attsAll.getAttribute("w:id")));
            elm.setDocxType(attsAll.getAttribute("w:type"));
            tg.document.getHeader().addFootnote(elm);
            tg.currentParaStatus().elements = elm.getElementBody();
            tg.currentParaStatus().level = 4;
            tg.setControls(WordMLReader.bodyItemControls);
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
            // These calls undo the three pushes made in start.
            tg.restoreBlockItems();
            tg.popSdtStatus();
            tg.popParaStatus();
        }
    }
    static private class footnoteReferenceControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            ElementFootnoteReference fn = new ElementFootnoteReference(Integer.parseInt(attsAll.getAttribute("w:id")));
            String str = attsAll.getAttribute("w:customMarkFollows");
            // An empty customMarkFollows is treated like a missing one.
            if ((str != null) && (str.length() > 0)) {
                fn.getCustomMarkFollow().setValue(WordMLReader.isOn(str));
            }
            tg.currentParaStatus().elements.addLinked(fn);
        }
    }
    static private class footnoteRefControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            // This refers to the most recently added footnote, which is the one whose body is
            // being read. It therefore relies on footnoteControl having added it.
            ElementFootnote fn = tg.document.getHeader().getFootnoteByIndex(tg.document.getHeader().getNumFootnotes() - 1);
            tg.currentParaStatus().elements.addLinked(new ElementFootnoteRef(fn.getId()));
        }
    }
    static private class inlineControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            String str = attsAll.getAttribute("distL");
            // The dist values are EMUs converted to twips, at 635 EMU per twip, so distL="114300"
            // gives 180. A block item must be open, as pushed by the enclosing drawing.
            if (str != null)
                tg.currentBlockItem().block.setPadding(parseEmuToTwips(str), null, null, null);
            str = attsAll.getAttribute("distR");
            if (str != null)
                tg.currentBlockItem().block.setPadding(null, null, parseEmuToTwips(str), null);
            str = attsAll.getAttribute("distT");
            if (str != null)
                tg.currentBlockItem().block.setPadding(null, parseEmuToTwips(str), null, null);
            str = attsAll.getAttribute("distB");
            if (str != null)
                tg.currentBlockItem().block.setPadding(null, null, null, parseEmuToTwips(str));
            tg.setControls(WordMLReader.inlineExtentControls);
        }
    }
    static private class drawingControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            // The raw XML of the whole drawing is captured from here, so end2 can store it
            // verbatim. The block item starts with a placeholder picture that child handlers may
            // replace with a chart or drawing.
            try {
                tg.xmlHandler.beginFragment();
                BlockItem item = tg.addBlockItem();
                item.block = item.pict = new ElementPict();
                tg.setControls(WordMLReader.inlineDrawingControls);
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws WordMLException, TinyException {
            try {
                // Every branch either ends or discards the fragment, which keeps the capture
                // balanced with beginFragment in start.
                if (tg.currentBlockItem().chart != null) {
                    String xml = tg.xmlHandler.endFragment();
                    BaseTag tag = BaseTag.factory(tg.pictureName, 0, true);
                    // If no tag can be built from pictureName, the fragment is still consumed but no
                    // chart is added.
                    if (tag != null) {
                        XmlDocument xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
                        XmlElement2 drawingElem = (XmlElement2) xmlDoc.selectNodeWithNamespaces("w",
                                "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                        if (drawingElem != null) {
                            // mark the declared Word 2010 prefixes as ignorable
                            String prefixes = "";
                            if (drawingElem.hasAttribute("xmlns:w14"))
                                prefixes = prefixes + "w14 ";
                            if (drawingElem.hasAttribute("xmlns:wp14"))
                                prefixes = prefixes + "wp14 ";
                            String ignorable = prefixes.trim();
                            if (ignorable.length() > 0) {
                                drawingElem.addAttributeNs("mc:Ignorable",
                                        "http://schemas.openxmlformats.org/markup-compatibility/2006", ignorable);
                                xml = xmlDoc.toXmlString(true);
                            }
                        }
                        tg.currentBlockItem().chart.setDrawingXml(xml);
                        // The chart size is copied onto the tag as decimal strings.
                        tag.getAttributes().put("width", Integer.toString(tg.currentBlockItem().chart.getWidth().getValue()));
                        tag.getAttributes().put("height", Integer.toString(tg.currentBlockItem().chart.getHeight().getValue()));
                        tg.currentBlockItem().chart.setTag(tag);
                        tg.currentParaStatus().elements.addLinked(tg.currentBlockItem().chart);
                    }
                } else if (tg.currentBlockItem().chartNative != null) {
                    ElementChartNative chartNative = tg.currentBlockItem().chartNative;
                    String xml = tg.xmlHandler.endFragment();
                    XmlDocument xmlDoc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
                    XmlElement2 drawingElem = (XmlElement2) xmlDoc.selectNodeWithNamespaces("w",
                            "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
                    if (drawingElem != null) {
                        String prefixes = "";
                        if (drawingElem.hasAttribute("xmlns:w14"))
                            prefixes = prefixes + "w14 ";
                        if (drawingElem.hasAttribute("xmlns:wp14"))
                            prefixes = prefixes + "wp14 ";
                        String ignorable = prefixes.trim();
                        if (ignorable.length() > 0) {
                            drawingElem.addAttributeNs("mc:Ignorable",
                                    "http://schemas.openxmlformats.org/markup-compatibility/2006", ignorable);
                            xml = xmlDoc.toXmlString(true);
                        }
                    }
                    chartNative.setDocxDrawingElement(xml);
                    tg.currentParaStatus().elements.addLinked(tg.currentBlockItem().chartNative);
                } else if (tg.currentBlockItem().drawing != null) {
                    String xml = tg.xmlHandler.endFragment();
                    tg.currentBlockItem().drawing.setXmlDrawing(xml);
                    tg.currentParaStatus().elements.addLinked(tg.currentBlockItem().drawing);
                } else {
                    tg.xmlHandler.discardFragment();
                    // Without a chart or drawing, the placeholder picture is kept only when
                    // isLegit accepts it.
                    if (tg.currentBlockItem().pict.isLegit())
                        tg.currentParaStatus().elements.addLinked(tg.currentBlockItem().block);
                }
                tg.removeBlockItem();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            } catch (TagException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }
    }
    static private class sdtControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            tg.setControls(WordMLReader.sdtControls);
            // Every open sdt adds one null slot to sdtPrXml and one to sdtEndPrXml. The sdtPr and
            // sdtEndPr handlers overwrite the last slot, and end2 removes it, so both lists stay
            // in step with the sdt nesting depth. An sdt without those children keeps null in its
            // slot.
            tg.sdtPrXml.add(null);
            tg.sdtEndPrXml.add(null);
            // The current sdt and paragraph status are pushed as copies, and then a fresh element
            // list collects the sdt content. Type is 2 when no paragraph format is open and 1
            // inside a paragraph.
            tg.pushSdtStatusCopy(tg.currentSdtStatus());
            tg.pushParaStatusCopy(tg.currentParaStatus());
            tg.currentParaStatus().elements = new ElementList();
            tg.currentSdtStatus().value = tg.currentParaStatus().para == null ? 2 : 1;
            tg.currentParaStatus().level = 3;
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
            ElementContentControlBase sdt;
            int type = 2;
            // The content control becomes type 3 as soon as any paragraph appears in its content;
            // otherwise it stays type 2.
            for (Element elm : (Iterable<Element>) tg.currentParaStatus().elements) {
                if (elm instanceof ElementPara) {
                    type = 3;
                    break;
                }
            }
            // Each branch removes the last slot from both capture lists, so the slots pushed in
            // start are always consumed here.
            if (tg.sdtTag != null) {
                sdt = new ElementContentControlTag(type, (String) tg.sdtPrXml.remove(tg.sdtPrXml.size() - 1),
                                                (String) tg.sdtEndPrXml.remove(tg.sdtEndPrXml.size() - 1));
                ((ElementContentControlTag) sdt).setTag(tg.sdtTag);
            } else
                sdt = ElementContentControl.factory(type, (String) tg.sdtPrXml.remove(tg.sdtPrXml.size() - 1),
                                                  (String) tg.sdtEndPrXml.remove(tg.sdtEndPrXml.size() - 1),
                                                  tg.currentParaStatus().elements);

            // The type and row must be read before the pops below, because popping discards this
            // sdt status.
            int prevType = tg.currentSdtStatus().value;
            ElementRow row = (tg.currentSdtStatus().value == 3) ? tg.currentParaStatus().row : null;

            tg.popParaStatus();
            tg.popSdtStatus();
            ElementPara para = null;
            switch (prevType) {
            case 2:
                if (para == null)
                    tg.currentParaStatus().elements.addLinked(sdt);
                else {
                    DebugTrace.trace();
                    tg.currentParaStatus().elements.addLinked(para);
                    para.getElementBody().addLinked(sdt);
                }
                break;
            case 3:
                if (para == null) {
                    DebugTrace.trace();
                    // The row is taken from the paragraph status as it was inside the sdt, and the
                    // control is added to the row's last cell.
                    row.getLastCell().addBody(sdt);
                } else {
                    DebugTrace.trace();
                    row.getLastCell().getBody().addLinked(para);
                    para.getElementBody().addLinked(sdt);
                }
                break;
            default:
                tg.currentParaStatus().elements.addLinked(sdt);
                break;
            }
            // The tag is cleared so it does not attach to the next content control.
            tg.sdtTag = null;
            tg.resolveFont();
        }
    }
    static private class tagControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            String str = attsAll.getAttribute("w:val");
            if (str == null)
                return;
            str = str.trim();

            str = (String) tg.tagMap.get(str);
            // Only mapped values shaped like an opening or closing wr tag become a tag, for
            // example "<wr:out select='x'/>". A missing w:val, an unmapped value, or any other
            // text is ignored.
            if ((str != null) && (str.startsWith("<wr:") || str.startsWith("</wr:")) && str.endsWith(">")) {
                try {
                    tg.sdtTag = BaseTag.factory(str, 0, false);
                } catch (TagException e) {
                    throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
                }
            }
        }
    }
    static private class sdtPrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            try {
                tg.xmlHandler.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
            tg.setControls(WordMLReader.tagControls);
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
            try {
                tg.sdtPrXml.set(tg.sdtPrXml.size() - 1, tg.xmlHandler.endFragment());
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }
    }
    static private class sdtEndPrControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) throws WordMLException {
            try {
                tg.xmlHandler.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }

        @Override
        void end2(WordMLReader tg, String xmlName) throws TinyException, WordMLException {
            try {
                tg.sdtEndPrXml.set(tg.sdtEndPrXml.size() - 1, tg.xmlHandler.endFragment());
            } catch (IOException e) {
                throw new WordMLException(e, 2, tg.getPath(), tg.elementIndex);
            }
        }
    }
    static private class sdtContentControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.setControls(WordMLReader.allControls);
        }
    }
    static private class pControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            tg.startPara();
            tg.currentParaStatus().hasRun = false;
            tg.setControls(WordMLReader.paragraphItemControls);
            // beginPara must leave a paragraph format in place, because its properties are loaded
            // immediately.
            tg.currentParaStatus().deque.push(tg.currentParaStatus().para.getProps());
        }

        @Override
        void end2(WordMLReader tg, String xmlName) {
            if (!tg.currentParaStatus().para.isStyleApplied())
                tg.applyStyleColor();
            if (tg.collapseParagraphs && (tg.currentParaStatus().para != null))
                tg.currentParaStatus().para.setCollapsed(true);
            // In a paragraph without runs, a leading character format takes the run properties of
            // the paragraph.
            if (!tg.currentParaStatus().hasRun) {
                if ((tg.currentParaStatus().elements.size() >= 1) && (tg.currentParaStatus().elements.getFirstElement() instanceof ElementChar)) {
                    ((ElementChar) tg.currentParaStatus().elements.getFirstElement()).assign(tg.currentParaStatus().para.getProps().getrPr(), Property.MODE_ASSIGN);
                }
            }
            // A field's status (a field begun in this paragraph and ended in a later one) stays on
            // the stack for the field's end to pop; otherwise the properties are popped and so is
            // the status.
            if (tg.currentParaStatus().field == null) {
                tg.currentParaStatus().deque.pop();
                tg.popParaStatus();
            }

            tg.resolveFont();

            // The formats are cleared so the next paragraph starts from its own properties.
            tg.currentParaStatus().para = null;
            tg.currentParaStatus().chars = tg.currentParaStatus().midChar = tg.currentParaStatus().startChar = null;
        }
    }
    static private class bodyControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            // For template format 7, body state is reset before reading.
            if (tg.templateFormat == ProcessReport.TEMPLATE_TYPE_WORD_11)
                tg.resetBodyState();
            tg.setControls(WordMLReader.sublistControls);
        }

        @Override
        void end2(WordMLReader tg, String xmlName) {
            // Theme images are loaded once the body has been read.
            tg.loadThemeImages(tg.document.getHeader().getTheme());
        }
    }
    static private class backgroundControl extends WordMLControl {
        @Override
        public void start(WordMLReader tg, String xmlName, OfficeMLAttributes attsAll) {
            String str = attsAll.getAttribute("w:color");
            // An empty w:color is ignored.
            if ((str != null) && (str.length() > 0))
                tg.getDocument().getHeader().getBackground().getColorBackground().setValue(str);
            str = attsAll.getAttribute("w:themeColor");
            // Shade and tint are read only with a theme color, and the background is then
            // recalculated against the document theme.
            if (str != null) {
                tg.getDocument().getHeader().getBackground().getColorBackground().getThemeColor().setValue(str);
                str = attsAll.getAttribute("w:themeShade");
                if (str != null)
                    tg.getDocument().getHeader().getBackground().getColorBackground().setDocxThemeShade(str);
                str = attsAll.getAttribute("w:themeTint");
                if (str != null)
                    tg.getDocument().getHeader().getBackground().getColorBackground().setDocxThemeTint(str);
                tg.getDocument().getHeader().getBackground().calculateColor(tg.document.getHeader().getTheme());
            }
        }
    }

    private static Map rootMap;
    private static Map paragraphMap;
    private static Map tableMap;
    private ProcessReport report;
    public ArrayList lists;
    private ParaList paraList;
    private BaseTag currentTag;
    private List pendingItems = new ArrayList<>();
    private String currentName;
    private static class footnote_posControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.footnoteProperty.setDocxPos(attrs.getAttribute("w:val"));
        }
    }
    private static class footnote_numStartControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            DebugTrace.trace();
            wordMLReader.footnoteProperty.getNumStart().setValue(Integer.parseInt(attrs.getAttribute("w:val")));
        }
    }
    private static class footnote_numRestartControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.footnoteProperty.setDocxNumRestart(attrs.getAttribute("w:val"));
        }
    }
    private static class footnote_numFmtControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.footnoteProperty.getNumFmt().setDocxNumType(attrs.getAttribute("w:val"));
        }
    }
    private static class footnote_footnoteControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String fn = attrs.getAttribute("w:id");
            if ((fn == null) || (fn.length() == 0)) {
                // no id given - use 0.
                DebugTrace.trace();
                fn = "0";
            }
            wordMLReader.footnoteProperty.addFootnote(Integer.parseInt(fn));
        }
    }
    private static class footnotePrControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            if (wordMLReader.templateFormat != ProcessReport.TEMPLATE_TYPE_WORD_11) {
                wordMLReader.setControls(WordMLReader.footnotePropControls);
            }
        }
    }
    private static class noColumnBalanceControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String str = attrs.getAttribute("w:val");
            if (str == null)
                wordMLReader.document.getHeader().getNoColumnBalance().setValue(true);
            else
                wordMLReader.document.getHeader().getNoColumnBalance().setValue(!str.equals("off"));
        }
    }
    private static class doNotUseIndentAsNumberingTabStopControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String str = attrs.getAttribute("w:val");
            if (str == null)
                wordMLReader.document.getHeader().getUseIndentAsNumberingTabStop().setValue(false);
            else
                wordMLReader.document.getHeader().getUseIndentAsNumberingTabStop().setValue(str.equals("off"));
        }
    }
    private static class docVarControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String str = attrs.getAttribute("w:name");
            if (str.startsWith("WR_TAGS")) {
                String val = attrs.getAttribute("w:val");
                int index = Integer.parseInt(str.substring(7));
                while (index >= wordMLReader.drawings.size())
                    wordMLReader.drawings.add("");
                wordMLReader.drawings.set(index, val);
                return;
            }
            if (!str.startsWith("WR_DATA"))
                return;
            if ((wordMLReader.depth & 0x01) == 0)
                return;

            String tag = attrs.getAttribute("w:val");
            if (tag.length() == 0) {
                // ignore empty entries.
                return;
            }

            if (str.equals("WR_DATA")) {
                wordMLReader.autoTagParts.add(tag);
            } else {
                int index = Integer.parseInt(str.substring(7));
                while (index >= wordMLReader.autoTagParts.size())
                    wordMLReader.autoTagParts.add("");
                wordMLReader.autoTagParts.set(index, tag);
            }
        }
    }
    /**
     * Reads a "clrSchemeMapping" and adds each mapping that differs as a theme override.
     */
    private static class clrSchemeMappingControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            for (int ind = 0; ind < attrs.getCount(); ind++) {
                String key = toThemeName(attrs.getName(ind));
                String val = toThemeName(attrs.getValue3(ind));
                if (!key.equals(val))
                    wordMLReader.document.getHeader().getTheme().addThemeOverride(key, val);
            }
        }

        /**
         * Add the "a:" to the key and value so they match the format they would be in the theme part.
         * @param name The key or value to remove/add namespace to.
         * @return the name with any namespace prefix replaced by "a:".
         */
        private static String toThemeName(String name) {
            int pos = name.indexOf(':');
            if (pos != -1)
                name = name.substring(pos + 1);
            return "a:" + name;
        }
    }
    private static class docVarsControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.setControls(WordMLReader.docVarControls);
        }
    }
    private static class compatControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.setControls(WordMLReader.compatControls);
        }
    }
    private static class doNotHyphenateCaps extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.document.getHeader().getHyphenateNoCaps().setValue((val == null) || isOn(val));
        }
    }
    private static class hyphenationZone extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.document.getHeader().getHyphenateZone().setValue(Integer.parseInt(val));
        }
    }
    private static class consecutiveHyphenLimit extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.document.getHeader().getHyphenateConsecutiveLines().setValue(Integer.parseInt(val));
        }
    }
    private static class autoHyphenation extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.document.getHeader().getHyphenateAutomatic().setValue((val == null) || isOn(val));
        }
    }
    private static class evenAndOddHeadersControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val == null)
                wordMLReader.document.getHeader().setFacingPages(true);
            else
                wordMLReader.document.getHeader().setFacingPages(isOn(val));
        }
    }
    private static class documentProtectionControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws WordMLException {
            try {
                wordMLReader.xmlHandler.beginFragment();
            } catch (IOException e) {
                throw new WordMLException(e, 2, wordMLReader.getPath(), wordMLReader.elementIndex);
            }
        }


        @Override
        void end2(WordMLReader wordMLReader, String xmlName) throws TinyException, WordMLException {
            try {
                String mpp = wordMLReader.xmlHandler.endFragment();
                wordMLReader.document.getHeader().getDocumentProtection().setValue(mpp);
            } catch (IOException e) {
                throw new WordMLException(e, 2, wordMLReader.getPath(), wordMLReader.elementIndex);
            }
        }

    }
    private static class defaultTabStopControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            int tab = Integer.parseInt(attrs.getAttribute("w:val"));
            wordMLReader.document.getHeader().setDefTab(tab);
        }
    }
    private static class trackRevisionsControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.document.getHeader().setTrackRevisions(true);
        }
    }
    private static class mirrorMarginsControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.document.getHeader().setMirrorMargins(isOn(val));
            else
                wordMLReader.document.getHeader().setMirrorMargins(true);
        }
    }
    private static class displayBackgroundShapeControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.document.getHeader().getDisplayBackground().setValue(isOn(val));
            else
                wordMLReader.document.getHeader().getDisplayBackground().setValue(true);
        }
    }
    private static class attachedTemplateControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if ((val != null) && (val.length() > 0)) {
                wordMLReader.document.getHeader().getMasterTemplate().setValue(val);
                return;
            }
            String relId = attrs.getAttribute("r:id");
            if ((relId == null) || (relId.length() == 0))
                return;
            String name = relsPathOf(wordMLReader.ooxmlPackage.getCurrentPartName());
            Relationship rel = wordMLReader.ooxmlPackage.loadRelationships(name).getRelationship(relId);
            if ((rel != null) && rel.isExternal())
                wordMLReader.document.getHeader().getMasterTemplate().setValue(rel.getTarget());
        }
    }
    private static class docPrControl extends WordMLControl {

        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            wordMLReader.setControls(WordMLReader.settingsControls);
            return;
        }

        @Override
        void end2(WordMLReader wordMLReader, String xmlName) throws TinyException, WordMLException {
            try {
                wordMLReader.flushBuffers();
            } catch (UnsupportedEncodingException e) {
                throw new TinyException(e);
            }
        }
    }
    private static class langControl extends WordMLControl {

        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.currentParaStatus().charProps.getLang().getLatin().setValue(LocaleUtil.toLocale(val));
            val = attrs.getAttribute("w:fareast");
            if (val != null)
                wordMLReader.currentParaStatus().charProps.getLang().getEastAsia().setValue(LocaleUtil.toLocale(val));
            val = attrs.getAttribute("w:eastAsia");
            if (val != null)
                wordMLReader.currentParaStatus().charProps.getLang().getEastAsia().setValue(LocaleUtil.toLocale(val));
            val = attrs.getAttribute("w:bidi");
            if (val != null)
                wordMLReader.currentParaStatus().charProps.getLang().getBidi().setValue(LocaleUtil.toLocale(val));
        }
    }
    private static class csControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            DebugTrace.traceIf(val != null);
            if (val != null)
                wordMLReader.currentParaStatus().charProps.getCs().setValue(isOn(val));
            else
                wordMLReader.currentParaStatus().charProps.getCs().setValue(true);
        }
    }
    private static class rtlControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.currentParaStatus().charProps.getLtr().setValue(val.equals("off") || val.equals("false") || val.equals("0"));
            else
                wordMLReader.currentParaStatus().charProps.getLtr().setValue(false);
        }
    }
    private static class vertAlignControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if ((val == null) || val.equals("baseline"))
                wordMLReader.currentParaStatus().charProps.getVertAlign().setValue(0);
            else if (val.equals("superscript"))
                wordMLReader.currentParaStatus().charProps.getVertAlign().setValue(1);
            else if (val.equals("subscript"))
                wordMLReader.currentParaStatus().charProps.getVertAlign().setValue(2);
        }
    }
    private static class char_shdControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            // only used if no background color (highlight) is already set.
            if (wordMLReader.currentParaStatus().charProps.getBackColor().isSet())
                return;

            String fill = attrs.getAttribute("w:fill");
            if (fill == null) {
                DebugTrace.trace();
                String val = attrs.getAttribute("w:val");
                if (val.equals("nil") || val.equals("clear")) {
                    wordMLReader.currentParaStatus().charProps.getBackColor().setNull();
                    return;
                }
                DebugTrace.trace();
                wordMLReader.currentParaStatus().charProps.getBackColor().setValue(new RgbColor(0, 0, 0));
            } else if (fill.equals("auto"))
                wordMLReader.currentParaStatus().charProps.getBackColor().setAuto(RgbColor.WHITE);            // TODO: need to check foreground color
            else
                wordMLReader.currentParaStatus().charProps.getBackColor().setValue(fill);

            String themeColor = attrs.getAttribute("w:themeColor");
            if (themeColor != null) {
                DebugTrace.trace();
                wordMLReader.currentParaStatus().charProps.getForeColor().getThemeColor().setValue(themeColor);
                String themeTint = attrs.getAttribute("w:themeTint");
                if (themeTint != null) {
                    DebugTrace.trace();
                    wordMLReader.currentParaStatus().charProps.getForeColor().setDocxThemeTint(themeTint);
                }
                String themeShade = attrs.getAttribute("w:themeShade");
                if (themeShade != null) {
                    DebugTrace.trace();
                    wordMLReader.currentParaStatus().charProps.getForeColor().setDocxThemeShade(themeShade);
                }
            }
            String themeFill = attrs.getAttribute("w:themeFill");
            if (themeFill != null) {
                wordMLReader.currentParaStatus().charProps.getBackColor().getThemeColor().setValue(themeFill);
                String themeFillTint = attrs.getAttribute("w:themeFillTint");
                if (themeFillTint != null) {
                    DebugTrace.trace();
                    wordMLReader.currentParaStatus().charProps.getBackColor().setDocxThemeTint(themeFillTint);
                }
                String themeFillShade = attrs.getAttribute("w:themeFillShade");
                if (themeFillShade != null)
                    wordMLReader.currentParaStatus().charProps.getBackColor().setDocxThemeShade(themeFillShade);
            }
        }
    }
    private static class uControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val == null) {
                wordMLReader.currentParaStatus().charProps.getUnderline().getType().setValue(0);
                return;
            }

            wordMLReader.currentParaStatus().charProps.getUnderline().getVal().setValue(val);
            if (val.equals("none"))
                wordMLReader.currentParaStatus().charProps.getUnderline().getType().setValue(0);
            else if (val.equals("double"))
                wordMLReader.currentParaStatus().charProps.getUnderline().getType().setValue(2);
            else if (val.equals("words"))
                wordMLReader.currentParaStatus().charProps.getUnderline().getType().setValue(3);
            else if (val.equals("thick"))
                wordMLReader.currentParaStatus().charProps.getUnderline().getType().setValue(4);
            else
                wordMLReader.currentParaStatus().charProps.getUnderline().getType().setValue(1);

            String color = attrs.getAttribute("w:color");
            if (color == null)
                return;
            wordMLReader.currentParaStatus().charProps.getUnderline().getColor().setValue(color);
            String themeColor = attrs.getAttribute("w:themeColor");
            if (themeColor != null)
                wordMLReader.currentParaStatus().charProps.getUnderline().getColor().getThemeColor().setValue(themeColor);
            String themeShade = attrs.getAttribute("w:themeShade");
            if (themeShade != null)
                wordMLReader.currentParaStatus().charProps.getUnderline().getColor().setDocxThemeShade(themeShade);
            String themeTint = attrs.getAttribute("w:themeTint");
            if (themeTint != null)
                wordMLReader.currentParaStatus().charProps.getUnderline().getColor().setDocxThemeTint(themeTint);

            wordMLReader.currentParaStatus().charProps.getUnderline().getColor().calculateColor(wordMLReader.document.getHeader().getTheme());

        }
    }
    private static class rPr_spacingControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException {
            String val = attrs.getAttribute("w:val");
            if (val != null && val.length() > 0)
                wordMLReader.currentParaStatus().charProps.getSpacing().setValue(Integer.parseInt(val));
        }
    }
    private static class kernControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException {
            String val = attrs.getAttribute("w:val");
            if (val != null && val.length() > 0)
                wordMLReader.currentParaStatus().charProps.getKern().setValue(Integer.parseInt(val));
        }
    }
    private static class fitTextControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException {
            DebugTrace.trace();
            String val = attrs.getAttribute("w:id");
            if (val != null && val.length() > 0)
                wordMLReader.currentParaStatus().charProps.getFitText().setId(val);
            val = attrs.getAttribute("w:val");
            if (val != null && val.length() > 0)
                wordMLReader.currentParaStatus().charProps.getFitText().setVal(Integer.parseInt(val));
        }
    }
    private static class bdrControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) throws TinyException {
            try {
                wordMLReader.xmlHandler.beginFragment();
            } catch (IOException e) {
                throw new TinyException(e);
            }
        }

        @Override
        void end2(WordMLReader wordMLReader, String xmlName) throws TinyException, WordMLException {
            try {
                String mpp = wordMLReader.xmlHandler.endFragment();
                wordMLReader.currentParaStatus().charProps.getBdr().setValue(mpp);
            } catch (IOException e) {
                throw new TinyException(e);
            }
        }
    }
    private static class highlightControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            if (val != null)
                wordMLReader.currentParaStatus().charProps.getBackColor().setValue(val);
            else {
                DebugTrace.trace();
            }
        }
    }
    private static class szcsControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            float fSize = Float.parseFloat(attrs.getAttribute("w:val"));
            wordMLReader.currentParaStatus().charProps.getFontSizeByRegion(2).setValue((int) (fSize + 0.5));
        }
    }
    private static class szControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            float fSize = Float.parseFloat(attrs.getAttribute("w:val"));
            wordMLReader.currentParaStatus().charProps.getFontSizeByRegion(0).setValue((int) (fSize + 0.5));
            wordMLReader.currentParaStatus().charProps.getFontSizeByRegion(3).setValue((int) (fSize + 0.5));
        }
    }
    private static class positionControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            int position = Integer.parseInt(attrs.getAttribute("w:val"));
            wordMLReader.currentParaStatus().charProps.getPosition().setValue(position);
        }
    }
    private static class wControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            int width = Integer.parseInt(attrs.getAttribute("w:val"));
            wordMLReader.currentParaStatus().charProps.getScale().setValue(width);
        }
    }
    private static class colorControl extends WordMLControl {
        @Override
        public void start(WordMLReader wordMLReader, String xmlName, OfficeMLAttributes attrs) {
            String val = attrs.getAttribute("w:val");
            wordMLReader.currentParaStatus().charProps.getForeColor().getRgbProperty().setValue(val);

            String themeColor = attrs.getAttribute("w:themeColor");
            if ((themeColor != null) && (themeColor.length() > 0))
                wordMLReader.currentParaStatus().charProps.getForeColor().getThemeColor().setValue(themeColor);

            String themeTint = attrs.getAttribute("w:themeTint");
            if ((themeTint != null) && (themeTint.length() > 0))
                wordMLReader.currentParaStatus().charProps.getForeColor().setDocxThemeTint(themeTint);

            String themeShade = attrs.getAttribute("w:themeShade");
            if ((themeShade != null) && (themeShade.length() > 0))
                wordMLReader.currentParaStatus().charProps.getForeColor().setDocxThemeShade(themeShade);
            wordMLReader.currentParaStatus().charProps.getForeColor().calculateColor(wordMLReader.document.getHeader().getTheme());
        }
    }

    private static Map ctxAssert;
    private static Map ctxParaProps;
    private static Map ctxEmbed;
    private static Map ctxImportFont;
    private static Map ctxAssign;
    private static Map ctxEquals;
    private static Map ctxAscii;
    private static Map ctxBehindDoc;
    private static Map ctxBidi;
    private static Map ctxBytes;
    private static Map ctxChar;
    private static Map ctxCharProps;
    private static Map ctxColLast;
    private static Map ctxColor2;
    private boolean fontSet;
    private ByteArrayOutputStream idBuffer;
    /**
     * This is the pattern shared by the toggle controls below. A missing w:val means on, "off",
     * "false" or "0" means off, and any other value means on.
     */
    private static class vanishControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            tg.currentParaStatus().charProps.getHidden().setValue(isOn(attributes.getAttribute("w:val")));
        }
    }
    private static class imprintControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getEngrave().setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getEngrave().setValue(true);
            }
        }
    }
    private static class embossControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getEmboss().setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getEmboss().setValue(true);
            }
        }
    }
    private static class shadowControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getShadow().setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getShadow().setValue(true);
            }
        }
    }
    private static class outlineControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getOutline().setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getOutline().setValue(true);
            }
        }
    }
    private static class dstrikeControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            boolean val = aval == null || !aval.equals("off") && !aval.equals("false") && !aval.equals("0");
            // Double strike is stored as 2 and single strike as 1 in the same value. Turning
            // double strike off only clears a 2, so an existing single strike survives.
            if (val)
                tg.currentParaStatus().charProps.getStrikeThrough().setValue(2);
            else if (tg.currentParaStatus().charProps.getStrikeThrough().getValue() == 2)
                tg.currentParaStatus().charProps.getStrikeThrough().setValue(0); // reset
        }
    }
    private static class strikeControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            // This is the mirror of dstrike: turning single strike off only clears a 1 and leaves
            // a double strike in place.
            if (isOn(aval))
                tg.currentParaStatus().charProps.getStrikeThrough().setValue(1);
            else if (tg.currentParaStatus().charProps.getStrikeThrough().getValue() == 1)
                tg.currentParaStatus().charProps.getStrikeThrough().setValue(0);
        }
    }
    private static class smallCapsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getSmallCaps().setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getSmallCaps().setValue(true);
            }
        }
    }
    private static class capsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;
            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getAllCaps().setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getAllCaps().setValue(true);
            }
        }
    }
    private static class icsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getItalicByRegion(2).setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getItalicByRegion(2).setValue(true);
            }
        }
    }
    private static class iControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getItalicByRegion(0).setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getItalicByRegion(0).setValue(true);
            }
            // Region 3 always takes whatever region 0 ended with, so plain italic sets both. w:iCs
            // sets only region 2.
            tg.currentParaStatus().charProps.getItalicByRegion(3).setValue(tg.currentParaStatus().charProps.getItalicByRegion(0).getValue());
        }
    }
    private static class bcsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getBoldByRegion(2).setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getBoldByRegion(2).setValue(true);
            }
        }
    }
    private static class bControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            if( aval != null) {
                tg.currentParaStatus().charProps.getBoldByRegion(0).setValue(!aval.equals("off") && !aval.equals("false") && !aval.equals("0"));
            } else {
                tg.currentParaStatus().charProps.getBoldByRegion(0).setValue(true);
            }
            // Region 3 always follows region 0, as with italic, and w:bCs touches only region 2.
            tg.currentParaStatus().charProps.getBoldByRegion(3).setValue(tg.currentParaStatus().charProps.getBoldByRegion(0).getValue());
        }
    }
    private static class wxfontControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {

            // used to set the font shown; if it is not in the doc, create it
            String val = attributes.getAttribute("wx:val");
            // An empty or missing wx:val is only traced, so the run keeps its font.
            if (val == null || val.length() == 0) {
                DebugTrace.trace();
                return;
            }

            FontAttributes fa = tg.document.getHeader().getFont(val);
            if (fa == null)
                fa = findFontAttributes(tg, val);

            // if we already have a font, ignore (yes, that happens)
            if (!tg.currentParaStatus().charProps.getFont().getAscii().isSet())
                tg.currentParaStatus().charProps.getFont().getAscii().setValue(fa.getName());
        }
    }
    private static class rFontsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {

        	//Store the attributes until end of control for importFont -- we need the prop set to set the font per them
        	tg.currentParaStatus().attrs = attributes;
        }
    }
    private static class rStyleControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {

            // used to set the style; do it here;
            String val = attributes.getAttribute("w:val");

            // find the style and take the values from it
            ParaStyle style = tg.document.getHeader().getStyle(val);
            // An unknown style name leaves the run properties unchanged.
            if( style != null) {
                tg.currentParaStatus().charProps.assign(style.getChar(), Property.MODE_INIT_SRC_SET);
                tg.currentParaStatus().charProps.getStyle().setValue(style.getId());
            }
        }
    }
    private static class rPrControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {

            // Style-level run properties are read straight into the style's own run properties,
            // not into a new ElementChar. The order of precedence is currentStyle, then
            // listLevel, then inDocDefaults.
            if( tg.currentStyle != null) {
                // if this is a context style (ex, in table) don't clear
                if(tg.currentParaStatus().deque.peek() instanceof TableStyle) {
                    tg.currentParaStatus().charProps = tg.tableStyle.getRunProps();
                }
                else {
                    tg.currentParaStatus().charProps = tg.currentStyle.getChar();
                }
            } else if( tg.listLevel != null) {
                tg.currentParaStatus().charProps = tg.listLevel.getChar();
            } else if( tg.inDocDefaults) {
                tg.currentParaStatus().charProps = tg.getDocument().getHeader().getCharProps();
            } else {
                // An ElementChar is reused when charPropsSet is already true. Otherwise each run
                // gets a fresh one.
                if (!tg.currentParaStatus().charPropsSet)
                    tg.currentParaStatus().charProps = new ElementChar();

                //apply the parent character properties: a run starts from the paragraph style,
                //then the default character style, then the document defaults
                ParaStyle style = tg.document.getHeader().getStyle(tg.currentParaStatus().para.getProps().getStyle().getValue());
                // If the paragraph style is not found, default style 1 is used, and then the
                // document-level character properties.
                if( style == null)
                    style = tg.document.getHeader().getDefStyle(1);
                if( style == null)	// should not happen, but...
                    tg.currentParaStatus().charProps.assign(tg.document.getHeader().getCharProps(), Property.MODE_INIT_DEST_UNSET);
                else
                    tg.currentParaStatus().charProps.assign(style.getChar(), Property.MODE_INIT_DEST_UNSET);
                tg.currentParaStatus().charProps.getLtr().setValue(true);	// it defaults to false but we need it set

                // This marks that the run started from inherited properties rather than an empty
                // set.
                tg.currentParaStatus().charPropsApplied = true;
            }

            tg.setControls(charPropControls);
        }

        void end2(WordMLReader tg, String name) {
        	// apply the font attributes saved by rFonts now that the run properties are set
        	if (tg.currentParaStatus().attrs != null) {
        	    // The font import must run after the run properties are set up. Clearing the
        	    // pending attributes stops them being applied again to the next run.
        	    tg.applyFontAttributes(tg.currentParaStatus().attrs);	// adds to font table
        	    tg.currentParaStatus().attrs = null;
        	}

            // if underline and color not set, use font color. This is what MSWord does.
            if (tg.currentParaStatus().charProps.getUnderline().isSet() && !tg.currentParaStatus().charProps.getUnderline().getColor().isSet())
                tg.currentParaStatus().charProps.getUnderline().getColor().setValueNoDirty(tg.currentParaStatus().charProps.getForeColor().getRgbColor());

            // This is the per-run branch. Footnote defaults stop here, before anything is embedded
            // or copied to a field.
            if( tg.currentStyle == null && tg.listLevel == null) {
                if( tg.inDocDefaults)
                    return;

                if (!tg.currentParaStatus().charPropsSet) {
                    // The run is embedded only when its properties were not supplied from
                    // elsewhere.
                    tg.applyRunProps(false);
                }

                if( tg.currentFieldStatus().element != null) {
                    // An open field target receives a copy of the finished run properties.
                    tg.currentFieldStatus().element.assign(tg.currentParaStatus().charProps, Property.MODE_ASSIGN);
                }
                return;
            }
            // After a style-level rPr, charProps is dropped so that later runs cannot write into
            // the style.
            tg.currentParaStatus().charProps = null;
        }
    }
    private static class FallbackControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {

	        try {
		        // tg.alternateContent is set only by AlternateContentControl.start, so Fallback
		        // must appear inside mc:AlternateContent.
		        ElementFallback fallback = tg.alternateContent.addFallback();

		        //we save the status, and run all that follows until the </mc:Fallback>
		        tg.pushParaStatusCopy(tg.currentParaStatus());
		        tg.currentParaStatus().elements = fallback.getElementBody();

		        tg.setControls(runItemControls);
		        // The raw XML of the fallback is captured at the same time. It is stored on the
		        // element in end2.
		        tg.xmlHandler.beginFragment();
		    } catch(IOException ioe) {
		      throw new WordMLException(ioe, 2, tg.getPath(), tg.elementIndex);
		    }
        }

        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
        	try {
	            // popStatus must pair with the pushStatus in start, or the parser keeps writing
	            // into the fallback body.
	            tg.popParaStatus();

	            ElementFallback fallback = tg.alternateContent.getFallback();
	            String xml = tg.xmlHandler.endFragment();
	            fallback.setXml(xml);

        	} catch(IOException ioe) {
      	      throw new WordMLException(ioe, 2, tg.getPath(), tg.elementIndex);
        	}
        }
    }
    private static class ChoiceControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {

	        try {
		        ElementChoice choice = tg.alternateContent.addChoice();

		        String choiceRequires = attributes.getAttribute("Requires");
		        if(choiceRequires != null) {
		        	choice.setChoiceRequires(choiceRequires);
		        }
		        // Only a recognized choice has its content parsed into the element body. An
		        // unrecognized one is captured only as XML.
		        if(choice.isRecognizedChoice()) {
			        //we save the status, and run all that follows until the </mc:Choice>
			        tg.pushParaStatusCopy(tg.currentParaStatus());
			        tg.currentParaStatus().elements = choice.getElementBody();

			        tg.setControls(runItemControls);
		        }
		        // The fragment is captured whether or not the choice is recognized.
		        tg.xmlHandler.beginFragment();
		    } catch(IOException ioe) {
		      throw new WordMLException(ioe, 2, tg.getPath(), tg.elementIndex);
		    }
        }

        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
        	try {
	            // The pop uses the same check as the push in start, so the status stack stays
	            // balanced.
	            if(tg.alternateContent.getChoice().isRecognizedChoice()) {
		            tg.popParaStatus();
	            }
	            String xml = tg.xmlHandler.endFragment();
	            tg.alternateContent.getChoice().setXml(xml);

	            //collect the relationships of the hyperlinks inside the choice so they can be written out with it
	            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
	            XmlNodeList hyperlinks = doc.selectNodesWithNamespaces("w", "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "//w:hyperlink");
	            for (Iterator hIt = hyperlinks.iterator(); hIt.hasNext();) {
	            	XmlElement2 hyperlinkElement = (XmlElement2) hIt.next();
		            String idAttr = hyperlinkElement.readAttributeNs("id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		            if(!(idAttr == null || idAttr.length() == 0)) {
		               Relationship rel;
                        rel = tg.ooxmlPackage.findRelationship(idAttr);
		            	//skip relationships without a target
		            	String target = rel.getTarget();
		            	// A relationship without a target is not recorded.
		            	if(target == null)
		            		continue;
		            	tg.alternateContent.getChoice().addId(idAttr, new ElementChoice.Relationship(rel.getType(), target));
		            }
	            }

                //same for images
                List images = tg.parseDrawingImages(xml);
                // Image relationships are recorded with their image index as well.
                for (Iterator iter = images.iterator(); iter.hasNext();) {
					ElementDrawing.DrawingImage drawImg = (ElementDrawing.DrawingImage) iter.next();
		            Relationship rel = tg.ooxmlPackage.findRelationship(drawImg.get_rId());
					tg.alternateContent.getChoice().addId(drawImg.get_rId(), new ElementChoice.Relationship(rel.getType(), rel.getTarget(), drawImg.getImageIndex()));
				}

		    } catch(IOException ioe) {
		      throw new WordMLException(ioe, 2, tg.getPath(), tg.elementIndex);
		    }
        }

    }
    private static class AlternateContentControl extends WordMLControl {
        @Override
        void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) throws WordMLException {
            // Each mc:AlternateContent starts a new holder that the following Choice and Fallback
            // elements fill.
            tg.alternateContent = new ElementAlternateContent();

            tg.setControls(alternateContentControls);

        }

        void end2(WordMLReader tg, String name) throws TinyException, WordMLException {
            // The finished alternate content goes into whichever body is current after the choice
            // and fallback have restored their status.
            tg.currentParaStatus().elements.add(tg.alternateContent);
 		    // The holder is cleared so that a stray Choice or Fallback cannot attach to an element
 		    // that has already been added.
 		    tg.alternateContent = null;
        }

    }
	private static class outlineLvlControl extends WordMLControl {
	    public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
	        String aval;
	        aval = attributes.getAttribute("w:val");

	        // w:val must be present and numeric, or Integer.parseInt throws.
	        tg.currentParaStatus().para.getOutlineLevel().setValue(Integer.parseInt(aval));
	    }
	}
	 private static class para_jcControl extends WordMLControl {
	        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
	            String aval;
	            aval = attributes.getAttribute("w:val");

	            tg.currentParaStatus().para.getProps().getAlignment().setDocxJustify(aval);
	            // setDocxJustify has already stored the alignment. In a bidi paragraph, left and
	            // right are swapped afterwards, so the bidi flag must be read before w:jc in the
	            // same paragraph properties.
	            if (tg.currentParaStatus().para.getProps().getBidi().getValue()) {
	                if (tg.currentParaStatus().para.getProps().getAlignment().getValue() == 'l')
	                    tg.currentParaStatus().para.getProps().getAlignment().setValue('r');
	                else if (tg.currentParaStatus().para.getProps().getAlignment().getValue() == 'r')
	                    tg.currentParaStatus().para.getProps().getAlignment().setValue('l');
	            }
	        }
	    }
    private static class indControl extends WordMLControl {

        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String val;
            // Integer.MIN_VALUE marks an attribute as absent, so a real value of MIN_VALUE would
            // be read as missing. Integer.parseInt throws NumberFormatException on a non-numeric
            // value.
            int leftIndent = Integer.MIN_VALUE;
            int hangingIndent = Integer.MIN_VALUE;
            int firstIndent = Integer.MIN_VALUE;

            AssertException._assert(attributes.getAttribute("w:hanging") == null || attributes.getAttribute("w:first-line") == null);

            AssertException._assert(attributes.getAttribute("w:hanging") == null || attributes.getAttribute("w:firstLine") == null);

            val = attributes.getAttribute("w:left");
            if( val != null) {
                leftIndent = Integer.parseInt(val);
            }
            val = attributes.getAttribute("w:right");
            if( val != null) {
                tg.currentParaStatus().para.getProps().getIndent().getRight().setValue(Integer.parseInt(val));
            }
            val = attributes.getAttribute("w:hanging");
            if( val != null) {
                hangingIndent = Integer.parseInt(val);
            }
            // Word files name the first-line attribute "w:firstLine", but when eastAsiaTheme is 7
            // the reader looks for "w:first-line" instead. Both spellings are guarded by the
            // asserts above.
            val = tg.templateFormat == ProcessReport.TEMPLATE_TYPE_WORD_11 ? attributes.getAttribute("w:first-line") : attributes.getAttribute("w:firstLine");
            if( val != null) {
                firstIndent = Integer.parseInt(val);
            }

            AssertException._assert(hangingIndent == Integer.MIN_VALUE || firstIndent == Integer.MIN_VALUE );

            // A missing w:left keeps the current left indent. The first-line offsets below are
            // then measured from that value.
            if( leftIndent == Integer.MIN_VALUE) {
                leftIndent = tg.currentParaStatus().para.getProps().getIndent().getLeft().getValue();
            }

            if (hangingIndent == Integer.MIN_VALUE && firstIndent == Integer.MIN_VALUE) {
                // keep the existing first-line offset relative to the new left indent
                int osf = tg.currentParaStatus().para.getProps().getIndent().getFirst().getValue() - tg.currentParaStatus().para.getProps().getIndent().getLeft().getValue();
                tg.currentParaStatus().para.getProps().getIndent().getFirst().setValue(leftIndent + osf);
                tg.currentParaStatus().para.getProps().getIndent().getLeft().setValue(leftIndent);
            } else if (hangingIndent != Integer.MIN_VALUE) {
                // A hanging indent puts the first line left of the body. For example, left=720 and
                // hanging=360 give first=360 and left=720.
                tg.currentParaStatus().para.getProps().getIndent().getFirst().setValue(leftIndent - hangingIndent);
                tg.currentParaStatus().para.getProps().getIndent().getLeft().setValue(leftIndent);
            } else {
                // A first-line indent is measured from the left indent. For example, left=720 and
                // firstLine=360 give first=1080.
                tg.currentParaStatus().para.getProps().getIndent().getFirst().setValue(leftIndent + firstIndent);
                tg.currentParaStatus().para.getProps().getIndent().getLeft().setValue(leftIndent);
            }
        }
    }
    private static class textboxTightWrapControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            // A missing or unlisted value leaves the current tight-wrap setting unchanged. The
            // listed values map to 0 through 4 in order.
            if( aval == null)
                return;

            if( aval.equals("none"))
                tg.currentParaStatus().para.getProps().getTextboxTightWrap().setValue(0);
            else if( aval.equals("allLines"))
                tg.currentParaStatus().para.getProps().getTextboxTightWrap().setValue(1);
            else if( aval.equals("firstAndLastLine"))
                tg.currentParaStatus().para.getProps().getTextboxTightWrap().setValue(2);
            else if( aval.equals("firstLineOnly"))
                tg.currentParaStatus().para.getProps().getTextboxTightWrap().setValue(3);
            else if( aval.equals("lastLineOnly"))
                tg.currentParaStatus().para.getProps().getTextboxTightWrap().setValue(4);
        }
    }
    private static class textAlignmentControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            // A missing or unlisted value leaves the current text alignment unchanged. auto,
            // baseline, bottom, center and top map to 0 through 4.
            if( aval == null)
                return;

            if( aval.equals("auto"))
                tg.currentParaStatus().para.getProps().getTextAlignment().setValue(0);
            else if( aval.equals("baseline"))
                tg.currentParaStatus().para.getProps().getTextAlignment().setValue(1);
            else if( aval.equals("bottom"))
                tg.currentParaStatus().para.getProps().getTextAlignment().setValue(2);
            else if( aval.equals("center"))
                tg.currentParaStatus().para.getProps().getTextAlignment().setValue(3);
            else if( aval.equals("top"))
                tg.currentParaStatus().para.getProps().getTextAlignment().setValue(4);
        }
    }
    private static class mirrorIndentsControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            tg.currentParaStatus().para.getProps().getMirrorIndents().setValue(isOn(aval));
        }
    }
    private static class contextualSpacingControl extends WordMLControl {
        public void start(WordMLReader tg, String type, OfficeXmlUtil.OfficeMLAttributes attributes) {
            String aval;

            aval = attributes.getAttribute("w:val");
            tg.currentParaStatus().para.getProps().getContextualSpacing().setValue(isOn(aval));
        }
    }
	/** state of a field. One is pushed for each nested context. */
	private static class FieldStatus {
		private int level = 0;
		private String name;
		private StringBuffer text;
		private ElementChar element;
		private LangProperty lang;

		private FieldStatus() {
		}

		/** copies all but the language. */
		private FieldStatus(FieldStatus fieldStatus) {
			level = fieldStatus.level;
			// The text buffer and element are shared, not copied, so text appended through the
			// copy is seen by the original.
			text = fieldStatus.text;
			element = fieldStatus.element;
			name = fieldStatus.name;
		}

	}
	private static class SdtStatus {
		private int value = 0;

		private SdtStatus() {
		}

		private SdtStatus(SdtStatus sdtStatus) {
			value = sdtStatus.value;
		}
	}
	private int templateFormat;
	private ArrayList elementNames = new ArrayList();
	private boolean inFont;
	private Map vertMap = new HashMap();
	private Map vertRelMap = new HashMap();
	private ParaStyle majorFontStyle;
	private FontAttributes minorFont;
	private ParaList fontSizeByRegion;
	private ParaSubList fontSizeCs;
	private boolean inHeader;
	private ElementAlternateContent altContent;
	private int footnoteCount = -1;
	private List stackVars;
	private LinkedList fieldStatuses;
	private LinkedList sdtStatuses;
	private LinkedList paraStatuses;
	private int elementIndex;
	private int skipLevel;
	private boolean collecting;
	private boolean collectingPercent;
	/** id of the default paragraph style, set when the header is complete. */
	private Map embedIndexes;
	private WordMLControl pendingControl;
	private List blockItemStack;
	private String hint;
	private ByteArrayOutputStream buffer;
	private BaseTag lang;
	private List lastStack = new ArrayList();
	private List latinList = new ArrayList();
	private static Logger logger = Logger.getLogger(WordMLReader.class);
	private BlockItem addBlockItem() {
		BlockItem item = new BlockItem();
		blockItemStack.add(item);
		return item;
	}
	private BlockItem currentBlockItem() {
		// Returns null rather than throwing when no block item is open.
		if (blockItemStack.size() == 0)
			return null;
		return (BlockItem) blockItemStack.get(blockItemStack.size() - 1);
	}
	private void removeBlockItem() {
		// Throws if no block item is open, so calls must pair with addBlockItem.
		blockItemStack.remove(blockItemStack.size() - 1);
	}
	/** saves the open block items; restoreBlockItems puts them back. */
	private void saveBlockItems() {
		lastStack.add(new ArrayList(blockItems));
	}
	private void restoreBlockItems() {
		// Calls must pair with saveBlockItems; the items collected since then are dropped.
		blockItems.clear();
		blockItems.addAll((List) lastStack.remove(lastStack.size() - 1));
	}
	/**
	 * A header or footer is read with states of its own: fresh field and sdt states, and a copy of
	 * the paragraph state whose element list the caller points at the header body. endHeaderBody
	 * drops them again.
	 */
	private void resetHeaderState() {
		pushFieldStatus();
		pushSdtStatus();
		pushParaStatusCopy(currentParaStatus());
	}
	private void endHeaderBody() {
		popParaStatus();
		popSdtStatus();
		popFieldStatus();
	}
	/** a run starts: its rPr gets a fresh ElementChar instead of the one of the run before. */
	private void beginRun() {
		currentParaStatus().charPropsApplied = false;
	}
	/**
	 * The run properties read in rPr become the char the run's text takes.
	 * @param force add the char even when it equals the last one.
	 */
	private void applyRunProps(boolean force) {
		currentParaStatus().startChar = new ElementChar(currentParaStatus().charProps);
		switchCurrentChar(force);
	}
	/**
	 * A single-file document holds its styles and lists before the body, so they are resolved
	 * here, as the w:document root does it for a package, and the body takes the elements.
	 */
	private void resetBodyState() {
		finishHeader();
		currentParaStatus().elements = document.getBody();
	}
	private void pushFieldStatus() {
		fieldStatuses.add(new FieldStatus());
	}
	private void pushFieldStatusCopy(FieldStatus status) {
		fieldStatuses.add(new FieldStatus(status));
	}
	private void popFieldStatus() {
		// Throws NoSuchElementException on an empty stack. Pushes and pops must stay paired across
		// nested elements.
		fieldStatuses.removeLast();
	}
	private FieldStatus currentFieldStatus() {
		return (FieldStatus) fieldStatuses.getLast();
	}
	private void pushSdtStatus() {
		sdtStatuses.add(new SdtStatus());
	}
	private void pushSdtStatusCopy(SdtStatus status) {
		sdtStatuses.add(new SdtStatus(status));
	}
	private void popSdtStatus() {
		sdtStatuses.removeLast();
	}
	private SdtStatus currentSdtStatus() {
		return (SdtStatus) sdtStatuses.getLast();
	}
	/** counted from the bottom of the stack. */
	private SdtStatus sdtStatusAt(int index) {
		// Index 0 is the state pushed in the constructor.
		return (SdtStatus) sdtStatuses.get(index);
	}
	private void pushParaStatus() {
		paraStatuses.add(new ParaStatus());
	}
	private void pushParaStatusCopy(ParaStatus status) {
		paraStatuses.add(new ParaStatus(status));
	}
	private void popParaStatus() {
		paraStatuses.removeLast();
	}
	private ParaStatus currentParaStatus() {
		return (ParaStatus) paraStatuses.getLast();
	}
	/** counted from the top of the stack, 0 being the current one. */
	private ParaStatus paraStatusFromTop(int index) {
		// For example, 1 gives the state just below the current one.
		return (ParaStatus) paraStatuses.get(paraStatuses.size() - index - 1);
	}
	/** sets the controls used for the children of the current element. */
	private void setControls(Map controls) {
		((StackVars) stackVars.get(stackVars.size() - 1)).vars = controls;
	}

	public WordMLReader(int testNum) throws WordMLException {
		// Format 7 with no package, so the input must be one file whose root element is
		// w:wordDocument.
		this(null, 0x7, testNum);
	}

	/** Use this to process a WordML package.
	 @param ooxmlPackage the OOXML package we are working against
	 @param templateFormat the determined template format
	 @param testNum option flags. */
	protected WordMLReader(OoxmlPackage ooxmlPackage, int templateFormat, int testNum) throws WordMLException {
		this.ooxmlPackage = ooxmlPackage;
		this.templateFormat = templateFormat;
		document = new Document();
		document.getHeader().setTemplateFormat(templateFormat);
		document.getHeader().setWidows(true);
		firstSection = document.getHeader().getSection();
		blockItems = new ArrayList();
		collecting = false;
		collectingPercent = false;
		stackVars = new ArrayList();
		elementIndex = 0;
		skipLevel = -1;
		currentControl = null;
		fieldStatuses = new LinkedList();
		sdtStatuses = new LinkedList();
		paraStatuses = new LinkedList();
		// Each status stack always starts with one bottom entry. The bottom paragraph state writes
		// into the document body.
		fieldStatuses.add(new FieldStatus());
		sdtStatuses.add(new SdtStatus());
		paraStatuses.add(new ParaStatus());
		((ParaStatus) paraStatuses.get(paraStatuses.size() - 1)).elements = document.getBody();
		pictureIndexes = new HashMap();
		embedIndexes = new HashMap();
		blockItemStack = new ArrayList();

		depth = testNum;
		// Bit 0 of testNum turns on collecting auto-tag parts.
		if ((testNum & 1) != 0)
			autoTagParts = new ArrayList();
		drawings = new ArrayList();
		tagMap = new HashMap();

		initControls();
		String p = EvsavoReports.getProperty("default.image.dpi");
		if (p != null && p.length() > 0)
			dpi = Integer.parseInt(p);
		if (this.ooxmlPackage != null) {
			// Image parts.
			RelationshipsPart rels = this.ooxmlPackage.loadRelationships(relsPathOf("word\\document.xml"));
			for (Relationship rel : (Iterable<Relationship>) rels) {
				if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
					continue;
				// Relationship targets are relative to the word folder.
				String path = "word/" + rel.getTarget();
				byte[] imageData = ooxmlPackage.readEntry(path);
				// An image relationship whose entry cannot be read is left out of the header.
				if (imageData != null) {
					try {
						// The path may be renamed to match the image bytes. The corrected path is
						// the key stored in pictureIndexes.
						path = ImageHandler.ensureCorrectExtension(path, imageData);
					} catch (Exception e) {
						throw new WordMLException(e, 2, "Image: " + path, elementIndex);
					}
					int type = HtmlImage.stringToTypeNoError(path);
					int index = document.getHeader().addPicture(path, type, imageData);
					pictureIndexes.put(path, index);
				}
			}
			// embedded packages.
			for (Relationship rel : (Iterable<Relationship>) rels) {
				if (!rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/package"))
					continue;
				String path = "word/" + rel.getTarget();
				byte[] imageData = ooxmlPackage.readEntry(path);
				if (imageData != null) {
					DebugTrace.trace();
					int embedIndex = document.getHeader().addEmbed(path, imageData, rel);
					embedIndexes.put(path, embedIndex);
				}
			}
		}
	}
	@Override
	public Document getDocument() {
		return document;
	}
	@Override
	public void setReport(ProcessReport report) {
		this.report = report;
	}
	@Override
	public void load(InputStream in) throws WordMLException, IOException {
		try {
			XmlSaxHandler.parse2(in, this);
		} catch (TinyException e) {
			// SAX callbacks can only throw TinyException, so a wrapped WordMLException is
			// unwrapped to keep its own code and position. Any other failure is reported with the
			// current element path and count.
			if (e.getCause() instanceof WordMLException)
				throw (WordMLException) e.getCause();
			else
				throw new WordMLException(e, 2, getPath(), elementIndex);
		}
		// Runs only after the whole stream has parsed without an exception.
		document.normalize();
	}
	@Override
	public String getPath() {
		StringBuilder path = new StringBuilder();
		for (Object o1 : stackVars) {
			StackVars stack = (StackVars) o1;
			path.append(stack.name).append('/');
		}
		// Every name is followed by '/', and the full string is returned, trailing slash included,
		// for example "w:document/w:body/w:p/".
		return path.substring(0, path.length());
	}
	@Override
	public int getLine2() {
		return elementIndex;
	}
	@Override
	public net.evsavo.document.Theme getTheme2() {
		return document.getHeader().getTheme();
	}
	@Override
	public void startDocument(XmlSaxHandler xmlHandler) {
		this.xmlHandler = xmlHandler;
		// Each part is parsed as a separate document, so its first element goes through
		// startRootElement.
		collecting = false;
	}
	@Override
	public void endDocument() throws TinyException {
		// The body is finished before the remaining parts are written out.
		flushPerms();
		try {
			flushBuffers();
		} catch (UnsupportedEncodingException e) {
			throw new TinyException(e);
		}
	}
	@Override
	public void startElement(String namespaceURI, String localName, String name, AttributeSet attributes) throws TinyException {
		try {
			String elementName = qualifyName(namespaceURI, localName);
			elementNames.add(elementName);
			elementIndex++;
			stackVars.add(new StackVars(elementName));

			// Cleared for every element, so text inside an element with no control is dropped by
			// characters().
			currentControl = null;
			if (!collecting) {
				startRootElement(elementName);
				return;
			}
			// Inside a skipped element, every descendant sits at a depth of skipLevel or more and
			// is ignored, so it gets no start and no text.
			if (skipLevel != -1 && stackVars.size() >= skipLevel)
				return;
			// use the controls of the nearest element that has them.
			for (ListIterator list = stackVars.listIterator(stackVars.size() - 1); list.hasPrevious(); ) {
				StackVars stackVar = (StackVars) list.previous();
				if (stackVar.vars == null)
					continue;
				currentControl = (WordMLControl) stackVar.vars.get(elementName);
				if (currentControl == null) {
					// These wrappers are passed over without setting skipLevel. They have no
					// controls, so their children are looked up in the nearest ancestor's map, as
					// if the wrapper were absent.
					if (elementName.equals("w:smartTag") || elementName.equals("w:customXml")) {
						return;
					}
					// skip unknown elements in the w, o and v namespaces.
					int prefixPos = elementName.indexOf(':');
					if (prefixPos > 0) {
						String prefix = elementName.substring(0, prefixPos);
						if (prefix.equals("w") || prefix.equals("o") || prefix.equals("v"))
							skipLevel = stackVars.size();
					}
					return;
				}
				currentName = elementName;
				currentControl.start(this, elementName, new OfficeMLAttributes(attributes));
				return;
			}
		} catch (WordMLException e) {
			throw new TinyException(e);
		}
	}
	@Override
	public void endElement(String namespaceURI, String localName, String name) throws TinyException {
		try {
			String elementName = qualifyName(namespaceURI, localName);
			if (skipLevel == -1) {
				// Uses the same ancestor search as startElement, so end2 reaches only a control
				// that could have been started. No controls are looked up while a subtree is being
				// skipped.
				for (ListIterator list = stackVars.listIterator(stackVars.size() - 1); list.hasPrevious(); ) {
					StackVars stackVar = (StackVars) list.previous();
					if (stackVar.vars == null)
						continue;
					WordMLControl control = (WordMLControl) stackVar.vars.get(elementName);
					if (control != null)
						control.end2(this, elementName);
					break;
				}
			}
			stackVars.remove(stackVars.size() - 1);
			currentControl = null;

			// End header or footer.
			if (templateFormat == ProcessReport.TEMPLATE_TYPE_DOCM && stackVars.size() <= 1 && (elementName.equals("w:hdr") || elementName.equals("w:ftr"))) {
				fieldStatuses.removeLast();
				sdtStatuses.removeLast();
				paraStatuses.removeLast();
				inHeader = false;
			}

			// left the skipped element.
			if (stackVars.size() < skipLevel)
				skipLevel = -1;
		} catch (WordMLException e) {
			throw new TinyException(e);
		}
		elementNames.remove(elementNames.size() - 1);
	}
	@Override
	public void characters(char[] ch, int start, int length) throws TinyException {
		try {
			if (currentControl != null) {
				// Each call passes one chunk of text, so an element's text can arrive in several
				// applyValue calls.
				currentControl.applyValue(this, currentName, new String(ch, start, length));
			}
		} catch (WordMLException e) {
			throw new TinyException(e);
		}
	}
	@Override
	public void startPrefixMapping(String prefix, String uri) throws TinyException {
	}
	@Override
	public void endPrefixMapping(String prefix) throws TinyException {
	}
	/** handles the root element of a part and picks the controls for its children. */
	private void startRootElement(String elementName) throws WordMLException, TinyException {
		// A single-file document must have w:wordDocument as its only root element.
		if (templateFormat == ProcessReport.TEMPLATE_TYPE_WORD_11) {
			if (!elementName.equals("w:wordDocument"))
				throw new WordMLException(1, elementName, 1);
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = topLevelControls;
			return;
		}
		if (pendingControl != null) {
			// A root element has no parent entry to search, so endElement never reaches its
			// control. The styles control is therefore ended here, when the next part's root
			// begins.
			pendingControl.end2(this, "w:styles");
			pendingControl = null;
		}
		// Drops the states pushed for the previous header or footer part.
		if (inHeader) {
			inHeader = false;
			fieldStatuses.removeLast();
			sdtStatuses.removeLast();
			paraStatuses.removeLast();
		}
		if (elementName.equals("prop:Properties")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = appPropertyControls;
			return;
		} else if (elementName.equals("cp:coreProperties")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = documentPropertyControls;
			return;
		} else if (elementName.equals("w:settings")) {
			collecting = true;
			footnoteProperty = document.getHeader().getGlobalFootnotes();
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = settingsControls;
			return;
		} else if (elementName.equals("w:fonts")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = fontTableControls;
			return;
		} else if (elementName.equals("w:styles")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = stylesControls;
			pendingControl = new stylesControl();
			return;
		} else if (elementName.equals("w:numbering")) {
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = listsControls;
			return;
		} else if (elementName.equals("w:footnotes")) {
			collecting = true;
			if (templateFormat != ProcessReport.TEMPLATE_TYPE_WORD_11)
				((StackVars) stackVars.get(stackVars.size() - 1)).vars = footnoteControls;
			return;
		} else if (elementName.equals("w:hdr") || elementName.equals("w:ftr")) {
			// Each header or footer part gets fresh field, sdt and paragraph states. Its content
			// then goes to the new page header's body and is not mixed with body state.
			collecting = true;
			fieldStatuses.add(new FieldStatus());
			sdtStatuses.add(new SdtStatus());
			paraStatuses.add(new ParaStatus());
			blockItems.clear();
			inHeader = true;
			ParaStatus paraStatus = (ParaStatus) paraStatuses.getLast();
			paraStatus.header = new PageHeader();
			paraStatus.elements = paraStatus.header.getBody();
			paraStatus.level = 1;
			ooxmlPackage.putPageHeader(paraStatus.header);
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = sublistControls;
		} else if (elementName.equals("w:document")) {
			// Styles and lists must be resolved before body content is read. This means the styles
			// and numbering parts have to be parsed before the document part.
			finishHeader();
			collecting = true;
			((StackVars) stackVars.get(stackVars.size() - 1)).vars = documentControls;
			ParaStatus paraStatus = (ParaStatus) paraStatuses.getLast();
			paraStatus.elements = document.getBody();
			return;
		} else {
			DebugTrace.trace();
			// Any root element not listed above stops the load.
			throw new WordMLException(2, elementName, 1);
		}
	}
	/** convert the header buildup */
	private void finishHeader() {
		document.getHeader().headerComplete(true);
		addDefaultStyles();

		ParaStyle defStyle = document.getHeader().getDefStyle(1);
		if (defStyle != null)
			ltrStyleName = defStyle.getId();

		// lists that only name a style take their properties from the style's list.
		for (Object o : document.getHeader().listValues()) {
			ParaList list = (ParaList) o;
			// Only lists that name a list style and have no sublists of their own copy their
			// properties from that style's list.
			if (!list.getListStyle().isSet())
				continue;

			if (list.getNumSublist() > 0)
				continue;

			ParaStyle style = document.getHeader().getStyle(list.getListStyle().getValue());
			ParaList styleList = document.getHeader().getListByIndex(style.getPara().getListIndex().getValue());
			list.assignFromStyle(styleList);
		}
	}
	/** 24 for Word 2000 to 2003 (property "word.version"), else 20. */
	private static int normalFontSize;
	/** element controls, by element name. */
	private static Map headerMapA;
	private static Map footerMapA;
	private static Map bodyMapA;
	private static Map footnotesMapA;
	private static Map footnotesMapB;
	private static Map headerMapB;
	private static Map footerMapB;
	private static Map settingsMapA;
	private static Map stylesMapA;
	private static Map bodyMapB;
	private static Map relationMapA;
	private static Map relationMapB;
	private static Map contentMapA;
	private static Map contentMapB;
	private static Map settingsMapB;
	private static Map stylesMapB;
	private static Map bodyMapC;
	private static Map embedMap;
	private static Map importFontMap;
	private static Map pictureMap;
	private static Map sublistMap;
	private static Map appendMap;
	private static Map asListMap;
	private static Map assignMap;
	private static Map assignFromStyleMap;
	private static Map colorMap;
	private static Map clearMap;
	private static Map duplicateMap;
	private static Map endMap;
	private static Map ensureExtMap;
	private static Map factoryMap;
	private static Map getMap;
	private static Map asciiMap;
	private static Map asciiThemeMap;
	private static Map basedOnMap;
	private static Map behindDocMap;
	private static Map bidiMap;
	private static Map bytesMap;
	private static Map causeMap;
	private static Map charMap2;
	private static Map colorMap2;
	private static Map colorBackgroundMap;
	private static Map colorPatternMap;
	private static Map csMap;
	private static Map csThemeMap;
	private static Map defStyleMap;
	static {
		String property = EvsavoReports.getProperty("word.version");
		// Read once, when the class is loaded. Later changes to the property are not seen.
		if (property != null && (property.equals("2000") || property.equals("2002") || property.equals("2003")))
			normalFontSize = 24;
		else
			normalFontSize = 20;
	}
	private static String[] rightKeys = new String[] {"text-align", "mso-fit-shape-to-text", "mso-next-textbox", "v-text-anchor"};
	private static String[] rowPropKeys = new String[] {"mso-layout-flow-alt"};
    private static Map tablePropsMap;
    private static Map rowMap;
    private static Map cellMap;
    private static Map levelMap;
    /**
     * set to true while the document defaults are being read.
     */
    private boolean inDocDefaults;
    private Map levelStyles = new HashMap();
    private static String[] stringTable;
    private static class spacingControl extends WordMLControl {
        private spacingControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:before");
            // Values are twips as integers; a non-numeric value throws NumberFormatException.
            if (val != null)
                tg.currentParaStatus().para.getProps().getSpacing().getBefore().setValue(Integer.parseInt(val));
            val = xa.getAttribute("w:after");
            if (val != null)
                tg.currentParaStatus().para.getProps().getSpacing().getAfter().setValue(Integer.parseInt(val));
            val = xa.getAttribute("w:line");
            if (val != null) {
                tg.currentParaStatus().para.getProps().getSpacing().getLine().setValue(Integer.parseInt(val));
                // Both spellings of the rule attribute are accepted, "w:line-rule" with "at-least"
                // and "w:lineRule" with "atLeast". exact maps to -1, at least to 1, and any other
                // value to 0. The rule is read only when w:line is present.
                String rule = xa.getAttribute("w:line-rule");
                if (rule != null) {
                    if (rule.equals("exact"))
                        tg.currentParaStatus().para.getProps().getSpacing().getLineRule().setValue(-1);
                    else if (rule.equals("at-least")) {
                        tg.currentParaStatus().para.getProps().getSpacing().getLineRule().setValue(1);
                    } else {
                        tg.currentParaStatus().para.getProps().getSpacing().getLineRule().setValue(0);
                    }
                } else {
                    rule = xa.getAttribute("w:lineRule");
                    if (rule != null) {
                        if (rule.equals("exact"))
                            tg.currentParaStatus().para.getProps().getSpacing().getLineRule().setValue(-1);
                        else if (rule.equals("atLeast")) {
                            tg.currentParaStatus().para.getProps().getSpacing().getLineRule().setValue(1);
                        } else {
                            tg.currentParaStatus().para.getProps().getSpacing().getLineRule().setValue(0);
                        }
                    }
                }
            }
        }
    }
    private static class bidiControl extends WordMLControl {
        private bidiControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            boolean val = WordMLReader.isOn(xa.getAttribute("w:val"));
            tg.currentParaStatus().para.getProps().getBidi().setValue(val);
            // Setting bidi also forces the alignment to right or left, replacing any alignment set
            // earlier on the same properties.
            tg.currentParaStatus().para.getProps().getAlignment().setValue(val ? 'r' : 'l');
        }
    }
    private static class tabs_tabControl extends WordMLControl {
        private tabs_tabControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            TabAttributes tab = new TabAttributes();
            String val = xa.getAttribute("w:val");
            if (val != null)
                tab.setDocxTabStop(val);
            val = xa.getAttribute("w:leader");
            if (val != null)
                tab.setDocxLeader(val);
            // w:pos must be present and an integer, or parseInt throws NumberFormatException.
            // w:val and w:leader are optional.
            tab.setPosition(Integer.parseInt(xa.getAttribute("w:pos")));
            tg.currentParaStatus().para.getProps().getTabs().addTab(tab);
        }
    }
    private static class tabsControl extends WordMLControl {
        private tabsControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.setControls(WordMLReader.tabControls);
        }
    }
    private static class para_shdControl extends WordMLControl {
        private para_shdControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            // The first shading read for a paragraph wins; a later shd is ignored once the
            // background is set.
            if (tg.currentParaStatus().para.getProps().getBackground().isSet())
                return;
            tg.applyBackground(xa, tg.currentParaStatus().para.getProps().getBackground());
        }
    }
    private static class insideVControl extends WordMLControl {
        private insideVControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.applyBorder(xa, ((BorderProvider) tg.currentParaStatus().deque.peek()).getBorder().getVertical());
        }
    }
    private static class insideHControl extends WordMLControl {
        private insideHControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.applyBorder(xa, ((BorderProvider) tg.currentParaStatus().deque.peek()).getBorder().getHorizontal());
        }
    }
    private static class bdr_betweenControl extends WordMLControl {
        private bdr_betweenControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.applyBorder(xa, ((BorderProvider) tg.currentParaStatus().deque.peek()).getBorder().getBetween());
        }
    }
    private static class bdr_rightControl extends WordMLControl {
        private bdr_rightControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            // Borders go to whatever properties are on top of propsStack, so the same controls
            // serve paragraphs, styles and cells.
            BorderProvider prop = (BorderProvider) tg.currentParaStatus().deque.peek();
            tg.applyBorder(xa, prop.getBorder().getRight());
            // The cell is marked only when the top of the stack is the cell's own props object,
            // compared by identity. Cells with no visitor data record nothing.
            if ((tg.currentParaStatus().cell != null) && (tg.currentParaStatus().cell.getProps() == prop)) {
                CellBordersSet bord = (CellBordersSet) tg.currentParaStatus().cell
                        .getVisitorData();
                if (bord != null)
                    bord.markLeft();
            }
        }
    }
    private static class bdr_bottomControl extends WordMLControl {
        private bdr_bottomControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            BorderProvider prop = (BorderProvider) tg.currentParaStatus().deque.peek();
            tg.applyBorder(xa, prop.getBorder().getBottom());
            if ((tg.currentParaStatus().cell != null)
                    && (tg.currentParaStatus().cell.getProps() == prop)) {
                CellBordersSet bord = (CellBordersSet) tg.currentParaStatus().cell
                        .getVisitorData();
                if (bord != null)
                    bord.markBottom();
            }
        }
    }
    private static class bdr_leftControl extends WordMLControl {
        private bdr_leftControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.applyBorder(xa, ((BorderProvider) tg.currentParaStatus().deque.peek()).getBorder().getLeft());
        }
    }
    private static class bdr_topControl extends WordMLControl {
        private bdr_topControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.applyBorder(xa, ((BorderProvider) tg.currentParaStatus().deque.peek()).getBorder().getTop());
        }
    }
    private static class pBdrControl extends WordMLControl {
        private pBdrControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.setControls(WordMLReader.borderControls);
        }
    }
    private static class ilfoControl extends WordMLControl {
        private ilfoControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            int val = Integer.parseInt(xa.getAttribute("w:val"));
            // An ilfo of 0 explicitly turns list numbering off for this paragraph, unlike an unset
            // index.
            if (val == 0) {
                tg.currentParaStatus().para.getListIndex().setOff(true);
                return;
            }

            // The int is autoboxed to Integer for the lookup, so listIds must be keyed by
            // Integer for ids to match. An id with no entry leaves the list index unset rather
            // than turning it off.
            Integer ix = (Integer) tg.listIds.get(val);
            if (ix != null)
                tg.currentParaStatus().para.getListIndex().setValue(ix);
        }
    }
    private static class ilvlControl extends WordMLControl {
        private ilvlControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.currentParaStatus().para.getListLevel().setValue(Integer.parseInt(xa.getAttribute("w:val")));
        }
    }
    private static class listPrControl extends WordMLControl {
        private listPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.setControls(WordMLReader.numberingRefControls);
        }

        @Override
        void end2(WordMLReader tg, String ns) throws TinyException, WordMLException {
            // listPr and numPr share one end step, so both element spellings finish list
            // properties the same way.
            WordMLReader.resolveListLevel(tg);
        }
    }
    private static class numPrControl extends WordMLControl {
        private numPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.setControls(WordMLReader.numIdControls);
        }

        @Override
        void end2(WordMLReader tg, String ns) throws TinyException, WordMLException {
            WordMLReader.resolveListLevel(tg);
        }
    }
    private static class widowControlControl extends WordMLControl {
        private widowControlControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            // A missing w:val means on. Only "off" and "0" turn it off; any other value counts as
            // on.
            String val = xa.getAttribute("w:val");
            if (val == null)
                tg.currentParaStatus().para.getProps().getWidows().setValue(true);
            else
                tg.currentParaStatus().para.getProps().getWidows().setValue((!val.equals("off") && !val.equals("0")));
        }
    }
    private static class pageBreakBeforeControl extends WordMLControl {
        private pageBreakBeforeControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:val");
            if (val == null)
                tg.currentParaStatus().para.getProps().getPageBreakBefore().setValue(true);
            else
                tg.currentParaStatus().para.getProps().getPageBreakBefore().setValue((!val.equals("off") && !val.equals("0")));
        }
    }
    private static class keepLinesControl extends WordMLControl {
        private keepLinesControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:val");
            if (val == null)
                tg.currentParaStatus().para.getProps().getKeepTogether().setValue(true);
            else
                tg.currentParaStatus().para.getProps().getKeepTogether().setValue((!val.equals("off") && !val.equals("0")));
        }
    }
    private static class keepNextControl extends WordMLControl {
        private keepNextControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            String val = xa.getAttribute("w:val");
            if (val == null)
                tg.currentParaStatus().para.getProps().getKeepWithNext().setValue(true);
            else
                tg.currentParaStatus().para.getProps().getKeepWithNext().setValue((!val.equals("off") && !val.equals("0")));
        }
    }
    private static class pStyleControl extends WordMLControl {
        private pStyleControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            String id = xa.getAttribute("w:val");
            ParaStyle style = tg.document.getHeader().getStyle(id);
            // Inside a style definition, the referenced style's paragraph and char props (mask 47)
            // are copied onto the current para. In a document paragraph, only the id is recorded
            // and applyParaStyle does the rest.
            if (tg.currentStyle != null) {
                tg.currentParaStatus().para.assign(style.getPara());
                tg.currentParaStatus().para.getProps().getStyle().setValue(style.getId());
                if (tg.currentParaStatus().charProps != null)
                    tg.currentParaStatus().charProps.assign(style.getChar(), Property.MODE_ASSIGN);
                if (tg.currentStyle == null) {
                    tg.currentParaStatus().startChar.assign(style.getChar(), Property.MODE_ASSIGN);
                    tg.currentParaStatus().chars.assign(style.getChar(), Property.MODE_ASSIGN);
                }
            } else {
                tg.currentParaStatus().para.getProps().getStyle().setValue(style.getId());
                tg.applyStyleColor();
            }
        }
    }
    private static class pPrControl extends WordMLControl {
        private pPrControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            // Picks which properties this pPr writes into. Inside a table style it is a fresh
            // paragraph over the table style's props, inside any other style it is the style's own
            // para, and in the document defaults it is the header props. Otherwise the current
            // paragraph is kept.
            if (tg.currentStyle != null) {
                if (tg.currentParaStatus().deque.peek() instanceof TableStyle)
                    tg.currentParaStatus().para = new ElementPara(tg.tableStyle.getParaProps());
                else
                    tg.currentParaStatus().para = tg.currentStyle.getPara();
            } else if (tg.inDocDefaults)
                tg.currentParaStatus().para = tg.document.getHeader().getParaProps();

            tg.setControls(WordMLReader.paragraphPropControls);
            tg.currentParaStatus().inParaProps = true;
            // Only one level of char props is saved, so end2 restores what was current before this
            // pPr opened.
            tg.currentParaStatus().savedCharProps = tg.currentParaStatus().charProps;
            tg.currentParaStatus().charProps = tg.currentParaStatus().para.getProps().getrPr();
            // The border controls write to the top of propsStack, so these props must be pushed
            // before any pBdr child is read. They are popped in end2.
            tg.currentParaStatus().deque.push(tg.currentParaStatus().para.getProps());
        }

        @Override
        void end2(WordMLReader tg, String ns) {
            // A style's para is only borrowed, so it is cleared here. Outside a style the
            // paragraph is left in place.
            if (tg.currentStyle != null)
                tg.currentParaStatus().para = null;
            tg.currentParaStatus().inParaProps = false;
            tg.currentParaStatus().charProps = tg.currentParaStatus().savedCharProps;
            tg.currentParaStatus().deque.pop();
        }
    }
    private static class style_nameControl extends WordMLControl {
        private style_nameControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            String name = xa.getAttribute("w:val");
            tg.currentStyle.setName(name);
        }
    }
    private static class lockedControl extends WordMLControl {
        private lockedControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.currentStyle.getLocked().setValue(WordMLReader.isOn(xa.getAttribute("w:val")));
        }
    }
    private static class linkControl extends WordMLControl {
        private linkControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.currentStyle.getLinkStyle().setValue(xa.getAttribute("w:val"));
        }
    }
    private static class basedOnControl extends WordMLControl {
        private basedOnControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.currentStyle.getBasedOn().setValue(xa.getAttribute("w:val"));
        }
    }
    private static class styleControl extends WordMLControl {
        private styleControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            // Starting any style clears the table styles in progress.
            tg.tableStyles = null;

            // addImportStyle returns the name under which the new style was stored, and that name
            // is used to fetch it back.
            String name = tg.document.getHeader().addImportStyle(new ParaStyle(tg.document));
            tg.currentStyle = tg.document.getHeader().getStyle(name);
            String ty = xa.getAttribute("w:type");
            if (ty != null) {
                // The type codes are paragraph 1, character 2, table 3, and list or numbering 4.
                // w:default is read only when w:type is present.
                if (ty.equals("paragraph"))
                    tg.currentStyle.setStyleType(1);
                else if (ty.equals("character"))
                    tg.currentStyle.setStyleType(2);
                else if (ty.equals("table"))
                    tg.currentStyle.setStyleType(3);
                else if (ty.equals("list") || ty.equals("numbering"))
                    tg.currentStyle.setStyleType(4);
                else
                    // unexpected style type
                    DebugTrace.trace();
                ty = xa.getAttribute("w:default");
                if (ty != null) {
                    if (ty.length() > 0) {
                        if (WordMLReader.isOn(ty))
                            tg.currentStyle.setDefaultStyle(true);
                    }
                }
            }
            tg.currentStyle.setId(xa.getAttribute("w:styleId"));

            tg.currentStyle.getPara().getProps().getStyle().setValue(tg.currentStyle.getId());

            tg.setControls(WordMLReader.styleControls);
            // Pushed so pPr and border children of the style write into the style's props. It is
            // popped in end2.
            tg.currentParaStatus().deque.push(tg.currentStyle.getPara().getProps());
        }

        @Override
        void end2(WordMLReader tg, String ns) {
            // a paragraph style with no parent takes the document defaults
            if ((tg.currentStyle.getBasedOn().getValue() == null)
                    && (tg.currentStyle.getStyleType() == 1)) {
                tg.currentStyle.getChar().assign(tg.document.getHeader().getCharProps(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
                tg.currentStyle.getPara().assign(tg.document.getHeader().getParaProps(), Property.MODE_INIT_DEST_UNSET_SRC_SET);
                tg.ensureFontSize(0);
                tg.ensureFontSize(2);
            }
            // A right-to-left paragraph style makes its table props right-to-left without marking
            // them dirty.
            if ((tg.currentStyle.getTableProps() != null) && (tg.currentStyle.getPara().getProps().getBidi().getValue()))
                tg.currentStyle.getTableProps().getLtr().setValueNoDirty(false);
            // Clearing these ends the style scope, so controls that check currentStyle treat later
            // elements as document content.
            tg.currentStyle = null;
            tg.currentParaStatus().para = null;
            tg.currentParaStatus().charProps = null;
            tg.currentParaStatus().deque.pop();
        }
    }
    private static class pPrDefaultControl extends WordMLControl {
        private pPrDefaultControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.setControls(WordMLReader.styleControls);
        }
    }
    private static class rPrDefaultControl extends WordMLControl {
        private rPrDefaultControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.setControls(WordMLReader.styleControls);
        }
    }
    private static class docDefaultsControl extends WordMLControl {
        private docDefaultsControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            // pPrControl reads this flag to send a pPr inside docDefaults to the header's
            // paragraph props.
            tg.inDocDefaults = true;
            tg.setControls(WordMLReader.docDefaultsControls);
        }

        @Override
        void end2(WordMLReader tg, String ns) throws TinyException, WordMLException {
            // Clears what the defaults pass left behind, so the first style or paragraph does not
            // write into the header props.
            tg.inDocDefaults = false;
            tg.currentParaStatus().charProps = null;
            tg.currentParaStatus().para = null;
        }
    }
    private static class stylesControl extends WordMLControl {
        private stylesControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.setControls(WordMLReader.stylesControls);
        }

        @Override
        void end2(WordMLReader tg, String ns) {
            // link list levels to the styles they name
            for (Iterator it = tg.levelStyles.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry entry = (Map.Entry) it.next();
                ParaStyle style = tg.document.getHeader().getStyle((String) entry.getKey());
                if (style == null)
                    continue;
                ((ParaSubList) entry.getValue()).setStyle(style.getId());
                // A level's style that itself carries a list index marks that list as an outline
                // list.
                if (style.getPara().getListIndex().isSet()) {
                    ParaList listVals = tg.document.getHeader().getListByIndex((style.getPara().getListIndex().getValue()));
                    if (listVals != null)
                        listVals.setOutline(true);
                }
            }

            // a style without a list index takes the first one found up its based-on chain
            Collection styles = tg.document.getHeader().styleCollection();
            for (Iterator it = styles.iterator(); it.hasNext(); ) {
                ParaStyle style = (ParaStyle) it.next();
                ParaStyle base = style;
                // Walks up the based-on chain and copies the first list index it finds onto the
                // starting style. The loop only replaces the local variable; the outer iterator is
                // not disturbed.
                while (!style.getPara().getListIndex().isSet() && style.getBasedOn().getValue() != null) {
                    style = tg.document.getHeader().getStyle(style.getBasedOn().getValue());
                    if (style == null)
                        break;
                    if (style.getPara().getListIndex().isSet()) {
                        base.getPara().getListIndex().setValue(style.getPara().getListIndex().getValue());
                        break;
                    }
                }
            }

            // Runs after the list index pass, so indexes copied from ancestors are already in
            // place when the based-on styles are applied.
            for (Iterator it = styles.iterator(); it.hasNext(); ) {
                ParaStyle style = (ParaStyle) it.next();
                tg.applyBasedOnStyles(style, style.getBasedOn().getValue());
            }
        }
    }
    private static class lvlJcControl extends WordMLControl {
        private lvlJcControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.listLevel.getJustify().setDocxJustify(xa.getAttribute("w:val"));
        }
    }
    private static class lvlTextControl extends WordMLControl {
        private lvlTextControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            String bullet = xa.getAttribute("w:val");
            if (bullet == null)
                bullet = "";
            // each %n becomes the digit n; its position in the text is stored at index n-1
            StringBuilder jb = new StringBuilder();
            ArrayList nums = new ArrayList();
            for (int ii = 0; ii < bullet.length(); ++ii) {
                // A '%' that is the last character is kept as literal text. A '%' followed by a
                // non-digit is dropped and only that character is kept, so "%%" yields "%".
                if ((bullet.charAt(ii) == '%') && (ii != (bullet.length() - 1))) {
                    ++ii;
                    char c = bullet.charAt(ii);
                    if (!Character.isDigit(c)) {
                        jb.append(c);
                    } else {
                        // Each %n is replaced by the digit n, and its position in the output text
                        // is stored at index n-1, with gaps left at -1. For example, "%1.%2."
                        // gives the text "1.2." and the numbers [0, 2], while "%2)" alone gives
                        // "2)" and [-1, 0].
                        int num = c - '1';
                        while (nums.size() <= num)
                            nums.add(-1);
                        nums.set(num, jb.length());
                        jb.append(c);
                    }
                } else
                    jb.append(bullet.charAt(ii));
            }

            // The boxed list is copied into an int[] only after all positions are known, because a
            // later %n can still grow the list.
            int nn[] = new int[nums.size()];
            for (int ii = 0; ii < nn.length; ++ii)
                nn[ii] = (Integer) nums.get(ii);
            tg.listLevel.setBullet(jb.toString());
            tg.listLevel.setNumbers(nn);
        }
    }
    private static class lvlRestartControl extends WordMLControl {
        private lvlRestartControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            tg.listLevel.getLvlRestart().setValue(Integer.parseInt(xa.getAttribute("w:val")));
        }
    }
    private static class lvlpStyleControl extends WordMLControl {
        private lvlpStyleControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            String id = xa.getAttribute("w:val");
            // Only recorded here. The link to the style is made in stylesControl.end2 after all
            // styles are read.
            tg.levelStyles.put(id, tg.listLevel);
        }
    }
    private static class nfcControl extends WordMLControl {
        private nfcControl() {
            super();
        }

        @Override
        public void start(WordMLReader tg, String ns, OfficeMLAttributes xa) {
            // The numeric w:val is passed through unchanged as an RTF number type.
            int nfc = Integer.parseInt(xa.getAttribute("w:val"));
            tg.listLevel.getNumFmt().setRtfNumType(nfc);
        }
    }
	private FontAttributes fontAttrs;
	private ParaList list;
	/**
	 * -1 means no lvlOverride element is open.
	 */
	private int listOverride = -1;
	private FootnoteProperty footnoteProp;
	private boolean leftPercent;
	private WordMLControl listStyleControl;
	private OoxmlPackage paraProps; // (pPr)
	/**
	 * Maps list definition ids from the file to the ids the header assigned.
	 */
	private Map listDefIds = new HashMap<>();
	/**
	 * Maps list index ids from the file to the ids the header assigned.
	 */
	private Map listIds = new HashMap<>();
	private static class startControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			// The value is decimal. A non-numeric value throws NumberFormatException.
			int tmp = Integer.parseInt(attrs.getAttribute("w:val"));
			parser.listLevel.getStartAt().setValue(tmp);
		}
	}
	private static class suffControl extends WordMLControl { // (suff)
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			String strval = attrs.getAttribute("w:val");

			// tab maps to 0, space to 1 and nothing to 2. Any other value leaves the suffix
			// unchanged.
			if (strval.equals("tab")) {
				parser.listLevel.getSuffix().setValue(0);
			} else if (strval.equals("nothing")) {
				parser.listLevel.getSuffix().setValue(2);
			} else if (strval.equals("space")) {
				parser.listLevel.getSuffix().setValue(1);
			}
		}
	}
	private static class isLglControl extends WordMLControl { // (isLgl)
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.listLevel.isLegal().setValue(true);
		}
	}
	private static class numFmtControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			String numType = attrs.getAttribute("w:val");

			parser.listLevel.getNumFmt().setDocxNumType(numType);
		}
	}
	private static class lvlControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			// Selects the level named by w:ilvl before anything below writes into listLevel.
			parser.selectSublist(Integer.parseInt(attrs.getAttribute("w:ilvl")));

			parser.setControls(WordMLReader.lvlPropertyControls);

			// These are the defaults for a level. Any numFmt or tab read inside the lvl element
			// overrides them.
			parser.listLevel.getNumFmt().setValue(2);
			parser.listLevel.getTab().setSingleTab(parser.document.getHeader().getParaProps().getProps().getTabs().getNextTab(0));

			parser.currentParaStatus().chars = parser.listLevel.getChar();
			// This temporary paragraph collects the pPr of the level. Its props go on the deque so
			// that indent and tab children land there, and end2 copies them into the level.
			parser.currentParaStatus().para = new ElementPara(parser.document.getHeader());
			parser.currentParaStatus().deque.push(parser.currentParaStatus().para.getProps());
		}

		@Override
		void end2(WordMLReader parser, String name) {
			// Only the first-line and left indents are copied from the temporary paragraph, and
			// each is assigned before listLevel is cleared.
			parser.listLevel.getIndent().getFirst()
					.assign(parser.currentParaStatus().para.getProps().getIndent().getFirst(), Property.MODE_ASSIGN);
			parser.listLevel.getIndent().getLeft()
					.assign(parser.currentParaStatus().para.getProps().getIndent().getLeft(), Property.MODE_ASSIGN);
			if (parser.currentParaStatus().para.getProps().getTabs().hasSetTabs()) {
				// When the level sets tabs, the last one replaces the default single tab taken
				// from the header.
				int lastTab = parser.currentParaStatus().para.getProps().getTabs().getNumTabs() - 1;
				parser.listLevel.getTab().setSingleTab(parser.currentParaStatus().para.getProps().getTabs().getTab(lastTab));
			}
			parser.listLevel = null;
			parser.currentParaStatus().para = null;
			// Pops the props pushed in start, so pushes and pops must stay paired.
			parser.currentParaStatus().deque.pop();
		}
	}
	private static class listStyleLinkControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.list.getListStyle().setValue(attrs.getAttribute("w:val"));
		}
	}
	private static class styleLinkControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.list.getStyleLink().setValue(attrs.getAttribute("w:val"));
		}
	}
	private static class list_nameControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.list.setName(attrs.getAttribute("w:val"));
		}
	}
	private static class tmplControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			// Parsed as a long and then narrowed to int, so values above 7FFFFFFF wrap to
			// negative: "FFFFFFFF" gives 4294967295L and is stored as -1. Integer.parseInt with
			// radix 16 would throw on that value instead.
			int tmp = (int) Long.parseLong(attrs.getAttribute("w:val"), 16);
			parser.list.setTemplateId(tmp);
		}
	}
	private static class pltControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			String listType = attrs.getAttribute("w:val");

			// Both capitalisations of each type are accepted. An unknown type leaves the list type
			// unchanged.
			if (listType.equals("SingleLevel") || listType.equals("singleLevel")) {
				parser.list.setListType(0);
			} else if (listType.equals("Multilevel") || listType.equals("multilevel")) {
				parser.list.setListType(1);
			} else if (listType.equals("HybridMultilevel") || listType.equals("hybridMultilevel")) {
				parser.list.setListType(2);
			}
		}
	}
	private static class startOverrideControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			int value = Integer.parseInt(attrs.getAttribute("w:val"));
			// Uses the level number set by the enclosing lvlOverride, or -1 when there is none.
			parser.listIndex.setStartOverride(parser.listOverride, value);
		}

		@Override
		void end2(WordMLReader parser, String name) throws TinyException, WordMLException {
			parser.listLevel = null;
		}
	}
	private static class lvlOverrideControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.setControls(WordMLReader.startOverrideControls);

			// Remembers which level the nested startOverride applies to.
			parser.listOverride = Integer.parseInt(attrs.getAttribute("w:ilvl"));
		}

		@Override
		void end2(WordMLReader parser, String name) throws TinyException, WordMLException {
			// Reset to -1 so that a startOverride outside any lvlOverride does not reuse the
			// previous level number.
			parser.listOverride = -1;
		}
	}
	private static class ilstControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			int id = Integer.parseInt(attrs.getAttribute("w:val"));
			// The file id is translated through listDefIds, which only holds ids whose listDef has
			// already been read.
			Integer newId = (Integer) parser.listDefIds.get(id);
			parser.listIndex.setId(newId);
			parser.listIndex.setLegit();
		}
	}
	private static class listControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.setControls(WordMLReader.listOverrideControls);

			parser.listIndex = new ParaListIndex();
			int index = Integer.parseInt(attrs.getAttribute("w:ilfo"));
			parser.listIndex.setIndex(index);

			// The header returns its own id for the index. The file's w:ilfo is mapped to it in
			// listIds.
			int id = parser.document.getHeader().addImportListIndex(parser.listIndex, false);
			parser.listIds.put(index, id);
		}

		@Override
		void end2(WordMLReader parser, String name) {
			parser.listIndex = null;
		}
	}
	private static class listDefControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.setControls(WordMLReader.listLevelControls);

			parser.list = new ParaList();
			int index = Integer.parseInt(attrs.getAttribute("w:listDefId"));
			parser.list.setId(index);

			// The header assigns its own id. The file's listDefId is recorded against it so that
			// ilst can later turn the file id into the header id.
			int id = parser.document.getHeader().addImportList(parser.list, false);
			parser.listDefIds.put(index, id);
			// From here on, child elements write into the list the header holds under that id, not
			// into the local instance created above.
			parser.list = parser.document.getHeader().getList(id);
		}

		@Override
		void end2(WordMLReader parser, String name) {
			parser.list.setLegit();
			parser.list = null;
		}
	}
	private static class listPicBulletControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.setControls(WordMLReader.pictControls);
		}
	}
	private static class listsControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			// leftPercent stays true only while inside the lists element. end2 clears it.
			parser.leftPercent = true;

			parser.setControls(WordMLReader.listDefControls);
		}

		@Override
		void end2(WordMLReader parser, String name) throws TinyException, WordMLException {
			parser.leftPercent = false;
		}
	}
	private static class abstractNumIdControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			int id = Integer.parseInt(attrs.getAttribute("w:val"));
			// Same translation as ilst, but keyed by w:abstractNumId. It relies on the abstractNum
			// with that id having been read already.
			Integer newId = (Integer) parser.listDefIds.get(id);
			parser.listIndex.setId(newId);
			parser.listIndex.setLegit();
		}
	}
	private static class numControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.setControls(WordMLReader.listOverrideControls);

			parser.listIndex = new ParaListIndex();
			// Like the list element, but keyed by w:numId. The nextMap call at the end switches
			// dispatch to the children of num.
			int index = Integer.parseInt(attrs.getAttribute("w:numId"));
			parser.listIndex.setIndex(index);

			int id = parser.document.getHeader().addImportListIndex(parser.listIndex, false);
			parser.listIds.put(index, id);

			parser.setControls(WordMLReader.abstractNumControls);
		}

		@Override
		void end2(WordMLReader parser, String name) {
			parser.listIndex = null;
		}
	}
	private static class abstractNumControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.setControls(WordMLReader.listLevelControls);

			parser.list = new ParaList();
			int index = Integer.parseInt(attrs.getAttribute("w:abstractNumId"));
			parser.list.setId(index);

			int id = parser.document.getHeader().addImportList(parser.list, false);
			parser.listDefIds.put(index, id);
			parser.list = parser.document.getHeader().getList(id);
		}

		@Override
		void end2(WordMLReader parser, String name) {
			parser.list.setLegit();
			parser.list = null;
		}
	}
	private static class pitchControl extends WordMLControl { // (Pitch)
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			String val = attrs.getAttribute("w:val");

			// An unknown pitch value fails the assertion.
			if (val.equals("fixed"))
				parser.fontAttrs.setPitch(1);
			else if (val.equals("variable"))
				parser.fontAttrs.setPitch(2);
			else if (val.equals("default"))
				parser.fontAttrs.setPitch(0);
			else
				AssertException._assert(false);
		}
	}
	private static class familyControl extends WordMLControl { // (Family)
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			// Lower-cased first, so matching ignores case. Pairs such as decor/decorative and
			// nil/tech share one family value.
			String val = attrs.getAttribute("w:val").toLowerCase();

			if ("decorative".equals(val) || "decor".equals(val))
				parser.fontAttrs.setFamily(2);
			else if ("modern".equals(val))
				parser.fontAttrs.setFamily(3);
			else if ("roman".equals(val))
				parser.fontAttrs.setFamily(6);
			else if ("script".equals(val))
				parser.fontAttrs.setFamily(5);
			else if ("swiss".equals(val))
				parser.fontAttrs.setFamily(4);
			else if ("nil".equals(val) || "tech".equals(val))
				parser.fontAttrs.setFamily(7);
			else if ("auto".equals(val))
				parser.fontAttrs.setFamily(8);
			else
				AssertException._assert(false);
		}
	}
	private static class charsetControl extends WordMLControl { // (Charset)
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			// The charset is hexadecimal, so "80" gives 128. A value that is not hex throws
			// NumberFormatException.
			int charset = Integer.parseInt(attrs.getAttribute("w:val"), 16);
			parser.fontAttrs.setCharset(charset);
		}
	}
	private static class panoseControl extends WordMLControl { // (Panose)
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.fontAttrs.setPanose(attrs.getAttribute("w:val"));
		}
	}
	private static class altNameControl extends WordMLControl { // (AltName)
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.fontAttrs.setAltName(attrs.getAttribute("w:val"));
		}
	}
	private static class fontControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			FontAttributes fontAttributes = new FontAttributes();
			fontAttributes.setName(attrs.getAttribute("w:name"));
			// fontAttrs points at the font the header holds. The Pitch, Family, Charset, Panose
			// and AltName children write into it until end2 clears it.
			parser.fontAttrs = parser.document.getHeader().addImportFont(fontAttributes);

			parser.setControls(WordMLReader.fontInfoControls);
		}

		@Override
		void end2(WordMLReader parser, String name) {
			parser.fontAttrs = null;
		}
	}
	private static class defaultFontsControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			for (int i = 0; i < attrs.getCount(); i++) {
				String attrName = attrs.getName(i);
				String attrValue = attrs.getValue3(i);
				// Font slots are ascii 0, hAnsi or h-ansi 1, cs 2, and fareast or eastAsia 3. The
				// hint values below use the same numbers. Any other attribute fails the assertion.
				if (attrName.equals("w:ascii")) {
					setDefaultFont(parser, attrValue, 0);
					setDefaultFont(parser, attrValue, 0);
				} else if (!attrName.equals("w:h-ansi") && !attrName.equals("w:hAnsi")) {
					if (!attrName.equals("w:fareast") && !attrName.equals("w:eastAsia")) {
						if (attrName.equals("w:cs")) {
							setDefaultFont(parser, attrValue, 2);
						} else if (attrName.equals("w:hint")) {
							DebugTrace.trace();
							String hintValue = attrs.getValue3(i);
							if (hintValue.equals("ansi")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(0);
							} else if (hintValue.equals("eastAsia")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(3);
							} else if (hintValue.equals("cs")) {
								parser.document.getHeader().getCharProps().getFont().getHint().setValue(2);
							} else {
								AssertException._assert(false);
							}
						} else {
							AssertException._assert(false);
						}
					} else {
						setDefaultFont(parser, attrValue, 3);
					}
				} else {
					setDefaultFont(parser, attrValue, 1);
				}
			}
		}

		// adds the font to the header first when it is not known yet
		private void setDefaultFont(WordMLReader parser, String fontName, int index) {
			// A null or empty name leaves the default font unchanged.
			if (fontName != null && fontName.length() != 0) {
				if (parser.document.getHeader().getFont(fontName) != null) {
					parser.document.getHeader().getCharProps().getFont().getFont(index).setValue(fontName);
					return;
				}
				// The font is added to the header first so that the name set below resolves to a
				// known font.
				WordMLReader.findFontAttributes(parser, fontName);
				parser.document.getHeader().getCharProps().getFont().getFont(index).setValue(fontName);
				return;
			}
		}
	}
	private static class fontsControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.setControls(WordMLReader.fontTableControls);
		}
	}
	private static class TitleControl extends WordMLControl {
		@Override
		public void applyValue(WordMLReader parser, String name, String value) {
			// Values are appended, so text delivered in several pieces ends up concatenated. The
			// same applies to subject, keywords, description and author.
			parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + value);
		}
	}
	private static class SubjectControl extends WordMLControl {
		@Override
		public void applyValue(WordMLReader parser, String name, String value) {
			parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + value);
		}
	}
	private static class KeywordsControl extends WordMLControl {
		@Override
		public void applyValue(WordMLReader parser, String name, String value) {
			parser.document.getHeader().setKeywords(parser.document.getHeader().getKeywords() + value);
		}
	}
	private static class DescriptionControl extends WordMLControl {
		@Override
		public void applyValue(WordMLReader parser, String name, String value) {
			parser.document.getHeader().setDescription(parser.document.getHeader().getDescription() + value);
		}
	}
	private static class AuthorControl extends WordMLControl {
		@Override
		public void applyValue(WordMLReader parser, String name, String value) {
			parser.document.getHeader().setAuthor(parser.document.getHeader().getAuthor() + value);
		}
	}
	private static class DocumentPropertiesControl extends WordMLControl {
		@Override
		public void start(WordMLReader parser, String name, OfficeMLAttributes attrs) {
			parser.setControls(WordMLReader.officePropertyControls);
		}
	}
	private static class AppVersionControl extends WordMLControl {
		@Override
		public void applyValue(WordMLReader parser, String name, String value) {
			float verno;
			try {
				// Parsed as a float and truncated, so "11.5" becomes 11. A non-numeric value is
				// ignored and the version is left unchanged.
				verno = Float.parseFloat(value);
				parser.document.getHeader().setTemplateOfficeVersion((int) verno);
			} catch (NumberFormatException e2) {
				// ignore bad files
				DebugTrace.trace();
			}
		}
	}
	private static class ParaStatus {
		private ElementPara para;
		private boolean done;
		private ElementChar startChar;
		private ElementChar endChar;
		private ElementChar midChar;
		private ElementChar chars;
		private boolean inField;
		private ElementList elements;
		private ElementTable table;
		private ElementRow row;
		private ElementCell cell;
		private ElementTableProps tableProps;
		private ElementRowProps rowProps;
		private ElementCellProps cellProps;
		private int level;
		private FieldStatus field;
		private ArrayList stack;
		private OfficeMLAttributes attrs;
		private DequeList deque;
		private boolean pending;
		private int index;
		private PageHeader header;
		private ElementChar charProps;
		private ElementChar savedCharProps;
		private boolean charPropsApplied;
		private boolean charPropsSet;
		private boolean inParaProps;
		private boolean inPara;
		private boolean hasRun;
		private boolean symbolRun;
		private boolean ltrLocked;

		private ParaStatus() {
			para = null;
			done = false;
			chars = null;
			midChar = null;
			endChar = null;
			table = null;
			row = null;
			cell = null;
			tableProps = null;
			rowProps = null;
			cellProps = null;
			pending = false;
			elements = null;
			index = -1;
			header = null;
			deque = new DequeList();
			level = 0;
			field = null;
			stack = new ArrayList<>();
		}

		/**
		 * The deque is copied into a new DequeList, so pushes and pops on the copy leave the
		 * original alone. The stack list is shared. inField, field and attrs are not carried over
		 * and keep their default values.
		 */
		private ParaStatus(ParaStatus copy) {
			para = copy.para;
			done = copy.done;
			startChar = copy.startChar;
			endChar = copy.endChar;
			midChar = copy.midChar;
			chars = copy.chars;
			elements = copy.elements;
			table = copy.table;
			row = copy.row;
			cell = copy.cell;
			tableProps = copy.tableProps;
			rowProps = copy.rowProps;
			cellProps = copy.cellProps;
			pending = copy.pending;
			index = copy.index;
			header = copy.header;
			deque = new DequeList();
			deque.addAll(copy.deque);
			level = copy.level;
			stack = copy.stack;
		}
	}

    /**
     * Parses a cell range like "A1:C3".
     *
     * @return the top-left and bottom-right cells, or null if the range can't be parsed.
     */
    public static Point[] toCellRange(String range) {
        if (range != null && range.length() != 0) {
            int colon = range.indexOf(':');
            Point[] points = new Point[2];
            // Either half failing to parse makes the whole range null.
            points[0] = toCell(range.substring(0, colon));
            if (points[0] == null)
                return null;
            points[1] = toCell(range.substring(colon + 1));
            if (points[1] == null)
                return null;
            return points;
        }
        return null;
    }
    /**
     * Parses a cell name like "B7" into a zero-based (column, row) point.
     *
     * @return null if the name can't be parsed.
     */
    public static Point toCell(String name) {
        int pos = 0;
        int column = 0;
        // Letters count A=1 to Z=26 in base 26, so "AB7" builds 1*26+2=28 and returns column 27,
        // row 6. Every character before the first digit is folded in.
        for (; pos < name.length() && !Character.isDigit(name.charAt(pos)); pos++)
            column = column * 26 + (Character.toUpperCase(name.charAt(pos)) - 65 + 1);
        // A name with no digits, including an empty one, gives null.
        if (pos >= name.length())
            return null;
        try {
            return new Point(column - 1, Integer.parseInt(name.substring(pos)) - 1);
        } catch (NumberFormatException e) {
            return null;
        }
    }
    public static String toRangeName(int row1, int column1, int row2, int column2) {
        return new StringBuffer().append(toCellName(row1, column1)).append(":").append(toCellName(row2, column2)).toString();
    }
    /**
     * Returns the name ("A1" style) of the cell at the zero-based row and column.
     */
    public static String toCellName(int row, int column) {
        StringBuffer buffer = new StringBuffer();
        column++;
        do {
            column--;
            // Bijective base 26 with no zero digit: column 0 is "A", 25 is "Z", 26 is "AA" and 27
            // is "AB". Decrementing before each digit is what makes 26 roll over to "AA" rather
            // than "BA".
            buffer.insert(0, (char) (65 + column % 26));
            column /= 26;
        } while (column > 0);
        // Rows are zero-based here, so toCellName(6, 27) gives "AB7".
        buffer.append(Integer.toString(row + 1));
        return buffer.toString();
    }
}
