package net.evsavo.env;

import ChartDirector.Axis;
import ChartDirector.BaseChart;
import ChartDirector.Chart;
import ChartDirector.DrawArea;
import ChartDirector.Layer;
import ChartDirector.ScatterLayer;
import ChartDirector.XYChart;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

import net.evsavo.chart.chartdirector.ChartTextUtil;
import net.evsavo.env.image.ImageHandler;

import org.apache.log4j.Logger;

/** 
 * Helpers for generating chart images with ChartDirector and Java AWT.
 */
public class ChartImageHelper {
	
	public static Logger log = Logger.getLogger(ChartImageHelper.class);
	
	/** 
	 * Generates an image from a chart along with border, if one is requested.
	 *
	 * @param chart chart to render
	 */
	public static ByteArrayInputStream renderBorderedChart(BaseChart chart, 
			int scale, int width, int height, int borderWidth, String borderColor, boolean roundedCorners) {
		// The border is added to the PNG rendered here, using width, height and border width
		// passed through the same ChartTextUtil factor. Only the bordered PNG then goes to
		// rescalePNG.
		byte[] bits = chart.makeChart2(Chart.PNG);
		int borderedW = (int) ChartTextUtil.scaleByInt(width, scale);
		int borderedH = (int) ChartTextUtil.scaleByInt(height, scale);
		int borderW = (int) ChartTextUtil.scaleByInt(borderWidth, scale);
		
		try {
			bits = addBorder(new ByteArrayInputStream(bits),
				borderedW,
				borderedH,
				borderW,
				borderColor,
				roundedCorners);
			bits = ImageHandler.rescalePNG(bits, scale).toByteArray();
		} catch (IOException e) {
			Checks.trap();
			log.warn("Could not rescale PNG for chart.", e);
			// If rescaling fails, the bordered but unrescaled PNG is returned. addBorder reports
			// its read and write failures as RuntimeException, which is not caught here.
			return new ByteArrayInputStream(bits);
		}

		return new ByteArrayInputStream(bits);
	}
	
	/**
	 * Set the x axis labels from a list of dates.
	 * @param c XYChart instance
	 * @param dates array of dates
	 */
	public static void setXAxisDates(XYChart c, Date[] dates) {
		c.xAxis().setLabels2(dates);
	}
	
	/**
	 * Set the x data of a layer from a list of dates.
	 * @param l Layer instance
	 * @param dates array of dates
	 */
	public static void setLayerDates(Layer l, Date[] dates) {
		l.setXData(dates);
	}
	
	/**
	 * Set the date scale of an axis.
	 * @param xAxis Axis x axis.
	 * @param start Date beginning date value
	 * @param end Date ending date value
	 * @param majorTickInc major tick increment
	 * @param minorTickInc minor tick increment
	 */
	public static void setAxisDateScale(Axis xAxis, Date start, Date end, 
						double majorTickInc, double minorTickInc) {
		xAxis.setDateScale(start, end, majorTickInc, minorTickInc);
	}

