package net.evsavo.document.element;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.HorzAlignProperty;
import net.evsavo.document.IElementWithTag;
import net.evsavo.document.PointInt;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.StringProperty;
import net.evsavo.document.VertAlignProperty;
import net.evsavo.document.element.drawing.DrawingElement;
import net.evsavo.document.element.drawing.HorzPosition;
import net.evsavo.document.element.drawing.ShapeBounds;
import net.evsavo.document.element.drawing.ShapeSize;
import net.evsavo.document.element.drawing.VertPosition;
import net.evsavo.env.Assertions;
import net.evsavo.env.DataSourceException;
import net.evsavo.env.Logger;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.format.pptx.ShapeTree;
import net.evsavo.tags.BaseTag;
import net.evsavo.util.FullImage;
import net.evsavo.util.ImageInfo;
import net.evsavo.util.UrlUtil;
import net.evsavo.xmlreport.ReportProperties;
import net.evsavo.xmlreport.image.ImageUtil;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Blocking element -- holds a picture.
 */
public class ElementPict extends ElementBlock implements IElementWithTag {

	/**
	 * Scale of this picture when painted to the page. If 1.0 then the picture is not scaled.
	 **/
	private float xScale;
	private float yScale;

	/**
	 * Crop edge of this picture.
	 **/
	protected ShapeBounds cropEdge;
	protected StringProperty stringProps;

	/**
	 * Index of the PictData associated with this picture in the cache of the DocHeader.
	 **/
	private int cacheIndex = -1;

	/**
	 * Id of this picture (relationship id)
	 **/
	private String rId;

	/**
	 * Object that is unique for this picture in the parent document.
	 **/
	private int picNum;

	/**
	 * Name of this object if given one (null if no name).
	 **/
	private String name;

	/**
	 * Description for this image. May be null.
	 */
	private String description;

	/**
	 * Actual size of this image in pixels.
	 **/
	private int pixelWidth;
	private int pixelHeight;

	/**
	 * Indicates if this picture is legit and should be printed (true) or if this picture is a fake and should not be
	 * printed (false).
	 **/
	private boolean legit;

	/**
	 * If the picture is flipped horizontally around the y-axis. Null indicated not set.
	 **/
	protected Boolean flipH;

	/**
	 * If the picture is flipped vertically around the x-axis. Null indicated not set.
	 **/
	protected Boolean flipV;

	/**
	 * The ShapeTree containing this picture.
	 */
	private ShapeTree spTree;

	private XmlDocument svg;

	private byte[] pdf;

	/**
	 * the tag which pulled this element into the document. NULL if has not been linked yet.
	 **/
	private BaseTag tag;

	/**
	 * Initialized flag, taken from the destination document header when loaded.
	 **/
	private boolean initialized;

	/**
	 * true if this node has already been populated (ran query and expanded if/query/splitter).
	 **/
	private boolean populated;
	private int defaultDpi;
	private boolean checkOle;

	private ElementStretch stretch;

	/**
	 * Constructor.
	 */
	public ElementPict() {
		super();

		initDefaults();
		xScale = 1.0F;
		yScale = 1.0F;
		this.cropEdge = new ShapeBounds();
		this.stringProps = new StringProperty();

		initialized = false;
	}

	private void initDefaults() {
		ReportProperties properties = new ReportProperties();
		defaultDpi = properties.getInt("default.image.dpi");
		checkOle = properties.get("check.for.ole.images").getBoolean();
		if (!defaultsLogged && log.isDebugEnabled()) {
			log.debug("check.for.ole.images set to " + checkOle);
			log.debug("default.image.dpi set to " + defaultDpi);
			defaultsLogged = true;
		}
	}

	/**
	 * Constructor.
	 *
	 * @param src Properties and base object to set our properties to (except for real property, real color map).
	 */
	public ElementPict(ElementPict src, boolean deepCopy) {
		super(src, deepCopy);
		initDefaults();
		xScale = src.xScale;
		yScale = src.yScale;
		cropEdge = src.cropEdge;
		stringProps = new StringProperty(src.stringProps); // always recreate

		cacheIndex = src.cacheIndex;
		rId = src.rId;
		picNum = src.picNum;
		name = src.name;
		description = src.description;
		pixelWidth = src.pixelWidth;
		pixelHeight = src.pixelHeight;
		legit = src.legit;
		flipH = src.flipH;
		flipV = src.flipV;
		spTree = src.spTree;
		tag = src.tag;
		populated = src.populated;
		initialized = src.initialized;
		stretch = src.stretch;
		svg = src.svg;
		pdf = src.pdf;
		if (src.anchor != null)
			anchor = new PointInt(src.anchor);
		if (src.offset != null)
			offset = new PointInt(src.offset);
		if (src.extent != null)
			extent = new PointInt(src.extent);
	}

