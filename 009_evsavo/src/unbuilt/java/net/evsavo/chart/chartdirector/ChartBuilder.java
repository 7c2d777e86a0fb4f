package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Box;
import ChartDirector.Chart;
import ChartDirector.LegendBox;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.chart.ChartRenderer;
import net.evsavo.chart.ModifiedColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.RgbColor;
import net.evsavo.env.ChartImageRenderer;
import net.evsavo.format.IChartPart;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.chartml.ChartML;
import net.evsavo.format.chartml.ChartTitle;
import net.evsavo.format.chartml.TextBox;
import net.evsavo.format.chartml.chartprops.ChartProps;
import net.evsavo.format.drawingml.color.BaseFill;
import net.evsavo.format.drawingml.shape.LayoutOverrides;
import net.evsavo.format.drawingml.shape.OutlineProps;
import net.evsavo.format.drawingml.shape.ShapeProps;
import net.evsavo.format.drawingml.shape.TextRunProperties;
import net.evsavo.format.drawingml.text.TextProperties;

import org.apache.log4j.Logger;

/**
 * Renders a chart template into a ChartDirector chart image.
 */
public class ChartBuilder {
    public static Logger logger = Logger.getLogger(ChartBuilder.class);

    static {
        // Runs once when the class is initialized, so the license is set before any chart in this
        // class is built.
        Chart.setLicenseCode("LICENSE-CODE-PLACEHOLDER");
    }

    /**
     * PRIVATE VARS
     */

    /**
     * The ChartDirector chart type resolved from the ChartML chart node.
     */
    private String chartType;

    /**
     * The ChartDirector.BaseChart generated and configured by this ChartBuilder.
     */
    private BaseChart chart;

    /**
     * A reference to an object which has been populated with attributes parsed from ChartML.
     */
    private ChartML chartML;

    /**
     * If chart has a legend, this object contains attributes parsed from the ChartML.
     */
    private LegendState legendState;

    /**
     * If chart has a title, this object contains attributes parsed from the ChartML.
     */
    private TitleState titleState;

    /**
     * Extra series state.
     */
    private SeriesList extraState = new SeriesList();

    /**
     * Created in render() from the resolved chart type. getTextEncoder() and the fill helpers call
     * into it, so they only work once render() has created it.
     */
    private CDChartDriver driver;

    /**
     * Requested width of the chart, before scaling to the target resolution.
     */
    private int widthSpec;

    /**
     * Requested height of the chart, before scaling to the target resolution.
     */
    private int heightSpec;
    /**
     * Width of the chart to be generated, in actual resolution-resolved pixels.
     */
    private int widthPx;

    /**
     * Height of the chart to be generated, in actual resolution-resolved pixels.
     */
    private int heightPx;

    /**
     * Set only by the RenderOptions constructor. When it is null, render() turns anti-aliasing on.
     */
    private ChartRenderer.RenderOptions sizeSpec;

    /**
     * Target resolution for the chart to be generated.
     */
    private int dpi;

    /**
     * Document header passed to ChartML.
     */
    private DocHeader header;

    /**
     * The chart part whose template is parsed into ChartML.
     */
    private IChartPart formatContext;

    /**
     * The data bound to the chart template.
     */
    private ChartDataSet dataSet;

    /**
     * Geometry helper for the boxes of the generated chart.
     */
    public ChartBounds boxGeometry;


    /**
     * PUBLIC API
     */


    /**
     * Create a ChartBuilder based on an existing chart template part.
     * @param formatContext Chart part holding the chart template
     * @param data Data bound to the chart template
     * @param widthPx Requested width, scaled to the target resolution when rendering
     * @param heightPx Requested height, scaled to the target resolution when rendering
     * @param dpi Target resolution
     */
    public ChartBuilder(IChartPart formatContext, ChartDataSet data, int widthPx, int heightPx, int dpi, DocHeader header) {
        // A missing header is replaced by an empty DocHeader, so ChartML always receives one.
        if(header == null) header = new DocHeader();
        this.header = header;
        this.formatContext = formatContext;
        this.dataSet = data;
        this.widthSpec = (int)widthPx;
        this.heightSpec = (int)heightPx;
        this.dpi = dpi;
    }

