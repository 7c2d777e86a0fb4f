package net.evsavo.format.graphics2D;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.evsavo.document.ColorProperty;
import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLine;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementLinkEnd;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.ElementText;
import net.evsavo.env.EvsavoRuntimeException;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.printer.BitmapImage;
import net.evsavo.env.printer.FilledRectangle;
import net.evsavo.env.printer.ImageDrawer;
import net.evsavo.env.printer.LineSegmentLayer;
import net.evsavo.env.printer.Paintable;
import net.evsavo.env.printer.TextDrawer;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.format.OutputBuilder2;
import net.evsavo.xmlreport.ProcessGraphics2D;

/**
 * Writes the laid-out report onto a java.awt.Graphics2D, one page at a time, in twips (1/1440 inch).
 * <p>
 * The drawing calls of a page are collected, as the printer output collects them on its pages, and
 * are painted onto {@link #graphics} when the page ends. A subclass creates graphics for each page in
 * {@link #process()}, which also writes the page that was just painted, and writes the last page in
 * {@link #finish()}.
 */
public abstract class Graphics2DRenderer implements OutputBuilder2 {

    /**
     * The builder that lays out the pages; set by setState.
     */
    protected Graphics2DOutputBuilder outputBuilder;

    /**
     * The canvas of the current page. Subclasses create it in process().
     */
    protected Graphics2D graphics;

    /**
     * The render extent of the report: 0 draws the whole page, 1 only the area inside the margins.
     */
    protected int pass;

    /**
     * The pages to write, by page index. Null, or too short for a page, means the page is written.
     */
    protected boolean[] selectedPages;

    /**
     * The report being drawn.
     */
    protected Document document;

    /**
     * The drawing of the current page, by layer; layers are painted in ascending order.
     */
    private TreeMap<Integer, List<Paintable>> layers = new TreeMap<Integer, List<Paintable>>();

    /**
     * Paper height of the current page, in twips; path coordinates count from the bottom of it.
     */
    private int pageHeight;

    // current stroke settings
    private float lineWidth = 0;
    private Color strokeColor = Color.black;
    private Color fillColor = Color.white;
    private LineSegmentLayer layer = new LineSegmentLayer();

    /**
     * @param doc     the report to draw.
     * @param process the process that renders the report; gives the render extent.
     */
    protected Graphics2DRenderer(Document doc, ProcessGraphics2D process) {
        document = doc;
        pass = process.getRenderExtent();
        pageHeight = doc.getHeader().getSection().getPaperHeight().getValue();
    }

    /**
     * Start a page: write the page that was painted, if any, then set up graphics for the next one.
     *
     * @throws IOException if the page cannot be written.
     */
    public abstract void process() throws IOException;

    /**
     * Write the last page, after the whole report is painted.
     *
     * @throws IOException if the page cannot be written.
     */
    public abstract void finish() throws IOException;

    /**
     * Paint everything collected for the current page onto graphics, then start an empty page.
     */
    private void paintPage() {
        if (graphics == null)
            return;
        for (Map.Entry<Integer, List<Paintable>> entry : layers.entrySet()) {
            for (Paintable elem : entry.getValue())
                elem.paint(graphics);
        }
        layers.clear();
    }

    private void addShape(Paintable element, int zOrder) {
        List<Paintable> list = layers.get(zOrder);
        if (list == null) {
            list = new ArrayList<Paintable>();
            layers.put(zOrder, list);
        }
        list.add(element);
    }

    /**
     * Page y, in points from the top, of a y in points from the bottom of the page.
     */
    private float toPageY(float pdfY) {
        return (pageHeight / 20.0F) - pdfY;
    }

    @Override
    public int getDepth() {
        return pageHeight;
    }

    @Override
    public void setState(AbstractReportBuilder rr) {
        outputBuilder = (Graphics2DOutputBuilder) rr;
    }

    @Override
    public void drawBorder(int pageWidth, int pageHeight, int leftMarg,
                           int rightMarg, int topMarg, int bottomMarg, RgbColor pageColor) {
        this.pageHeight = pageHeight;
    }

    @Override
    public void writeLine(ArrayList msgList, ElementSection prevSec,
                          ElementMark prevMark, RectangleInt rectangle, ElementPara curpara,
                          ElementLine curLine, ElementChar initialCur, boolean en, boolean sd,
                          boolean nobreak, float texttifStart) throws IOException {
        if (msgList.isEmpty())
            return;

        ElementChar lastChar = initialCur;

        for (Object msgListItem : msgList) {
            Element element = (Element) msgListItem;
            if (element instanceof ElementLink || element instanceof ElementLinkEnd)
                continue;

            if (element instanceof ElementChar) {
                lastChar = (ElementChar) element;
            } else if (element instanceof ElementText) {
                String text = ((ElementText) element).getText();
                if (lastChar.getAllCaps().getValue() || lastChar.getSmallCaps().getValue())
                    text = text.toUpperCase();

                String fontName = (document.getHeader().getFont(lastChar.getFontName()) != null) ? document.getHeader().getFont(lastChar.getFontName()).getName() : lastChar.getFontName();

                ColorProperty highlightColor = null;
                if (lastChar.getBackColor().isSet()) {
                    highlightColor = lastChar.getBackColor();
                } else if (curpara != null && curpara.getProps().getBackground() != null && curpara.getProps().getBackground().getColorBackground().isSet()) {
                    highlightColor = curpara.getProps().getBackground().getColorBackground();
                }

                ElementText et = (ElementText) element;
                addShape(new TextDrawer(fontName, curLine, lastChar, et.getXPos(), et.getYPos(), text, et.getWidth(), texttifStart, highlightColor), 0);
            }
        }
    }