	public ElementPict(DocHeader destHdr, InputStream stream, int imageFormat) throws DataSourceException, IOException,
			TinyException {
		this();
		load(destHdr, stream, imageFormat);
	}

	/**
	 * Create an image object.
	 *
	 * @param destHdr     Destination document.
	 * @param stream      Stream to load image from.
	 * @param tag         Tag that cause this image to be loaded into the report.
	 * @param imageFormat The image format in the destination document (constants listed in DocHeader). SVG and PDF
	 *                    are read directly from the stream; any other format is read as raw bytes and handed to the
	 *                    image handler.
	 */
	public ElementPict(DocHeader destHdr, InputStream stream, BaseTag tag, int imageFormat) throws DataSourceException,
			IOException, TinyException {
		this();
		this.tag = tag;

		if (tag != null && tag.getData() instanceof ElementPict) {
			ElementPict deepCopy = (ElementPict) tag.getData();
			this.copyFrom(deepCopy);
		}

		load(destHdr, stream, imageFormat);

		if (tag != null) {
			cropToContainer(0, 0);
		}
	}

	/**
	 * Constructor that copies the properties of an existing picture.
	 *
	 * @param destHdr     Destination document.
	 * @param stream      Stream to load image from.
	 * @param picture     Picture that this is a copy of.
	 * @param imageFormat The image format in the destination document (constants listed in DocHeader). SVG and PDF
	 *                    are read directly from the stream; any other format is read as raw bytes and handed to the
	 *                    image handler.
	 */
	public ElementPict(DocHeader destHdr, InputStream stream, ElementPict picture, int imageFormat)
			throws DataSourceException, IOException, TinyException {
		this(picture, false);
		load(destHdr, stream, imageFormat);
	}