    /**
     * Width, height and resolution come from opts. opts is also kept so render() can read its
     * anti-alias flag.
     */
    public ChartBuilder(IChartPart formatContext, ChartDataSet data, ChartRenderer.RenderOptions opts, DocHeader header) {
        if(header == null) header = new DocHeader();
        this.header = header;
        this.formatContext = formatContext;
        this.dataSet = data;
        this.widthSpec = (int)opts.width;
        this.heightSpec = (int)opts.height;;
        this.dpi = opts.resolution;
        this.sizeSpec=opts;
    }


    /**
     * Rendering proper.
     * @throws TemplateParseException if the template has no chart nodes, or no chart driver
     *         could be created for the template type
     */
    public ByteArrayInputStream render(IChartPart target, int i) throws TemplateParseException {
        // ChartML is parsed again on every call, and every later step reads this instance.
        chartML = new ChartML(formatContext,header);
        // Spec sizes are scaled to dpi, then the ChartML border width is added. So widthPx and
        // heightPx include the border, while getWidthPx() and getHeightPx() do not.
        widthPx = (int)ChartUtil.scaleValue(widthSpec, dpi);
        heightPx = (int)ChartUtil.scaleValue(heightSpec, dpi);
        widthPx += chartML.getBorderWidthPx();
        heightPx += chartML.getBorderWidthPx();

        // Only the first chart node decides the chart type. An empty list is rejected before it is
        // indexed.
        if(chartML.getChartNodes().size() == 0){
            throw new TemplateParseException("No chart nodes in chartml.\n\n"+formatContext.getName());
        }

        String perlType = ((ChartProps)chartML.getChartNodes().get(0)).getChartType();
        chartType = CDChartDriver.getChartType(perlType);

        try {
            // An unsupported type is rethrown as TemplateParseException, with the original
            // exception kept as the cause.
            driver = CDChartDriver.create(chartType, this);
        } catch (CDChartDriver.UnsupportedChartDirectorChartTypeException e) {
            throw new TemplateParseException("Charts of type "+perlType+" are not yet supported in this version of Evsavo Reports.",e);
        }

        // Create the ChartDirector chart at the computed pixel size.
        chart = driver.createChart(widthPx, heightPx);
        if(sizeSpec==null){ //RenderOptions was not passed in
            chart.setAntiAlias(true,1);
        }else{
            chart.setAntiAlias(sizeSpec.antiAlias,1);
        }
        // ChartBounds wraps the chart just created, so it must follow createChart.
        boxGeometry = new ChartBounds(chart);

        // If title present, parse and apply it to the chart.
        if (chartML.hasChartTitle()) {
            ChartTitle chartTitle = chartML.getChartTitle();

            // The encoder needs the driver's fill helper, which is why titles are encoded only
            // after the driver exists.
            RichTextEncoder encoder = getTextEncoder();
            String title = encoder.encode(chartTitle.getTextBody(),false);
            addTitle(title);
        }

        // If legend present, parse and apply it to the chart.
        if (chartML.hasLegend()) {
            // This sets legendState, so hasLegend() is true only from here on.
            configureLegend();
        }

        // Runs after the title and legend boxes have been added to the chart.
        driver.parseTemplate();

        // Lay out the legend, then move it to its final position.
        chart.layoutLegend();
        // positionLegend reads the legend's laid-out size and position, so it must follow
        // layoutLegend.
        if (hasLegend()) {
            positionLegend();
        }

        driver.finish();

        //Apply Background Color
        driver.setBackground2(getBackgroundColor());

        // Apply the legend's shape properties.
        applyLegendShape();

        if (chartML.hasUserShapes()) {
            ChartML.UserShapes userShapes = chartML.getUserShapes();

            // Text boxes are placed relative to the chart size.
            if (userShapes.hasTextBoxes()) {
                for (TextBox userTextBox : (ArrayList<TextBox>) userShapes.getTextBoxes()) {
                    // From-coordinates are fractions of the chart size. For example, 0.25 on a 400
                    // px wide chart gives x = 100.
                    int x = (int) (userTextBox.getFromX() * chart.getWidth());
                    int y = (int) (userTextBox.getFromY() * chart.getHeight());

                    RichTextEncoder encoder = getTextEncoder();
                    String textEscaped = encoder.encodeBody(userTextBox.getNdTxBody(),false,10.0);

                    // User text boxes default to 10 pt, scaled by dpi/96. At 300 dpi that is 10 *
                    // 3.125 = 31.25.
                    chart.addText(x, y, textEscaped, "", 10.0 * getScale());
                }
            }
        }

        applyBorder();

        // Render the chart to an image stream.
        return ChartImageRenderer.renderChart(target, chart, i,dpi);
    }


