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
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Locale;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontProperty;
import net.evsavo.document.LangProperty;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaSubCollection;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.Theme;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementChart;
import net.evsavo.document.element.ElementChartNative;
import net.evsavo.document.element.ElementObject;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.drawing.ElementDrawing;
import net.evsavo.document.element.drawing.ElementGroupShape;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.document.element.field.ElementFieldTag;
import net.evsavo.document.element.word.ElementPerm;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.Base64Encoder;
import net.evsavo.env.Diagnostics;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNodeList;
import net.evsavo.format.Relationship;
import net.evsavo.util.AssertException;
import net.evsavo.util.CharsetNames;
import java.util.Arrays;
import java.util.StringTokenizer;
import net.evsavo.document.Background;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocIterator;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IBorderProps;
import net.evsavo.document.IElementBody;
import net.evsavo.document.ListBody;
import net.evsavo.document.TextDirection;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.field.ElementField;
import net.evsavo.document.element.field.ElementFieldIndex;
import net.evsavo.document.element.field.ElementFieldTOC;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.word.ElementPermEnd;
import net.evsavo.document.element.word.ElementPermStart;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.tags.TagException;
import net.evsavo.document.IntProperty;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.BorderSet;
import net.evsavo.document.element.drawing.Caption;
import net.evsavo.document.element.drawing.ChartHolder;
import net.evsavo.document.element.drawing.Description;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.DrawingShape;
import net.evsavo.document.element.drawing.EdgeProperty;
import net.evsavo.document.element.drawing.FillFormat;
import net.evsavo.document.element.drawing.Label;
import net.evsavo.document.element.drawing.NameValue;
import net.evsavo.document.element.drawing.ShapeProperties;
import net.evsavo.document.element.drawing.StyleReference;
import net.evsavo.document.element.drawing.Tag2;
import net.evsavo.document.element.drawing.TextValue;
import net.evsavo.document.element.drawing.Title;
import net.evsavo.document.element.word.NumberingFormat;
import net.evsavo.document.element.word.TextDirection2;
import net.evsavo.document.element.word.VerticalAlignment;
import net.evsavo.util.LengthUnits;
import net.evsavo.util.StringUtils2;
import net.evsavo.document.element.drawing.EffectExtent;
import net.evsavo.document.element.drawing.StyleRef;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.drawing.ReferenceFrame;
import net.evsavo.document.element.drawing.RelativeTo;
import net.evsavo.document.element.drawing.TextWrapping;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.format.OpenXmlFormat.XmlAttributeMap;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMarkEnd;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementFootnote;
import net.evsavo.document.element.word.ElementFootnoteRef;
import net.evsavo.util.ImageInfo;
import java.io.File;
import java.io.InputStream;
import net.evsavo.document.element.drawing.NamedChartHolder;
import net.evsavo.document.element.drawing.Note;
import net.evsavo.env.xml.NodeList;
import net.evsavo.env.xml.XmlElement;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.DrawingMLParser;
import net.evsavo.format.xlsx.XlsxParser;
import net.evsavo.util.IoUtils;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.word.ElementFootnoteReference;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.content_control.ElementContentControl;
import net.evsavo.document.element.content_control.ElementContentControlBase;
import net.evsavo.document.element.content_control.ElementContentControlTag;
import net.evsavo.document.element.word.NamedValue;
import net.evsavo.document.SpacingProperty;
import net.evsavo.env.Trap;
import net.evsavo.document.ListWrapper;
import net.evsavo.document.element.table.ElementCellProps;
import net.evsavo.document.element.table.ElementRowProps;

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
    private Map<String, Integer> imageIds = new HashMap<String, Integer>();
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
            super();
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

    protected Document document;
    private static class FirstPageHeaderHandler extends Handler {

        @Override
        public void handleStart(WordMLParser p, String localName, OpenXmlFormat.XmlAttributeMap attributes) {
            p.resetPageState();
            p.beginHeaderSection();
            p.resetHeaderRefs();
            p.bookmarkRefs.clear();

            // Chooses the page header slot. "first" always goes to 5. When isAutoHyphenate is
            // false, every other type shares slot 4. Otherwise "even" goes to 7, "odd" to 6, and
            // anything else to 4.
            String type = attributes.get("w:type");
            if (type.equals("first"))
                p.getContainer().listLevel = 5;
            else if (!p.getDocument().getHeader().isAutoHyphenate())
                p.getContainer().listLevel = 4;
            else if (type.equals("even"))
                p.getContainer().listLevel = 7;
            else if (type.equals("odd"))
                p.getContainer().listLevel = 6;
            else
                p.getContainer().listLevel = 4;

            // The header is built with no section. Content is redirected into its body until the
            // end tag, where the header is attached to the current section.
            p.getContainer().pageHeader = new PageHeader((ElementSection) null);
            p.getContainer().listBody = p.getContainer().pageHeader.getBody();
            p.getContainer().kind = 1;

			p.registerImageIds(cellBlockTags);
        }

        @SuppressWarnings("synthetic-access")
		@Override
        void handleEnd(WordMLParser p, String localName) {
            // move header to section
            p.section.setPageHeader(p.getContainer().listLevel, p.getContainer().pageHeader);
            p.finishHeader();
            p.flushPageHeader();
            p.endHeaderSection();
        }
    }
    private static class OleObjectHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        void handleStart(WordMLParser p, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            String target = attributes.get("r:id");
            // The relationship id is recorded and its part loaded only when the id is non-empty.
            // ProgID is set even when absent.
            if (target != null && target.length() > 0) {
                p.getShapeState().object.setRelId(target);
                p.loadPart(target);
            }
            
            target = attributes.get("ProgID");
            p.getShapeState().object.setProgId(target);
        }

        private OleObjectHandler() {
            super();
        }

        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws TinyException,
                WordMLException {
            String relationship = atts.getValue("r:id");
            // The part is loaded only when a relationship id is present. The ProgID is set in
            // every case, even when the attribute is absent.
            if (relationship != null && relationship.length() > 0) {
                context.getShapeState().object.setRelationshipId(relationship);
                context.loadPart(relationship);
            }

            String progId = atts.getValue("ProgID");
            context.getShapeState().object.setProgId(progId);
        }

        @Override
        void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException, WordMLException {
            String id = attributes.get("r:id");
            if (id != null && id.length() > 0) {
                parser.getShapeState().oleObject.addRelId(id);
                parser.loadPart(id);
            }
            String progId = attributes.get("ProgID");
            parser.getShapeState().oleObject.setProgId(progId);
        }
    }
    private static class ColorHandler extends Handler {

        @Override
        public void handleStart(WordMLParser p, String localName, XmlAttributeMap attributes) {
            String color = attributes.get("w:val");
            // A missing w:val leaves the highlight unchanged.
            if (color != null)
                p.getContainer().lastChar.setHighlight(new RgbProperty(color, RgbProperty.wordHighlightColorMap));
            return;
        }
    }
    private static class ListDefHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleStart(WordMLParser p, String localName, XmlAttributeMap attributes) {
			p.registerImageIds(numberingStyleTags);
            p.paraList = new ParaList(p.document.getHeader());
            // A missing or non-numeric abstract id throws NumberFormatException.
            int absId = Integer.parseInt(attributes.get("w:abstractNumId"));
            p.paraList.setId(absId);
            // map the abstract id to the index of the list in the header
            int xxx = p.document.getHeader().addList(p.paraList, false);
            // widthMap maps the abstract id to the list's index in the header.
            p.widthMap.put(absId, xxx);
            // The list is re-read from the header, so later edits go to whatever list is stored at
            // that index.
            p.paraList = p.document.getHeader().getList(xxx);
        }
    }
    private static class AppendPrefixHandler2 extends Handler {

    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      // Text is appended rather than assigned, so text delivered in several calls is joined.
      parser.document.getHeader().setSubject(parser.document.getHeader().getSubject() + text);
    }
    }
    private static class KeywordsHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleText(WordMLParser p, String localName, String text) {
            // Each piece is appended to the comments.
            p.document.getHeader().setComments(p.document.getHeader().getComments() + text);
        }
    }
    private static class AppendSuffixHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleText(WordMLParser p, String localName, String text) {
            // Each piece is appended to the keywords.
            p.document.getHeader().setKeywords(p.document.getHeader().getKeywords() + text);
        }
    }
    private static class FontSizeHandler extends Handler {

        @SuppressWarnings("synthetic-access")
		@Override
        public void handleText(WordMLParser p, String localName, String text) {
            try {
                float value = Float.parseFloat(text);
                // The value is truncated, so "12.5" gives 12. Non-numeric text is trapped and
                // ignored.
                p.document.getHeader().setFormatVersion((int) value);
            } catch (NumberFormatException e) {
                Diagnostics.trap();
            }
        }
    }
    private static class ParseState2 {
        private static final int STATE_IDLE = 0;
        private static final int STATE_TEXT = 1;
        private static final int KIND_SEPARATE = 2;
        private static final int STATE_END = 3;

        private int state = 0;

        private boolean active = false;

        private ParseState2() {
            this.state = STATE_IDLE;
            this.active = false;
        }

        /**
         * Copy constructor.
         */
        private ParseState2(ParseState2 other) {
            // Both the state and the active flag are copied, so the copy starts in the same parse
            // state.
            state = other.state;
            active = other.active;
        }

        private static final int STATE_SEPARATE = 2;
    }
    private abstract static class Handler {

        /**
         * Called at the start tag of a handled node.
         *
         * @param p             - document currently parsing.
         * @param localName     - name of the node that matched.
         * @param attributes    - the attributes on the start element.
         * @throws TinyException
         * @throws WordMLException
         */
        void handleStart(WordMLParser p, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
        }

        /**
         * Called with the text content of a handled node.
         *
         * @param p             - document currently parsing.
         * @param localName     - name of the node that matched.
         * @param text          - the text in this node.
         * @throws WordMLException
         */
        void handleText(WordMLParser p, String localName, String text) throws WordMLException {
        }

        /**
         * Called at the end tag of a handled node.
         *
         * @param p             - document currently parsing.
         * @param localName     - name of the node that matched.
         * @throws TinyException
         * @throws WordMLException
         */
        void handleEnd(WordMLParser p, String localName) throws TinyException, WordMLException {
        }

        /**
         * Skips the content of the current node.
         *
         * @param p             - document currently parsing.
         * @throws WordMLException
         */
        void flush(WordMLParser p) throws WordMLException {
            try {
                p.xmlReader.skipElement();
            } catch (IOException e) {
                // I/O failures are reported with code 2, the part name and the current line.
                throw new WordMLException(e, 2, p.getPartName(), p.getLineNumber());
            }
        }

        String readText(WordMLParser p) throws WordMLException {
            try {
                return p.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, p.getPartName(), p.getLineNumber());
            }
        }

        /**
         * Every event does nothing by default, so a subclass overrides only the events its tag
         * needs.
         */
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {}
        /**
         * Starts capturing raw text from the reader. It must be matched by readText, which ends
         * the capture. An IOException is rethrown as a WordMLException carrying the part name and
         * line number.
         */
        void beginCapture(WordMLParser parser) throws WordMLException {
            try {
                parser.xmlReader.startCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.getLineNumber());
            }
        }

        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws TinyException,
                WordMLException {
        }
        void characters(WordMLParser context, String qName, String ch) throws WordMLException {
        }
        void end(WordMLParser context, String qName) throws TinyException, WordMLException {
        }
        /**
         * I/O failures while skipping are rethrown as WordMLException with the file name and line
         * number.
         */
        void skip(WordMLParser context) throws WordMLException {
            try {
                context.xmlReader.skip();
            } catch (IOException e) {
                throw new WordMLException(e, 2, context.getFileName(), context.getLineNumber());
            }
        }

        String endCapture(WordMLParser parser) throws WordMLException {
            try {
                return parser.xmlReader.endCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.getPosition());
            }
        }
    }
    private static class ElementHolder {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative nativeChart;
        public ElementDrawing drawing;

        ElementShape shape;

        ElementGroupShape groupShape;

        public boolean hasChart() {
            return (chart != null);
        }

        public boolean hasNativeChart() {
            return (nativeChart != null);
        }

        public boolean hasDrawing() {
            return (drawing != null);
        }

    }
    public void loadThemeImages(Theme theme) {
        if (theme == null)
            return;
        if (theme.getFormatScheme() == null)
            return;

        // Only image relationships are loaded. Any other type is trapped and ignored. A null theme
        // or format scheme loads nothing.
        for (Relationship rel : theme.getFormatScheme()) {
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"))
                loadImage(rel.getTarget());
            else
                Diagnostics.trap();
        }
    }
    /**
     * Everything up to the last "../" is dropped, so "../media/image1.png" becomes
     * "word/media/image1.png". Pictures are cached by that full path, so each one is added to the
     * header only once.
     */
    private void loadImage(String target) {
        // strip any leading ../ - all we want is the path in the WordML package.
        int postDot = target.lastIndexOf("../");
        if (postDot != -1)
            target = target.substring(postDot + 3);
        String path = "word/" + target;

        // already loaded?
        if (imageIds.containsKey(path))
            return;

        byte[] data = packageFile.getPartBytes(path);
        int id = document.getHeader().addPicture(path, getImageType(path), data);
        imageIds.put(path, id);

    }
    private int getImageType(String path) {
        // The extension is taken after the last '.' and matched case-sensitively. "PNG", or a path
        // with no dot, gives 0.
        String ext = path.substring(path.lastIndexOf('.') + 1);
        if (ext.equals("jpg") || ext.equals("jpeg"))
            return 2;
        else if (ext.equals("png"))
            return 1;
        else if (ext.equals("tiff") || ext.equals("tif"))
            return 3;
        else if (ext.equals("gif"))
            return 5;
        else if (ext.equals("bmp"))
            return 4;
        else
            return 0;
    }
    /**
     * Uses the list index when listIndex2 is set, otherwise the list itself.
     */
    private void selectSubList(int id) {
        ParaSubCollection sc;
        if (listIndex2 == -1)
            sc = paraList;
        else
            sc = listIndex;
        // A level past the end is padded with null entries so the new sub-list lands at index id.
        // With 1 entry and id 3, nulls go in at 1 and 2 and the sub-list at 3. The new sub-list
        // always belongs to paraList.
        if (sc.getSubListCount() <= id) {
            // pad with empty entries up to the requested level
            while (sc.getSubListCount() < id) {
                sc.addSubList(null);
            }

            paraSubList = new ParaSubList(paraList, id);
            sc.addSubList(paraSubList);
        } else
            paraSubList = sc.getSubList(id);

    }
    /**
     * For a base style, a list index with no level gets level 0. For a paragraph, a missing index
     * or a list id of -1 is replaced by new ListIndexProperty(true); a missing or -1 level is taken
     * from the style chain, else 0.
     */
    private static void applyListIndex(WordMLParser p) {
        if (p.baseParaStyle != null) {
            // base paragraph style - an unset level is written as an explicit 0
            if (p.baseParaStyle.getParaProps().getListIndex() != null && p.baseParaStyle.getParaProps().getListLevel() == null)
                p.baseParaStyle.getParaProps().setListLevel(Integer.valueOf(0));
            return;
        }
        if (p.getContainer().paragraph.getProps().getListIndex() == null) {
            p.getContainer().paragraph.getProps().setListIndex(new ListIndexProperty(true));
            return;
        }
        int lid = p.getContainer().paragraph.getProps().getListIndex().getListId();
        Integer level = p.getContainer().paragraph.getProps().getListLevel();
        int sub = level == null ? -1 : level.intValue();
        if (lid == -1) {
            p.getContainer().paragraph.getProps().setListIndex(new ListIndexProperty(true));
            return;
        }

        // take the level from the paragraph style chain
        ParaStyle style = p.document.getHeader().getStyleByName(p.getContainer().paragraph.getProps().getStyleName());
        while (style != null && sub == -1) {
            if (sub == -1 && style.getParaProps().getListLevel() != null)
                sub = style.getParaProps().getListLevel();
            style = p.document.getHeader().getStyleByName(style.getNextStyleName());
        }

        if (sub == -1) {
            p.getContainer().paragraph.getProps().setListLevel(Integer.valueOf(0));
        }
    }
    /**
     * A field tag always forces a new run. Otherwise consecutive formatting changes are folded
     * into the run already in the body instead of adding empty runs.
     */
    private void appendRun(boolean createNew) {
        // xml field tags need a run before them
        if (lastElement() instanceof ElementFieldTag)
            createNew = true;

        if (!createNew && getContainer().lastChar.equals(getContainer().breakChar)) {
            // no content, so just keep same one.
            getContainer().lastChar = getContainer().breakChar;
            return;
        }
        Element last2 = lastElement();
        // type 3 is a character run
        if (last2 != null && last2.getType() == 3) {
            // merge into the existing run.
            getContainer().breakChar.apply(getContainer().lastChar);
            getContainer().lastChar = getContainer().breakChar;
            return;
        }

        // Only here does the pending run enter the body, and it becomes the run that later merges
        // target.
        getContainer().listBody.add(getContainer().lastChar);
        getContainer().breakChar = getContainer().lastChar;
    }
    /**
     * @param attributes
     */
    private void applyFontAttributes(XmlAttributeMap attributes) {
        ElementChar ec = getContainer().lastChar;
        // Theme fonts are resolved first so their actual fonts are entered in the font table.
        String ascii_t = resolveThemeFont(attributes, "w:asciiTheme", ec);
        String hAnsi_t = resolveThemeFont(attributes, "w:hAnsiTheme", ec);
        String eastAsia_t = resolveThemeFont(attributes, "w:eastAsiaTheme", ec);
        String cs_t = resolveThemeFont(attributes, "w:cstheme", ec);

        String ascii = readFontFamily(attributes, "w:ascii");
        String hAnsi = readFontFamily(attributes, "w:hAnsi");
        String eastAsia = readFontFamily(attributes, "w:eastAsia");
        String cs = readFontFamily(attributes, "w:cs");
        Integer hint = null;
        String hintText = attributes.get("w:hint");
        if (hintText != null) {
            // Only "default" (0), "eastAsia" (3) and "cs" (2) are recognized. Any other hint
            // leaves it null.
            if (hintText.equals("default"))
                hint = 0;
            else if (hintText.equals("eastAsia"))
                hint = 3;
            else if (hintText.equals("cs"))
                hint = 2;
        }

        // FontProperty takes the complex-script font before east Asian, unlike the order of the
        // reads above.
        getContainer().lastChar.setFont(new FontProperty(ascii, hAnsi, cs, eastAsia, ascii_t, hAnsi_t, cs_t,
                eastAsia_t, hint));
    }
    /**
     * @param attributes
     * @param key
     * @param ec
     * @return
     */
    private String resolveThemeFont(XmlAttributeMap attributes, String key, ElementChar ec) {
        // Returns the theme name itself, not the font. The theme font is looked up by script
        // locale only so it can be added to the font table if it is missing. A name starting with
        // "major" uses the major font; anything else uses the minor one.
        String xxx = attributes.get(key);
        if (xxx == null || xxx.length() == 0)
            return null;
        Locale l = null;
        LangProperty lang = ec.getLang();
        if (key.equals("w:asciiTheme"))
            l = lang.getLatin();
        else if (key.equals("w:hAnsiTheme"))
            l = lang.getLatin();
        else if (key.equals("w:eastAsiaTheme"))
            l = lang.getEastAsia();
        else if (key.equals("w:cstheme"))
            l = lang.getComplexScript();
        else
            AssertException._assert(false);
        DocHeader header = getDocument().getHeader();

        String font = null;
        if (xxx.startsWith("major"))
            font = header.getTheme().getMajorFont(xxx, l);
        else
            font = header.getTheme().getMinorFont(xxx, l);
        if (font == null)
            return xxx;
        if (header.findFontByName(font) == null) {
            // out of sequence - font not yet in font table
            createFont(this, font);
        }

        return xxx;
    }
    /**
     * @param attributes
     * @param key
     * @return
     */
    private String readFontFamily(XmlAttributeMap attributes, String key) {
        // Only the first name of a list is kept, so "Arial, Helvetica" gives "Arial". The resolved
        // name returned can differ from the attribute.
        String xxx = attributes.get(key);
        if (xxx == null || xxx.length() == 0)
            return null;
        // only the first name of a comma-separated list is used
        int xx = xxx.indexOf(',');
        if (xx != -1)
            xxx = xxx.substring(0, xx).trim();

        FontAttributes f = document.getHeader().findFontByName(xxx);
        if (f == null)
            f = createFont(this, xxx);
        return f.getResolvedName();
    }
    /**
     * @throws UnsupportedEncodingException
     * @throws TinyException
     */
    private void flushMetadata() throws TinyException, UnsupportedEncodingException {
        // convert the tag text into a map keyed on guid
        if (pendingTagText != null && pendingTagText.size() > 0) {
            StringBuffer xml = new StringBuffer();
            for (int i = 0; i < pendingTagText.size(); i++) {
                xml.append(pendingTagText.get(i));
            }
            pendingTagText.clear();
            pendingTagText = null;
            byte[] bytes = decodeMetadata(xml.toString());

            XmlDocument data = XmlDocument.parse(new ByteArrayInputStream(bytes));
            XmlNodeList tagsList = data.selectNodes("/tags/tag");
            for (Iterator iterator = tagsList.iterator(); iterator.hasNext(); ) {
                XmlElement2 tag = (XmlElement2) iterator.next();
                attributeMap.put(tag.readAttributeValue("guid"), tag.getText());
            }
        }

        // Base path chunks are joined the same way and stored once on the document header.
        if (pendingBaseText != null && pendingBaseText.size() > 0) {
            StringBuilder content = new StringBuilder();
            for (String pending : pendingBaseText) {
                content.append(pending);
            }
            pendingBaseText.clear();
            pendingBaseText = null;
            document.getHeader().setBasePath(content.toString());
        }
    }
    /**
     * Metadata text must start with '<' and have a ':' before a '>' within the first 18
     * characters. The digits between them give the uncompressed size, and the rest is Base64 of a
     * deflate stream. For example, with the prefix "<a:120>", the colon is at index 2, the '>' at
     * index 6, and the size is 120. An empty string fails at charAt(0), and non-digit size text
     * throws NumberFormatException.
     */
    public static byte[] decodeMetadata(String xml2) {
        // it is compressed, prefixed with the uncompressed size
        int xx = xml2.indexOf('>');
        int xx2 = xml2.indexOf(':');
        if (xml2.charAt(0) != '<' || xx == -1 || xx > 18 || xx2 == -1 || xx2 > xx)
            throw new RuntimeException("Evsavo metadata missing prefix. Usually due to the Variables bug in Word.");
        int size = Integer.parseInt(xml2.substring(xx2 + 1, xx));
        if (size < 0)
            throw new RuntimeException("Evsavo metadata has an invalid size.");
        byte[] bytes = Base64Encoder.decode(xml2.substring(xx + 1).getBytes());
        // inflate the text
        try {
            Inflater decompresser = new Inflater();
            decompresser.setInput(bytes);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            while (out.size() < size && !decompresser.finished()) {
                // Each inflate call is capped at the bytes still owed, so the output never grows
                // past the declared size. For a size of 20000 with the 8192-byte chunk, the reads
                // are 8192, 8192, then 3616.
                int len = decompresser.inflate(chunk, 0, Math.min(chunk.length, size - out.size()));
                // No output while the inflater wants more input or a dictionary means the data ran
                // out. Breaking here stops the loop from spinning forever, and whatever was
                // inflated so far is returned, even if it is shorter than the declared size.
                if (len == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
                    break;
                out.write(chunk, 0, len);
            }
            decompresser.end();
            bytes = out.toByteArray();
        } catch (DataFormatException e1) {
            throw new RuntimeException("Evsavo metadata could not be decompressed. Usually due to Variables data being changed by another program.", e1);
        }
        return bytes;
    }
    private void addDefaultStyles() {
        addStyle("Normal", 1);
        addStyle("DefaultParagraphFont", 2);
        addStyle("TableNormal", 3);
        addStyle("NoList", 4);
    }
    /**
     * Add a missing default style.
     *
     * @param nameEn        - English internal name of the style.
     * @param styleType     - type of the default style.
     */
    private void addStyle(String nameEn, int styleType) {
        // A style is added only when no default of that type exists. Type 1 also gets the default
        // font size for both regular and complex script.
        if (getDocument().getHeader().getDefaultStyle(styleType) == null) {
            ParaStyle style = ParaStyle.create(getDocument(), "Normal", styleType);
            Diagnostics.trap();
            style.setName(nameEn);
            style.setUserDefined(true);

            if (styleType == 1) {
                style.getCharProps().setFontSize(Integer.valueOf(defaultFontSize));
                style.getCharProps().setCsFontSize(Integer.valueOf(defaultFontSize));
            }

            // The header's ascii font must be in the font table before the style is added.
            String styleName = document.getHeader().getCharProps().getFont().getAscii();
            if (document.getHeader().findFontByName(styleName) == null) {
                // out of sequence - font not yet in font table
                createFont(this, styleName);
            }

            getDocument().getHeader().addStyle(style);
        }

    }
    private void setParaFlag() {
        getContainer().paragraph.setFlagged(true);
    }
    /**
     * Formatting is layered from the document defaults, then the table cell style, the list style,
     * and the named or default character style. Each later apply overrides the earlier ones.
     */
    private ElementChar createRun(String name) {
        ElementChar fmt = new ElementChar(document.getHeader());
        fmt.apply(document.getHeader().getCharProps());

		// default cell style - do first, so others win
        if (count > 0 && getContainer().table.getCellProps().getName2() != null)
            applyStyle(fmt, document.getHeader().getStyleByName(getContainer().table.getCellProps().getName2()), 0);

		// list style (if any)
        int listId = getContainer().paragraph.getProps().getResolvedListIndex().getListId();
        int sub = getContainer().paragraph.getProps().getResolvedListLevel();
        if (listId != -1 && sub != -1) {
            ParaSubList list = document.getHeader().getSubListAt(listId, sub);
            if (list != null && list.getName2() != null && list.getName2().length() > 0)
                applyStyle(fmt, document.getHeader().getStyleByName(list.getName2()), 0);
        }

        ParaStyle style2;
        if (name != null && name.length() > 0)
            style2 = document.getHeader().getStyleByName(name);
        else
            style2 = document.getHeader().getDefaultStyle(1);
        if (style2 != null)
            applyStyle(fmt, style2, 0);

        // The result is pushed into the current, text and break runs so all three agree.
        if (getContainer().lastChar != null)
            getContainer().lastChar.apply(fmt);
        getContainer().textChar.apply(fmt);
        getContainer().breakChar.apply(fmt);
        return fmt;
    }
    /**
     * The parent chain is applied before the style's own properties, so the nearest style wins. A
     * depth over 10 stops circular chains, and a style naming itself is not followed.
     */
    private void applyStyle(ElementChar fmt, ParaStyle style,
                            int depth) {
        if (depth > 10) {
            // stop on a too deep (possibly circular) chain of styles
            return;
        }
        String name3 = style.getNextStyleName();
        if (name3 != null && name3.length() > 0 && !name3.equals(style.getDisplayName())) {
            ParaStyle base = document.getHeader().getStyleByName(name3);
            if (base != null)
                applyStyle(fmt, base, depth + 1);
        }
        fmt.apply(style.getCharProps());
    }
    /**
     * A section is only opened at the top level: count must be 0, there must be no shape, no
     * container may be of a nonzero kind, and every parse state must be idle.
     */
    private void startSectionIfNeeded() {
        if (!sectionOpen)
            return;

        // only create a section if nothing came before
        boolean check = true;
        if (count != 0 || getShapeState() != null) {
            check = false;
        }
        if (check) {
            for (int i = 0; i < markerStack.size(); i++) {
                if (containerAt(i).kind != 0) {
                    Diagnostics.trap();
                    check = false;
                    break;
                }
            }
        }
        if (check) {
            for (int i = 0; i < nodeStack.size(); i++)
                if (stateOf(i).state !=  ParseState2.STATE_IDLE) {
                    Diagnostics.trap();
                    check = false;
                    break;
                }
        }

        if (check) {
            section = new ElementSection(document.getHeader());
            getContainer().listBody.add(section);
            wordElement = section.getColumnInfo();
            // Clearing the flag makes this create at most one section per opening.
            sectionOpen = false;
        }
    }
    private void newParagraph() {
        beginParagraph(new ElementPara());
    }
    private void beginParagraph(ElementPara para) {
        getContainer().paragraph = para;
        getContainer().listBody.add(getContainer().paragraph);
        applyTableState(getContainer());
        getContainer().listBody = getContainer().paragraph.getBody();
        // A paragraph that already starts with a run reuses it, so textChar and lastChar are the
        // same object. Otherwise a fresh run is added, and lastChar starts as a copy of textChar.
        if (para.getBody().size() == 0 || !(para.getBody().first() instanceof ElementChar)) {
            getContainer().textChar = new ElementChar(document.getHeader());
            getContainer().lastChar = new ElementChar(getContainer().textChar);
            getContainer().listBody.add(getContainer().lastChar);
        } else
            getContainer().textChar = (getContainer().lastChar = (ElementChar) para.getBody().first());

        getContainer().breakChar = getContainer().lastChar;
    }
    private void flushPerms() {
        if (getContainer().permissions.size() > 0) {
            for (ElementPerm perm : getContainer().permissions) {
                getContainer().listBody.add(perm);
            }
            // Pending permissions are added to the current body in order and then cleared, so each
            // is added once.
            getContainer().permissions.clear();
        }
    }
    /**
     * If the character state changed and we are not in a table, create a new run flagged dirty and add it.
     */
    private static void resetState(WordMLParser me) {
        // This only runs outside tables. The new run is marked dirty and is merged into a
        // preceding run instead of being added when one exists.
        if (!me.getContainer().inTable && (!me.getContainer().lastChar.equals(me.getContainer().textChar))) {
            me.getContainer().lastChar = new ElementChar(me.getContainer().textChar);
            me.getContainer().lastChar.dirty = true;
            Element element = me.lastElement();
            // type 3 is a character run
            if (element != null && element.getType() == 3) {
                ((ElementChar) element).apply(me.getContainer().lastChar);
                me.getContainer().lastChar = me.getContainer().breakChar = (ElementChar) element;
            } else {
                me.getContainer().listBody.add(me.getContainer().lastChar);
            }
            me.getContainer().breakChar = me.getContainer().lastChar;
        }
    }
    public static int getFontIndex(String content, ElementChar fmt) {
        FontProperty props = fmt.getResolvedFont();

        int set;
        // Font set 0 is forced for a dirty run whose complex-script font is Times New Roman and
        // whose ascii and high-ansi fonts are both set and equal. Any other run is resolved from
        // its content.
        if (!fmt.dirty || props.getComplexScript() == null || !props.getComplexScript().equals("Times New Roman") || props.getAscii() == null || props.getHighAnsi() == null || !props.getAscii().equals(props.getHighAnsi()))
            set = CharsetNames.resolveFontSet(content, !fmt.explicit.booleanValue() && fmt.dirty.booleanValue(), props.getHint(), "EN-US", "CP1252");
        else
            set = 0;

        // if the resolved font set isn't defined, fall back to the ascii, then the high-ansi font
        if (fmt.getFontBySet(set) == null) {
            if (fmt.getFont().getAscii() != null && fmt.getFont().getAscii().length() > 0)
                set = 0;
            else if (fmt.getFont().getHighAnsi() != null && fmt.getFont().getHighAnsi().length() > 0)
                set = 1;
        }
        return set;
    }
    /**
     * Image references are gathered from VML imagedata, then DrawingML blips, then VML fills. Ids
     * unknown to lookupImageId (-1) are skipped, and a repeated target is added again.
     */
    private List<ElementDrawing.DrawingImage> loadDrawingImages(String xml) throws UnsupportedEncodingException, TinyException {
        XmlDocument data = XmlDocument.parse(new ByteArrayInputStream(xml.getBytes("UTF8")));
        List<ElementDrawing.DrawingImage> refs = new ArrayList<ElementDrawing.DrawingImage>();

        // first look for VML
        XmlNodeList imageList = data.selectNodesWithNamespace("v", "urn:schemas-microsoft-com:vml", "//v:imagedata");
        if (imageList != null) {
            for (Iterator iterator = imageList.iterator(); iterator.hasNext(); ) {
                XmlElement2 element = (XmlElement2) iterator.next();
                String target = element.readAttributeValueNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if (target != null && target.length() != 0) {
					int xx3 = lookupImageId(target);
					if (xx3 != -1)
                    refs.add(new ElementDrawing.DrawingImage(target, xx3));
				}
            }
        }

        // then look for drawingML
        imageList = data.selectNodesWithNamespace("a", "http://schemas.openxmlformats.org/drawingml/2006/main", "//a:blip");
        if (imageList != null) {
            for (Iterator iterator = imageList.iterator(); iterator.hasNext(); ) {
                XmlElement2 element = (XmlElement2) iterator.next();
                String target = element.readAttributeValueNs("r:embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if (target != null && target.length() != 0) {
					int xx3 = lookupImageId(target);
					if (xx3 != -1)
                    refs.add(new ElementDrawing.DrawingImage(target, xx3));
				}
            }
        }

        // then look for the fill images
        imageList = data.selectNodesWithNamespace("v", "urn:schemas-microsoft-com:vml", "//v:fill");
        if (imageList != null) {
            for (Iterator iterator = imageList.iterator(); iterator.hasNext(); ) {
                XmlElement2 element = (XmlElement2) iterator.next();
                String target = element.readAttributeValueNs("r:id", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
                if (target != null && target.length() != 0) {
					int xx3 = lookupImageId(target);
					if (xx3 != -1)
                    refs.add(new ElementDrawing.DrawingImage(target, xx3));
				}
            }
        }

        return refs;
    }

    private static Map<String, Handler> pictTags;
    private static class TableFlagHandler extends Handler {
        private TableFlagHandler() {
            super();
        }

        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // The on/off value is inverted: on means overlap is not allowed.
			    inst.getContainer().tableProps.overlapAllowed = 
			    	!parseOnOff(attributes.get("w:val"));
			}
    }
    private static class ImageDescrHandler extends Handler {
        private ImageDescrHandler() {
            super();
        }

            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    WordMLException {
                // image descr
                String descr = attributes.get("descr");
                if (descr == null) {
                    descr = attributes.get("name");
                    if (descr == null)
                        descr = "Image" + (parser.getDocument().getHeader().getImageCount() + 1);
                }
                parser.currentName = descr;
                parser.getShapeState().pict.setName2(parser.currentName);
                if (descr.startsWith("<wr:") || descr.startsWith("</wr:")) {
                    try {
                        BaseTag baseTag = BaseTag.factory(descr, 0, true);
                        parser.getShapeState().pict.setTag(baseTag);
                    } catch (TagException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    }
                }
            }
    }
    private static class BodyHandler extends Handler {
        private BodyHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            // When elementType is 7, the table state is reset before the body state is applied.
            if (parser.elementType == 7) {
                parser.resetTable();
            }
            parser.applyState(bodyState);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // On leaving the body, the header's tag map is applied again.
            parser.applyState(parser.document.getHeader().getTagMap());
        }

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            if (parser.depth2 == 7)
                parser.finishSection();
            parser.pushState(bodyHandlers);
        }
    }
    private static class BackgroundHandler extends Handler {
        private BackgroundHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            String color = attributeMap.get("w:color");
            String themeColor = attributeMap.get("w:themeColor");
            String themeTint = attributeMap.get("w:themeTint");
            String themeShade = attributeMap.get("w:themeShade");
            // Tint and shade are parsed only when present, and null is passed otherwise.
            parser.getDocument().getHeader().background = new Background(null, new ColorProperty(color, themeColor, themeTint == null ? null : ColorProperty.parseTint(themeTint), themeShade == null ? null : ColorProperty.parseShade(themeShade)), null, null, null);
        }


        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:color");
            String theme = attributes.get("w:themeColor");
            String tint = attributes.get("w:themeTint");
            String shade = attributes.get("w:themeShade");
            parser.getDocument().getHeader().background = new Background(null, new ColorProperty(val, theme,
                    tint == null ? null : ColorProperty.parseTint(tint), shade == null ? null : ColorProperty.parseShade(shade)), null, null, null);
        }
    }
    private static class StreamHandler extends Handler {
        private StreamHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) throws TinyException {
            try {
                // The raw content between start and end is captured and becomes the current run's
                // text. IOExceptions are wrapped as TinyException.
                parser.xmlReader.beginCapture();
            } catch (IOException e) {
                throw new TinyException(e);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                String text = parser.xmlReader.endCapture();
                parser.getContainer().currentChar.text = text;
            } catch (IOException e) {
                throw new TinyException(e);
            }
        }
    }
    private static class AlignTag extends Handler {
        private AlignTag() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            // An on value sets right-to-left with right alignment, and off sets left alignment.
            final boolean set = parseOnOff(attributeMap.get("w:val"));
            parser.getContainer().para.getProps().setBidi(Boolean.valueOf(set));
            parser.getContainer().para.getProps().setAlign(new HorzAlignProperty(set ? 'r' : 'l'));
        }
    }
    private static class BottomBorderTag extends Handler {
        private BottomBorderTag() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            parser.bottomBorder = parser.parseBorder(attributeMap);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            // Once the child handlers finish, all seven borders are pushed together. The property
            // target must implement IBorderProps.
            super.handleEnd(parser, name);

            ((IBorderProps)parser.getContainer().propsTarget.get()).setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                    parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }
    private static class HorizontalBorderHandler extends Handler {
        private HorizontalBorderHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributeMap) {
            parser.rightBorder = parser.parseBorder(attributeMap);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);

            ((IBorderProps)parser.getContainer().propsTarget.get()).setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                    parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }
    private static class ListStyleHandler extends Handler {
        private ListStyleHandler() {
            super();
        }

    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.paraList.setName(attributes.get("w:val"));
    }
    }
    private void applyShapeStyle(final ElementBlock szVal, final String cssStyle) {
        // The first nextToken(";") switches the delimiter set to ";" for every later hasMoreTokens
        // call. A string of only whitespace yields no declarations.
        StringTokenizer st = new StringTokenizer(cssStyle);
        while (st.hasMoreTokens()) {
            final String tok = st.nextToken(";");
            // Every declaration must contain ':', otherwise substring(0, -1) throws. Spaces around
            // ';' and ':' are not trimmed, so they stay part of the name and value.
            int ii = tok.indexOf(':');
            final String val = tok.substring(0, ii);
            String value = tok.substring(ii + 1);

            if (val.equals("left")) {
                szVal.left = parseMeasure(value);
            } else if (val.equals("top")) {
                net.evsavo.env.DebugTrap.hit();
                szVal.top = parseMeasure(value);
            } else if (val.equals("width")) {
                // Width and height are clamped to at least 1, and the other dimension is kept from
                // the current size.
                szVal.setSize(new net.evsavo.document.element.drawing.ShapeSize(Math.max(parseMeasure(value), 1), szVal.getSize().getHeight()));
            } else if (val.equals("height")) {
                szVal.setSize(new net.evsavo.document.element.drawing.ShapeSize(szVal.getSize().getWidth(), Math.max(parseMeasure(value), 1)));
            } else if (val.equals("position")) {
                szVal.getPosition().parse(value);
            } else if (val.equals("mso-position-horizontal-relative")) {
                szVal.horzRelative = net.evsavo.document.element.drawing.HorzRelativeTo.parse(value);
            } else if (val.equals("mso-position-vertical-relative")) {
                szVal.vertRelative = net.evsavo.document.element.drawing.VertRelativeTo.parse(value);
            } else if (val.equals("mso-position-horizontal")) {
                szVal.horzAlign = new net.evsavo.document.HorzAlignProperty(net.evsavo.document.HorzAlignProperty.parse(value));
            } else if (val.equals("mso-position-vertical")) {
                szVal.vertAlign = new net.evsavo.document.VertAlignProperty(VertAlignProperty.parse(value));
            } else if (val.equals("mso-wrap-distance-left")) {
                // Each declaration sets one side only, and null is passed for the other three.
                szVal.setWrapDistance(parseMeasure(value), null, null, null);
            } else if (val.equals("mso-wrap-distance-top")) {
                szVal.setWrapDistance(null, parseMeasure(value), null, null);
            } else if (val.equals("mso-wrap-distance-right")) {
                szVal.setWrapDistance(null, null, parseMeasure(value), null);
            } else if (val.equals("mso-wrap-distance-bottom")) {
                szVal.setWrapDistance(null, null, null, parseMeasure(value));
            } else if (val.equals("margin-left")) {
                szVal.setMargins(parseMeasure(value), null, null, null);
            } else if (val.equals("margin-top")) {
                szVal.setMargins(null, parseMeasure(value), null, null);
            } else if (val.equals("margin-right")) {
                net.evsavo.env.DebugTrap.hit();
                szVal.setMargins(null, null, parseMeasure(value), null);
            } else if (val.equals("margin-bottom")) {
                net.evsavo.env.DebugTrap.hit();
                szVal.setMargins(null, null, null, parseMeasure(value));
            } else if (val.equals("z-index")) {
                // Integer.parseInt throws on a non-integer z-index. A negative value also marks a
                // picture as behind text, while the z-index is stored for every shape.
                final int part = Integer.parseInt(value);
                if (part < 0 &&   // "Drawn below text"
                        szVal instanceof ElementPict)
                    ((ElementPict)szVal).getBehindText().setValue(true);

                szVal.getZIndex().setValue(part);
            } else if (val.equals("v-text-anchor")) {
                if (szVal instanceof ElementTextbox)
                    ((ElementTextbox)szVal).textAnchor = new net.evsavo.document.element.word.TextAnchor(value);
            } else if (val.equals("visibility")) {
                // Any value other than "hidden", in any letter case, makes the shape visible.
                szVal.getVisible().setValue(!value.toLowerCase().equals("hidden"));
            } else if (val.equals("mso-wrap-style")) {
                szVal.wrapStyle = new net.evsavo.document.element.drawing.WrapStyle(value);
            } else if (val.equals("mso-width-percent")) {
                szVal.getWidthPercent().setValue(Integer.parseInt(value));
            } else if (val.equals("mso-height-percent")) {
                szVal.getHeightPercent().setValue(Integer.parseInt(value));
            } else if (val.equals("mso-width-relative")) {
                szVal.getWidthRelative().parse(value);
            } else if (val.equals("mso-height-relative")) {
                szVal.getHeightRelative().parse(value);
            } else if (val.equals("mso-left-percent")) {
                szVal.getLeftPercent().setValue(Integer.parseInt(value));
            } else if (val.equals("mso-top-percent")) {
                szVal.getTopPercent().setValue(Integer.parseInt(value));
            } else if (val.equals("layout-flow")) {
                if (value.equals("vertical")) {
                    // Rotation adds 90 modulo 360, so 300 becomes 30. Combined with bottom-to-top
                    // below, a shape at 0 ends at 270.
                    szVal.getRotation().setValue((szVal.getRotation().getValue() + 90) % 360);
                } else {
                    net.evsavo.env.DebugTrap.hit();
                }
            } else if (val.equals("mso-layout-flow-alt")) {
                if (value.equals("bottom-to-top")) {
                    // Rotation adds 180 modulo 360, so 270 becomes 90.
                    szVal.getRotation().setValue((szVal.getRotation().getValue() + 180) % 360);
                } else {
                    net.evsavo.env.DebugTrap.hit();
                }
            } else if (net.evsavo.env.DebugTrap.isEnabled()) {
                boolean ok = false;
                for (String known : fontNames) {
                    if (known.equals(val)) {
                        ok = true;
                        break;
                    }
                }
                net.evsavo.env.DebugTrap.hit(!ok);
            }

        }

    }
    /**
     * Every attribute is optional, and an empty string counts as missing. Column values must be
     * integers or parseInt throws.
     */
    private static ElementPermStart createPermStart(final XmlAttributeMap attributeMap, final int index) {
        final ElementPermStart pte = new ElementPermStart(index);
        String colFirst = attributeMap.get("w:colFirst");
        if (colFirst != null && colFirst.length() > 0)
            pte.getColFirst().setValue(Integer.parseInt(colFirst));
        colFirst = attributeMap.get("w:colLast");
        if (colFirst != null && colFirst.length() > 0)
            pte.getColLast().setValue(Integer.parseInt(colFirst));
        colFirst = attributeMap.get("w:ed");
        if (colFirst != null && colFirst.length() > 0)
            pte.getEditor().setValue(colFirst);
        colFirst = attributeMap.get("w:edGrp");
        if (colFirst != null && colFirst.length() > 0)
            pte.getEditorGroup().setValue(colFirst);
        colFirst = attributeMap.get("w:id");
        if (colFirst != null && colFirst.length() > 0)
            pte.getId().setValue(colFirst);

        return pte;
    }
    private static ElementPermEnd createPermEnd(final XmlAttributeMap attributeMap, final int index) {
        final ElementPermEnd pte = new ElementPermEnd(index);
        String colFirst = attributeMap.get("w:id");
        if (colFirst != null && colFirst.length() > 0)
            pte.getId().setValue(colFirst);

        return pte;
    }
    /**
     * direction must be non-null. Unknown values trip the assertion and then fall back to the same
     * result as "tbRl".
     */
    private static TextDirection parseTextDirection(final String direction) {
        if (direction.equals("btLr"))
            return new TextDirection(1);
        if (direction.equals("lrTb"))
            return new TextDirection(0);
        if (direction.equals("lrTbV"))
            return new TextDirection(2);
        if (direction.equals("tbLrV"))
            return new TextDirection(3);
        if (direction.equals("tbRl"))
            return new TextDirection(4);
        if (direction.equals("tbRlV"))
            return new TextDirection(5);
        AssertException._assert(false);
        return new TextDirection(4);
    }
    private Element lastElement() {
        // Returns null for an empty body.
        if (getContainer().body.size() == 0)
            return null;
        return getContainer().body.getLast();
    }
    private static FontAttributes createFont(final WordMLParser parser, final String fontName) {
        FontAttributes attributes = new FontAttributes();
        attributes.setName(fontName);
        // The charset is 0 except for Symbol and MS Mincho. Unlisted fonts get the same family and
        // pitch as Arial.
        attributes.setCharset(0);
        if (fontName.equals("Times New Roman")) {
            attributes.setFamily(6);
            attributes.setPitch(2);
        } else if (fontName.equals("Arial")) {
            attributes.setFamily(4);
            attributes.setPitch(2);
        } else if (fontName.equals("Courier New")) {
            attributes.setFamily(3);
            attributes.setPitch(1);
        } else if (fontName.equals("Symbol")) {
            attributes.setFamily(7);
            attributes.setPitch(2);
            attributes.setCharset(2);
        } else if (fontName.equals("MS Mincho")) {
            attributes.setFamily(3);
            attributes.setPitch(1);
            attributes.setCharset(128);
        } else {
            attributes.setFamily(4);
            attributes.setPitch(2);
        }
        return parser.document.getHeader().addFont(attributes);
    }
    private Background parseShading(XmlAttributeMap attrs) {
        String color = attrs.get("w:color");
        String themeColor = attrs.get("w:themeColor");
        String themeTint = attrs.get("w:themeTint");
        String themeShade = attrs.get("w:themeShade");
        ColorProperty foreground = new ColorProperty(color, themeColor, themeTint == null ? null : ColorProperty.parseTint(themeTint),
                themeShade == null ? null : ColorProperty.parseShade(themeShade));
        String fill = attrs.get("w:fill");
        String themeFill = attrs.get("w:themeFill");
        String themeFillTint = attrs.get("w:themeFillTint");
        String themeFillShade = attrs.get("w:themeFillShade");
        ColorProperty background = new ColorProperty(fill, themeFill, themeFillTint == null ? null : ColorProperty.parseTint(themeFillTint),
                themeFillShade == null ? null : ColorProperty.parseShade(themeFillShade));
        String pattern = attrs.get("w:val");
        // A missing w:val gives a "solid" pattern. Tint and shade are parsed only when present.
        if (pattern != null)
            return new Background(pattern, foreground, background);
        net.evsavo.env.DebugTrap.hit();
        return new Background("solid", foreground, background);
    }
    public String getNameAt(int index) {
        return nameList.get(index);
    }
    /**
     * w:val must be present, because it is dereferenced without a null check. For "none", the
     * element three levels up in both nameList and pendingRuns is checked, so each needs at least
     * three entries. Inside w:tcPr the result is Border.NONE, and the remaining attributes are
     * never read.
     */
    private Border parseBorder(XmlAttributeMap attrs) {
        String style = attrs.get("w:val");
        if (style.equals("none")) {
            String curName = getNameAt(nameList.size() - 3);
            String priName = pendingRuns.get(pendingRuns.size() - 3).tagName;
            if (curName.equals("w:tcPr")) {
                AssertException._assert(priName.equals("w:tcPr"));
                return Border.NONE;
            } else
                AssertException._assert(!priName.equals("w:tcPr"));
        }
        String color = attrs.get("w:color");
        String themeColor = attrs.get("w:themeColor");
        String themeTint = attrs.get("w:themeTint");
        String themeShade = attrs.get("w:themeShade");
        String szz = attrs.get("w:sz");
        // The size is kept in eighths as given and defaults to 0 when w:sz is absent.
        int sizeInOneEight = szz != null ? Integer.parseInt(szz) : 0;
        szz = attrs.get("w:space");
        // The spacing is multiplied by 20, so w:space="4" becomes 80. When the attribute is absent
        // the offset stays null rather than 0.
        Integer offset = szz != null ? Integer.parseInt(szz) * 20 : null;
        szz = attrs.get("w:frame");
        Boolean frame = szz != null ? parseFlag(szz) : null;
        szz = attrs.get("w:shadow");
        Boolean shadow = szz != null ? parseFlag(szz) : null;
        ColorProperty color1 = color == null ? null : new ColorProperty(color, themeColor, themeTint == null ? null : ColorProperty.parseTint(themeTint), themeShade == null ? null : ColorProperty.parseShade(themeShade));
        // A border without a color is expected only for the "nil" and "none" styles.
        AssertException._assert(color1 != null || "nil".equals(style) || "none".equals(style));

        return Border.create(style, sizeInOneEight, color1, frame, shadow, offset);
    }
    private static char parseVerticalAlign(final String szAlign) {
        // "both" maps to 'j', and "top" or any unknown value maps to 't'.
        if (szAlign.equals("center"))
            return 'c';
        else if (szAlign.equals("bottom"))
            return 'b';
        else if (szAlign.equals("both"))
            return 'j';
        else
            return 't';
    }
    /**
     * Ends the open field and adds the elements created from its code to the current body.
     */
    private void finishField(final boolean useMath, final ElementChar tmpFont, final LangProperty language, final String command) throws WordMLException, TinyException {
        // This is a no-op unless some state on markerStack holds a field, so stray field ends
        // leave the stack untouched.
        boolean foundField = false;
        for (ParseState state : markerStack) {
            if (state.field != null) {
                foundField = true;
                break;
            }
        }
        if (!foundField)
            return;

        // States are popped until the field's own state is on top, but the bottom state is never
        // popped.
        while (markerStack.size() > 1 && getContainer().field == null) {
            popState();
        }
        // The instruction, parent body and character format are read before the pops below discard
        // the field's state.
        final String value = currentField().instruction.toString();
        final ListBody parent = getContainer().body;
        final ElementChar savedProps = getContainer().charFormat;
        popState();
        endFieldState();
        // A blank instruction creates no elements, but the field's states have already been
        // popped.
        if (value.trim().length() == 0)
            return;

        final Element[] nodes = ElementField.create(document.getHeader(), tmpFont, language, useMath, command, value, parent);

        if (nodes.length == 1 && (nodes[0] instanceof ElementFieldTOC || nodes[0] instanceof ElementFieldIndex)) {
            final ElementField toc = (ElementField)nodes[0];

            // The field's trailing paragraph is taken out to continue the text after the field.
            // Without one, a copy of the current paragraph is used.
            ElementPara container = toc.getBody().size() > 0 && toc.getBody().getLast() instanceof ElementPara ? (ElementPara)toc.getBody().removeLast() : getContainer().para.copy(3, 0);
            final List<ElementSection> preElements = new ArrayList<ElementSection>();
            // Leading and trailing sections are lifted out of the TOC or index and later placed
            // around it in their original order. Trailing ones are inserted at 0 to keep that
            // order.
            while (toc.getBody().size() > 0 && toc.getBody().getFirst() instanceof ElementSection)
                preElements.add((ElementSection)toc.getBody().removeFirst());
            final List<ElementSection> postElements = new ArrayList<ElementSection>();
            while (toc.getBody().size() > 0 && toc.getBody().getLast() instanceof ElementSection)
                postElements.add(0, (ElementSection)toc.getBody().removeLast());

            if (toc.getBody().size() > 0) {
                final Element firstNode = toc.getBody().getFirst();
                if (!(firstNode instanceof ElementPara)) {
                    final Element lastNode = containerAt(1).body.size() == 0 ? null : containerAt(1).body.getLast();
                    ElementPara curPara = lastNode instanceof ElementPara ? (ElementPara)lastNode : null;
                    // A preceding paragraph with fewer than two children is taken from the parent
                    // body and reused to hold the field's leading non-paragraph elements.
                    if (curPara != null && curPara.getBody().size() < 2) {
                        containerAt(1).body.removeLast();
                    } else {
                        net.evsavo.env.DebugTrap.hit();
                        if (curPara != null) {
                            net.evsavo.env.DebugTrap.hit();
                            curPara = curPara.copy(3, 0);
                        } else {
                            net.evsavo.env.DebugTrap.hit();
                            if (firstNode instanceof ElementPara) {
                                net.evsavo.env.DebugTrap.hit();
                                curPara = (ElementPara)firstNode.duplicate(3, 0);
                            } else
                                net.evsavo.env.DebugTrap.hit();
                        }
                    }

                    if (curPara != null) {
                        while (toc.getBody().size() > 0 && !(toc.getBody().getFirst() instanceof ElementPara))
                            curPara.getBody().append(toc.getBody().removeFirst());
                        toc.getBody().insert(0, curPara);
                    } else
                        net.evsavo.env.DebugTrap.hit();
                }
            }

            // The paragraph state that held the field is dropped before the sections and the field
            // are appended to the enclosing body.
            popState();

            getContainer().body.addAll(preElements);
            getContainer().body.append(toc);
            getContainer().body.addAll(postElements);

            // Text after the TOC or index goes into the paragraph taken out above, with its
            // properties as the property target.
            beginParagraph(container);
            getContainer().para.attach(container);
            getContainer().needsPara = false;
            applyState(paraState);
            getContainer().propsTarget.set(getContainer().para.getProps());

        } else {
            // The last character run found, either directly or inside a node's body, becomes the
            // current run for the text that follows.
            for (final Element node : Arrays.asList(nodes)) {
                if (node instanceof ElementChar) {
                    getContainer().currentChar = (ElementChar)node;
                } else if (node instanceof IElementBody) {
                    DocIterator iter = new DocIterator(((IElementBody)node).getBody());
                    while (iter.hasNext()) {
                        Element child = iter.nextElement();
                        if (child instanceof ElementChar)
                            getContainer().currentChar = (ElementChar)child;
                    }
                }
                if (node instanceof ElementPara || node instanceof ElementTable) {
                    net.evsavo.env.DebugTrap.hit(node instanceof ElementTable);
                    // A paragraph node ends the current paragraph state and becomes the new open
                    // paragraph.
                    if (!(node instanceof ElementTable)) {
                        popState();
                        beginParagraph((ElementPara)node);
                        getContainer().needsPara = false;
                        getContainer().propsTarget.set(getContainer().para.getProps());
                    }
                } else
                    getContainer().body.append(node);
            }
        }

        // If the character format changed while inside the field, a new run is started with the
        // current format so later text does not inherit the field's run.
        if (savedProps != null && !savedProps.equals(getContainer().charFormat)) {
            getContainer().currentChar = new ElementChar(getContainer().charFormat);
            appendRun(true);
        }
    }
    /**
     * Returns the document's id for the image that the relationship points to, adding the image to the
     * document the first time it is seen.
     *
     * @param targetName - the relationship id.
     * @return the id of the image, or -1 if the part holds no data.
     */
    private int lookupImageId(String targetName) {
        String name = packageFile.getRelationship(targetName).getTarget();
        // Relative targets are resolved under "word/", so "media/image1.png" becomes
        // "word/media/image1.png". A leading "/" is stripped instead.
        name = !name.startsWith("/") ? "word/" + name : name.substring(1);
        String fixedName = null;

        int imageId;
        if (imageIds.containsKey(name)) {
            imageId = imageIds.get(name);
        } else {
            byte[] data = packageFile.getBytes(name);
            // A part with no bytes returns -1 and leaves the current shape unchanged.
            if (data == null || data.length == 0) {
                return -1;
            }
            fixedName = ImageHandler.ensureCorrectExtension(name, data);
            imageId = document.getHeader().addImage(fixedName, HtmlImage.stringToTypeNoError(fixedName), data);
            // The cache stores the id under the name returned by ensureCorrectExtension.
            imageIds.put(fixedName, imageId);
        }
        // The id is recorded on the picture only when a shape state with a picture is open, but it
        // is returned either way.
        if (getShapeState() != null && getShapeState().picture != null) {
            getShapeState().picture.setImageId(imageId);
            getShapeState().picture.setRelId(targetName);
            getShapeState().picture.setHasImage(true);
        }
        return imageId;
    }
    /**
     * Adds the part that the relationship points to to the document the first time it is seen, and sets it on
     * the current shape's object.
     *
     * @param targetName - the relationship id.
     */
    private void loadPart(String targetName) {
        net.evsavo.format.Relationship rel = packageFile.getRelationship(targetName);
        String name = rel.getTarget();
        // Targets without ':' are taken as relative to "word/", and others are used as given.
        name = name.indexOf(':') == -1 ? "word/" + name : name;
        int partId;
        // Each part name is added to the header once, and later references reuse its id. Both
        // paths set the part and relationship ids on the current shape, so a shape state must be
        // open.
        if (counterMap.containsKey(name)) {
            partId = counterMap.get(name);
            getShapeState().document.setPartId(partId);
            getShapeState().document.setRelId(targetName);
            return;
        }
        byte[] data = packageFile.getBytes(name);
        partId = document.getHeader().addPart(name, data, rel);
        counterMap.put(name, partId);
        getShapeState().document.setPartId(partId);
        getShapeState().document.setRelId(targetName);
    }

    private static Map<String, Handler> stateHandlers;
    private static Map<String, Handler> elementHandlers;
    private static Map<String, Handler> outlineTags;
    private static class HeaderReferenceHandler extends Handler {
        private HeaderReferenceHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            // The default slot depends on the even/odd setting: 6 (the slot "odd" maps to) when it
            // is on, 4 when it is off. The branches below can only narrow it.
            int headerType = parser.getDocument().getSettings().isEvenAndOddHeaders() ? 6 : 4;
            String kind = attributes.getAttribute("w:type");
            if (kind.equals("first")) {
                headerType = 5;
            } else if (kind.equals("even")) {
                headerType = 7;
            } else if (kind.equals("odd")) {
                headerType = 6;
            } else if (!parser.getDocument().getSettings().isEvenAndOddHeaders()) {
                headerType = 4;
            } else {
                // With even/odd headers on, any other type keeps slot 6 from above. A "default"
                // type here is passed to the diagnostic check.
                Diagnostics.check(!kind.equals("default"));
            }
            String relationId = attributes.getAttribute("r:id");
            // Without an r:id, the section's header for this slot is left as it was.
            if (relationId != null) {
                PageHeader header = parser.headerParts.getHeader(relationId);
                // The header's parent is set to the current section before it is stored, so it
                // resolves against the section that owns it.
                header.setParent(parser.currentSection);
                parser.currentSection.setHeader(headerType, header);
            }
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Same rule as the footer reference but for headers: "first" gives 1, "even" 3, "odd"
            // 2, otherwise 2 with even/odd headers on or 0 with them off. With them on, "default"
            // hits the assertion and stays at 2.
            int kind = parser.getDocument().getInfo().isEvenOddHeaders() ? 2 : 0;
            String type = attrMap.get("w:type");
            if (type.equals("first")) {
                kind = 1;
            } else if (type.equals("even")) {
                kind = 3;
            } else if (type.equals("odd")) {
                kind = 2;
            } else if (!parser.getDocument().getInfo().isEvenOddHeaders()) {
                kind = 0;
            } else {
                Diagnostics.assertTrue(!type.equals("default"));
            }
            String id = attrMap.get("r:id");
            if (id != null) {
                PageHeader header = parser.packageFile.getPageHeader(id);
                header.setParent(parser.section);
                parser.section.setPageHeader(kind, header);
            }
        }
    }
    private static class NumberFormatHandler extends Handler {
        private NumberFormatHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            parser.currentNote.numberFormat = new NumberingFormat(attributes.getAttribute("w:val"));
        }
    }
    private static class NoteIdHandler extends Handler {
        private NoteIdHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            String id = attributes.getAttribute("w:id");
            // A null or empty id is reported and stored as 0. A non-numeric id throws
            // NumberFormatException from parseInt.
            if (id != null && id.length() != 0) {
                parser.currentNote.setId(Integer.parseInt(id));
            } else {
                Diagnostics.report();
                parser.currentNote.setId(0);
            }
        }

        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String id = atts.getValue("w:id");
            // A missing or empty id becomes 0. A non-numeric id throws NumberFormatException.
            if (id != null && id.length() != 0) {
                context.noteProps.setId(Integer.parseInt(id));
            } else {
                Diagnostics.trap();
                context.noteProps.setId(0);
            }
        }
    }
    private static class ToggleHandler extends Handler {
        private ToggleHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String value = atts.get("w:val");

            // An explicit value sets on or off, with "off", "0" and "false" meaning off. With no value, the
            // shared ToggleProp.TOGGLE is used.
            if (value != null)
                parser.getContainer().lastChar.setToggle(new ToggleProp(
                                                                        !(value.equals("off") || value.equals("false") || value.equals("0"))));
            else
                parser.getContainer().lastChar.setToggle(ToggleProp.TOGGLE);
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            if (value != null) {
                // "off", "false" and "0" give false and every other value gives true. With no w:val
                // at all, the property is set to TOGGLE rather than to an explicit on.
                parser.getContainer().charProps.setToggle(new ToggleProp(!value.equals("off") && !value.equals("false") && !value.equals("0")));
            } else {
                parser.getContainer().charProps.setToggle(ToggleProp.TOGGLE);
            }
        }
    }
    private static class ScopedTagHandler extends Handler {
        private ScopedTagHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            // Each scoped element pushes its own table and closes it again in handleEnd.
            parser.pushHandlers(scopedTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            closeScope(parser);
        }
    }
    private static class NestedTagHandler extends Handler {
        private NestedTagHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            parser.pushHandlers(nestedTags);
        }
    }
    private static class SettingsValueHandler extends Handler {
        private SettingsValueHandler() {
            super();
        }

        @Override
        public void handleText(WordMLParser parser, String localName, String text) {
            try {
                // The text is parsed as a float and truncated, so "12.7" stores 12. Non-numeric
                // text is reported and leaves the setting unchanged.
                float value = Float.parseFloat(text);
                parser.document.getSettings().setIntValue((int) value);
            } catch (NumberFormatException e) {
                Diagnostics.report();
            }
        }
    }
    /**
     * Converts a measure with a unit suffix to twips, truncating toward zero. For example, "1.5pt"
     * gives 30, "0.5in" gives 720 and "10mm" gives 566 (566.93 truncated). An "f" value is divided
     * by 33.375, so "667.5f" gives 20.
     */
    private static int parseMeasure(String value) {
        // converts to twips
        if (value.equals("0"))
            return 0;
        if (value.endsWith("pt")) // 20 twips per pt
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 20.0F);
        if (value.endsWith("f"))
            return (int) (Float.parseFloat(value.substring(0, value.length() - 1)) / 33.375F);
        if (value.endsWith("in")) // 1440 twips per inch
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 1440.0F);
        if (value.endsWith("mm")) // 56.692917 twips per mm
            return (int) (Float.parseFloat(value.substring(0, value.length() - 2)) * 56.692917F);

        // An unrecognised suffix reaches the assertion. 0 comes back only if that assertion
        // returns.
        AssertException._assert(false);
        return 0;
    }
    /**
     * An absent or empty value means on, matching an on/off element written without a value.
     * Comparison ignores case, and anything other than on, 1 or true is false.
     */
    private static boolean parseOnOff(String text) {
        if (text == null || text.length() == 0)
            return true;

        text = text.toLowerCase();
        return text.equals("on") || text.equals("1") || text.equals("true");
    }
    private LinkedStack<BodyHolder> getBodyStack() {
        return this.shapeList;
    }
    private LinkedStack<ChartSource> getChartStack() {
        return this.chartList;
    }
    private static class PathPointHandler extends Handler {
        private PathPointHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getShape().getCurrentPath().add(new ElementShape.Path.Point(Integer.valueOf(attributes.getAttribute("x")), Integer.valueOf(attributes.getAttribute("y"))));
        }
    }
    private static class PathCloseHandler extends Handler {
        private PathCloseHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getShape().getCurrentPath().add(new ElementShape.Path.CloseOp());
        }
    }
    private static class PathLineToHandler extends Handler {
        private PathLineToHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // The operation is added before pathSegmentTags is pushed, so the points that follow
            // are attached after the operation that uses them. The curve and move-to handlers
            // follow the same order.
            parser.getShape().getCurrentPath().add(new ElementShape.Path.LnToOp());
            parser.pushHandlers(pathSegmentTags);
        }
    }
    private static class PathCurveHandler extends Handler {
        private PathCurveHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getShape().getCurrentPath().add(new ElementShape.Path.CubicBezToOp());
            parser.pushHandlers(pathSegmentTags);
        }
    }
    private static class PathMoveToHandler extends Handler {
        private PathMoveToHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getShape().getCurrentPath().add(new ElementShape.Path.MoveToOp());
            parser.pushHandlers(pathSegmentTags);
        }
    }
    private static class PathBeginHandler extends Handler {
        private PathBeginHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // beginPath here and endPath in handleEnd bracket a single path, so points and
            // operations between them go to that path only.
            parser.getShape().beginPath();
            parser.pushHandlers(pathTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().endPath();
        }
    }
    private static class PathStartHandler extends Handler {
        private PathStartHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.pushHandlers(pathListTags);
        }
    }
    private static class ShapeBodyHandler extends Handler {
        private ShapeBodyHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // A shape takes the title when one is current, and otherwise the group shape does.
            // handleEnd must make the same choice, or the text lands on an object with no title.
            if (parser.getShape() != null) {
                parser.getShape().setTitle(new Title());
            } else {
                parser.getGroupShape().setTitle(new Title());
            }
            // The reader is flushed at the start so that readText in handleEnd returns only what
            // was collected inside this element. The same flush-then-read pairing is used by every
            // handler that stores raw XML.
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            if (parser.getShape() != null) {
                parser.getShape().getTitle().setXml(readText(parser));
            } else {
                parser.getGroupShape().getTitle().setXml(readText(parser));
            }
        }
    }
    private static class GroupFillHandler extends Handler {
        private GroupFillHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getGroupShape().setFill(new FillFormat());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getGroupShape().getFill().setXml(readText(parser));
        }
    }
    private static class GroupLineHandler extends Handler {
        private GroupLineHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getGroupShape().setLine(new Tag2());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getGroupShape().getLine().setXml(readText(parser));
        }
    }
    private static class GroupShapeHandler extends Handler {
        private GroupShapeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            Object holder = null;
            ElementGroupShape groupShape;
            // A group built inside a picture is constructed around that picture.
            if (parser.getShapeState().pict != null) {
                groupShape = new ElementGroupShape(parser.getShapeState().pict);
            } else {
                groupShape = new ElementGroupShape();
            }
            parser.getDrawingState().groupShape = groupShape;
            parser.pushHandlers(groupTags);
        }

        // Handles the end element event.
        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            // The finished group is captured before finishElement, because afterwards
            // getShapeState returns the enclosing state. A group nested in another group joins
            // that group's children; otherwise it goes straight into the container's elements.
            ElementHolder elm = parser.getShapeState();
            parser.finishElement();
            if (parser.getShapeState().groupShape != null) {
                parser.getShapeState().groupShape.getChildren().add(elm.groupShape);
            } else {
                parser.getContainer().elements.add(elm.groupShape);
            }
        }
    }
    private static class ChartStartHandler extends Handler {
        private ChartStartHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // The chart becomes the body of the innermost open BodyHolder, which ShapePropsHandler
            // pushed. It is then pushed so that nested value tags write into this chart.
            ChartHolder shape = new ChartHolder();
            BodyHolder holder = parser.getBodyStack().peek();
            holder.setBody(shape);
            parser.getChartStack().push(shape);
            parser.pushHandlers(solidFillTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            // Popped here so the enclosing chart source becomes the top again.
            parser.getChartStack().pop();
        }
    }
    private static class ShapePropsHandler extends Handler {
        private ShapePropsHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            ShapeProperties shapeProps = new ShapeProperties();
            shape.getShapeProps().setOutline(shapeProps);
            // Pushed so that a chart inside the outline attaches to these properties. It is popped
            // in handleEnd.
            parser.getBodyStack().push(shapeProps);

            // width is the thickness of a line in EMUs
            String widthValue = attributes.getAttribute("w");
            if (!StringUtils2.isNullOrEmpty(widthValue)) {
                // Integer.valueOf rejects fractional or non-numeric widths with
                // NumberFormatException.
                float micropoints = Integer.valueOf(widthValue);
                // EMUs become twips here. One point is 12700 EMUs, which is 20 twips.
                shapeProps.setWidth(LengthUnits.emuToTwips(micropoints));
            }
            parser.pushHandlers(outlineTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getBodyStack().pop();
        }
    }
    private static class TextboxShapeHandler extends Handler {
        private TextboxShapeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) {
            ElementShape shape = parser.getShape();
            parser.getShapeState();
            ElementTextbox textbox = new ElementTextbox(shape);
            // A missing or non-integer id or seq throws NumberFormatException before the textbox
            // is added.
            textbox.setLinkId(Integer.valueOf(attributes.getAttribute("id")));
            textbox.setLinkSequence(Integer.valueOf(attributes.getAttribute("seq")));
            shape.getChildren().add(textbox);
        }
    }
    private static class TextboxStartHandler extends Handler {
        private TextboxStartHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            ElementHolder elm = parser.getShapeState();
            ElementTextbox textbox = new ElementTextbox(shape);
            // The id is optional here, unlike in TextboxShapeHandler, where both id and seq must
            // parse as integers.
            if (attributes.hasAttribute("id"))
                textbox.setId(Integer.valueOf(attributes.getAttribute("id")));

            // The textbox stays on the shape state until this element ends, so nested textbox tags
            // can fill it in. It is then added to the shape and cleared, so the next textbox
            // starts fresh.
            elm.textbox = textbox;
            parser.pushHandlers(textboxTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            ElementHolder elm = parser.getShapeState();
            shape.getChildren().add(elm.textbox);
            elm.textbox = null;
        }
    }
    private static class BorderSetHandler extends Handler {
        private BorderSetHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            BorderSet styleRef = new BorderSet();
            parser.getShape().setStyleRef(styleRef);
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().getStyleRef().setXml(readText(parser));
        }
    }
    // Handlers that leave their element unprocessed.
    private static class IgnoredTagHandler extends Handler {
        private IgnoredTagHandler() {
            super();
        }
    }
    private static class SkippedTagHandler extends Handler {
        private SkippedTagHandler() {
            super();
        }
    }
    private static class ChartValueHandler extends Handler {
        private ChartValueHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            ChartSource chartSource = parser.getChartStack().peek();
            String val = attributes.getAttribute("val");
            // val must parse as an integer. A missing or non-numeric value throws
            // NumberFormatException.
            chartSource.getChart().setDpi(Integer.valueOf(val));
        }
    }
    private static class EmptyTagHandler extends Handler {
        private EmptyTagHandler() {
            super();
        }
    }
    private static class ShapeSizeHandler extends Handler {
        private ShapeSizeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            // cx and cy are EMUs. For example, 914400 EMUs is one inch, which is 1440 twips.
            int widthInTwips = LengthUnits.emuToTwips(Integer.valueOf(attributes.getAttribute("cx")));
            int heightInTwips = LengthUnits.emuToTwips(Integer.valueOf(attributes.getAttribute("cy")));
            shape.setDimensions(new Dimensions(widthInTwips, heightInTwips));
        }
    }
    private static class NoOpTagHandler extends Handler {
        private NoOpTagHandler() {
            super();
        }
    }
    private static class ShapeDrawingHandler extends Handler {
        private ShapeDrawingHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.getShape().setShapeProps(new DrawingShape());
            flush(parser);
            // The flush comes before the push, so the raw XML read at the end still includes the
            // children that shapePropsTags also handles.
            parser.pushHandlers(shapePropsTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().getShapeProps().setXml(readText(parser));
        }
    }
    private static class LabelHandler extends Handler {
        private LabelHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            parser.getShape().setLabel(new Label());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().getLabel().setXml(readText(parser));
        }
    }
    private static class DescriptionHandler extends Handler {
        private DescriptionHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            parser.getShape().setOutlineInfo(new Description());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getShape().getOutlineInfo().setXml(readText(parser));
        }
    }
    private static class UnhandledTagHandler extends Handler {
        private UnhandledTagHandler() {
            super();
        }
    }
    private static class ListGeomHandler extends Handler {
        private ListGeomHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.pushHandlers(geometryTags);
        }
    }
    private static class TextboxAutoFitHandler extends Handler {
        private TextboxAutoFitHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // Auto-fit is dropped silently when the shape has no textbox.
            ElementTextbox textbox = parser.getShape().getTextbox();
            if (textbox != null) {
                textbox.getAutoFit().setValue(true);
            }
        }
    }
    private static class BodyPropsHandler extends Handler {
        private BodyPropsHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            // Attributes are applied before the caption body is attached and the reader flushed.
            // They only take effect when the shape already has a textbox.
            applyBodyAttributes(parser.getShape(), attributes);
            attachTextbox(parser, parser.getShape());
            parser.pushHandlers(bodyPropsTags);
        }

        private void applyBodyAttributes(ElementShape shape, XmlAttributeMap attrs) {
            ElementTextbox textbox = shape.getTextbox();

            if (textbox == null) {
                return;
            }

            if (attrs.hasAttribute("anchor")) {
                applyAnchor(textbox, attrs.getAttribute("anchor"));
            }
            applyInsets(textbox, attrs);
            if (attrs.hasAttribute("vert")) {
                applyTextDirection(textbox, attrs.getAttribute("vert"));
            }
        }

        private void applyAnchor(ElementTextbox textbox, String val) {
            // Only "t", "ctr" and "b" map to 0, 1 and 2. Any other anchor leaves the alignment
            // unchanged.
            if ("t".equals(val))
                textbox.verticalAlignment = new VerticalAlignment((byte) 0);
            else if ("ctr".equals(val))
                textbox.verticalAlignment = new VerticalAlignment((byte) 1);
            else if ("b".equals(val))
                textbox.verticalAlignment = new VerticalAlignment((byte) 2);
        }

        private void applyInsets(ElementTextbox textbox, XmlAttributeMap attrs) {
            EdgeProperty insets = textbox.getInsets();
            // An inset attribute that is absent keeps the textbox's current edge, so a partial set
            // overrides only the edges it names.
            int left = attrs.hasAttribute("lIns") ? LengthUnits.parseEmuToTwips(attrs.getAttribute("lIns")) : insets.getLeft();
            int top = attrs.hasAttribute("tIns") ? LengthUnits.parseEmuToTwips(attrs.getAttribute("tIns")) : insets.getTop();
            int right = attrs.hasAttribute("rIns") ? LengthUnits.parseEmuToTwips(attrs.getAttribute("rIns")) : insets.getRight();
            int bottom = attrs.hasAttribute("bIns") ? LengthUnits.parseEmuToTwips(attrs.getAttribute("bIns")) : insets.getBottom();
            textbox.insets = new EdgeProperty(left, top, right, bottom);
        }

        private void applyTextDirection(ElementTextbox textbox, String vertStyle) {
            textbox.setLayout(new TextDirection2(vertStyle));
            // Rotation is set only when the parsed direction has value 1, and then only "vert"
            // (90) and "vert270" (270) are handled. Other values are logged and reported.
            if (textbox.getLayout().getValue() == 1) {
                applyVertLayout(textbox, vertStyle);
            }
        }

        private void applyVertLayout(ElementTextbox textbox, String vertStyle) {
            if (vertStyle.equals("vert"))
                textbox.setRotation(new IntProperty(90));
            else if (vertStyle.equals("vert270"))
                textbox.setRotation(new IntProperty(270));
            else {
                log.warn(String.format("unhandled vertical layout flow value: %s", vertStyle));
                Diagnostics.report();
            }
        }

        private void attachTextbox(WordMLParser parser, ElementShape shape) throws WordMLException {
            shape.setBody(new Caption());
            flush(parser);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            applyBody(parser, parser.getShape());
        }

        private void applyBody(WordMLParser parser, ElementShape shape) throws WordMLException {
            shape.getBody().setXml(readText(parser));
        }
    }
    /** handler for value=String tag inside chart. */
    private static class TextValueHandler extends Handler {
        private TextValueHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            String val = attributes.getAttribute("val");
            Diagnostics.check(StringUtils2.isNullOrEmpty(val));
            parser.getChartStack().peek().setTextValue(new TextValue(val));
        }
    }
    private static class NameValueHandler extends Handler {
        private NameValueHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            String val = attributes.getAttribute("val");
            // The name value is stored on the current chart source before its colour modifiers are
            // parsed.
            parser.getChartStack().peek().setNameValue(new NameValue(val));
            parser.pushHandlers(colorModTags);
        }
    }
    private static class PassiveTagHandler extends Handler {
        private PassiveTagHandler() {
            super();
        }
    }
    private static class SilentTagHandler extends Handler {
        private SilentTagHandler() {
            super();
        }
    }
    private static class InertTagHandler extends Handler {
        private InertTagHandler() {
            super();
        }
    }
    private static class DefaultTagHandler extends Handler {
        private DefaultTagHandler() {
            super();
        }
    }
    private static class DrawingRefHandler extends Handler {
        private DrawingRefHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            String idx = attrs.getAttribute("idx");
            // The reference is pushed so that colour children write into it, and it is popped in
            // handleEnd. The effect, line and font handlers below follow the same pattern, each
            // writing to its own slot of the style reference.
            StyleReference ref = new StyleReference(idx);
            shape.getStyleRef().setFillRef(ref);
            parser.getChartStack().push(ref);
            parser.pushHandlers(colorTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getChartStack().pop();
        }
    }
    private static class ShapeStrokeJoinHandler extends Handler {
        private ShapeStrokeJoinHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            String idx = attrs.getAttribute("idx");
            StyleReference ref = new StyleReference(idx);
            shape.getStyleRef().setEffectRef(ref);
            parser.getChartStack().push(ref);
            parser.pushHandlers(colorTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getChartStack().pop();
        }
    }
    private static class ShapeStrokeHandler extends Handler {
        private ShapeStrokeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            String idx = attrs.getAttribute("idx");
            StyleReference ref = new StyleReference(idx);
            shape.getStyleRef().setLineRef(ref);
            parser.getChartStack().push(ref);
            parser.pushHandlers(colorTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getChartStack().pop();
        }
    }
    private static class ShapeStyleRefHandler extends Handler {
        private ShapeStyleRefHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attrs) throws TinyException, WordMLException {
            ElementShape shape = parser.getShape();
            String idx = attrs.getAttribute("idx");
            StyleReference ref = new StyleReference(idx);
            shape.getStyleRef().setFontRef(ref);
            parser.getChartStack().push(ref);
            parser.pushHandlers(colorTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String localName) throws TinyException, WordMLException {
            parser.getChartStack().pop();
        }
    }
    private static class ShapeStartHandler extends Handler {
        private ShapeStartHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            parser.pushHandlers(shapeHandlers);
        }
    }
    private static class ShapeRotationHandler extends Handler {
        private ShapeRotationHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String localName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            if (attributes.hasAttribute("rot")) {
                // rotation is given in 60000ths of a degree
                parser.getShape().getRotation().setValue(Integer.valueOf(attributes.getAttribute("rot")) / 60000);
            }
            // Offset and extent children are handled whether or not rot was present.
            parser.pushHandlers(offsetExtentTags);
        }
    }

    private static int instanceCount;
    private static Map<String, Handler> documentTags;
    private static Map<String, Handler> paragraphTags;
    private static Map<String, Handler> runTags;
    private static Map<String, Handler> cellTags;
    /**
     * Tags found inside a drawing.
     */
    private static Map<String, Handler> drawingTags;
    /**
     * Tags found inside a shape.
     */
    private static Map<String, Handler> shapeTags;
    private int lineNumber;
    /**
     * A style matrix reference (the "idx" attribute) on the current shape.
     */
    private static class StyleRefHandler extends Handler {
        private StyleRefHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {
            // The style ref is added to the current shape's style and pushed onto the style ref
            // stack. handleEnd pops it again, so start and end must stay paired.
            ElementShape shape = parser.getCurrentShape();
            String idx = attrMap.get("idx");
            StyleRef ref = new StyleRef(idx);
            shape.getStyle().addRef(ref);
            parser.getStyleRefStack().push(ref);
            parser.pushHandlers(WordMLParser.styleRefTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            parser.getStyleRefStack().pop();
        }

        @Override
        public void handleStart(WordMLParser self, String scopeName, XmlAttributeMap attributes) throws WordMLException {
            final String styleRef = attributes.get("w:val");
            if (styleRef == null)
                return;

            // The style id is trimmed before the lookup, so surrounding spaces do not prevent a
            // match.
            final String styleId = styleRef.trim();
            final String styledBy = self.attributeMap.get(styleId);
            // Only a mapped value that starts with "<wr:" or "</wr:" and ends with ">" counts as a
            // tag, for example "<wr:foo>". Other style ids are ignored.
            final boolean isOurTag = (styledBy != null)
                    && (styledBy.startsWith("<wr:") || styledBy.startsWith("</wr:"))
                    && styledBy.endsWith(">");
            if (!isOurTag || self.isInsideField())
                return;

            try {
                self.currentTag = BaseTag.factory(styledBy, 0, false);
            } catch (TagException te) {
                // Tag parse errors are reported at errorPosition rather than the reader's line
                // number.
                throw new WordMLException(te, 2, self.getPartName(),
                        self.errorPosition);
            }
        }
    }
    private static class EffectExtentHandler extends Handler {
        private EffectExtentHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {
            // The four extents are read from l, t, r and b, and passed in that order: left, top,
            // right, bottom.
            parser.getDrawingState().block
                    .setEffectExtent(new EffectExtent(Integer.valueOf(LengthUnits.parse(attrMap.get("l"))),
                    Integer.valueOf(LengthUnits.parse(attrMap.get("t"))), Integer.valueOf(LengthUnits.parse(attrMap.get("r"))),
                    Integer.valueOf(LengthUnits.parse(attrMap.get("b")))));
        }
    }
    private static class ValueCollectHandler extends Handler {
        private ValueCollectHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Adds each tag's w:val to textCollector.
            parser.textCollector.add(attrMap.get("w:val"));
        }
    }
    private static class TextEffectHandler extends Handler {
        private TextEffectHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // A missing w:val means on. Only "off", "false" or "0" turn the effect off.
            boolean on = !(value != null && (value.equals("off") || value.equals("false") || value.equals("0")));
            if (on) {
                parser.getContainer().charProps.setTextEffect(Integer.valueOf(2));
            } else if (parser.getContainer().charProps.getTextEffect() != null && parser.getContainer().charProps.getTextEffect().intValue() == 2) {
                parser.getContainer().charProps.setTextEffect(Integer.valueOf(0));
            }
        }
    }
    private static class AppendDescriptionHandler extends Handler {
        private AppendDescriptionHandler() {
            super();
        }

        @Override
        public void handleText(WordMLParser parser, String name, String text) {
            // Text can arrive in several chunks, so each chunk is appended to the description
            // rather than replacing it.
            parser.document.getInfo().setDescription(parser.document.getInfo().getDescription() + text);
        }
    }
    private static class CountHandler extends Handler {
        private CountHandler() {
            super();
        }

        @Override
        public void handleText(WordMLParser parser, String name, String text) {
            try {
                // Parsed as a float and truncated, so "3" and "3.9" both give 3. Text that isn't a
                // number reports through Diagnostics and leaves the count unchanged.
                float parseFloat = Float.parseFloat(text);
                parser.document.getInfo().setCount((int) parseFloat);
            } catch (NumberFormatException ex) {
                Diagnostics.fail();
            }
        }
    }
    /**
     * Mode values run from MODE_NONE (0) to MODE_END (3). pending is a separate flag kept
     * alongside the mode.
     */
    private static class ModeState {
        private static final int MODE_NONE = 0;
        private static final int MODE_START = 1;
        private static final int MODE_CONTINUE = 2;
        private static final int MODE_END = 3;
        private int mode;
        private boolean pending;

        private ModeState() {
            mode = 0;
            pending = false;
        }

        /**
         * Copies mode and pending so the saved state can be restored later.
         */
        private ModeState(ModeState other) {
            mode = other.mode;
            pending = other.pending;
        }
    }
    /**
     * State values run from STATE_NONE (0) through STATE_BEGIN and STATE_SEPARATE to STATE_END
     * (3).
     */
    private static class FieldState {
        private static final int STATE_NONE = 0;
        private static final int STATE_BEGIN = 1;
        private static final int STATE_SEPARATE = 2;
        private static final int STATE_END = 3;
        private int state;
        private StringBuffer instrBuffer;
        private ElementChar element;
        private String instruction;
        private LangProperty langProperty;

        private FieldState() {
            state = 0;
        }

        /**
         * The copy shares the same instrBuffer and element objects as the original, so appending
         * to the buffer affects both.
         */
        private FieldState(FieldState other) {
            state = other.state;
            instrBuffer = other.instrBuffer;
            element = other.element;
            instruction = other.instruction;
        }
    }
    /**
     * Holds the elements of the drawing currently being parsed. The has methods report whether a
     * chart, native chart or drawing has been set.
     */
    private static class DrawingState {
        public ElementBlock block;
        public ElementTextbox textbox;
        public ElementPict pict;
        public ElementObject object;
        public ElementChart chart;
        public ElementChartNative chartNative;
        public ElementDrawing drawing;
        ElementShape shape;
        ElementGroupShape groupShape;

        public boolean hasChart() {
            return chart != null;
        }

        public boolean hasChartNative() {
            return chartNative != null;
        }

        public boolean hasDrawing() {
            return drawing != null;
        }
    }
    private static class ShapeHandler extends Handler {
        private ShapeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {
            startShape(parser, attrMap);
            parser.pushHandlers(WordMLParser.shapeTags);
        }

        private void startShape(WordMLParser parser, AttributeMap attrMap) {
            // eastAsianFlow stays null when the attribute is absent, so "not given" differs from
            // false.
            Boolean eastAsianFlow = attrMap.has("normalEastAsianFlow") ? Boolean.valueOf(WordMLParser.isTrue(attrMap.get("normalEastAsianFlow"))) : null;
            DrawingState state = parser.getDrawingState();
            // a pending picture becomes part of the shape
            state.shape = state.pict != null ? new ElementShape(state.pict, eastAsianFlow) : new ElementShape(eastAsianFlow);
            // The picture and block are cleared once used, so a later shape can't pick them up.
            state.pict = null;
            state.block = null;
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            endShape(parser);
        }

        private void endShape(WordMLParser parser) {
            DrawingState state = parser.getDrawingState();
            // A shape is added to the group only while a group shape is open. Otherwise it stays
            // only in the drawing state.
            if (state.groupShape != null) {
                state.groupShape.getShapes().add(state.shape);
            }
        }
    }
    private static class DrawingHandler extends Handler {
        private DrawingHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws TinyException, WordMLException {
            // Tags nested inside a drawing are read with the drawingTags map.
            parser.pushHandlers(WordMLParser.drawingTags);
        }

            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    TinyException, WordMLException {
                ElementShape shape = parser.getShape();
                shape.setLineInfo(new Label());
                flush(parser);
            }
            @Override
            void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
                ElementShape shape = parser.getShape();
                shape.getLineInfo().setText(readText(parser));
            }
    }
    private static class NoOpHandler extends Handler {
        private NoOpHandler() {
            super();
        }
    }
    private static class TitlePageHandler extends Handler {
        private TitlePageHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.section.getTitlePage().setValue(WordMLParser.parseBoolean(attrMap.get("w:val")));
        }
    }
    private static class SectionTextDirectionHandler extends Handler {
        private SectionTextDirectionHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.section.textDirection = WordMLParser.parseTextDirection(attrMap.get("w:val"));
        }
    }
    private static class SectionTextHandler extends Handler {
        private SectionTextHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) throws WordMLException {
            try {
                // Capturing from the tag start to its end takes the whole inner content as one
                // string.
                parser.xmlReader.startCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.lineNumber);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                // Ends the capture started in handleStart and stores the text on the section.
                String text = parser.xmlReader.endCapture();
                parser.section.getSectionText().setValue(text);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.lineNumber);
            }
        }
    }
    private static class BidiHandler extends Handler {
        private BidiHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.section.bidi.setValue(WordMLParser.parseBoolean(attrMap.get("w:val")));
        }
    }
    private static class PaperSourceHandler extends Handler {
        private PaperSourceHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Both attributes write the same paper source value. When both are present, w:other is
            // read second and is the one kept.
            String first = attrMap.get("w:first");
            if (first != null) {
                parser.section.getPaperSource().setValue(Integer.parseInt(first));
            }
            String other = attrMap.get("w:other");
            if (other != null) {
                parser.section.getPaperSource().setValue(Integer.parseInt(other));
            }
        }
    }
    private static class FormProtectionHandler extends Handler {
        private FormProtectionHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // A tag with no w:val turns form protection on.
            if (value == null) {
                parser.section.getFormProtection().setValue(true);
            } else {
                parser.section.getFormProtection().setValue(WordMLParser.parseBoolean(value));
            }
        }
    }
    private static class PageNumberTypeHandler extends Handler {
        private PageNumberTypeHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String start = attrMap.get("w:start");
            // A w:start attribute restarts page numbering at that number. Without it, restart is
            // turned off.
            if (start != null) {
                parser.section.getRestartPageNumbers().setValue(true);
                parser.section.getPageNumberStart().setValue(Integer.parseInt(start));
            } else {
                parser.section.getRestartPageNumbers().setValue(false);
            }
        }
    }
    private static class PageBordersHandler extends Handler {
        private PageBordersHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Child border tags are read with the borderTags map.
            parser.diagonalBorder = null;
            parser.insideVertBorder = null;
            parser.insideHorzBorder = null;
            parser.rightBorder = null;
            parser.bottomBorder = null;
            parser.leftBorder = null;
            parser.topBorder = null;
            parser.pushHandlers(WordMLParser.borderTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            ((IBorderProps) parser.getContainer().propertyStack.peek()).setBorders(parser.topBorder, parser.leftBorder, parser.bottomBorder, parser.rightBorder, parser.insideHorzBorder, parser.insideVertBorder, parser.diagonalBorder);
        }
    }
    private static class PageMarginsHandler extends Handler {
        private PageMarginsHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Each margin is optional. An absent attribute leaves that margin as it was. A value
            // that isn't an integer throws NumberFormatException.
            if (attrMap.get("w:top") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:top"));
                parser.section.setTopMargin(parseInt);
            }
            if (attrMap.get("w:right") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:right"));
                parser.section.setRightMargin(parseInt);
            }
            if (attrMap.get("w:bottom") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:bottom"));
                parser.section.setBottomMargin(parseInt);
            }
            if (attrMap.get("w:left") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:left"));
                parser.section.setLeftMargin(parseInt);
            }
            if (attrMap.get("w:header") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:header"));
                parser.section.setHeaderMargin(parseInt);
            }
            if (attrMap.get("w:footer") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:footer"));
                parser.section.setFooterMargin(parseInt);
            }
            if (attrMap.get("w:gutter") != null) {
                int parseInt = Integer.parseInt(attrMap.get("w:gutter"));
                parser.section.getGutter().setValue(parseInt);
            }
        }
    }
    private static class PageSizeHandler extends Handler {
        private PageSizeHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // w:w and w:h must both be present and integral, or Integer.parseInt throws.
            int width = Integer.parseInt(attrMap.get("w:w"));
            parser.section.getPageWidth().setValue(width);
            int height = Integer.parseInt(attrMap.get("w:h"));
            parser.section.getPageHeight().setValue(height);
            String orient = attrMap.get("w:orient");
            // Orientation changes only for a non-empty w:orient. Any value other than "landscape"
            // sets portrait.
            if (orient != null && orient.length() > 0) {
                parser.section.getLandscape().setValue(orient.equals("landscape"));
            }
        }
    }
    private static class SectionTypeHandler extends Handler {
        private SectionTypeHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // Break types: continuous 0, next page 1, even page 2, odd page 3, next column 4. Both
            // the camel-case and the hyphenated spellings are accepted. Any other value goes to
            // the assertion and sets no break type.
            if (!value.equals("next-page") && !value.equals("nextPage")) {
                if (!value.equals("next-column") && !value.equals("nextColumn")) {
                    if (value.equals("continuous")) {
                        parser.section.setBreakType(0);
                    } else if (!value.equals("evenPage") && !value.equals("even-page")) {
                        if (!value.equals("oddPage") && !value.equals("odd-page")) {
                            AssertException._assert(false);
                        } else {
                            parser.section.setBreakType(3);
                        }
                    } else {
                        parser.section.setBreakType(2);
                    }
                } else {
                    parser.section.setBreakType(4);
                }
            } else {
                parser.section.setBreakType(1);
            }
        }
    }
    /**
     * A footer written inline in the section (kinds 4 to 7).
     */
    private static class FooterHandler extends Handler {
        private FooterHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Field, mode and container state are saved so the footer's own paragraphs and fields
            // don't mix with the body's. handleEnd restores all three. openElements is cleared so
            // nothing open in the body carries into the footer.
            parser.pushFieldState();
            parser.pushModeState();
            parser.pushContainer();
            parser.openElements.clear();
            String type = attrMap.get("w:type");
            // Footer kinds: "first" gives 5 always. With even/odd headers off, every other type
            // gives 4. With them on, "even" gives 7, "odd" 6 and anything else 4.
            if (type.equals("first")) {
                parser.getContainer().headerKind = 5;
            } else if (!parser.getDocument().getInfo().isEvenOddHeaders()) {
                parser.getContainer().headerKind = 4;
            } else if (type.equals("even")) {
                parser.getContainer().headerKind = 7;
            } else if (type.equals("odd")) {
                parser.getContainer().headerKind = 6;
            } else {
                parser.getContainer().headerKind = 4;
            }
            parser.getContainer().pageHeader = new PageHeader((ElementSection) null);
            parser.getContainer().body = parser.getContainer().pageHeader.getBody();
            parser.getContainer().contentType = 1;
            parser.pushHandlers(WordMLParser.headerTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // This must run before popContainer, because it reads headerKind and pageHeader from
            // the footer's container.
            parser.section.setPageHeader(parser.getContainer().headerKind, parser.getContainer().pageHeader);
            parser.popContainer();
            parser.popFieldState();
            parser.popModeState();
        }
    }
    /**
     * A header written inline in the section (kinds 0 to 3).
     */
    private static class HeaderHandler extends Handler {
        private HeaderHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.pushFieldState();
            parser.pushModeState();
            parser.pushContainer();
            parser.openElements.clear();
            String type = attrMap.get("w:type");
            // Header kinds mirror the footer ones, four lower: "first" 1, "even" 3, "odd" 2,
            // otherwise 0.
            if (type.equals("first")) {
                parser.getContainer().headerKind = 1;
            } else if (!parser.getDocument().getInfo().isEvenOddHeaders()) {
                parser.getContainer().headerKind = 0;
            } else if (type.equals("even")) {
                parser.getContainer().headerKind = 3;
            } else if (type.equals("odd")) {
                parser.getContainer().headerKind = 2;
            } else {
                parser.getContainer().headerKind = 0;
            }
            parser.getContainer().pageHeader = new PageHeader((ElementSection) null);
            parser.getContainer().body = parser.getContainer().pageHeader.getBody();
            parser.getContainer().contentType = 1;
            parser.pushHandlers(WordMLParser.headerTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // This must run before popContainer, because it reads headerKind and pageHeader from
            // the header's container.
            parser.section.setPageHeader(parser.getContainer().headerKind, parser.getContainer().pageHeader);
            parser.popContainer();
            parser.popFieldState();
            parser.popModeState();
        }
    }
    /**
     * A footer held in another part, referenced by its relationship id.
     */
    private static class FooterReferenceHandler extends Handler {
        private FooterReferenceHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Default kind when the type matches nothing below: 6 with even/odd headers on, 4 with
            // them off. Unlike the inline footer, "even" and "odd" give 7 and 6 whether or not
            // even/odd headers are on. With them on, "default" reaches the assertion and keeps
            // kind 6.
            int kind = parser.getDocument().getInfo().isEvenOddHeaders() ? 6 : 4;
            String type = attrMap.get("w:type");
            if (type.equals("first")) {
                kind = 5;
            } else if (type.equals("even")) {
                kind = 7;
            } else if (type.equals("odd")) {
                kind = 6;
            } else if (!parser.getDocument().getInfo().isEvenOddHeaders()) {
                kind = 4;
            } else {
                Diagnostics.assertTrue(!type.equals("default"));
            }
            String id = attrMap.get("r:id");
            // Without r:id the section gets no header or footer for this kind. The shared header
            // object is re-parented to this section before it is stored.
            if (id != null) {
                PageHeader header = parser.packageFile.getPageHeader(id);
                header.setParent(parser.section);
                parser.section.setPageHeader(kind, header);
            }
        }
    }
    private static class ColumnHandler extends Handler {
        private ColumnHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String spaceValue = attrMap.get("w:space");
            // A missing w:space gives 0. w:w is required.
            int space = spaceValue == null ? 0 : Integer.parseInt(spaceValue);
            int width = Integer.parseInt(attrMap.get("w:w"));
            parser.columnDefs.add(new Columns.Column(width, space));
        }
    }
    private static class ColumnsHandler extends Handler {
        private ColumnsHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String equalWidthValue = attrMap.get("w:equalWidth");
            // Absent attributes stay null rather than taking a default, so Columns records them as
            // unset.
            Boolean equalWidth = equalWidthValue == null ? null : Boolean.valueOf(WordMLParser.parseBoolean(equalWidthValue));
            String numValue = attrMap.get("w:num");
            Integer num = numValue == null ? null : Integer.valueOf(numValue);
            String sepValue = attrMap.get("w:sep");
            Boolean sep = sepValue == null ? null : Boolean.valueOf(WordMLParser.parseBoolean(sepValue));
            String spaceValue = attrMap.get("w:space");
            Integer space = spaceValue == null ? null : Integer.valueOf(spaceValue);
            parser.section.setColumns(new Columns(equalWidth, num, sep, space, null));
            // The column list is created on first use and cleared on later column tags, so each
            // section starts with no column definitions.
            if (parser.columnDefs == null) {
                parser.columnDefs = new ArrayList<>();
            } else {
                parser.columnDefs.clear();
            }
            parser.pushHandlers(WordMLParser.columnTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            // The merge runs only when at least one child column tag was read. Otherwise the
            // Columns set in handleStart stays as it is.
            if (parser.columnDefs.size() > 0) {
                parser.section.setColumns(parser.section.getColumns().merge(null, null, null, null, parser.columnDefs));
            }
        }
    }
    private static class SectionPropertiesHandler extends Handler {
        private SectionPropertiesHandler() {
            super();
        }

        @Override
        public void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Child property tags write through the top of the property stack. While these section
            // properties are open, that top is the section.
            parser.getContainer().propertyStack.push(parser.section);
            parser.pushHandlers(WordMLParser.sectionTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Example: a page width of 12240 with left and right margins of 1440 each gives a text
            // width of 12240 - 1440 - 1440 = 9360.
            if (parser.section.getColumns().needsPageWidth()) {
                // text width of the page: page width less both margins
                int width = parser.section.getPageWidth().getValue() - parser.section.getLeftMargin() - parser.section.getRightMargin();
                parser.section.setColumns(parser.section.getColumns().withWidth(width));
            }
            // The section is popped from the property stack only here, so every child tag in
            // between writes to this section.
            parser.sectionEnded = true;
            parser.getContainer().propertyStack.pop();
        }
    }
    private static class CellTextDirectionHandler extends Handler {
        private CellTextDirectionHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.getContainer().cellProps.setTextDirection(WordMLParser.parseTextDirection(attrMap.get("w:val")));
        }
    }
    private static class CellTextFlowHandler extends Handler {
        private CellTextFlowHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // Maps each text-flow value to a text direction: lr-tb 0, bt-lr 1, lr-tb-v 2, tb-rl 4,
            // tb-rl-v 5. Any other value goes to the assertion and leaves the direction unchanged.
            if (value.equals("bt-lr")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(1));
            } else if (value.equals("lr-tb")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(0));
            } else if (value.equals("lr-tb-v")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(2));
            } else if (value.equals("tb-rl")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(4));
            } else if (value.equals("tb-rl-v")) {
                parser.getContainer().cellProps.setTextDirection(new TextDirection(5));
            } else {
                AssertException._assert(false);
            }
        }
    }
    private static class CellVerticalAlignHandler extends Handler {
        private CellVerticalAlignHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.getContainer().cellProps.setVerticalAlign(new VertAlignProperty(WordMLParser.parseVerticalAlign(attrMap.get("w:val"))));
        }
    }
    private static class CellShadingHandler extends Handler {
        private CellShadingHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.getContainer().cellProps.setBackground(parser.parseBackground(attrMap));
        }
    }
    private static class CellBordersHandler extends Handler {
        private CellBordersHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // All seven borders are cleared first so borders from an earlier element don't carry
            // over. The child border tags then fill in only the sides they name.
            parser.diagonalBorder = null;
            parser.insideVertBorder = null;
            parser.insideHorzBorder = null;
            parser.rightBorder = null;
            parser.bottomBorder = null;
            parser.leftBorder = null;
            parser.topBorder = null;
            parser.pushHandlers(WordMLParser.borderTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            ((IBorderProps) parser.getContainer().propertyStack.peek()).setBorders(parser.topBorder, parser.leftBorder, parser.bottomBorder, parser.rightBorder, parser.insideHorzBorder, parser.insideVertBorder, parser.diagonalBorder);
        }
    }
    private static class VerticalMergeHandler extends Handler {
        private VerticalMergeHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:val");
            // "restart" starts a vertical merge (1). Any other value, including a missing w:val,
            // continues the merge above (-1).
            boolean restart = value != null && value.equals("restart");
            parser.getContainer().cellMerge.setVerticalMerge(restart ? 1 : -1);
        }
    }
    private static class GridSpanHandler extends Handler {
        private GridSpanHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.getContainer().cellMerge.setGridSpan(Integer.parseInt(attrMap.get("w:val")));
        }

        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                int span = Integer.parseInt(attributes.get("w:val"));
			    inst.getContainer().rowProps.setGridSpan(span);
		    }
    }
    private static class CellMarginRightHandler extends Handler {
        private CellMarginRightHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:w");
            // A missing w:w gives a margin of 0. setMargins takes top, left, bottom, right, and
            // only the right one is passed here.
            Integer margin = value == null ? 0 : Integer.valueOf(value).intValue();
            parser.getContainer().cellProps.setMargins(null, null, null, margin);
        }
    }
    private static class CellMarginBottomHandler extends Handler {
        private CellMarginBottomHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:w");
            // A missing w:w gives 0. Only the third argument, bottom, is passed.
            Integer margin = value == null ? 0 : Integer.valueOf(value).intValue();
            parser.getContainer().cellProps.setMargins(null, null, margin, null);
        }
    }
    private static class CellMarginLeftHandler extends Handler {
        private CellMarginLeftHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:w");
            // A missing w:w gives 0. Only the second argument, left, is passed.
            Integer margin = value == null ? 0 : Integer.valueOf(value).intValue();
            parser.getContainer().cellProps.setMargins(null, margin, null, null);
        }
    }
    private static class CellMarginTopHandler extends Handler {
        private CellMarginTopHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            String value = attrMap.get("w:w");
            // A missing w:w gives 0. Only the first argument, top, is passed.
            Integer margin = value == null ? 0 : Integer.valueOf(value).intValue();
            parser.getContainer().cellProps.setMargins(margin, null, null, null);
        }
    }
    private static class NoWrapHandler extends Handler {
        private NoWrapHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            parser.getContainer().cellProps.setNoWrap(Boolean.valueOf(WordMLParser.parseBoolean(attrMap.get("w:val"))));
        }
    }
    private static class IgnoredCellTagHandler extends Handler {
        private IgnoredCellTagHandler() {
            super();
        }

        /**
         * The tag is accepted and its start is ignored.
         */
        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {}
    }
    private static class CellChildTagsHandler extends Handler {
        private CellChildTagsHandler() {
            super();
        }

        @Override
        void handleStart(WordMLParser parser, String name, AttributeMap attrMap) {
            // Tags nested in this one are read with the cellChildTags map.
            parser.pushHandlers(WordMLParser.cellChildTags);
        }
    }

    Border bottomBorder;
    private static class FieldCharHandler extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
                throws WordMLException, TinyException
            {
                String fldCharTypeString =
                    attributes.get("w:fldCharType");
                // Field characters move the current field through states: begin sets 2, separate
                // requires 2 and moves to 3, and end accepts 2 or 3. Any other fldCharType value
                // fails the assertion.
                if (fldCharTypeString.equals("begin")) {
                    inst.applyShape(inst.currentField());
                    inst.applyTableState(inst.getContainer());
                    inst.getContainer().fieldState = inst.currentField();
                    inst.currentField().instrBuffer = new StringBuffer();
                    inst.getContainer().listBody = new ListBody();
                    inst.currentField().state = 2;
                    inst.currentField().element = new ElementChar();
                }
                else if (fldCharTypeString.equals("separate")) {
                    AssertException._assert(inst.currentField().state == 2);
                    // Content collected between begin and separate is dropped from the container
                    // body when separate arrives.
                    inst.getContainer().listBody.clear();
                    inst.currentField().state = 3;
                }
                else if (fldCharTypeString.equals("end")) {
                    AssertException._assert(inst.currentField().state == 2
                        || inst.currentField().state == 3);
                    // Finishing uses the element, language and instruction stored on the field
                    // when begin was handled.
                    inst.finishField(
                        false, inst.currentField().element,
                        inst.currentField().langProperty,
                        inst.currentField().instruction);
                }
                else {
                    AssertException._assert(false);
                }
                inst.registerImageIds(WordMLParser.drawingHandlers3);
            }

        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException,
                TinyException {
            String type = atts.getValue("w:fldCharType");
            // Complex fields arrive as begin, separate and end markers. The type is 2 between
            // begin and separate and 3 after separate.
            if (type.equals("begin")) {
                context.applyShape(context.getFieldState());
                context.applyTableState(context.getContainer());
                context.getContainer().fieldState = context.getFieldState();
                context.getFieldState().instruction = new StringBuffer();
                context.getContainer().body = new ListBody();
                context.getFieldState().type = 2;
                context.getFieldState().fieldChar = new ElementChar();
            } else if (type.equals("separate")) {
                AssertException._assert(context.getFieldState().type == 2);
                // Runs collected between begin and separate are thrown away. Only runs that come
                // after separate stay in the body for endField.
                context.getContainer().body.clear();
                context.getFieldState().type = 3;
            } else if (type.equals("end")) {
                AssertException._assert(context.getFieldState().type == 2 || context.getFieldState().type == 3);
                context.endField(false, context.getFieldState().fieldChar, context.getFieldState().format,
                        context.getFieldState().result);
            } else {
                AssertException._assert(false);
            }
            // Handlers are registered again after every marker, not just after begin.
            context.registerImageIds(WordMLParser.fieldCharHandlers);
        }

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws WordMLException, TinyException {
            String type = attributes.get("w:fldCharType");
            if (type.equals("begin")) {
                parser.applyState(parser.getParseState());
                parser.applyTableState(parser.getContainer());
                parser.getContainer().fieldState = parser.getParseState();
                parser.getParseState().buffer = new StringBuffer();
                parser.getContainer().body = new ListBody();
                parser.getParseState().stage = 2;
                parser.getParseState().charProps = new ElementChar();
            } else if (type.equals("separate")) {
                AssertException._assert(parser.getParseState().stage == 2);
                parser.getContainer().body.clear();
                parser.getParseState().stage = 3;
            } else if (type.equals("end")) {
                AssertException._assert(parser.getParseState().stage == 2 || parser.getParseState().stage == 3);
                parser.appendRun(false, parser.getParseState().charProps, parser.getParseState().fieldCode, parser.getParseState().instrText);
            } else
                AssertException._assert(false);

            parser.pushState(fieldCharHandlers);

        }
    }
    private static class StyleNameHandler extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
            {
                inst.wordElement.setPosition(
                    attributes.get("w:val"));
            }

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.currentNumbering.setName(attributes.get("w:val"));
        }
    }
    private static class CharStyleHandler extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
            {
                inst.wordElement.style = new NumberingFormat(
                    attributes.get("w:val"));
            }

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.currentNumbering.format = new NumberingFormat(attributes.get("w:val"));
        }
    }
    private static class ReadTextSettingHandler extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes) throws WordMLException
            {
                // The reader is advanced at start so the element's text is available when
                // handleEnd reads it.
                try {
                    inst.xmlReader.next();
                } catch (IOException e) {
                    throw new WordMLException(e, 2, inst.getPartName(), inst.errorPosition);
                }
            }

        @Override
        void handleEnd(WordMLParser inst, String name)
            throws TinyException, WordMLException
            {
            try {
                // The text read at end replaces the document description.
                inst.document.getProperties().getDescription().setValue(
                    inst.xmlReader.text());
            } catch (IOException e) {
                throw new WordMLException(e, 2, inst.getPartName(), inst.errorPosition);
            }
            }

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws WordMLException {
            try {
                parser.xmlReader.advance();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }
    private static class DocTitleTag extends Handler
    {
        @Override
        public void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
            {
                // A non-empty w:val becomes the title directly. Otherwise r:id is resolved through
                // the current part's relationships, and only an external relationship's target is
                // used.
                String title =
                    attributes.get("w:val");
                if (title != null && title.length() > 0) {
                    inst.document.getProperties().getTitle().setValue(
                        title);
                    return;
                }

                String rsId = attributes.get("r:id");
                // A missing or empty r:id leaves the title unchanged.
                if (rsId == null || rsId.length() == 0) {
                    return;
                }

                String relsPath = getRelsPath(inst.packageFile.getCurrentPath());
                Relationship rel = inst.packageFile.loadRelationships(relsPath).relationshipById(rsId);
                if (rel != null && rel.isExternal()) {
                    inst.document.getProperties().getTitle().setValue(
                        rel.getTarget());
                }
            }

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String titleStr = attributes.get("w:val");
            if (titleStr != null && titleStr.length() > 0)
                parser.document.getHeader().getAttachedTemplate().setValue(titleStr);
            else {
                String id = attributes.get("r:id");
                if (id == null || id.length() == 0)
                    return;
                String relFilename = OpenXmlFormat.getRelsPartName(parser.packageFile.getMainPartName());
                Relationship titleRel = parser.packageFile.getRelationships(relFilename).getRelationship(id);
                if (titleRel != null && titleRel.isExternal())
                    parser.document.getHeader().getAttachedTemplate().setValue(titleRel.getTarget());
            }
        }
    }
    private static class AppendPrefixHandler extends Handler
    {
    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      // Text is appended rather than assigned, so text delivered in several calls is joined.
      parser.document.getHeader().setCreator(parser.document.getHeader().getCreator() + text);
    }
    }
    /**
     * Pairs a bookmark mark with an index.
     */
    private static class BookmarkRef
    {
        
        public ElementMark mark; 
        public int       index;
        public BookmarkRef(ElementMark mark, int index) {
            this.mark = mark;
            this.index = index;
        }

    public ElementMark element;
    public int attachPoint;
    }
    private static class TableBorderWidthHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.getContainer().cellProps.widthSpec.setType(attributes.get("w:type"));

                // A missing w:w becomes width 0. The type is stored as given, even if null.
                String w = attributes.get("w:w");
                int width = (w == null ? 0 : Integer.parseInt(w));
			    inst.getContainer().cellProps.widthSpec.setWidth(width);
		    }
    }
    private static class TableStyleHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Cell props come from the base style, which must be a TableStyle when this
			    // element is handled.
			    inst.registerImageIds(cellPropTags);
                inst.getContainer().cellProps = ((TableStyle) inst.baseParaStyle).getCellProps();
            }

        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // The table style collection is created once, on the first table style, and attached
            // to the base paragraph style.
            if (context.tableStyles == null) {
                context.tableStyles = new TableStyles();
                ((TableStyle) context.baseParaStyle).setTableStyles(context.tableStyles);
            }
            context.baseTableStyle = new TableStyle(context.document, "Normal");
            context.baseTableStyle.setType(atts.getValue("w:type"));
            // Property tags inside the style definition write into this style until end() pops it.
            context.getContainer().propertyStack.push(context.baseTableStyle);
            context.registerImageIds(WordMLParser.paragraphHandlers);
        }
        @Override
        void end(WordMLParser context, String qName) {
            context.getContainer().propertyStack.pop();
            // The style is registered under its type, and a later style of the same type is added
            // with the same key.
            context.tableStyles.add(context.baseTableStyle.getType(), context.baseTableStyle);
            context.baseTableStyle = null;
        }
    }
    private static class TablePropsHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(tableCellPropTags);
                // Same target rule as for rows: the style's cell props when a style is being
                // parsed, else the current cell's props.
                if (inst.baseParaStyle != null) {
                    inst.getContainer().cellProps =
                        ((TableStyle) inst.baseParaStyle).getCellProps();
                }
                else {
                    inst.getContainer().cellProps =
                        inst.getContainer().cell.getProps();
                }
			    // The pushed cell props are the target for nested border handling. The pop in
			    // handleEnd must stay paired with this push.
			    inst.getContainer().listWrapper.push(inst.getContainer().cellProps);
		    }
        @Override
	    void handleEnd(WordMLParser inst, String name)
		    {
			    // Clearing cellProps at end stops later sibling elements from writing into this
			    // cell's properties.
			    inst.getContainer().cellProps = null;
			    inst.getContainer().listWrapper.pop();
		    }

        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            context.registerImageIds(WordMLParser.styleHandlers);
            // Inside a style definition the properties belong to the style. Otherwise they belong
            // to the table being parsed.
            if (context.baseParaStyle != null) {
                context.getContainer().tableProps = ((TableStyle) context.baseParaStyle).getTableProps();
            } else {
                context.getContainer().tableProps = context.getContainer().table.getTableProps();
            }
            context.getContainer().propertyStack.push(context.getContainer().tableProps);
        }
        @Override
        void end(WordMLParser context, String qName) {
            context.getContainer().tableProps = (ElementTableProps) context.getContainer().propertyStack.peek();
            context.getContainer().propertyStack.pop();
        }
    }
    private static class TableStyleRefHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(tableCellPropTags);
			    // Cell props come from the base table style, so baseTableStyle must be set when
			    // this element is handled.
			    inst.getContainer().cellProps = inst.baseTableStyle.getCellProps();
		    }

        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String styleId = atts.getValue("w:val");
            // Styles are looked up among the paragraph styles. An unknown id or missing table
            // properties leaves everything unchanged.
            ParaStyle style = context.document.getSettings().getParaStyle(styleId);
            if (style != null && context.getContainer().tableProps != null) {
                context.getContainer().tableProps.applyStyle(style.getStyleProps());
            }
        }
    }
    private static class TableCellHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(cellHandlers2);
			    ElementCell cell = new ElementCell();
                inst.getContainer().row.addCell(cell);
			    inst.getContainer().cell = cell;
			    // Only when kind is not 3 does the cell get table state and become the target body
			    // for content. Otherwise the parse state is marked STATE_END so handleEnd leaves
			    // the cell unfinished.
			    if (inst.getContainer().kind != 3) {
                    inst.applyTableState(inst.getContainer());
				    inst.getContainer().listBody = cell.getBody();
			    }
			    else {
                    inst.currentState().state = ParseState2.STATE_END;
			    }
                // Kind is set to 2 after the check above, so the next cell in the same container
                // takes the normal path even if this one did not.
                inst.getContainer().kind = 2;
            }
        @Override
	    void handleEnd(WordMLParser inst, String name)
		    {
			    ListBody body = inst.getContainer().listBody;
			    // A cell whose row span is -1 keeps no content of its own. At most two body items
			    // are expected here, and they are discarded.
			    if (inst.getContainer().cell.getRowSpan() == -1) {
                    AssertException._assert(inst.getContainer().listBody.size() <= 2);
				    body.clear();
			    }
			    // When the cell ends with a nested table followed by a paragraph and a character
			    // element, those last two are removed so the table is the final item in the cell
			    // body. Fewer than three items skips this check.
			    if (body.size() >= 3 &&
				    body.last() instanceof ElementChar &&
				    body.get(body.size()-2) instanceof ElementPara &&
				    body.get(body.size()-3) instanceof ElementTable)
			    {
				    body.unlinkLast();
				    body.unlinkLast();
			    }
			    // Cells opened while kind was 3 were put into STATE_END at start, so endCell is
			    // skipped for them; the state check has to match what handleStart set.
			    if (inst.currentState().state != ParseState2.STATE_END) {
                    inst.endCell();
			    }
			    else {
                    inst.currentState().state = ParseState2.STATE_IDLE;
			    }
			    // The cell reference is dropped only after endCell, which may still need it.
			    inst.getContainer().cell = null;
		    }
    }
    private static class CellAlignHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String value = attributes.get("w:val");
			    inst.getContainer().rowProps.setAlign(
				    new HorzAlignProperty(HorzAlignProperty.parseAlign(value)));
		    }
    }
    private static class CellVertAlignHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String value = attributes.get("w:val");
			    if (inst.getContainer().rowProps != null) {
				    inst.getContainer().rowProps.setOnOff(parseOnOff(value));
                }
		    }
    }
    private static class CellWidthHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Only dxa widths are used here. Other types are reported and leave the width
			    // unchanged.
			    if (!"dxa".equals(attributes.get("w:type"))) {
				    Diagnostics.report();
				    return;
			    }

			    String w = attributes.get("w:w");
			    inst.getContainer().rowProps.setWidth(Integer.valueOf(w));
		    }
    }
    private static class RowHeightHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String val = attributes.get("w:val");
			    // With no w:val the height is 0 and the rule is not read.
			    if (val == null) {
				    inst.getContainer().rowProps.setHeight(0);
				    return;
			    }

			    int height = Integer.parseInt(val);
                String heightRule = attributes.get("w:h-rule");
			    if (heightRule == null || heightRule.length() == 0) {
                    heightRule = attributes.get("w:hRule");
			    }

			    // An "exact" rule stores the height negated and "auto" stores 0. For w:val="240"
			    // with hRule="exact", the stored height is -240. Both the hyphenated and
			    // camel-case rule attribute names are accepted, hyphenated first.
			    if (heightRule != null) {
				    if (heightRule.equals("exact")) {
					    height = -height;
					}
					else if (heightRule.equals("auto")) {
						height = 0;
					}
                }
                Diagnostics.check(height == 0);
			    inst.getContainer().rowProps.setHeight(height);
		    }
    }
    private static class BooleanPropHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String val = attributes.get("w:val");
			    inst.getContainer().rowProps.setFlag(Boolean.valueOf(parseOnOff(val)));
		    }
    }
    private static class CellMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                int margin = Integer.parseInt(attributes.get("w:w"));
			    inst.getContainer().rowProps.setMargin(margin);
		    }
    }
    private static class CellPaddingHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                int padding = Integer.parseInt(attributes.get("w:w"));
			    inst.getContainer().rowProps.setPadding(padding);
		    }
    }
    private static class CellSpanHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                int span = Integer.parseInt(attributes.get("w:val"));
			    inst.getContainer().rowProps.setSpan(span);
		    }
    }
    private static class RowPropsHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(rowPropTags);
                // While baseParaStyle is set (a style definition is being parsed), row properties
                // go into that style, which must be a TableStyle. Otherwise they go to the current
                // row.
                if (inst.baseParaStyle != null) {
                    inst.getContainer().rowProps =
                        ((TableStyle) inst.baseParaStyle).getRowProps();
                }
                else {
                    inst.getContainer().rowProps =
                        inst.getContainer().row.getProps();
                }
		    }
        @Override
	    void handleEnd(WordMLParser inst, String name)
		    {
			    // Cleared at end so elements outside this block cannot change row props.
			    inst.getContainer().rowProps = null;
		    }
    }
    private static class RowStyleHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(styleHandlers);
			    // The row's props are linked to the table's props before the style props are
			    // fetched and exposed.
			    inst.getContainer().row.getProps().setTableProps(inst.getContainer().table.getProps());
			    inst.getContainer().tableProps =
				    inst.getContainer().row.getProps().getStyleProps();
			    // Pushed so nested border elements apply to the row's style props. It is popped in
			    // handleEnd, and the push and pop must stay paired.
			    inst.getContainer().listWrapper.push(inst.getContainer().tableProps);
		    }
        @Override
	    void handleEnd(WordMLParser inst, String name)
		    {
			    inst.getContainer().tableProps = null;
			    inst.getContainer().listWrapper.pop();
		    }
    }
    private static class RowHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
            {
                inst.registerImageIds(rowTags);
                // The row is sized by the table's column estimate and added at start so cell
                // handlers can attach cells to it.
                inst.getContainer().row = new ElementRow(
                    inst.getContainer().table.getColumnCountEstimate());
                inst.getContainer().table.addRow(inst.getContainer().row);
            }
        @Override
        void handleEnd(WordMLParser inst, String name)
            {
                // Cleared at end, so a cell outside a row has no row to attach to.
                inst.getContainer().row = null;
            }
    }
    private static class TableWidthHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String w = attributes.get("w:w");
			    inst.getContainer().table.getProps().setTableWidth(Integer.parseInt(w));
		    }
    }
    private static class FloatingTableHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(gridColTags);
            }
    }
    private static class TableRightMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // This sets only the third margin argument. A missing w:w becomes 0.
			    String w      = attributes.get("w:w");
                if (w == null) {
                    inst.getContainer().tableProps.setMargins(null, null, 0, null);
                }
                else {
                    inst.getContainer().tableProps.setMargins(null, null, Integer.valueOf(w), null);
                }
			}
    }
    private static class TableBottomMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // This sets only the fourth margin argument. A missing w:w becomes 0.
			    String w      = attributes.get("w:w");
                if (w == null) {
                    inst.getContainer().tableProps.setMargins(null, null, null, 0);
                }
                else {
                    inst.getContainer().tableProps.setMargins(null, null, null, Integer.valueOf(w));
                }
            }
    }
    private static class TableLeftMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // This sets only the first margin argument. A missing w:w becomes 0.
			    String w = attributes.get("w:w");
                if (w == null) {
                    inst.getContainer().tableProps.setMargins(0, null, null, null);
                }
                else {
                    inst.getContainer().tableProps.setMargins(Integer.valueOf(w), null, null, null);
                }
            }
    }
    private static class TableTopMarginHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // This sets only the second margin argument. A missing w:w becomes 0.
			    String w = attributes.get("w:w");
                if (w == null) {
                    inst.getContainer().tableProps.setMargins(null, 0, null, null);
                }
                else {
                    inst.getContainer().tableProps.setMargins(null, Integer.valueOf(w), null, null);
                }
		    }
    }
    private static class TableLookHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                Boolean firstRow = null;
                Boolean lastRow = null;
                Boolean firstColumn = null;
                Boolean lastColumn = null;
                Boolean noHorzBand = null;
                Boolean noVertBand = null;
			    String val = attributes.get("w:val");
			    if (val != null) {
				    // The legacy w:val is a hex bit mask. For "04A0" (0x4A0 = 0x400 + 0x80 +
				    // 0x20), firstRow, firstColumn and noVertBand are true and the other three are
				    // false. Without w:val all six stay null.
				    int flags = Integer.parseInt(val, 16);
                    firstRow = (flags & 0x20) > 0;
                    lastRow  = (flags & 0x40) > 0;
                    firstColumn = (flags & 0x80) > 0;
                    lastColumn  = (flags & 0x100) > 0;
                    noHorzBand = (flags & 0x200) > 0;
                    noVertBand = (flags & 0x400) > 0;
                }
			    // Explicit attributes are read after the mask, so each one overrides only its own
			    // flag from w:val.
			    String firstRowString = attributes.get("w:firstRow");
			    if (firstRowString != null) {
                    firstRow = parseBoolean(firstRowString);
			    }
			    String lastRowString  = attributes.get("w:lastRow");
                if (lastRowString != null) {
				    lastRow = parseBoolean(lastRowString);
				}
			    String firstColumnString = attributes.get("w:firstColumn");
                if (firstColumnString != null) {
				    firstColumn = parseBoolean(firstColumnString);
				} 
                String lastColumnString  = attributes.get("w:lastColumn");
			    if (lastColumnString != null) {
                    lastColumn = parseBoolean(lastColumnString);
			    } 
                String noHorzBandString  = attributes.get("w:noHBand");
			    if (noHorzBandString != null) {
                    noHorzBand = parseBoolean(noHorzBandString);
			    }
                String noVertBandString  = attributes.get("w:noVBand");
			    if (noVertBandString != null) {
                    noVertBand = parseBoolean(noVertBandString);
			    } 
                
                inst.getContainer().tableProps.styleProps = new TableStyleProps(
                    firstColumn, firstRow, lastColumn, lastRow, noHorzBand, noVertBand);
		    }
    }
    private static class TableStyleListHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // The TableStyles object is created once and attached to the base style on first
			    // use. Later band-size elements reuse it. baseParaStyle must be a TableStyle here.
			    if (inst.tableStyles == null) {
				    inst.tableStyles = new TableStyles();
                    ((TableStyle) inst.baseParaStyle).setTableStyles(inst.tableStyles);
				}
                // Column band size is parsed as decimal.
                inst.tableStyles.setColumnBandSize(Integer.parseInt(
                    attributes.get("w:val"), 10));
            }
    }
    private static class TableStyleIndexHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    if (inst.tableStyles == null) {
				    inst.tableStyles = new TableStyles();
                    ((TableStyle) inst.baseParaStyle).setTableStyles(inst.tableStyles);
                }
                // Row band size is parsed as decimal, sharing the same lazily created TableStyles
                // as the column band size.
                inst.tableStyles.setRowBandSize(Integer.parseInt(
				    attributes.get("w:val"), 10));
		    }
    }
    private static class FramePropsHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    inst.registerImageIds(tableBorderTags);
		    }
    }
    private static class TableLayoutHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String type = attributes.get("w:type");
                // With no w:type the table autofits. Only "Fixed" or "fixed" turns autofit off.
                if (type == null) {
                    inst.getContainer().tableProps.setAutoFit(true);
                }
                else {
                    inst.getContainer().tableProps.setAutoFit(
                        !type.equals("Fixed") && !type.equals("fixed"));
                }
            }
    }
    private static class TableBackgroundHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // The background is explicitly set to null for this element.
			    inst.getContainer().tableProps.setBackground((Background)null);
		    }
    }
    private static class TableBordersHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // All border fields are reset at start so borders from an earlier border group
			    // never carry into this one.
			    inst.barBorder = null;
                inst.insideVBorder = null;
			    inst.insideHBorder = null;
			    inst.rightBorder = null;
			    inst.bottomBorder = null;
			    inst.border = null;
			    inst.topBorder = null;

                inst.registerImageIds(borderTags);
            }

        /**
         * Borders go to whatever IBorderProps is on top of listWrapper. This element must
         * therefore be nested inside a handler that pushed one, such as table or row style
         * properties.
         */
        @Override
        void handleEnd(WordMLParser inst, String name) throws TinyException, WordMLException
            {
                ((IBorderProps)inst.getContainer().listWrapper.peek()).setBorders(
                    inst.topBorder,    inst.border,         inst.bottomBorder,
                    inst.rightBorder,  inst.insideHBorder,  inst.insideVBorder,
                    inst.barBorder);
            }
    }
    private static class TableCellWidthHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Non-dxa types and a missing w:w are ignored without a report.
			    if (!"dxa".equals(attributes.get("w:type"))) {
				    return;
			    }
			    String w = attributes.get("w:w");
                if (w != null) {
                    inst.getContainer().tableProps.setWidth(Integer.valueOf(w));
                }
		    }
    }
    private static class TableJustificationHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Inside a table the alignment goes onto the table element. Otherwise it is stored
			    // in tableProps, as when a style is being parsed.
			    if (inst.getContainer().table != null) {
				    inst.getContainer().table.horzAlign = 
					    new HorzAlignProperty(HorzAlignProperty.parseAlign(
						    attributes.get("w:val")));
			    }
			    else {
				    inst.getContainer().tableProps.setJustification(new HorzAlignProperty(
                        HorzAlignProperty.parseAlign(attributes.get("w:val"))));
				}
		    }
    }
    private static class TableIndentHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    // Only dxa indents are applied. Other types leave the indent unchanged.
			    if (!"dxa".equals(attributes.get("w:type"))) {
                    return;
			    }
			    String w = attributes.get("w:w");
                inst.getContainer().tableProps.setIndent(Integer.valueOf(w));
            }
    }
    private static class TableOverlapHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String val = attributes.get("w:val");
			    // Any value other than "never" allows overlap.
			    inst.getContainer().tableProps.setOverlap(
				    Boolean.valueOf(!(val.equals("never"))));
		    }
    }
    private static class TableSpacingHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
			    String type = attributes.get("w:type");
			    inst.getContainer().tableProps.widthSpec.setType(type);
				String w = attributes.get("w:w");
                // A missing w:w becomes width 0. The type is stored as given, even if null.
                int width = (w == null ? 0 : Integer.parseInt(w));
			    inst.getContainer().tableProps.widthSpec.setWidth(width);
			}
    }
    private static class FloatingTablePropsHandler extends Handler
    {
        @Override
	    void handleStart(WordMLParser inst, String name, XmlAttributeMap attributes)
		    {
                // The table is marked floating even if no positioning attributes are present.
                inst.getContainer().table.setFloating(true);

                Integer leftFromText  = null;
			    Integer topFromText   = null;
			    Integer rightFromText = null;
                Integer bottomFromText = null;
                
			    String leftString = attributes.get("w:leftFromText");
			    if (leftString != null) {
                    leftFromText = Integer.valueOf(leftString);
			    }
			    String topString = attributes.get("w:topFromText");
                if (topString != null) {
				    topFromText = Integer.valueOf(topString);
				}
			    String rightString = attributes.get("w:rightFromText");
                if (rightString != null) {
				    rightFromText = Integer.valueOf(rightString);
				} 
                String bottomString = attributes.get("w:bottomFromText");
			    if (bottomString != null) {
                    bottomFromText = Integer.valueOf(bottomString);
			    }
                // Padding and text wrapping are set only when at least one FromText distance is
                // given. Absent sides are passed as null.
                if (leftFromText != null || topFromText != null ||
                    rightFromText != null || bottomFromText != null)
                {
                    inst.getContainer().table.getProps().setFloatingPadding(
                        leftFromText, topFromText, rightFromText, bottomFromText);
                    inst.getContainer().table.textWrapping =
                        new TextWrapping((byte) 115);
			}
			    // Both anchors get a fixed default when the attribute is absent, so they are never
			    // left unset by this handler.
			    String horzAnchor = attributes.get("w:horzAnchor");
                if (horzAnchor != null) {
                    inst.getContainer().table.horzAnchor =
					    RelativeTo.parseShort(horzAnchor);
			    }
                else {
                    inst.getContainer().table.horzAnchor =
					    new RelativeTo((byte) 10);
			    }

                String vertAnchor = attributes.get("w:vertAnchor");
			    if (vertAnchor != null) {
                    inst.getContainer().table.vertAnchor =
					    ReferenceFrame.parseSimpleFrame(vertAnchor);
			    }
			    else {
                    inst.getContainer().table.vertAnchor =
					    new ReferenceFrame((byte) 1);
				}
			    String xString = attributes.get("w:tblpX");
                if (xString != null) {
                    inst.getContainer().table.tblpX = Integer.parseInt(xString);
                }
			    String yString = attributes.get("w:tblpY");
                if (yString != null) {
				    inst.getContainer().table.tblpY = Integer.parseInt(yString);
                }
			    String xSpec = attributes.get("w:tblpXSpec");
                if (xSpec != null) {          
                    // Only left, center and right become a horizontal alignment. Other tblpXSpec
                    // values are reported and ignored.
                    if (xSpec.equals("left") || xSpec.equals("center") ||
                        xSpec.equals("right"))
					{
						inst.getContainer().table.horzAlign = 
						    new HorzAlignProperty(
							    HorzAlignProperty.parseAlign(xSpec));
					}
					else {
                        Diagnostics.report();
                    }
                }
			    String ySpec = attributes.get("w:tblpYSpec");
                if (ySpec != null) {
				    // Only top, center and bottom become a vertical alignment. Other values are
				    // ignored without a report.
				    if (ySpec.equals("top") || ySpec.equals("center") ||
					    ySpec.equals("bottom"))
				    {
					    inst.getContainer().table.vertAlign = 
						    new VertAlignProperty(
							    VertAlignProperty.parseVertAlign(ySpec));
					}
				}
		    }
    }

    private static class NotePositionHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            context.noteProps.setPosition(atts.getValue("w:val"));
        }
    }
    private static class NoteNumberFormatHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            context.noteProps.numberFormat = new NumberingFormat(atts.getValue("w:val"));
        }
    }
    private static class RevisionHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // A missing or non-numeric value throws NumberFormatException.
            int value = Integer.parseInt(atts.getValue("w:val"));
            context.document.getSettings().setRevision(value);
        }
    }
    private static class TitleHandler extends Handler {
        @Override
        public void characters(WordMLParser context, String qName, String ch) {
            // Text can arrive in pieces, so each piece is appended to the title stored so far.
            context.document.getSettings().setTitle(context.document.getSettings().getTitle() + ch);
        }

    @Override
    public void handleText(WordMLParser parser, String name, String text)
    {
      // Text is appended rather than assigned, so text delivered in several calls is joined.
      parser.document.getHeader().setTitle(parser.document.getHeader().getTitle() + text);
    }
    }
    private static class SubjectHandler extends Handler {
        @Override
        public void characters(WordMLParser context, String qName, String ch) {
            // Text can arrive in pieces, so each piece is appended to the subject stored so far.
            context.document.getSettings().setSubject(context.document.getSettings().getSubject() + ch);
        }
    }
    private static class VersionHandler extends Handler {
        @Override
        public void characters(WordMLParser context, String qName, String ch) {
            try {
                // The value is parsed as a float and then truncated, so "12.0000" stores 12. Text
                // that does not parse leaves the version as it was.
                float version = Float.parseFloat(ch);
                context.document.getSettings().setVersion((int) version);
            } catch (NumberFormatException e) {
                Diagnostics.trap();
            }
        }
    }
    private static class TableHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            context.registerImageIds(WordMLParser.tableHandlers);
            context.applyTableState(context.getContainer());
            // Row index and body are reset so that nothing from an enclosing table carries into
            // this one.
            context.getContainer().rowIndex = 0;
            context.getContainer().body = null;
            context.getContainer().table = new ElementTable();
            // The depth counts up for each table that opens inside another one and goes back down
            // in end().
            context.getContainer().table.setNestingLevel(++context.count);
            context.getContainer().table.setParent(context.document);
            // Property tags inside the table write into whatever is on top of this stack until
            // end() pops it.
            context.getContainer().propertyStack.push(context.getContainer().table.getTableProps());
        }

        /**
         * Closes the table started in start(). A table with no rows returns here and is neither
         * added nor merged.
         */
        @Override
        void end(WordMLParser context, String qName) {
            context.getContainer().propertyStack.pop();
            ElementTable table = context.getContainer().table;
            if (table.getRowCount() == 0) {
                context.getContainer().tableProps = null;
                context.popContainer();
                context.count--;
                return;
            }
            boolean addTable = true;
            // a table directly after another one with the same style is merged into that one
            if (!table.isFloating() && context.getOuterContainer(1).body.size() > 0) {
                Element element = context.getOuterContainer(1).body.last();
                if (element instanceof ElementTable) {
                    ElementTable previous = (ElementTable) element;
                    // The two tables are the same style when both have no style id or both have
                    // equal ids. A floating table on either side never merges.
                    if (!previous.isFloating() && (table.getTableProps().getStyleId() == null
                            && previous.getTableProps().getStyleId() == null
                            || table.getTableProps().getStyleId() != null
                            && table.getTableProps().getStyleId().equals(previous.getTableProps().getStyleId()))) {
                        // The rows move into the earlier table, so this table object is discarded
                        // afterwards.
                        for (int row = 0; row < table.getRowCount(); row++) {
                            previous.addRow(table.getRow(row));
                        }
                        Diagnostics.trapIf(previous.getTableProps().getColumnWidths().size()
                                < table.getTableProps().getColumnWidths().size());
                        // Only columns the earlier table lacks are copied. For example, if the
                        // earlier table has 3 widths and this one has 5, widths 3 and 4 are
                        // appended and the first three stay as they were.
                        for (int column = previous.getTableProps().getColumnWidths().size();
                                column < table.getTableProps().getColumnWidths().size(); column++) {
                            previous.getTableProps().getColumnWidths().add(table.getTableProps().getColumnWidths().get(column));
                        }
                        // The container now points at the merged table, so complete() below runs
                        // on the table that stays in the body.
                        table = context.getContainer().table = previous;
                        addTable = false;
                    }
                }
            }
            table.complete();
            context.getContainer().tableProps = null;
            // The append below happens after popContainer, so the table goes to whichever
            // container is current once this table's container is gone.
            context.popContainer();
            if (addTable) {
                context.getContainer().body.append(table);
            }
            // This matches the increment in start(), so nested tables see their own depth.
            context.count--;
        }
    }
    private static class CellPermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 4);
            ListBody body = context.getContainer().body;
            // The end goes into the current body when it already holds something, and is otherwise
            // queued in pendingElements.
            if (body != null && body.size() != 0) {
                body.append(end);
                return;
            }
            AssertException._assert(false);
            context.getContainer().pendingElements.add(end);
        }
    }
    private static class RowPermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 3);
            // The end attaches to the last cell of the current row, or is queued when the row has
            // no cells yet.
            if (context.getContainer().row.getCellCount() > 0) {
                Diagnostics.trap();
                context.getContainer().row.getLastCell().addElement(end);
                return;
            }
            Diagnostics.trap();
            context.getContainer().pendingElements.add(end);
        }
    }
    private static class TablePermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 2);
            // The end attaches to the last cell of the last row, or is queued when there is no
            // such cell.
            if (context.getContainer().table.getRowCount() > 0
                    && context.getContainer().table.getLastRow().getCellCount() > 0) {
                context.getContainer().table.getLastRow().getLastCell().addElement(end);
                return;
            }
            Diagnostics.trap();
            context.getContainer().pendingElements.add(end);
        }
    }
    private static class RunPermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 1);
            ListBody body = context.getContainer().body;
            AssertException._assert(body != null && body.size() >= 2);
            body.append(end);
        }
    }
    private static class ParaPermEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementPermEnd end = WordMLParser.createPermEnd(atts, 0);
            ListBody body = context.getContainer().body;
            // The end joins the children of the last paragraph, or is queued when the body does
            // not end in a paragraph.
            if (body.last() instanceof ElementPara) {
                ((ElementPara) body.last()).getChildren().append(end);
                return;
            }
            AssertException._assert(false);
            context.getContainer().pendingElements.add(end);
        }
    }
    private static class CellPermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermStart start = WordMLParser.createPermStart(atts, 4);
            ListBody body = context.getContainer().body;
            // The start goes into a non-empty body directly, and is otherwise queued in
            // pendingElements.
            if (body != null && body.size() != 0) {
                body.append(start);
                return;
            }
            context.getContainer().pendingElements.add(start);
        }
    }
    private static class RowPermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermStart start = WordMLParser.createPermStart(atts, 3);
            context.getContainer().pendingElements.add(start);
        }
    }
    private static class TablePermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermStart start = WordMLParser.createPermStart(atts, 2);
            context.getContainer().pendingElements.add(start);
        }
    }
    private static class RunPermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementPermStart start = WordMLParser.createPermStart(atts, 1);
            // Run-level starts are appended straight to the current body.
            context.getContainer().body.append(start);
        }
    }
    private static class ParaPermStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            Diagnostics.trap();
            ElementPermStart start = WordMLParser.createPermStart(atts, 0);
            ListBody body = context.getContainer().body;
            AssertException._assert(body == null || body.size() == 0);
            context.getContainer().pendingElements.add(start);
        }
    }
    private static class BookmarkEndHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            // Open bookmarks are matched by id. Only the first entry with that id is closed and
            // removed.
            int id = Integer.parseInt(atts.getValue("w:id"));
            int index = 0;
            while (index < context.bookmarks.size()) {
                BookmarkEntry entry = context.bookmarks.get(index);
                if (entry.id != id) {
                    index++;
                    continue;
                }
                ListBody body = context.getContainer().body;
                // The entry is removed even when there is no body, which leaves that mark without
                // an end element.
                if (body != null) {
                    body.append(new ElementMarkEnd(entry.mark));
                }
                context.bookmarks.remove(index);
                break;
            }
        }
    }
    private static class BookmarkStartHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementMark mark = new ElementMark(atts.getValue("w:name"));
            // This mark is never registered, so its matching end finds no entry and is ignored.
            if (mark.getName().equals("_GoBack")) {
                return;
            }
            // a table of contents mark directly after another mark is dropped
            if (mark.getName().startsWith("_Toc") && context.getContainer().body != null
                    && context.getContainer().body.size() > 0
                    && context.getContainer().body.last() instanceof ElementMark) {
                return;
            }
            // With no body the mark is neither appended nor registered, so its end is ignored too.
            ListBody body = context.getContainer().body;
            if (body == null) {
                return;
            }
            // The id is parsed only after the filters above, so skipped marks never need one. A
            // missing or non-numeric id throws NumberFormatException.
            int id = Integer.parseInt(atts.getValue("w:id"));
            context.bookmarks.add(new BookmarkEntry(mark, id));
            body.append(mark);
        }
    }
    private static class AnnotationHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String type = atts.getValue("w:type");
            // This uses the same open-bookmark list as the start and end handlers, with the id
            // taken from the aml:id attribute.
            if (type.equals("Word.Bookmark.Start")) {
                ElementMark mark = new ElementMark(atts.getValue("w:name"));
                int id = Integer.parseInt(atts.getValue("aml:id"));
                context.bookmarks.add(new BookmarkEntry(mark, id));
                context.getContainer().body.append(mark);
            } else if (type.equals("Word.Bookmark.End")) {
                int id = Integer.parseInt(atts.getValue("aml:id"));
                for (int index = 0; index < context.bookmarks.size(); index++) {
                    BookmarkEntry entry = context.bookmarks.get(index);
                    if (entry.id == id) {
                        context.getContainer().body.append(new ElementMarkEnd(entry.mark));
                        context.bookmarks.remove(index);
                        return;
                    }
                }
            }
        }
    }
    private static class HyperlinkHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            ElementLink link = null;
            String anchor = atts.getValue("w:anchor");
            // An anchor wins over a relationship. The kind passed with the anchor differs from the
            // external-link fallback below.
            if (anchor != null) {
                link = new ElementLink(anchor, 1);
            } else {
                String relationship = atts.getValue("r:id");
                if (relationship != null) {
                    // The relationship target is used only when it is not null. Otherwise the link
                    // falls back to "#".
                    String target = context.packageFile.getRelationship(relationship).getTarget();
                    if (target != null) {
                        link = new ElementLink(target, relationship);
                    }
                }
                if (link == null) {
                    link = new ElementLink("#", 0);
                }
            }
            context.getContainer().body.append(link);
        }

        @Override
        void end(WordMLParser context, String qName) {
            // An end is always appended, so every link start appended in start() has a matching
            // end.
            context.getContainer().body.append(new ElementLinkEnd());
        }

            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                String dest = attributes.get("w:dest");
                String bookmark = attributes.get("w:bookmark");
                ElementLink link;
                if (dest != null && dest.length() > 0) {
                    link = new ElementLink(dest, 0);
                } else if (bookmark != null && bookmark.length() > 0) {
                    link = new ElementLink(attributes.get("w:bookmark"), 1);
                } else {
                    AssertException._assert(false);
                    link = new ElementLink("http://localhost", 0);
                }
                parser.getContainer().elements.add(link);
            }
            @Override
            void handleEnd(WordMLParser parser, String tag) {
                parser.getContainer().elements.add(new ElementLinkEnd());
            }
    }
    private static class HlinkHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String dest = atts.getValue("w:dest");
            String bookmark = atts.getValue("w:bookmark");
            ElementLink link;
            // A non-empty destination takes precedence over a bookmark. A tag with neither still
            // produces a link, so the later end stays paired.
            if (dest != null && dest.length() > 0) {
                link = new ElementLink(dest, 0);
            } else if (bookmark != null && bookmark.length() > 0) {
                link = new ElementLink(atts.getValue("w:bookmark"), 1);
            } else {
                AssertException._assert(false);
                link = new ElementLink("http://localhost", 0);
            }
            context.getContainer().body.append(link);
        }

        @Override
        void end(WordMLParser context, String qName) {
            context.getContainer().body.append(new ElementLinkEnd());
        }
    }
    private static class TextBuilderHandler extends Handler {
        @Override
        void characters(WordMLParser context, String qName, String ch) {
            // Text can arrive in several chunks. The format is copied from the current character
            // only on the first chunk, while the instruction is still empty.
            context.getFieldState().format = context.getFieldState().fieldChar.getFormat();
            if (context.getFieldState().instruction.length() == 0)
                context.getFieldState().fieldChar.copyFormat(context.getContainer().currentChar);

            context.getFieldState().instruction.append(ch);
        }
    }
    private static class ContentStreamHandler extends Handler {
        @Override
        void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws TinyException,
                WordMLException {
            try {
                // The content is skipped when the tag opens, and the text read when it closes
                // becomes the field result.
                context.xmlReader.skip();
            } catch (IOException e) {
                // Errors here report errorPosition rather than the current line number.
                throw new WordMLException(e, 2, context.getFileName(), context.errorPosition);
            }
        }

        @Override
        void end(WordMLParser context, String qName) throws TinyException, WordMLException {
            try {
                context.getFieldState().result = context.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, context.getFileName(), context.errorPosition);
            }
        }

        @Override
        void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException,
                WordMLException {
            try {
                parser.xmlReader.advance();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
            }
        }
        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                parser.getParseState().instrText = parser.xmlReader.readText();
            } catch (IOException e) {
                throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }
    private static class SimpleFieldHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            context.applyShape(context.getFieldState());
            context.applyTableState(context.getContainer());
            context.getContainer().fieldState = context.getFieldState();
            // A simple field carries its whole instruction in the attribute. Type 1 tells endField
            // it came from this form.
            context.getFieldState().instruction = new StringBuffer(atts.getValue("w:instr"));
            context.getContainer().body = new ListBody();
            context.getFieldState().type = 1;
            context.registerImageIds(WordMLParser.simpleFieldHandlers);
        }

        @Override
        void end(WordMLParser context, String qName) throws WordMLException, TinyException {
            // Uses the current character format and passes no result text, unlike the
            // complex-field end.
            context.endField(true, context.getContainer().currentChar, null, null);
        }
    }
    private static class AnchorHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) {
            String anchorX = atts.getValue("anchorx");
            String anchorY = atts.getValue("anchory");
            String side = atts.getValue("side");
            String type = atts.getValue("type");

            context.getShapeState().block.wrapping = new TextWrapping(anchorX, anchorY, side, type);
            // The horizontal anchor decides relativeTo and the vertical anchor decides
            // referenceFrame, both read back from the wrapping just built.
            context.getShapeState().block.relativeTo = RelativeTo.parse(context.getShapeState().block.wrapping.getAnchorX());
            context.getShapeState().block.referenceFrame = ReferenceFrame.parse(context.getShapeState().block.wrapping.getAnchorY());
        }
    }
    private static class TextboxHandler2 extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException {
            context.startTextbox();
            // Paragraphs parsed inside the textbox go into the textbox body until end() pops the
            // container.
            context.getContainer().body = context.getShapeState().textbox.getBody();
            context.registerImageIds(WordMLParser.textboxContentTags);
        }

        @Override
        void end(WordMLParser context, String qName) throws TinyException, WordMLException {
            context.popContainer();
        }
    }
    private static class TextboxStyleHandler extends Handler {
        @Override
        public void start(WordMLParser context, String qName, OpenXmlFormat.XmlAttributeMap atts) throws WordMLException {
            ElementTextbox textbox = context.getShapeState().textbox;

            // Without a textbox in the current shape state, none of the attributes apply.
            if (textbox == null)
                return;

            String id = atts.getValue("id");
            if (id != null && id.length() > 0) {
                textbox.idProperty().setValue(id);
            }

            String inset = atts.getValue("inset");
            if (inset != null && inset.length() > 0) {
                Integer left = null;
                Integer top = null;
                Integer right = null;
                Integer bottom = null;

                // Insets are comma separated in left, top, right, bottom order, and any value left
                // out stays null. For example, "0.1in,0.05in" sets only left and top.
                StringTokenizer tokens = new StringTokenizer(inset);

                if (tokens.hasMoreTokens()) {
                    // nextToken(",") switches the delimiters to a comma, so the later calls split
                    // on commas as well.
                    left = parseMeasure(tokens.nextToken(","));
                }

                if (tokens.hasMoreTokens()) {
                    top = parseMeasure(tokens.nextToken(","));
                }

                if (tokens.hasMoreTokens()) {
                    right = parseMeasure(tokens.nextToken(","));
                }

                if (tokens.hasMoreTokens()) {
                    bottom = parseMeasure(tokens.nextToken(","));
                }

                context.getShapeState().textbox.insets = new EdgeProperty(left, top, right, bottom);
            }

            String insetMode = atts.getValue("insetmode");
            if (insetMode != null && insetMode.length() > 0) {
                Diagnostics.trap();
                if (insetMode.equals("auto")) {
                    textbox.autoInsetProperty().setValue(true);
                } else if (insetMode.equals("custom")) {
                    textbox.autoInsetProperty().setValue(false);
                } else {
                    Diagnostics.trap();
                }
            }

            String style = atts.getValue("style");
            if (style != null) {
                context.applyTextboxStyle(textbox, style);

                // The style is a list of name:value pairs separated by semicolons. For example,
                // "v-text-anchor:middle" gives the name "v-text-anchor" and the value "middle".
                StringTokenizer tokens = new StringTokenizer(style);

                while (tokens.hasMoreTokens()) {
                    String pair = tokens.nextToken(";");
                    int k = pair.indexOf((int) ':');
                    String name = pair.substring(0, k);
                    String value = pair.substring(k + 1);

                    if (name.equals("v-text-anchor")) {
                        context.getShapeState().textbox.shape = new VerticalAlignment(value);
                    } else if (name.equals("layout-flow")) {
                        context.getShapeState().textbox.setTextDirection(new TextDirection2(value));
                    } else if (name.equals("mso-next-textbox")) {
                        textbox.nextTextboxProperty().setValue(value);
                    } else if (name.equals("mso-fit-shape-to-text")) {
                        // Besides the usual on/off forms, the single letter "t" also counts as
                        // true.
                        boolean fitShapeText = parseOnOff(value) || value.equals("t");
                        textbox.fitShapeToTextProperty().setValue(fitShapeText);
                    } else {
                        if (Diagnostics.isDebug()) {
                            // flag style names that are neither handled nor known
                            boolean ok = false;
                            for (int index = 0; index < styleNames.length; index++) {
                                if (styleNames[index].equals(name)) {
                                    ok = true;
                                    break;
                                }
                            }

                            Diagnostics.trapIf(!ok);
                        }
                    }
                }
            }

            context.registerImageIds(WordMLParser.textboxTags);
        }
    }
    private static Map<String, Handler> paragraphHandlers;

    private static class HyperlinkFieldHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            ElementLink elem;
            // We can have either hyperlink or bookmarkLink.
            String dest = atts.get("w:dest");
            String anchor = atts.get("w:bookmark");
            // A non-empty w:dest wins over w:bookmark, and the two produce links of kinds 0 and 1.
            if ((dest != null) && (dest.length() > 0))
                elem = new ElementLink(dest, 0);
            else if ((anchor != null) && (anchor.length() > 0))
                elem = new ElementLink(atts.get("w:bookmark"), 1);
            else {
                // Reaching here trips the assertion. If execution continues, a placeholder link
                // keeps the link start and end paired.
                AssertException._assert(false);
                // fallback when neither attribute is set
                elem = new ElementLink("http://localhost", 0);

            }
            parser.getContainer().listBody.add(elem);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Closes the link opened in handleStart. Content added in between belongs to the link.
            parser.getContainer().listBody.add(new ElementLinkEnd());
        }

    }
    private static class FootnoteRefHandler extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            // The reference is tied to the footnote most recently added to the header, so that
            // footnote must already be registered when this tag is seen.
            ElementFootnote footnote = parser.document.getHeader().getFootnote(parser.document.getHeader().getFootnoteCount() - 1);
            parser.getContainer().listBody.add(new ElementFootnoteRef(footnote.getId()));

        }
    }
    private static class BoolToggleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            String val = atts.get("w:val");
            // A missing w:val counts as on. "off", "false" or "0" only resets the state to 0 when
            // it was previously 2. Any other state is left untouched.
            boolean flag = ((val == null) || (!val.equals("off") && !val.equals("false") && !val.equals("0")));
            if (flag)
                parser.getContainer().lastChar.setToggleState(new Integer(2));
            else if ((parser.getContainer().lastChar.getToggleState() == null) || (parser.getContainer().lastChar.getToggleState().intValue() != 2))
                return;
            else
                parser.getContainer().lastChar.setToggleState(new Integer(0));
        }
    }
    private static class ImprintHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            String val = atts.get("w:val");
            if (val != null) {
                // An explicit value becomes a fixed true or false, while a missing value becomes
                // TOGGLE.
                boolean b = !(val.equals("off") || val.equals("false") || val.equals("0"));
                parser.getContainer().lastChar.setImprint(new ToggleProp(b));
            } else
                parser.getContainer().lastChar.setImprint(ToggleProp.TOGGLE);
        }
    }
    private Map<String, Integer> relsToImageId;
    private static class ShapeTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            parser.registerImageIds(vmlTags);

            // a tag stored in the "alt" attribute is attached to the picture
            String altRaw = atts.get("alt");
            // Only text that starts like a wr: tag is parsed. Malformed tags are dropped without
            // affecting the shape.
            if ((altRaw != null) && (altRaw.length() > 0) && ((altRaw.startsWith("<wr:") || altRaw.startsWith("</wr:")))) {
                if (!parser.skipTags())
                    try {
                        parser.getShapeState().pict.addTag(BaseTag.factory(altRaw, 0, true));
                    } catch (TagException ex) {
                        // Ignore invalid tags
                    }
            }
            String type = atts.get("type");
            int border = 0, strokeType = 1;
            ColorProperty color;
            RgbProperty strokeColor = null;
            if (type != null)
                if (type.equals("#_x0000_t75"))
                    parser.getShapeState().pict.setLocked(true);
                else if (type.equals("#_x0000_t202")) {
                    parser.getShapeState().textbox = new ElementTextbox(parser.getShapeState().pict);
                    parser.getShapeState().block = parser.getShapeState().textbox;
                    parser.getShapeState().pict = null;
                    border = 20;
                    strokeColor = RgbProperty.BLACK;
                }
            if (parser.getShapeState().textbox != null) {
                String id = atts.get("id");
                if (id != null)
                    parser.getShapeState().textbox.getName().setValue(id);
            }
            String stroke = atts.get("stroked");
            // stroked="f" selects border type 26 in place of 1.
            if ((stroke != null) && stroke.equals("f"))
                strokeType = 26;

            stroke = atts.get("filled");
            if ((stroke != null) && stroke.equals("f"))
                parser.getShapeState().block.background = new Background("none", null, null);

            stroke = atts.get("strokecolor");
            if ((stroke != null) && (stroke.length() > 0))
                strokeColor = new RgbProperty(stroke);

            stroke = atts.get("strokeweight");
            if ((stroke != null) && (stroke.length() > 0))
                border = parseMeasure(stroke);

            color = new ColorProperty(strokeColor);
            // Built only after stroked, strokecolor and strokeweight have all been read. A textbox
            // type defaults to width 20 and black unless those attributes override it.
            parser.getShapeState().block.border = Border.create(strokeType, border, color);

            stroke = atts.get("fillcolor");
            // This runs after the filled="f" check, so a valid fillcolor replaces the "none"
            // background with a solid one. An unparseable color leaves the earlier background in
            // place.
            if ((stroke != null) && (stroke.length() > 0)) {
                color = null;
                try {
                    color = new ColorProperty(new RgbProperty(stroke));
                } catch (NumberFormatException nfe) {
                    // we don't care
                }
                if (color != null)
                    parser.getShapeState().block.background = new Background("solid", null, color);
            }
            parser.applyShapeStyle(parser.getShapeState().block, atts.get("style"));
            String binData = atts.get("o:gfxdata");
            if ((binData != null) && (binData.length() > 0))
                parser.getShapeState().block.getGfxData().setValue(binData);
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws WordMLException {
            // Only picture blocks are sized here. A textbox created from type t202 returns at
            // once.
            if (!(parser.getShapeState().block instanceof ElementPict))
                return;

            ElementPict picture = parser.getShapeState().pict;
            // Pictures inside a paragraph get a reference frame when none was set.
            if (picture.getReferenceFrame() == null && (parser.getContainer().paragraph != null))
                picture.referenceFrame = new ReferenceFrame((byte) 20);

            // move the margins into the position
            if ((picture.getTop() == 0) && (picture.getMargin().getTop() != 0)) {
                picture.top = picture.getMargin().getTop();
                picture.setMargin(null, new Integer(0), null, null);
            }
            if ((picture.getLeft() == 0) && (picture.getMargin().getLeft() != 0)) {
                picture.left = picture.getMargin().getLeft();
                picture.setMargin(new Integer(0), null, null, null);
            }

            // A cache of -1 means no image data was attached. Unlocking the picture stops it from
            // being emitted and sized as an image below.
            if (picture.getCache() == -1) {
                // no picture data was loaded, so it's probably a bad link
                picture.setLocked(false);
            }

            if (!picture.isLocked())
                return;

            // Wrap type 110 clears two of the padding sides and leaves the others as they are.
            if (parser.getShapeState().block.getWrap().getWrapType() == 110)
                parser.getShapeState().block.setPadding(new Integer(0), null, new Integer(0), null);

            // we need to know picture size in pixels, so load data as image
            try {
                DocHeader.PictData pictData = parser.document.getHeader().getPicture(picture.getCache());
                // Formats 9 and 7 are not read as bitmaps. Their size is taken from the shape
                // alone, as in the else branch.
                if ((pictData.getFormat2() != 9) && (pictData.getFormat2() != 7)) {
                    ImageInfo imageInfo = ImageHandler.readBitmapHeader(pictData.getData(), pictData.getFormat2(), parser.dpi, parser.dpi);
                    picture.setXExt(imageInfo.getSizeX());
                    picture.setYExt(imageInfo.getSizeY());
                    // Gives the shown width as a percentage of the bitmap's natural size. 72 * 20
                    // = 1440 units per inch, and an image DPI of -1 falls back to the parser's
                    // DPI. For example, a width of 1440 with no extents, at 96 DPI and 96 pixels
                    // wide, gives 100. Results below 1 are clamped to 1.
                    int w2 = ((picture.getStartIndex() + picture.getExtent2().getLeft() + picture.getExtent2().getRight()) * 100 *
                            (imageInfo.getDpiX() == -1 ? parser.dpi : imageInfo.getDpiX())) / (imageInfo.getSizeX() * 72 * 20);
                    picture.getWidth().setValueNoDirty((w2 < 1) ? 1 : w2);
                    int h2 = ((parser.getShapeState().block.getEndIndex() + picture.getExtent2().getTop() + picture.getExtent2().getBottom()) * 100 *
                            (imageInfo.getDpiY() == -1 ? parser.dpi : imageInfo.getDpiY())) / (imageInfo.getSizeY() * 72 * 20);
                    picture.getHeight().setValueNoDirty((h2 < 1) ? 1 : h2);
                } else {
                    // size taken from the shape: twips to pixels at the parser's resolution
                    picture.setXExt((parser.getShapeState().block.getStartIndex() * parser.dpi + 720) / 1440);
                    picture.setYExt((parser.getShapeState().block.getEndIndex() * parser.dpi + 720) / 1440);
                }
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }

        }

    }
    private static class StrokeTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            String w = atts.get("color");
            if ((w != null) && (w.length() > 0)) {
                Diagnostics.trap();
                parser.getShapeState().block.border = parser.getShapeState().block.border.copyWith(null, null, new ColorProperty(w), null, null, null);
            }
            w = atts.get("dashstyle");
            if ((w != null) && (w.length() > 0))
                if (w.equals("solid"))
                    parser.getShapeState().block.border = parser.getShapeState().block.border.copyWithStyle(Integer.valueOf(1), null, null);
                else if (w.contains("dash"))
                    parser.getShapeState().block.border = parser.getShapeState().block.border.copyWithStyle(Integer.valueOf(5), null, null);
                else if (w.contains("dot"))
                    parser.getShapeState().block.border = parser.getShapeState().block.border.copyWithStyle(Integer.valueOf(4), null, null);
        }
    }
    private static class ImageDataTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            if (parser.elementType == 7) {
                String src = atts.get("src");
                if ((src != null) && (src.length() > 0)) {
                    parser.currentName = src;
                    // src names binary data already stored by BinaryDataTag under that name; a src
                    // with none, such as a linked image, sets no cache. The id is looked up, not
                    // created.
                    Integer id = parser.relsToImageId.get(src);
                    if (id != null)
                        parser.getShapeState().pict.setCache(id);
                }
            } else {
                String src = atts.get("r:id");
                if ((src != null) && (src.length() != 0))
                    parser.lookupImageId(src);
                else {
                    // With no r:id there is no image to load, so the picture is unlocked and not
                    // emitted as one. pict is null for a textbox.
                    if (parser.getShapeState().pict != null)
                        parser.getShapeState().pict.setLocked(false);
                    return;
                }
            }
            String s = atts.get("o:title");
            if ((s != null) && (s.length() > 0))
                parser.getShapeState().pict.setName2(s);

            Integer t = null, l = null, r = null, b = null;
            s = atts.get("croptop");
            if (s != null)
                t = Integer.valueOf(parseMeasure(s));
            s = atts.get("cropleft");
            if (s != null)
                l = Integer.valueOf(parseMeasure(s));
            s = atts.get("cropright");
            if (s != null)
                r = Integer.valueOf(parseMeasure(s));
            s = atts.get("cropbottom");
            if (s != null)
                b = Integer.valueOf(parseMeasure(s));
            // setCrop is called only when at least one side was given, and sides not given stay
            // null.
            if ((t != null) || (l != null) || (r != null) || (b != null))
                parser.getShapeState().pict.setCrop(l, t, r, b);
        }
    }
    private static class BinaryDataTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            parser.currentName = atts.get("w:name");
            // Base64 text is gathered across handleText calls and decoded only in handleEnd.
            parser.output = new ByteArrayOutputStream();
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws WordMLException {
            try {
                int n = parser.document.getHeader().addPicture(parser.currentName, HtmlImage.stringToTypeNoError(parser.currentName),
                        Base64Encoder.decode(parser.output.toByteArray()));
                parser.getShapeState().pict.setCache(n);
                parser.output.close();
                parser.output = null;
                // Recorded by name so that a later imagedata src can find this picture.
                parser.relsToImageId.put(parser.currentName, n);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleText(WordMLParser parser, String tag, String ch) throws WordMLException {
            try {
                // The base64 alphabet is ASCII, so the default charset encodes it byte for byte.
                parser.output.write(ch.getBytes());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }
    private static class CropTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            // left, right, top, bottom in thousandths of a percent (100000 is the whole size).
            Integer c1 = null, c2 = null, c3 = null, c4 = null;
            String s;
            s = atts.get("l");
            if (s != null)
                c1 = Integer.valueOf(s);
            s = atts.get("r");
            if (s != null)
                c2 = Integer.valueOf(s);
            s = atts.get("t");
            if (s != null)
                c3 = Integer.valueOf(s);
            s = atts.get("b");
            if (s != null)
                c4 = Integer.valueOf(s);
            if ((c1 == null) && (c2 == null) && (c3 == null) && (c4 == null))
                // no crop, ignore tag.
                return;

            // block.getStartIndex() means width, and block.getEndIndex() means height
            float relativeWidth = (int)(parser.getShapeState().block.getStartIndex() / (1 - ((float) (c1 == null ? 0 : c1.intValue())) / 100000 -
                    ((float) (c2 == null ? 0 : c2.intValue())) / 100000));
            float relativeHeight = (int)(parser.getShapeState().block.getEndIndex() / (1 - ((float) (c3 == null ? 0 : c3.intValue())) / 100000 -
                    ((float) (c4 == null ? 0 : c4.intValue())) / 100000));

            if (c1 != null)
                c1 = (int)LengthUnits.roundHalfAway(((float) c1.intValue()) * relativeWidth / 100000);
            if (c2 != null)
                c2 = (int)LengthUnits.roundHalfAway(((float) c2.intValue()) * relativeWidth / 100000);
            if (c3 != null)
                c3 = (int)LengthUnits.roundHalfAway(((float) c3.intValue()) * relativeHeight / 100000);
            if (c4 != null)
                c4 = (int)LengthUnits.roundHalfAway(((float) c4.intValue()) * relativeHeight / 100000);

            // setCrop takes left, top, right, bottom, while c1..c4 were read as l, r, t, b. Hence
            // the reordering here.
            parser.getShapeState().pict.setCrop(c1, c3, c2, c4);
        }
    }
    private static class DrawingTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            // Each drawing gets its own shape state and capture. handleEnd must pop the state
            // through finishElement.
            ElementHolder holder = parser.pushShapeState();
            holder.pict = new ElementPict();
            holder.block = holder.pict;
            parser.registerImageIds(drawingTags);
            try {
                parser.xmlReader.beginCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws WordMLException {
            // Every path must either consume or discard the capture begun in handleStart. That
            // includes the early footnote return, which goes through finally.
            boolean discardCapture = true;
            try {
                if (parser.hasFootnote) {
                    parser.finishElement();
                    return;
                }

                // The checks run in priority order: a locked picture first, then a non-picture
                // block such as a textbox, and only then the captured drawing XML for element type
                // 8.
                if ((parser.getShapeState().pict != null) && parser.getShapeState().pict.isLocked())
                    parser.getContainer().listBody.add(parser.getShapeState().pict);
                else if ((parser.getShapeState().block != null) && !(parser.getShapeState().block instanceof ElementPict))
                    parser.getContainer().listBody.add(parser.getShapeState().block);
                else if (parser.elementType == 8) {
                    // keep the captured drawing XML together with its images
                    try {
                        // Cleared before endCapture so that the finally block never discards a
                        // capture that has already been consumed, even if endCapture throws.
                        discardCapture = false;
                        String style = parser.xmlReader.endCapture();
                        List<ElementDrawing.DrawingImage> imageList = parser.loadDrawingImages(style);
                        ElementDrawing drawing = new ElementDrawing();
                        drawing.setStyle(style);
                        drawing.addImages(imageList);
                        parser.getContainer().listBody.add(drawing);
                    } catch (IOException ex) {
                        throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
                    } catch (TinyException ex) {
                        throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
                    }
                }
                parser.finishElement();
                parser.currentName = null;
            } finally {
                try {
                    if (discardCapture)
                        parser.xmlReader.discardCapture();
                } catch (IOException ex) {
                    throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
                }
            }
        }
    }
    private static class ObjectTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            // The same object serves as oleObject, pict and block, so picture and block handlers
            // act on it too.
            ElementHolder holder = parser.pushShapeState();
            ElementObject object = new ElementObject(parser.elementType);
            holder.oleObject = object;
            holder.pict = object;
            holder.block = object;
            parser.registerImageIds(objectTags);
            try {
                parser.xmlReader.beginCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
            try {
                ElementObject object = parser.getShapeState().oleObject;
                try {
                    // Without an embedded file, the capture is discarded and a plain picture built
                    // from the object is emitted instead. The finally block still runs
                    // finishElement and clears currentName on this early return.
                    if (object.getEmbeddedFile() == null) {
                        parser.xmlReader.discardCapture();
                        log.warn("Embedded OLE Object " + object.getObjectName()
                                + " has no embedded file. Replacing with picture of last rendering.");
                        ElementPict pict = new ElementPict(object);
                        parser.getContainer().listBody.add(pict);
                        return;
                    }
                    object.setObjectXml(parser.xmlReader.endCapture());
                } catch (IOException ex) {
                    throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
                }
                parser.getContainer().listBody.add(object);
            } finally {
                parser.finishElement();
                parser.currentName = null;
            }
        }
    }
    private static class BlipTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            String embed = atts.get("r:embed");
            if (embed != null)
                parser.lookupImageId(embed);
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
            // Same sizing rule as ShapeTag.handleEnd. Only locked pictures with loaded data are
            // sized.
            if (!parser.getShapeState().pict.isLocked())
                return;
            try {
                DocHeader.PictData pictData = parser.document.getHeader().getPicture(parser.getShapeState().pict.getCache());
                if ((pictData.getFormat2() == 9) || (pictData.getFormat2() == 7)) {
                    parser.getShapeState().pict.setXExt((parser.getShapeState().block.getStartIndex() * parser.dpi + 720) / 1440);
                    parser.getShapeState().pict.setYExt((parser.getShapeState().block.getEndIndex() * parser.dpi + 720) / 1440);
                    return;
                }
                ImageInfo imageInfo = ImageHandler.readBitmapHeader(
                        parser.document.getHeader().getPicture(parser.getShapeState().pict.getCache()).getData(),
                        pictData.getFormat2(), parser.dpi, parser.dpi);
                parser.getShapeState().pict.setXExt(imageInfo.getSizeX());
                parser.getShapeState().pict.setYExt(imageInfo.getSizeY());
                int w2 = ((parser.getShapeState().block.getStartIndex() + parser.getShapeState().pict.getExtent2().getLeft()
                        + parser.getShapeState().pict.getExtent2().getRight()) * 100
                        * (imageInfo.getDpiX() == -1 ? parser.dpi : imageInfo.getDpiX())) / (imageInfo.getSizeX() * 72 * 20);
                parser.getShapeState().pict.getWidth().setValue((w2 < 1) ? 1 : w2);
                int h2 = ((parser.getShapeState().block.getEndIndex() + parser.getShapeState().pict.getExtent2().getTop()
                        + parser.getShapeState().pict.getExtent2().getBottom()) * 100
                        * (imageInfo.getDpiY() == -1 ? parser.dpi : imageInfo.getDpiY())) / (imageInfo.getSizeY() * 72 * 20);
                parser.getShapeState().pict.getHeight().setValue((h2 < 1) ? 1 : h2);
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }
    private static class XmlCaptureTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) throws WordMLException {
            try {
                parser.xmlReader.beginCapture();
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
            try {
                // Stores the raw XML found between the start and end of this tag. A picture must
                // be in the current shape state.
                parser.getShapeState().pict.getCapturedXml().setValue(parser.xmlReader.endCapture());
            } catch (IOException ex) {
                throw new WordMLException(ex, 2, parser.getPartName(), parser.errorPosition);
            }
        }
    }
    private static class SubTagsHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String tag, XmlAttributeMap atts) {
            parser.registerImageIds(subTags);
        }
    }

        private static Map<String, Handler> picHandlers;
        // handler that takes no action for its tags
        private static class IgnoreHandler extends Handler {
        }
        private static class CompatibilityModeHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                String name = attributes.get("w:name");
                String val = attributes.get("w:val");
                if (name == null || !name.toLowerCase().equals("compatibilitymode"))
                    return; // not what we are looking for
                if (val == null)
                    return;

                parser.document.getHeader().getCompatibilityMode().setValue(Integer.parseInt(val));
            }

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String setting = attributes.get("w:name");
            String val = attributes.get("w:val");
            if (setting != null && setting.toLowerCase().equals("compatibilitymode") && val != null) {
                parser.document.getHeader().getCompatibilityMode().setValue(Integer.parseInt(val));
            }
        }
        }
        private static class ItalicHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                String val = attributes.get("w:val");
                if (val != null)
                    parser.getContainer().toggles.setToggle(new ToggleProp(!(val.equals("off") | val.equals("false") | val.equals("0"))));
                else
                    parser.getContainer().toggles.setToggle(ToggleProp.TOGGLE);
            }
        }
        private static class PictHandler extends Handler {
            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    TinyException, WordMLException {
                ElementPict pict;
                Object temp = null;
                if (parser.getShape() != null)
                    pict = parser.getShape();
                else if (parser.getGroupShape() != null)
                    pict = parser.getGroupShape();
                else
                    pict = parser.getShapeState().pict;

                Diagnostics.check(pict == null);

                if (attributes.containsKey("name")) {
                    parser.currentName = attributes.get("name");
                    pict.setName2(parser.currentName);
                }

                if (parser.getShape() != null) {
                    parser.getShape().setFillInfo(new Note());
                    flush(parser);
                } else if (parser.getGroupShape() != null) {
                    parser.getGroupShape().setFillInfo(new Note());
                    flush(parser);
                }

            }

            @Override
            void handleEnd(WordMLParser parser, String tag) throws TinyException, WordMLException {
                if (parser.getShape() != null) {
                    parser.getShape().getFillInfo().setText(readText(parser));
                } else if (parser.getGroupShape() != null) {
                    parser.getGroupShape().getGroupFillInfo().setText(readText(parser));
                }
            }
        }
        private static class ElementStartHandler2 extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                parser.registerImageIds(compatHandlers);
            }
        }
        private static class ElementEndHandler2 extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                parser.registerImageIds(picTags);
            }
        }
        private static class DrawingMLHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    TinyException {
                DrawingMLParser dmlParser = new DrawingMLParser(parser.packageFile);
                String file;

                file = attributes.get("r:dm");
                dmlParser.addFile(file, parser.document.getHeader(), true);

                file = attributes.get("r:lo");
                dmlParser.addFile(file, parser.document.getHeader(), true);

                file = attributes.get("r:qs");
                dmlParser.addFile(file, parser.document.getHeader(), true);

                file = attributes.get("r:cs");
                dmlParser.addFile(file, parser.document.getHeader(), true);

                parser.getShapeState().drawing = dmlParser.getDrawing();
            }
        }
        private static class ChartHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws
                    WordMLException {
                // a name that parses as a tag selects ElementChart instead of ElementChartNative
                boolean importimage = false;
                try {
                    BaseTag chartTag = BaseTag.factory(parser.currentName, 0, true);
                    if (chartTag != null)
                        importimage = true;
                } catch (TagException e) {
                }

                if (importimage) {
                    parser.getShapeState().block = parser.getShapeState().chart = new ElementChart(parser.getShapeState().pict);

                    String relId = attributes.get("r:id");
                    String partName = "word/" + parser.packageFile.findRelationship(relId).getTarget();

                    try {
                        byte[] data = parser.packageFile.getPartBytes(partName);
                        if (data == null || data.length == 0) {
                            parser.getShapeState().chart.setChartXml(null);
                        } else {
                            parser.getShapeState().chart.setChartXml(new String(data, "UTF8"));
                            // load the rels data
                            partName = IoUtils.toBackslashes(partName);
                            int pos = partName.lastIndexOf('\\');
                            partName = partName.substring(0, pos) + "\\_rels" + partName.substring(pos) + ".rels";

                            data = parser.packageFile.getPartBytes(partName);
                            if (data != null) {
                                parser.document.getHeader().addPart(partName, data);
                                parser.getShapeState().chart.setRelsXml(new String(data, "UTF8"));
                                XmlDocument xout;
                                try {
                                    xout = XmlDocument.parse(new ByteArrayInputStream(data));
                                } catch (TinyException e) {
                                    throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                                }
                                Iterator iterator = xout.selectNodesWithNamespace("ns",
                                        "http://schemas.openxmlformats.org/package/2006/relationships",
                                        "//ns:Relationship").getIterator();
                                while (iterator.hasNext()) {
                                    XmlElement node = (XmlElement) iterator.next();
                                    String part = node.readAttributeValue("Target");
                                    String type = node.readAttributeValue("Type");
                                    if (part == null)
                                        continue;

                                    partName = IoUtils.joinPath("word/charts/", part);
                                    data = parser.packageFile.getPartBytes(partName);
                                    if (part.startsWith("colors") || part.startsWith("style")) {
                                        parser.getShapeState().chart.addPartData(partName, data);
                                    } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type)) {
                                        int userShapesIdx = parser.document.getHeader().addUserShapes(data);
                                        parser.getShapeState().chart.setUserShapesIndex(userShapesIdx);
                                    } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                                        int imageIndex;
                                        String imagePart = "word/" + ImageHandler.ensureCorrectExtension(part, data).substring(3);
                                        if (parser.imageIds.containsKey(imagePart)) {
                                            imageIndex = parser.imageIds.get(imagePart);
                                        } else {
                                            imageIndex = parser.document.getHeader().addImage(imagePart, HtmlImage.stringToTypeNoError(partName), data);
                                            parser.imageIds.put(imagePart, imageIndex);
                                        }
                                        parser.getShapeState().chart.addRelIndex(imageIndex, node.readAttributeValue("Id"));
                                    }
                                }
                            }
                        }
                    } catch (UnsupportedEncodingException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    }
                } else {
                    // native chart
                    parser.getShapeState().block = parser.getShapeState().nativeChart = new ElementChartNative(parser.getShapeState().pict, parser.document);

                    // get part
                    String relId = attributes.get("r:id");
                    String partName = "word/" + parser.packageFile.findRelationship(relId).getTarget();

                    byte[] data = parser.packageFile.getPartBytes(partName);
                    if (data == null || data.length <= 0)
                        return;

                    try {
                        String chartXml = new String(data, "UTF8");
                        parser.getShapeState().nativeChart.setChartXml(chartXml);

                        parser.getShapeState().nativeChart.loadAxisTitles();

                        // load the rels data
                        partName = IoUtils.toBackslashes(partName);
                        int pos = partName.lastIndexOf('\\');
                        partName = partName.substring(0, pos) + "\\_rels" + partName.substring(pos) + ".rels";

                        data = parser.packageFile.getPartBytes(partName);
                        if (data == null)
                            return;

                        parser.document.getHeader().addPart(partName, data);
                        parser.getShapeState().nativeChart.setChartRelsXml(new String(data, "UTF8"));
                        XmlDocument xout;
                        try {
                            xout = XmlDocument.parse(new ByteArrayInputStream(data));
                        } catch (TinyException e) {
                            throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                        }
                        NodeList relationships = xout.selectNodesWithNamespace("ns",
                                "http://schemas.openxmlformats.org/package/2006/relationships",
                                "//ns:Relationship");
                        boolean proccessedXlsx = false;
                        boolean oleFound = false;
                        Iterator iterator = relationships.getIterator();
                        while (iterator.hasNext()) {
                            XmlElement node = (XmlElement) iterator.next();
                            String part = node.readAttributeValue("Target");
                            String type = node.readAttributeValue("Type");
                            if (type.endsWith("/oleObject"))
                                oleFound = true;
                            if (StringUtils2.containsSubstring(part, ".xlsx")) {
                                byte[] bytes;
                                boolean filesystem;
                                partName = part;
                                if (IoUtils.pathKind(partName) == 1 && !new File(partName).exists()) {
                                    filesystem = true;
                                    partName = IoUtils.joinPath("word/charts/", partName);
                                    bytes = parser.packageFile.getPartBytes(partName);
                                } else {
                                    Diagnostics.check(!partName.startsWith("file"));
                                    filesystem = false;
                                    InputStream is = IoUtils.openStream2(partName);
                                    bytes = IoUtils.readAll(is);
                                    is.close();

                                }
                                parser.getShapeState().nativeChart.setSourceWithBytes(partName, bytes, filesystem);

                                OfficePackage xlsxPackage = new OfficePackage(9,
                                        new ByteArrayInputStream(bytes));
                                XlsxParser xlsxParser = new XlsxParser(xlsxPackage, 0);
                                xlsxPackage.readPackage(xlsxParser);
                                Document xlsxDoc = xlsxParser.getDocument();
                                parser.getShapeState().nativeChart.setSource(partName, xlsxDoc);
                                proccessedXlsx = true;
                            } else if (part == null)
                                continue;
                            else {
                                partName = IoUtils.joinPath("word/charts/", part);
                                data = parser.packageFile.getPartBytes(partName);
                                if (part.startsWith("colors") || part.startsWith("style")) {
                                    parser.getShapeState().nativeChart.addImage(partName, data);
                                } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/chartUserShapes".equals(type)) {
                                    int userShapesIdx = parser.document.getHeader().addUserShapes(data);
                                    parser.getShapeState().nativeChart.setUserShapesRelId(userShapesIdx);
                                } else if ("http://schemas.openxmlformats.org/officeDocument/2006/relationships/image".equals(type)) {
                                    int imageIndex;
                                    String imagePart = "word/" + ImageHandler.ensureCorrectExtension(part, data).substring(3);
                                    if (parser.imageIds.containsKey(imagePart)) {
                                        imageIndex = parser.imageIds.get(imagePart);
                                    } else {
                                        imageIndex = parser.document.getHeader().addImage(imagePart, HtmlImage.stringToTypeNoError(partName), data);
                                        parser.imageIds.put(imagePart, imageIndex);
                                    }
                                    parser.getShapeState().nativeChart.addImageRelId(imageIndex, node.readAttributeValue("Id"));
                                }
                            }
                        }

                        if (!proccessedXlsx) {
                            if (log2.isDebugEnabled())
                                log2.debug("Embedded XLSX data not found for native chart.");
                            if (oleFound)
                                throw new WordMLException(new TemplateParseException("OLE reference detected. Note: only default, Office 2007+ style, embedded XLSX data stores are supported."), 2, parser.getPartName(), parser.errorPosition);
                        }

                    } catch (UnsupportedEncodingException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    } catch (TinyException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    } catch (IOException e) {
                        throw new WordMLException(e, 2, parser.getPartName(), parser.errorPosition);
                    }
                }
            }
        }
        private static class BoolPropTag extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                parser.registerImageIds(graphicContentTags);
            }
        }
        private static class PictTag extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                parser.registerImageIds(graphicDataTags);
            }
        }
        private static class TextboxHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                block.w10Wrap = TextWrapping.withWrapType(block.w10Wrap, (byte) 'b');
            }
        }
        private static class WrapTopBottomHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                block.msoWrap = new TextWrapping((byte) 't');
            }
        }
        private static class WrapSquareHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                block.msoWrap = new TextWrapping((byte) 'h');
            }
        }
        private static class WrapTextHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                block.w10Wrap = TextWrapping.withWrapType(block.w10Wrap, (byte) 's');
                if (attributes.containsKey("wrapText")) {
                    String sideVal = attributes.get("wrapText");
                    if (sideVal.equals("bothSides"))
                        block.w10Wrap = TextWrapping.withWrapSide(block.w10Wrap, (byte) 'b');
                    else if (sideVal.equals("largest"))
                        block.w10Wrap = TextWrapping.withWrapSide(block.w10Wrap, (byte) 'a');
                    else if (sideVal.equals("left"))
                        block.w10Wrap = TextWrapping.withWrapSide(block.w10Wrap, (byte) 'l');
                    else if (sideVal.equals("right"))
                        block.w10Wrap = TextWrapping.withWrapSide(block.w10Wrap, (byte) 'r');
                }
            }
        }
        private static class WrapNoneHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                block.msoWrap = new TextWrapping((byte) 'n');
            }
        }
        private static class ExtentHandler extends Handler {

            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
                ElementBlock block = parser.getShapeState().block;
                block.setExtent(new Dimensions(LengthUnits.parseEmuToTwips(attributes.get("cx")), LengthUnits.parseEmuToTwips(attributes.get("cy"))));
            }
        }
        private static class PaddingHandler extends Handler {

            @Override
            void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) throws TinyException, WordMLException {
                ElementBlock block = parser.getShapeState().block;
                block.setEffectExtent(new EdgeProperty(LengthUnits.parseEmuToTwips(attributes.get("l")), LengthUnits.parseEmuToTwips(attributes.get("t")),
                        LengthUnits.parseEmuToTwips(attributes.get("r")), LengthUnits.parseEmuToTwips(attributes.get("b"))));

            }

        }
        private static class GraphicOffsetHandler extends Handler {

            @Override
            void handleText(WordMLParser parser, String tag, String text) throws WordMLException {
                ElementBlock block = parser.getShapeState().block;
                block.top = LengthUnits.parseEmuToTwips(text);
            }

        }
        private static class VertAlignHandler extends Handler {

            @Override
            void handleText(WordMLParser parser, String tag, String text) throws WordMLException {
                ElementBlock block = parser.getShapeState().block;
                block.vertAlign = new VertAlignProperty(VertAlignProperty.parseVertAlign(text));
            }

        }
        private static class RelativeHorizHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                block.posY = ReferenceFrame.parseFullFrame(attributes.get("relativeFrom"));
                block.w10Wrap = TextWrapping.withPosY(block.w10Wrap, block.posY.getCode());
                parser.registerImageIds(positionVTags);
            }
        }
        private static class HorzAlignHandler2 extends Handler {

            @Override
            void handleText(WordMLParser parser, String tag, String text) throws WordMLException {
                ElementBlock block = parser.getShapeState().block;
                block.horzAlign = new HorzAlignProperty(HorzAlignProperty.parseAlign(text));
            }

        }
        private static class OffsetHandler extends Handler {

            @Override
            void handleText(WordMLParser parser, String tag, String text) throws WordMLException {
                ElementBlock block = parser.getShapeState().block;
                block.left = LengthUnits.parseEmuToTwips(text);
            }

        }
        private static class RelativeVertHandler extends Handler {
            @Override
            public void handleStart(WordMLParser parser, String tag, OpenXmlFormat.XmlAttributeMap attributes) {
                ElementBlock block = parser.getShapeState().block;
                block.posX = RelativeTo.parse(attributes.get("relativeFrom"));
                block.w10Wrap = TextWrapping.withPosX(block.w10Wrap, block.posX.getCode());
                parser.registerImageIds(positionHTags);
            }
        }

    static private Map<String, WordMLParser.Handler> numberingHandlers;
    static private Map<String, WordMLParser.Handler> settingsHandlers;
    static private Map<String, WordMLParser.Handler> footnoteHandlers;
    private String secondaryName;
    /**
     * Parse run properties that are represented like "XX", where "XX" is the tag name.
     */
    private static class BooleanToggleHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            String option = attributes.get("w:val");
            // Without w:val the shared TOGGLE value is stored rather than an explicit on. With a
            // value, only "off", "false" or "0" mean false.
            if (option != null) {
                boolean on = !(option.equals("off") || option.equals("false") || option.equals("0"));
                self.getContainer().textChar.setToggle(new net.evsavo.document.element.ToggleProp(on));
            } else
                self.getContainer().textChar.setToggle(net.evsavo.document.element.ToggleProp.TOGGLE);
        }
    }
    /**
     * Reads the last border and applies all borders on end.
     */
    private static class DiagonalBorderHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.borderDiagonal = self.parseBorder(attributes);
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            // Every border end tag applies the current values of all seven border fields, so edges
            // not read yet keep whatever those fields hold. The current border target must
            // implement IBorderProps.
            super.handleEnd(self, qName);
            ((IBorderProps) self.getContainer().borderTarget.current()).setBorders(self.borderTop, self.borderLeft,
                    self.borderBottom, self.borderRight, self.borderInsideH, self.borderInsideV, self.borderDiagonal);
        }
    }
    /**
     * Reads the first border and applies all borders on end.
     */
    private static class TopBorderHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.borderTop = self.parseBorder(attributes);
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            super.handleEnd(self, qName);
            ((IBorderProps) self.getContainer().borderTarget.current()).setBorders(self.borderTop, self.borderLeft,
                    self.borderBottom, self.borderRight, self.borderInsideH, self.borderInsideV, self.borderDiagonal);
        }
    }
    /**
     * Handle text serialization in the document.
     */
    private static class TextHandler extends WordMLParser.Handler {
        @Override
        void handleText(WordMLParser self, String qName, String value) {
            resetState(self);

            Element last = self.lastElement();
            ElementChar current = self.getContainer().textChar;
            int font = getFontIndex(value, current);
            // An element of type 9 is treated as ElementText. Text is merged into it only when the
            // font index stays the same, so one font run stays in one element.
            if ((last != null) && (last.getType() == 9)) {
                if (font == current.getFontIndex())
                    ((net.evsavo.document.element.ElementText) last).append2(value);
                else {
                    // separate element because of a different font
                    current = current.derive(1, 1);

                    current.setFontIndex(font);
                    self.getContainer().listBody.append(current);
                    // Both textChar and breakChar point to the new properties, so later breaks use
                    // the same formatting as this text.
                    self.getContainer().textChar = self.getContainer().breakChar = current;
                    self.getContainer().listBody.append(new net.evsavo.document.element.ElementText(value));
                }
            } else {
                self.getContainer().listBody.append(new net.evsavo.document.element.ElementText(value));
                current.setFontIndex(font);
            }
        }
    }
    /**
     * Parse the w:tab tag.
     */
    private static class TabHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            resetState(self);
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementTab());
        }
    }
    /**
     * Parse a positional tab.
     */
    private static class TabStopHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            WordMLParser.resetState(self);
            Diagnostics.trap();
            String leader = attributes.get("w:leader");
            String type = attributes.get("w:alignment");

            // The position is always 720, whatever the attributes say. Only alignment and leader
            // come from the tag.
            TabAttributes tab = new TabAttributes(720,
                    TabAttributes.parseAlignment(type), TabAttributes.parseLeader(leader));
            ElementTab et = new ElementTab(tab);
            et.setPositional(true);
            String text = attributes.get("w:relativeTo");
            // Any relativeTo value other than margin or indent leaves the tab's default.
            if (text.equals("margin"))
                et.setRelativeTo('m');
            else if (text.equals("indent"))
                et.setRelativeTo('i');

            self.getContainer().listBody.append(et);
        }
    }
    /**
     * Parse the w:br tag - create Break element.
     */
    private static class BreakHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            String breakType = attributes.get("w:type");
            // A missing type, "textWrapping" or "text-wrapping" all produce a line break.
            if ((breakType == null) || breakType.equals("textWrapping")
                    || breakType.equals("text-wrapping")) {
                ElementEoln element = new ElementEoln(1);
                String clear = attributes.get("w:clear");
                // The clear values map as all→1, none→0, left→2 and right→3. Any other value
                // leaves the index the constructor set.
                if (clear != null) {
                    if (clear.equals("all"))
                        element.setIndex(1);
                    else if (clear.equals("none"))
                        element.setIndex(0);
                    else if (clear.equals("left"))
                        element.setIndex(2);
                    else if (clear.equals("right"))
                        element.setIndex(3);
                }
                self.getContainer().listBody.append(element);
            } else if (breakType.equals("page")) {
                // don't add if nested or inside a drawing
                if ((self.count <= 0) && (self.getShapeState() == null))
                    self.getContainer().listBody.append(new net.evsavo.document.element.ElementBreak(1));
            } else if (breakType.equals("column")) {
                self.getContainer().listBody.append(new net.evsavo.document.element.ElementBreak(6));
            } else
                Diagnostics.trap();
        }
    }
    /**
     * Adds a type 1 symbol element.
     */
    private static class SymbolType1Handler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementSymbol(1));
        }
    }
    /**
     * Adds a type 2 symbol element.
     */
    private static class SymbolType2Handler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementSymbol(2));
        }
    }
    /**
     * Adds a type 3 symbol element.
     */
    private static class SymbolType3Handler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementSymbol(3));
        }
    }
    /**
     * Adds a type 4 symbol element.
     */
    private static class SymbolType4Handler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementSymbol(4));
        }
    }
    /**
     * Registers the handlers for the nested tags.
     */
    private static class RunStartHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            self.registerImageIds(combinedTags);
        }
    }
    /**
     * Parse a symbol character given by its font and character code.
     */
    private static class SymbolCharHandler extends WordMLParser.Handler {
        @Override
        void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) throws WordMLException {
            boolean pendingBreak = self.getContainer().textChar.pendingBreak;
            // The run's ElementChar is copied before the symbol font is set, so the font change
            // does not alter the properties already applied to earlier text. pendingBreak is
            // carried over to the copy explicitly.
            self.getContainer().textChar = new ElementChar(self.getContainer().textChar);
            self.getContainer().textChar.pendingBreak = pendingBreak;
            self.getContainer().inTable = true;
            String fontName = attributes.get("w:font");
            FontAttributes font = self.document.getHeader().findFont(fontName);
            if (font == null) {
                font = WordMLParser.createFont(self, fontName);
            }
            self.getContainer().textChar.setFonts(font.getFontName(), font.getFontName(), null, null, null, null, null, null, null);
            self.appendRun(false);

            // w:char is read as hexadecimal and cast to char, so "F0B7" gives the single character
            // U+F0B7 and only the low 16 bits are kept. A missing or non-hex value throws
            // NumberFormatException straight out of the handler.
            String txt = String.valueOf((char) Integer.parseInt(attributes.get("w:char"), 16));
            self.getContainer().listBody.append(new net.evsavo.document.element.ElementText(txt));

            // The font index is computed from the appended symbol text, so it is set after the
            // text exists.
            self.getContainer().textChar.setFontIndex(WordMLParser.getFontIndex(txt, self.getContainer().textChar));
        }
    }
    /**
     * Parse the w:multiLine tag.
     */
    private static class MultiLineHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String scopeName, XmlAttributeMap attr) throws WordMLException {
            final String qValue = attr.get("w:multiLine");
            // A missing or empty attribute leaves the paragraph state unchanged.
            if (qValue == null || qValue.isEmpty()) return;

            self.getParaState().active = parseOnOff(qValue);
        }
    }
    /**
     * Prepares the container for picture content and registers the picture handlers.
     */
    private static class BlockStartHandler extends WordMLParser.Handler {

        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) {
            // The paragraph flag is set only once per paragraph.
            if (!self.getContainer().paragraph.isFlagged())
                self.setParaFlag();

            self.flushPerms();

            self.registerImageIds(pictHandlers);

            self.getContainer().inTable = false;
            // Picture content clears inTable and marks a pending break on the container.
            self.getContainer().pendingBreak = true;
        }
    }
    /**
     * Handle floating object positioning.
     * 
     */
    private static class FloatingPositionHandler extends WordMLParser.Handler {
        @Override
        void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            ElementBlock block = self.getShapeState().block;
            // Each anchor attribute is applied only when present, so absent ones leave the block's
            // defaults. These attribute names have no prefix.
            if (attributes.containsKey("allowOverlap"))
                block.suppressed = parseOnOff(attributes.get("allowOverlap"));
            if (attributes.containsKey("behindDoc"))
                block.getBehindDoc().setValue(parseOnOff(attributes.get("behindDoc")));
            if (attributes.containsKey("relativeHeight"))
                block.getZIndex2().setValue(Integer.valueOf(attributes.get("relativeHeight")));

            if (attributes.containsKey("hidden"))
                block.getVisible().setValue(!parseOnOff(attributes.get("hidden")));
            if (attributes.containsKey("layoutInCell"))
                block.getLayoutInCell().setValue(parseOnOff(attributes.get("layoutInCell")));

            Integer left = null;
            Integer right = null;
            Integer top = null;
            Integer bottom = null;
            if (attributes.containsKey("distL"))
                left = LengthUnits.parseEmuToTwips(attributes.get("distL"));
            if (attributes.containsKey("distR"))
                right = LengthUnits.parseEmuToTwips(attributes.get("distR"));
            if (attributes.containsKey("distT"))
                top = LengthUnits.parseEmuToTwips(attributes.get("distT"));
            if (attributes.containsKey("distB"))
                bottom = LengthUnits.parseEmuToTwips(attributes.get("distB"));
            // The margin is set only when at least one distance is present. Missing sides are
            // passed as null.
            if (left != null || top != null
                    || right != null || bottom != null)
                block.setMargin(left, top, right, bottom);

            self.registerImageIds(WordMLParser.anchorDrawingTags);
        }
    }
    /**
     * Handle w:footnoteReference tag.
     */
    private static class FootnoteReferenceHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap atts) {
            ElementFootnoteReference element = new ElementFootnoteReference(
                    Integer.parseInt(atts.get("w:id")));
            String customMarkFollows = atts.get("w:customMarkFollows");
            // An empty customMarkFollows is ignored rather than parsed.
            if ((customMarkFollows != null) && (customMarkFollows.length() > 0))
                element.getCustomMarkFollows().setValue(parseOnOff(customMarkFollows));
            self.getContainer().listBody.append(element);
        }
    }
    /**
     * Handle the wrap distance attributes distL, distR, distT and distB.
     */
    private static class WrapDistanceHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap attrs) {
            String distLValue = attrs.get("distL");
            Integer distL = (distLValue == null ? null : Integer.valueOf(LengthUnits.parseEmuToTwips(distLValue)));
            String distRValue = attrs.get("distR");
            Integer distR = (distRValue == null ? null : Integer.valueOf(LengthUnits.parseEmuToTwips(distRValue)));
            String distTValue = attrs.get("distT");
            Integer distT = (distTValue == null ? null : Integer.valueOf(LengthUnits.parseEmuToTwips(distTValue)));
            String distBValue = attrs.get("distB");
            Integer distB = (distBValue == null ? null : Integer.valueOf(LengthUnits.parseEmuToTwips(distBValue)));
            // As for anchors, the margin is only touched when at least one distance attribute
            // exists, and missing sides stay null.
            if (distL != null || distT != null || distR != null || distB != null)
                self.getShapeState().block.setMargin(distL, distT, distR, distB);
            self.registerImageIds(WordMLParser.chartHandlers2);
        }
    }
    /**
     * Captures the XML of an embedded drawing, chart or picture and adds the resulting element.
     */
    private static class EmbeddedObjectHandler extends WordMLParser.Handler {

        @Override
        void handleStart(WordMLParser self, String qName, XmlAttributeMap attributes) throws TinyException, WordMLException {
            try {
                // Capture starts at the object's start tag so that the end handler can read the
                // complete XML of the object.
                self.xmlReader.beginCapture();

                ElementHolder holder = self.getDrawingState();
                holder.pict = new ElementPict();
                // The picture is the default block. Later handlers may replace it with a chart,
                // drawing or shape.
                holder.block = holder.pict;

                self.registerImageIds(WordMLParser.alternateContentTags);
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            try {
                ElementHolder holder = self.getShapeState();
                if (holder == null) {
                    Diagnostics.trap();
                    return;
                }

                // Priority order is chart, native chart, drawing, group shape, shape, then
                // picture. The chart, native chart and drawing branches consume the capture
                // through endCapture, while shape and picture discard it.
                if (holder.hasChart())
                    loadChart(self, holder.chart);
                else if (holder.hasNativeChart())
                    loadNativeChart(self, holder.nativeChart);
                else if (holder.hasDrawing())
                    loadDrawing(self, holder.drawing);
                else if (holder.groupShape != null) {//nothing to do
                } else if (holder.shape != null) {
                    self.xmlReader.discardCapture();
                    self.getContainer().listBody.append(holder.shape);
                } else {
                    self.xmlReader.discardCapture();
                    // A picture with no data adds nothing to the body.
                    if (holder.pict.hasData())
                        self.getContainer().listBody.append(holder.pict);
                }
                // Every path except a missing holder finishes the element.
                self.finishElement();
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            } catch (TagException te) {
                throw new WordMLException(te, 2, self.getPartName(),
                        self.errorPosition);
            }
        }

        private void loadChart(WordMLParser self, ElementChart chart) throws IOException,
                TagException, TinyException {
            // The capture is ended before the tag is built, so it is closed even when the factory
            // returns null.
            String xml = self.xmlReader.endCapture();

            // get the rest of the chart pict data
            BaseTag bt = BaseTag.factory(self.currentName, 0, true);
            // A null tag means the chart is not added to the body.
            if (bt == null)
                return;
            chart.setXml(withIgnorableNamespaces(xml));
            // The chart's size is copied onto the tag as decimal strings.
            bt.getAttributes().put("width", Integer.toString(chart.getWidth()));
            bt.getAttributes().put("height", Integer.toString(chart.getHeight()));
            chart.setTag(bt);

            self.getContainer().listBody.append(chart);
        }

        private void loadNativeChart(WordMLParser self, ElementChartNative ecn) throws IOException,
                TinyException {
            String xml = self.xmlReader.endCapture();
            ecn.setXml(withIgnorableNamespaces(xml));
            self.getContainer().listBody.append(ecn);
        }

        private String withIgnorableNamespaces(String xml)
                throws UnsupportedEncodingException, TinyException {
            // The captured XML is parsed again as UTF-8 so namespace declarations on the root
            // w:drawing can be inspected.
            final XmlDocument xmlDoc = XmlDocument
                    .parse(new ByteArrayInputStream(xml.getBytes("UTF8")));

            final XmlElement2 drawingNode = (XmlElement2) xmlDoc.selectNode("w",
                    "http://schemas.openxmlformats.org/wordprocessingml/2006/main", "/w:drawing");
            if (drawingNode != null) {
                // set ignorable markup namespaces to the lowest level containing node
                String ignorableNsString = "";
                // Only the w14 and wp14 prefixes are checked. When both are declared, the value
                // becomes "w14 wp14".
                if (drawingNode.hasAttribute("xmlns:w14"))
                    ignorableNsString += "w14 ";
                if (drawingNode.hasAttribute("xmlns:wp14"))
                    ignorableNsString += "wp14 ";
                ignorableNsString = ignorableNsString.trim();
                // The XML is serialized again only when at least one prefix was found. Otherwise
                // the captured string is returned unchanged.
                if (ignorableNsString.length() > 0) {
                    drawingNode.setAttribute("mc:Ignorable",
                            "http://schemas.openxmlformats.org/markup-compatibility/2006", ignorableNsString);
                    xml = xmlDoc.toXmlString(false);
                }
            }
            return xml;
        }

        private void loadDrawing(WordMLParser self, ElementDrawing drawing) throws IOException {
            drawing.setStyle(self.xmlReader.endCapture());
            self.getContainer().listBody.append(drawing);
        }
    }
    /**
     * Captures the element's XML into the last entry of pendingNames.
     */
    private static class TextContentHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap atts) throws WordMLException {
            try {
                self.xmlReader.beginCapture();
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            try {
                // This replaces the last entry of pendingNames, so the list must already hold an
                // entry for this element.
                self.pendingNames.set(self.pendingNames.size() - 1, self.xmlReader.endCapture());
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }
    }
    /**
     * Captures the element's XML into the last entry of entryNames.
     */
    private static class TextListHandler extends WordMLParser.Handler {
        @Override
        public void handleStart(WordMLParser self, String qName, XmlAttributeMap atts) throws WordMLException {
            try {
                self.xmlReader.beginCapture();
                // The end handlers are registered after capture begins, while the element is still
                // open.
                self.registerImageIds(endHandlers);
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }

        @Override
        void handleEnd(WordMLParser self, String qName) throws TinyException, WordMLException {
            try {
                // This replaces the last entry of entryNames, so the list must already hold an
                // entry for this element.
                self.entryNames.set(self.entryNames.size() - 1, self.xmlReader.endCapture());
            } catch (IOException e) {
                throw new WordMLException(e, 2, self.getPartName(),
                        self.errorPosition);
            }
        }
    }

    private static Map<String, Handler> rootHandlers;
    private static Map<String, Handler> stylesHandlers;
    private static Map<String, Handler> runHandlers;
    private static Map<String, Handler> tableHandlers;
    private static Map<String, Handler> headerFooterHandlers;
    protected int options;
    private static class CapsHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val != null)
                parser.getContainer().runProps.setCaps(new ToggleProp(!val.equals("off") && !val.equals("false") && !val.equals("0")));
            else
                parser.getContainer().runProps.setCaps(ToggleProp.ON);
        }
    }
    private static class EmbossHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val != null)
                parser.getContainer().runProps.setEmboss(new ToggleProp(!val.equals("off") && !val.equals("false") && !val.equals("0")));
            else
                parser.getContainer().runProps.setEmboss(ToggleProp.ON);
        }
    }
    private static class ListIndexHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            int val = Integer.parseInt(attributes.get("w:val"));
            Integer width = (Integer) parser.widthMap.get(val);
            parser.listIndex.setIndex(width.intValue());
        }
    }
    private static class SdtBlockHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws WordMLException {
            parser.pushState(sdtHandlers);
            parser.entryNames.add(null);
            parser.pendingNames.add(null);
            parser.applyParaState(parser.getParaState());
            parser.applyTableState(parser.getContainer());
            parser.getContainer().body = new ListBody();
            if (parser.getContainer().paragraph != null)
                parser.getParaState().position = 1;
            else if (parser.getContainer().table != null)
                parser.getParaState().position = 3;
            else
                parser.getParaState().position = 2;
            parser.getContainer().bodyType = 3;
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            int pos = parser.getParaState().position;
            int area = pos == 1 ? 2 : 3;
            ElementContentControlBase elem;
            if (parser.currentTag != null) {
                ElementContentControlTag tagElem = new ElementContentControlTag(area, (String) parser.entryNames.remove(parser.entryNames.size() - 1),
                        (String) parser.pendingNames.remove(parser.pendingNames.size() - 1));
                tagElem.setTag(parser.currentTag);
                elem = tagElem;
            } else
                elem = ElementContentControl.create(area, parser.getParaState().properties,
                        (String) parser.entryNames.remove(parser.entryNames.size() - 1),
                        (String) parser.pendingNames.remove(parser.pendingNames.size() - 1), parser.getContainer().body);

            ElementRow row = pos == 3 ? parser.getContainer().row : null;
            ElementChar firstRun = parser.getContainer().runProps;
            parser.popContainer();
            parser.popParaState();
            ListBody body = parser.getContainer().body;
            ElementPara pErr = null;
            if (body != null && body.size() > 0 && body.last() instanceof ElementPara)
                pErr = (ElementPara) body.last();

            switch (pos) {
                case 2:
                    body.append(elem);
                    break;
                case 3: //row
                    if (row == null)
                        Diagnostics.trap();
                    else {
                        if (pErr == null)
                            row.getContent().appendElement(elem);
                        else {
                            ElementPara pP = pErr.copy(1, 0);
                            pP.getBody().append(new ElementChar((ElementChar) pErr.getBody().first()));
                            pP.getBody().append(elem);
                            row.getContent().appendElement(pP);
                        }
                    }
                    break;
                default:
                    if (body.size() > 0 && body.last() != null &&
                            body.last() instanceof ElementChar && firstRun != null)
                        body.removeLast();
                    if (firstRun != null)
                        body.append(firstRun.copy(1, 0));
                    // unwrap a single paragraph nested inside the control
                    if (elem instanceof IElementBody) {
                        ListBody bodyPlus = ((IElementBody) elem).getBody();
                        if (bodyPlus.size() == 1 && bodyPlus.first() instanceof ElementPara) {
                            bodyPlus.addAll(((ElementPara) bodyPlus.removeFirst()).getBody());
                        }
                    }
                    body.append(elem);
            }

            parser.currentTag = null;
            parser.popState();
        }
    }
    private static class ParagraphEndHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.flushPendingParagraph();
            parser.getContainer().runSeen = false;
            parser.pushState(paragraphHandlers);
            parser.getContainer().propertyStack.push(parser.getContainer().paragraph.getProperties());
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            if (!parser.getContainer().paragraph.hasContent())
                parser.closeEmptyParagraph();
            if (parser.sectionOpen && parser.getContainer().paragraph != null)
                parser.getContainer().paragraph.setInSection(true);
            if (!parser.getContainer().runSeen && parser.getContainer().body.size() >= 1 && parser.getContainer().body.first() instanceof ElementChar)
                ((ElementChar) parser.getContainer().body.first()).applyParagraphMark(parser.getContainer().paragraph.getProperties().getMarkProperties());
            if (parser.getContainer().fieldState == null) {
                parser.getContainer().propertyStack.pop();
                parser.popContainer();
            }
            parser.popState();
            parser.getContainer().paragraph = null;
            parser.getContainer().defaultRunProps = parser.getContainer().styleRunProps = parser.getContainer().runProps = null;
        }
    }
    private static class FootnoteHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.saveState();
            parser.pushNewParaState();
            parser.pushNewContainer();
            parser.pendingElements.clear();
            ElementFootnote fn = new ElementFootnote(Integer.parseInt(attributes.get("w:id")));
            fn.setType(attributes.get("w:type"));
            parser.document.getHeader().addFootnote(fn);
            parser.getContainer().body = fn.getBody();
            parser.getContainer().bodyType = 4;
            parser.pushState(footnoteHandlers);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            parser.restoreState();
            parser.popParaState();
            parser.popContainer();
        }
    }
    private static class FontSizeHandler2 extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            Diagnostics.trap();
            parser.currentNumbering.getSize().setValue(Integer.parseInt(attributes.get("w:val")));
        }
    }
    private static class StyleIdHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.currentNumbering.setStyleId(attributes.get("w:val"));
        }
    }
    private static class RunIdHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String id = attributes.get("w:id");
            if (id == null || id.length() == 0) {
                Diagnostics.trap();
                parser.currentNumbering.setId(0);
            } else
                parser.currentNumbering.setId(Integer.parseInt(id));
        }
    }
    private static class SectionBreakHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            if (parser.depth2 != 7)
                parser.pushState(sectionHandlers);
        }
    }
    private static class SettingTrueHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null)
                parser.document.getHeader().getEnabledFlag().setValue(true);
            else
                parser.document.getHeader().getEnabledFlag().setValue(!val.equals("off"));
        }
    }
    private static class SettingInvertedHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null)
                parser.document.getHeader().getDisabledFlag().setValue(false);
            else
                parser.document.getHeader().getDisabledFlag().setValue(val.equals("off"));
        }
    }
    private static class CustomDataHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String nameVal = attributes.get("w:name");
            if (nameVal.startsWith("WR_TAGS")) {
                String val = attributes.get("w:val");
                int index = Integer.parseInt(nameVal.substring(7));
                while (index >= parser.tagValues.size())
                    parser.tagValues.add("");
                parser.tagValues.set(index, val);
                return;
            }

            if (!nameVal.startsWith("WR_DATA"))
                return;
            if ((parser.options & 1) == 0)
                return;
            String val = attributes.get("w:val");
            if (val.length() == 0)
                return;
            if (nameVal.equals("WR_DATA")) {
                parser.dataValues.add(val);
                return;
            }
            int index = Integer.parseInt(nameVal.substring(7));
            while (index >= parser.dataValues.size())
                parser.dataValues.add("");
            parser.dataValues.set(index, val);
        }
    }
    private static class PropertyAttributeHandler extends Handler {

        @Override
        void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            for (int i = 0; i < attributes.size(); i++) {
                String key = toPrefixedName(attributes.getKeyAt(i));
                String val = toPrefixedName(attributes.getValueAt(i));
                parser.document.getHeader().getColorMapping().put(key, val);
            }
        }

        private static String toPrefixedName(String name) {
            int i = name.indexOf(':');
            if (i != -1)
                name = name.substring(i + 1);

            return "a:" + name;
        }
    }
    private static class ElementStartHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.pushState(startElementHandlers);
        }
    }
    private static class ElementEndHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.pushState(endElementHandlers);
        }
    }
    private static class BooleanSettingJHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            parser.document.getHeader().getPrimaryFlag().setValue(val == null || parseOnOff(val));
        }
    }
    private static class IntSettingLHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            parser.document.getHeader().getPrimaryCount().setValue(Integer.parseInt(val));
        }
    }
    private static class IntSettingKHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            parser.document.getHeader().getSecondaryCount().setValue(Integer.parseInt(val));
        }
    }
    private static class BooleanSettingIHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            parser.document.getHeader().getSecondaryFlag().setValue(val == null || parseOnOff(val));
        }
    }
    private static class BooleanSettingCHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null)
                parser.document.getHeader().setFirstOption(true);
            else
                parser.document.getHeader().setFirstOption(parseOnOff(val));
        }
    }
    private static class IndentHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            int indent = Integer.parseInt(attributes.get("w:val"));
            parser.document.getHeader().setIndent(indent);
        }
    }
    private static class FlagSettingHHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.document.getHeader().setMarkerFlag(true);
        }
    }
    private static class BooleanSettingDHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val1 = attributes.get("w:val");
            if (val1 != null)
                parser.document.getHeader().setSecondOption(parseOnOff(val1));
            else
                parser.document.getHeader().setSecondOption(true);
        }
    }
    private static class BooleanSettingUHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val1 = attributes.get("w:val");
            if (val1 != null)
                parser.document.getHeader().getOptionalFlag().setValue(parseOnOff(val1));
            else
                parser.document.getHeader().getOptionalFlag().setValue(true);
        }
    }
    private static class EncodingHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.pushState(encodingHandlers);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            try {
                parser.decodeData();
            } catch (UnsupportedEncodingException e) {
                throw new TinyException(e);
            }
        }
    }
    private static class LangHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            Locale locVal = val == null ? null : CharsetNames.toLocale(val);
            String bidi = attributes.get("w:bidi");
            Locale locBidi = bidi == null ? null : CharsetNames.toLocale(bidi);
            String fareast = attributes.get("w:fareast");
            if (fareast == null)
                fareast = attributes.get("w:eastAsia");
            Locale locFareast = fareast == null ? null : CharsetNames.toLocale(fareast);
            parser.getContainer().runProps.setLang(new LangProperty(locVal, locBidi, locFareast));
        }
    }
    private static class RunFlagAHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val1 = attributes.get("w:val");
            Diagnostics.verify(val1 != null);
            if (val1 != null)
                parser.getContainer().runProps.hidden = parseOnOff(val1);
            else
                parser.getContainer().runProps.hidden = true;
        }
    }
    private static class RunFlagGHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val1 = attributes.get("w:val");
            if (val1 != null)
                parser.getContainer().runProps.noProof = !(val1.equals("off") || val1.equals("false") || val1.equals("0"));
            else
                parser.getContainer().runProps.noProof = true;
        }
    }
    private static class VerticalAlignHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null || val.equals("baseline"))
                parser.getContainer().runProps.setVertAlign(Integer.valueOf(0));
            else if (val.equals("superscript"))
                parser.getContainer().runProps.setVertAlign(Integer.valueOf(1));
            else if (val.equals("subscript"))
                parser.getContainer().runProps.setVertAlign(Integer.valueOf(2));
        }
    }
    private static class RunPropertyHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            parser.getContainer().runProps.setShading(parser.parseBackground(attributes));
        }
    }
    private static class UnderlineHandler2 extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) {
            String val = attributes.get("w:val");
            if (val == null) {
                parser.getContainer().runProps.setUnderline(new UnderlineProperty(0));
                return;
            }
            String color = attributes.get("w:color");
            if (color == null || color.length() == 0)
                parser.getContainer().runProps.setUnderline(new UnderlineProperty(val, null));
            else {
                String theme = attributes.get("w:themeColor");
                String tint = attributes.get("w:themeTint");
                String shade = attributes.get("w:themeShade");
                ColorProperty cprop = new ColorProperty(color, theme, tint == null ? null : ColorProperty.parseTint(tint),
                        shade == null ? null : ColorProperty.parseShade(shade));
                parser.getContainer().runProps.setUnderline(new UnderlineProperty(val, cprop));
            }
        }
    }
    private static class RunIntHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException {
            String sVal = attributes.get("w:val");
            if (sVal != null && sVal.length() > 0)
                parser.getContainer().runProps.setKerning(Integer.valueOf(Integer.parseInt(sVal)));
        }
    }
    private static class RunSizeHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException {
            String sVal = attributes.get("w:val");
            if (sVal != null && sVal.length() > 0)
                parser.getContainer().runProps.setSize(Integer.valueOf(Integer.parseInt(sVal)));
        }
    }
    private static class TextRangeHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributes attributes) throws TinyException {
            Diagnostics.trap();
            String id = attributes.get("w:id");
            String val = attributes.get("w:val");
            parser.getContainer().runProps.textRange = new NamedValue(id, val == null ? 0 : Integer.parseInt(val));
        }
    }

    /**
     * Handler tables keyed by name. They are static, so every parser instance shares them.
     */
    private static Map<String, Handler> rootTags;
    /**
     * Sides of the borders group being read. They are passed to setBorders in the order top,
     * border, bottom, right, insideH, insideV, bar. LeftBorderTag sets border, and
     * HorizontalBorderHandler sets rightBorder.
     */
    Border topBorder;
    Border rightBorder;
    Border insideHBorder;
    Border insideVBorder;
    Border barBorder;
    private static class BookmarkState {

        private static final int STATE_IDLE = 0;

        private static final int STATE_TEXT = 1;

        private static final int KIND_SEPARATE = 2;

        private static final int STATE_END = 3;

        private int state;
        private boolean active;

        /**
         * A new state starts at STATE_IDLE (0) and inactive.
         */
        private BookmarkState() {
            state = 0;
            active = false;
        }

        /**
         * Copies both fields, so changes to the copy leave the original unchanged.
         */
        private BookmarkState(BookmarkState other) {
            state = other.state;
            active = other.active;
        }
    }
    private static class PendingElement {
        public String name;

        public Map attributes;

        public PendingElement(String name) {
            this.name = name;
            // Attributes stay null until they are set.
            attributes = null;
        }
    }
    private static class ContentBlockTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(listPrTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            WordMLParser.applyListIndex(parser);
        }
    }
    private static class ContentBlockEndTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(endHandlers);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            WordMLParser.applyListIndex(parser);
        }
    }
    /** bold tag. */
    private static class BoldTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            // A missing w:val means on. Only "off", "0" or "false" turn the property off, and any
            // other value turns it on.
            if (val == null)
                parser.getContainer().paragraph.getProps().setBold(Boolean.TRUE);
            else
                parser.getContainer().paragraph.getProps().setBold(
                                                                   (val.equals("off") || val.equals("false") || val.equals("0")) ? Boolean.FALSE : Boolean.TRUE);
        }
    }
    /** italic tag. */
    private static class ItalicTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            if (val == null)
                parser.getContainer().paragraph.getProps().setItalic(Boolean.TRUE);
            else
                parser.getContainer().paragraph.getProps().setItalic((val.equals("off") || val.equals("false") || val.equals("0")) ? Boolean.FALSE : Boolean.TRUE);
        }
    }
    /** underline tag. */
    private static class UnderlineTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            if (val == null)
                parser.getContainer().paragraph.getProps().setUnderline(Boolean.TRUE);
            else
                parser.getContainer().paragraph.getProps().setUnderline(
                                                                        (val.equals("off") || val.equals("false") || val.equals("0")) ? Boolean.FALSE : Boolean.TRUE);
        }
    }
    /** strike tag. */
    private static class StrikeTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            if (val == null)
                parser.getContainer().paragraph.getProps().setStrike(Boolean.TRUE);
            else
                parser.getContainer().paragraph.getProps().setStrike((val.equals("off") || val.equals("false") || val.equals("0")) ? Boolean.FALSE : Boolean.TRUE);
        }
    }
    /** style name tag. */
    private static class ParaStyleTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            // An id missing from the style table is logged, and the paragraph keeps its current
            // style.
            ParaStyle style = parser.document.getSettings().getStyle(val);
            if (style == null) {
                log.warn("Document uses style " + val + " that does not exist in the style table");
                return;
            }

            // Inside a style definition, the style is also applied to the last character, and the
            // method returns without setting the paragraph flag.
            if (parser.baseParaStyle != null) {
                parser.getContainer().paragraph.getProps().applyStyle(style.getDisplayName());
                if (parser.getContainer().lastChar != null)
                    parser.getContainer().lastChar.setStyle(style.getCharProps());

                if (parser.baseParaStyle == null) {
                    parser.getContainer().startChar.setStyle(style.getCharProps());
                    parser.getContainer().endChar.setStyle(style.getCharProps());
                }
                return;
            }
            parser.getContainer().paragraph.getProps().applyStyle(style.getDisplayName());
            // The paragraph flag is set only for paragraphs outside a style definition.
            parser.setParaFlag();
        }
    }
    private static class ParagraphTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // A fresh paragraph is created only inside a style definition or sdt content. In body
            // text the container's existing paragraph is reused.
            if (parser.baseParaStyle != null || parser.inParagraph)
                parser.getContainer().paragraph = new ElementPara();

            parser.registerImageIds(paraPropTags);

            parser.getContainer().paragraphOpen = true;
            // The previous lastChar is kept in tailChar and restored in handleEnd. Only one level
            // is saved, because tailChar is a single field.
            parser.getContainer().tailChar = parser.getContainer().lastChar;
            parser.getContainer().lastChar = parser.getContainer().paragraph.getProps().createLastChar();
            // Pushed here and popped in handleEnd. Every start must be matched by an end to keep
            // listWrapper balanced.
            parser.getContainer().listWrapper.push(parser.getContainer().paragraph.getProps());
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Inside a style definition, a table style's paragraph props are applied in preference
            // to the paragraph style's. Inside sdt content, the props are instead added to the
            // document's style list.
            if (parser.baseParaStyle != null) {
                if (parser.baseTableStyle != null)
                    parser.baseTableStyle.getParaProps().applyTo(parser.getContainer().paragraph.getProps());
                else
                    parser.baseParaStyle.getParaProps().applyTo(parser.getContainer().paragraph.getProps());
                parser.getContainer().paragraph = null;
            } else if (parser.inParagraph)
                parser.getDocument().getSettings().getStyleList().add(parser.getContainer().paragraph.getProps());

            parser.getContainer().paragraphOpen = false;
            parser.getContainer().lastChar = parser.getContainer().tailChar;
            parser.getContainer().listWrapper.pop();
        }
    }
    /** style name tag. */
    private static class StyleNameTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String val = atts.get("w:val");
            parser.baseParaStyle.setName(val);
        }
    }
    private static class StyleFlagTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.baseParaStyle.setOutlined(Boolean.valueOf(parseOnOff(atts.get("w:val"))));
        }
    }
    private static class StyleAliasTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.baseParaStyle.setBasedOnName(atts.get("w:val"));
        }
    }
    private static class StyleBasedOnTag extends Handler {
        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.baseParaStyle.setNextStyleName(atts.get("w:val"));
        }
    }
    private static class StyleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {

            parser.tableStyles = null;

            String styleId = atts.get("w:styleId");
            String styleType = atts.get("w:type");
            if (styleType != null) {
                int type;
                // Type codes are paragraph 1, character 2, table 3, and list or numbering 4. An
                // unknown type is reported and treated as a paragraph.
                if (styleType.equals("paragraph"))
                    type = 1;
                else if (styleType.equals("character"))
                    type = 2;
                else if (styleType.equals("table"))
                    type = 3;
                else if (styleType.equals("list") || styleType.equals("numbering"))
                    type = 4;
                else {
                    Trap.report(); // UNKNOWN TYPE
                    type = 1;
                }

                String displayName = parser.document.getSettings().addStyle(
                                                                             ParaStyle.createStyleForHeader(parser.document, styleId, type));

                // The style is looked up by the display name that addStyle returns, not by the
                // w:styleId.
                parser.baseParaStyle = parser.document.getSettings().getStyle(displayName);

                String val = atts.get("w:default");
                // An empty w:default is skipped before parseOnOff is reached. Only a value that
                // parses as on marks the style as user defined.
                if (val != null && val.length() > 0 && parseOnOff(val)) // default (automatically applied) paragraph style
                    parser.baseParaStyle.setUserDefined(true);
            } else {
                Trap.report(); // no w:type: the style id is used as its name
                parser.baseParaStyle = parser.document.getSettings().getStyle(parser.document.getSettings().addStyle(
                                                                             ParaStyle.createStyleForHeader(parser.document, styleId, 1)));
                parser.baseParaStyle.setDisplayName(styleId);
            }

            parser.registerImageIds(styleDefinitionTags);
            // The style's paragraph props go on top of listWrapper, so border tags inside the
            // definition write to the style. They are popped in handleEnd.
            parser.getContainer().listWrapper.push(parser.baseParaStyle.getParaProps());
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Clearing baseParaStyle ends style-definition mode. ParagraphTag and ParaStyleTag
            // test it to tell a definition apart from body text.
            parser.baseParaStyle = null;
            parser.getContainer().paragraph = null;
            parser.getContainer().lastChar = null;
            parser.getContainer().listWrapper.pop();
        }
    }
    private static class StyleLinkTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(styleDefinitionTags);
        }
    }
    private static class TableStyleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(styleDefinitionTags);
        }
    }
    private static class SdtContentTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // While this is set, ParagraphTag creates a new paragraph and adds its props to the
            // style list when it ends.
            parser.inParagraph = true;
            parser.registerImageIds(endHandlers2);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            parser.inParagraph = false;
            parser.getContainer().lastChar = null;
            parser.getContainer().paragraph = null;
        }
    }
    private static class ListStyleTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(stylesRootTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // Keys are style ids and values are ParaSubList. Each sub-list takes its style's
            // display name. A list referenced by the style's numbering is locked.
            for (Map.Entry entry : parser.paraSubListsById.entrySet()) {
                ParaStyle style = parser.document.getSettings().getStyle((String) entry.getKey());
                if (style == null)
                    continue;
                ((ParaSubList) entry.getValue()).setStyleName(style.getDisplayName());
                if (style.getParaProps().getNumbering() != null) {
                    ParaList paraList = parser.document.getSettings().getListById(
                                                                                  style.getParaProps().getNumbering().getListId());
                    if (paraList != null)
                        paraList.setLocked(true); // used in a list style
                }
            }
        }
    }
    private static class AlignmentTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.paraSubList.alignment = new HorzAlignProperty(HorzAlignProperty.parseAlign(atts.get("w:val")));
        }
    }
    /** Handlers for starting body tags. */
    private static class BodyStartHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(bodyTags);
        }
    }
    private static class NumIdHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // The id must be present in widthMap; otherwise unboxing the null result throws
            // NullPointerException. A non-numeric w:val throws NumberFormatException.
            int id = Integer.parseInt(atts.get("w:val"));

            Integer idInteger = ((Integer) parser.widthMap.get(id));

            parser.listIndex.setIndex(idInteger.intValue());
        }
    }
    private static class DefaultHeaderHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Page, column and section state and the reference ids are all reset before the header
            // body is read. This keeps values from an earlier header from carrying into this one.
            parser.resetPageState();

            parser.resetColumnState();

            parser.resetSectionState();

            parser.referenceIds.clear();

            String headerType = atts.get("w:type");

            // Type "first" always maps to 1, even when odd/even headers are off. With odd/even
            // headers off, every other type maps to 0. With them on, "even" maps to 3, "odd" to 2
            // and anything else to 0. A missing w:type throws NullPointerException.
            if (headerType.equals("first"))
                parser.getContainer().listLevel = 1;
            else if (!parser.getDocument().getSettings().hasOddEvenHeaders())
                parser.getContainer().listLevel = 0;
            else if (headerType.equals("even"))
                parser.getContainer().listLevel = 3;
            else if (headerType.equals("odd"))
                parser.getContainer().listLevel = 2;
            else
                parser.getContainer().listLevel = 0;

            // The header is created with no section. Its body becomes the container's list body,
            // so content read until this tag ends goes into the header.
            parser.getContainer().pageHeader = new PageHeader((ElementSection) null);
            parser.getContainer().listBody = parser.getContainer().pageHeader.getBody();
            parser.getContainer().kind = 1;

            parser.registerImageIds(cellBlockTags);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) {
            // The header is added under the level chosen in handleStart. Header, columns and
            // section are then finished, in that order.
            parser.section.addHeader(parser.getContainer().listLevel, parser.getContainer().pageHeader);
            parser.finishHeader();
            parser.finishColumns();
            parser.finishSection();
        }
    }
    private static class TabTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            String typeValue = atts.get("w:val");
            // Alignment defaults to 'l' and the leader to a space when the attribute is absent. A
            // missing w:pos makes Integer.parseInt throw NumberFormatException.
            char type = typeValue != null ? TabAttributes.parseAlignment(typeValue) : 'l';

            String leadingCharValue = atts.get("w:leader");
            char leadingChar = leadingCharValue != null ? TabAttributes.parseLeader(leadingCharValue) : ' ';

            int tabPos = Integer.parseInt(atts.get("w:pos"));

            // tabList is created by TabsTag. A tab read before any tabs group has started would
            // find it null.
            parser.tabList.add(new TabAttributes(tabPos, type, leadingChar));
        }
    }
    /**
     * collects the tab stops and sets them on the paragraph when the tag ends.
     */
    private static class TabsTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(listHandlers);
            // The list is reused across tabs groups and emptied at the start of each one.
            if (parser.tabList == null)
                parser.tabList = new ArrayList<>();
            else
                parser.tabList.clear();
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            parser.getContainer().paragraph.getProps().setTabs(parser.tabList);
            parser.tabList.clear();
        }
    }
    private static class FontTag extends WordMLParser.Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // Only the first background is kept. Later tags are ignored once one is set.
            if (parser.getContainer().paragraph.getProps().getBackground() != null)
                return;

            parser.getContainer().paragraph.getProps().setBackground(parser.parseBackground(atts));
        }

    }
    /** inside vertical border tag. */
    private static class InsideVBorderTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.insideVBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            // Every side tag pushes all seven current sides when it ends. A group is therefore
            // applied again after each side, and the last push holds all of them.
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }
    /** inside horizontal border tag. */
    private static class InsideHBorderTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.insideHBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }
    /** bar border tag. */
    private static class BarBorderTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.barBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }
    /** TOP border tag. */
    private static class BorderTopHandler extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.topBorder = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }
    /** LEFT border tag. */
    private static class LeftBorderTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.border = parser.parseBorder(atts);
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }
    /** borders tag: clears the borders before reading them. */
    private static class BordersResetTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.registerImageIds(borderTags);
            // All seven sides are cleared at the start of each borders group. A side the group
            // does not mention therefore stays null instead of keeping its value from an earlier
            // group.
            parser.barBorder = parser.insideVBorder = parser.insideHBorder = parser.rightBorder = parser.bottomBorder = parser.border = parser.topBorder = null;
        }

        @Override
        void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException {
            super.handleEnd(parser, name);
            // The object on top of listWrapper must implement IBorderProps, or the cast throws
            // ClassCastException.
            IBorderProps container = (IBorderProps) parser.getContainer().listWrapper.getListBody();
            container.setBorders(parser.topBorder, parser.border, parser.bottomBorder, parser.rightBorder,
                                 parser.insideHBorder, parser.insideVBorder, parser.barBorder);
        }
    }
    /**
     * keep pointer to list index.
     */
    private static class ListIndexTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            int val = Integer.parseInt(atts.get("w:val"));
            // A value of 0 sets an explicit no-list index. Ids not found in heightMap are ignored
            // and leave the paragraph's list index unchanged.
            if (val == 0) {
                parser.getContainer().paragraph.getProps().setListIndex(new ListIndexProperty(true));
                return;
            }
            Integer intVal = ((Integer) parser.heightMap.get(val));
            if (intVal != null)
                parser.getContainer().paragraph.getProps().setListIndex(new ListIndexProperty((intVal.intValue())));
        }
    }
    /** Outline Level Tag. */
    private static class OutlineLevelTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            // w:val must be an integer, or Integer.parseInt throws NumberFormatException.
            parser.getContainer().paragraph.getProps().setOutlineLevel(Integer.valueOf(Integer.parseInt(atts.get("w:val"))));
        }
    }
    /** paragraph spacing: before, after, line and line rule. */
    private static class SpacingTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            Integer before = null;
            Integer after = null;
            Integer line = null;
            Integer lineRule = null;

            // Values must be integers, or Integer.valueOf throws NumberFormatException. An absent
            // attribute stays null.
            String val = atts.get("w:before");
            if (val != null)
                before = Integer.valueOf(val);
            val = atts.get("w:after");
            if (val != null)
                after = Integer.valueOf(val);
            val = atts.get("w:line");
            // The line rule is read only when w:line is present. "w:line-rule" is checked before
            // "w:lineRule". Exact gives -1, at-least gives 1, and any other value gives 0. For
            // example, w:line="240" with w:lineRule="auto" gives line 240 and rule 0.
            if (val != null) {
                line = Integer.valueOf(val);
                val = atts.get("w:line-rule");
                if (val != null)
                    lineRule = val.equals("exact") ? -1 : (val.equals("at-least") ? 1 : 0);
                else {
                    val = atts.get("w:lineRule");
                    if (val != null)
                        lineRule = val.equals("exact") ? -1 : (val.equals("atLeast") ? 1 : 0);
                }
            }

            // Spacing is set even when every part is null.
            parser.getContainer().paragraph.getProps().setSpacing(
                                                                  new SpacingProperty(before, line, lineRule, after));
        }
    }
    private static class CapsTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            parser.getContainer().paragraph.getProps().setCaps(Boolean.valueOf(parseOnOff(atts.get("w:val"))));
        }
    }
    private static class VertAlignTag extends Handler {

        @Override
        public void handleStart(WordMLParser parser, String name, OpenXmlFormat.XmlAttributeMap atts) {
            int align;
            String val = atts.get("w:val");
            if (val == null)
                return;

            // Codes are auto 0, baseline 1, bottom 2, center 3 and top 4. A missing or unknown
            // value returns early and leaves vertical alignment unchanged.
            if (val.equals("auto"))
                align = 0;
            else if (val.equals("baseline"))
                align = 1;
            else if (val.equals("bottom"))
                align = 2;
            else if (val.equals("center"))
                align = 3;
            else if (val.equals("top"))
                align = 4;
            else
                return;
            parser.getContainer().paragraph.getProps().setVertAlign(Integer.valueOf(align));
        }
    }

  private static Map<String, Handler> extraTags;
  private static class ParaStartHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(graphicContentTags);
    }
  }
  /**
   * Used with bullets in a list. Shows the string of text information that is
   * the list.
   */
  private static class LevelTextHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      String text = attributes.get("w:val");
      if (text == null) text = "";
      StringBuilder buf = new StringBuilder();
      ArrayList<Integer> positions = new ArrayList<Integer>();
      // Builds the bullet text with each "%n" placeholder replaced by its digit, and records where
      // each digit landed. For "%1.%2)" the text becomes "1.2)" and the positions are [0, 2].
      // Skipped levels are filled with -1, so "%3" alone gives [-1, -1, 0]. A repeated level keeps
      // its last position.
      for (int i = 0; i < text.length(); i++)
      {
        if ((text.charAt(i) == '%') && (i != text.length() - 1))
        {
          i++;
          char chr = text.charAt(i);
          if (!Character.isDigit(chr))
          {
            buf.append('%').append(chr);
            continue;
          }
          int index = chr - '1';
          while (positions.size() <= index)
          {
            positions.add(-1);
          }
          positions.set(index, buf.length());
          buf.append(chr);
        }
        else
        {
          buf.append(text.charAt(i));
        }
      }
      int[] pos = new int[positions.size()];
      for (int i = 0; i < pos.length; i++)
      {
        pos[i] = ((Integer) positions.get(i));
      }
      parser.paraSubList.setBulletText(buf.toString());
      parser.paraSubList.setPositions(pos);
    }
  }
  /**
   * Sets the increment of the current sub list from w:val.
   */
  private static class IntValueHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.paraSubList.getIncrement().setValue(Integer.parseInt(attributes.get("w:val")));
    }
  }
  private static class StyleIdHandler2 extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      String id = attributes.get("w:val");
      // The current sub list is registered under this id, and a later sub list with the same id
      // replaces it.
      parser.paraSubListsById.put(id, parser.paraSubList);
    }
  }
  private static class StyleTypeHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The numeric code is converted through NumberingFormat.fromWordCode. Whichever format
      // element comes last wins.
      parser.paraSubList.number = new NumberingFormat(NumberingFormat.fromWordCode(Integer.parseInt(attributes.get("w:val"))));
    }
  }
  private static class SpacingHandler2 extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.paraSubList.getStartValue().setValue(Integer.parseInt(attributes.get("w:val")));
    }
  }
  private static class TabLeaderHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      String text = attributes.get("w:val");
      // "tab" gives 0, "space" gives 1 and "nothing" gives 2. Any other value leaves the setting
      // unchanged.
      if (text.equals("tab"))
        parser.paraSubList.getLineSpacing().setValue(0);
      else if (text.equals("nothing"))
        parser.paraSubList.getLineSpacing().setValue(2);
      else if (text.equals("space"))
        parser.paraSubList.getLineSpacing().setValue(1);
    }
  }
  private static class EnableFlagHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The element's presence alone sets the flag, and its attributes are ignored.
      parser.paraSubList.getContinued().setValue(true);
    }
  }
  private static class StyleNameHandler2 extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.paraSubList.number = new NumberingFormat(attributes.get("w:val"));
    }
  }
  /**
   * Handles a list level: selects the sub list for w:ilvl and collects its paragraph properties.
   */
  private static class ListItemHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.selectSubList(Integer.parseInt(attributes.get("w:ilvl")));
      parser.registerImageIds(levelTags);
      // This is a default format. A later numbering-format child element replaces it, because
      // child elements arrive after this start.
      parser.paraSubList.number = new NumberingFormat(2);
      // Points lastChar at the bullet character, so character-property handlers such as
      // ImprintHandler change the bullet while inside this level.
      parser.getContainer().lastChar = parser.paraSubList.getBulletChar();
      parser.getContainer().paragraph = new ElementPara();
      parser.getContainer().listWrapper.addLevel(parser.getContainer().paragraph.getProps());
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      // The properties must be copied before the paragraph is cleared below. dropLevel pairs with
      // the addLevel in handleStart.
      parser.paraSubList.getParaProps().copyFrom(parser.getContainer().paragraph.getProps());
      parser.paraSubList = null;
      parser.getContainer().paragraph = null;
      parser.getContainer().listWrapper.dropLevel();
    }
  }
  private static class ListLabelHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.paraList.setPrefix(attributes.get("w:val"));
    }
  }
  private static class ListTemplateNameHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.paraList.setSuffix(attributes.get("w:val"));
    }
  }
  private static class ListCodeHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The value is parsed as a long and then cast, so eight-digit hex values above the int range
      // still parse. For example, "FFFFFFFF" becomes -1, where Integer.parseInt with radix 16
      // would throw.
      parser.paraList.setTempId((int) Long.parseLong(attributes.get("w:val"), 16));
    }
  }
  private static class ListTypeHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      String text = attributes.get("w:val");
      // Both capitalisations are accepted. SingleLevel gives 0, Multilevel gives 1 and
      // HybridMultilevel gives 2. Other values leave the level unchanged.
      if ((!text.equals("SingleLevel")) && (!text.equals("singleLevel")))
      {
        if ((text.equals("Multilevel")) || (text.equals("multilevel")))
          parser.paraList.setLevel(1);
        else if ((text.equals("HybridMultilevel")) || (text.equals("hybridMultilevel")))
          parser.paraList.setLevel(2);
      }
      else
      {
        parser.paraList.setLevel(0);
      }
    }
  }
  private static class ListLevelIdHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      int list = Integer.parseInt(attributes.get("w:val"));
      // listIndex2 is the w:ilvl of the enclosing level element. It is -1 outside one.
      parser.listIndex.setValueAt(parser.listIndex2, list);
    }

    @Override
    void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException
    {
      parser.paraSubList = null;
    }
  }
  private static class ListLevelHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(borderHandlers);
      // This value stays valid only until the matching end, which resets it to -1.
      parser.listIndex2 = Integer.parseInt(attributes.get("w:ilvl"));
    }

    @Override
    void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException
    {
      parser.listIndex2 = -1;
    }
  }
  private static class ListOverrideIdHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      int width = Integer.parseInt(attributes.get("w:val"));
      // Requires that an abstract list with this id was already read, since widthMap is filled
      // only by the abstract list handlers. Otherwise the lookup yields null.
      Integer id = (Integer) parser.widthMap.get(width);
      parser.listIndex.setListId(id.intValue());
    }
  }
  private static class ListInstanceHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(listOverrideTags);
      parser.listIndex = new ParaListIndex();
      int width = Integer.parseInt(attributes.get("w:ilfo"));
      parser.listIndex.setPosition(width);
      int height = parser.document.getHeader().addListIndex(parser.listIndex, false);
      // Maps the file's w:ilfo to the index the header assigned to the new list index.
      parser.heightMap.put(width, height);
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      parser.listIndex = null;
    }
  }
  private static class AbstractListHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(numberingStyleTags);
      parser.paraList = new ParaList(parser.document.getHeader());
      int width = Integer.parseInt(attributes.get("w:listDefId"));
      parser.paraList.setId(width);
      int height = parser.document.getHeader().addParaList(parser.paraList, false);
      // Maps the file's definition id to the header's index. The override and numId handlers look
      // it up here.
      parser.widthMap.put(width, height);
      // The parser re-reads the list by the index the header returned, so later handlers edit the
      // instance stored at that index.
      parser.paraList = parser.document.getHeader().getParaList(height);
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      parser.paraList = null;
    }
  }
  private static class ListStateHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(pictTags);
    }
  }
  /**
   * Sets the footnote flag while inside this element.
   */
  private static class ComplexFieldFlagHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The flag is true only between this element's start and end.
      parser.hasFootnote = true;
      parser.registerImageIds(endHandlers);
    }

    @Override
    void handleEnd(WordMLParser parser, String name) throws TinyException, WordMLException
    {
      parser.hasFootnote = false;
    }
  }
  /**
   * Handles a numbering instance identified by w:numId.<br>
   * Used in a list.
   */
  private static class ListNumIdHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(listOverrideTags);
      parser.listIndex = new ParaListIndex();
      int width = Integer.parseInt(attributes.get("w:numId"));
      parser.listIndex.setPosition(width);
      int height = parser.document.getHeader().addListIndex(parser.listIndex, false);
      // Maps the file's w:numId to the index the header assigned to the new list index.
      parser.heightMap.put(width, height);
      parser.registerImageIds(abstractNumTags);
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      parser.listIndex = null;
    }
  }
  private static class FontPitchHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      String text = attributes.get("w:val");
      // "default" gives 0, "fixed" gives 1 and "variable" gives 2. Any other value trips the
      // assertion.
      if (text.equals("fixed"))
        parser.fontAttributes.setPitch(1);
      else if (text.equals("variable"))
        parser.fontAttributes.setPitch(2);
      else if (text.equals("default"))
        parser.fontAttributes.setPitch(0);
      else
        AssertException._assert(false);
    }
  }
  private static class FontFamilyHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The value is lowercased, so matching ignores case. "decor" and "tech" are accepted as
      // aliases. Unknown values trip the assertion.
      String text = attributes.get("w:val").toLowerCase();
      if ((text.equals("decorative")) || (text.equals("decor")))
        parser.fontAttributes.setFamily(2);
      else if (text.equals("modern"))
        parser.fontAttributes.setFamily(3);
      else if (text.equals("roman"))
        parser.fontAttributes.setFamily(6);
      else if (text.equals("script"))
        parser.fontAttributes.setFamily(5);
      else if (text.equals("swiss"))
        parser.fontAttributes.setFamily(4);
      else if ((text.equals("nil")) || (text.equals("tech")))
        parser.fontAttributes.setFamily(7);
      else if (text.equals("auto"))
        parser.fontAttributes.setFamily(8);
      else
        AssertException._assert(false);
    }
  }
  private static class FontCharsetHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      // The charset is given in hex, so "80" is stored as 128.
      parser.fontAttributes.setCharset(Integer.parseInt(attributes.get("w:val"), 16));
    }
  }
  private static class FontAltNameHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.fontAttributes.setAltName(attributes.get("w:val"));
    }
  }
  private static class FontPanoseHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.fontAttributes.setFamilyName(attributes.get("w:val"));
    }
  }
  private static class FontTableHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      FontAttributes info = new FontAttributes();
      info.setName(attributes.get("w:name"));
      // fontAttributes holds the font added to the header, and the font child handlers write to
      // it. It is valid only until the matching end.
      parser.fontAttributes = parser.document.getHeader().addFontAttributes(info);
      parser.registerImageIds(fontFaceTags);
    }

    @Override
    void handleEnd(WordMLParser parser, String name)
    {
      parser.fontAttributes = null;
    }
  }
  private static class FontFaceHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      String ascii = null;
      String two_ansi = null;
      String cs = null;
      String east_asian = null;
      Integer hint = null;
      // Both older and newer attribute names are accepted for each script. Each named font is
      // added to the header once, and an unknown attribute trips the assertion.
      for (int i = 0; i < attributes.size(); i++)
      {
        String key = attributes.getKeyAt(i);
        String value = attributes.getValueAt(i);
        if (key.equals("w:ascii"))
        {
          applyFontName(parser, value);
          ascii = value;
        }
        else if ((key.equals("w:h-ansi")) || (key.equals("w:hAnsi")))
        {
          applyFontName(parser, value);
          two_ansi = value;
        }
        else if ((key.equals("w:fareast")) || (key.equals("w:eastAsia")))
        {
          applyFontName(parser, value);
          east_asian = value;
        }
        else if (key.equals("w:cs"))
        {
          applyFontName(parser, value);
          cs = value;
        }
        else if (key.equals("w:hint"))
        {
          Diagnostics.log();
          String text = attributes.getValueAt(i);
          // "ansi" gives 0, "cs" gives 2 and "eastAsia" gives 3. Any other hint trips the
          // assertion.
          if (text.equals("ansi"))
            hint = Integer.valueOf(0);
          else if (text.equals("eastAsia"))
            hint = Integer.valueOf(3);
          else if (text.equals("cs"))
            hint = Integer.valueOf(2);
          else
            AssertException._assert(false);
        }
        else
        {
          AssertException._assert(false);
        }
      }
      Diagnostics.log();
      FontProperty list = new FontProperty(ascii, two_ansi, cs, east_asian, null, null, null, null, hint);
      parser.document.getHeader().getFontProperties().addFontProperty(list);
    }

    private void applyFontName(WordMLParser parser, String name)
    {
      // Empty names and fonts already in the header are skipped, so a name repeated across
      // attributes or faces creates one font.
      if ((name == null) || (name.length() == 0)) return;
      if (parser.document.getHeader().findFont(name) != null) return;
      createFont(parser, name);
    }
  }
  private static class SectionHandler extends Handler
  {
    @Override
    public void handleStart(WordMLParser parser, String name, XmlAttributeMap attributes)
    {
      parser.registerImageIds(fontTableTags);
    }
  }
  /**
   * The parse state for one level of nesting in the document.
   */
  private static class ParseState
  {
    private ParseState()
    {
      paragraph = null;
      paragraphOpen = false;
      lastChar = null;
      breakChar = null;
      textChar = null;
      table = null;
      row = null;
      cell = null;
      tableProps = null;
      rowProps = null;
      cellProps = null;
      inTable = false;
      listBody = null;
      listLevel = -1;
      pageHeader = null;
      listWrapper = new ListWrapper();
      kind = KIND_NONE;
      fieldState = null;
      permissions = new ArrayList<ElementPerm>();
    }

    /**
     * Clone constructor.
     */
    private ParseState(ParseState from)
    {
      // The clone shares every element reference and the permissions list, so permissions added at
      // a nested level are visible to the outer one. listWrapper alone is copied, so nested levels
      // can add and drop levels without changing the outer list. fieldState and attributes are not
      // copied and start null.
      paragraph = from.paragraph;
      paragraphOpen = from.paragraphOpen;
      textChar = from.textChar;
      breakChar = from.breakChar;
      lastChar = from.lastChar;
      listBody = from.listBody;
      table = from.table;
      row = from.row;
      cell = from.cell;
      tableProps = from.tableProps;
      rowProps = from.rowProps;
      cellProps = from.cellProps;
      inTable = from.inTable;
      listLevel = from.listLevel;
      pageHeader = from.pageHeader;
      listWrapper = new ListWrapper();
      listWrapper.addAll(from.listWrapper);
      kind = from.kind;
      permissions = from.permissions;
    }

    private ElementPara paragraph;
    private boolean paragraphOpen;
    private ElementChar tailChar;
    private ElementChar textChar;
    private ElementChar breakChar;
    private ElementChar lastChar;
    private boolean pendingBreak;
    private ListBody listBody;
    private ElementTable table;
    private ElementRow row;
    private ElementCell cell;
    private ElementTableProps tableProps;
    private ElementRowProps rowProps;
    private ElementCellProps cellProps;
    private boolean inTable;
    /**
     * The level of the list; -1 when not set.
     */
    private int listLevel;
    private PageHeader pageHeader;

    private ListWrapper listWrapper;

    private int kind;
    private static final int KIND_NONE = 0;
    private static final int KIND_TEXT = 1;
    private static final int KIND_FIELD = 2;
    private static final int KIND_TABLE = 3;
    private static final int KIND_OBJECT = 4;

    private FieldState fieldState;

    private ArrayList<ElementPerm> permissions;

    private XmlAttributeMap attributes;
  }
  private LinkedList<ParseState2> nodeStack2;
}