	private void load(DocHeader destHdr, InputStream stream, int imageFormat) throws DataSourceException, IOException,
			TinyException {
		byte buf[] = null;
		if (imageFormat != 10 && imageFormat != 11) {
			// get image bytes (SVG and PDF are read from the stream below)
			buf = UrlUtil.readBytes(stream); // get the raw bytes
		}

		// strip a wrapper (such as OLE) in front of the image data
		if (checkOle && buf != null) {
			String strCheck = new String(buf, 0, Math.min(180, buf.length));
			boolean isEmbeddedImageType = true;
			// skip if known image type
			for (String headerOn : EMBEDDED_HEADERS) {
				if (strCheck.startsWith(headerOn)) {
					isEmbeddedImageType = false;
					break;
				}
			}
			if (!strCheck.contains("Exif") && isEmbeddedImageType) {
				boolean noOLE = false;
				for (String bitmapHeader : BITMAP_HEADERS) {
					if (strCheck.startsWith(bitmapHeader)) {
						noOLE = true;
						break;
					}
				}
				if (!noOLE) {
					for (String bitmapHeader : BITMAP_HEADERS) {
						int pos = strCheck.indexOf(bitmapHeader);
						if (pos > 0) {
							if (bitmapHeader.equals("")) {
								// make sure the 1st part seems bitmap
								int lenFromHdr = (buf[pos + 2] & 0xFF) + ((buf[pos + 3] & 0xFF) << 8)
										+ ((buf[pos + 4] & 0xFF) << 16) + ((buf[pos + 5] & 0xFF) << 24);
								int len = lenFromHdr + pos;
								// validate this looks like a bitmap
								int diff = Math.abs(len - buf.length);
								if (diff > 128) {
									continue;
								}
							}

							// drop everything before the bitmap header
							byte[] tmp = new byte[buf.length - pos];
							System.arraycopy(buf, pos, tmp, 0, tmp.length);
							buf = tmp;
							break;
						}
					}
				}
			}
		}

		Map attrs = (tag != null) ? tag.getAttributes() : null;

		boolean setPictSize, positionSet;

		if (tag == null || !(tag.getData() instanceof ElementPict)) {
			setPictSize = true;
			positionSet = false;
		} else {
			setRId(null); // a new picture will have a new relation
			setPictSize = false;
			positionSet = true;
		}

		setFlipV(true); // default is flipV for pictures

		int xDPI = defaultDpi;
		int yDPI = defaultDpi;

		// add this image (based on destHdrs type) to the cache
		switch (imageFormat) {
			case 11:
				byte[] data = new byte[stream.available()];
				stream.read(data);
				setPdf(data);
				break;

			case 10:
				setSvg(XmlDocument.parse(stream));
				break;

			default:
				try {
					ImageInfo ii = ImageHandler.readBitmapHeader(buf, imageFormat, defaultDpi, defaultDpi);
					int imgInd = destHdr.addPicture(null, ii.getFormat(), buf, false);
					setCacheIndex(imgInd);
					setPixelWidth(ii.getSizeX());
					setPixelHeight(ii.getSizeY());
					xDPI = ii.getDpiX() == -1 ? defaultDpi : ii.getDpiX();
					yDPI = ii.getDpiY() == -1 ? defaultDpi : ii.getDpiY();
					float scale = (getSize().getWidth() / 1440.0f) * (xDPI / (float) ii.getSizeX());
					setXScale(scale);
					scale = (getSize().getHeight() / 1440.0f) * (yDPI / (float) ii.getSizeY());
					setYScale(scale);
				} catch (Exception e) {
					throw new DataSourceException("ReadBitmapHeader error", tag == null ? null : tag.safeToText(), e, 6);
				}
				break;
		}
		setInitialized(destHdr.isInitialized());
		setLegit(true);

		if (setPictSize) {
			int width;
			if (attrs != null && attrs.containsKey("width"))
				width = Integer.parseInt((String) attrs.get("width"));
			else {
				width = Math.max(getPixelWidth() * 1440 / xDPI, getSize().getWidth());
			}
			int height;
			if (attrs != null && attrs.containsKey("height"))
				height = Integer.parseInt((String) attrs.get("height"));
			else {
				height = Math.max(getPixelHeight() * 1440 / yDPI, getSize().getHeight());
			}
			setSize(new ShapeSize(Integer.valueOf(Math.max(1, width)), Integer.valueOf(Math.max(1, height))));
		}

		if (attrs != null) {
			String imageSize = (String) attrs.get("image-size");
			if (imageSize != null && !imageSize.equals("specified")) {
				if (imageSize.equals("specified-width")) {
					// originalScale=width/'native' width
					// and keep this constant
					int height = getPixelHeight() * getWidth() / getPixelWidth();
					setSize(new ShapeSize(Integer.valueOf(getSize().getWidth()), Integer
							.valueOf(Math.max(height, 1))));
				} else if (imageSize.equals("specified-height")) {
					// originalScale=height/'native' height
					// and keep this constant
					int width = getPixelWidth() * getHeight() / getPixelHeight();
					setSize(new ShapeSize(Integer.valueOf(Math.max(width, 1)), Integer
							.valueOf(getSize().getHeight())));
				} else if (!imageSize.equals("container")) {
					setSize(new ShapeSize(Integer.valueOf(Math.max(getPixelWidth() * 1440 / xDPI, 1)), Integer.valueOf(Math.max(getPixelHeight() * 1440 / yDPI, 1))));
				}
			}

			if (!positionSet) {
				if (attrs.containsKey("wrap")) {
					if (attrs.get("wrap").equals("FRONT")) {
						setZOrder(1L);
						wrap = new DrawingElement((byte) 110);
					} else if (attrs.get("wrap").equals("BEHIND")) {
						setZOrder(-1L);
						wrap = new DrawingElement((byte) 110);
					} else if (attrs.get("wrap").equals("SQUARE")) {
						wrap = new DrawingElement((byte) 115);
					}
				}
				if (attrs.containsKey("horz-align")) {
					String val = (String) attrs.get("horz-align");
					if (val.equals("left")) {
						this.horzAlign = new HorzAlignProperty('l');
					} else if (val.equals("center")) {
						this.horzAlign = new HorzAlignProperty('c');
					} else if (val.equals("right")) {
						this.horzAlign = new HorzAlignProperty('r');
					}
				}
				if (attrs.containsKey("vert-align")) {
					String val = (String) attrs.get("vert-align");
					if (val.equals("top")) {
						vertAlign = new VertAlignProperty('t');
					} else if (val.equals("center")) {
						vertAlign = new VertAlignProperty('c');
					} else if (val.equals("bottom")) {
						vertAlign = new VertAlignProperty('b');
					}
				}
				if (attrs.containsKey("horz-position")) {
					String val = (String) attrs.get("horz-position");
					if (val.equals("column")) {
						horzPosition = new HorzPosition((byte) 10);
					} else if (val.equals("inline")) {
						horzPosition = new HorzPosition((byte) 0);
					} else if (val.equals("margin")) {
						horzPosition = new HorzPosition((byte) 1);
					} else if (val.equals("page")) {
						horzPosition = new HorzPosition((byte) 2);
					}
				}
				if (attrs.containsKey("vert-position")) {
					String val = (String) attrs.get("vert-position");
					if (val.equals("inline")) {
						vertPosition = new VertPosition((byte) 0);
					} else if (val.equals("line")) {
						vertPosition = new VertPosition((byte) 21);
					} else if (val.equals("margin")) {
						vertPosition = new VertPosition((byte) 1);
					} else if (val.equals("page")) {
						vertPosition = new VertPosition((byte) 2);
					} else if (val.equals("para")) {
						vertPosition = new VertPosition((byte) 20);
					}
				}

			}

		}
	}

