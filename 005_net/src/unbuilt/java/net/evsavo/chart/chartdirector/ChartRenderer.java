/*
 * Builds one chart image from a chart package and a data set. render parses the package into a
 * ChartModel, picks a ChartFactory from the first graph's type, then adds the background, title,
 * legend and user text boxes to the ChartDirector chart before ChartImageHelper turns it into the
 * final image. The factory is given this renderer and is called back before and after the legend
 * layout, so it can read the model, data set, dpi, legend and title kept in fields here. Sizes are
 * converted to pixels with the dpi, and fonts and offsets are scaled by dpi/96. The chart model
 * stays null until render has run.
 */
package net.evsavo.chart.chartdirector;

import ChartDirector.BaseChart;
import ChartDirector.Chart;
import ChartDirector.LegendBox;
import ChartDirector.TextBox;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Iterator;

import net.evsavo.chart.ChartDataSet;
import net.evsavo.document.DocHeader;
import net.evsavo.env.ChartImageHelper;
import net.evsavo.format.ChartPackage;
import net.evsavo.format.TemplateParseException;

import org.apache.log4j.Logger;

/**
 * A chart. Contains the model and all of the objects needed to render a chart.
 */
public class ChartRenderer {
    public static Logger logger = Logger.getLogger(ChartRenderer.class);

    /**
     * Inputs kept from the constructor; render reads them, and graph renderers reach the data set
     * through getDataSet.
     */
    private DocHeader docHeader;
    private ChartPackage chartPackage;
    private ChartDataSet dataSet;

    /** Width, converted to pixels with the dpi. */
    private int width;

    /** Height, converted to pixels with the dpi. */
    private int height;

    /**
     * Dots per inch of the output; dpi / 96.0 is the scale applied to fonts, line widths and
     * offsets, so 192 dpi doubles them.
     */
    private int dpi;

    /** The chart type, mapped from the graph type. */
    private String chartType = null;

    /**
     * Built by the chosen factory inside render and null before it; createTitle and the legend
     * code draw onto it.
     */
    private BaseChart chart;

    /**
     * Rebuilt from the chart package at the start of every render call.
     */
    private ChartModel chartModel;

    /** The render legend*/
    private LegendData legend;

    /**
     * Set only by createTitle; hasTitle tests it for null, and the legend placement reads its text
     * box.
     */
    private ChartTitleData chartTitle;

    /**
     * Collects the axis scales that graph renderers record while the chart is drawn.
     */
    private ChartXmlBuffer chartXml = new ChartXmlBuffer();

