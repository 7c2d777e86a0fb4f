package net.evsavo.format.wordml;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import net.evsavo.document.Border;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.TabAttributes;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyles;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.drawing.BodyHolder;
import net.evsavo.document.element.drawing.ChartSource;
import net.evsavo.document.element.word.Columns;
import net.evsavo.document.element.word.FootnoteProperties;
import net.evsavo.document.element.word.ElementAlternateContent;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.OfficePackage;
import net.evsavo.format.OpenXmlFormat;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.LinkedStack;
import net.evsavo.xmlreport.ProcessReport;

import org.apache.log4j.Logger;

/**
 * Parser for WordprocessingML and Office Open XML documents. Per-document parse state lives in the
 * instance fields; the element-name to handler tables are static, so every parser in the class
 * loader shares them.
 */
public class WordMLParser extends OpenXmlFormat {
    private ProcessReport processReport;
    /**
     * Read while the shared tables are first built, so the value held by whichever parser builds
     * them first affects every later parser.
     */
    private int elementType;
    private ArrayList<String> nameList = new ArrayList();
    private TableStyles tableStyles;
    private TableStyle baseTableStyle;
    private ElementSection section;
    private boolean sectionOpen;
    private ParaStyle baseParaStyle;
    private FontAttributes fontAttributes;
    private ParaListIndex listIndex;
    private ParaList paraList;
    private ParaSubList paraSubList;
    private int listIndex2 = -1;
    private boolean inParagraph;
    private FootnoteProperties wordElement;
    private int count = 0;
    private List<ElementHolder> itemList;
    private List<TabAttributes> tabList;
    private List<Columns.Column> elementList;
    private Map<String, Integer> imageIds;
    private String currentName;
    private ByteArrayOutputStream output;
    private Map<String, Integer> counterMap;
    private BaseTag currentTag;
    private List<String> entryNames = new ArrayList();
    private List<String> pendingNames = new ArrayList();
    private boolean hasContent;
    private boolean hasFootnote;
    private List<PendingElement> pendingRuns;
    private int errorPosition;
    private int depth;
    private Handler currentHandler;
    private String currentPart;
    private String currentStyleId;
    protected int depth2;
    private Map<String, String> attributeMap;
    private LinkedList<FieldState> stateStack;
    private LinkedList<ParseState2> nodeStack;
    private LinkedList<ParseState> markerStack;
    private boolean styled;
    Border border;
    protected OfficePackage packageFile;
    private Handler tagHandler;
    private XmlSaxHandler xmlReader;
    private int dpi = 96;
    private Map<Integer, Integer> widthMap = new HashMap();
    private Map<Integer, Integer> heightMap = new HashMap();
    private Map<String, ParaSubList> paraSubListsById = new HashMap();
    private ElementAlternateContent alternateContent;
    private final LinkedStack<BodyHolder> shapeList = new LinkedStack();
    private final LinkedStack<ChartSource> chartList = new LinkedStack();
    private static int defaultFontSize;
    /**
     * All of these tables stay null until initTagMaps runs and are never cleared afterwards.
     * Because one handler object serves every parser, per-document data belongs on the parser
     * rather than in handler fields.
     */
    private static Map<String, Handler> startHandlers;
    private static Map<String, Handler> backgroundTags;
    private static Map<String, Handler> endHandlers2;
    private static Map<String, Handler> corePropsTags;
    private static Map<String, Handler> officePropsTags;
    private static Map<String, Handler> fontTableTags;
    private static Map<String, Handler> fontFaceTags;
    private static Map<String, Handler> numberingTags;
    private static Map<String, Handler> abstractNumTags;
    private static Map<String, Handler> endHandlers;
    private static Map<String, Handler> levelPropTags;
    private static Map<String, Handler> numberingStyleTags;
    private static Map<String, Handler> levelTags;
    private static Map<String, Handler> listOverrideTags;
    private static Map<String, Handler> borderHandlers;
    private static Map<String, Handler> stylesRootTags;
    private static Map<String, Handler> cellHandlers;
    private static Map<String, Handler> styleDefinitionTags;
    private static Map<String, Handler> paraPropTags;
    private static Map<String, Handler> numPrTags;
    private static Map<String, Handler> listPrTags;
    private static Map<String, Handler> borderTags;
    private static Map<String, Handler> listHandlers;
    private static Map<String, Handler> runPropTags;
    private static Map<String, Handler> settingsTags;
    private static Map<String, Handler> bodyHandlers;
    private static Map<String, Handler> blockHandlers;
    private static Map<String, Handler> footnotePrTags;
    private static Map<String, Handler> docVarTags;
    private static Map<String, Handler> compatTags;
    private static Map<String, Handler> bodyTags;
    private static Map<String, Handler> sdtHandlers;
    private static Map<String, Handler> sdtPropTags;
    private static Map<String, Handler> combinedTags;
    private static Map<String, Handler> inlineTags;
    private static Map<String, Handler> pictHandlers;
    private static Map<String, Handler> drawingHandlers3;
    private static Map<String, Handler> sectionTags;
    private static Map<String, Handler> attributeHandlers;
    private static Map<String, Handler> cellBlockTags;
    private static Map<String, Handler> runOnlyTags;
    private static Map<String, Handler> inlineDrawingTags;
    private static Map<String, Handler> chartHandlers2;
    private static Map<String, Handler> anchorDrawingTags;
    private static Map<String, Handler> positionHTags;
    private static Map<String, Handler> positionVTags;
    private static Map<String, Handler> graphicDataTags;
    private static Map<String, Handler> graphicContentTags;
    private static Map<String, Handler> picTags;
    private static Map<String, Handler> compatHandlers;
    private static Map<String, Handler> blipTags;
    private static Map<String, Handler> borderHandlers2;
    private static Map<String, Handler> binDataTags;
    private static Map<String, Handler> vmlTags;
    private static Map<String, Handler> textboxTags;
    private static Map<String, Handler> tableTags;
    private static Map<String, Handler> styleHandlers;
    private static Map<String, Handler> positionVOffsetTags;
    private static Map<String, Handler> tableBorderTags;
    private static Map<String, Handler> gridColTags;
    private static Map<String, Handler> rowTags;
    private static Map<String, Handler> rowPropTags;
    private static Map<String, Handler> cellHandlers2;
    private static Map<String, Handler> tableCellPropTags;
    private static Map<String, Handler> cellBorderTags;
    private static Map<String, Handler> cellPropTags;
    private static Map<String, Handler> alternateContentTags;
    private static Map<String, Handler> chartHandlers;
    private static Map<String, Handler> drawingHandlers;
    private static Map<String, Handler> shapeHandlers;
    private static Map<String, Handler> drawingHandlers2;
    private static Map<String, Handler> offsetExtentTags;
    private static Map<String, Handler> pathListTags;
    private static Map<String, Handler> pathTags;
    private static Map<String, Handler> pathSegmentTags;
    private static Map<String, Handler> pathPointTags;
    private static Map<String, Handler> avListTags;
    private static Map<String, Handler> colorTags;
    private static Map<String, Handler> headerHandlers;
    private static Map<String, Handler> fieldHandlers;
    private static Map<String, Handler> avListGeomTags;
    private static Map<String, Handler> styleRefTags;
    private static Map<String, Handler> solidFillTags;
    private static Map<String, Handler> colorSchemeTags;
    private static Map<String, Handler> groupTags;
    private static Map<String, Handler> groupXfrmTags;
    private static Logger log2 = Logger.getLogger(WordMLParser.class);
    private static String[] fontNames;
    private static String[] styleNames;