	public ElementPict copy(int copyProps, int copyBody) {
		return new ElementPict(this, true);
	}

	/**
	 * Copy the selected properties of the source into this object.
	 *
	 * @param src Source object to copy from.
	 */
	public void copyFrom(ElementPict src) {
		super.assign(src);

		xScale = src.xScale;
		yScale = src.yScale;
		cropEdge = src.cropEdge;
		stringProps.assign(src.stringProps, 47);

		cacheIndex = src.cacheIndex;
		rId = src.rId;
		picNum = src.picNum;
		name = src.name;
		description = src.description;
		pixelWidth = src.pixelWidth;
		pixelHeight = src.pixelHeight;
		legit = src.legit;
		flipH = src.flipH;
		flipV = src.flipV;
		spTree = src.spTree;
		tag = src.tag;
		populated = src.populated;
		initialized = src.initialized;
		stretch = src.stretch;
		svg = src.svg;
		pdf = src.pdf;
		if (src.anchor != null)
			anchor = new PointInt(src.anchor);
		if (src.offset != null)
			offset = new PointInt(src.offset);
		if (src.extent != null)
			extent = new PointInt(src.extent);
	}

	/**
	 * Copy the basic properties of the source into this object: the base class properties plus the scale, crop edge
	 * and flip settings.
	 *
	 * @param src Source object to copy from.
	 */
	public void copyBaseFrom(ElementPict src) {
		super.assignBase(src);

		xScale = src.xScale;
		yScale = src.yScale;
		cropEdge = src.cropEdge;
		flipH = src.flipH;
		flipV = src.flipV;
	}

	@Override
	public int getType() {
		return 7;
	}

	public float getXScale() {
		return xScale;
	}

	public void setXScale(float xScale) {
		this.xScale = clampScale(xScale);
	}

	public float getYScale() {
		return yScale;
	}

	public void setYScale(float yScale) {
		this.yScale = clampScale(yScale);
	}

	private float clampScale(float scale) {
		scale = Math.max(scale, 0.1f);
		// Adjust image scale to prevent rounding-related label distortion
		if (0.99 < scale && scale < 1.01) {
			scale = 1;
		}
		return scale;
	}

	public ShapeBounds getCropEdge() {
		return cropEdge;
	}

	public void setCropEdges(Integer left, Integer top, Integer right, Integer bottom) {
		if (this.cropEdge == null) {
			this.cropEdge = new ShapeBounds(left, top, right, bottom);
		} else {
			this.cropEdge = this.cropEdge.withEdges(left, top, right, bottom);
		}
	}

	public void setCropEdge(ShapeBounds edge) {
		this.cropEdge = edge;
	}