	/**
	 * The canvas grows by borderWidth - 1 in each dimension so the stroke, which straddles the
	 * image edge, fits. Width 200 with border 4 gives offset 2 and a 203-pixel canvas; border 5
	 * gives offset 2 and 204.
	 */
	private static byte[] addBorder (ByteArrayInputStream ba, int width, 
			int height, int borderWidth, String borderColor, boolean rounded) throws IOException
	{
		// For a ByteArrayInputStream, available() is the whole remaining length, so one read
		// copies the entire PNG unchanged.
		if (SystemWrapper.isAndroid()) {
			Checks.trap();
			log.warn("Chart borders are not supported on Android (no java.awt.* support)");
			// return file as is (no border)
			byte[] bits = new byte[ba.available()];
			ba.read(bits);
			return bits;
		}
		
		BufferedImage bi;
		
		try {
			bi = ImageIO.read(ba);
		} catch (IOException e) {
			Checks.trap();
			String message = "Error adding border to chart (read).";
			log.error(message, e);
			throw new RuntimeException(message + " " + e.getMessage());
		}

 		int offsetX = 0;
 		int offsetY = 0;
 		int x2 = width;
 		int y2 = height;
		int roundness = 90;
		
		// if no border then set computed values == image size
		if(borderColor == null) {
			offsetX = 0;
			offsetY = 0;
			x2 = width;
			y2 = height;
		} else if(borderWidth == 1) {
			// making assumption that border width (integer) ranges from 
			// 1...n and computing offsets/widths for image accordingly. 
			// 1 => no offset
			offsetX = 0;
			offsetY = 0;
			x2 = width;
			y2 = height;
		} else if(borderWidth % 2 == 0) {
			// 2,4,6,... => offset x and y for upper left corner.
			final int delta1 = borderWidth / 2;
			final int delta2 = ((borderWidth / 2) - 1);
			offsetX = delta1;
			offsetY = delta1;			
			x2 = offsetX + width + delta2;
			y2 = offsetY + height + delta2;		
		} else {
			// 3,5,7,... => offset x and y for upper left corner.
			final int delta1 = borderWidth / 2;
			final int delta2 = (borderWidth / 2);
			offsetX = delta1;
			offsetY = delta1;			
			x2 = offsetX + width + delta2;
			y2 = offsetY + height + delta2;		
		}
		
		BufferedImage borderedImage = new BufferedImage(
			x2,
			y2,
			BufferedImage.TYPE_INT_ARGB);
			
		Graphics2D borderedGraphics = borderedImage.createGraphics();

		// The ARGB canvas starts transparent, so clipping to the rounded rectangle leaves the
		// chart's corners outside the arcs transparent.
		if(rounded) {
			borderedGraphics.setClip(new RoundRectangle2D.Float(offsetX, offsetY, width, height, roundness, roundness));
		}
		
		borderedGraphics.drawImage(bi, offsetX, offsetY, null);

		if(rounded) {
			// The clip is widened again so the border stroke can reach outside the rounded shape.
			borderedGraphics.setClip(0, 0, x2, y2);
		}
		
		if(borderColor != null) {
			// borderColor must be hex digits without a prefix, such as "FF8800"; anything else
			// makes Color.decode throw NumberFormatException.
			borderedGraphics.setColor(Color.decode("0x" + borderColor));
			borderedGraphics.setStroke(new BasicStroke(borderWidth));
			if(rounded) {
				// width-1 and height-1 put the path on the image's last pixel row and column
				// rather than one past them.
				borderedGraphics.drawRoundRect(offsetX, offsetY, width-1, height-1, roundness, roundness);
			} else {
				borderedGraphics.drawRect(offsetX, offsetY, width-1, height-1);
			}
		}
		
		ByteArrayOutputStream ba2 = new ByteArrayOutputStream();

		try {
			ImageIO.write(borderedImage, "png", ba2);
		} catch (IOException e) {
			Checks.trap();
			String message = "Error adding border to chart (write).";
			log.error(message, e);
			throw new RuntimeException(message + " " + e.getMessage());
		}
		
		return ba2.toByteArray();
	}
	
	public static Date chartTimeToDate(double chartTime) {
		return Chart.NTime(chartTime);
	}
	
	/**
	 * The symbol is scaled with truncation, so a 24-pixel symbol at 0.5 becomes 12. A factor that
	 * yields 0 makes the BufferedImage constructor throw IllegalArgumentException.
	 */
	public static void setScatterSymbol(ScatterLayer scatterLayer, int dataSet,
			byte[] symbolBytes, int colorMode, double scaleFactor) throws IOException {
		BufferedImage actualSymbol = ImageHandler.bitmapToImage(symbolBytes, 1);
		int scaledW = (int)(actualSymbol.getWidth()*scaleFactor);
		int scaledH = (int)(actualSymbol.getHeight()*scaleFactor);
        BufferedImage scaledSymbol = new BufferedImage(scaledW, scaledH, BufferedImage.TYPE_INT_ARGB);
        Graphics g = scaledSymbol.createGraphics();
        g.drawImage(actualSymbol, 0, 0, scaledW, scaledH, null);
        g.dispose();
        
        byte[] symbolBitmap = ImageHandler.imageToBitmap(scaledSymbol, colorMode, 1);

        ByteArrayInputStream bis = new ByteArrayInputStream(symbolBitmap);
        final DrawArea drawArea = new DrawArea();
        drawArea.loadPNG(bis);
		scatterLayer.getDataSet(dataSet).setDataSymbol(drawArea);
	}
}
