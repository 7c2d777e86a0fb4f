/*
 * Turns the XML parts of a PresentationML package into a Document by reacting to XML callbacks.
 * startDocument picks a handler map from the part's content type. startElement looks each element
 * up in its parent frame's map and either calls the matching handler or attaches the element as a
 * child node of its parent. endElement calls the end handler from the nearest enclosing frame that
 * has a map. Handlers and helpers share the parser's fields, such as the current shape, paragraph
 * node, render state stack, theme colours and owner part, and resolve text settings through the
 * chain slide placeholder, layout placeholder, master style and presentation defaults.
 */
package net.evsavo.format.pptx;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import net.evsavo.document.Background;
import net.evsavo.document.Border;
import net.evsavo.document.BorderProperty;
import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.ElementList;
import net.evsavo.document.ListIndexProperty;
import net.evsavo.document.PageHeader;
import net.evsavo.document.ParaList;
import net.evsavo.document.ParaListIndex;
import net.evsavo.document.ParaStyle;
import net.evsavo.document.ParaSubList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.RgbProperty;
import net.evsavo.document.TableStyle;
import net.evsavo.document.TableStyleProps;
import net.evsavo.document.TableStyles;
import net.evsavo.document.Theme;
import net.evsavo.document.UnderlineProperty;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.document.element.drawing.HorzPositionRelativeProperty;
import net.evsavo.document.element.drawing.Dimensions;
import net.evsavo.document.element.drawing.VertPositionRelativeProperty;
import net.evsavo.document.element.drawing.WrapProperty;
import net.evsavo.document.element.table.ElementCell;
import net.evsavo.document.element.table.ElementRow;
import net.evsavo.document.element.table.ElementRowProps;
import net.evsavo.document.element.table.ElementTable;
import net.evsavo.document.element.table.ElementTableProps;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.document.element.word.TextAnchor;
import net.evsavo.env.Checks;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.AttributeSet;
import net.evsavo.env.xml.XmlSaxHandler;
import net.evsavo.format.BaseParser;
import net.evsavo.format.ContextualParser;
import net.evsavo.format.OoxmlPackage;
import net.evsavo.format.Relationship;
import net.evsavo.format.Relationships;
import net.evsavo.format.RelationshipsPart;
import net.evsavo.format.chart.ChartPartWriter;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.wordml.WordMLException;
import net.evsavo.tags.BaseTag;
import net.evsavo.tags.TagException;
import net.evsavo.util.StringUtil;
import net.evsavo.util.Units;
import net.evsavo.util.xml.XmlAttribute;
import net.evsavo.util.xml.XmlAttribute2;
import net.evsavo.util.xml.XmlElement;
import net.evsavo.util.xml.XmlElement2;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Parses the XML parts of a PowerPoint package into a Document.
 */
public class PptxParser extends BaseParser implements ContextualParser {

    private static Logger logger = Logger.getLogger(PptxParser.class);

    /**
     * Maps a part's content type to the handler map for that part's root element.
     * registerContentTypes fills it, and four presentation content types share one map instance.
     * startDocument and endDocument both test membership, so a content type missing here gets no
     * frame and no handlers.
     */
    private static Map<String, Map<String, ElementHandler>> handlersByContentType;
    /**
     * This field and the ones below each map a prefixed element name, such as "p:cSld", to the
     * handler for that child element, and the static block builds them once. The maps and their
     * handler instances are static, so every parser instance uses the same objects.
     */
    static Map<String, ElementHandler> coreHandlers;
    static Map<String, ElementHandler> picHandlers;
    static Map<String, ElementHandler> picNvHandlers;
    static Map<String, ElementHandler> blipFillHandlers;
    static Map<String, ElementHandler> blipHandlers;
    static Map<String, ElementHandler> duotoneHandlers;
    static Map<String, ElementHandler> cNvPicPrHandlers;
    static Map<String, ElementHandler> stretchHandlers;
    static Map<String, ElementHandler> presentationChildHandlers;
    static Map<String, ElementHandler> masterHandlers;
    static Map<String, ElementHandler> slideHandlers;
    static Map<String, ElementHandler> clrMruHandlers;
    static Map<String, ElementHandler> endParaRPrHandlers;
    static Map<String, ElementHandler> viewPropsHandlers2;
    static Map<String, ElementHandler> cSldViewPrHandlers;
    static Map<String, ElementHandler> guideLstHandlers;
    static Map<String, ElementHandler> notesTextViewPrHandlers;
    static Map<String, ElementHandler> normalViewPrHandlers;
    static Map<String, ElementHandler> scaleHandlers;
    static Map<String, ElementHandler> slideViewPrHandlers;
    static Map<String, ElementHandler> viewPrHandlers;
    static Map<String, ElementHandler> cNvSpPrHandlers;
    /**
     * Has no entries when built. A frame with an empty map differs from one with null only at the
     * end of an element. startElement collects unmatched children as nodes in both cases, but
     * endElement stops its backward search at a frame with an empty map and calls no outer
     * handler.
     */
    static Map<String, ElementHandler> emptyHandlers;
    static Map<String, ElementHandler> cSldHandlers;
    static Map<String, ElementHandler> bgHandlers;
    static Map<String, ElementHandler> bgRefHandlers;
    static Map<String, ElementHandler> bgPrHandlers;
    static Map<String, ElementHandler> spHandlers;
    static Map<String, ElementHandler> spNvHandlers;
    static Map<String, ElementHandler> textBodyHandlers;
    static Map<String, ElementHandler> lstStyleHandlers;
    static Map<String, ElementHandler> txStylesHandlers;
    static Map<String, ElementHandler> titleStyleHandlers;
    static Map<String, ElementHandler> bodyStyleHandlers;
    static Map<String, ElementHandler> defaultTextStyleHandlers;
    static Map<String, ElementHandler> otherStyleHandlers;
    static Map<String, ElementHandler> defPPrHandlers;
    static Map<String, ElementHandler> lvlPPrHandlers;
    static Map<String, ElementHandler> defRPrHandlers;
    static Map<String, ElementHandler> spacingHandlers;
    static Map<String, ElementHandler> spTreeHandlers;
    static Map<String, ElementHandler> grpSpNvHandlers;
    static Map<String, ElementHandler> paraContentHandlers;
    static Map<String, ElementHandler> pPrHandlers;
    static Map<String, ElementHandler> brHandlers;
    static Map<String, ElementHandler> runHandlers;
    static Map<String, ElementHandler> fldHandlers;
    static Map<String, ElementHandler> grpSpPrHandlers;
    static Map<String, ElementHandler> themeHandlers;
    static Map<String, ElementHandler> extraClrSchemeLstHandlers;
    static Map<String, ElementHandler> lt1Handlers;
    static Map<String, ElementHandler> lt2Handlers;
    static Map<String, ElementHandler> dk1Handlers;
    static Map<String, ElementHandler> dk2Handlers;
    static Map<String, ElementHandler> accentHandlers;
    static Map<String, ElementHandler> themeElementsHandlers;
    static Map<String, ElementHandler> fmtSchemeHandlers;
    static Map<String, ElementHandler> clrSchemeHandlers;
    static Map<String, ElementHandler> fontSchemeHandlers;
    static Map<String, ElementHandler> hlinkHandlers;
    static Map<String, ElementHandler> folHlinkHandlers;
    static Map<String, ElementHandler> majorFontHandlers;
    static Map<String, ElementHandler> minorFontHandlers;
    static Map<String, ElementHandler> cViewPrHandlers;
    static Map<String, ElementHandler> spPrHandlers;
    static Map<String, ElementHandler> styleRefHandlers;
    static Map<String, ElementHandler> colorChoiceHandlers;
    static Map<String, ElementHandler> lnHandlers;
    static Map<String, ElementHandler> prstGeomHandlers;
    static Map<String, ElementHandler> custGeomHandlers;
    static Map<String, ElementHandler> ahLstHandlers;
    static Map<String, ElementHandler> ahPolarHandlers;
    static Map<String, ElementHandler> ahXYHandlers;
    static Map<String, ElementHandler> avLstHandlers;
    static Map<String, ElementHandler> gdLstHandlers;
    static Map<String, ElementHandler> cxnLstHandlers;
    static Map<String, ElementHandler> cxnHandlers;
    static Map<String, ElementHandler> pathLstHandlers;
    static Map<String, ElementHandler> pathCmdHandlers;
    static Map<String, ElementHandler> solidFillHandlers;
    static Map<String, ElementHandler> sldLayoutHandlers;
    static Map<String, ElementHandler> xfrmHandlers;
    static Map<String, ElementHandler> nvPrHandlers;
    static Map<String, ElementHandler> grpSpHandlers;
    static Map<String, ElementHandler> cxnSpHandlers;
    static Map<String, ElementHandler> cxnNvHandlers;
    static Map<String, ElementHandler> cNvCxnSpPrHandlers;
    static Map<String, ElementHandler> clrMapOvrHandlers;
    static Map<String, ElementHandler> effectStyleLstHandlers;
    static Map<String, ElementHandler> effectStyleHandlers;
    static Map<String, ElementHandler> outerShdwHandlers;
    static Map<String, ElementHandler> scene3dHandlers;
    static Map<String, ElementHandler> fillOverlayHandlers;
    static Map<String, ElementHandler> prstTxWarpHandlers;
    static Map<String, ElementHandler> cameraHandlers;
    static Map<String, ElementHandler> lightRigHandlers;
    static Map<String, ElementHandler> sp3dHandlers;
    static Map<String, ElementHandler> contourClrHandlers;
    static Map<String, ElementHandler> extrusionClrHandlers;
    static Map<String, ElementHandler> sysSchemeSrgbHandlers;
    static Map<String, ElementHandler> fillStyleLstHandlers;
    static Map<String, ElementHandler> gradFillHandlers;
    static Map<String, ElementHandler> pathHandlers;
    static Map<String, ElementHandler> gsLstHandlers;
    static Map<String, ElementHandler> gsHandlers;
    static Map<String, ElementHandler> bgFillStyleLstHandlers;
    static Map<String, ElementHandler> lnStyleLstHandlers;
    static Map<String, ElementHandler> colorTransformHandlers;
    static Map<String, ElementHandler> bodyPrHandlers;
    static Map<String, ElementHandler> srgbClrHandlers;
    static Map<String, ElementHandler> wholeTblHandlers;
    static Map<String, ElementHandler> tblStyleHandlers;
    static Map<String, ElementHandler> tblPartHandlers;
    static Map<String, ElementHandler> tcStyleHandlers;
    static Map<String, ElementHandler> lastRowHandlers;
    static Map<String, ElementHandler> borderEdgeHandlers;
    static Map<String, ElementHandler> tcPropHandlers;
    static Map<String, ElementHandler> tcTxStyleHandlers;
    static Map<String, ElementHandler> cellFillHandlers;
    static Map<String, ElementHandler> bdrSideHandlers;
    static Map<String, ElementHandler> graphicFrameHandlers;
    static Map<String, ElementHandler> graphicDataHandlers;
    static Map<String, ElementHandler> trHandlers;
    static Map<String, ElementHandler> extraHandlers;
    static Map<String, ElementHandler> tcHandlers;
    static Map<String, ElementHandler> cellTxBodyHandlers;
    static Map<String, ElementHandler> cellRunHandlers;
    static Map<String, ElementHandler> cellParagraphHandlers;
    static Map<String, ElementHandler> tcPrHandlers;
    static Map<String, ElementHandler> tblHandlers;
    static Map<String, ElementHandler> graphicFrameNvHandlers;
    static Map<String, ElementHandler> graphicFrameLocksHandlers;
    static Map<String, ElementHandler> tblPrHandlers;
    static Map<String, ElementHandler> graphicDataChildHandlers;
    static Map<String, ElementHandler> tblGridHandlers;
    static Map<String, ElementHandler> tcBorderLineHandlers;
    static Map<String, ElementHandler> rPrHandlers;
    static Map<String, ElementHandler> tabLstHandlers;
    static Map<String, ElementHandler> csColorHandlers;
    /**
     * Never assigned, so null: the children of a:gridCol are collected as XML nodes, not dispatched.
     */
    static Map<String, ElementHandler> gridColHandlers;
    static Map<String, ElementHandler> tagLstHandlers;
    /**
     * Shared by every parser instance. Each constructor call runs addWholeTableStyle, which hands
     * it a fresh "wholeTable" style under the same key.
     */
    static final TableStyles defaultTableStyles = new TableStyles();

