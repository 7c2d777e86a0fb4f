/*
 * Builds one PDF page. Operators go into a ContentBuffer, and the finished bytes go into an output
 * buffer, while fonts, images, forms, patterns and annotations are recorded as page resources.
 * Text goes through writeText: it wraps the text with wrapText, places the first line by alignment
 * and optional rotation, then emits BT through ET and flushes the queued operators into output.
 * drawLine, drawRect, drawForm and drawImage write to output directly, and stateOps emits only the
 * graphics-state changes against the last emitted snapshot. When saving, set must run before
 * write: set turns output into a content stream and numbers the streams, annotations and images,
 * and write emits the resources, streams, page dictionary and annotations. loadAttributes reads an
 * existing page dictionary, takes boxes and resources from ancestors, and adjusts size and crop
 * margins for rotation.
 */
package pdf2;

import charset.StringEncoder;
import content.ChunkRef;
import content.ContentBuffer;
import content.PdfChunk;
import error.FilterException;
import font.FontKey;
import font.FontMetrics;
import font.FontRef;
import form.FormBuilder;
import graphics.FillState;
import graphics.StrokeState;
import image.FormImage;
import image.ImageObject;
import image.ImageSource;
import image.ImageStream;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PdfPage extends PdfPageNode implements PdfElement
{
	/**
	 * Operators queued here reach output only when writeText copies the buffer at its end and
	 * swaps in a fresh one, so anything appended by beginText, moveTo, curveTo, circle, stroke or
	 * fill outside writeText waits for the next writeText call.
	 */
	public ContentBuffer ops = new ContentBuffer();
	/**
	 * Supplies font references to setFont, receives queued mark annotations from writeText, hands
	 * out object numbers in addImage and is passed to each FormBuilder.
	 */
	public PathBuilder fonts;
	/**
	 * Static, so image and form names are numbered across every page in the process, not per page.
	 */
	protected static int imageCount = 1;
	/**
	 * Unit code passed to UnitConverter; width, height, margins and offsets are stored in points
	 * after conversion.
	 */
	public int units;
	public double height;
	public double width;
	protected double marginLeft;
	protected double marginTop;
	protected double marginRight;
	protected double marginBottom;
	protected double offsetX;
	protected double offsetY;
	/**
	 * The gaps between MediaBox and CropBox edges, filled in by loadAttributes and swapped for
	 * rotated pages; clampPoint keeps points inside them.
	 */
	protected double cropLeft;
	protected double cropBottom;
	protected double cropRight;
	protected double cropTop;
	protected TextState textState;
	public PdfDictionary extGStates;
	/**
	 * Maps each font resource name used by setFont to the metrics of its FontRef; addResources
	 * puts a clone of it under Font.
	 */
	public PdfDictionary fontDict;
	/**
	 * Holds the page content bytes: drawing methods write here directly, writeText flushes ops
	 * here, and set wraps the bytes into a content stream.
	 */
	public PdfOutputBuffer output;
	/**
	 * Current point in points; writeText resets it to zero and sets it after the line, and lineOp
	 * moves it to the line end.
	 */
	private double cursorX;
	private double cursorY;
	/**
	 * Set by stateOps and cleared by writeText; while it is false, stateOps re-emits both colors.
	 */
	private boolean stateSaved;
	protected FontMetrics fontKeyRef;
	/**
	 * Content streams and ImageStreams for this page; set numbers the plain streams, and write
	 * emits all of them but lists only the plain ones under Contents.
	 */
	private ArrayList resourceStreams;
	/**
	 * Index in resourceStreams at which set inserts the stream built from output.
	 */
	private int insertAt;
	/**
	 * The current stroke and fill settings; lastStroke and lastFill are snapshots of what stateOps
	 * emitted last and are used to skip repeated operators.
	 */
	protected StrokeState strokeState;
	protected StrokeState lastStroke;
	protected FillState fillState;
	protected FillState lastFill;
	/**
	 * Both are keyed by a PdfNumber made from the image or form hash code: imageXObjects maps it
	 * to the object, imageNames to the resource name, and writeImages later adds name-to-reference
	 * entries to imageNames.
	 */
	protected PdfDictionary imageXObjects;
	protected PdfDictionary imageNames;
	/**
	 * Tiling pattern streams created by createPattern.
	 */
	protected ArrayList patterns;
	/**
	 * The Resources entries of a loaded page; isImageNameFree checks its XObject dictionary before
	 * a new image name is used.
	 */
	protected HashMap resources;
	public int rotation;
	/**
	 * Annotations added to this page; annotationRefs holds the references read from a loaded
	 * page's Annots array, and collectPageAnnotations joins both.
	 */
	public ArrayList annotations;
	protected ArrayList annotationRefs;
	protected static final PdfName FONT_KEY = new PdfName("Font");
	protected static final PdfName PAGE_KEY = new PdfName("Page");
	protected static final PdfName PROC_SET_KEY = new PdfName("ProcSet");
	protected static final PdfName RESOURCES_KEY = new PdfName("Resources");
	protected static final PdfName CONTENTS_KEY = new PdfName("Contents");
	protected static final PdfName XOBJECT_KEY = new PdfName("XObject");
	protected static final PdfName ANNOTS_KEY = new PdfName("Annots");
	/**
	 * The current run; writeText and wrapText read its color, attributes, font and character
	 * widths without a null check, so it must be set before text is written.
	 */
	public ChunkRef run;
	public PdfChunk chunk;
	/**
	 * Sum of the widths of all characters placed by wrapText; addText adds it to x, so successive
	 * addText calls continue where the previous text ended.
	 */
	public double textOffset;
	/**
	 * Width of the current text run, used as the width of mark and link rectangles and then reset
	 * to zero by writeText.
	 */
	public double runWidth;
	protected ArrayList pageContents;
	/**
	 * Entries of a loaded page dictionary kept by loadAttributes, including MediaBox and CropBox.
	 */
	HashMap pageEntries;
	/**
	 * nonInheritedKeys is keyed by plain strings and marks entries that loadAttributes does not
	 * copy into pageEntries; inheritedKeys lists the PdfName keys that inheritResources fetches
	 * from ancestors.
	 */
	static HashMap nonInheritedKeys;
	static ArrayList inheritedKeys;
	
	/**
	 * Converts every size argument from the given unit code to points, then records Type Page and
	 * a MediaBox of [0 0 width height] in points, with width and height written as floats.
	 */
	public PdfPage(double width, double height, double ox, double oy, double ml,
			double mt, double mr, double mb, int units)
	{
		this.output = null;
		this.resourceStreams = null;
		this.extGStates = null;
		this.fontDict = null;
		this.fontKeyRef = null;
		this.pageEntries = new HashMap();
		this.dictionary.getEntries().put(TYPE_KEY, PAGE_KEY);
		this.textState = null;
		this.textOffset = 0;
		this.runWidth = 0;
		this.units = units;
		this.height = UnitConverter.toPoints(units, height);
		this.width = UnitConverter.toPoints(units, width);
		this.marginTop = UnitConverter.toPoints(units, mt);
		this.marginLeft = UnitConverter.toPoints(units, ml);
		this.marginRight = UnitConverter.toPoints(units, mr);
		this.marginBottom = UnitConverter.toPoints(units, mb);
		this.offsetX = UnitConverter.toPoints(units, ox);
		this.offsetY = UnitConverter.toPoints(units, oy);
		List mediaBox = new ArrayList();
		mediaBox.add(new PdfNumber(0));
		mediaBox.add(new PdfNumber(0));
		mediaBox.add(new PdfReal((float)this.width));
		mediaBox.add(new PdfReal((float)this.height));
		this.dictionary.getEntries().put(new PdfName("MediaBox"), new PdfArray(mediaBox));
	}
	
	public PdfPage()
	{
		// Uses 612 by 792 with zero margins and offsets and unit code 1.
		this(612, 792, 0, 0, 0, 0, 0, 0, 1);
	}
	
	public void setUnits(int units)
	{
		// Only the unit code changes; stored sizes stay in points, so later arguments are read in
		// the new unit.
		this.units = units;
	}
	
	public void addAnnotation(Annotation annotation)
	{
		if (this.annotations == null)
			this.annotations = new ArrayList();
		// The object returned by configure, not the argument, is stored.
		this.annotations.add(annotation.configure(this));
	}
	
	void writeAnnotationObjects(PdfDocument document) throws IOException
	{
		if (this.annotations == null)
			return;
		// Walks the list backwards and numbers only annotations whose dictionary still has object
		// number 0, so a second call renumbers nothing; each newly numbered annotation then gets
		// the page context and document.
		for (int i = this.annotations.size() - 1; i >= 0; --i)
		{
			Annotation annotation = (Annotation)this.annotations.get(i);
			PdfDictionary obj = annotation.dict;
			if (obj.objectNumber == 0)
			{
				obj.setObjectNumber(document.nextObjectNumber++);
				annotation.set(this.context, document);
			}
		}
	}
	
	void writeAnnotations(PdfDocument document) throws IOException
	{
		int annotationCount = (this.annotations == null) ? 0 : this.annotations.size();
		for (int i = 0; i < annotationCount; ++i)
		{
			Annotation annotation = (Annotation)this.annotations.get(i);
			// Annotations already written are skipped; the written flag is set before the object
			// goes out, its byte offset is recorded in objectOffsets, and then document.offset
			// advances by the bytes written.
			if (annotation.written)
				continue;
			PdfDictionary dict = annotation.dict;
			annotation.markWritten(document);
			int objectNumber = dict.getObjectNumber();
			document.objectOffsets[objectNumber] = document.offset;
			document.offset += document.writer.writeObject(dict);
		}
	}
	
	public void addText(String text, FontMetrics metrics, int alignment, double x, double lineSpacing, double y) throws IOException
	{
		// x continues from textOffset, which wrapText increases by each placed character width.
		x += this.textOffset;
		// The box starts at y and spans the page width and the remaining height below y, both
		// converted back into the page units.
		PdfRectangle box = new PdfRectangle(0, y, UnitConverter.fromPoints(this.units, this.width), UnitConverter.fromPoints(this.units, this.height - UnitConverter.toPoints(this.units, y)));
		// convertRect returns x, width and height in points, while y stays in the given units.
		box = toDeviceRect(box);
		// skewX carries the line spacing into wrapText, which derives skewY from it.
		box.skewX = lineSpacing;
		box.y -= metrics.size();
		// The page text state is cloned, so the start offset and alignment set here apply to this
		// call only.
		TextState state = (TextState)this.getTextState().clone();
		state.setStartOffset(x);
		state.setAlignment(alignment);
		this.writeText(text, box, metrics, state, this.units, true);
	}
	
	public void beginText()
	{
		// 10 is the line feed character code, so each operator ends its own line.
		this.ops.append("BT").append(10);
	}
	
	public void endText()
	{
		this.ops.append("ET").append(10);
	}
	
	public void moveText(float x, float y)
	{
		// An identity matrix with a translation sets an absolute text position and drops any scale
		// or skew set by an earlier Tm.
		this.setTextMatrix(1, 0, 0, 1, x, y);
	}
	
	public void setTextMatrix(float a, float b, float c, float d, float e, float f)
	{
		// 32 and 10 are the character codes of space and line feed.
		this.ops.append(a).append(' ').append(b).append(32).append(c).append(32).append(d).append(32).append(e).append(32).append(f).append(" Tm").append(10);
	}
	
	public FontRef setFont(FontKey key, float size)
	{
		// Needs fonts and fontDict to be non-null; writeText and ensureDictionaries create
		// fontDict.
		FontRef ref = fonts.lookup(key);
		PdfName name = ref.getName();
		// Registering the name here is what lets the Tf operand resolve through the page Font
		// resource.
		this.fontDict.put(name, ref.getMetrics());
		byte[] bytes = StringEncoder.encode("/" + name.getValue(), null);
		ops.append(bytes).append(' ').append(size).append(" Tf").append(10);
		return ref;
	}
	
	public void setTextRise(float y)
	{
		ops.append(y).append(" Ts").append(10);
	}
	
	public void setFillColorObject(Color color)
	{
		this.setFillRgb(color.getRed(), color.getGreen(), color.getBlue());
	}
	
	public void setFillRgb(int red, int green, int blue)
	{
		// Masking to 0 to 255 and dividing by 255 gives components in 0..1; for example, 128 gives
		// about 0.502.
		writeRgb((red & 0xff) / 255.0f, (green & 0xff) / 255.0f, (blue & 0xff) / 255.0f);
		ops.append(" rg").append(10);
	}
	
	public void showText(String text, FontRef ref)
	{
		// The font reference encodes the text, so the bytes match that font's encoding.
		byte[] bytes = ref.encode(text);
		this.writeLiteral(bytes);
		ops.append("Tj").append(10);
	}
	
	public void setBlackFill()
	{
		// Resets the fill to black in the gray color space.
		ops.append("0 g").append(10);
	}
	
	private void writeRgb(float red, float green, float blue)
	{
		// Each component is clamped into 0..1; the caller appends the operator itself.
		if (red < 0)
			red = 0;
		else if (red > 1)
			red = 1;
		if (green < 0)
			green = 0;
		else if (green > 1)
			green = 1;
		if (blue < 0)
			blue = 0;
		else if (blue > 1)
			blue = 1;
		ops.append(red).append(' ').append(green).append(' ').append(blue);
	}
	
	/**
	 * Call before setFont when text is not going through writeText, since setFont writes into
	 * fontDict.
	 */
	public void ensureDictionaries()
	{
		if (this.extGStates == null)
			this.extGStates = new PdfDictionary(new HashMap());
		if (this.fontDict == null)
			this.fontDict = new PdfDictionary(new HashMap());
	}
	
	/**
	 * Wraps the text into the box, then writes only the first wrapped line as one BT to ET block.
	 * The block is placed by alignment and optional rotation and carries skew, scale, background,
	 * underline, rise and color from the current run. Finally all queued operators are flushed
	 * into output.
	 */
	public void writeText(String text, PdfRectangle box, FontMetrics metrics, TextState state, int units, boolean cursorActive) throws IOException
	{
		// Null or empty input writes nothing and leaves the cursor and run widths unchanged.
		if (metrics == null || box == null || text == null)
			return;
		if (text.isEmpty())
			return;
		if (this.extGStates == null)
			this.extGStates = new PdfDictionary(new HashMap());
		if (this.fontDict == null)
			this.fontDict = new PdfDictionary(new HashMap());
		if (this.output == null)
			this.output = new PdfOutputBuffer();
		if (state == null)
			state = this.getTextState();
		double x = 0;
		double y = 0;
		StringBuffer matrix = null;
		StringBuffer buffer = new StringBuffer();
		boolean restore = false;
		ArrayList lines = new ArrayList();
		double space = 0.0;
		double shift = 0;
		int alignment = 0;
		int line = 0;
		double width = 0;
		alignment = state.getAlignment();
		int flag = 0;
		if (this.chunk != null && this.chunk.flagged)
			flag = (this.chunk.flagged ? 1 : 0);
		// lineSpace is the first-line indent in points; wrapText also starts its width count at
		// it.
		double lineSpace = UnitConverter.toPoints(units, state.getStartOffset());
		// Resetting the cursor makes adjX for left and justified text equal to x plus the indent.
		this.cursorX = 0;
		this.cursorY = 0;
		this.wrapText(text, lines, box, lineSpace, metrics, units);
		// When nothing fits the box, nothing is written.
		if (lines.size() == 0)
			return;
		x = UnitConverter.toPoints(units, box.x);
		y = UnitConverter.toPoints(units, box.y);
		double caretSize = 0;
		caretSize = metrics.getKey().getStringWidth((String)lines.get(0));
		// For alignments 2, 4 and 8, space is the box width left after the first line and shift is
		// skewY as left by wrapText; alignment 4 halves both, so a 200-point box with a 120-point
		// line gives space 80, or 40 for alignment 4.
		if (alignment == 2 || alignment == 4 || alignment == 8)
		{
			space = UnitConverter.toPoints(units, box.width) - caretSize;
			shift = box.skewY;
			if (alignment == 4)
			{
				shift /= 2;
				space /= 2;
			}
		}
		double adjX = 0.0;
		double adjY = 0.0;
		if (alignment == 2)
		{
			adjX = lineSpace + shift;
			// adjY turns the top-down y into a PDF baseline one font size lower; for example, 792
			// minus 72 minus 12 gives 708.
			adjY = this.height - y - metrics.size();
		}
		else if (alignment == 4)
		{
			adjX = lineSpace + shift;
			adjY = this.height - y - metrics.size();
		}
		else if (alignment == 8)
		{
			// Justification spreads the spare width over the gaps between words with Tw: space 80,
			// indent 0 and five words give 20 per gap, and a single word gets all of it; the "0
			// Tw" after the line resets it.
			if (this.countWords((String)lines.get(0)) > 1)
				buffer.append(NumberFormatter.formatNumber((space - lineSpace) / (this.countWords((String)lines.get(0)) - 1))).append(' ').append("Tw").append(' ');
			else
				buffer.append(NumberFormatter.formatNumber(space - lineSpace)).append(' ').append("Tw").append(' ');
			adjX = x + lineSpace - this.cursorX;
			adjY = this.height - y - metrics.size();
		}
		else
		{
			adjX = x + lineSpace - this.cursorX;
			adjY = this.height - y - metrics.size();
		}
		if (state.getRotation() != 0)
		{
			// The angle is reduced modulo 360 and stored as a non-negative value, while alpha
			// keeps the reduced value and is what feeds the matrix.
			state.setRotation(state.getRotation() % 360);
			double alpha = state.getRotation();
			if (alpha < 0)
				state.setRotation(alpha + 360);
			if (alpha != 0)
			{
				double boxHeight = UnitConverter.toPoints(units, box.height);
				double boxWidth = UnitConverter.toPoints(units, box.width);
				// halfDiagonal and theta describe the box diagonal, and phi is the negated angle
				// in radians; e and f translate so the rotated box is placed relative to (x,
				// height minus y), shifted by the offsets derived from the diagonal.
				double halfDiagonal = ((Math.sqrt(boxWidth * boxWidth + boxHeight * boxHeight)) / 2);
				double theta = Math.asin(boxHeight / (2 * halfDiagonal));
				double phi = -alpha / 180 * 3.141592653589793;
				double baseX = halfDiagonal * Math.cos(theta);
				double baseY = halfDiagonal * Math.sin(theta + phi);
				double offsetX = baseX - halfDiagonal * Math.cos(theta + phi);
				double offsetY = baseY - halfDiagonal * Math.sin(theta);
				float cos = (float)Math.cos(phi);
				float sin = (float)Math.sin(phi);
				double originX = x;
				double originY = this.height - y;
				double e = offsetX + originX + (-originX * cos + originY * -sin);
				double f = offsetY + originY + (-originX * -sin - originY * cos);
				matrix = new StringBuffer();
				// The matrix is cos, minus sin, sin, cos, e, f; for 90 degrees phi is minus pi
				// over 2, giving 0 1 -1 0, which turns the text counter-clockwise.
				matrix.append(NumberFormatter.formatNumber(cos) + ' ' + NumberFormatter.formatNumber(-sin) + ' ' + NumberFormatter.formatNumber(sin) + ' ' + NumberFormatter.formatNumber(cos) + ' ' + NumberFormatter.formatNumber(e) + ' ' + NumberFormatter.formatNumber(f) + ' ');
				buffer.append(matrix + "Tm" + ' ');
				// The rotation is consumed, so the same state does not rotate the next call.
				state.setRotation(0);
			}
		}
		if (this.chunk != null && this.chunk.hasMark)
		{
			if (this.fonts != null)
			{
				// The rectangle y is height minus adjY minus size, which gives back the box top
				// (for example, 792 minus 708 minus 12 gives 72). The mark is only queued in fonts
				// with the current segment count; it is not added to this page.
				PdfLinkAnnotation mark = new PdfLinkAnnotation(new PdfRectangle(adjX, this.height - adjY - metrics.size(), this.runWidth, metrics.size()), Color.GREEN);
				mark.setFlags(0);
				this.fonts.pendingMarks.add(this.fonts.segments.size());
				this.fonts.pendingOps.add(mark);
			}
		}
		if (this.chunk != null && this.chunk.hasLink)
		{
			// Link rectangles use the same geometry but are added to this page's annotations,
			// carrying the chunk's URI.
			PdfLinkAnnotation link = new PdfLinkAnnotation(new PdfRectangle(adjX, this.height - adjY - metrics.size(), this.runWidth, metrics.size()), Color.GREEN);
			link.setFlags(0);
			link.setUri(this.chunk.linkUri);
			this.addAnnotation(link);
		}
		// Cleared after the rectangles are built, so the next run measures from zero.
		this.runWidth = 0;
		float hScale = 1;
		float k = 0;
		Color color = this.run.color();
		this.beginText();
		this.moveText((float)adjX, (float)adjY);
		if (this.run.hasAttributes())
		{
			float[] u = (float[])this.run.getAttribute("SKEW");
			Float v = (Float)this.run.getAttribute("HSCALE");
			if (u != null || v != null)
			{
				float a = 0;
				float b = 0;
				if (u != null)
				{
					a = u[0];
					b = u[1];
				}
				if (v != null)
					hScale = v.floatValue();
				// Replaces the moveText matrix with horizontal scale and skew while keeping the
				// same origin.
				this.setTextMatrix(hScale, a, b, 1, (float)adjX, (float)adjY);
			}
			if (this.run.hasAttribute("BACKGROUND"))
			{
				float r = 0;
				float size = this.run.font().size();
				float ascent = this.run.font().getMetrics().getFontDescriptor(1, size);
				float descent = this.run.font().getMetrics().getFontDescriptor(3, size);
				Object[] background = (Object[])this.run.getAttribute("BACKGROUND");
				// growth holds four values that extend the rectangle left, down, right and up.
				float[] growth = (float[])background[1];
				// setFillColor changes the page fill state, which stays in effect for later
				// drawing. drawRect writes to output at once while the text operators are still in
				// ops, so the background lands in output first and is painted beneath the text.
				this.setFillColor((Color)background[0]);
				this.drawRect(adjX - growth[0], (adjY + descent) - growth[1] + this.run.getRise(), this.run.width() - r + growth[0] + growth[2], ascent - descent + growth[1] + growth[3], true, false);
			}
			if (this.run.hasAttribute("UNDERLINE"))
			{
				float h = 0;
				Object[][] entries = (Object[][])this.run.getAttribute("UNDERLINE");
				Object[] m = null;
				for (int i = 0; i < entries.length; ++i)
				{
					Object[] strokeProperties = entries[i];
					Color strokeColor = (Color)strokeProperties[0];
					float[] measurements = (float[])strokeProperties[1];
					// A null underline color falls back to the run color; if both are null, the
					// stroke color is left as it was.
					if (strokeColor == null)
						strokeColor = color;
					if (strokeColor != null)
						this.setStrokeColor(strokeColor);
					float lineHeight = this.run.font().size();
					this.setLineWidth(measurements[0] + lineHeight * measurements[1]);
					float slope = measurements[2] + lineHeight * measurements[3];
					this.drawLine(adjX, adjY + slope, adjX + this.run.width() - h, adjY + slope);
				}
			}
		}
		// Tw and any rotation Tm from buffer come after moveText, so a rotation matrix overrides
		// the earlier position.
		this.ops.append(buffer.toString());
		FontRef ref = this.setFont(metrics.getKey(), metrics.size());
		Float subSup = (Float)this.run.getAttribute("SUBSUPSCRIPT");
		if (subSup != null)
			k = subSup;
		if (color != null)
			this.setFillColorObject(color);
		if (k != 0)
			this.setTextRise(k);
		this.showText((String)lines.get(0), ref);
		if (k != 0)
			this.setTextRise(0);
		// After colored text the fill goes back to black, not to the earlier fill.
		if (color != null)
			this.setBlackFill();
		// The text changed the fill color outside stateOps, so the next stateOps must re-emit
		// colors.
		this.stateSaved = false;
		// For right-aligned and centered text, the cursor ends past the spare space.
		if (alignment == 2 || alignment == 4)
			this.cursorX = x + lineSpace + space;
		else
			this.cursorX = x + lineSpace;
		this.cursorY = y;
		if (alignment == 8)
			this.ops.append("0 Tw ");
		this.endText();
		if (restore)
		{
			buffer.append("Q ");
			restore = false;
		}
		// Flushes every queued operator, including ones appended before this call, then starts a
		// fresh buffer.
		this.ops.writeTo(this.output);
		this.ops = new ContentBuffer();
	}
	
	// Breaks the text into lines that fit the box; stops early when the box height is used up.
	protected void wrapText(String text, ArrayList lines, PdfRectangle box, double lineSpace, FontMetrics metrics, int units)
	{
		String buffer = "";
		// The first line starts at the indent; after a break the count restarts at zero, so later
		// lines use the full width.
		double totalWidth = lineSpace;
		double height = 0;
		int bufferSize = -1;
		int length = text.length();
		// skewY starts at line spacing minus the indent and loses each placed width; writeText
		// uses what is left as its shift.
		box.skewY = box.skewX - lineSpace;
		boolean added = false;
		for (int i = 0; i < length; ++i)
		{
			added = false;
			double m = 0;
			// Widths come from the current run, not from metrics.
			m = this.run.charWidth(text.charAt(i));
			if (m > UnitConverter.toPoints(units, box.width))
			{}
			// Records the buffer length before the blank, so a break cuts just before it.
			if (text.charAt(i) == ' ' || text.charAt(i) == '\t')
				bufferSize = buffer.length();
			// Placed widths also increase textOffset and runWidth, and both persist across calls.
			if (totalWidth + m <= UnitConverter.toPoints(units, box.width))
			{
				buffer = buffer + text.charAt(i);
				totalWidth += m;
				this.textOffset += m;
				this.runWidth += m;
				box.skewY -= m;
			}
			else if (height + metrics.size() <= UnitConverter.toPoints(units, box.height))
			{
				height += metrics.size();
				// Breaking at the last blank keeps the text before it and rewinds i over the
				// dropped characters. For "ab cde" where 'e' overflows, the line is "ab", i drops
				// from 5 to 2, and the loop resumes at 'c', skipping the blank.
				if (bufferSize != -1)
				{
					String shortened = buffer.substring(0, bufferSize);
					lines.add(shortened);
					i -= buffer.length() - shortened.length();
				}
				else
				{
					// With no blank, the whole buffer becomes a line and the overflowing character
					// is retried on the next line.
					lines.add(buffer);
					--i;
				}
				totalWidth = 0;
				bufferSize = -1;
				buffer = "";
				added = true;
			}
			else if (bufferSize != -1)
				return;
		}
		// The remainder becomes the last line only if another line height still fits.
		if (!added && height + metrics.size() <= UnitConverter.toPoints(units, box.height))
			lines.add(buffer);
	}
	
	protected PointD clampToPage(PointD offset)
	{
		// Uses the page's own unit code.
		return this.clampPoint(offset, this.units);
	}
	
	protected PointD clampPoint(PointD offset, int units)
	{
		// Shifts the point by the left margin and crop, and by the top margin, offsetX and top
		// crop, then clamps it into the area left by margins, crops and offsetY. On a 612-point
		// page with 36-point margins and no crop, x 600 becomes 636 and is clamped to 576.
		double x = UnitConverter.toPoints(units, offset.x);
		double y = UnitConverter.toPoints(units, offset.y);
		double maxX = this.width - this.marginRight - this.cropRight;
		double maxY = this.height - this.cropBottom - this.marginBottom - this.offsetY;
		x += this.marginLeft + this.cropLeft;
		y += this.marginTop + this.offsetX + this.cropTop;
		if (x < this.marginLeft + this.cropLeft)
			x = this.marginLeft + this.cropLeft;
		if (x > maxX)
			x = maxX;
		if (y < this.marginTop + this.cropTop + this.offsetX)
			y = this.marginTop + this.cropTop + this.offsetX;
		if (y > maxY)
			y = maxY;
		return new PointD(UnitConverter.fromPoints(units, x), UnitConverter.fromPoints(units, y));
	}
	
	public PdfRectangle toDeviceRect(PdfRectangle r)
	{
		return this.convertRect(r, this.units);
	}
	
	protected PdfRectangle convertRect(PdfRectangle r, int units)
	{
		double width = UnitConverter.toPoints(units, r.width);
		double height = UnitConverter.toPoints(units, r.height);
		double x = UnitConverter.toPoints(units, r.x);
		double y = UnitConverter.toPoints(units, r.y);
		// Negative coordinates are clamped to zero.
		if (x < 0)
			x = 0;
		if (y < 0)
			y = 0;
		y = UnitConverter.fromPoints(units, y);
		return new PdfRectangle(x, y, width, height);
	}
	
	public TextState getTextState()
	{
		// Created on first use and shared by every writeText call given no state.
		if (this.textState == null)
			this.textState = new TextState();
		return this.textState;
	}
	
	@Override
	protected void write(PdfDocument document) throws IOException
	{
		// Hidden pages write nothing.
		if (this.hidden)
			return;
		if (this.context == null)
			this.context = document;
		ArrayList contentsArray = new ArrayList();
		HashMap resourcesMap = new HashMap();
		// ProcSet points at the document's shared object; image and font resources are added next.
		resourcesMap.put(PdfPage.PROC_SET_KEY, new PdfReference(document.procSet.getObjectNumber(), 0));
		this.addResources(document, resourcesMap);
		this.dictionary.getEntries().put(PdfPage.RESOURCES_KEY, new PdfDictionary(resourcesMap));
		ArrayList annots = this.collectPageAnnotations(document);
		// Annots is removed when the page has none, so an empty array is never written.
		if (annots != null && !annots.isEmpty())
			this.dictionary.getEntries().put(PdfPage.ANNOTS_KEY, new PdfArray(annots));
		else
			this.dictionary.entries.remove(PdfPage.ANNOTS_KEY);
		// Requires a parent whose dictionary already has an object number.
		this.dictionary.getEntries().put(PARENT_KEY, new PdfReference(this.parent.getDictionary().getObjectNumber(), 0));
		// Streams are written before the page dictionary, each with its offset recorded first;
		// ImageStreams are written but left out of Contents.
		if (this.resourceStreams != null)
		{
			ArrayList filtered = new ArrayList();
			for (PdfStream stream : (ArrayList<PdfStream>)this.resourceStreams)
			{
				int objectNumber = stream.getObjectNumber();
				document.objectOffsets[objectNumber] = document.offset;
				document.offset += document.writer.writeObject(stream);
				if (!(stream instanceof ImageStream))
					filtered.add(new PdfReference(objectNumber, 0));
			}
			this.dictionary.getEntries().put(PdfPage.CONTENTS_KEY, new PdfArray(filtered));
		}
		int objectNumber2 = this.dictionary.getObjectNumber();
		document.objectOffsets[objectNumber2] = document.offset;
		document.offset += document.writer.writeObject(this.dictionary);
		this.writeAnnotations(document);
		// Cleared so a second write does not emit the streams again; set must have numbered them
		// first.
		this.resourceStreams = null;
	}
	
	/**
	 * Builds the XObject and Font entries of the page Resources dictionary.
	 */
	void addResources(PdfDocument document, HashMap resourcesMap)
	{
		Map imageXResources = new HashMap();
		if (this.imageNames != null)
		{
			Map entries = imageXObjects.getEntries();
			for (PdfObject obj : (Set<PdfObject>)entries.keySet())
			{
				// Each key maps to a name, and writeImages maps that name to a reference, so this
				// relies on writeImages having run during set.
				PdfName name = (PdfName)this.imageNames.getValue(obj);
				PdfReference ref = (PdfReference)this.imageNames.getValue(name);
				imageXResources.put(name, ref);
			}
			PdfDictionary imageXDictionary = new PdfDictionary(imageXResources);
			resourcesMap.put(PdfPage.XOBJECT_KEY, imageXDictionary);
		}
		if (this.fontDict != null)
		{
			// Cloned, so later setFont calls do not change the dictionary being written.
			resourcesMap.put(PdfPage.FONT_KEY, this.fontDict.clone());
		}
	}
	
	/**
	 * Must run before write: turns output into a content stream, numbers new annotations and plain
	 * streams, then numbers and registers images.
	 */
	public void set(PdfDocument document) throws IOException
	{
		if (this.hidden)
			return;
		if (this.context == null)
			this.context = document;
		if (this.output != null)
		{
			if (this.resourceStreams == null)
				this.resourceStreams = new ArrayList();
			// The view is limited to output.size() and sliced, so unused capacity of the
			// underlying array stays out of the stream.
			ByteBuffer buffer = ByteBuffer.wrap(this.output.getBuffer());
			buffer = (ByteBuffer)buffer.limit(this.output.size());
			buffer = buffer.slice();
			this.resourceStreams.add(this.insertAt, new PdfStream(new PdfDictionary(new HashMap()), buffer));
		}
		this.writeAnnotationObjects(document);
		if (this.resourceStreams != null)
		{
			for (PdfStream stream : (ArrayList<PdfStream>)this.resourceStreams)
			{
				// ImageStreams already got their numbers in addImage.
				if (!(stream instanceof ImageStream))
					stream.setObjectNumber(document.nextObjectNumber++);
			}
		}
		if (this.imageXObjects != null)
			this.writeImages(document);
	}
	
	/**
	 * Lists are copied shallowly, so the clone shares annotation, stream and pattern objects;
	 * states, fontDict, resources and the dictionary are cloned. Output bytes are copied, and if
	 * that copy fails the clone has no output; a CloneNotSupportedException yields null.
	 */
	@Override
	public Object clone()
	{
		PdfPage result = null;
		try
		{
			result = (PdfPage)super.clone();
			result.annotations = ((this.annotations == null) ? null : (ArrayList)this.annotations.clone());
			result.resourceStreams = ((this.resourceStreams == null) ? null : (ArrayList)this.resourceStreams.clone());
			HashMap m = new HashMap();
			result.fontDict = ((this.fontDict == null) ? null : (PdfDictionary)this.fontDict.clone());
			result.fillState = ((this.fillState == null) ? null : (FillState)this.fillState.clone());
			result.textState = ((this.textState == null) ? null : (TextState)this.textState.clone());
			result.strokeState = ((this.strokeState == null) ? null : (StrokeState)this.strokeState.clone());
			result.lastStroke = ((this.lastStroke == null) ? null : (StrokeState)this.lastStroke.clone());
			result.lastFill = ((this.lastFill == null) ? null : (FillState)this.lastFill.clone());
			result.patterns = ((this.patterns == null) ? null : (ArrayList)this.patterns.clone());
			if (this.output != null)
			{
				result.output = new PdfOutputBuffer();
				try
				{
					this.output.writeTo(result.output);
				}
				catch (IOException x)
				{
					result.output = null;
				}
			}
			if (this.annotationRefs != null)
				result.annotationRefs = (ArrayList)this.annotationRefs.clone();
			if (this.resources != null)
				result.resources = (HashMap)this.resources.clone();
			result.dictionary = (PdfDictionary)this.dictionary.clone();
		}
		catch (CloneNotSupportedException ex) {}
		return result;
	}
	
	/**
	 * For each registered image, reuses the object number of an entry stored under the same key in
	 * document.annotations, or otherwise numbers the image and passes it to document.putIndirect;
	 * either way, imageNames gains a name-to-reference entry.
	 */
	protected void writeImages(PdfDocument document)
	{
		Map entries = this.imageXObjects.getEntries();
		Map namesMap = this.imageNames.getEntries();
		Map sharedImages = document.annotations;
		PdfObject obj = null;
		for (PdfObject value : (Set<PdfObject>)entries.keySet())
		{
			ImageObject image = (ImageObject)entries.get(value);
			if (sharedImages != null)
				obj = (PdfObject)sharedImages.get(value);
			int objectNumber = 0;
			if (obj != null)
				objectNumber = ((ImageObject)obj).getObjectNumber();
			else
			{
				PdfObject ref = image.reference;
				image.setObjectNumber(document.nextObjectNumber++);
				document.putIndirect((PdfNumber)value, image);
				objectNumber = image.getObjectNumber();
			}
			String nameString = ((PdfName)this.imageNames.getValue(value)).getValue();
			namesMap.put(new PdfName(nameString), new PdfReference(objectNumber, 0));
		}
	}
	
	/**
	 * Fills both key sets once, when the class loads.
	 */
	static
	{
		(nonInheritedKeys = new HashMap()).put("Contents", PdfNull.NULL);
		PdfPage.nonInheritedKeys.put("Annots", PdfNull.NULL);
		PdfPage.nonInheritedKeys.put("Parent", PdfNull.NULL);
		PdfPage.nonInheritedKeys.put("Type", PdfNull.NULL);
		(inheritedKeys = new ArrayList()).add(new PdfName("Resources"));
		PdfPage.inheritedKeys.add(new PdfName("MediaBox"));
		PdfPage.inheritedKeys.add(new PdfName("CropBox"));
		PdfPage.inheritedKeys.add(new PdfName("BleedBox"));
		PdfPage.inheritedKeys.add(new PdfName("TrimBox"));
		PdfPage.inheritedKeys.add(new PdfName("ArtBox"));
		PdfPage.inheritedKeys.add(new PdfName("Rotate"));
	}
	
	/**
	 * Counts runs of characters other than blank, tab and newline, with a set to 1 while inside a
	 * word; "a  bc d" gives 3.
	 */
	private int countWords(String text)
	{
		int count = 0;
		int a = 0;
		int b = text.length();
		for (int i = 0; i <= b - 1; ++i) {
			char c = text.charAt(i);
			if (c == ' ' || c == '\n' || c == '\t') {
				a = 0;
			} else if (a == 0) {
				a = 1;
				++count;
			}
		}
		return count;
	}
	
	/**
	 * Builds operators only for settings that differ from the last snapshot or from defaults, then
	 * snapshots the kinds used.
	 */
	protected StringBuffer stateOps(boolean fil, boolean line) {
		if (strokeState == null) {
			strokeState = new StrokeState();
		}
		if (fillState == null) {
			fillState = new FillState();
		}
		StringBuffer result = new StringBuffer();
		// The dash array and phase are written whenever either dash length is non-zero.
		if (strokeState.dashOn != 0 || strokeState.dashOff != 0) {
			result.append('[').append(NumberFormatter.formatNumber(strokeState.dashOn)).append(' ').append(NumberFormatter.formatNumber(strokeState.dashOff)).append(']').append(
					' ');
			result.append(NumberFormatter.formatNumber(strokeState.dashPhase) + " d ");
		}
		// Line width goes out when it differs from the last stroke or is not 0.1; a 0.1 width
		// after a 0.5 one is emitted, but a first 0.1 width is not.
		if ((lastStroke != null && lastStroke.lineWidth != strokeState.lineWidth) || (strokeState.lineWidth != .1)) {
			result.append(NumberFormatter.formatNumber(strokeState.lineWidth) + " w ");
		}
		// Colors are compared by reference; a null stroke color is written as black.
		if (lastStroke == null || !this.stateSaved
				|| (lastStroke.color != strokeState.color && line)) {
			if (strokeState.color != null) {
				result.append(NumberFormatter.formatNumber((double) strokeState.color.getRed() / 255) + ' ');
				result.append(NumberFormatter.formatNumber((double) strokeState.color.getGreen() / 255) + ' ');
				result.append(NumberFormatter.formatNumber((double) strokeState.color.getBlue() / 255) + " RG ");
			}
			else {
				result.append("0 0 0 RG ");
			}
		}
		// fillState.color must be non-null here.
		if (lastFill == null || !this.stateSaved
				|| (lastFill.color != fillState.color && fil)) {
			result.append(NumberFormatter.formatNumber((double) fillState.color.getRed() / 255) + ' ');
			result.append(NumberFormatter.formatNumber((double) fillState.color.getGreen() / 255) + ' ');
			result.append(NumberFormatter.formatNumber((double) fillState.color.getBlue() / 255) + " rg ");
		}
		// Cap, join and miter limit go out when they change or differ from 0, 0 and 10.
		if (lastStroke != null && lastStroke.lineCap != strokeState.lineCap
				|| strokeState.lineCap != 0) {
			result.append(Integer.toString(strokeState.lineCap) + " J ");
		}
		if (lastStroke != null && lastStroke.lineJoin != strokeState.lineJoin
				|| strokeState.lineJoin != 0) {
			result.append(Integer.toString(strokeState.lineJoin) + " j ");
		}
		if (lastStroke != null && lastStroke.miterLimit != strokeState.miterLimit
				|| strokeState.miterLimit != 10) {
			result.append(NumberFormatter.formatNumber(strokeState.miterLimit) + " M ");
		}
		// Only the kinds just used are snapshotted.
		if (line)
			lastStroke = (StrokeState) strokeState.clone();
		if (fil)
			lastFill = (FillState) fillState.clone();
		stateSaved = true;
		return result;
	}
	
	/**
	 * Setters like this one only record values; they reach the output at the next stateOps call.
	 */
	public void setLineWidth(double lineWidth)
	{
		if (strokeState == null) {
			strokeState = new StrokeState();
		}
		strokeState.lineWidth = lineWidth;
	}

	public void setStrokeColor(Color color)
	{
		if (strokeState == null) {
			strokeState = new StrokeState();
		}
		strokeState.color = color;
	}

	public void setLineCap(double lineCap)
	{
		if (strokeState == null) {
			strokeState = new StrokeState();
		}
		// The double is truncated to an int.
		strokeState.lineCap = (int) lineCap;
	}

	public void setLineJoin(double lineJoin)
	{
		if (strokeState == null) {
			strokeState = new StrokeState();
		}
		strokeState.lineJoin = (int) lineJoin;
	}

	public void setMiterLimit(double val)
	{
		if (strokeState == null) {
			strokeState = new StrokeState();
		}
		strokeState.miterLimit = val;
	}
	
	public void setFillColor(Color color)
	{
		if (fillState == null) {
			fillState = new FillState();
		}
		fillState.color = color;
	}

	/**
	 * Builds a 5 by 5 tiling pattern with PaintType 2, so it carries no color of its own and takes
	 * the color from the scn operands where it is used.
	 */
	protected void createPattern()
		throws IOException
	{
		// Nothing is built when the pattern type matches the last fill.
		if (lastFill != null && (fillState.patternType == lastFill.patternType)) {
			return;
		}
		HashMap patternDictionary = new HashMap();
		patternDictionary.put(new PdfName("Type"), new PdfName("Pattern"));
		patternDictionary.put(new PdfName("PatternType"), new PdfNumber(1));
		patternDictionary.put(new PdfName("PaintType"), new PdfNumber(2));
		patternDictionary.put(new PdfName("TilingType"), new PdfNumber(1));
		patternDictionary.put(new PdfName("XStep"), new PdfNumber(5));
		patternDictionary.put(new PdfName("YStep"), new PdfNumber(5));
		ArrayList bBox = new ArrayList();
		bBox.add(new PdfNumber(0));
		bBox.add(new PdfNumber(0));
		bBox.add(new PdfNumber(5));
		bBox.add(new PdfNumber(5));
		patternDictionary.put(new PdfName("BBox"), new PdfArray(bBox));
		ArrayList procSet = new ArrayList();
		procSet.add(new PdfName("PDF"));
		HashMap resources = new HashMap();
		resources.put(new PdfName("ProcSet"), new PdfArray(procSet));
		patternDictionary.put(new PdfName("Resources"), new PdfDictionary(resources));
		StringBuffer content = new StringBuffer();
		String rg = null;

		// Type 1 draws a horizontal middle line, 2 a vertical one, 3 and 4 two diagonal segments
		// leaning opposite ways, 5 a cross, and 6 a closed diamond stroked with s.
		switch (fillState.patternType) {
			case 1:
				rg = "2 J 2 j 0.4 w 0 2.5 m 5 2.5 l S";
				break;
			case 2:
				rg = "2 J 2 j 0.4 w 2.5 0 m 2.5 5 l S";
				break;
			case 3:
				rg = "2 J 2 j 0.4 w 0 2.5 m 2.5 0 l 5 2.5 m 2.5 5 l S";
				break;
			case 4:
				rg = "2 J 2 j 0.4 w 0 2.5 m 2.5 5 l 2.5 0 m 5 2.5 l S";
				break;
			case 5:
				rg = "2 J 2 j 0.4 w 0 2.5 m 5 2.5 l 2.5 0 m 2.5 5 l S";
				break;
			case 6:
				rg = "2 J 2 j 0.3 w 2.5 0 m 5 2.5 l 2.5 5 l 0 2.5 l s";
				break;
		}
		content.append(rg);
		// Length is the character count, which equals the byte count for these ASCII operators.
		patternDictionary.put(new PdfName("Length"), new PdfNumber(content.length()));
		patternDictionary.put(new PdfName("RubPattern"), new PdfNumber(fillState.patternType));
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bos.write(content.toString().getBytes());
		PdfStream stream = new PdfStream(new PdfDictionary(patternDictionary), ByteBuffer.wrap(bos.toByteArray()));
		if (patterns == null) {
			patterns = new ArrayList();
		}
		patterns.add(stream);
		lastFill = (FillState) fillState.clone();
	}

	/**
	 * Type 7 yields nothing. Any other type selects the /CSP fill space, writes the fill color as
	 * components in 0..1 and the pattern name chosen by type, and ends the path with n without
	 * painting.
	 */
	protected StringBuffer patternColorOps()
		throws IOException
	{
		if (fillState.patternType == 7) {
			return new StringBuffer("");
		}
		StringBuffer result = new StringBuffer();
		result.append("/CSP cs ");
		result.append(NumberFormatter.formatNumber(this.fillState.color.getRed() / 255.0f) + ' ');
		result.append(NumberFormatter.formatNumber(this.fillState.color.getGreen() / 255.0f) + ' ');
		result.append(NumberFormatter.formatNumber(this.fillState.color.getBlue() / 255.0f) + ' ');
		if (fillState.patternType == 3) {
			result.append("/PFD ");
		}
		else if (fillState.patternType == 4) {
			result.append("/PBD ");
		}
		else if (fillState.patternType == 1) {
			result.append("/PH ");
		}
		else if (fillState.patternType == 2) {
			result.append("/PV ");
		}
		else if (fillState.patternType == 5) {
			result.append("/PC ");
		}
		else if (fillState.patternType == 6) {
			result.append("/PDC ");
		}
		result.append("scn n ");
		return result;
	}

	protected StringBuffer lineOp(double x, double y) throws IOException
	{
		x = UnitConverter.toPoints(this.units, x);
		y = UnitConverter.toPoints(this.units, y);
		StringBuffer content = new StringBuffer();
		content.append(NumberFormatter.formatNumber(x) + ' ' + NumberFormatter.formatNumber(y) + " l ");
		// The cursor is kept in points.
		this.cursorX = x;
		this.cursorY = y;
		return content;
	}

	/**
	 * Emits stroke state, moveto, lineto and S straight into output, ahead of anything still
	 * queued in ops.
	 */
	public void drawLine(double fromX, double fromY, double toX, double toY)
		throws IOException
	{
		clampToPage(new PointD(fromX, fromY));
		// The start point is converted here; the end point is converted by lineOp.
		fromX = UnitConverter.toPoints(this.units, fromX);
		fromY = UnitConverter.toPoints(this.units, fromY);
		StringBuffer content = new StringBuffer();
		content.append(stateOps(false, true));
		content.append(NumberFormatter.formatNumber(fromX) + ' ' + NumberFormatter.formatNumber(fromY) + " m ");
		content.append(this.lineOp(toX, toY));
		content.append(" S ");
		if (this.output == null) {
			this.output = new PdfOutputBuffer();
		}
		this.output.write(content.toString().getBytes());
	}

	public void drawRect(double x, double y, double w, double h, boolean fill, boolean stroke)
		throws IOException
	{
		PdfRectangle rect = null;
		rect = toDeviceRect(new PdfRectangle(x, y, w, h));
		if (rect == null) {
			return;
		}
		double _x = UnitConverter.toPoints(this.units, rect.x);
		double _y = UnitConverter.toPoints(this.units, rect.y);
		double _w = UnitConverter.toPoints(this.units, rect.width);
		double _h = UnitConverter.toPoints(this.units, rect.height);
		StringBuffer content = new StringBuffer();
		// stateOps replaces lastFill with a new clone when fill is set, so the earlier snapshot is
		// kept here.
		FillState previousFill = lastFill;
		content.append(this.stateOps(fill, stroke));
		// Because the snapshot is a fresh clone, this holds whenever fill is set. lastFill is
		// briefly restored, so createPattern compares against the fill in effect before this call,
		// and then the snapshot is put back.
		if (lastFill != fillState && fill) {
			FillState appliedFill = lastFill;
			lastFill = previousFill;
			this.createPattern();
			lastFill = appliedFill;
		}
		// For any pattern type other than 7, the rectangle is filled with the pattern here and
		// fill is cleared, so the second rectangle is only stroked or ended with n.
		if (fill && fillState.patternType != 7) {
			content.append(this.patternColorOps());
			content.append(NumberFormatter.formatNumber(_x) + ' ' + NumberFormatter.formatNumber(_y) + ' ' + NumberFormatter.formatNumber(_w) + ' ' + NumberFormatter.formatNumber(_h) + " re f ");
			fill = false;
		}

		content.append(NumberFormatter.formatNumber(_x) + ' ' + NumberFormatter.formatNumber(_y) + ' ' + NumberFormatter.formatNumber(_w) + ' ' + NumberFormatter.formatNumber(_h) + " re ");
		// f fills, S strokes, B does both, and n ends the path unpainted; for example, fill true,
		// stroke false and pattern type 7 give "re f".
		if (fill && !stroke) {
			content.append("f ");
		}
		else if (!fill && stroke) {
			content.append("S ");
		}
		else if (fill && stroke) {
			content.append("B ");
		}
		else {
			content.append("n ");
		}

		if (output == null) {
			output = new PdfOutputBuffer();
		}
		output.write(content.toString().getBytes());
	}

	// True when no XObject resource of the page already uses the given name.
	private boolean isImageNameFree(String name)
	{
		boolean free = true;
		// resources must be non-null; drawForm and drawImage check this before calling.
		Object xobjects = this.resources.get(XOBJECT_KEY);
		if (xobjects != null && ((PdfDictionary) xobjects).getEntries().containsKey(new PdfName(name))) {
			return false;
		}
		return free;
	}

	public void addImage(ImageSource image) throws IOException
	{
		// Images without absolute positioning are rejected with an IOException.
		if (!image.isAbsolutePositioned())
			throw new IOException("The image must have absolute positioning.");
		float[] matrix = image.getMatrix();
		// The translation is replaced by the page size minus it.
		matrix[4] = image.getPageWidth() - matrix[4];
		matrix[5] = image.getPageHeight() - matrix[5];
		if (image.isForm()) {
			FormBuilder fo = new FormBuilder(fonts);
			FormImage fi = (FormImage) image;
			fi.drawInto(fo);
			float width = fo.getWidth();
			float height = fo.getHeight();
			fo.setResources(fi.resources);
			// Dividing the first four entries by the form size scales the form's own units to the
			// placed size: an entry of 200 over a form 100 wide gives 2.
			this.drawForm(fo, matrix[0] / width, matrix[1] / width, matrix[2] / height,
					matrix[3] / height, matrix[4], matrix[5]);
			return;
		}
		ImageObject result = new ImageObject(image);
		int masks = 1;
		if (image.hasMask()) {
			// The ImageStream takes its number from fonts at once and waits in resourceStreams;
			// write emits it but keeps it out of Contents.
			ImageStream icc = new ImageStream(image.getWidth(), image.getHeight());
			if (this.resourceStreams == null) {
				this.resourceStreams = new ArrayList();
			}
			icc.setObjectNumber(this.fonts.nextObjectNumber++);
			this.resourceStreams.add(icc);
			int ref = icc.getObjectNumber();
			PdfReference iccReference = new PdfReference(ref, 0);
			PdfArray array = new PdfArray(new ArrayList());
			array.add(PdfName.ICC_BASED);
			array.add(iccReference);
			PdfArray findColor = result.getEntry(PdfName.COLOR_SPACE);
			if (findColor != null) {
				// For an Indexed color space only the base at index 1 is replaced; otherwise the
				// entry becomes [ICCBased ref].
				if (findColor.size() > 1 && PdfName.INDEXED.equals(findColor.get(0))) {
					findColor.set(1, array);
				}
				else {
					result.put(PdfName.COLOR_SPACE, array);
				}
			}
			else {
				result.put(PdfName.COLOR_SPACE, array);
			}
		}
		this.drawImage(result, matrix[0], matrix[1], matrix[2], matrix[3], matrix[4], matrix[5]);
	}

	/**
	 * Registers the form as an XObject under its hash-code key and draws it with the given matrix;
	 * a form already registered reuses its name.
	 */
	public void drawForm(FormBuilder form, float a, float b, float c, float d, float e, float f) throws IOException
	{
		form.finish();
		if (form == null) {
			return;
		}
		if (imageXObjects == null) {
			imageXObjects = new PdfDictionary(new HashMap());
		}
		if (imageNames == null) {
			imageNames = new PdfDictionary(new HashMap());
		}
		if (output == null) {
			output = new PdfOutputBuffer();
		}
		Object existing = null;
		PdfNumber key = new PdfNumber(form.hashCode());
		String name;
		if (imageXObjects.get(key) == null) {
			name = "RubiconImage" + Integer.toString(imageCount++);
			if (resources != null) {
				int i = 0;
				// Suffixes are appended to the already extended name, so a taken name N becomes
				// N95, then N9596.
				while (!isImageNameFree(name)) {
					name = name + (95 + i);
					i++;
				}
			}
			imageXObjects.getEntries().put(key, form);
			imageNames.getEntries().put(key, new PdfName(name));
		}
		else {
			name = ((PdfName) imageNames.getValue(key)).getValue();
		}
		StringBuffer content = new StringBuffer();
		// Nested q and Q pairs confine the cm transform to this Do; the numbers use Java's float
		// text form.
		content.append("q\n");
		content.append("q ");
		content.append(a + " ");
		content.append(b + " ");
		content.append(c + " ");
		content.append(d + " ");
		content.append(e + " ");
		content.append(f + " ");
		content.append("cm ");
		content.append('/').append(name).append(' ').append("Do").append(' ');
		content.append("Q\n");
		content.append("Q\n");
		output.write(content.toString().getBytes());
	}

	/**
	 * Same registration, naming and output as drawForm, for an ImageObject; a null image writes
	 * nothing.
	 */
	public void drawImage(ImageObject image, float a, float b, float c, float d, float e, float f) throws IOException
	{
		if (image == null) {
			return;
		}
		if (imageXObjects == null) {
			imageXObjects = new PdfDictionary(new HashMap());
		}
		if (imageNames == null) {
			imageNames = new PdfDictionary(new HashMap());
		}
		if (output == null) {
			output = new PdfOutputBuffer();
		}
		Object existing = null;
		PdfNumber key = new PdfNumber(image.hashCode());
		String name;
		if (imageXObjects.get(key) == null) {
			name = "RubiconImage" + Integer.toString(imageCount++);
			if (resources != null) {
				int i = 0;
				while (!isImageNameFree(name)) {
					name = name + (95 + i);
					i++;
				}
			}
			imageXObjects.getEntries().put(key, image);
			imageNames.getEntries().put(key, new PdfName(name));
		}
		else {
			name = ((PdfName) imageNames.getValue(key)).getValue();
		}
		StringBuffer content = new StringBuffer();
		content.append("q\n");
		content.append("q ");
		content.append(a + " ");
		content.append(b + " ");
		content.append(c + " ");
		content.append(d + " ");
		content.append(e + " ");
		content.append(f + " ");
		content.append("cm ");
		content.append('/').append(name).append(' ').append("Do").append(' ');
		content.append("Q\n");
		content.append("Q\n");
		output.write(content.toString().getBytes());
	}

	/**
	 * Object numbers come from writeAnnotationObjects, so set must run first; loaded references
	 * follow the page's own.
	 */
	ArrayList collectPageAnnotations(PdfDocument document) throws IOException
	{
		ArrayList list = new ArrayList();
		if (this.annotations != null) {
			int size = this.annotations.size();
			for (int i = 0; i < size; i++) {
				list.add(new PdfReference(((Annotation) this.annotations.get(i)).dict.objectNumber, 0));
			}
		}
		if (this.annotationRefs != null) {
			list.addAll(this.annotationRefs);
		}
		return list;
	}

	// Writes the bytes as a PDF literal string, escaping control and delimiter characters.
	void writeLiteral(byte[] bytes)
	{
		// 40 opens the string. Backspace, tab, line feed, form feed and carriage return become
		// two-character escapes, and '(', ')' and '\' get a backslash (92) prefix.
		this.ops.append(40);
		for (int i = 0; i < bytes.length; i++) {
			byte b = bytes[i];
			switch (b) {
				case 8:
					this.ops.append("\\b");
					break;
				case 9:
					this.ops.append("\\t");
					break;
				case 10:
					this.ops.append("\\n");
					break;
				case 12:
					this.ops.append("\\f");
					break;
				case 13:
					this.ops.append("\\r");
					break;
				case 40:
				case 41:
				case 92:
					this.ops.append(92).append((int) b);
					break;
				default:
					this.ops.append((int) b);
					break;
			}
		}
		this.ops.append(")");
	}

	public void moveTo(float x, float y)
	{
		// Queued in ops, like curveTo below; it reaches output only at the next writeText.
		this.ops.append(x).append(' ').append(y).append(" m").append(10);
	}

	public void curveTo(float x1, float y1, float x2, float y2, float x3, float y3)
	{
		this.ops.append(x1).append(' ').append(y1).append(' ').append(x2).append(' ').append(y2).append(' ').append(x3).append(' ').append(y3).append(" c").append(10);
	}

	// Approximates the circle with four Bezier curves.
	public void circle(float x, float y, float r)
	{
		// kappa is the control-point distance factor for a quarter arc. Starting at the rightmost
		// point, the four curves run counter-clockwise; for example, r 10 puts control points
		// 5.523 from the axes. The path is left open for stroke or fill.
		float kappa = 0.5523F;
		moveTo(x + r, y);
		curveTo(x + r, y + r * kappa, x + r * kappa, y + r, x, y + r);
		curveTo(x - r * kappa, y + r, x - r, y + r * kappa, x - r, y);
		curveTo(x - r, y - r * kappa, x - r * kappa, y - r, x, y - r);
		curveTo(x + r * kappa, y - r, x + r, y - r * kappa, x + r, y);
	}

	public void stroke()
	{
		// Paints the path queued in ops; output receives it at the next writeText.
		this.ops.append("S").append(10);
	}

	public void fill()
	{
		this.ops.append("f").append(10);
	}

	/**
	 * For each inheritable key the page lacks, takes the value of the nearest ancestor that has
	 * it.
	 */
	private void inheritResources()
	{
		Map entries = this.dictionary.getEntries();
		int limit = PdfPage.inheritedKeys.size();
		PdfName key = null;
		for (int i = 0; i < limit; ++i) {
			key = (PdfName) PdfPage.inheritedKeys.get(i);
			if (!entries.containsKey(key)) {
				PdfObject obj = findInherited(this.parent, key);
				if (obj != null) {
					entries.put(key, obj);
				}
			}
		}
	}

	/**
	 * Walks up through parent links and returns null when no ancestor has the key.
	 */
	private PdfObject findInherited(PdfPageNode node, PdfName key)
	{
		PdfObject result = null;
		if (node != null) {
			result = node.dictionary.getValue(key);
			if (result == null) {
				result = this.findInherited(node.parent, key);
			}
		}
		return result;
	}

	/**
	 * Reads a loaded page dictionary into fields: boxes, resources, rotation, annotations and
	 * other entries, then derives size and crop margins.
	 */
	protected void loadAttributes(PdfDocument doc) throws IOException, FilterException
	{
		PdfObject obj = null;
		if (this.context == null) {
			this.context = doc;
		}
		Map map = this.dictionary.getEntries();
		// Parent is dropped from the entries, so it is neither resolved nor copied into
		// pageEntries; ancestors are still reached through the parent field.
		map.remove(PARENT_KEY);
		inheritResources();
		Iterator it = map.keySet().iterator();
		PdfName key = null;
		double[] mediaBox = null;
		double[] cropBox = null;
		while (it.hasNext()) {
			key = (PdfName) it.next();
			// Values are resolved through the reader, so indirect references become their objects;
			// PdfNull values are skipped.
			obj = this.context.reader.resolve((PdfObject) map.get(key));
			if (!(obj instanceof PdfNull)) {
				String name = key.getValue();
				if (name.equals("MediaBox")) {
					mediaBox = toDoubles((PdfArray) obj);
					this.pageEntries.put(key, obj);
				}
				else if (name.equals("CropBox")) {
					cropBox = toDoubles((PdfArray) obj);
					this.pageEntries.put(key, obj);
				}
				else if (name.equals("Resources")) {
					resources = (HashMap) ((PdfDictionary) obj).getEntries();
				}
				else if (name.equals("Rotate")) {
					this.rotation = (int) ((ValueSource) obj).getVal();
				}
				else if (name.equals("Annots")) {
					this.annotationRefs = (ArrayList) ((PdfArray) obj).getItems();
				}
				else if (!PdfPage.nonInheritedKeys.containsKey(name)) {
					this.pageEntries.put(key, obj);
				}
			}
		}
		// With only a MediaBox, size is its upper corner minus its lower corner.
		if (mediaBox != null && cropBox == null) {
			this.width = mediaBox[2] - mediaBox[0];
			this.height = mediaBox[3] - mediaBox[1];
		}
		else if (mediaBox != null && cropBox != null) {
			// For example, MediaBox [0 0 612 792] and CropBox [36 36 576 756] give 36 for each
			// crop margin.
			this.cropLeft = cropBox[0];
			this.cropRight = mediaBox[2] - cropBox[2];
			this.cropBottom = cropBox[1];
			this.cropTop = mediaBox[3] - cropBox[3];
			this.width = mediaBox[2] - mediaBox[0];
			this.height = mediaBox[3] - mediaBox[1];
		}
		else if (cropBox != null && mediaBox == null) {
			this.width = cropBox[2] - cropBox[0];
			this.height = cropBox[3] - cropBox[1];
		}
		else {
			// Without either box, the size falls back to 612 by 792.
			this.width = 612;
			this.height = 792;
		}
		pageContents = doc.getPageContents(this);
		// A rotation that is not a multiple of 180 swaps width and height.
		if (this.rotation != 0 && rotation % 180 != 0) {
			double temp = this.width;
			this.width = this.height;
			this.height = temp;
		}
		if (this.rotation == 180) {
			double c1 = this.cropLeft;
			this.cropLeft = this.cropRight;
			this.cropRight = c1;
			double c2 = this.cropBottom;
			this.cropBottom = this.cropTop;
			this.cropTop = c2;
		}
		else if (this.rotation == 90) {
			double c1 = this.cropTop;
			this.cropTop = this.cropLeft;
			this.cropLeft = this.cropBottom;
			this.cropBottom = this.cropRight;
			this.cropRight = c1;
		}
		else if (this.rotation == 270) {
			double c1 = this.cropTop;
			this.cropTop = this.cropRight;
			this.cropRight = this.cropBottom;
			this.cropBottom = this.cropLeft;
			this.cropLeft = c1;
		}
	}

	/**
	 * Reads the first four numeric items; an array with fewer than four items gives all zeros, and
	 * non-numeric items stay zero.
	 */
	private double[] toDoubles(PdfArray array)
	{
		double[] result = new double[4];
		List temp = array.getItems();
		if (temp.size() >= 4) {
			PdfObject obj = null;
			for (int i = 0; i < 4; ++i) {
				obj = (PdfObject) temp.get(i);
				if (obj instanceof ValueSource) {
					result[i] = ((ValueSource) obj).getVal();
				}
			}
		}
		return result;
	}
}