    /**
     * Declares no members, so an element mapped to it gets only what Handler itself does. The
     * private constructor still lets the enclosing class create it, because Java lets an outer
     * class reach a nested class's private members.
     */
    private static class GraphicFrameTag extends Handler {
        private GraphicFrameTag() {
        }
    }

    /**
     * Declares no members, like GraphicFrameTag. One instance is registered for a:avLst in each of
     * two tables.
     */
    private static class AvListTag extends Handler {
        private AvListTag() {
        }
    }

    // Builds the shared element-name to handler tables once.
    private void initTagMaps() {
        // The class-wide lock lets concurrent parsers call this safely. Only one thread builds the
        // tables, and any thread that gets the lock afterwards sees them complete.
        synchronized (WordMLParser.class) {

            // startHandlers is the only field tested, and it is set before all the others. If a
            // handler constructor throws partway through, later calls return here and the
            // remaining tables stay null. Code that reads the tables should call this method
            // first, so the lock orders that read after the build.
            if (startHandlers != null)
                return;
            startHandlers = new HashMap();
            // Keys are qualified names with their prefix. HashMap matches them exactly and
            // case-sensitively, so every spelling or prefix that must be recognised needs its own
            // entry.
            startHandlers.put("o:DocumentProperties", new BodyStartHandler());
            startHandlers.put("w:fonts", new SectionHandler());
            startHandlers.put("w:lists", new ComplexFieldFlagHandler());
            startHandlers.put("w:styles", new ListStyleTag());
            startHandlers.put("w:docPr", new EncodingHandler());
            startHandlers.put("w:body", new BodyHandler());
            // The same element name can appear in several tables. The table the caller picks for
            // the current context decides which handler runs. Each put creates a new instance, so
            // no two tables share a handler object.
            backgroundTags = new HashMap();
            backgroundTags.put("w:body", new BodyHandler());
            backgroundTags.put("w:background", new BackgroundHandler());
            endHandlers2 = new HashMap();
            endHandlers2.put("prop:AppVersion", new FontSizeHandler());
            // Same five properties as officePropsTags, written with the core-properties element
            // names; each pair maps to the same handler class.
            corePropsTags = new HashMap();
            corePropsTags.put("dc:creator", new AppendSuffixHandler());
            corePropsTags.put("dc:description", new KeywordsHandler());
            corePropsTags.put("dc:subject", new AppendPrefixHandler2());
            corePropsTags.put("dc:title", new TitleHandler());
            corePropsTags.put("cp:keywords", new AppendPrefixHandler());
            officePropsTags = new HashMap();
            officePropsTags.put("o:Author", new AppendSuffixHandler());
            officePropsTags.put("o:Description", new KeywordsHandler());
            officePropsTags.put("o:Keywords", new AppendPrefixHandler());
            officePropsTags.put("o:Subject", new AppendPrefixHandler2());
            officePropsTags.put("o:Title", new TitleHandler());
            fontTableTags = new HashMap();
            fontTableTags.put("w:defaultFonts", new FontFaceHandler());
            fontTableTags.put("w:font", new FontTableHandler());
            fontFaceTags = new HashMap();
            // Both spellings of the panose element are registered and reach the same handler
            // class.
            fontFaceTags.put("w:panose1", new FontAltNameHandler());
            fontFaceTags.put("w:altName", new FontPanoseHandler());
            fontFaceTags.put("w:panose-1", new FontAltNameHandler());
            fontFaceTags.put("w:charset", new FontCharsetHandler());
            fontFaceTags.put("w:family", new FontFamilyHandler());
            fontFaceTags.put("w:pitch", new FontPitchHandler());
            numberingTags = new HashMap();
            numberingTags.put("w:abstractNum", new ListDefHandler());
            numberingTags.put("w:num", new ListNumIdHandler());
            abstractNumTags = new HashMap();
            abstractNumTags.put("w:abstractNumId", new ListIndexHandler());
            abstractNumTags.put("w:lvlOverride", new ListLevelHandler());
            // Keyed by the list element names of the 2003 XML format; numberingTags covers the
            // numbering part element names.
            endHandlers = new HashMap();
            endHandlers.put("w:listPicBullet", new ListPicBulletHandler());
            endHandlers.put("w:listDef", new ListTemplateNameHandler());
            endHandlers.put("w:list", new ListInstanceHandler());
            borderHandlers = new HashMap();
            borderHandlers.put("w:pict", new DrawingTag());
            listOverrideTags = new HashMap();
            listOverrideTags.put("w:ilst", new ListOverrideIdHandler());
            listOverrideTags.put("w:lvlOverride", new ListLevelHandler());
            levelTags = new HashMap();
            levelTags.put("w:startOverride", new ListLevelIdHandler());
            levelTags.put("w:lvl", new ListItemHandler());
            numberingStyleTags = new HashMap();
            numberingStyleTags.put("w:lvl", new ListItemHandler());
            numberingStyleTags.put("w:multiLevelType", new ListTypeHandler());
            numberingStyleTags.put("w:name", new ListStyleHandler());
            numberingStyleTags.put("w:numStyleLink", new ListLabelHandler());
            numberingStyleTags.put("w:styleLink", new StyleTemplateNameHandler());
            numberingStyleTags.put("w:tmpl", new ListCodeHandler());
            numberingStyleTags.put("w:listStyleLink", new ListLabelHandler());
            numberingStyleTags.put("w:plt", new ListTypeHandler());
            levelPropTags = new HashMap();
            levelPropTags.put("w:isLgl", new IsLegalHandler());
            levelPropTags.put("w:lvlJc", new LevelJustificationHandler());
            levelPropTags.put("w:lvlRestart", new LevelRestartHandler());
            levelPropTags.put("w:lvlText", new LevelTextHandler());
            levelPropTags.put("w:numFmt", new NumberFormatHandler());
            // The w:pPr and w:rPr handler classes here are also used for styles, table styles,
            // inline paragraphs and runs. A change to ParagraphTag or RunHandler affects all of
            // those contexts.
            levelPropTags.put("w:pPr", new ParagraphTag());
            levelPropTags.put("w:pStyle", new LevelParaStyleHandler());
            levelPropTags.put("w:rPr", new RunHandler());
            levelPropTags.put("w:start", new SpacingHandler2());
            levelPropTags.put("w:suff", new LevelSuffixHandler());
            levelPropTags.put("w:nfc", new LegacyNumberFormatHandler());
            // Children of the w:styles root.
            stylesRootTags = new HashMap();
            stylesRootTags.put("w:style", new StyleTag());
            stylesRootTags.put("w:docDefaults", new DocDefaultsHandler());
            // Children of w:docDefaults: default run properties and default paragraph properties.
            cellHandlers = new HashMap();
            cellHandlers.put("w:rPrDefault", new RunPropsDefaultHandler());
            cellHandlers.put("w:pPrDefault", new ParaPropsDefaultHandler());
            styleDefinitionTags = new HashMap();
            styleDefinitionTags.put("w:basedOn", new StyleBasedOnTag());
            styleDefinitionTags.put("w:link", new StyleLinkHandler());
            styleDefinitionTags.put("w:locked", new StyleFlagTag());
            styleDefinitionTags.put("w:name", new StyleNameTag());
            styleDefinitionTags.put("w:pPr", new ParagraphTag());
            styleDefinitionTags.put("w:rPr", new RunHandler());
            styleDefinitionTags.put("w:tblPr", new TableStylePropsHandler());
            styleDefinitionTags.put("w:tblStylePr", new TableStyleHandler2());
            styleDefinitionTags.put("w:tcPr", new TableStyleHandler());
            styleDefinitionTags.put("w:trPr", new RowPropsHandler());
            // Same entries as tableCellPropTags, except that this table has no w:gridSpan and no
            // w:vMerge. Editing one table does not change the other.
            cellPropTags = new HashMap();
            cellPropTags.put("w:noWrap", new IgnoreHandler());
            cellPropTags.put("w:shd", new BackgroundHandler2());
            cellPropTags.put("w:tcBorders", new BorderHandler());
            cellPropTags.put("w:tcFitText", new WrapHandler());
            cellPropTags.put("w:tcMar", new ContentStartHandler());
            cellPropTags.put("w:tcW", new TableBorderWidthHandler());
            cellPropTags.put("w:textDirection", new VertAlignHandler2());
            cellPropTags.put("w:vAlign", new VerticalAlignPropHandler());
            paraPropTags = new HashMap();
            paraPropTags.put("w:bidi", new AlignTag());
            paraPropTags.put("w:contextualSpacing", new BoolPropTag());
            paraPropTags.put("w:ind", new IndentHandler2());
            paraPropTags.put("w:jc", new HorzAlignHandler());
            paraPropTags.put("w:keepLines", new UnderlineTag());
            paraPropTags.put("w:keepNext", new StrikeTag());
            paraPropTags.put("w:listPr", new ContentBlockTag());
            paraPropTags.put("w:mirrorIndents", new CapsTag());
            paraPropTags.put("w:numPr", new ContentBlockEndTag());
            paraPropTags.put("w:outlineLvl", new CellSpanHandler2());
            paraPropTags.put("w:pageBreakBefore", new PageBreakBeforeTag());
            paraPropTags.put("w:pBdr", new BordersResetTag());
            paraPropTags.put("w:pStyle", new ParaStyleTag());
            paraPropTags.put("w:rPr", new RunHandler());
            paraPropTags.put("w:sectPr", new SectionEndHandler());
            paraPropTags.put("w:shd", new FontTag());
            paraPropTags.put("w:spacing", new SpacingTag());
            paraPropTags.put("w:tabs", new TabsTag());
            paraPropTags.put("w:textAlignment", new VertAlignTag());
            paraPropTags.put("w:textboxTightWrap", new LineBreakHandler());
            paraPropTags.put("w:widowControl", new BoldTag());

            // numPrTags and listPrTags carry the same two values under each format's element
            // names: w:numPr holds w:ilvl and w:numId, and w:listPr holds w:ilvl and w:ilfo. Both
            // pairs map to the same handler classes.
            numPrTags = new HashMap();
            numPrTags.put("w:ilvl", new OutlineLevelTag());
            numPrTags.put("w:numId", new ListIndexTag());
            listPrTags = new HashMap();
            listPrTags.put("w:ilvl", new OutlineLevelTag());
            listPrTags.put("w:ilfo", new ListIndexTag());
            borderTags = new HashMap();
            borderTags.put("w:top", new LeftBorderTag());
            borderTags.put("w:left", new BorderTopHandler());
            borderTags.put("w:bottom", new HorizontalBorderHandler());
            borderTags.put("w:right", new BottomBorderTag());
            borderTags.put("w:between", new BarBorderTag());
            borderTags.put("w:insideH", new InsideHBorderTag());
            borderTags.put("w:insideV", new InsideVBorderTag());
            listHandlers = new HashMap();
            listHandlers.put("w:tab", new TabTag());
            runPropTags = new HashMap();
            runPropTags.put("w:b", new BooleanToggleHandler());
            // Both spellings, w:bCs and w:b-cs, must stay registered; likewise w:iCs and w:i-cs,
            // and w:szCs and w:sz-cs.
            runPropTags.put("w:bCs", new BoldComplexScriptHandler());
            runPropTags.put("w:b-cs", new BoldComplexScriptHandler());
            runPropTags.put("w:bdr", new StreamHandler());
            runPropTags.put("w:caps", new OutlineHandler());
            runPropTags.put("w:color", new ColorPropHandler());
            runPropTags.put("w:cs", new ComplexScriptHandler());
            runPropTags.put("w:dstrike", new BoolToggleTag());
            runPropTags.put("w:emboss", new ItalicHandler());
            runPropTags.put("w:fitText", new TextRangeHandler());
            runPropTags.put("wx:font", new FontHandler());
            // w:hidden and w:vanish map to the same handler class.
            runPropTags.put("w:hidden", new EnumHandler());
            runPropTags.put("w:highlight", new ColorHandler());
            runPropTags.put("w:i", new ItalicTag());
            runPropTags.put("w:iCs", new ItalicComplexScriptHandler());
            runPropTags.put("w:i-cs", new ItalicComplexScriptHandler());
            runPropTags.put("w:imprint", new ImprintHandler());
            runPropTags.put("w:kern", new RunSizeHandler());
            runPropTags.put("w:lang", new LangHandler());
            runPropTags.put("w:outline", new StrikeHandler());
            runPropTags.put("w:position", new SpacingHandler());
            runPropTags.put("w:rFonts", new PendingAttrHandler());
            runPropTags.put("w:rStyle", new ParaStyleHandler());
            runPropTags.put("w:rtl", new RightToLeftHandler());
            runPropTags.put("w:shadow", new ShadowHandler());
            runPropTags.put("w:shd", new RunPropertyHandler());
            runPropTags.put("w:smallCaps", new SmallCapsHandler());
            runPropTags.put("w:spacing", new RunIntHandler());
            runPropTags.put("w:strike", new ValueHandler());
            runPropTags.put("w:sz", new FontSizeHandler2());
            runPropTags.put("w:sz-cs", new FontHalfPointHandler());
            runPropTags.put("w:szCs", new FontHalfPointHandler());
            runPropTags.put("w:u", new UnderlineHandler2());
            runPropTags.put("w:vanish", new EnumHandler());
            runPropTags.put("w:vertAlign", new VerticalAlignHandler());
            runPropTags.put("w:w", new PositionHandler());
            settingsTags = new HashMap();
            settingsTags.put("w:attachedTemplate", new DocTitleTag());
            settingsTags.put("w:displayBackgroundShape", new DisplayBackgroundShapeHandler());
            settingsTags.put("w:mirrorMargins", new MirrorMarginsHandler());
            settingsTags.put("w:trackRevisions", new TrackRevisionsHandler());
            settingsTags.put("w:defaultTabStop", new IndentHandler());
            settingsTags.put("w:documentProtection", new ReadTextSettingHandler());
            settingsTags.put("w:autoHyphenation", new AutoHyphenationHandler());
            settingsTags.put("w:consecutiveHyphenLimit", new HyphenLimitHandler());
            settingsTags.put("w:hyphenationZone", new HyphenationZoneHandler());
            settingsTags.put("w:doNotHyphenateCaps", new DoNotHyphenateCapsHandler());
            settingsTags.put("w:evenAndOddHeaders", new EvenAndOddHeadersHandler());
            settingsTags.put("w:compat", new ElementEndHandler());
            settingsTags.put("w:docVars", new ElementStartHandler());
            settingsTags.put("w:clrSchemeMapping", new PropertyAttributeHandler());
            // Decided from the instance that builds the tables, not from each parser that uses
            // them. If the first parser has elementType 7, no later parser finds w:footnotePr in
            // settingsTags, whatever its own elementType. sectionTags always registers
            // w:footnotePr.
            if (WordMLParser.this.elementType != 7)
                settingsTags.put("w:footnotePr", new SectionBreakHandler());
            footnotePrTags = new HashMap();
            footnotePrTags.put("w:footnote", new RunIdHandler());
            footnotePrTags.put("w:numFmt", new CharStyleHandler());
            footnotePrTags.put("w:numRestart", new StyleIdHandler());
            footnotePrTags.put("w:numStart", new StyleLevelHandler());
            footnotePrTags.put("w:pos", new StyleNameHandler());
            docVarTags = new HashMap();
            docVarTags.put("w:docVar", new CustomDataHandler());
            compatTags = new HashMap();
            compatTags.put("w:doNotUseIndentAsNumberingTabStop", new SettingInvertedHandler());
            compatTags.put("w:noColumnBalance", new SettingTrueHandler());
            compatTags.put("w:compatSetting", new CompatibilityModeHandler());
            // Only w:footnote is recognised at this level.
            bodyHandlers = new HashMap();
            bodyHandlers.put("w:footnote", new FootnoteHandler());
            // The block-level subset of bodyTags: it has no permission, w:sectPr or nested w:body
            // entries.
            blockHandlers = new HashMap();
            blockHandlers.put("w:p", new ParagraphEndHandler());
            blockHandlers.put("w:sdt", new SdtBlockHandler());
            blockHandlers.put("aml:annotation", new BookmarkHandler());
            blockHandlers.put("w:bookmarkStart", new BookmarkStartHandler());
            blockHandlers.put("w:bookmarkEnd", new BookmarkEndHandler());
            blockHandlers.put("w:tbl", new TableHandler());
            // Includes w:body itself, so a w:body element met in this context is dispatched again.
            bodyTags = new HashMap();
            bodyTags.put("w:p", new ParagraphEndHandler());
            bodyTags.put("w:sdt", new SdtBlockHandler());
            bodyTags.put("aml:annotation", new BookmarkHandler());
            bodyTags.put("w:bookmarkStart", new BookmarkStartHandler());
            bodyTags.put("w:bookmarkEnd", new BookmarkEndHandler());
            bodyTags.put("w:permStart", new BodyPermStartHandler());
            bodyTags.put("w:permEnd", new BodyPermEndHandler());
            bodyTags.put("w:tbl", new TableHandler());
            bodyTags.put("w:sectPr", new SectionEndHandler());
            bodyTags.put("w:body", new BodyHandler());
            // Paragraph-level content, including the paragraph's own w:pPr and the runs inside it.
            inlineTags = new HashMap();
            inlineTags.put("w:pPr", new ParagraphTag());
            inlineTags.put("w:r", new BlockStartHandler());
            inlineTags.put("w:sdt", new SdtBlockHandler());
            inlineTags.put("w:fldSimple", new FieldInstructionHandler());
            inlineTags.put("w:hlink", new HyperlinkFieldHandler());
            inlineTags.put("w:hyperlink", new HyperlinkHandler());
            inlineTags.put("aml:annotation", new BookmarkHandler());
            inlineTags.put("w:bookmarkStart", new BookmarkStartHandler());
            inlineTags.put("w:bookmarkEnd", new BookmarkEndHandler());
            inlineTags.put("w:permStart", new ParagraphPermStartHandler());
            inlineTags.put("w:permEnd", new ParagraphPermEndHandler());
            sdtHandlers = new HashMap();
            sdtHandlers.put("w:sdtPr", new TextListHandler());
            sdtHandlers.put("w:sdtEndPr", new TextContentHandler());
            sdtHandlers.put("w:sdtContent", new RunStartHandler());
            sdtPropTags = new HashMap();
            sdtPropTags.put("w:tag", new StyleRefHandler());
            sdtPropTags.put("w:text", new MultiLineHandler());
            // Run-level content. w:footnoteRef and w:footnoteReference are separate elements and
            // have separate handlers.
            pictHandlers = new HashMap();
            pictHandlers.put("mc:AlternateContent", new AlternateContentHandler());
            pictHandlers.put("w:br", new BreakHandler());
            pictHandlers.put("w:continuationSeparator", new ContinuationSeparatorHandler());
            pictHandlers.put("w:drawing", new EmbeddedObjectHandler());
            pictHandlers.put("w:fldChar", new FieldCharHandler());
            pictHandlers.put("w:footnoteRef", new FootnoteRefHandler());
            pictHandlers.put("w:footnoteReference", new FootnoteReferenceHandler());
            pictHandlers.put("w:instrText", new TextBuilderHandler());
            pictHandlers.put("w:noBreakHyphen", new NoBreakHyphenHandler());
            pictHandlers.put("w:object", new EmbeddedObjectTag());
            pictHandlers.put("w:pict", new DrawingTag());
            pictHandlers.put("w:ptab", new TabStopHandler());
            pictHandlers.put("w:rPr", new RunHandler());
            pictHandlers.put("w:separator", new SeparatorHandler());
            pictHandlers.put("w:softHyphen", new SoftHyphenHandler());
            pictHandlers.put("w:sym", new SymbolCharHandler());
            pictHandlers.put("w:t", new TextHandler());
            pictHandlers.put("w:tab", new TabHandler());
            drawingHandlers3 = new HashMap();
            drawingHandlers3.put("w:ffData", new ContentStreamHandler());
            anchorDrawingTags = new HashMap();
            anchorDrawingTags.put("v:shape", new ShapeTag());
            anchorDrawingTags.put("o:OLEObject", new OleObjectHandler());
            // wp:inline and wp:anchor are the two drawing placements. Their children are looked up
            // in chartHandlers2 and positionHTags.
            inlineDrawingTags = new HashMap();
            inlineDrawingTags.put("wp:inline", new WrapDistanceHandler());
            inlineDrawingTags.put("wp:anchor", new FloatingPositionHandler());
            // Every key here also appears in positionHTags with the same handler class.
            // positionHTags adds the positioning and wrapping children that only an anchored
            // drawing has.
            chartHandlers2 = new HashMap();
            chartHandlers2.put("wp:effectExtent", new PaddingHandler());
            chartHandlers2.put("wp:extent", new ExtentHandler());
            chartHandlers2.put("wp:docPr", new ImageDescrHandler());
            chartHandlers2.put("a:graphic", new ParaEndHandler());
            positionHTags = new HashMap();
            positionHTags.put("wp:simplePos", new EmptyHandler());
            positionHTags.put("wp:positionH", new RelativeVertHandler());
            positionHTags.put("wp:positionV", new RelativeHorizHandler());
            positionHTags.put("wp:effectExtent", new PaddingHandler());
            positionHTags.put("wp:extent", new ExtentHandler());
            positionHTags.put("wp:wrapNone", new WrapNoneHandler());
            positionHTags.put("wp:wrapSquare", new WrapTextHandler());
            positionHTags.put("wp:wrapThrough", new WrapSquareHandler());
            positionHTags.put("wp:wrapTight", new WrapTopBottomHandler());
            positionHTags.put("wp:wrapTopAndBottom", new WrapSideHandler());
            positionHTags.put("wp:docPr", new ImageDescrHandler());
            positionHTags.put("wp:cNvGraphicFramePr", new GraphicFrameTag());
            positionHTags.put("a:graphic", new ParaEndHandler());
            // Has the same two keys as positionVOffsetTags. Which of the two tables the caller
            // uses, not the key, decides which offset or alignment handler runs.
            positionVTags = new HashMap();
            positionVTags.put("wp:posOffset", new OffsetHandler());
            positionVTags.put("wp:align", new HorzAlignHandler2());
            positionVOffsetTags = new HashMap();
            positionVOffsetTags.put("wp:posOffset", new VerticalPositionOffsetHandler());
            positionVOffsetTags.put("wp:align", new VerticalPositionAlignHandler());
            graphicDataTags = new HashMap();
            graphicDataTags.put("a:graphicData", new ParaStartHandler());
            graphicContentTags = new HashMap();
            graphicContentTags.put("pic:pic", new ElementEndHandler2());
            graphicContentTags.put("c:chart", new ChartHandler());
            graphicContentTags.put("dgm:relIds", new DrawingMLHandler());
            graphicContentTags.put("wps:wsp", new TextboxHandler());
            graphicContentTags.put("wpg:wgp", new GroupShapeHandler());
            picTags = new HashMap();
            picTags.put("pic:nvPicPr", new ElementStartHandler2());
            picTags.put("pic:blipFill", new ResetStateTag());
            picTags.put("pic:spPr", new PicShapePropsHandler());
            compatHandlers = new HashMap();
            compatHandlers.put("pic:cNvPr", new PictHandler());
            blipTags = new HashMap();
            blipTags.put("a:blip", new PictTag());
            blipTags.put("a:srcRect", new CropTag());
            // w:binData is registered here and in binDataTags, each with its own BinaryDataTag
            // instance.
            borderHandlers2 = new HashMap();
            borderHandlers2.put("w:binData", new BinaryDataTag());
            borderHandlers2.put("v:shape", new ShapeTag());
            binDataTags = new HashMap();
            binDataTags.put("w:binData", new BinaryDataTag());
            binDataTags.put("v:imagedata", new ImageDataTag());
            binDataTags.put("v:stroke", new StrokeTag());
            binDataTags.put("v:textbox", new TextboxStyleHandler());
            binDataTags.put("w10:wrap", new AnchorHandler());
            vmlTags = new HashMap();
            vmlTags.put("w:txbxContent", new TextboxHandler2());
            // Table-level children: table properties, the column grid, rows, bookmarks and
            // permission ranges.
            textboxTags = new HashMap();
            textboxTags.put("w:tblPr", new TableStylePropsHandler());
            textboxTags.put("w:tblGrid", new FloatingTableHandler());
            textboxTags.put("w:tr", new RowHandler());
            textboxTags.put("w:bookmarkStart", new BookmarkStartHandler());
            textboxTags.put("w:bookmarkEnd", new BookmarkEndHandler());
            textboxTags.put("w:permStart", new TablePermStartHandler());
            textboxTags.put("w:permEnd", new TablePermEndHandler());
            tableTags = new HashMap();
            tableTags.put("w:bidiVisual", new TableFlagHandler());
            tableTags.put("w:jc", new TableJustificationHandler());
            tableTags.put("w:shd", new TableBackgroundHandler());
            tableTags.put("w:tblBorders", new TableBordersHandler());
            tableTags.put("w:tblCellMar", new FramePropsHandler());
            tableTags.put("w:tblCellSpacing", new TableIndentHandler());
            tableTags.put("w:tblInd", new TableCellWidthHandler());
            tableTags.put("w:tblLayout", new TableLayoutHandler());
            tableTags.put("w:tblLook", new TableLookHandler());
            tableTags.put("w:tblOverlap", new TableOverlapHandler());
            tableTags.put("w:tblpPr", new FloatingTablePropsHandler());
            tableTags.put("w:tblStyle", new ParaStyleHandler2());
            tableTags.put("w:tblStyleColBandSize", new TableStyleListHandler());
            tableTags.put("w:tblStyleRowBandSize", new TableStyleIndexHandler());
            tableTags.put("w:tblW", new TableSpacingHandler());
            styleHandlers = new HashMap();
            styleHandlers.put("w:tblPr", new TableStylePropsHandler());
            styleHandlers.put("w:trPr", new RowPropsHandler());
            styleHandlers.put("w:tcPr", new TableStyleRefHandler());
            styleHandlers.put("w:pPr", new ParagraphTag());
            styleHandlers.put("w:rPr", new RunHandler());
            tableBorderTags = new HashMap();
            tableBorderTags.put("w:top", new TableTopMarginHandler());
            tableBorderTags.put("w:left", new TableLeftMarginHandler());
            tableBorderTags.put("w:bottom", new TableBottomMarginHandler());
            tableBorderTags.put("w:right", new TableRightMarginHandler());
            gridColTags = new HashMap();
            gridColTags.put("w:gridCol", new TableWidthHandler());
            // rowTags is merged into combinedTags last, so its w:permStart and w:permEnd handlers
            // are the ones stored there.
            rowTags = new HashMap();
            rowTags.put("w:tblPrEx", new RowStyleHandler());
            rowTags.put("w:trPr", new RowPropsHandler());
            rowTags.put("w:tc", new TableCellHandler());
            rowTags.put("w:permStart", new RowPermStartHandler());
            rowTags.put("w:permEnd", new RowPermEndHandler());
            rowTags.put("w:sdt", new SdtBlockHandler());
            rowPropTags = new HashMap();
            rowPropTags.put("w:cantSplit", new BooleanPropHandler());
            rowPropTags.put("w:gridAfter", new CellSpanHandler());
            rowPropTags.put("w:gridBefore", new GridSpanHandler());
            rowPropTags.put("w:jc", new CellAlignHandler());
            rowPropTags.put("w:tblCellSpacing", new CellWidthHandler());
            rowPropTags.put("w:tblHeader", new CellVertAlignHandler());
            rowPropTags.put("w:trHeight", new RowHeightHandler());
            rowPropTags.put("w:wAfter", new CellMarginHandler());
            rowPropTags.put("w:wBefore", new CellPaddingHandler());
            cellHandlers2 = new HashMap();
            cellHandlers2.put("w:tcPr", new TablePropsHandler());
            cellHandlers2.put("w:sdt", new SdtBlockHandler());
            cellHandlers2.put("w:bookmarkStart", new BookmarkStartHandler());
            cellHandlers2.put("w:bookmarkEnd", new BookmarkEndHandler());
            cellHandlers2.put("w:p", new ParagraphEndHandler());
            cellHandlers2.put("w:permStart", new CellPermStartHandler());
            cellHandlers2.put("w:permEnd", new CellPermEndHandler());
            cellHandlers2.put("w:tbl", new TableHandler());
            tableCellPropTags = new HashMap();
            tableCellPropTags.put("w:gridSpan", new NumberStartHandler());
            tableCellPropTags.put("w:noWrap", new IgnoreHandler());
            tableCellPropTags.put("w:shd", new BackgroundHandler2());
            tableCellPropTags.put("w:tcBorders", new BorderHandler());
            tableCellPropTags.put("w:tcFitText", new WrapHandler());
            tableCellPropTags.put("w:tcMar", new ContentStartHandler());
            tableCellPropTags.put("w:tcW", new TableBorderWidthHandler());
            tableCellPropTags.put("w:textDirection", new VertAlignHandler2());
            tableCellPropTags.put("w:vAlign", new VerticalAlignPropHandler());
            tableCellPropTags.put("w:vmerge", new NumberRestartHandler());
            tableCellPropTags.put("w:vMerge", new NumberRestartHandler());
            // Same four edge keys as tableBorderTags, with different handler classes. The table
            // the caller uses decides which one applies.
            cellBorderTags = new HashMap();
            cellBorderTags.put("w:top", new SpacingHandler3());
            cellBorderTags.put("w:left", new IndentHandler3());
            cellBorderTags.put("w:bottom", new SpacingWidthHandler());
            cellBorderTags.put("w:right", new CellWidthHandler2());
            sectionTags = new HashMap();
            sectionTags.put("w:bidi", new BoolSetHandler());
            sectionTags.put("w:cols", new ColumnsHandler());
            // Registered here regardless of elementType, unlike the settingsTags entry.
            sectionTags.put("w:footnotePr", new SectionBreakHandler());
            sectionTags.put("w:footerReference", new HeaderReferenceHandler());
            sectionTags.put("w:formProt", new BoolPropHandler());
            sectionTags.put("w:headerReference", new FooterReferenceHandler());
            sectionTags.put("w:lnNumType", new ChildTextHandler());
            sectionTags.put("w:paperSrc", new ColumnSpacingHandler());
            sectionTags.put("w:pgBorders", new PageBordersHandler());
            sectionTags.put("w:pgMar", new PageMarginHandler());
            sectionTags.put("w:pgNumType", new ColumnStartHandler());
            sectionTags.put("w:pgSz", new PageSizeHandler());
            sectionTags.put("w:textDirection", new SectionTypeHandler());
            sectionTags.put("w:titlePg", new TitlePageHandler());
            sectionTags.put("w:type", new SectionBreakTypeHandler());
            sectionTags.put("w:ftr", new FirstPageHeaderHandler());
            sectionTags.put("w:hdr", new DefaultHeaderHandler());
            attributeHandlers = new HashMap();
            attributeHandlers.put("w:col", new ColumnDefHandler());
            cellBlockTags = new HashMap();
            cellBlockTags.put("w:p", new ParagraphEndHandler());
            cellBlockTags.put("w:tbl", new TableHandler());
            cellBlockTags.put("w:sdt", new SdtBlockHandler());
            runOnlyTags = new HashMap();
            runOnlyTags.put("w:r", new BlockStartHandler());
            // Children of mc:AlternateContent. Choice and Fallback have separate handlers so the
            // parser can treat the two alternatives differently.
            alternateContentTags = new HashMap();
            alternateContentTags.put("mc:Choice", new ChoiceHandler());
            alternateContentTags.put("mc:Fallback", new FallbackHandler());
            drawingHandlers = new HashMap();
            drawingHandlers.put("wp:wrapPolygon", new DrawingHandler2());
            chartHandlers = new HashMap();
            chartHandlers.put("wp:start", new SpacingHandler2());
            chartHandlers.put("wp:lineTo", new WrapLineToHandler());
            shapeHandlers = new HashMap();
            shapeHandlers.put("wps:cNvPr", new PictHandler());
            shapeHandlers.put("wps:cNvSpPr", new ShapeNvSpPrHandler());
            shapeHandlers.put("wps:cNvCnPr", new ConnectorPropsHandler());
            shapeHandlers.put("wps:spPr", new ShapePropsHandler());
            shapeHandlers.put("wps:extLst", new ExtLstHandler());
            shapeHandlers.put("wps:style", new ShapeStyleHandler());
            shapeHandlers.put("wps:txbx", new TextboxContentHandler());
            shapeHandlers.put("wps:linkedTxbx", new LinkedTextboxHandler());
            shapeHandlers.put("wps:bodyPr", new BodyPropsHandler());
            // groupXfrmTags also maps a:xfrm to TransformHandler, so shape and group transforms go
            // through the same class.
            drawingHandlers2 = new HashMap();
            drawingHandlers2.put("a:xfrm", new TransformHandler());
            drawingHandlers2.put("a:custGeom", new CustomGeometryHandler());
            offsetExtentTags = new HashMap();
            offsetExtentTags.put("a:off", new OffsetValueHandler());
            offsetExtentTags.put("a:ext", new ExtentValueHandler());
            pathTags = new HashMap();
            pathTags.put("a:path", new PathHandler());
            pathSegmentTags = new HashMap();
            pathSegmentTags.put("a:moveTo", new MoveToHandler());
            pathSegmentTags.put("a:cubicBezTo", new CubicBezierHandler());
            pathSegmentTags.put("a:lnTo", new LineToHandler());
            pathSegmentTags.put("a:close", new PathCloseHandler());
            pathPointTags = new HashMap();
            pathPointTags.put("a:pt", new PathPointHandler());
            pathListTags = new HashMap();
            pathListTags.put("a:pathLst", new PathListHandler());
            // Identical content to avListTags but a separate map, so changing one leaves the other
            // as it is.
            avListGeomTags = new HashMap();
            avListGeomTags.put("a:avLst", new AvListTag());
            colorTags = new HashMap();
            colorTags.put("a:scrgbClr", new ScrgbColorHandler());
            colorTags.put("a:srgbClr", new SrgbColorHandler());
            colorTags.put("a:hslClr", new HslColorHandler());
            colorTags.put("a:sysClr", new SysColorHandler());
            colorTags.put("a:schemeClr", new SchemeColorHandler());
            colorTags.put("a:prstClr", new PresetColorHandler());
            headerHandlers = new HashMap();
            headerHandlers.put("a:shade", new ShadeHandler());
            fieldHandlers = new HashMap();
            fieldHandlers.put("a:spAutoFit", new AutoFitHandler());
            avListTags = new HashMap();
            avListTags.put("a:avLst", new AvListTag());
            styleRefTags = new HashMap();
            styleRefTags.put("a:lnRef", new LineRefHandler());
            styleRefTags.put("a:fillRef", new FillRefHandler());
            styleRefTags.put("a:effectRef", new DrawingRefHandler());
            styleRefTags.put("a:fontRef", new FontRefHandler());
            solidFillTags = new HashMap();
            solidFillTags.put("a:solidFill", new SolidFillHandler());
            colorSchemeTags = new HashMap();
            colorSchemeTags.put("a:schemeClr", new SchemeColorHandler());
            colorSchemeTags.put("a:prstClr", new PresetColorHandler());
            // Groups can nest through wpg:grpSp and can hold wps:wsp shapes, using the same
            // handler classes as graphicContentTags.
            groupTags = new HashMap();
            groupTags.put("wpg:cNvPr", new PictHandler());
            groupTags.put("wpg:cNvGrpSpPr", new GroupNvSpPrHandler());
            groupTags.put("wpg:grpSpPr", new GroupSpPrHandler());
            groupTags.put("wpg:grpSp", new GroupShapeHandler());
            groupTags.put("wps:wsp", new TextboxHandler());
            groupTags.put("wgp:extLst", new ExtLstHandler());
            groupXfrmTags = new HashMap();
            groupXfrmTags.put("a:xfrm", new TransformHandler());
            // Must come after every source table is filled. putAll copies the mappings as they are
            // at this point, so later puts into bodyTags, inlineTags, pictHandlers or rowTags do
            // not reach combinedTags.
            combinedTags = new HashMap();
            // On duplicate keys the later putAll wins. For example, w:permStart is put as
            // BodyPermStartHandler, replaced by ParagraphPermStartHandler from inlineTags, and
            // ends as RowPermStartHandler from rowTags. The same happens for w:permEnd. The w:sdt
            // and bookmark keys hold the same classes in every source, so their order does not
            // matter.
            combinedTags.putAll(bodyTags);
            combinedTags.putAll(inlineTags);
            combinedTags.putAll(pictHandlers);
            combinedTags.putAll(rowTags);
            return;
        }
    }
}