    static {
        defaultTableStyles.styleId = "evsavo-default";
        // This fills handlersByContentType. It must run before any parser is constructed, because
        // startDocument reads that map.
        registerContentTypes();
        // Each put below creates its own handler instance. One class registered under several
        // keys, such as OutlineHandler for the six cell border lines, therefore gives several
        // separate objects.
        presentationChildHandlers = new HashMap<>();
        presentationChildHandlers.put("p:sldSz", new SlideSizeHandler());
        presentationChildHandlers.put("p:defaultTextStyle", new PresentationTextStyleHandler());
        coreHandlers = new HashMap<>();
        coreHandlers.put("dc:creator", new DcCreatorHandler());
        coreHandlers.put("dc:description", new DcDescriptionHandler());
        coreHandlers.put("dc:keywords", new DcKeywordsHandler());
        coreHandlers.put("dc:subject", new DcSubjectHandler());
        coreHandlers.put("dc:title", new DcTitleHandler());
        clrMruHandlers = new HashMap<>();
        clrMruHandlers.put("p:clrMru", new ClrMruHandler());
        srgbClrHandlers = new HashMap<>();
        srgbClrHandlers.put("a:srgbClr", new SrgbClrHandler());
        masterHandlers = new HashMap<>();
        masterHandlers.put("p:cSld", new CommonSlideDataHandler());
        masterHandlers.put("p:txStyles", new MasterTxStylesHandler());
        masterHandlers.put("p:clrMap", new MasterClrMapHandler());
        masterHandlers.put("p:hf", new HfHandler());
        masterHandlers.put("p:sldLayoutIdLst", new MasterLayoutIdLstHandler());
        masterHandlers.put("p:timing", new TemplateTimingHandler());
        masterHandlers.put("p:transition", new MasterTransitionHandler());
        sldLayoutHandlers = new HashMap<>();
        sldLayoutHandlers.put("p:cSld", new CommonSlideDataHandler());
        sldLayoutHandlers.put("p:clrMapOvr", new ClrMapOvrHandler());
        sldLayoutHandlers.put("p:timing", new TemplateTimingHandler());
        sldLayoutHandlers.put("p:hf", new HfHandler());
        slideHandlers = new HashMap<>();
        slideHandlers.put("p:cSld", new CommonSlideDataHandler());
        slideHandlers.put("p:clrMapOvr", new ClrMapOvrHandler());
        slideHandlers.put("p:timing", new SlideTimingHandler());
        slideHandlers.put("p:transition", new SlideTransitionHandler());
        clrMapOvrHandlers = new HashMap<>();
        clrMapOvrHandlers.put("a:masterClrMapping", new MasterClrMappingHandler());
        clrMapOvrHandlers.put("a:overrideClrMapping", new OverrideClrMappingHandler());
        cSldHandlers = new HashMap<>();
        cSldHandlers.put("p:bg", new BgHandler());
        cSldHandlers.put("p:extLst", new CSldExtLstHandler());
        cSldHandlers.put("p:spTree", new ShapeContainerHandler());
        bgHandlers = new HashMap<>();
        bgHandlers.put("p:bgRef", new BgFillStyleHandler());
        bgHandlers.put("p:bgPr", new BgPrHandler());
        bgRefHandlers = new HashMap<>();
        bgRefHandlers.put("a:sysClr", new SysClrHandler());
        bgRefHandlers.put("a:srgbClr", new SrgbClrHandler());
        bgRefHandlers.put("a:schemeClr", new SchemeClrHandler());
        bgPrHandlers = new HashMap<>();
        bgPrHandlers.put("a:solidFill", new SolidFillHandler2());
        bgPrHandlers.put("a:gradFill", new GradFillHandler());
        bgPrHandlers.put("a:blipFill", new PictureFillHandler());
        bgPrHandlers.put("a:noFill", new NoFillHandler());
        bgPrHandlers.put("a:pattFill", new PattFillHandler());
        bgPrHandlers.put("a:effectLst", new EffectListHandler());
        spTreeHandlers = new HashMap<>();
        spTreeHandlers.put("p:sp", new ShapeStartHandler());
        // spTreeHandlers and grpSpHandlers hold the same seven keys with the same handler classes,
        // so the children of a nested p:grpSp are dispatched like those of the top shape tree.
        spTreeHandlers.put("p:nvGrpSpPr", new StateAdvanceHandler());
        spTreeHandlers.put("p:grpSpPr", new GroupSpPrHandler());
        spTreeHandlers.put("p:pic", new PicShapeHandler());
        spTreeHandlers.put("p:graphicFrame", new GraphicFrameHandler());
        spTreeHandlers.put("p:grpSp", new GroupShapeHandler());
        spTreeHandlers.put("p:cxnSp", new CxnSpHandler());
        styleRefHandlers = new HashMap<>();
        styleRefHandlers.put("a:effectRef", new EffectRefHandler());
        styleRefHandlers.put("a:fillRef", new FillRefHandler());
        styleRefHandlers.put("a:fontRef", new FontRefHandler());
        styleRefHandlers.put("a:lnRef", new LineStyleRefHandler());
        colorChoiceHandlers = new HashMap<>();
        colorChoiceHandlers.put("a:schemeClr", new SchemeClrHandler());
        colorChoiceHandlers.put("a:scrgbClr", new ScrgbClrHandler());
        colorChoiceHandlers.put("a:sysClr", new SysClrHandler());
        colorChoiceHandlers.put("a:srgbClr", new SrgbClrHandler());
        colorChoiceHandlers.put("a:prstClr", new PresetColorHandler());
        colorChoiceHandlers.put("a:hslClr", new HslClrHandler());
        tblStyleHandlers = new HashMap<>();
        tblStyleHandlers.put("a:tblStyle", new TableStyleHandler());
        tblPartHandlers = new HashMap<>();
        tblPartHandlers.put("a:wholeTbl", new WholeTableStyleHandler());
        tblPartHandlers.put("a:band1H", new Band1HorizontalHandler());
        tblPartHandlers.put("a:band2H", new Band2HorizontalHandler());
        tblPartHandlers.put("a:band1V", new Band1VerticalHandler());
        tblPartHandlers.put("a:band2V", new Band2VerticalHandler());
        tblPartHandlers.put("a:lastCol", new LastColHandler());
        tblPartHandlers.put("a:firstCol", new FirstColHandler());
        tblPartHandlers.put("a:lastRow", new TableLastRowHandler());
        tblPartHandlers.put("a:firstRow", new FirstRowHandler());
        tcStyleHandlers = new HashMap<>();
        tcStyleHandlers.put("a:tcStyle", new TcStyleHandler());
        tcStyleHandlers.put("a:tcTxStyle", new CellTextStyleHandler());
        // lastRowHandlers and wholeTblHandlers register the same a:tcStyle and a:tcTxStyle handler
        // classes as tcStyleHandlers.
        lastRowHandlers = new HashMap<>();
        lastRowHandlers.put("a:tcStyle", new TcStyleHandler());
        lastRowHandlers.put("a:tcTxStyle", new CellTextStyleHandler());
        wholeTblHandlers = new HashMap<>();
        wholeTblHandlers.put("a:tcTxStyle", new CellTextStyleHandler());
        wholeTblHandlers.put("a:tcStyle", new TcStyleHandler());
        tcPropHandlers = new HashMap<>();
        tcPropHandlers.put("a:fill", new TcStyleFillHandler());
        tcPropHandlers.put("a:tcBdr", new TcBdrHandler());
        borderEdgeHandlers = new HashMap<>();
        borderEdgeHandlers.put("a:left", new TcBdrLeftHandler());
        borderEdgeHandlers.put("a:right", new TcBdrRightHandler());
        borderEdgeHandlers.put("a:top", new TcBdrTopHandler());
        borderEdgeHandlers.put("a:bottom", new TcBdrBottomHandler());
        borderEdgeHandlers.put("a:insideH", new TcBdrInsideHHandler());
        borderEdgeHandlers.put("a:insideV", new TcBdrInsideVHandler());
        tcTxStyleHandlers = new HashMap<>();
        tcTxStyleHandlers.put("a:fontRef", new FontRefHandler());
        tcTxStyleHandlers.put("a:schemeClr", new SchemeClrHandler());
        tcTxStyleHandlers.put("a:srgbClr", new SrgbClrHandler());
        tcTxStyleHandlers.put("a:sysClr", new SysClrHandler());
        cellFillHandlers = new HashMap<>();
        cellFillHandlers.put("a:solidFill", new SolidFillHandler2());
        cellFillHandlers.put("a:noFill", new NoFillHandler());
        bdrSideHandlers = new HashMap<>();
        bdrSideHandlers.put("a:ln", new LineBorderHandler());
        graphicFrameHandlers = new HashMap<>();
        graphicFrameHandlers.put("p:nvGraphicFramePr", new GraphicFramePropertiesHandler());
        graphicFrameHandlers.put("p:xfrm", new TransformHandler());
        graphicFrameHandlers.put("a:graphic", new GraphicHandler());
        graphicFrameNvHandlers = new HashMap<>();
        graphicFrameNvHandlers.put("p:cNvPr", new CNvPrHandler2());
        graphicFrameNvHandlers.put("p:cNvGraphicFramePr", new GraphicFramePrHandler());
        graphicFrameNvHandlers.put("p:nvPr", new NonVisualPropertiesHandler());
        graphicFrameLocksHandlers = new HashMap<>();
        graphicFrameLocksHandlers.put("a:graphicFrameLocks", new GraphicFrameLocksHandler());
        graphicDataHandlers = new HashMap<>();
        graphicDataHandlers.put("a:graphicData", new GraphicDataHandler());
        graphicDataChildHandlers = new HashMap<>();
        graphicDataChildHandlers.put("a:tbl", new TblHandler());
        graphicDataChildHandlers.put("c:chart", new ChartRefHandler());
        tblHandlers = new HashMap<>();
        // In a graphic frame's a:tbl, a:tblPr goes to TableStyleHandler, the same class that
        // a:tblStyle uses in a table styles part.
        tblHandlers.put("a:tblPr", new TableStyleHandler());
        tblHandlers.put("a:tblGrid", new TblGridHandler());
        tblHandlers.put("a:tr", new TrHandler());
        tblPrHandlers = new HashMap<>();
        tblPrHandlers.put("a:tableStyleId", new TableStyleIdTextHandler());
        tblGridHandlers = new HashMap<>();
        tblGridHandlers.put("a:gridCol", new TableGridColHandler());
        trHandlers = new HashMap<>();
        trHandlers.put("a:tc", new TcHandler());
        tcHandlers = new HashMap<>();
        tcHandlers.put("a:txBody", new CellTxBodyHandler());
        tcHandlers.put("a:tcPr", new TableCellBordersHandler());
        cellTxBodyHandlers = new HashMap<>();
        cellTxBodyHandlers.put("a:p", new CellParagraphHandler());
        cellParagraphHandlers = new HashMap<>();
        cellParagraphHandlers.put("a:pPr", new ParaPPrHandler());
        cellParagraphHandlers.put("a:r", new CellRunHandler());
        cellParagraphHandlers.put("a:endParaRPr", new ParaEndRPrHandler());
        cellRunHandlers = new HashMap<>();
        cellRunHandlers.put("a:rPr", new RunPropertiesHandler());
        cellRunHandlers.put("a:t", new TextCharsHandler());
        tcPrHandlers = new HashMap<>();
        tcPrHandlers.put("a:lnL", new OutlineHandler());
        tcPrHandlers.put("a:lnR", new OutlineHandler());
        tcPrHandlers.put("a:lnT", new OutlineHandler());
        tcPrHandlers.put("a:lnB", new OutlineHandler());
        tcPrHandlers.put("a:lnTlToBr", new OutlineHandler());
        tcPrHandlers.put("a:lnBlToTr", new OutlineHandler());
        tcPrHandlers.put("a:solidFill", new SolidFillHandler2());
        tcPrHandlers.put("a:noFill", new NoFillHandler());
        tcBorderLineHandlers = new HashMap<>();
        tcBorderLineHandlers.put("a:bevel", new BevelHandler());
        tcBorderLineHandlers.put("a:custDash", new CustomDashHandler());
        tcBorderLineHandlers.put("a:gradFill", new GradFillHandler());
        tcBorderLineHandlers.put("a:headEnd", new HeadEndHandler());
        tcBorderLineHandlers.put("a:miter", new MiterHandler());
        tcBorderLineHandlers.put("a:noFill", new NoFillHandler());
        tcBorderLineHandlers.put("a:pattFill", new PattFillHandler());
        tcBorderLineHandlers.put("a:prstDash", new PresetDashHandler());
        tcBorderLineHandlers.put("a:round", new RoundHandler());
        tcBorderLineHandlers.put("a:solidFill", new SolidFillHandler2());
        tcBorderLineHandlers.put("a:tailEnd", new TailEndHandler());
        picHandlers = new HashMap<>();
        picHandlers.put("p:nvPicPr", new NvPicPrHandler());
        picHandlers.put("p:blipFill", new PictureFillHandler());
        picHandlers.put("p:spPr", new PictureHandler());
        picNvHandlers = new HashMap<>();
        // Pictures use CNvPrHandler for p:cNvPr, while shapes, groups, connectors and graphic
        // frames use CNvPrHandler2 for the same element.
        picNvHandlers.put("p:cNvPr", new CNvPrHandler());
        picNvHandlers.put("p:cNvPicPr", new CNvPicPrHandler());
        picNvHandlers.put("p:nvPr", new NonVisualPropertiesHandler());
        cNvPicPrHandlers = new HashMap<>();
        cNvPicPrHandlers.put("a:picLocks", new PicLocksHandler());
        blipFillHandlers = new HashMap<>();
        blipFillHandlers.put("a:blip", new BlipEmbedHandler());
        blipFillHandlers.put("a:stretch", new BlipStretchHandler());
        blipFillHandlers.put("a:srcRect", new SrcRectHandler());
        blipFillHandlers.put("a:tile", new TileRectHandler());
        blipHandlers = new HashMap<>();
        blipHandlers.put("a:duotone", new DuotoneHandler());
        duotoneHandlers = new HashMap<>();
        duotoneHandlers.put("a:schemeClr", new SchemeClrHandler());
        stretchHandlers = new HashMap<>();
        stretchHandlers.put("a:fillRect", new FillRectHandler());
        grpSpNvHandlers = new HashMap<>();
        grpSpNvHandlers.put("p:cNvPr", new CNvPrHandler2());
        grpSpNvHandlers.put("p:cNvGrpSpPr", new GrpSpPrHandler());
        grpSpNvHandlers.put("p:nvPr", new NonVisualPropertiesHandler());
        cNvSpPrHandlers = new HashMap<>();
        cNvSpPrHandlers.put("a:spLocks", new NonVisualLocksHandler());
        emptyHandlers = new HashMap<>();
        nvPrHandlers = new HashMap<>();
        nvPrHandlers.put("p:ph", new PlaceholderHandler());
        grpSpHandlers = new HashMap<>();
        grpSpHandlers.put("p:cxnSp", new CxnSpHandler());
        grpSpHandlers.put("p:graphicFrame", new GraphicFrameHandler());
        grpSpHandlers.put("p:grpSp", new GroupShapeHandler());
        grpSpHandlers.put("p:grpSpPr", new GroupSpPrHandler());
        grpSpHandlers.put("p:nvGrpSpPr", new StateAdvanceHandler());
        grpSpHandlers.put("p:pic", new PicShapeHandler());
        grpSpHandlers.put("p:sp", new ShapeStartHandler());
        cxnSpHandlers = new HashMap<>();
        cxnSpHandlers.put("p:nvCxnSpPr", new NvCxnSpPrHandler());
        cxnSpHandlers.put("p:spPr", new ShapeAttributesHandler());
        cxnSpHandlers.put("p:style", new ShapeStyleRefHandler());
        cxnNvHandlers = new HashMap<>();
        cxnNvHandlers.put("p:cNvPr", new CNvPrHandler2());
        cxnNvHandlers.put("p:cNvCxnSpPr", new CxnSpPrHandler());
        cxnNvHandlers.put("p:nvPr", new NonVisualPropertiesHandler());
        cNvCxnSpPrHandlers = new HashMap<>();
        cNvCxnSpPrHandlers.put("a:spLocks", new NonVisualLocksHandler());
        grpSpPrHandlers = new HashMap<>();
        grpSpPrHandlers.put("a:xfrm", new TransformHandler2());
        spHandlers = new HashMap<>();
        spHandlers.put("p:txBody", new TextboxShapeHandler());
        spHandlers.put("p:nvSpPr", new StateChangeHandler());
        spHandlers.put("p:spPr", new ShapeAttributesHandler());
        spHandlers.put("p:style", new ShapeStyleRefHandler());
        spNvHandlers = new HashMap<>();
        spNvHandlers.put("p:cNvPr", new CNvPrHandler2());
        spNvHandlers.put("p:cNvSpPr", new CNvSpPrHandler());
        spNvHandlers.put("p:nvPr", new NonVisualPropertiesHandler());
        spPrHandlers = new HashMap<>();
        spPrHandlers.put("a:xfrm", new TransformHandler2());
        spPrHandlers.put("a:ln", new LnHandler());
        spPrHandlers.put("a:prstGeom", new PresetGeometryHandler());
        spPrHandlers.put("a:custGeom", new CustGeomHandler());
        spPrHandlers.put("a:noFill", new NoFillHandler());
        spPrHandlers.put("a:effectLst", new EffectListHandler());
        spPrHandlers.put("a:gradFill", new GradFillHandler());
        spPrHandlers.put("a:solidFill", new SolidFillHandler2());
        spPrHandlers.put("a:blipFill", new PictureFillHandler());
        spPrHandlers.put("a:scene3d", new Scene3dHandler());
        spPrHandlers.put("a:sp3d", new Sp3dHandler());
        prstGeomHandlers = new HashMap<>();
        prstGeomHandlers.put("a:avLst", new GeomAdjustHandler());
        custGeomHandlers = new HashMap<>();
        custGeomHandlers.put("a:avLst", new GeomAdjustHandler());
        custGeomHandlers.put("a:ahLst", new AhLstHandler());
        custGeomHandlers.put("a:cxnLst", new ConnectionListHandler());
        custGeomHandlers.put("a:gdLst", new GdLstHandler());
        custGeomHandlers.put("a:pathLst", new PathListHandler());
        custGeomHandlers.put("a:rect", new GeomRectHandler());
        ahLstHandlers = new HashMap<>();
        ahLstHandlers.put("a:ahPolar", new AhPolarHandler());
        ahLstHandlers.put("a:ahXY", new AhXYHandler());
        ahPolarHandlers = new HashMap<>();
        ahPolarHandlers.put("a:pos", new ConnectionPointHandler());
        ahXYHandlers = new HashMap<>();
        ahXYHandlers.put("a:pos", new ConnectionPointHandler());
        avLstHandlers = new HashMap<>();
        avLstHandlers.put("a:gd", new ShapeGuideHandler());
        gdLstHandlers = new HashMap<>();
        gdLstHandlers.put("a:gd", new ShapeGuideHandler());
        cxnLstHandlers = new HashMap<>();
        cxnLstHandlers.put("a:cxn", new ConnectionHandler());
        cxnHandlers = new HashMap<>();
        cxnHandlers.put("a:pos", new ConnectionPointHandler());
        pathLstHandlers = new HashMap<>();
        pathLstHandlers.put("a:path", new PathHandler());
        pathHandlers = new HashMap<>();
        pathHandlers.put("a:fillToRect", new FillToRectHandler());
        pathHandlers.put("a:arcTo", new ArcToHandler());
        pathHandlers.put("a:close", new PathCloseHandler());
        pathHandlers.put("a:cubicBezTo", new CubicBezierHandler());
        pathHandlers.put("a:lnTo", new LineToHandler());
        pathHandlers.put("a:moveTo", new MoveToHandler());
        pathHandlers.put("a:quadBezTo", new QuadBezierHandler());
        pathCmdHandlers = new HashMap<>();
        pathCmdHandlers.put("a:pt", new PathPointHandler());
        lnHandlers = new HashMap<>();
        lnHandlers.put("a:solidFill", new SolidFillHandler2());
        // Under a:ln, the keys a:noFill, a:miter, a:headEnd and a:tailEnd use Ln-specific handler
        // classes, while the same names in tcBorderLineHandlers use the general ones.
        lnHandlers.put("a:noFill", new LnNoFillHandler());
        lnHandlers.put("a:miter", new LnMiterHandler());
        lnHandlers.put("a:headEnd", new LnHeadEndHandler());
        lnHandlers.put("a:tailEnd", new LnTailEndHandler());
        lnHandlers.put("a:prstDash", new PresetDashHandler());
        lnHandlers.put("a:gradFill", new GradFillHandler());
        lnHandlers.put("a:round", new RoundHandler());
        solidFillHandlers = new HashMap<>();
        solidFillHandlers.put("a:schemeClr", new SchemeClrHandler());
        solidFillHandlers.put("a:srgbClr", new SrgbClrHandler());
        xfrmHandlers = new HashMap<>();
        xfrmHandlers.put("a:off", new OffsetHandler());
        xfrmHandlers.put("a:ext", new ExtHandler());
        xfrmHandlers.put("a:chOff", new ChOffHandler());
        xfrmHandlers.put("a:chExt", new ChExtHandler());
        textBodyHandlers = new HashMap<>();
        textBodyHandlers.put("a:p", new ParagraphHandler2());
        textBodyHandlers.put("a:bodyPr", new BodyHandler());
        textBodyHandlers.put("a:lstStyle", new ListStyleHandler());
        bodyPrHandlers = new HashMap<>();
        bodyPrHandlers.put("a:normAutofit", new NormAutofitHandler());
        bodyPrHandlers.put("a:scene3d", new Scene3dHandler());
        bodyPrHandlers.put("a:sp3d", new Sp3dHandler());
        bodyPrHandlers.put("a:prstTxWarp", new PresetTextWarpHandler());
        bodyPrHandlers.put("a:spAutoFit", new AutoFitHandler());
        txStylesHandlers = new HashMap<>();
        txStylesHandlers.put("p:titleStyle", new TitleStyleHandler());
        txStylesHandlers.put("p:bodyStyle", new BodyStyleHandler());
        txStylesHandlers.put("p:otherStyle", new OtherStyleHandler());
        // The four text-style maps share the nine a:lvlNpPr keys, each with its own
        // ListLevelPPrHandler. They differ in their extra keys: lstStyle, titleStyle and bodyStyle
        // add a:extLst, defaultTextStyle adds a:defPPr, and otherStyle adds both.
        lstStyleHandlers = new HashMap<>();
        lstStyleHandlers.put("a:lvl1pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:lvl2pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:lvl3pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:lvl4pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:lvl5pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:lvl6pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:lvl7pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:lvl8pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:lvl9pPr", new ListLevelPPrHandler());
        lstStyleHandlers.put("a:extLst", new ExtLstHandler());
        titleStyleHandlers = new HashMap<>();
        titleStyleHandlers.put("a:lvl1pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:lvl2pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:lvl3pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:lvl4pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:lvl5pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:lvl6pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:lvl7pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:lvl8pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:lvl9pPr", new ListLevelPPrHandler());
        titleStyleHandlers.put("a:extLst", new ExtLstHandler());
        bodyStyleHandlers = new HashMap<>();
        bodyStyleHandlers.put("a:lvl1pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:lvl2pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:lvl3pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:lvl4pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:lvl5pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:lvl6pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:lvl7pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:lvl8pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:lvl9pPr", new ListLevelPPrHandler());
        bodyStyleHandlers.put("a:extLst", new ExtLstHandler());
        defaultTextStyleHandlers = new HashMap<>();
        defaultTextStyleHandlers.put("a:lvl1pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:lvl2pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:lvl3pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:lvl4pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:lvl5pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:lvl6pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:lvl7pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:lvl8pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:lvl9pPr", new ListLevelPPrHandler());
        defaultTextStyleHandlers.put("a:defPPr", new DefPPrHandler());
        otherStyleHandlers = new HashMap<>();
        otherStyleHandlers.put("a:lvl1pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:lvl2pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:lvl3pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:lvl4pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:lvl5pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:lvl6pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:lvl7pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:lvl8pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:lvl9pPr", new ListLevelPPrHandler());
        otherStyleHandlers.put("a:defPPr", new DefPPrHandler());
        otherStyleHandlers.put("a:extLst", new ExtLstHandler());
        defPPrHandlers = new HashMap<>();
        defPPrHandlers.put("a:defRPr", new DefRPrHandler());
        // lvlPPrHandlers and pPrHandlers both cover bullet and spacing children, but they map
        // a:buFont and a:buChar to different handler classes. Only lvlPPrHandlers has a:buClr and
        // a:buSzPct. Only pPrHandlers has a:buAutoNum, a:lnSpc, a:buClrTx, a:buSzTx and a:tabLst.
        lvlPPrHandlers = new HashMap<>();
        lvlPPrHandlers.put("a:buNone", new BulletNoneHandler());
        lvlPPrHandlers.put("a:defRPr", new PPrDefRPrHandler());
        lvlPPrHandlers.put("a:spcBef", new SpcBefHandler());
        lvlPPrHandlers.put("a:spcAft", new SpcAftHandler());
        lvlPPrHandlers.put("a:buFont", new BulletFontHandler());
        lvlPPrHandlers.put("a:buChar", new BulletCharHandler());
        lvlPPrHandlers.put("a:buClr", new BuClrHandler());
        lvlPPrHandlers.put("a:buSzPct", new BuSzPctHandler());
        lvlPPrHandlers.put("a:buFontTx", new BulletFontTextHandler());
        defRPrHandlers = new HashMap<>();
        defRPrHandlers.put("a:solidFill", new SolidFillHandler2());
        defRPrHandlers.put("a:latin", new RunLatinFontHandler());
        defRPrHandlers.put("a:ea", new EastAsianFontHandler());
        defRPrHandlers.put("a:cs", new ComplexScriptFontHandler());
        defRPrHandlers.put("a:ln", new LineStyleListHandler());
        defRPrHandlers.put("a:effectLst", new EffectListHandler());
        spacingHandlers = new HashMap<>();
        spacingHandlers.put("a:spcPct", new SpacingPercentHandler());
        spacingHandlers.put("a:spcPts", new SpacingPointsHandler());
        paraContentHandlers = new HashMap<>();
        paraContentHandlers.put("a:r", new TextRunHandler());
        paraContentHandlers.put("a:endParaRPr", new ParaEndRPrHandler());
        paraContentHandlers.put("a:pPr", new ParaPPrHandler());
        paraContentHandlers.put("a:fld", new TextFieldHandler());
        paraContentHandlers.put("a:br", new BrHandler());
        pPrHandlers = new HashMap<>();
        pPrHandlers.put("a:buFont", new BulletFontHandler2());
        pPrHandlers.put("a:buAutoNum", new BulletAutoNumHandler());
        pPrHandlers.put("a:buChar", new BulletCharHandler2());
        pPrHandlers.put("a:lnSpc", new LnSpcHandler());
        pPrHandlers.put("a:spcBef", new SpcBefHandler());
        pPrHandlers.put("a:spcAft", new SpcAftHandler());
        pPrHandlers.put("a:buClrTx", new BulletColorTextHandler());
        pPrHandlers.put("a:buSzTx", new BuSzTxHandler());
        pPrHandlers.put("a:buFontTx", new BulletFontTextHandler());
        pPrHandlers.put("a:buNone", new BulletNoneHandler());
        pPrHandlers.put("a:tabLst", new TabLstHandler());
        pPrHandlers.put("a:defRPr", new PPrDefRPrHandler());
        brHandlers = new HashMap<>();
        brHandlers.put("a:rPr", new RunElementHandler());
        csColorHandlers = new HashMap<>();
        csColorHandlers.put("a:schemeClr", new SchemeClrHandler());
        tabLstHandlers = new HashMap<>();
        tabLstHandlers.put("a:tab", new TabHandler());
        // runHandlers and fldHandlers use the same handler classes for a:t and a:rPr. A field also
        // accepts a:pPr.
        runHandlers = new HashMap<>();
        runHandlers.put("a:t", new TextRunCharacters());
        runHandlers.put("a:rPr", new RunElementHandler());
        fldHandlers = new HashMap<>();
        fldHandlers.put("a:t", new TextRunCharacters());
        fldHandlers.put("a:rPr", new RunElementHandler());
        fldHandlers.put("a:pPr", new ParaPPrHandler());
        // rPrHandlers and endParaRPrHandlers differ only in a:hlinkClick, which is registered just
        // for a run's a:rPr.
        rPrHandlers = new HashMap<>();
        rPrHandlers.put("a:latin", new RunLatinFontHandler());
        rPrHandlers.put("a:cs", new ComplexScriptFontHandler());
        rPrHandlers.put("a:solidFill", new SolidFillHandler2());
        rPrHandlers.put("a:ln", new LnHandler());
        rPrHandlers.put("a:noFill", new NoFillHandler());
        rPrHandlers.put("a:effectLst", new EffectListHandler());
        rPrHandlers.put("a:hlinkClick", new HyperlinkRelHandler());
        endParaRPrHandlers = new HashMap<>();
        endParaRPrHandlers.put("a:latin", new RunLatinFontHandler());
        endParaRPrHandlers.put("a:cs", new ComplexScriptFontHandler());
        endParaRPrHandlers.put("a:solidFill", new SolidFillHandler2());
        endParaRPrHandlers.put("a:ln", new LnHandler());
        endParaRPrHandlers.put("a:noFill", new NoFillHandler());
        endParaRPrHandlers.put("a:effectLst", new EffectListHandler());
        themeHandlers = new HashMap<>();
        themeHandlers.put("a:themeElements", new IgnoredElementHandler());
        themeHandlers.put("a:extraClrSchemeLst", new ExtraSchemeHandler());
        themeHandlers.put("a:objectDefaults", new ThemeObjectDefaultsHandler());
        extraClrSchemeLstHandlers = new HashMap<>();
        extraClrSchemeLstHandlers.put("a:extraClrScheme", new ExtraClrSchemeHandler());
        themeElementsHandlers = new HashMap<>();
        themeElementsHandlers.put("a:fontScheme", new MajorMinorFontHandler());
        themeElementsHandlers.put("a:clrScheme", new ThemeClrSchemeHandler());
        themeElementsHandlers.put("a:fmtScheme", new FormatSchemeHandler());
        clrSchemeHandlers = new HashMap<>();
        clrSchemeHandlers.put("a:accent1", new Accent1Handler());
        clrSchemeHandlers.put("a:accent2", new Accent2Handler());
        clrSchemeHandlers.put("a:accent3", new Accent3Handler());
        clrSchemeHandlers.put("a:accent4", new Accent4Handler());
        clrSchemeHandlers.put("a:accent5", new Accent5Handler());
        clrSchemeHandlers.put("a:accent6", new Accent6Handler());
        clrSchemeHandlers.put("a:hlink", new HlinkHandler());
        clrSchemeHandlers.put("a:folHlink", new FolHlinkHandler());
        clrSchemeHandlers.put("a:dk1", new Dark1ColorHandler());
        clrSchemeHandlers.put("a:dk2", new Dark2ColorHandler());
        clrSchemeHandlers.put("a:lt1", new Light1ColorHandler());
        clrSchemeHandlers.put("a:lt2", new Light2ColorHandler());
        hlinkHandlers = new HashMap<>();
        hlinkHandlers.put("a:srgbClr", new SrgbClrHandler());
        folHlinkHandlers = new HashMap<>();
        folHlinkHandlers.put("a:srgbClr", new SrgbClrHandler());
        accentHandlers = new HashMap<>();
        accentHandlers.put("a:srgbClr", new SrgbClrHandler());
        dk1Handlers = new HashMap<>();
        dk1Handlers.put("a:sysClr", new SysClrHandler());
        dk1Handlers.put("a:srgbClr", new SrgbClrHandler());
        dk2Handlers = new HashMap<>();
        dk2Handlers.put("a:sysClr", new SysClrHandler());
        dk2Handlers.put("a:srgbClr", new SrgbClrHandler());
        lt1Handlers = new HashMap<>();
        lt1Handlers.put("a:sysClr", new SysClrHandler());
        lt1Handlers.put("a:srgbClr", new SrgbClrHandler());
        lt2Handlers = new HashMap<>();
        lt2Handlers.put("a:sysClr", new SysClrHandler());
        lt2Handlers.put("a:srgbClr", new SrgbClrHandler());
        fontSchemeHandlers = new HashMap<>();
        fontSchemeHandlers.put("a:majorFont", new MajorFontHandler());
        fontSchemeHandlers.put("a:minorFont", new MinorFontHandler());
        majorFontHandlers = new HashMap<>();
        majorFontHandlers.put("a:latin", new MajorFontLatinHandler());
        majorFontHandlers.put("a:ea", new EastAsianFontHandler());
        majorFontHandlers.put("a:cs", new ComplexScriptFontHandler());
        majorFontHandlers.put("a:font", new FontHandler());
        minorFontHandlers = new HashMap<>();
        minorFontHandlers.put("a:latin", new MinorFontLatinHandler());
        minorFontHandlers.put("a:ea", new EastAsianFontHandler());
        minorFontHandlers.put("a:cs", new ComplexScriptFontHandler());
        minorFontHandlers.put("a:font", new FontHandler());
        fmtSchemeHandlers = new HashMap<>();
        fmtSchemeHandlers.put("a:effectStyleLst", new EffectStyleListHandler());
        fmtSchemeHandlers.put("a:lnStyleLst", new ThemeLineStyleListHandler());
        fmtSchemeHandlers.put("a:fillStyleLst", new FillStyleLstHandler());
        fmtSchemeHandlers.put("a:bgFillStyleLst", new BgFillStyleListHandler());
        effectStyleLstHandlers = new HashMap<>();
        effectStyleLstHandlers.put("a:effectStyle", new EffectStyleHandler());
        effectStyleHandlers = new HashMap<>();
        effectStyleHandlers.put("a:effectLst", new EffectListHandler());
        effectStyleHandlers.put("a:scene3d", new Scene3dHandler());
        effectStyleHandlers.put("a:sp3d", new Sp3dHandler());
        outerShdwHandlers = new HashMap<>();
        outerShdwHandlers.put("a:outerShdw", new OuterShadowHandler());
        outerShdwHandlers.put("a:fillOverlay", new FillOverlayHandler());
        fillOverlayHandlers = new HashMap<>();
        fillOverlayHandlers.put("a:gradFill", new GradFillHandler());
        scene3dHandlers = new HashMap<>();
        scene3dHandlers.put("a:srgbClr", new SrgbClrHandler());
        scene3dHandlers.put("a:schemeClr", new SchemeClrHandler());
        prstTxWarpHandlers = new HashMap<>();
        prstTxWarpHandlers.put("a:camera", new CameraHandler());
        prstTxWarpHandlers.put("a:lightRig", new LightRigHandler());
        cameraHandlers = new HashMap<>();
        cameraHandlers.put("a:avLst", new GeomAdjustHandler());
        lightRigHandlers = new HashMap<>();
        lightRigHandlers.put("a:rot", new SceneRotationHandler());
        sp3dHandlers = new HashMap<>();
        sp3dHandlers.put("a:rot", new SceneRotationHandler());
        contourClrHandlers = new HashMap<>();
        contourClrHandlers.put("a:bevelT", new BevelTopHandler());
        contourClrHandlers.put("a:bevelB", new BevelBottomHandler());
        contourClrHandlers.put("a:contourClr", new ContourColorHandler());
        contourClrHandlers.put("a:extrusionClr", new ExtrusionClrHandler());
        extrusionClrHandlers = new HashMap<>();
        extrusionClrHandlers.put("a:schemeClr", new SchemeClrHandler());
        extrusionClrHandlers.put("a:srgbClr", new SrgbClrHandler());
        extrusionClrHandlers.put("a:sysClr", new SysClrHandler());
        sysSchemeSrgbHandlers = new HashMap<>();
        sysSchemeSrgbHandlers.put("a:schemeClr", new SchemeClrHandler());
        sysSchemeSrgbHandlers.put("a:srgbClr", new SrgbClrHandler());
        sysSchemeSrgbHandlers.put("a:sysClr", new SysClrHandler());
        fillStyleLstHandlers = new HashMap<>();
        fillStyleLstHandlers.put("a:solidFill", new SolidFillHandler2());
        fillStyleLstHandlers.put("a:gradFill", new GradFillHandler());
        gradFillHandlers = new HashMap<>();
        gradFillHandlers.put("a:gsLst", new GsLstHandler());
        gradFillHandlers.put("a:lin", new LinHandler());
        gradFillHandlers.put("a:path", new PathHandler());
        gradFillHandlers.put("a:tileRect", new GradientTileRectHandler());
        gsLstHandlers = new HashMap<>();
        gsLstHandlers.put("a:gs", new GsHandler());
        gsHandlers = new HashMap<>();
        gsHandlers.put("a:schemeClr", new SchemeClrHandler());
        gsHandlers.put("a:scrgbClr", new ScrgbClrHandler());
        gsHandlers.put("a:sysClr", new SysClrHandler());
        gsHandlers.put("a:srgbClr", new SrgbClrHandler());
        gsHandlers.put("a:prstClr", new PresetColorHandler());
        gsHandlers.put("a:hslClr", new HslClrHandler());
        // Each of the 28 colour transform elements listed here gets its own handler class.
        colorTransformHandlers = new HashMap<>();
        colorTransformHandlers.put("a:alpha", new AlphaHandler());
        colorTransformHandlers.put("a:alphaMod", new AlphaModHandler());
        colorTransformHandlers.put("a:alphaOff", new AlphaOffHandler());
        colorTransformHandlers.put("a:blue", new BlueHandler());
        colorTransformHandlers.put("a:blueMod", new BlueModHandler());
        colorTransformHandlers.put("a:blueOff", new BlueOffHandler());
        colorTransformHandlers.put("a:comp", new CompHandler());
        colorTransformHandlers.put("a:gamma", new GammaHandler());
        colorTransformHandlers.put("a:gray", new GrayHandler());
        colorTransformHandlers.put("a:green", new GreenHandler());
        colorTransformHandlers.put("a:greenMod", new GreenModHandler());
        colorTransformHandlers.put("a:greenOff", new GreenOffHandler());
        colorTransformHandlers.put("a:hue", new HueHandler());
        colorTransformHandlers.put("a:hueMod", new HueModHandler());
        colorTransformHandlers.put("a:hueOff", new HueOffHandler());
        colorTransformHandlers.put("a:inv", new InvHandler());
        colorTransformHandlers.put("a:invGamma", new InvGammaHandler());
        colorTransformHandlers.put("a:lum", new LuminanceHandler());
        colorTransformHandlers.put("a:lumMod", new LumModHandler());
        colorTransformHandlers.put("a:lumOff", new LumOffHandler());
        colorTransformHandlers.put("a:red", new RedHandler());
        colorTransformHandlers.put("a:redMod", new RedModHandler());
        colorTransformHandlers.put("a:redOff", new RedOffsetHandler());
        colorTransformHandlers.put("a:sat", new SaturationHandler());
        colorTransformHandlers.put("a:satMod", new SaturationModHandler());
        colorTransformHandlers.put("a:satOff", new SaturationOffsetHandler());
        colorTransformHandlers.put("a:shade", new ShadeHandler());
        colorTransformHandlers.put("a:tint", new TintHandler());
        bgFillStyleLstHandlers = new HashMap<>();
        bgFillStyleLstHandlers.put("a:solidFill", new SolidFillHandler2());
        bgFillStyleLstHandlers.put("a:gradFill", new GradFillHandler());
        bgFillStyleLstHandlers.put("a:blipFill", new PictureFillHandler());
        // In a background fill style list, a:grpFill, a:noFill and a:pattFill all go to
        // ClearBgFillHandler, each key with its own instance.
        bgFillStyleLstHandlers.put("a:grpFill", new ClearBgFillHandler());
        bgFillStyleLstHandlers.put("a:noFill", new ClearBgFillHandler());
        bgFillStyleLstHandlers.put("a:pattFill", new ClearBgFillHandler());
        lnStyleLstHandlers = new HashMap<>();
        lnStyleLstHandlers.put("a:ln", new LineStyleListHandler());
        viewPrHandlers = new HashMap<>();
        viewPrHandlers.put("p:gridSpacing", new GridSpacingHandler());
        viewPrHandlers.put("p:normalViewPr", new NormalViewPrHandler());
        viewPrHandlers.put("p:slideViewPr", new SlideViewPrHandler());
        viewPrHandlers.put("p:notesTextViewPr", new NotesTextViewPrHandler());
        slideViewPrHandlers = new HashMap<>();
        slideViewPrHandlers.put("p:cSldViewPr", new CSldViewPrHandler());
        cSldViewPrHandlers = new HashMap<>();
        cSldViewPrHandlers.put("p:cViewPr", new ShapeChildHandler());
        cSldViewPrHandlers.put("p:guideLst", new GuideLstHandler());
        cViewPrHandlers = new HashMap<>();
        cViewPrHandlers.put("p:origin", new OriginHandler());
        cViewPrHandlers.put("p:scale", new ScaleHandler());
        guideLstHandlers = new HashMap<>();
        guideLstHandlers.put("p:guide", new ViewGuideHandler());
        scaleHandlers = new HashMap<>();
        scaleHandlers.put("a:sx", new SxHandler());
        scaleHandlers.put("a:sy", new SyHandler());
        normalViewPrHandlers = new HashMap<>();
        normalViewPrHandlers.put("p:restoredLeft", new RestoredLeftHandler());
        normalViewPrHandlers.put("p:restoredTop", new RestoredTopHandler());
        notesTextViewPrHandlers = new HashMap<>();
        notesTextViewPrHandlers.put("p:cViewPr", new CViewPrHandler());
        viewPropsHandlers2 = new HashMap<>();
        viewPropsHandlers2.put("p:cSldViewPr", new CSldViewPrHandler());
        tagLstHandlers = new HashMap<>();
        tagLstHandlers.put("p:tag", new AutoTagProfileHandler());
    }