    @Override
    public void writeMark(ElementMark mark, int imageIndex, int zOrder, int iLevel, String content[]) {
    }

    @Override
    public void writePicture(ElementPict pict, int imageIndex, ElementLink action, int zOrder) throws IOException {
        DocHeader.PictData data = document.getHeader().getPicture(pict.getImageIndex());
        BitmapImage image = new BitmapImage(data.getData(), data.getBitmapType(), pict.getXPos(), pict.getYPos(), pict.getHeight().getValue(), pict.getWidth().getValue(), imageIndex);
        addShape(new ImageDrawer(image), zOrder);
    }

    @Override
    public void writePdf(ElementPdf pdf, ElementSection curSec, boolean flowDirectionText) throws IOException, OutputLimitationException {
    }

    /**
     * Form fields are drawn as their text, not as fields.
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void writeTextBox(RectangleInt rectangle, String name, String text, boolean borders) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in graphics output");
    }

    @Override
    public void writeCellText(RectangleInt rectangle, String name, int countItems, String[] allItems, boolean notDropdown) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in graphics output");
    }

    @Override
    public void writeBoxText(RectangleInt rectangle, String name, boolean check, boolean checked) throws IOException, OutputLimitationException {
        throw new EvsavoRuntimeException("Form fields not supported in graphics output");
    }

    /**
     * The end of the report: paint the last page and write it.
     */
    @Override
    public void beginGroup() {
        paintPage();
        try {
            finish();
        } catch (IOException e) {
            throw new EvsavoRuntimeException("An error occured while writing the report.", e);
        }
    }

    @Override
    public void flushPending() throws IOException {
    }

    /**
     * The end of a page: paint it, then let the subclass write it and start the next one.
     */
    @Override
    public void endBlock() {
        paintPage();
        try {
            process();
        } catch (IOException e) {
            throw new EvsavoRuntimeException("An error occured while writing the report.", e);
        }
    }

    /**
     * Draw the section's background picture behind the page, scaled to cover the paper and centred.
     */
    @Override
    public void beginSection(int pageIndex, ElementSection section) throws IOException {
        DocHeader.PictData pict = document.getHeader().getPicture(section.getBackground().getPicInd().intValue());
        BufferedImage image = ImageHandler.bitmapToImage(pict.getData(), pict.getBitmapType());
        int width = image.getWidth() * 20;
        int height = image.getHeight() * 20;
        float scale;
        if (height < width)
            scale = section.getPaperHeight().getValue() / (float) height;
        else
            scale = section.getPaperWidth().getValue() / (float) width;
        int w = (int) (width * scale);
        int h = (int) (height * scale);
        int xd = (int) (0.0F - (w - section.getPaperWidth().getValue()) / 2.0F);
        int yd = (int) (0.0F - (h - section.getPaperHeight().getValue()) / 2.0F);
        BitmapImage back = new BitmapImage(pict.getData(), pict.getBitmapType(), xd, yd, h, w, pageIndex);
        addShape(new ImageDrawer(back), Integer.MIN_VALUE);
    }

    @Override
    public int measureText(ElementChar settings, String text) {
        return 0;
    }

    @Override
    public void moveTo(float pdfX, float pdfY) {
        layer.addSegment(pdfX * 20, toPageY(pdfY) * 20, lineWidth, strokeColor, false, 0, 0);
    }

    @Override
    public void lineTo(float pdfX, float pdfY) {
        layer.reset(pdfX * 20, toPageY(pdfY) * 20);
    }

    @Override
    public void closePath() {
        layer.addSegment(layer.getStartX(), layer.getStartY(), lineWidth, strokeColor, false, 0, 0);
    }

    @Override
    public void stroke() {
        addShape(layer, 0);
        layer = new LineSegmentLayer();
    }

    @Override
    public void fillPath() {
    }

    @Override
    public void setLineWidth(float pdfWidth) {
        this.lineWidth = pdfWidth * 20;
    }

    @Override
    public void setColor(int red, int green, int blue) {
        this.strokeColor = new Color(red, green, blue);
    }

    @Override
    public void setTextSpacing(float characterSpacing, float wordSpacing, float lineSpacing) {
    }

    @Override
    public void saveState() {
    }

    @Override
    public void setFillColor(int red, int green, int blue) {
        fillColor = new Color(red, green, blue);
    }

    /**
     * Fill the rectangle (points, from the bottom of the page) with the fill colour.
     */
    @Override
    public void clipRect(float x, float y, float width, float height) {
        addShape(new FilledRectangle(x * 20, toPageY(y + height) * 20, width * 20, height * 20, fillColor, strokeColor, lineWidth), 0);
    }

    /**
     * Fill the ellipse in the box (points, from the bottom of the page) with the colour.
     */
    @Override
    public void drawEllipse(float x, float y, float width, float height, int red, int green, int blue) {
        final Ellipse2D.Float ellipse = new Ellipse2D.Float(x * 20, toPageY(y + height) * 20, width * 20, height * 20);
        final Color c = new Color(red, green, blue);
        addShape(new Paintable() {
            @Override
            public void paint(Graphics2D g2d) {
                g2d.setColor(c);
                g2d.fill(ellipse);
            }
        }, 0);
    }
}