    static {
        // Runs once when the class loads, so the license is set before any chart is created.
        Chart.setLicenseCode("XXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
    }

    /**
     * Only stores its arguments; all chart work waits for render.
     */
    public ChartRenderer(ChartPackage chartPackage, ChartDataSet dataSet, int width, int height, int dpi, DocHeader docHeader) {
        this.docHeader = docHeader;
        this.chartPackage = chartPackage;
        this.dataSet = dataSet;
        this.width = width;
        this.height = height;
        this.dpi = dpi;
    }

    /**
     * Each call builds the model and chart again and returns the image stream from
     * ChartImageHelper. It throws TemplateParseException when the model has no graphs or the first
     * graph's type has no factory, and RuntimeException for an unknown legend position.
     */
    public ByteArrayInputStream render() throws TemplateParseException {
        // For example, 144 dpi gives 1.5, so a 10 point legend font is drawn at 15.
        double scale = dpi / 96.0;

        chartModel = new ChartModel(chartPackage, docHeader);

        // scale the size of the chart to pixels
        int cwidth = (int) ChartScale.toPixels(width, dpi);
        int cheight = (int) ChartScale.toPixels(height, dpi);

        // Checked before graph 0 is read, so an empty model fails with the package XML in the
        // message and not with an index error.
        if (chartModel.getGraphs().size() == 0)
            throw new TemplateParseException("No chart nodes in chartml.\n\n" + chartPackage.getChartXmlString());

        // Only the first graph's type decides which chart factory is used.
        String type = ((ChartModel.Graph) chartModel.getGraphs().get(0)).getType();
        chartType = ChartFactory.getChartType(type);
        ChartFactory factory;
        try {
            factory = ChartFactory.create(chartType, this);
        } catch (ChartFactory.UnsupportedChartDirectorChartTypeException e) {
            throw new TemplateParseException("Charts of type " + type + " are not yet supported in this version of Evsavo Reports.", e);
        }

        chart = factory.createChart(cwidth, cheight);
        chart.setAntiAlias(true, 1);

        if (chartModel.hasBackground()) {
            // The colour is a hex string read in base 16, so "FF0000" gives 0xFF0000; a value that
            // is not hex throws NumberFormatException.
            int backColor = Integer.parseInt(chartModel.getBackgroundColor(), 16);
            chart.setBackground(backColor);
        }

        // title
        if (chartModel.hasTitle())
            createTitle(ChartScale.formatText(chartModel.getTitle().getText(), false, 18.0, scale, true));

        // legend
        if (chartModel.hasLegend()) {
            // legend stays null when the model has no legend, and that null later skips the legend
            // move.
            legend = new LegendData();
            legend.setPosition(chartModel.getLegend().getPosition());
            legend.setVisible(chartModel.getLegend().isVisible());
            // These defaults hold when the legend has no text properties or the properties leave
            // out the size or name.
            double fontSize = 10.0;
            String fontName = "Calibri";
            ChartModel.DefaultTextProperties dtp = chartModel.getLegend().getTextProperties();
            if (dtp != null) {
                String fs = dtp.getFontSize();
                if (fs != null)
                    fontSize = ChartScale.parseFontSize(fs);
                String fn = dtp.getFontName();
                if (fn != null)
                    fontName = fn;
            }

            // the keys are sized from the font's ascent, which is measured on a scratch image.
            int keySize = 8;
            Font font = null;
            // The name must equal an installed font's face name exactly; if none matches, font
            // stays null and keySize stays 8.
            Font[] fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
            for (int i = 0; i < fonts.length; i++) {
                if (fontName.equals(fonts[i].getFontName())) {
                    font = fonts[i];
                    break;
                }
            }
            if (null != font) {
                font = font.deriveFont((float) fontSize);
                // A 1x1 image is needed only to get a Graphics for the font metrics; for example,
                // a max ascent of 20 gives a key size of 19.
                BufferedImage im = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
                Graphics gr = im.getGraphics();
                FontMetrics fm = gr.getFontMetrics(font);
                keySize = (int) (fm.getMaxAscent() * 0.95);
            }

            // Each entry is the x, y and keep-inside flag passed to addLegend. r, l and tr anchor
            // at half the chart height, and t and b at half the width near the top or bottom edge.
            // For example, r on an 800 pixel chart at 96 dpi gives x = 800 - 66 = 734.
            Object[] pos = null;
            if ("r".equals(legend.getPosition()))
                pos = new Object[]{cwidth - ((int) (66.0*scale)), (int) (cheight / 2.0), true};
            else if ("l".equals(legend.getPosition()))
                pos = new Object[]{(int) ChartScale.inchesToPixels(0.15, dpi), (int) (cheight / 2.0), true};
            else if ("t".equals(legend.getPosition()))
                pos = new Object[]{(int) (cwidth / 2.0), (int) (4.0*scale), false};
            else if ("b".equals(legend.getPosition()))
                pos = new Object[]{(int) (cwidth / 2.0), (int) (cheight - 4.0*scale), false};
            else if ("tr".equals(legend.getPosition()))
                pos = new Object[]{cwidth - ((int) ChartScale.inchesToPixels(0.75, dpi)), (int) (cheight / 2.0), true};
            else
                throw new RuntimeException("Invalid legend position: " + legend.getPosition() + ".");

            int ox = (Integer) pos[0];
            int oy = (Integer) pos[1];
            boolean keepInside = (Boolean) pos[2];
            int keyDim = (int) (13.0*scale);
            // Half and a quarter of the scaled font size, used as margins and key gap; 10 points
            // at 96 dpi gives 5 and 2.
            int fs1 = (int) (fontSize / 2.0 * scale);
            int fs2 = (int) (fontSize / 4.0 * scale);
            LegendBox leg = chart.addLegend(ox, oy, keepInside);
            if ("t".equals(legend.getPosition()) || "b".equals(legend.getPosition())){
                // Top and bottom legends span 97% of the chart width.
                leg.setWidth((int)(.97 * cwidth));
                if ("t".equals(legend.getPosition()))
                    leg.setAlignment(Chart.Top);
                else
                    leg.setAlignment(Chart.Bottom);
            }
            leg.setKeySpacing((int) ChartScale.inchesToPixels(0.04, dpi), (int) ChartScale.inchesToPixels(0.09375, dpi));
            // The key size comes from the unscaled font's ascent, so the scale is applied here.
            leg.setKeySize((int) (keySize*scale), (int) (keySize*scale), fs2);
            leg.setFontStyle(fontName);
            leg.setFontSize((int) (fontSize*scale));
            leg.setKeyBorder(0xff000000); // transparent
            leg.setBackground(0xff000000, 0xff000000); // transparent
            leg.setMargin(fs1, fs2, fs2, fs2); // around the inner data.
            // Legends on the side are limited to 35% of the chart width.
            if ("r".equals(legend.getPosition()) || "l".equals(legend.getPosition()))
                leg.setMaxWidth((int) (cwidth * 0.35));
        }

        // The two factory hooks surround layoutLegend, so chart-specific setup can run before the
        // legend size is fixed and adjust the chart after the legend is moved.
        factory.beforeLegendLayout();

        // lay out the legend so its position and size can be read.
        chart.layoutLegend();

        // now move the legend to where we want it
        if (hasLegend()) {
            String where = getLegend().getPosition();

            // For r and l the legend is centred on its anchor height by taking away half its
            // height, with a floor of 0; a top of 300 and a height of 100 give 250. When a title
            // exists but is not visible, the legend moves down by the title's height, or for t by
            // the title's bottom edge.
            if ("r".equals(where) || "l".equals(where) || "t".equals(where)) {
                LegendBox leg = chart.getLegend();
                int h = leg.getTopY();
                int th = leg.getHeight();

                if ("r".equals(where) || "l".equals(where))
                    h = Math.max(h - (int) (th / 2.0), 0);
                if (hasTitle() && (! getTitle().isVisible())) {
                    TextBox tt = getTitle().getTextBox();
                    if ("t".equals(where))
                        h += tt.getTopY() + tt.getHeight();
                    else
                        h += tt.getHeight();
                }

                leg.setPos(leg.getLeftX(), h);
            }

            // A right legend is then placed 8 scaled pixels in from the right edge, using its
            // laid-out width and keeping the height found above.
            if ("r".equals(where)) {
                LegendBox leg = chart.getLegend();
                int h = leg.getTopY();

                leg.setPos(cwidth - leg.getWidth() - (int)(8.0*scale), h);
            }
        }

        factory.afterLegendLayout();

        // User shapes - add all text objects.
        if (chartModel.hasUserShapes()) {
            ChartModel.UserShapes us = chartModel.getUserShapes();
            if (us.hasTextBoxes()) {
                for (Iterator itr = us.getTextBoxes().iterator(); itr.hasNext();) {
                    ChartModel.TextBox tb = (ChartModel.TextBox) itr.next();

                    // Text box positions are fractions of the chart size, so x 0.5 on an 800 pixel
                    // chart gives 400.
                    int x = (int) (tb.getX() * chart.getWidth());
                    int y = (int) (tb.getY() * chart.getHeight());
                    String msg = ChartScale.formatText(tb.getText(), false, 10.0, scale, false);
                    chart.addText(x, y, msg, "", 10.0*scale);
                }
            }
        }

        // Gets the unconverted width and height together with the dpi; the fill is null when the
        // model asks for no fill.
        ByteArrayInputStream image = ChartImageHelper.renderImage(chart, dpi, width, height, chartModel.getImageBorder(),
                chartModel.isNoFill() ? null : chartModel.getFill(), chartModel.getImageEffects());
        return image;
    }

    /**
     * Create the chart title.
     */
    public void createTitle(String title) {
        // Reads chart and chartModel, which render sets first, so this works only during render.
        chartTitle = new ChartTitleData();
        chartTitle.setText(title);
        ChartModel.ChartTitle ct = chartModel.getTitle();

        // The title is visible only for "on", "1" or "true"; any other value, null included,
        // leaves it hidden.
        chartTitle.setVisible("on".equals(ct.getVisible()) || "1".equals(ct.getVisible()) || "true".equals(ct.getVisible()));
        Double halign = null, valign = null;

        chartTitle.setAbsolute(ct.isAbsolute());
        // An absolute title is a top-left text box placed at fractions of the pixel size, so
        // position (0.25, 0.1) on 800x600 lands at (200, 60). Any other title becomes a normal
        // chart title moved 0.13 inch from the top.
        if (ct.isAbsolute()) {
            Double[] pos = ct.getPosition();
            halign = pos[0];
            valign = pos[1];
            double hpos = getWidth() * halign;
            double vpos = getHeight() * valign;

            TextBox tb = chart.addTitle2(Chart.TopLeft, title);
            chartTitle.setTextBox(tb);
            tb.setPos((int) hpos, (int) vpos);
        } else {
            chartTitle.setTextBox(chart.addTitle(chartTitle.getText()));
            chartTitle.getTextBox().setPos(0, (int) ChartScale.inchesToPixels(0.13, dpi));
        }

        chartTitle.getTextBox().setMargin(0);
    }

    public ChartModel getChartModel() {
        return chartModel;
    }


    public ChartDataSet getDataSet() {
        return dataSet;
    }

    public int getDpi() {
        return dpi;
    }

    /**
     * Get width in drawing pixels.
     */
    public int getWidth() {
        // Worked out again from width and dpi on each call; it gives the same value as cwidth in
        // render.
        return (int) ChartScale.toPixels(width, dpi);
    }

    /**
     * Get height in drawing pixels.
     */
    public int getHeight() {
        return (int) ChartScale.toPixels(height, dpi);
    }

    public boolean hasLegend() {
        return null != legend;
    }

    public LegendData getLegend() {
        return legend;
    }

    public boolean hasTitle() {
        return null != chartTitle;
    }

    public ChartTitleData getTitle() {
        return chartTitle;
    }

    public ChartXmlBuffer getChartXml() {
        return chartXml;
    }


    /**
     * Legend settings copied from the model during render; the position picks both the first
     * anchor and the later move.
     */
    public static class LegendData {
        /** Legend position from the model (t/b/r/l/tr). */
        private String position;

        /** True if visible, false if not. */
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

    /**
     * Title state kept after render, including the ChartDirector text box that the legend
     * placement reads for offsets.
     */
    public static class ChartTitleData {
        private String text;
        private boolean visible = false;
        private TextBox textBox = null;
        private boolean absolute;

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        public boolean isAbsolute() {
            return absolute;
        }

        public void setAbsolute(boolean absolute) {
            this.absolute = absolute;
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
}