    /**
     * PRIVATE IMPLEMENTATION
     */

    /**
     * Populate a LegendState object with values parsed from ChartML and setup a chart Legend Box in our baseChart.
     */
    private void configureLegend() {
        // Called only when ChartML has a legend.
        legendState = new LegendState();

        legendState.setOverlay(chartML.getLegend().isLegendOverlay());
        legendState.setPosition(chartML.getLegend().getLegendPos());


        // Deal with the font/fontsize/fontcolor attributes, if any.
        String fontName = "Calibri";
        // These defaults apply when the legend carries no default text properties or leaves a
        // value unset.
        double size = 10.0;
        int fontColor = -65534;
        TextProperties defTxProps = chartML.getLegend().getDefTxProps();
        if(defTxProps!=null){
            // The font size arrives as a string, and only a present value replaces the default.
            String fSize = defTxProps.getRunProperties().getFontSize();
            if(fSize!=null){
                size=ChartUtil.parseHundredths(fSize);
            }
            String typeface = defTxProps.getRunProperties().getTypeface().getValue();
            if(typeface!=null){
                fontName=typeface;
            }
            TextRunProperties runProperties = defTxProps.getRunProperties();
            if(runProperties!=null)
                fontColor=(Integer) driver.getAlternateHelper().createFill(runProperties.getFill());
        }

        int lkeyHeight=8;  //Just a sane default

        // Measure the key height from the legend font when it is installed.
        Font font = null;
        // The font must match the face name exactly. If no installed font matches, the key height
        // stays at 8.
        Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
        for(int i=0;i<fonts.length;i++){
            String fontname = fonts[i].getFontName();
            if(fontName.equals(fontname)){
                font = fonts[i];
                break;
            }
        }
        if(font!=null){
            // The font is sized to the legend size before measuring. For example, a max ascent of
            // 10 gives a key height of (int)9.5 = 9, which is scaled later.
            font = font.deriveFont((float)size);
            // The 1x1 image exists only to obtain a Graphics for font metrics.
            BufferedImage measureImage = new BufferedImage(1,1, BufferedImage.TYPE_INT_RGB);
            Graphics g = measureImage.getGraphics();
            FontMetrics metrics = g.getFontMetrics(font);
            lkeyHeight = (int)(metrics.getMaxAscent()*.95);
        }

        // Anchor point and vertical centering for each legend position.
        Object[] legendPos =null;
        // Each entry is {x, y, vertically centered}. Any position other than r, l, t, b or tr
        // throws.
        if ("r".equals(legendState.getPosition())) {
            // 66 px at 96 dpi, scaled. At 192 dpi the anchor is 132 px left of the right edge.
            legendPos = new Object[]{widthPx - ((int)(66 * getScale())), (int) (heightPx / 2), true};
        } else if ("l".equals(legendState.getPosition())) {
            legendPos = new Object[]{(int) ChartUtil.scaleValue(0.15, dpi), (int) (heightPx / 2), true};
        } else if ("t".equals(legendState.getPosition())) {
            legendPos = new Object[]{(int) (widthPx / 2), (int)(4 * getScale()), false};
        } else if ("b".equals(legendState.getPosition())) {
            legendPos = new Object[]{(int) (widthPx / 2), (int)(heightPx - (4 * getScale())), false};
        } else if("tr".equals(legendState.getPosition())){
            legendPos = new Object[]{widthPx - ((int)ChartUtil.scaleValue(0.75, dpi)), (int) (heightPx / 2),true};
        } else {
            throw new RuntimeException("Invalid legend position: " + legendState.getPosition() + ".");
        }

        int x = (Integer) legendPos[0];
        int y = (Integer) legendPos[1];
        boolean vcentered = (Boolean) legendPos[2];

        int horizontalSpacing = (int)(13 * getScale());
        int legendMargin = (int)(size/2 * getScale());
        int margin = (int)(size/4 * getScale());

        LegendBox legendBox = chart.addLegend(x, y, vcentered);
        // Top and bottom legends span 97% of the chart width.
        if ("t".equals(legendState.getPosition()) || "b".equals(legendState.getPosition())) {
            legendBox.setWidth((int) (widthPx * 0.97));
            if ("t".equals(legendState.getPosition())) {
                legendBox.setAlignment(Chart.TopCenter);
            } else {
                legendBox.setAlignment(Chart.BottomCenter);
            }
        }
        legendBox.setKeySpacing((int)ChartUtil.scaleValue(0.04,dpi),(int)ChartUtil.scaleValue(0.09375,dpi));
        // Keys are square: both sides use the measured key height times the scale.
        legendBox.setKeySize((int)(lkeyHeight*getScale()),(int)(lkeyHeight*getScale()),margin);
        legendBox.setFontStyle(fontName );
        legendBox.setFontSize((int)(size * getScale()));
        legendBox.setKeyBorder(0xff000000);
        legendBox.setBackground(0xff000000,0xff000000);
        // The left margin is half the font size and the others a quarter. For example, 10 pt at 96
        // dpi gives 5 and 2 px.
        legendBox.setMargin(legendMargin, margin, margin, margin);
        legendBox.setFontColor(fontColor);

        if ("r".equals(legendState.getPosition()) || "l".equals(legendState.getPosition())) {
            // Limit the width of side legends.
            legendBox.setMaxWidth((int) (widthPx * 0.35));
        }
    }