    /**
     * Builds the default table's "wholeTable" style with a single border in grey 7F7F7F. The width
     * value 30 is passed to setWidth as it stands. The style goes into the static
     * defaultTableStyles.
     */
    static void addWholeTableStyle(DocHeader hdr) {
        int borderWidth = 30;
        int borderType = Border.SINGLE;
        String defaultBorderColor = "7F7F7F";
        TableStyle wholeTable = new TableStyle("wholeTable");
        defaultTableStyles.setTableStyle("wholeTable", wholeTable);
        // The table border has the four sides plus horizontal and vertical, and no between
        // border; each side gets the same type, width and colour.
        BorderProperty borders = wholeTable.getTableProps().getBorder();
        borders.setType(borderType);
        borders.setWidth(borderWidth);
        // RgbColor is given the hex digits behind a "0x" prefix, here "0x7F7F7F". The parser
        // builds every RgbColor from an a:srgbClr val in the same way.
        borders.setColor(new RgbColor("0x" + defaultBorderColor));
    }

    /**
     * The constructor replaces this with the default.image.dpi report property when that property
     * is numeric.
     */
    int defaultDpi = 96;
    /**
     * The next id for a ParaList made by applyBulletList or applyListParagraph, so lists get ids
     * 0, 1, 2 in the order they are created.
     */
    int listCounter = 0;

