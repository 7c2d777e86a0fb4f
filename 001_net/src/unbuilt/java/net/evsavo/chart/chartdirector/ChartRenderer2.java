/*
 * Renders a chart described by chart XML into a ChartDirector chart and returns the finished image
 * as a byte stream. render drives the work: it reads the properties, picks a type-specific
 * ChartRenderer from the first graph, then adds the background, title, legend and user text boxes.
 * The type-specific renderer is called before and after the legend is laid out. It receives this
 * object and can read the settings, title, legend and pixel size back through the getters, which
 * hold meaningful values only while or after render runs.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Chart;
import ChartDirector.LegendBox;
import ChartDirector.TextBox;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.env.DataSourceRegistry;
import net.evsavo.format.DrawingReferences;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * The class that creates the ChartDirector chart.<p><p>
 */
public class ChartRenderer2 {
    static {
        // only run this the first time.
        Chart.setLicenseCode("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
    }

	public static Logger logger = Logger.getLogger(ChartRenderer2.class);

    /**
     * Passed to ChartPropsReader when render builds the chart properties; not otherwise read here.
     */
    private DocHeader docHeader;

    // The object containing things like colors/fonts palettes
    private DrawingReferences drawingReferences;

    // the data for the chart
    private ChartDataSet chartDataSet;

    // chart width
    private int width;
    // chart height
    private int height;
    // resolution
    private int dpi;

    // chart node, attributes
    private String chartType = null;

    // chart object
    private BaseChart chart;
    // properties read from the chart xml
    private ChartPropsReader chartProps;

    // the title
    private ChartTitleData chartTitleData;
    // the legend
    private LegendData legendData;

    /**
     * Created empty here; this class never adds to it, only hands it out through getChartXml.
     */
    private ValueQuadList valueQuadList = new ValueQuadList();

    /**
     * Only stores the arguments; nothing is parsed or drawn until render. width and height are raw
     * units that are turned into pixels by ChartTextUtil.minutesToPoints at the given dpi.
     */
    public ChartRenderer2(DrawingReferences drawingReferences, ChartDataSet chartDataSet, int width, int height, int dpi, DocHeader docHeader) {
        this.docHeader = docHeader;
        this.drawingReferences = drawingReferences;
        this.chartDataSet = chartDataSet;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * Steps run in a fixed order: setTitle needs chartProps and chart already set. The legend is
     * moved only after renderPrelayout and layoutLegend, so its size and position can be read
     * back. Text boxes come last, just before the image is produced.
     */
    public ByteArrayInputStream render() throws TemplateParseException {
        // Scale factor against a 96 dpi baseline; at 192 dpi it is 2.0, so every pixel constant
        // below doubles.
        double dpiRatio = dpi/96.0;
        chartProps = new ChartPropsReader(drawingReferences, docHeader);

        // Same conversion as getWidth/getHeight, so the pixel sizes here match what the
        // type-specific renderer reads back.
        int pxWidth = (int)ChartTextUtil.minutesToPoints(width, dpi);
        int pxHeight = (int)ChartTextUtil.minutesToPoints(height, dpi);

        // determine chart type
        if (chartProps.getGraphs().size() == 0)
        	throw new TemplateParseException("No chart nodes in chartml.\n\n" + drawingReferences.getChartXmlString());

        // Only the first graph's type chooses the renderer, even when the XML holds several
        // graphs.
        String name = ((ChartPropsReader.Graph)chartProps.getGraphs().get(0)).getType();
        this.chartType = ChartRenderer.toChartDirectorType(name);
		// find the appropriate chart type for the data series
        ChartRenderer chartRenderer;
        try {
        	// The renderer gets this object so it can call back into the getters during layout.
        	chartRenderer = ChartRenderer.createChart(chartType, this);
        } catch (ChartRenderer.UnsupportedChartDirectorChartTypeException e) {
            throw new TemplateParseException("Charts of type " + name + " are not yet supported in this version of Lumen Studio.", e);
        }
    	// The chart must exist before the title and legend are added, since both attach to it.
    	chart = chartRenderer.startChart(pxWidth, pxHeight);

        chart.setAntiAlias(true, 1);
		// set the overall background color, if specified
    	if (chartProps.hasBackground()) {
            // The colour string is read as hexadecimal, so "FF8000" becomes 0xFF8000.
            int argbColor = Integer.parseInt(chartProps.getBackgroundColor(), 16);
    		chart.setBackground(argbColor);
    	}

    	// add the title
    	if (chartProps.hasTitle())
    	    setTitle(ChartTextUtil.buildTextBlock(chartProps.getTitle().getText(), false, 18, dpiRatio, true));

     	// create/position the legend, if it exists
    	if (chartProps.hasLegend()) {
    	    // Assigning legendData is what makes hasLegend return true later in render and for the
    	    // renderer.
    	    legendData = new LegendData();
    	    legendData.setPosition(chartProps.getLegend().getPosition());
    	    legendData.setVisible(chartProps.getLegend().isVisible());

    	    // Defaults of 10 pt and Calibri apply when the legend has no default text properties
    	    // or leaves a field null.
    	    double defFontSize = 10;
            String fontName = "Calibri";
    	    ChartPropsReader.DefaultTextProperties dp = chartProps.getLegend().getDefaultTextProperties();
            if (dp != null) {
                String s = dp.getFontSize();
                if (s != null)
                    defFontSize = ChartTextUtil.parseFontSize(s);
                s = dp.getFontName();
                if (s != null)
                    fontName = s;
            }

            // key size, approximated from the ascent of the legend font
            int fontSize = 8;
            Font f = null;
            // Searches every installed font for an exact name match; if none matches, the key size
            // stays at 8.
            Font[] fs = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
            for (int i = 0; i < fs.length; i++) {
                if (fontName.equals(fs[i].getFontName())) {
                    f = fs[i];
                    break;
                }
            }

            if (f != null) {
                Font f14 = f.deriveFont((float)defFontSize);
                // A 1x1 image exists only to get a Graphics object for measuring font metrics.
                BufferedImage b = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                FontMetrics fm = b.getGraphics().getFontMetrics(f14);
                // The key size is 95% of the font's maximum ascent; an ascent of 20 gives 19.
                fontSize = (int)(0.95 * fm.getMaxAscent());
            }

    	    // Each position gives {x, y, vertical}; for example "r" at 800 px width and 96 dpi
    	    // gives x = 800 - 66 = 734, y = half the height, vertical. Any other value, including
    	    // null, throws.
    	    Object location[] = null;
            if ("r".equals(legendData.getPosition()))
            	location = new Object[] {new Integer(pxWidth - (int)(66*dpiRatio)), new Integer((int)(pxHeight/2.0)), new Boolean(true)};
            else if ("l".equals(legendData.getPosition()))
            	location = new Object[] {new Integer((int)ChartTextUtil.scaleByInt(0.15, dpi)), new Integer((int)(pxHeight/2.0)), new Boolean(true)};
            else if ("t".equals(legendData.getPosition()))
            	location = new Object[] {new Integer((int)(pxWidth/2.0)), new Integer((int)(4*dpiRatio)), new Boolean(false)};
            else if ("b".equals(legendData.getPosition()))
            	location = new Object[] {new Integer((int)(pxWidth/2.0)), new Integer((int)(pxHeight-4*dpiRatio)), new Boolean(false)};
            else if ("tr".equals(legendData.getPosition()))
            	location = new Object[] {new Integer((int)(pxWidth - ChartTextUtil.scaleByInt(0.75, dpi))), new Integer((int)(pxHeight/2.0)), new Boolean(true)};
            else
            	throw new RuntimeException("Invalid legend position: " + legendData.getPosition() + ".");
            int x0 = ((Integer)location[0]).intValue();
            int y0 = ((Integer)location[1]).intValue();
            boolean isVertical = ((Boolean)location[2]).booleanValue();

            int markerGap = (int)(13*dpiRatio);
            LegendBox lb = chart.addLegend(x0, y0, isVertical);
            // At 10 pt and a ratio of 1, the side indent is 5 and the vertical margin is 2 (2.5
            // truncated). This local height hides the height field within the block.
            int sideIndent = (int)(defFontSize/2.0*dpiRatio);
            int height = (int)(defFontSize/4.0*dpiRatio);

            // Top and bottom legends span 97% of the chart width and are aligned against that
            // edge.
            if ("t".equals(legendData.getPosition()) || "b".equals(legendData.getPosition())) {
                lb.setWidth((int)(0.97*pxWidth));
                if ("t".equals(legendData.getPosition()))
                    lb.setAlignment(Chart.TopCenter);
                else
                    lb.setAlignment(Chart.BottomCenter);
            }
            lb.setKeySpacing((int)ChartTextUtil.scaleByInt(0.04, dpi), (int)ChartTextUtil.scaleByInt(0.09375, dpi));
            // fontSize is already measured at the legend font size, and it is multiplied by
            // dpiRatio once more here.
            lb.setKeySize((int)(fontSize*dpiRatio), (int)(fontSize*dpiRatio), height);

            // set the font for the legends
            lb.setFontStyle(fontName);
            lb.setFontSize((int)(defFontSize*dpiRatio));

            // Keys and the legend box get no visible border or background.
            lb.setKeyBorder(Chart.Transparent);
            lb.setBackground(Chart.Transparent, Chart.Transparent);

            // margins around the legend
            lb.setMargin(sideIndent, height, height, height);

            // if we are on the right or left, constrain us to 35% of the chart width
            if ("r".equals(legendData.getPosition()) || "l".equals(legendData.getPosition()))
                lb.setMaxWidth((int)(pxWidth*0.35));
        }

        // The legend is laid out only after the renderer's prelayout step, so its measured height
        // and top reflect the final entries.
        chartRenderer.renderPrelayout();
        chart.layoutLegend();

        // Example: a right legend with top 200 and height 100 gives 200 - 50 = 150, clamped at 0.
        // A visible title of height 30 then moves it to 180. For a top legend, the title's top
        // plus its height is added instead.
        if (hasLegend()) {
        	String pos = getLegend().getPosition();
        	// move a top/right/left legend down
        	if ("r".equals(pos) || "l".equals(pos) || "t".equals(pos)) {
        		LegendBox legend = chart.getLegend();
        		int ymove = legend.getTopY();
        		int height = legend.getHeight();
        		// a right/left legend is centered using its own height
        		if ("r".equals(pos) || "l".equals(pos))
        			ymove = Math.max(ymove - (int)(height / 2), 0);
        		// move it below the title
        		if (hasTitle() && getTitle().isVisible()) {
        			TextBox box = getTitle().getTextBox();
        			if ("t".equals(pos))
            			ymove += (box.getTopY() + box.getHeight());
        			else
        				ymove += box.getHeight();
        		}
        		// Only the vertical position changes here; the x position is kept.
        		legend.setPos(legend.getLeftX(), ymove);
        	}

			// if right then align with 8 points from right margin.
			if ("r".equals(pos)) {
        		// A right legend is pinned 8 px (scaled) from the right edge; width 600, legend
        		// 120, ratio 1 gives x = 472.
        		LegendBox legend = chart.getLegend();
        		legend.setPos(pxWidth - legend.getWidth() - (int)(8*dpiRatio), legend.getTopY());
			}
        }

        // Runs after the legend has its final place, so the renderer can adjust around it.
        chartRenderer.renderPostlayout();

    	// Text box coordinates are fractions of the chart size; x = 0.25 on an 800 px chart puts
    	// the text at 200.
    	if (chartProps.hasUserShapes()) {
        	ChartPropsReader.UserShapes tbParent = chartProps.getUserShapes();
        	if (tbParent.hasTextBoxes()) {
            	// we have text boxes
                ArrayList tb = tbParent.getTextBoxes();

                for (int i = 0; i < tb.size(); i++) {
                    ChartPropsReader.TextBox box = (ChartPropsReader.TextBox)tb.get(i);
                    int x = (int)(box.getX()*chart.getWidth());
                    int y = (int)(box.getY()*chart.getHeight());
                    String s = ChartTextUtil.buildTextBlock(box.getText(), false, 10, dpiRatio, false);
                    chart.addText(x, y, s, "", 10*dpiRatio);
                }
        	}
    	}

        // Gets the unconverted width and height, not the pixel sizes, and passes null as the fill
        // when the properties say no fill.
        return DataSourceRegistry.toImageStream(chart, dpi, width, height, chartProps.getBorder(), (!chartProps.isNoFill() ? chartProps.getFill() : null), chartProps.getStyle());
    }

    /**
     * Must run after chartProps and chart are set, which render ensures. The title is visible only
     * when the XML says "on", "1" or "true". A positioned title places its box at layout fractions
     * of the pixel size, so 0.1 of 800 is 80. Otherwise the box sits at x 0 and a small scaled y
     * offset.
     */
    public void setTitle(String title) {
        chartTitleData = new ChartTitleData();
        chartTitleData.setText(title);

        ChartPropsReader.ChartTitle cd = chartProps.getTitle();
        chartTitleData.setVisible("on".equals(cd.getVisible()) || "1".equals(cd.getVisible()) || "true".equals(cd.getVisible()));

        Double x = null;
        Double y = null;
        chartTitleData.setPositioned(cd.isPositioned());
        if (cd.isPositioned()) {
            Double[] layout = cd.getLayout();
            x = layout[0];
            y = layout[1];
            double xpos = getWidth() * x;
            double ypos = getHeight() * y;
            chartTitleData.setTextBox(chart.addTitle2(7, title));
            chartTitleData.getTextBox().setPos((int)xpos, (int)ypos);
        }
        else {
            chartTitleData.setTextBox(chart.addTitle(chartTitleData.getText()));
            chartTitleData.getTextBox().setPos(0, (int)ChartTextUtil.scaleByInt(0.13, dpi));
        }
        // Removes the text box margin so the position set above is where the text starts.
        chartTitleData.getTextBox().setMargin(0);
    }

    public ChartPropsReader getChartData() {
        return chartProps;
    }

    public ChartDataSet getDataSet() {
        return chartDataSet;
    }

    public int getDpi() {
        return dpi;
    }

    /**
     * Recomputed on each call; equals pxWidth inside render.
     */
    public int getWidth() {
        return (int)ChartTextUtil.minutesToPoints(width, dpi);
    }

    public int getHeight() {
        return (int)ChartTextUtil.minutesToPoints(height, dpi);
    }

    /**
     * False before render and whenever the chart XML has no legend.
     */
    public boolean hasLegend() {
        return (legendData != null);
    }

    public LegendData getLegend() {
        return legendData;
    }

    /**
     * True only after render has called setTitle for a chart that has a title.
     */
    public boolean hasTitle() {
        return (chartTitleData != null);
    }

    public ChartTitleData getTitle() {
        return chartTitleData;
    }

    /**
     * Returns the shared list, so items a caller adds stay in this renderer.
     */
    public ValueQuadList getChartXml() {
        return valueQuadList;
    }

    /**
     * Holds the title text, its visibility (false by default), whether it is positioned, and the
     * ChartDirector box that render later reads to shift the legend.
     */
    public static class ChartTitleData {
        private String text;
        private boolean visible = false;
        private boolean positioned;
        private TextBox textBox = null;

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isPositioned() {
            return positioned;
        }

        public void setPositioned(boolean positioned) {
            this.positioned = positioned;
        }

        public TextBox getTextBox() {
            return textBox;
        }

        public void setTextBox(TextBox textBox) {
            this.textBox = textBox;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }

    /**
     * The position is one of "r", "l", "t", "b" or "tr" for render to accept it; the visible flag
     * is stored but not read within render.
     */
    public static class LegendData {
        private String position;
        private boolean visible;

        public String getPosition() {
            return position;
        }

        public void setPosition(String position) {
            this.position = position;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
}