    /**
     * Moves the legend to its layout override position, or to a position computed from the laid out legend box.
     * Nothing is moved when the position is not valid.
     */
    private void positionLegend() {

        String pos = getLegendState().getPosition();
        LegendBox legend = chart.getLegend();

        Point p ;
        // Layout overrides from ChartML take precedence over the computed position.
        LayoutOverrides layoutOverrides = chartML.getLegend().getLayoutOverrides();
        if(layoutOverrides!=null) {
            p = layoutOverrides.getPositionForShapeSize(widthPx, heightPx);
        }else{
            p = computeLegendPosition(pos,legend);
        }

        if((p.x==-1) || (p.y == -1) || (p==null)) return;

        legend.setPos(p.x,p.y);
    }

    /**
     * Computes the top-left position of the legend for right, left and top positions; other positions
     * return (-1,-1).
     */
    private Point computeLegendPosition(String legendPos, LegendBox legend){
        // -1 means no position was computed. That is the result for b and tr, and positionLegend
        // then leaves the legend in place.
        Point p = new Point(-1,-1); //Initialize with invalid values
        if ("r".equals(legendPos)
                || "l".equals(legendPos)
                || "t".equals(legendPos)) {
            int y = legend.getTopY();
            int lkeyHeight = legend.getHeight();
            if ("r".equals(legendPos)
                || "l".equals(legendPos) ) {
                // Side legends move up by half their height, but never above 0. For example, a top
                // of 200 with a height of 80 gives 160.
                int midheight = (int) (lkeyHeight / 2);
                y = Math.max(y - midheight, 0);
            }

            // A title that does not overlay the chart pushes the legend down.
            if (hasTitle() && !getTitleState().isOverlay()) {
                ChartDirector.TextBox titleTextBox = getTitleState().getTextBox();
                if ("t".equals(legendPos)) {
                    // Top legends move below the title's bottom edge, while side legends move down
                    // by the title height only.
                    y += titleTextBox.getTopY() + titleTextBox.getHeight();
                } else {
                    y += titleTextBox.getHeight();
                }
            }

            p.x = legend.getLeftX();
            p.y = y;
        }


        // Right legends are moved against the right edge of the chart.
        if ("r".equals(legendPos)) {
            legend.setPos(p.x,p.y);
            int lwidth = legend.getWidth();
            int horizontalSpacing = (int)(8 * getScale());
            // The spacing is 8 px at 96 dpi, scaled. For example, a 1000 px chart with a 200 px
            // legend at 96 dpi gives x = 792.
            p.x = widthPx - lwidth - horizontalSpacing;
            p.y = legend.getTopY();

        }

        return p;
    }