    /**
     * load swaps in the package being read and restores this value afterwards.
     */
    protected OoxmlPackage zipFile;
    XmlSaxHandler xmlHandler;
    Document document = new Document();
    ProcessReport report;
    /**
     * Counts the non-VML start tags seen so far. endElement never lowers it, so it grows through
     * the part. getLine2 returns it, and error reports use it as the position.
     */
    int elementDepth = 0;
    /**
     * Text chunks that flushTextBuffer joins into the header's auto-tag data. flushTextBuffer then
     * sets this to null and returns early on null, so later flushes do nothing until the field is
     * replaced.
     */
    protected List<String> textBuffer = new ArrayList<>();
    /**
     * One XmlElement2 per open non-VML element, kept parallel to contextStack. Helpers test
     * ancestry with containsTag, for example whether the current element lies inside
     * p:graphicFrame or a:theme.
     */
    XmlElement2.XmlElementPath elementStack = new XmlElement2.XmlElementPath();
    /**
     * One frame per open element, after the content-type frame when startDocument found a map.
     * Each frame's handler map serves that element's children, and getPath prints the frame names.
     */
    LinkedList<ElementFrame> contextStack = new LinkedList<>();
    /**
     * The handler of the element just started, or null. The next non-VML start or end tag clears
     * it, so characters reaches a handler only with text that comes before the element's first
     * child starts or ends.
     */
    ElementHandler currentHandler = null;
    String currentElementName;
    /**
     * Stack of insertion points. The constructor builds the first entry with the document body as
     * its list body. reset empties the stack, after which currentRenderState and getRootListBody
     * throw NoSuchElementException from LinkedList until an entry is added.
     */
    LinkedList<RenderState> renderStates = new LinkedList<>();
    /**
     * Fonts created through createFont, keyed by face name. resolveTypeface keys by the
     * theme-resolved name, while the bullet code keys by the typeface attribute as written.
     */
    Map<String, FontAttributes> fontCache = new HashMap<>();
    /**
     * Holds the layouts, masters, theme and presentation-wide defaults that the property searches
     * fall back on.
     */
    Presentation masterLookup = new Presentation();
    boolean blipPending;
    XmlElement2 fillNode;
    XmlElement2 normalViewPrNode;
    XmlElement2 slideViewPrNode;
    XmlElement2 notesTextViewPrNode;
    XmlElement2 cSldViewPrNode;
    XmlElement2 cViewPrNode;
    XmlElement2 scaleNode;
    XmlElement2 guideLstNode;
    /**
     * The section that receives slide backgrounds and caches the layout filename. It starts as the
     * header's section, and reset sets it to null.
     */
    ElementSection currentSection;
    int sectionIndex = -1;
    boolean inListItem;
    int slideCount = 0;
    /**
     * The part being parsed. A Slide or SlideLayout decides where property searches start and
     * which relationships registerImage reads. Any other owner type makes the searches use
     * masterRef.
     */
    SlideNode ownerContext;
    Slide slideRef;
    SlideLayout layoutRef;
    SlideMaster masterRef;
    /**
     * Text box of the shape being read. applyRotation checks it for null, but applyInsets,
     * applyAnchor and applyShapeBounds need it to be set.
     */
    ElementTextbox textbox;
    /**
     * The shape tree whose p:grpSpPr receives transform children while no shape is open.
     */
    GroupShape shapeTree;
    /**
     * The shape being read, or null when none is open. Several helpers cast it to Placeholder, so
     * they may only run while a placeholder shape is current.
     */
    ShapeBase currentShape;
    int shapeCounter = 0;
    XmlElement2 tblNode;
    XmlElement2 tblPrNode;
    TableStyleProps tableStyleProps;
    boolean inTable;
    XmlElement2 tcStyleNode;
    XmlElement2 txBodyNode;
    /**
     * The a:p node of the paragraph being read, with its collected children. The alignment,
     * indent, list and font-size helpers read its a:pPr and bullet descendants, and they take the
     * paragraph level from it.
     */
    XmlElement2 paragraphNode;
    XmlElement2 pPrNode;
    /**
     * The node that applyTextSolidFill searches for the run's a:solidFill.
     */
    XmlElement2 textRunNode;
    XmlElement2 rPrNode;
    XmlElement2 endParaRPrNode;
    XmlElement2 runTextNode;
    int tableIndex = 0;
    XmlElement2 brNode;
    XmlElement2 blipNode;
    /**
     * The picture made by newPict. registerImage fills in its image index when asked to, and
     * applyPictureAttrs does nothing while this is null.
     */
    ElementPict picture;
    int imageOffset;
    int imageIndex;
    boolean hasLink;
    ElementLink link;
    boolean inHyperlink = false;
    String linkTarget;
    XmlElement2 tcPrNode;
    boolean hasColorMap;
    XmlElement2 lstNode;
    /**
     * Maps the scheme names bg1, bg2, tx1 and tx2 to theme slot names. resolveSchemeColor needs it
     * set before any of those names appear.
     */
    Map<String, String> colorMap;
    /**
     * The theme whose relationships registerImage reads for images referenced inside a:theme.
     */
    PptxTheme themeContext;
    XmlElement2 clrNode;
    /**
     * Theme colours keyed by slot tag with the "a:" prefix, such as "a:accent1", which is the form
     * resolveSchemeColor looks up.
     */
    Map<String, RgbProperty> themeColors;
    XmlElement2 clrSchemeNode;
    XmlElement2 eaNode;
    TableStyles tableStylesRoot;
    TableStyle currentTableStyle;
    XmlElement2 wholeTblNode;
    XmlElement2 csNode;
    XmlElement2 lnRefNode;
    XmlElement2 tcTxStyleNode;
    XmlElement2 lnStyleNode;
    XmlElement2 bdrSideNode;
    XmlElement2 lvlPPrNode;
    XmlElement2 bodyPrNode;
    XmlElement2 lt1Node;
    XmlElement2 defRPrNode;
    XmlElement2 lnSpcNode;
    XmlElement2 spcBefNode;
    XmlElement2 spcAftNode;
    XmlElement2 lvlNode;
    String layoutFontName;
    Border currentBorder;
    boolean hasBorder;
    XmlElement2 bgNode;
    ColorHolder bgRefColor;
    XmlElement2 bgPrNode;
    XmlElement2 fillStyleLstNode;
    XmlElement2 styleRefNode;
    XmlElement2 cellFillNode;
    boolean hasCellBorder;
    XmlElement2 solidFillNode;
    XmlElement2 blipFillNode;
    XmlElement2 stretchNode;
    XmlElement2 gradFillNode;
    XmlElement2 gsLstNode;
    XmlElement2 buCharNode;
    XmlElement2 buFontNode;
    XmlElement2 lnNode;
    XmlElement2 effectLstNode;
    XmlElement2 effectStyleNode;
    XmlElement2 fillOverlayNode;
    XmlElement2 picNode;
    XmlElement2 prstGeomNode;
    XmlElement2 custGeomNode;
    XmlElement2 pathLstNode;
    XmlElement2 pathNode;
    XmlElement2 pathCommandNode;
    XmlElement2 cxnLstNode;
    XmlElement2 runNode;
    XmlElement2 rPrNode2;
    XmlElement2 sp3dNode;
    XmlElement2 scene3dNode;
    XmlElement2 cameraNode;
    XmlElement2 lightRigNode;
    XmlElement2 prstTxWarpNode;
    XmlElement2 avLstNode;
    XmlElement2 ahLstNode;
    XmlElement2 ahPolarNode;
    XmlElement2 ahXYNode;
    ColorProperty currentColor;
    /**
     * The colour of the last shape's own a:solidFill (p:spPr), for its text box's background.
     */
    ColorProperty shapeFill;
    XmlElement2 colorNode;
    XmlElement2 clrMruNode;
    XmlElement2 scrgbClrNode;
    XmlElement2 contourClrNode;
    XmlElement2 extrusionClrNode;
    XmlElement2 bulletTypeNode;
    XmlElement2 fldNode;
    XmlElement2 fldTextNode;
    ColorProperty colorProperty;

    /**
     * Context entry for one open element, or for the part's content type at the bottom of the
     * stack. handlers is the map for this element's children; null means the children are not
     * dispatched and are gathered into the node tree instead. The map is raw, so lookups cast the
     * result to ElementHandler.
     */
    private static class ElementFrame {
        public String name;
        public Map handlers;

        public ElementFrame(String name) {
            this.name = name;
            this.handlers = null;
        }
    }

    /**
     * Holds where parsed content goes: the current paragraph, run formats, list body, table, row
     * and cell. The parser keeps a stack of these, so nested content can work on a copy and the
     * outer state comes back when the copy is popped.
     */
    static class RenderState {
        private DocHeader docHeader;
        public ElementPara para;
        private int maxFontSize = 0;

        public ElementChar charProps;

        public ElementChar runProps;

        public ElementList listBody;

        public ElementTable table;

        public List<Integer> gridColWidths;

        /**
         * The a:tc nodes of the current graphic frame table, in document order.
         */
        public List<XmlElement2> cellNodes;

        public ElementRow row;

        public ElementCell cell;