	public StringProperty getStringProps() {
		return stringProps;
	}

	public void setPicNum(int picNum) {
		this.picNum = picNum;
	}

	public int getPicNum() {
		return picNum;
	}

	public String getRId() {
		return rId;
	}

	public void setRId(String rId) {
		this.rId = rId;
	}

	public void setPixelWidth(int pixels) {
		pixelWidth = pixels;
	}

	public int getPixelWidth() {
		return pixelWidth;
	}

	public void setPixelHeight(int pixels) {
		pixelHeight = pixels;
	}

	public int getPixelHeight() {
		return pixelHeight;
	}

	/**
	 * Get the bounding twip rectangle for this Element. Includes crop and rotation.
	 *
	 * @return the bounding rectangle.
	 */
	@Override
	public RectangleInt getBounds() {
		int x = getX() + (cropEdge.isLeftSet() && cropEdge.getLeft() < 0 ? -cropEdge.getLeft() : 0);
		int y = getY() + (cropEdge.isTopSet() && cropEdge.getTop() < 0 ? -cropEdge.getTop() : 0);
		int width = getSize().getWidth()
				- (cropEdge.isLeftSet() && cropEdge.getLeft() < 0 ? -cropEdge.getLeft() : 0)
				- (cropEdge.isRightSet() && cropEdge.getRight() < 0 ? -cropEdge.getRight() : 0);
		int height = getSize().getHeight()
				- (cropEdge.isTopSet() && cropEdge.getTop() < 0 ? -cropEdge.getTop() : 0)
				- (cropEdge.isBottomSet() && cropEdge.getBottom() < 0 ? -cropEdge.getBottom() : 0);

		if (getRotation() == 0)
			return new RectangleInt(x, y, width, height);

		// rotation is in 60000ths of a degree
		double rads = Math.toRadians(getRotation() / 60000.0);
		double sin = Math.abs(Math.sin(rads)), cos = Math.abs(Math.cos(rads));
		int rotatedWidth = (int) Math.floor(width * cos + height * sin);
		int rotatedHeight = (int) Math.floor(height * cos + width * sin);
		return new RectangleInt(x, y, rotatedWidth, rotatedHeight);
	}

	public FullImage toTransformedImage(DocHeader docHeader) throws IOException {
		DocHeader.PictData pict = docHeader.getPict(cacheIndex);

		float widthTwips = getSize().getWidth() + Math.max(0, cropEdge.getLeft()) + Math.max(0, cropEdge.getRight());
		float heightTwips = getSize().getHeight() + Math.max(0, cropEdge.getTop()) + Math.max(0, cropEdge.getBottom());

		int left = (int) ((float) getPixelWidth() * Math.max(0, cropEdge.getLeft()) / widthTwips);
		int top = (int) ((float) getPixelHeight() * Math.max(0, cropEdge.getTop()) / heightTwips);
		int right = (int) ((float) getPixelWidth() * Math.max(0, cropEdge.getRight()) / widthTwips);
		int bottom = (int) (getPixelHeight() * Math.max(0.0f, cropEdge.getBottom() / heightTwips));

		widthTwips = getSize().getWidth() + cropEdge.getLeft() + cropEdge.getRight();
		heightTwips = getSize().getHeight() + cropEdge.getTop() + cropEdge.getBottom();

		float scaleX = (float) widthTwips / (float) getPixelWidth();
		float scaleY = (float) heightTwips / (float) getPixelHeight();

		// Remove distortion from image
		if (scaleX != 1.0f) {
			scaleY *= 1.0f / (float) scaleX;
			scaleX = 1.0f;
		}
		if (scaleY < 1.0f) {
			scaleX *= 1.0f / (float) scaleY;
			scaleY = 1.0f;
		}
		// PDF/JPEG rendering may not be pixel precise so allow small 1% error
		if (Math.abs(scaleX - scaleY) < .01) {
			scaleY = 1.0f;
			scaleX = 1.0f;
		}

		return ImageHandler.transformBitmap(pict.getData(), pict.getFormat(), scaleX, scaleY, left, top, right, bottom, isFlipV(),
				isFlipH(), getRotation());
	}

	public void setLegit(boolean legit) {
		this.legit = legit;
	}

	public boolean isLegit() {
		return (legit);
	}