    private void applyLegendShape() {
        // Checks ChartML rather than legendState, so it does nothing when the template has no
        // legend.
        if (chartML.hasLegend()) {
            ShapeProps shapeProps = chartML.getLegend().getShapeProperties();
            applyBoxStyle(shapeProps, chart.getLegend());

        }
    }

    /**
     * Fill and outline colors are computed for the box's current rectangle, so a gradient follows
     * the box.
     */
    private void applyBoxStyle(ShapeProps props, Box box){
        Rectangle2D.Double containerSize = boxGeometry.toRectangle(box);
        int fillColor = createAreaFillColor(props.getFill(),containerSize);
        OutlineProps outlineProps = props.getOutlineProps();
        if(outlineProps!=null){
            int lineColor = createAreaFillColor(outlineProps.getFill(),containerSize);
            // The outline width is given in twips and converted to pixels at the chart dpi.
            int lineWidth = (int)ChartUtil.scaleValue(outlineProps.getWidthTwips(), getDpi());

            box.setBackground(fillColor,lineColor, Chart.flatBorder(lineWidth));
        }
         else{
            // With no outline, only the fill is set.
            box.setBackground(fillColor, ModifiedColorProperty.TRANSPARENT);
        }
    }

    /**
     * Apply the chart's border frame and rounded corners.
     */
    private void applyBorder() {
        // The color is stored without '#', so the prefix is added for RgbColor.
        String strColor=chartML.getBorderColor();
        int color = new RgbColor("#"+strColor).getColor();
        // The frame thickness is in twips, converted at the chart dpi.
        int thickness = (int)ChartUtil.scaleValue(chartML.getBorderThicknessTwips(), dpi);

        if(chartML.isRoundedCorners()){ //If no rounded corners don't add them
            chart.setRoundedFrame(0xff000000,45);
        }

        if(!chartML.isBorderNoLine())
            chart.setThickFrame(thickness, color);
    }

    /**
     * Set the title to be displayed at the to of the chart.
     *
     * @param text The title text if not empty string
     */
    public void addTitle(String text) {
        // Replaces any earlier title state, and hasTitle() is true from here on.
        titleState = new TitleState();
        titleState.setText(text);

        // Only "on", "1" and "true" turn overlay on. Any other value, null included, keeps the
        // title at the edge.
        ChartTitle chartTitle = chartML.getChartTitle();

        // set whether the title should be drawn at the edge, or on a layer above the chart
        titleState.setOverlay("on".equals(chartTitle.getTitleOverlay())
                || "1".equals(chartTitle.getTitleOverlay())
                || "true".equals(chartTitle.getTitleOverlay()));


        int x=0;
        int y=0;
        titleState.setManualLayout(chartTitle.hasEdgeModeManualLayout());
        if (chartTitle.hasEdgeModeManualLayout()) {
            Double[] layout = chartTitle.getEdgeModeManualLayout();
            Double lx = layout[0];
            Double ly = layout[1];
            // Manual layout values are fractions of the size without the border. For example, 0.1
            // of a 500 px width places x at 50.
            x = (int) (getWidthPx() * lx);
            y = (int) (getHeightPx() * ly);
            ChartDirector.TextBox textBox = chart.addTitle2(Chart.TopLeft, text);
            titleState.setTextBox(textBox);
            getTitleState().getTextBox().setPos(x, y);
        } else {
            // Add the title to the top of the chart.
            titleState.setTextBox(chart.addTitle(titleState.getText()));
            y = (int) ChartUtil.scaleValue(0.13,dpi);
            titleState.getTextBox().setPos(0, y);
        }
        // A zero margin makes the box position the text position.
        titleState.getTextBox().setMargin(0);

        TextRunProperties titleRunProps = chartTitle.getDefaultProps();
        // The font color is set only when the title's default run properties carry a fill.
        if(titleRunProps!=null && titleRunProps.getFill()!=null){
            BaseFill titleFill = titleRunProps.getFill();
            titleState.getTextBox().setFontColor(createFillColor(titleFill));
        }
    }