        /**
         * The a:tcPr node of the current cell, kept while its children are read. The cell gets
         * its XmlElement copy when the node ends.
         */
        public XmlElement2 tcPr;

        /**
         * Index of the list that applyBulletList builds for this state, or -1 before the first
         * list paragraph. The copy constructor does not copy it, so a pushed state starts a new
         * list.
         */
        public int listIndex = -1;

        public ElementTableProps tableProps;

        public ElementRowProps rowProps;

        public StringBuffer textBuffer;

        public int listLevel;

        public PageHeader pageHeader;

        public int pageNumber;

        public static final int TYPE_0 = 0;

        public static final int TYPE_1 = 1;

        public static final int TYPE_2 = 2;

        public static final int TYPE_3 = 3;

        public static final int TYPE_4 = 4;

        public static final int TYPE_5 = 5;

        /**
         * A fresh state with nothing open: all references are null, the text buffer is empty, the
         * list level is -1 and the page is 0. The caller sets listBody.
         */
        public RenderState(DocHeader docHeader) {
            this.docHeader = docHeader;
            para = null;
            runProps = null;
            charProps = null;
            table = null;
            gridColWidths = null;
            cellNodes = null;
            row = null;
            cell = null;
            tcPr = null;
            tableProps = null;
            rowProps = null;
            listBody = null;
            textBuffer = new StringBuffer();
            listLevel = -1;
            pageHeader = null;
            pageNumber = 0;
        }

        /**
         * Copies the references, so the copy and src share the same paragraph, table and list
         * objects, and changes made inside those objects are seen through both. listIndex and the
         * largest font size are not copied and start at -1 and 0.
         */
        public RenderState(RenderState src) {
            docHeader = src.docHeader;

            para = src.para;
            charProps = src.charProps;
            runProps = src.runProps;
            listBody = src.listBody;
            table = src.table;
            gridColWidths = src.gridColWidths;
            cellNodes = src.cellNodes;
            row = src.row;
            cell = src.cell;
            tcPr = src.tcPr;
            tableProps = src.tableProps;
            rowProps = src.rowProps;
            textBuffer = src.textBuffer;

            // The copy gets its own buffer holding src's text, so text appended to the copy does
            // not reach src.
            textBuffer = new StringBuffer(src.textBuffer.toString());

            listLevel = src.listLevel;
            pageHeader = src.pageHeader;
            pageNumber = src.pageNumber;
        }

        /**
         * Sets both font sizes to sz / 50 with integer division. A DrawingML size of 1800 (18 pt
         * in hundredths of a point) gives 36, and 1825 also gives 36. runProps must be set.
         */
        public void applySpacing(int sz) {
            runProps.getFontSize().setValue(sz / 50);
            runProps.getFontSizeCs().setValue(sz / 50);
        }

        /**
         * The run character format starts as a copy of the paragraph's character format and is
         * added right after the paragraph, so the paragraph has a run format before its first run.
         * charProps and listBody must be set.
         */
        public void beginParagraph() {
            runProps = new ElementChar(charProps);
            listBody.add(runProps);
        }

        public int getMaxFontSize() {
            return maxFontSize;
        }

        /**
         * This keeps the largest value seen since the last resetMaxFontSize. A smaller or equal value
         * leaves it unchanged.
         */
        public void updateMaxFontSize(int sz) {
            if (maxFontSize < sz) {
                maxFontSize = sz;
            }
        }

        /**
         * Sets the running maximum back to 0, so the following updateMaxFontSize calls start again
         * from 0.
         */
        public void resetMaxFontSize() {
            this.maxFontSize = 0;
        }
    }

    /**
     * The relationships of a part of the package, empty when the part has no rels file.
     */
    Relationships loadRelationships(String relsPath) {
        // The part's relationships come back as a RelationshipsPart and are rebuilt into a
        // Relationships object from the XML the part generates. A null part, meaning no rels file,
        // gives an empty Relationships.
        RelationshipsPart rels = zipFile.loadRelationships(relsPath);
        return rels == null ? new Relationships() : Relationships.fromXml(rels.generateOpenXML());
    }

    /**
     * Order matters here. The header gets its table style and Normal style first, then the package
     * and chart writer are set. The root render state is built last on the document body, so
     * currentRenderState works before any part is parsed.
     */
    public PptxParser(OoxmlPackage zipFile) {
        addWholeTableStyle(document.getHeader());
        // The document's default paragraph style, Normal, as the other template readers add it (a
        // slide table's default style keeps headerComplete from making one); its paragraph names it.
        ParaStyle normal = new ParaStyle(document);
        normal.setName("Normal");
        normal.setDefaultStyle(true);
        normal.getPara().getProps().getStyle().setValue(normal.getId());
        document.getHeader().addStyle(normal);
        this.zipFile = zipFile;
        chartPart = new ChartPartWriter(this, ChartPartWriter.MODE_THREE, "ppt");

        // The header is marked as a PPTX template, with widow control on.
        document.getHeader().setTemplateFormat(ProcessReport.TEMPLATE_TYPE_PPTX);
        document.getHeader().setWidows(true);
        // The parser starts on the header's own section object; reset clears this reference.
        currentSection = document.getHeader().getSection();
        RenderState pos = new RenderState(document.getHeader());
        renderStates.add(pos);
        pos.listBody = document.getBody();

        // A default.image.dpi value that StringUtil.isNumeric accepts replaces 96, so "120" gives
        // 120. Any rejected value keeps 96.
        String num = EvsavoReports.getProperty("default.image.dpi");
        if (StringUtil.isNumeric(num))
            defaultDpi = Integer.parseInt(num);
    }

    @Override
    public void reset() {
        // Clears the section, the render states and the contexts, but does not rebuild the root
        // render state that the constructor made.
        currentSection = null;
        renderStates.clear();
        contextStack.clear();
    }

    @Override
    public OoxmlPackage getPackage() {
        return zipFile;
    }

    @Override
    public int addImage(String filename, int bitmapType, byte[] data, boolean isLink) {
        // The picture type is taken from the filename through HtmlImage, not from bitmapType.
        return document.getHeader().addPicture(filename, HtmlImage.stringToTypeNoError(filename), data);
    }

    @Override
    public Document getDocument() {
        return document;
    }

    @Override
    public void setReport(ProcessReport proc) {
        this.report = proc;
    }

    @Override
    public ProcessReport getProcess() {
        return report;
    }

    @Override
    public void load(InputStream in) throws WordMLException, IOException {
        // The parser's own package is saved so that load can read another package through the same
        // parser. The finally block puts it back whether the conversion succeeds or fails.
        OoxmlPackage existingParser = zipFile;
        try {
            Checks.mark();
            OoxmlPackage loadingTemplate = new OoxmlPackage(ProcessReport.TEMPLATE_TYPE_PPTX, in);
            zipFile = loadingTemplate;
            // convertDocument is given this parser. clear2 runs only when convertDocument returns
            // normally.
            loadingTemplate.convertDocument(this);
            loadingTemplate.clear2();
        } catch (TinyException te) {
            // A WordMLException thrown by a handler travels wrapped in TinyException and is
            // rethrown here as itself. Any other failure is wrapped together with the path and
            // element count at the point of failure.
            if (te.getCause() instanceof WordMLException)
                throw (WordMLException) te.getCause();

            throw new WordMLException(te, WordMLException.TYPE_GENERAL, getPath(), getLine2());
        } finally {
            zipFile = existingParser;
        }
    }

    @Override
    public String getPath() {
        StringBuilder path = new StringBuilder();
        // The first frame is normally the content type pushed by startDocument, followed by one
        // name per open element. A slide part gives a path such as
        // "application/vnd.openxmlformats-officedocument.presentationml.slide+xml/p:sld/p:cSld/".
        // Every entry, the last included, ends with '/'.
        for (ElementFrame frame : contextStack) {
            path.append(frame.name);
            path.append('/');
        }
        return path.toString();
    }

    @Override
    public int getLine2() {
        // Returns the running element count, not a line of text.
        return elementDepth;
    }

    @Override
    public Theme getTheme2() {
        Checks.mark();
        return document.getHeader().getTheme();
    }

    @Override
    public void startDocument(XmlSaxHandler handler) {
        xmlHandler = handler;

        // The package names the part being parsed; its content type picks the handler map.
        // Part names in [Content_Types].xml start with '/' and use forward slashes.
        setContentType(zipFile.getContentTypeForPart("/" + zipFile.getCurrentPartName().replace('\\', '/')));
        String contentType = getContentType();
        // A known type pushes the bottom frame and gives it the map for the part's root element,
        // such as "p:sld" for a slide part.
        if (handlersByContentType.containsKey(contentType)) {
            contextStack.add(new ElementFrame(contentType));
            setHandlers(handlersByContentType.get(contentType));
        } else {
            // With no map, nothing is pushed. The root element's frame then becomes the first
            // frame and has a null map, so every element below it is collected into the node tree
            // and no handler runs for this part.
            Checks.mark();
            logger.error(String.format("Do not know how to parse [%s].", contentType));
        }
    }

    @Override
    public void endDocument() {
        String contentType = getContentType();
        // This pops only the frame that startDocument pushed, which keeps the context stack
        // balanced across parts. The content type is cleared afterwards, so this check must run
        // first to see the same value startDocument saw.
        if (handlersByContentType.containsKey(contentType))
            contextStack.remove(contextStack.size() - 1);

        setContentType("");
    }

    @Override
    public void startElement(String namespaceURI, String lName, String qName, AttributeSet attrs)
            throws TinyException {
        try {
            // The map keys use prefixes such as "p:" and "a:", so lookups match only when
            // qualifyName yields names in that form.
            String name = qualifyName(namespaceURI, lName);

            // Only an element whose own name starts with "v:" is skipped. It is never pushed, so a
            // non-VML child under it is attached to the nearest open non-VML element.
            if (name.startsWith("v:"))
                // VML content is ignored
                return;
            elementDepth++;

            // The parent's frame is taken before this element's frame is pushed, and its map
            // decides how this element is handled.
            ElementFrame prevFrame = contextStack.isEmpty() ? null : contextStack.getLast();
            contextStack.add(new ElementFrame(name));
            currentHandler = null;

            // One attribute map serves both the node and the handler.
            BaseParser.AttributeMap officeAttr = new BaseParser.AttributeMap(attrs);
            XmlElement2 pptxElem = new XmlElement2(name);
            pptxElem.addAttributes(officeAttr);
            // The parent node is the last open non-VML element; the root has none.
            XmlElement2 parentElem = null;
            if (elementStack.size() > 0) {
                parentElem = elementStack.getLast();
            }
            // The node is pushed before dispatch, so a handler's startElement finds its own
            // element last on elementStack and containsTag sees it.
            elementStack.add(pptxElem);
            // A null parent frame means this is the first element seen with an empty context
            // stack. That is the part's root when startDocument found no handler map for the
            // content type.
            if (prevFrame == null) {
                // root of document
            } else if (prevFrame.handlers == null) {
                if (parentElem != null) {
                    parentElem.addChild(pptxElem);
                }
            } else {
                // A handler, when found, owns the element: the element is not attached to the
                // parent node, and the handler's code decides what to keep. Its startElement runs
                // after this element's frame is pushed, so a setHandlers call made there sets the
                // map for this element's children.
                currentHandler = (ElementHandler) prevFrame.handlers.get(name);
                if (currentHandler != null) {
                    currentElementName = name;
                    currentHandler.startElement(this, name, officeAttr);
                } else {
                    // An unmatched element joins its parent node, so a subtree that has no
                    // handlers is kept as a node tree below the nearest open node.
                    if (parentElem != null) {
                        parentElem.addChild(pptxElem);
                    }
                }
            }
        } catch (WordMLException e1) {
            // WordMLException is wrapped so it can pass through the XmlReader callbacks.
            // load unwraps it again from the cause.
            throw new TinyException(e1);
        }
    }

    @Override
    public void endElement(String namespaceURI, String lName, String qName) throws TinyException {
        if (qualifyName(namespaceURI, lName).startsWith("v:"))
            // VML content was never pushed
            return;
        // The node is popped before the end handler runs, so during endElement the ending element
        // is no longer last on elementStack. Its frame stays on contextStack until after the call.
        elementStack.remove(elementStack.size() - 1);

        try {
            String name = qualifyName(namespaceURI, lName);

            // The iterator starts just before this element's own frame, so the parent's frame is
            // checked first. Frames with null maps are skipped, and the first frame that has a map
            // ends the search whether or not it holds this name. With only this element's frame on
            // the stack, no handler is called.
            ListIterator it = contextStack.listIterator(contextStack.size() - 1);
            while (it.hasPrevious()) {
                ElementFrame frame = (ElementFrame) it.previous();
                if (frame.handlers == null)
                    continue;

                ElementHandler ctrl = (ElementHandler) frame.handlers.get(name);
                if (ctrl != null)
                    ctrl.endElement(this, name);
                break;
            }
            // The frame pushed by the matching startElement is removed whether or not a handler
            // ran.
            contextStack.remove(contextStack.size() - 1);
            currentHandler = null;
        } catch (WordMLException e1) {
            throw new TinyException(e1);
        }
    }