	public int getCacheIndex() {
		return cacheIndex;
	}

	public void setCacheIndex(int index) {
		cacheIndex = index;
	}

	public void setName(String name) {
		this.name = name.replace(' ', '_'); // spaces cause trouble in file names
	}

	public String getName() {
		if (name != null)
			return (name);
		return ("" + Integer.toString(picNum));
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ElementStretch getStretch() {
		return stretch;
	}

	public void setStretch(ElementStretch stretch) {
		this.stretch = stretch;
	}

	public Boolean getFlipH() {
		return flipH;
	}

	public boolean isFlipH() {
		return (flipH == null ? false : flipH.booleanValue());
	}

	public void setFlipH(Boolean flipH) {
		this.flipH = flipH;
	}

	public Boolean getFlipV() {
		return flipV;
	}

	public boolean isFlipV() {
		return (flipV == null ? false : flipV.booleanValue());
	}

	public void setFlipV(Boolean flipV) {
		this.flipV = flipV;
	}

	@Override
	public String toString() {
		return (new ToStringBuilder(this).append("name", getName()).append("", rId).append("cache", cacheIndex).append(
				"pixelWidth", pixelWidth).append("pixelHeight", pixelHeight).append("flipH", flipH).append("flipV",
				flipV).appendSuper(super.toString()).toString());
	}

	@Override
	public BaseTag getTag() {
		return (tag);
	}

	@Override
	public void setTag(BaseTag tag) {
		this.tag = tag;
	}

	@Override
	public boolean isPopulated() {
		return this.populated;
	}

	@Override
	public void setPopulated(boolean populated) {
		this.populated = populated;
	}

	public XmlDocument getSvg() {
		return svg;
	}

	public void setSvg(XmlDocument svg) {
		this.svg = svg;
	}

	public byte[] getPdf() {
		return pdf;
	}

	public void setPdf(byte[] pdf) {
		this.pdf = pdf;
	}

	/**
	 * Compare to another object
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof ElementPict))
			return (false);
		if (!super.equals(obj))
			return (false);
		ElementPict pict = (ElementPict) obj;

		if (xScale != pict.xScale)
			return false;
		if (yScale != pict.yScale)
			return false;
		if ((pict.cropEdge == null) != (cropEdge == null))
			return false;
		if (cropEdge != null && !cropEdge.equals(pict.cropEdge))
			return false;
		if (!stringProps.equals(pict.stringProps))
			return false;
		if (pict.cacheIndex != cacheIndex)
			return false;
		if ((pict.svg == null) != (svg == null))
			return false;
		if ((pict.pdf == null) != (pdf == null))
			return false;
		if (pict.picNum != picNum)
			return false;
		if (pict.pixelWidth != pixelWidth)
			return false;
		if (pict.pixelHeight != pixelHeight)
			return false;
		if (pict.flipH != flipH)
			return false;
		if (pict.flipV != flipV)
			return false;
		if (pict.rId == null) {
			if (rId != null)
				return false;
		} else if (!pict.rId.equals(rId))
			return false;

		boolean eq = pict.description == null ? description == null : pict.description.equals(description);
		if (!eq)
			return false;

		eq = pict.name == null ? name == null : pict.name.equals(name);
		if (!eq)
			return false;

		return (true);
	}

	/**
	 * Get the hash code appropriate to this object.
	 */
	@Override
	public int hashCode() {
		int hash = cacheIndex ^ picNum ^ pixelWidth ^ pixelHeight ^ (name == null ? 0 : name.hashCode())
				^ (description == null ? 0 : description.hashCode()) ^ (rId == null ? 0 : rId.hashCode())
				^ (flipH == null ? 0 : flipH.hashCode()) ^ (flipV == null ? 0 : flipV.hashCode()) ^ super.hashCode();
		hash = hash * 31 + (int) xScale;
		hash = hash * 31 + (int) yScale;
		hash = hash * 31 + cropEdge.hashCode();
		hash = hash * 31 + stringProps.hashCode();
		return (hash);
	}

	public void setSpTree(ShapeTree spTree) {
		this.spTree = spTree;
	}

	public ShapeTree getSpTree() {
		return spTree;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean value) {
		initialized = value;
	}

	public void cropToContainer(int containerHeight, int containerWidth) {
		boolean sizeToContainer = getTag() != null
				&& getTag().containsAttribute("image-size")
				&& getTag().getAttribute("image-size").equals("container");

		int cropMode = 0;
		if (getTag() != null && getTag().containsAttribute("image-crop")) {
			if (!getTag().containsAttribute("image-size") || getTag().getAttribute("image-size").equals("specified")) {
				if (getTag().getAttribute("image-crop").equals("")) {
					cropMode = 1;
				} else if (getTag().getAttribute("image-crop").equals("fill")) {
					cropMode = 2;
				} else {
					log.warn("Unknown image-crop=" + getTag().getAttribute("image-crop"));
				}
			} else {
				log.warn("The image-crop property has no impact when image-size=" + getTag().getAttribute("image-size"));
			}
		}
		if (!sizeToContainer || (containerHeight == 0 || containerWidth == 0)) {
			// setup defaults based on image natural size
			containerWidth = getSize().getWidth();
			containerHeight = getSize().getHeight();
		}

		if (cropMode == 0 && sizeToContainer) {
			ImageUtil.sizeToContainer(this, containerWidth, containerHeight);
		}
		// image-crop=""
		if (cropMode == 1) {
			// height in twips based on image aspect ratio and the container width
			setStretch(new ElementStretch(null));
			int height = (int) (getSize().getWidth() * ((float) getPixelHeight() / (float) getPixelWidth()));
			int xtraWidth, xtraHeight;
			if (height < containerHeight) {
				xtraWidth = 0;
				xtraHeight = containerHeight - height;
			} else {
				int width = (int) (getSize().getHeight() * ((float) getPixelWidth() / (float) getPixelHeight()));
				xtraWidth = containerWidth - width;
				xtraHeight = 0;
			}
			setCropEdge(new ShapeBounds(Integer.valueOf(-Math.max(0, xtraWidth / 2)), Integer
					.valueOf(-Math.max(0, xtraHeight / 2)), Integer.valueOf(-Math.max(0, xtraWidth / 2)), Integer
					.valueOf(-Math.max(0, xtraHeight / 2))));
		}

		// image-crop="fill"
		if (cropMode == 2) {
			// height in twips based on image aspect ratio and the container width
			setStretch(new ElementStretch(null));
			Assertions.check(!sizeToContainer);
			int height = (int) (getSize().getWidth() * ((float) getPixelHeight() / (float) getPixelWidth()));
			int xtraWidth, xtraHeight;
			if (height > containerHeight) { // image is taller (for the width given) than container, so scale larger
				xtraWidth = 0;
				xtraHeight = height - containerHeight; //crop height, so across top and bottom
			} else {
				// image is wider (for the height given) than container, so scale larger
				int width = (int) (getSize().getHeight() * ((float) getPixelWidth() / (float) getPixelHeight()));
				xtraWidth = width - containerWidth; //crop width, so across left and right
				xtraHeight = 0;
			}
			setCropEdge(new ShapeBounds(Integer.valueOf(Math.max(0, xtraWidth / 2)), Integer
					.valueOf(Math.max(0, xtraHeight / 2)), Integer.valueOf(Math.max(0, xtraWidth / 2)), Integer
					.valueOf(Math.max(0, xtraHeight / 2))));
		}
	}

	@Override
	public String queryableName() {
		return "picts";
	}

	@Override
	public Element duplicate(int copyProps, int copyBody) {
		return copy(copyProps, copyBody);
	}

	public static final class ElementStretch {
		private final ShapeBounds fillRect;

		public ElementStretch(ShapeBounds fillRect) {
			this.fillRect = fillRect;
		}

		public ShapeBounds getFillRect() {
			return fillRect;
		}
	}

	/**
	 * Headers used to detect a wrapper in front of the image data.
	 */
	private static final String EMPTY_STRING = "";
	private static final String[] EMBEDDED_HEADERS = {EMPTY_STRING};
	private static final String[] BITMAP_HEADERS = {EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING,
			EMPTY_STRING, EMPTY_STRING};
	private static final int[] EMPTY_INT_ARRAY = {};
	public PointInt anchor;
	public PointInt offset;
	public PointInt extent;
	private static Logger log = Logger.getLogger(ElementPict.class);
	private static boolean defaultsLogged = false;
}