    /**
     * Both color helpers go through the driver, so they work only after render() has created it.
     */
    private int createFillColor(BaseFill fill){
        return (Integer) driver.getHelper().createFill(fill);
    }

    private int createAreaFillColor(BaseFill fill, Rectangle2D.Double area){
        return (Integer) driver.getHelper().createFill(fill,area);
    }


    /**
     * A state class to track title-specific attributes, i.e. text, configuration and its chart handle.
     */
    public static class TitleState {
        private String text;

        private boolean   overlay     = false;
        private boolean   manualLayout;
        private ChartDirector.TextBox textBox     = null;

        public boolean isOverlay() { return overlay; }

        public void setOverlay(boolean b) { this.overlay = b; }

        public boolean hasManualLayout() { return manualLayout; }

        public void setManualLayout(boolean c) { this.manualLayout = c; }

        public ChartDirector.TextBox getTextBox() { return textBox; }

        public void setTextBox(ChartDirector.TextBox d) { this.textBox = d; }

        public String getText() { return text; }

        public void setText(String a) { this.text = a; }
    }

    /**
     * A state class to track legend-specific attributes, i.e. position and overlay configuration.
     */
    public static class LegendState {
        private String position;
        private boolean overlay;

        public String getPosition() { return position; }
        public void setPosition(String a) { this.position = a; }

        public boolean isOverlay() { return overlay; }
        public void setOverlay(boolean b) { this.overlay = b; }

    }

    public SeriesList getExtraState() { return extraState; }

    /**
     * Returns the current DocHeader instance.
     *
     * @return The DocHeader passed to ChartML.
     */
    public DocHeader getHeader() {
        return header;
    }

    /**
     * Used when checking for legend shape formatting options
     */
    public ChartML getChartML() {
        return chartML;
    }

    public ChartDataSet getDataSet() {
        return dataSet;
    }

    public int getDpi() {
        return dpi;
    }

    /**
     * Scale relative to 96 dpi. For example, 300 dpi gives 3.125.
     */
    protected double getScale(){
        return ((double)dpi)/96.0;
    }

    public RichTextEncoder getTextEncoder(){
        return new RichTextEncoder(driver.getHelper(),getScale());
    }

    /**
     * Recomputed from the spec on each call, so the border width added in render() is excluded.
     */
    public int getWidthPx(){
        return (int)ChartUtil.scaleValue(widthSpec,dpi);
    }

    public int getHeightPx(){
        return (int)ChartUtil.scaleValue(heightSpec,dpi);
    }

    public boolean hasLegend() {
        return legendState != null;
    }

    public LegendState getLegendState() {
        return legendState;
    }

    public boolean hasTitle() {
        return titleState != null;
    }

    public TitleState getTitleState() {
        return titleState;
    }

    protected int getBackgroundColor(){
        // A chart-area color wins and is parsed as hex, so "FF0000" gives 0xFF0000 and a non-hex
        // value throws NumberFormatException. Otherwise the chart fill is used, and failing that
        // white.
        if (chartML.hasCABkgdClr()) {
            String bkgdClr = chartML.getCABkgdClr();
            return Integer.parseInt(bkgdClr, 16);
        }else{
            ShapeProps props = chartML.getChartProps();
            int bkColor;
            if(props!=null && props.getFill()!=null){
                BaseFill fill =props.getFill();
                bkColor = (Integer) driver.getHelper().createFill(fill);
            }else{
                bkColor = RgbColor.WHITE_ALIAS.getColor();
            }
            return bkColor;
        }

    }

    public CDChartDriver getDriver() {
        return driver;
    }
}