    @Override
    public void characters(char[] buf, int offset, int len) throws TinyException {
        try {
            // Text reaches only the handler of the element just started. If the reader splits one
            // text node over several calls, each piece arrives as its own call.
            if (currentHandler != null)
                currentHandler.characters(this, currentElementName, new String(buf, offset, len));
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

    /**
     * Builds the content-type table. Each entry maps a content type to a one-key map for the
     * part's root element, and the four main presentation content types share the same map
     * instance.
     */
    private static void registerContentTypes() {
        Map<String, ElementHandler> presentation = new HashMap<>();
        presentation.put("p:presentation", new PresentationStartHandler());

        Map<String, ElementHandler> coreFileProperties = new HashMap<>();
        coreFileProperties.put("cp:coreProperties", new PassThroughHandler());

        Map<String, ElementHandler> theme = new HashMap<>();
        theme.put("a:theme", new ThemeHandler());

        Map<String, ElementHandler> tags = new HashMap<>();
        tags.put("p:tagLst", new SimpleElementHandler());

        Map<String, ElementHandler> tableStyles = new HashMap<>();
        tableStyles.put("a:tblStyleLst", new TableStyleListHandler());

        Map<String, ElementHandler> presProps = new HashMap<>();
        presProps.put("p:presentationPr", new PresentationPropsHandler());

        Map<String, ElementHandler> viewProps = new HashMap<>();
        viewProps.put("p:viewPr", new ViewPrHandler());

        Map<String, ElementHandler> slideMaster = new HashMap<>();
        slideMaster.put("p:sldMaster", new SlideElementHandler());

        Map<String, ElementHandler> slideLayout = new HashMap<>();
        slideLayout.put("p:sldLayout", new SlideLayoutElementHandler());

        Map<String, ElementHandler> slide = new HashMap<>();
        slide.put("p:sld", new SlideHandler());

        handlersByContentType = new HashMap<>();
        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.slideshow.main+xml", presentation);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.presentation.main+xml", presentation);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.template.main+xml", presentation);

        handlersByContentType.put("application/vnd.ms-powerpoint.presentation.macroEnabled.main+xml", presentation);

        handlersByContentType.put("application/vnd.openxmlformats-package.core-properties+xml", coreFileProperties);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.theme+xml", theme);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.tags+xml", tags);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.tableStyles+xml", tableStyles);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.presProps+xml", presProps);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.viewProps+xml", viewProps);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.slideMaster+xml", slideMaster);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.slideLayout+xml", slideLayout);

        handlersByContentType.put("application/vnd.openxmlformats-officedocument.presentationml.slide+xml", slide);
    }

    /**
     * Only the first a:solidFill anywhere under the part's p:bg is read, and only when it holds an
     * a:srgbClr. A scheme colour there leaves the background unchanged.
     */
    void applySlideBackground(SlideNode slide) {
        // A part without p:bg, or one whose first a:solidFill holds no a:srgbClr, keeps the
        // current background colour. A val of "FFFFFF" becomes the colour "0xFFFFFF".
        XmlElement2 ndSolidFill = slide.getBg() == null ? null : slide.getBg().findDescendant("a:solidFill");
        if (ndSolidFill != null) {
            XmlElement2 ndSrgbClr = ndSolidFill.findDescendant("a:srgbClr");
            if (ndSrgbClr != null) {
                RgbColor bkgdClr = new RgbColor("0x" + ndSrgbClr.getAttribute("val").getValue());
                currentSection.getBackground().getColorBackground().setValue(bkgdClr);
                // The section background is always updated, but the document header background
                // only when slideCount is 1.
                if (slideCount == 1)
                    document.getHeader().getBackground().getColorBackground().setValue(bkgdClr);
            }
        }

        // ownerContext must already be set whenever the part carries a background image index. The
        // index is recorded both on the owner and on the current section's background.
        if (slide.getIndex() != null) {
            ownerContext.setIndex(slide.getIndex().intValue());
            currentSection.getBackground().setPicInd(slide.getIndex().intValue());
        }
    }

    /**
     * Appends a copy of src, normally the current state, so changes to the copy's own fields leave
     * src as it was.
     */
    void pushRenderState(RenderState src) {
        renderStates.add(new RenderState(src));
    }

    void popRenderState() {
        // Removing the last entry brings back the state that was current before the matching push.
        // Pops must pair with pushes so that the root entry stays.
        renderStates.removeLast();
    }

    RenderState currentRenderState() {
        return renderStates.getLast();
    }

    ElementList getRootListBody() {
        // The bottom entry's list body, which is the document body set in the constructor.
        return renderStates.getFirst().listBody;
    }

    void setHandlers(Map procs) {
        // Sets the map on the last frame, which belongs to the element most recently started. When
        // a handler calls this from its startElement, it chooses how that element's children are
        // dispatched.
        contextStack.get(contextStack.size() - 1).handlers = procs;
    }

    void flushTextBuffer() {
        // There is nothing to flush when the buffer is null or empty.
        if (textBuffer == null || textBuffer.size() <= 0)
            return;

        StringBuilder buf = new StringBuilder();
        // Chunks are joined in arrival order, so "ab" and "cd" give "abcd", and the result is set
        // as the header's auto-tag data.
        for (Object dataBlock : textBuffer) {
            buf.append((String) dataBlock);
        }
        textBuffer = null;
        document.getHeader().setAutoTagData(buf.toString());
    }

    public int getAutoNumberStyle() {
        String autoNumType = null;
        // paragraphNode must be set. A type given directly on the paragraph wins. For a placeholder with
        // none, the type is searched in the layout and master chain at the paragraph's level.
        XmlAttribute2 atBuAutoNumType = paragraphNode.getDescendantAttribute("a:buAutoNum", "type");

        if (atBuAutoNumType == null && currentShape instanceof Placeholder && currentShape.hasPlaceholder()) {
            // The search goes through findPropertyAttr with the paragraph's level tag.
            // findPropertyAttr resolves the layout from slideRef, whatever the owner is.
            atBuAutoNumType = findPropertyAttr("a:buAutoNum", "type", (Placeholder) currentShape, PptxNodeTypes.getLevelPprTag(paragraphNode), true);
        }

        if (atBuAutoNumType != null)
            autoNumType = atBuAutoNumType.getValue();

        if (autoNumType == null)
            return -1;

        // Each family of buAutoNum types maps to one format code whatever its punctuation.
        // "arabicPeriod" and "arabicParenR" both give 2, and "romanUcPeriod" gives 8. Any other
        // type falls through to -1.
        if ("alphaLcParenBoth".equals(autoNumType) || "alphaLcParenR".equals(autoNumType) || "alphaLcPeriod".equals(autoNumType))
            return 4;

        if ("alphaUcParenBoth".equals(autoNumType) || "alphaUcParenR".equals(autoNumType) || "alphaUcPeriod".equals(autoNumType))
            return 7;

        if ("arabicParenBoth".equals(autoNumType) || "arabicParenR".equals(autoNumType) || "arabicPeriod".equals(autoNumType) || "arabicPlain".equals(autoNumType))
            return 2;

        if ("romanLcParenBoth".equals(autoNumType) || "romanLcParenR".equals(autoNumType) || "romanLcPeriod".equals(autoNumType))
            return 5;

        if ("romanUcParenBoth".equals(autoNumType) || "romanUcParenR".equals(autoNumType) || "romanUcPeriod".equals(autoNumType))
            return 8;

        // An unmapped type is logged at debug level and treated like no numbering.
        Checks.mark();
        if (logger.isDebugEnabled())
            logger.debug("Unhandled list number type encountered.");

        return -1;
    }

    String findLayoutFilename(Slide slide) {
        String filename = null;
        // The first relationship of the slideLayout type gives the target. The slide is expected
        // to have one, because filename is dereferenced right after the loop.
        for (Relationship rel : slide.getRelationships()) {
            if (rel.getType().equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/slideLayout")) {
                filename = rel.getTarget();
                break;
            }
        }
        // Strip off ../slideLayouts from the slide name
        int index = filename.lastIndexOf("slideLayout");
        // The last match of "slideLayout" keeps only the file name, so
        // "../slideLayouts/slideLayout3.xml" gives "slideLayout3.xml". A target without that word
        // falls back to "slideLayout1.xml".
        if (index != -1) {
            filename = filename.substring(index);
        } else {
            filename = "slideLayout1.xml";
        }
        return filename;
    }

    /**
     * currentShape must be a Placeholder and paragraphNode must be set. The owner decides where the
     * search starts: a slide resolves its layout and master, a layout resolves its master, and a
     * master uses itself.
     */
    public void applyLayoutRunDefaults() {
        Placeholder shape = (Placeholder) currentShape;
        String lvlPrTag = PptxNodeTypes.getLevelPprTag(paragraphNode);
        SlideLayout layout = null;
        SlideMaster master;

        // A slide finds its layout by filename and the master from that layout's filename. A
        // layout owner uses layoutRef instead.
        if (ownerContext instanceof Slide) {
            String filename = resolveLayoutFilename(slideRef);
            layout = masterLookup.findSlideLayout(filename);
            master = masterLookup.findSlideMaster(layout.getFilename());
        } else {
            if (ownerContext instanceof SlideLayout) {
                layout = layoutRef;
                master = masterLookup.findSlideMaster(layout.getFilename());
            } else {
                // For any other owner no layout is searched, so only the master style applies.
                master = masterRef;
            }
        }

        // Master level defaults are applied first and the layout placeholder's second. Where both
        // give an attribute, the layout's value is the one left on runProps.
        XmlElement2 ndDefRPr_lvl = master.findStyle("a:defRPr", shape.getPhType(), lvlPrTag, true);
        if (ndDefRPr_lvl != null)
            applyRunProps(ndDefRPr_lvl);

        if (layout != null) {
            Placeholder placeholder = layout.findPlaceholder(shape.getPhType(), shape.getPhIdx());
            if (placeholder != null) {
                ndDefRPr_lvl = placeholder.getElement("a:defRPr", lvlPrTag, true);
                if (ndDefRPr_lvl != null)
                    applyRunProps(ndDefRPr_lvl);
            }
        }
    }

    /**
     * Caches the slide's layout filename on currentSection. The first call for a section reads the
     * slide's relationships; later calls return the cached name even when given another slide.
     */
    String resolveLayoutFilename(Slide slide) {
        String filename;
        if (currentSection.getLayoutFilename().isSet()) {
            filename = currentSection.getLayoutFilename().getValue();
        } else {
            filename = findLayoutFilename(slide);
            currentSection.getLayoutFilename().setValue(filename);
        }
        return filename;
    }

    /**
     * Copies the formatting attributes of a run properties node onto the current runProps. Only
     * attributes that are present are written, so a node without "i" leaves the earlier italic
     * setting.
     */
    private void applyRunProps(XmlElement2 ndDefRPr) {
        if (ndDefRPr.hasAttribute("b")) {
            // Only 1 or true means on; any other value turns the property off.
            boolean isBold = "1".equals(ndDefRPr.getAttribute("b").getValue()) || "true".equals(ndDefRPr.getAttribute("b").getValue());
            currentRenderState().runProps.getBold().setValue(isBold);
            currentRenderState().runProps.getBoldCs().setValue(isBold);
        }

        // Only cap="all" sets caps. Another value, such as "small", leaves the previous setting.
        if (ndDefRPr.hasAttribute("cap") && "all".equals(ndDefRPr.getAttribute("cap").getValue()))
            currentRenderState().runProps.getAllCaps().setValue(true);

        if (ndDefRPr.hasAttribute("i")) {
            boolean isItalic = "1".equals(ndDefRPr.getAttribute("i").getValue()) || "true".equals(ndDefRPr.getAttribute("i").getValue());
            currentRenderState().runProps.getItalic().setValue(isItalic);
            currentRenderState().runProps.getItalicCs().setValue(isItalic);
        }

        if (ndDefRPr.hasAttribute("u")) {
            String sUnder = ndDefRPr.getAttribute("u").getValue();
            // Underline: "sng" gives 12, "dbl" gives 11, "heavy" gives 13, and any other value,
            // such as "none" or "dotted", gives 0.
            int under = 0;
            if (sUnder.equals("sng"))
                under = 12;
            else if (sUnder.equals("dbl"))
                under = 11;
            else if (sUnder.equals("heavy"))
                under = 13;
            currentRenderState().runProps.getUnderline().getType().setValue(under);
        }

        if (ndDefRPr.hasAttribute("strike")) {
            String sStrike = ndDefRPr.getAttribute("strike").getValue();
            // Strike: "sngStrike" gives 1, "dblStrike" gives 2, and "noStrike" or any other value
            // gives 0.
            int strike = 0;
            if (sStrike.equals("sngStrike"))
                strike = 1;
            else if (sStrike.equals("dblStrike"))
                strike = 2;

            currentRenderState().runProps.getStrikeThrough().setValue(strike);
        }

        // The first a:solidFill anywhere below the node is used, and an a:srgbClr inside it wins
        // over an a:schemeClr. Either colour is registered in the header's colour table before it
        // is set on the run.
        XmlElement2 ndSolidFill = ndDefRPr.findDescendant("a:solidFill");
        if (ndSolidFill != null) {
            XmlElement2 ndSrgbClr = ndSolidFill.findDescendant("a:srgbClr");
            if (ndSrgbClr != null) {
                XmlAttribute2 textColor = ndSrgbClr.getAttribute("val");
                RgbColor clr = new RgbColor("0x" + textColor.getValue());
                document.getHeader().addImportColor(clr);
                currentRenderState().runProps.getForeColor().setValue(clr);
            } else {
                XmlElement2 ndSchemeClr = ndSolidFill.findDescendant("a:schemeClr");
                if (ndSchemeClr != null) {
                    RgbProperty clr = resolveSchemeColor(ndSchemeClr);
                    document.getHeader().addImportColor(new RgbColor(clr.getRed(), clr.getGreen(), clr.getBlue()));
                    currentRenderState().runProps.getForeColor().setValue(clr.getRgbColor());
                }
            }
        }
    }

    /**
     * Searches for tagName outward from the slide placeholder: the shape itself, then the matching
     * layout placeholder, then the master style, then the presentation defaults. It returns the
     * first node found, or null. The layout filename is resolved first even when the shape has the
     * node, so the section cache is always filled.
     */
    public XmlElement2 findPropertyNode(String tagName, Placeholder shape, String levelName, boolean useLevel) {
        String filename = resolveLayoutFilename(slideRef);
        XmlElement2 result = shape.getElement(tagName, levelName, useLevel);
        if (result != null)
            return result;

        // The layout comes from the section's cached filename, which was resolved through
        // slideRef.
        SlideLayout myLayout = masterLookup.findSlideLayout(filename);
        return findPropertyNodeInLayout(myLayout, tagName, shape, levelName, useLevel);
    }

    public XmlElement2 findPropertyNodeInLayout(SlideLayout layout, String tagName, Placeholder shape, String levelName, boolean useLevel) {
        XmlElement2 result = null;
        // The layout placeholder is matched by type and index. Without a match, the search goes
        // straight to the master.
        Placeholder placeholder = layout.findPlaceholder(shape.getPhType(), shape.getPhIdx());
        if (placeholder != null)
            result = placeholder.getElement(tagName, levelName, useLevel);
        if (result != null)
            return result;

        // The master is found from the layout's filename.
        SlideMaster master = masterLookup.findSlideMaster(layout.getFilename());
        return findPropertyNodeInMaster(master, tagName, shape, levelName, useLevel);
    }

    public XmlElement2 findPropertyNodeInMaster(SlideMaster master, String tagName, Placeholder shape, String levelName,
                                                boolean useLevel) {
        XmlElement2 result = master.findStyle(tagName, shape.getPhType(), levelName, useLevel);
        if (result != null) {
            return result;
        }

        // The last resort is the presentation-wide level defaults held by masterLookup.
        result = masterLookup.getLevelElement(tagName, levelName, useLevel);
        if (result != null)
            return result;

        return null;
    }

    /**
     * Attribute form of findPropertyNode, searching the same chain of shape, layout, master and
     * presentation defaults.
     */
    public XmlAttribute2 findPropertyAttr(String tagName, String attrName, Placeholder shape, String levelName,
                                          boolean useLevel) {
        String filename = resolveLayoutFilename(slideRef);
        XmlAttribute2 result = shape.getLevelAttribute(tagName, attrName, levelName, useLevel);
        if (result != null)
            return result;

        SlideLayout myLayout = masterLookup.findSlideLayout(filename);
        return findPropertyAttrInLayout(myLayout, tagName, attrName, shape, levelName, useLevel);
    }

    public XmlAttribute2 findPropertyAttrInLayout(SlideLayout layout, String tagName, String attrName, Placeholder shape,
                                                  String levelName, boolean useLevel) {
        XmlAttribute2 result = null;
        Placeholder layoutPlaceholder = layout.findPlaceholder(shape.getPhType(), shape.getPhIdx());
        if (layoutPlaceholder != null) {
            result = layoutPlaceholder.getLevelAttribute(tagName, attrName, levelName, useLevel);
        }
        if (result != null)
            return result;

        SlideMaster master = masterLookup.findSlideMaster(layout.getFilename());
        return findPropertyAttrInMaster(master, tagName, attrName, shape, levelName, useLevel);
    }

    public XmlAttribute2 findPropertyAttrInMaster(SlideMaster master, String tagName, String attrName, Placeholder shape,
                                                  String levelName, boolean useLevel) {
        XmlAttribute2 result = master.findStyleAttribute(tagName, attrName, shape.getPhType(), levelName, useLevel);
        if (result != null) {
            return result;
        }

        result = masterLookup.getLevelAttribute(tagName, attrName, levelName, useLevel);
        if (result != null)
            return result;

        return null;
    }

    /**
     * Resolves a relationship id to an image part, adds the picture to the header once and returns
     * its index. Slides and layouts use their own relationships, content inside a:theme uses the
     * theme's, and anything else uses the package-level lookup.
     */
    int registerImage(String embedId, boolean onElementPic) {
        String filename;
        if (ownerContext instanceof Slide || ownerContext instanceof SlideLayout) {
            filename = ownerContext.getRelationships().getById(embedId).getTarget();
        } else {
            if (elementStack.containsTag("a:theme")) {
                filename = themeContext.getRels().getById(embedId).getTarget();
            } else {
                filename = zipFile.findRelationship(embedId).getTarget();
            }
        }

        // Everything up to the last "../" is dropped and "ppt/" is added, so "../media/image2.png"
        // becomes "ppt/media/image2.png".
        int index = filename.lastIndexOf("../");
        if (index != -1) {
            filename = filename.substring(index + 3);
        }
        filename = "ppt/" + filename;

        // A picture already in the header is reused. When onElementPic is true, the current
        // picture, which must exist, gets that index.
        int docHeadIndex = getDocument().getHeader().indexOfPicture(filename);
        if (docHeadIndex != -1) {
            if (onElementPic) {
                picture.setImageIndex(docHeadIndex);
                picture.setLegit(true);
            }
            return docHeadIndex;
        }

        byte[] data = zipFile.readEntry(filename);

        // The name is cut at the first '.', giving "ppt/media/image2", and the type comes from the
        // extension.
        int periodInd = filename.indexOf('.');
        String name = filename.substring(0, periodInd);
        int bitmapType = imageTypeFromFilename(filename);
        int ind = document.getHeader().addPicture(name, bitmapType, data);
        if (onElementPic) {
            picture.setImageIndex(ind);
            picture.setLegit(true);
        }
        return ind;
    }

    /**
     * Type codes by extension, compared case-sensitively: jpg or jpeg give 2, png 1, tif or tiff
     * 3, gif 5, bmp 4, and anything else, such as "JPG" or "emf", gives 0. A name without a dot is
     * compared whole.
     */
    private int imageTypeFromFilename(String filename) {
        int periodIndex = filename.lastIndexOf('.');
        String extension = filename.substring(periodIndex + 1);
        if (extension.equals("jpg") || extension.equals("jpeg")) {
            return 2;
        }
        if (extension.equals("png")) {
            return 1;
        }
        if (extension.equals("tiff") || extension.equals("tif")) {
            return 3;
        }
        if (extension.equals("gif")) {
            return 5;
        }
        if (extension.equals("bmp")) {
            return 4;
        }
        return 0;
    }

    /**
     * Returns the face name for a font node such as a:latin. The typeface is first resolved
     * through the theme. A face seen before returns the cached font's name; otherwise a font is
     * created and cached, taking charset and panose from this node. Later nodes with the same face
     * do not change those values.
     */
    String resolveTypeface(XmlElement2 latin) {
        String typefaceName = masterLookup.getTheme().resolveFont(latin.getAttribute("typeface").getValue());
        if (fontCache.containsKey(typefaceName))
            return fontCache.get(typefaceName).getName();

        FontAttributes newFont = createFont(this, typefaceName);
        fontCache.put(typefaceName, newFont);
        if (latin.hasAttribute("charset"))
            newFont.setCharset(Integer.parseInt(latin.getAttribute("charset").getValue()));

        if (latin.hasAttribute("panose"))
            newFont.setPanose(latin.getAttribute("panose").getValue());

        return newFont.getName();
    }

    /**
     * Only the first a:solidFill under textRunNode is read. Each colour child overwrites the run
     * colour, so with several the last one wins.
     */
    public void applyTextSolidFill() {
        // Only the direct children of that a:solidFill are checked, and colour kinds other than
        // a:srgbClr and a:schemeClr are skipped.
        XmlElement2 SolidFill = textRunNode.findDescendant("a:solidFill");
        if (SolidFill == null) {
            return;
        }
        XmlElement2 next;
        ListIterator li = SolidFill.getChildren().listIterator();
        while (li.hasNext()) {
            next = (XmlElement2) li.next();

            if (next.getTagName().equals("a:srgbClr")) {
                XmlAttribute2 textColor = next.getAttribute("val");
                RgbColor clr = new RgbColor("0x" + textColor.getValue());
                document.getHeader().addImportColor(clr);
                currentRenderState().runProps.getForeColor().setValue(clr);
            } else if (next.getTagName().equals("a:schemeClr")) {
                RgbProperty clr = resolveSchemeColor(next);
                document.getHeader().addImportColor(new RgbColor(clr.getRed(), clr.getGreen(), clr.getBlue()));
                currentRenderState().runProps.getForeColor().setValue(clr.getRgbColor());
            }
        }
    }

    /**
     * Gives the theme colour for an a:schemeClr. The four mapped names go through colorMap first,
     * so "bg1" mapped to "lt1" reads themeColors["a:lt1"]. Other names, such as "accent2", read
     * "a:accent2" directly. A mapped name missing from colorMap looks up "a:null".
     */
    RgbProperty resolveSchemeColor(XmlElement2 ndSchemeClr) {
        RgbProperty themeColor;
        String schemeClrVal = ndSchemeClr.getAttribute("val").getValue();
        if (schemeClrVal.equals("bg1") || schemeClrVal.equals("bg2") || schemeClrVal.equals("tx1") || schemeClrVal.equals("tx2")) {
            String masterSchemeClrVal = colorMap.get(schemeClrVal);
            themeColor = themeColors.get("a:" + masterSchemeClrVal);
        } else {
            themeColor = themeColors.get("a:" + schemeClrVal);
        }
        // An unknown slot, or a mapped name with no theme colour, yields a new unset RgbProperty
        // instead of null. Callers can read red, green and blue without a null check.
        if (themeColor == null) {
            return new RgbProperty();
        }
        return themeColor;
    }

    /**
     * Sets the paragraph alignment from the algn attribute of a:pPr or, when that is absent, from
     * the level element found along the owner's chain. The level tag is passed as the element name
     * with no level, so the chain is searched for the level element itself.
     */
    public void applyAlignment() {
        XmlAttribute2 algn_Property = paragraphNode.getDescendantAttribute("a:pPr", "algn");
        String algn;
        if (algn_Property == null) {
            if (ownerContext instanceof Slide) {
                algn_Property = findPropertyAttr(PptxNodeTypes.getLevelPprTag(paragraphNode), "algn",
                        (Placeholder) currentShape, null, false);
            } else {
                if (ownerContext instanceof SlideLayout) {
                    algn_Property = findPropertyAttrInLayout(layoutRef, PptxNodeTypes.getLevelPprTag(paragraphNode), "algn",
                            (Placeholder) currentShape, null, false);
                } else {
                    algn_Property = findPropertyAttrInMaster(masterRef, PptxNodeTypes.getLevelPprTag(paragraphNode), "algn",
                            (Placeholder) currentShape, null, false);
                }
            }
            // When no level carries algn, the paragraph keeps its default alignment.
            if (algn_Property == null)
                return;
            algn = algn_Property.getValue();
        } else {
            algn = algn_Property.getValue();
        }
        // Only the first character is stored: "ctr" gives 'c', "l" gives 'l', "r" gives 'r',
        // "just" gives 'j' and "dist" gives 'd'.
        char alignmnet = algn.charAt(0);
        currentRenderState().para.getProps().getAlignment().setValue(alignmnet);
    }

    /**
     * Returns the raw size in hundredths of a point, such as 2400 for 24 pt. It takes the shape's
     * a:rPr sz, or else its level a:defRPr sz, or else the presentation default. This method makes
     * no layout or master search itself. currentShape must be a Placeholder.
     */
    public int getFontSize() {
        Placeholder fmtAttrs = (Placeholder) currentShape;
        int sz;
        XmlAttribute2 sz_Pr = fmtAttrs.getLevelAttribute("a:rPr", "sz", null, false);
        if (sz_Pr == null) {
            sz_Pr = fmtAttrs.getLevelAttribute("a:defRPr", "sz", PptxNodeTypes.getLevelPprTag(paragraphNode), true);
            if (sz_Pr == null) {
                sz = masterLookup.getDefaultFontSize();
            } else {
                sz = Integer.parseInt(sz_Pr.getValue());
            }
        } else {
            sz = Integer.parseInt(sz_Pr.getValue());
        }
        return sz;
    }

    /**
     * Builds list formatting for a paragraph with its own bullet, using one list per render state.
     * The first list paragraph in a state creates a list with nine levels, 0 to 8, and stores its
     * index in listIndex; later ones reuse that list. The paragraph gets the list index and level
     * only when it is not already a list.
     */
    void applyBulletList() {
        int levelOn = PptxNodeTypes.getParagraphLevel(paragraphNode);
        // A paragraph counts as a list item when its own descendants include a:buChar or
        // a:buAutoNum and no a:buNone.
        boolean isParagraphOnListItem = paragraphNode.findDescendant("a:buNone") == null && (paragraphNode.findDescendant("a:buChar") != null || paragraphNode.findDescendant("a:buAutoNum") != null);

        if (isParagraphOnListItem) {
            ParaList listOn;
            if (currentRenderState().listIndex == -1) {
                int listId = document.getHeader().addImportList(new ParaList(), false);
                listOn = document.getHeader().getList(listId);
                listOn.setId(listCounter++);
                ParaListIndex listIndexOn = new ParaListIndex();
                document.getHeader().addImportListIndex(listIndexOn, false);
                listIndexOn.setId(listId);
                currentRenderState().listIndex = listIndexOn.getIndex();
                for (int i = 0; i < 9; i++) {
                    ParaSubList subList = new ParaSubList(document.getHeader(), i);
                    listOn.addSublist(subList);
                }
            } else {
                listOn = document.getHeader().getListByIndex(currentRenderState().listIndex);
            }

            if (!currentRenderState().para.isList()) {
                currentRenderState().para.getListIndex().setValue(currentRenderState().listIndex);
                currentRenderState().para.getListLevel().setValue(levelOn);
            }

            ParaSubList subListOn = listOn.getSublist(levelOn);

            // A number format makes the level numbered, with bullet "." and a zero array of level
            // + 1 entries, such as {0, 0, 0} at level 2. Otherwise the a:buChar character, if
            // there is one, becomes the bullet.
            if (getAutoNumberStyle() == -1) {
                XmlElement2 ndBuChar = paragraphNode.findDescendant("a:buChar");
                if (ndBuChar != null) {
                    subListOn.setBullet(ndBuChar.getAttribute("char").getValue());
                }
            } else {
                subListOn.setBullet(".");
                int[] positions = new int[levelOn + 1];
                subListOn.setNumbers(positions);
            }

            // The bullet font fills each of the four font regions that has no name yet, so a font
            // set earlier on the level is kept. Here the cache key is the typeface as written, not
            // resolved through the theme.
            XmlAttribute2 buFont_pPr = paragraphNode.getDescendantAttribute("a:buFont", "typeface");
            if (buFont_pPr != null) {
                String typeface = buFont_pPr.getValue();
                if (!fontCache.containsKey(typeface))
                    fontCache.put(typeface, createFont(this, typeface));
                for (int region = 0; region < 4; region++) {
                    if (subListOn.getChar().getFont().getName(region) == null)
                        subListOn.getChar().getFont().getFont(region).setValue(typeface);
                }
            }
            XmlAttribute2 atIndent = paragraphNode.getDescendantAttribute("a:pPr", "indent");
            XmlAttribute2 atMarL = paragraphNode.getDescendantAttribute("a:pPr", "marL");
            // Indents need both values. With marL 342900 EMU and indent -342900 EMU, the left
            // indent is 540 twips, the first line starts at 0, and the single tab sits at 540.
            if (atMarL != null && atIndent != null) {
                int leftIndent = Units.emuStringToTwips(atIndent.getValue());
                int marL = Units.emuStringToTwips(atMarL.getValue());

                subListOn.getIndent().getLeft().setValue(marL);
                subListOn.getIndent().getFirst().setValue(leftIndent + marL);
                subListOn.getTab().setSingleTab(marL);
            }
        }
    }

    /**
     * Builds list formatting for a paragraph in a placeholder shape, with one list per shape whose
     * index is kept on the shape. Each call adds a new sublist for the paragraph's level, filled
     * from the paragraph itself and, for placeholders, from the layout chain.
     */
    void applyListParagraph() {
        if (!isListParagraph())
            return;

        ParaList listOn;
        // The first list paragraph in the shape creates the list and stores its index on the
        // shape; later paragraphs reuse it. currentShape must be a Placeholder.
        if (!((Placeholder) currentShape).hasIndex()) {
            int listId = document.getHeader().addImportList(new ParaList(), false);
            listOn = document.getHeader().getList(listId);
            listOn.setId(listCounter++);
            ParaListIndex listIndexOn = new ParaListIndex();
            document.getHeader().addImportListIndex(listIndexOn, false);
            listIndexOn.setId(listId);
            ((Placeholder) currentShape).setIndex(listIndexOn.getIndex());
        } else {
            listOn = document.getHeader().getListByIndex(((Placeholder) currentShape).getIndex());
        }

        int levelOn = PptxNodeTypes.getParagraphLevel(paragraphNode);

        ParaSubList subListOn = new ParaSubList(document.getHeader(), levelOn);
        // Level 0 gives "a:lvl1pPr" and level 2 gives "a:lvl3pPr"; this is the level element the
        // chain is searched with.
        String lvlpPr = "a:lvl" + (levelOn + 1) + "pPr";

        if (getAutoNumberStyle() == -1) {
            XmlElement2 ndBuChar = paragraphNode.findDescendant("a:buChar");
            if (ndBuChar != null) {
                subListOn.setBullet(ndBuChar.getAttribute("char").getValue());
            } else {
                if (currentShape.hasPlaceholder()) {
                    XmlAttribute2 atChar = findPropertyAttr("a:buChar", "char", (Placeholder) currentShape, lvlpPr, true);
                    if (atChar != null)
                        subListOn.setBullet(atChar.getValue());
                }
            }
        } else {
            subListOn.setBullet(".");
            int[] positions = new int[levelOn + 1];
            subListOn.setNumbers(positions);
        }

        XmlAttribute2 buFont_pPr = paragraphNode.getDescendantAttribute("a:buFont", "typeface");
        if (buFont_pPr != null) {
            String typeface = buFont_pPr.getValue();
            if (!fontCache.containsKey(typeface))
                fontCache.put(typeface, createFont(this, typeface));

            for (int region = 0; region < 4; region++) {
                if (subListOn.getChar().getFont().getName(region) == null)
                    subListOn.getChar().getFont().getFont(region).setValue(typeface);
            }
        } else {
            if (currentShape.hasPlaceholder()) {
                buFont_pPr = findPropertyAttr("a:buFont", "typeface", (Placeholder) currentShape, lvlpPr, true);
                if (buFont_pPr != null) {
                    String typeface = buFont_pPr.getValue();
                    if (!fontCache.containsKey(typeface))
                        fontCache.put(typeface, createFont(this, typeface));

                    for (int region = 0; region < 4; region++) {
                        if (subListOn.getChar().getFont().getName(region) == null)
                            subListOn.getChar().getFont().getFont(region).setValue(typeface);
                    }
                }
            }
        }
        XmlAttribute2 atIndent = paragraphNode.getDescendantAttribute("a:pPr", "indent");
        // indent and marL each fall back to the chain separately, so one can come from the
        // paragraph and the other from the layout or master.
        if (atIndent == null && currentShape.hasPlaceholder())
            atIndent = findPropertyAttr(lvlpPr, "indent", (Placeholder) currentShape, null, false);

        XmlAttribute2 atMarL = paragraphNode.getDescendantAttribute("a:pPr", "marL");
        if (atMarL == null && currentShape.hasPlaceholder())
            atMarL = findPropertyAttr(lvlpPr, "marL", (Placeholder) currentShape, null, false);

        if (atMarL != null && atIndent != null) {
            int leftIndent = Units.emuStringToTwips(atIndent.getValue());
            int marL = Units.emuStringToTwips(atMarL.getValue());

            subListOn.getIndent().getLeft().setValue(marL);
            subListOn.getIndent().getFirst().setValue(leftIndent + marL);
            subListOn.getTab().setSingleTab(marL);
        }

        if (currentShape.hasPlaceholder()) {
            // Level alignment comes only from the chain, and only its first character is kept, so
            // "ctr" gives 'c'.
            XmlAttribute2 algn_lvlpProperty = findPropertyAttr(lvlpPr, "algn", (Placeholder) currentShape, null, false);
            if (algn_lvlpProperty != null) {
                char algn = algn_lvlpProperty.getValue().charAt(0);
                subListOn.getJustify().setValue(algn);
            }
        }

        if (currentShape.hasPlaceholder()) {
            // The level's default size is divided by 50 with integer division, so 3200 gives 64.
            XmlAttribute2 sz_defRPr = findPropertyAttr("a:defRPr", "sz", (Placeholder) currentShape, lvlpPr, true);
            if (sz_defRPr != null) {
                int sz = Integer.parseInt(sz_defRPr.getValue());
                subListOn.getChar().getFontSize().setValue(sz / 50);
                subListOn.getChar().getFontSizeCs().setValue(sz / 50);
            }

        }

        listOn.addSublist(subListOn);

        // The paragraph then points at the shape's list and at its own level.
        currentRenderState().para.getListIndex().setValue(((Placeholder) currentShape).getIndex());
        currentRenderState().para.getListLevel().setValue(levelOn);
    }

    /**
     * Decides whether the current paragraph is a list item. A shape without a placeholder checks
     * only the paragraph's own descendants. A placeholder searches the owner's chain in a fixed
     * order: a:buNone means no; then a:buChar, or a:buAutoNum looked up first without the level
     * and then with it, means yes.
     */
    boolean isListParagraph() {
        if (!currentShape.hasPlaceholder())
            return paragraphNode.findDescendant("a:buNone") == null
                    && (paragraphNode.findDescendant("a:buChar") != null || paragraphNode.findDescendant("a:buAutoNum") != null);

        String lvlPPrTag = PptxNodeTypes.getLevelPprTag(paragraphNode);

        if (ownerContext instanceof Slide) {
            if (findPropertyNode("a:buNone", (Placeholder) currentShape, lvlPPrTag, true) != null)
                return false;
            if (findPropertyNode("a:buChar", (Placeholder) currentShape, lvlPPrTag, true) != null)
                return true;
            if (findPropertyNode("a:buAutoNum", (Placeholder) currentShape, lvlPPrTag, false) != null)
                return true;
            return findPropertyNode("a:buAutoNum", (Placeholder) currentShape, lvlPPrTag, true) != null;
        }
        if (ownerContext instanceof SlideLayout) {
            if (findPropertyNodeInLayout(layoutRef, "a:buNone", (Placeholder) currentShape, lvlPPrTag, true) != null)
                return false;
            if (findPropertyNodeInLayout(layoutRef, "a:buChar", (Placeholder) currentShape, lvlPPrTag, true) != null)
                return true;
            if (findPropertyNodeInLayout(layoutRef, "a:buAutoNum", (Placeholder) currentShape, lvlPPrTag, false) != null)
                return true;
            return findPropertyNodeInLayout(layoutRef, "a:buAutoNum", (Placeholder) currentShape, lvlPPrTag, true) != null;
        }

        if (findPropertyNodeInMaster(masterRef, "a:buNone", (Placeholder) currentShape, lvlPPrTag, true) != null)
            return false;
        if (findPropertyNodeInMaster(masterRef, "a:buChar", (Placeholder) currentShape, lvlPPrTag, true) != null)
            return true;
        if (findPropertyNodeInMaster(masterRef, "a:buAutoNum", (Placeholder) currentShape, lvlPPrTag, false) != null)
            return true;
        return findPropertyNodeInMaster(masterRef, "a:buAutoNum", (Placeholder) currentShape, lvlPPrTag, true) != null;
    }

    /**
     * Returns the sublist, at the paragraph's level, of the list the current paragraph belongs to.
     * For a placeholder that is the shape's list; inside a graphic frame it is the paragraph's own
     * list if it has one. Otherwise the result is null.
     */
    ParaSubList currentParaList() {
        ParaList listOn = null;
        if (currentShape instanceof Placeholder) {
            listOn = document.getHeader().getListByIndex(((Placeholder) currentShape).getIndex());
        } else if (elementStack.containsTag("p:graphicFrame")) {
            if (currentRenderState().para.isList())
                listOn = document.getHeader().getListByIndex(currentRenderState().para.getListIndex().getValue());
        }
        if (listOn == null)
            return null;

        int levelOn = PptxNodeTypes.getParagraphLevel(paragraphNode);

        return listOn.getSublist(levelOn);
    }

    /**
     * Sets the paragraph's left and first-line indents in twips. marL and indent come from a:pPr
     * or, for a placeholder, from the owner's chain. A missing marL uses the presentation's
     * default margin in EMU.
     */
    public void applyIndents() {
        int marL;
        XmlAttribute2 marL_pPr = paragraphNode.getDescendantAttribute("a:pPr", "marL");
        if (marL_pPr == null && currentShape.hasPlaceholder()) {
            if (ownerContext instanceof Slide) {
                marL_pPr = findPropertyAttr(PptxNodeTypes.getLevelPprTag(paragraphNode), "marL", (Placeholder) currentShape, null, false);
            } else if (ownerContext instanceof SlideLayout) {
                marL_pPr = findPropertyAttrInLayout(layoutRef, PptxNodeTypes.getLevelPprTag(paragraphNode), "marL", (Placeholder) currentShape, null, false);
            } else {
                marL_pPr = findPropertyAttrInMaster(masterRef, PptxNodeTypes.getLevelPprTag(paragraphNode), "marL", (Placeholder) currentShape, null, false);
            }
        }

        XmlAttribute2 indent_pPr = paragraphNode.getDescendantAttribute("a:pPr", "indent");
        if (indent_pPr == null && currentShape.hasPlaceholder()) {
            if (ownerContext instanceof Slide) {
                indent_pPr = findPropertyAttr(PptxNodeTypes.getLevelPprTag(paragraphNode), "indent", (Placeholder) currentShape, null, false);
            } else {
                // For indent, any owner other than a Slide, layouts included, searches from the
                // master.
                indent_pPr = findPropertyAttrInMaster(masterRef, PptxNodeTypes.getLevelPprTag(paragraphNode), "indent", (Placeholder) currentShape, null, false);

            }
        }

        if (marL_pPr != null) {
            marL = Units.emuStringToTwips(marL_pPr.getValue());
        } else {
            // A default of 457200 EMU gives 720 twips.
            marL = Units.emuToTwips((float) masterLookup.getDefaultMarginLeft());
        }

        // The first-line indent (indent, relative to marL) is used only when both marL and indent
        // were found. Otherwise the first line starts at marL.
        if (marL_pPr != null && indent_pPr != null) {
            int firstIndent = Units.emuStringToTwips(indent_pPr.getValue());
            currentRenderState().para.getProps().getIndent().getLeft().setValue(marL);
            currentRenderState().para.getProps().getIndent().getFirst().setValue(marL + firstIndent);
        } else {
            currentRenderState().para.getProps().getIndent().getLeft().setValue(marL);
            currentRenderState().para.getProps().getIndent().getFirst().setValue(marL);
        }
    }

    /**
     * Inside a graphic frame the transform child goes directly under the shape's node. Elsewhere
     * it goes under a:xfrm of the shape properties, or of the group's shape properties when no
     * shape is open.
     */
    public void addTransformChild(String tagName, BaseParser.AttributeMap attrs) {
        XmlElement2 toAdd = new XmlElement2(tagName);
        toAdd.addAttributes(attrs);
        if (elementStack.containsTag("p:graphicFrame")) {
            // currentShape must be set inside a graphic frame, because its transform node receives
            // the child.
            XmlElement2 properties = currentShape.getTransform();
            properties.addChild(toAdd);
        } else {
            XmlElement2 properties;
            if (currentShape == null) {
                properties = shapeTree.getGrpSpPr();
            } else {
                properties = currentShape.getSpPr();
            }
            properties.addDescendant("a:xfrm", toAdd);
        }

    }

    /**
     * True only for a:lvl1pPr through a:lvl9pPr; "a:defPPr" and any other name give false.
     */
    public boolean isLevelPPr(String outerElement) {
        return outerElement.equals("a:lvl1pPr") || outerElement.equals("a:lvl2pPr")
                || outerElement.equals("a:lvl3pPr") || outerElement.equals("a:lvl4pPr")
                || outerElement.equals("a:lvl5pPr") || outerElement.equals("a:lvl6pPr")
                || outerElement.equals("a:lvl7pPr") || outerElement.equals("a:lvl8pPr")
                || outerElement.equals("a:lvl9pPr");
    }

    /**
     * Maps an a:ln cmpd value to a border type: "dbl", "thickThin" and "thinThick" give DOUBLE,
     * "sng" gives SINGLE, "tri" gives TRIPLE, and any other value gives NONE.
     */
    public int compoundToBorderType(String cmpd) {
        int borderType = Border.NONE;

        if (cmpd.equals("dbl")) {
            borderType = Border.DOUBLE;
        } else if (cmpd.equals("sng")) {
            borderType = Border.SINGLE;
        } else if (cmpd.equals("thickThin")) {
            borderType = Border.DOUBLE;
        } else if (cmpd.equals("thinThick")) {
            borderType = Border.DOUBLE;
        } else if (cmpd.equals("tri")) {
            borderType = Border.TRIPLE;
        }
        return borderType;
    }

    /**
     * Returns the colour given by a fill's direct children, with the last a:srgbClr or a:schemeClr
     * winning. sysClr, prstClr, scrgbClr and hslClr children leave the result unchanged, so a fill
     * holding only those, or no children at all, gives null, as does a null fill.
     */
    public RgbProperty resolveFillColor(XmlElement2 solidFill) {
        RgbProperty clr = null;
        if (solidFill != null) {
            ArrayList children = solidFill.getChildren();
            ListIterator li = children.listIterator();
            while (li.hasNext()) {
                XmlElement2 next = (XmlElement2) li.next();
                if (next.getTagName().equals("a:srgbClr")) {
                    // The val is passed as written, such as "FF0000", without the "0x" prefix used
                    // for RgbColor.
                    clr = new RgbProperty(next.getAttribute("val").getValue());
                } else if (next.getTagName().equals("a:sysClr")) {

                } else if (next.getTagName().equals("a:schemeClr")) {
                    clr = resolveSchemeColor(next);
                } else if (next.getTagName().equals("a:prstClr")) {

                } else if (next.getTagName().equals("a:scrgbClr")) {

                } else if (next.getTagName().equals("a:hslClr")) {

                }

            }
            return clr;
        }
        return null;
    }

    /**
     * Stores rot as read, in DrawingML's 60000ths of a degree, so "5400000" stays 5400000. Nothing
     * happens when there is no value or no text box.
     */
    public void applyRotation(XmlAttribute2 rotation) {
        if (rotation != null) {
            String rot = rotation.getValue();
            if (rot != null && rot.length() > 0) {
                int myRot = Integer.parseInt(rot);
                if (textbox != null)
                    textbox.getRotation().setValue(myRot);
            }
        }
    }

    /**
     * Sets the text box insets in twips, and each missing inset defaults to 45720 EMU, which is 72
     * twips. The parameters arrive as bottom, right, left, top, while setInset takes left, top,
     * right, bottom.
     */
    public void applyInsets(XmlAttribute2 bIns, XmlAttribute2 rIns, XmlAttribute2 lIns, XmlAttribute2 tIns) {
        int bInset;
        if (bIns != null) {
            bInset = Units.emuStringToTwips(bIns.getValue());
        } else {
            bInset = Units.emuToTwips(45720.0F);
        }

        int rInset;
        if (rIns != null) {
            rInset = Units.emuStringToTwips(rIns.getValue());
        } else {
            rInset = Units.emuToTwips(45720.0F);
        }

        int lInset;
        if (lIns != null) {
            lInset = Units.emuStringToTwips(lIns.getValue());
        } else {
            lInset = Units.emuToTwips(45720.0F);
        }

        int tInset;
        if (tIns != null) {
            tInset = Units.emuStringToTwips(tIns.getValue());
        } else {
            tInset = Units.emuToTwips(45720.0F);
        }

        textbox.setInset(Integer.valueOf(lInset), Integer.valueOf(tInset), Integer.valueOf(rInset), Integer.valueOf(bInset));
    }

    public void applyAnchor(XmlAttribute2 anchor_bodyPr) {
        if (anchor_bodyPr != null) {
            String anchor = anchor_bodyPr.getValue();
            if (!StringUtil.isNullOrEmpty(anchor))
                textbox.getTextAnchor().setValue(TextAnchor.parse(anchor));
        }
    }

    /**
     * Places the text box from an a:off and a:ext pair given in EMU. Left and top get the same
     * twips as the X and Y position, so 914400 EMU gives 1440. Width and height are at least 1
     * twip, so a zero extent gives 1.
     */
    public void applyShapeBounds(int a_offx, int a_offy, int a_extx, int a_exty) {
        textbox.getLeft().setValue(Units.emuToTwips((float) a_offx));
        textbox.getTop().setValue(Units.emuToTwips((float) a_offy));
        textbox.setXPos(Units.emuToTwips((float) a_offx));
        textbox.setYPos(Units.emuToTwips((float) a_offy));
        textbox.getWidth().setValue(Math.max(Units.emuToTwips((float) a_extx), 1));
        textbox.getHeight().setValue(Math.max(Units.emuToTwips((float) a_exty), 1));
        // Wrap and the two relative position codes are fixed values, and the wrap value is the
        // same one newPict gives pictures.
        textbox.getWrap().setValue((byte) 110);
        textbox.getPositionHorizontalRelative().setValue((byte) 2);
        textbox.getPositionVerticalRelative().setValue((byte) 2);
    }

    /**
     * The document elements keep their raw OOXML properties as XmlElement. This copies a node read
     * by this parser, with its attributes, text and children, into that form. The copy does not
     * follow later changes to the node, so it is taken once the node is complete.
     */
    static XmlElement toXmlElement(XmlElement2 node) {
        XmlElement copy = new XmlElement(node.getTagName());
        for (XmlAttribute2 attr : node.getAttributes())
            copy.addAttribute(new XmlAttribute(attr.getName(), attr.getValue()));
        if (node.getText() != null)
            copy.setText(node.getText());
        // Children are copied depth first in their order, and a null text is left unset on the
        // copy.
        for (XmlElement2 child : node.getChildren())
            copy.addChild(toXmlElement(child));
        return copy;
    }

    /**
     * Builds a Border from an a:ln node. w is read in EMU and converted, so 12700 EMU (1 pt) gives
     * 20 twips; without w the width is 0.
     */
    static Border parseBorder(XmlElement2 ln_X, PptxParser parser) {
        int width;
        if (ln_X.getAttribute("w") != null) {
            width = Integer.parseInt(ln_X.getAttribute("w").getValue());
            width = Units.emuToTwips((float) width);
        } else {
            width = 0;
        }

        // Without a direct a:solidFill child the border keeps an unset ColorProperty. Without cmpd
        // the type stays 1.
        XmlElement2 SolidFill = ln_X.findChild("a:solidFill");
        ColorProperty color = new ColorProperty();
        if (SolidFill != null) {
            RgbProperty clr = parser.resolveFillColor(SolidFill);
            color = new ColorProperty(clr);
        }

        // An unrecognised cmpd value gives NONE through compoundToBorderType, while a node without
        // cmpd keeps type 1.
        int type = 1;

        if (ln_X != null && ln_X.hasAttribute("cmpd")) {
            String cmpd = ln_X.getAttribute("cmpd").getValue();
            type = parser.compoundToBorderType(cmpd);
        }

        return new Border(type, width, color);

    }

    /**
     * The font is registered as a copy through addImportFont and the returned instance is what
     * callers cache.
     * Changes made later to that returned font, such as charset or panose, apply to the registered
     * one. Unknown faces get the same family and pitch as Arial.
     */
    private static FontAttributes createFont(PptxParser parser, String name) {
        FontAttributes font = new FontAttributes();
        font.setName(name);
        font.setCharset(0);
        // Family and pitch are set for a few known faces. Symbol gets charset 2 and MS Mincho gets
        // 128; all other faces keep charset 0.
        if (name.equals("Times New Roman")) {
            font.setFamily(6);
            font.setPitch(2);
        } else if (name.equals("Arial")) {
            font.setFamily(4);
            font.setPitch(2);
        } else if (name.equals("Courier New")) {
            font.setFamily(3);
            font.setPitch(1);
        } else if (name.equals("Symbol")) {
            font.setFamily(7);
            font.setPitch(2);
            font.setCharset(2);
        } else if (name.equals("MS Mincho")) {
            font.setFamily(3);
            font.setPitch(1);
            font.setCharset(128);
        } else {
            font.setFamily(4);
            font.setPitch(2);
        }
        return parser.document.getHeader().addImportFont(font);
    }

    /**
     * Copies the p:cNvPr name and descr onto the current picture. A descr starting with "<wr:" or
     * "</wr:" is also parsed as a tag and reduced to its object attributes. A parse failure
     * becomes a WordMLException carrying the current path and element count.
     */
    public void applyPictureAttrs(BaseParser.AttributeMap attrs) throws WordMLException {
        if (picture == null)
            return;
        picture.setName(attrs.getAttribute("name"));
        String desc = attrs.getAttribute("descr");
        picture.setAltText(desc);
        if (desc != null && (desc.startsWith("<wr:") || desc.startsWith("</wr:"))) {
            try {
                BaseTag tag = BaseTag.factory(desc, 0, true);
                tag.reduceToObjectAttributes();
                picture.setTag(tag);
            } catch (TagException te) {
                throw new WordMLException(te, WordMLException.TYPE_GENERAL, getPath(), elementDepth);
            }
        }
    }

    /**
     * Creates the picture that registerImage and applyPictureAttrs work on, replacing any earlier
     * one held in picture.
     */
    public ElementPict newPict() {
        picture = new ElementPict();
        picture.getWrap().setValue((byte) 110);
        return picture;
    }

}
