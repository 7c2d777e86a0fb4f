package net.evsavo.env.iText;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfAction;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfDestination;
import com.lowagie.text.pdf.PdfImportedPage;
import com.lowagie.text.pdf.PdfLayer;
import com.lowagie.text.pdf.PdfOutline;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.RadioCheckField;
import com.lowagie.text.pdf.TextField;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.env.Checks;
import net.evsavo.env.ColorDecoder;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.xml.TinyException;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.format.AbstractReportBuilder;
import net.evsavo.format.pdf.FontMapper;
import net.evsavo.util.FullImage;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/** This wraps the iText PDF document, writer and canvases.
 */
public class PdfDocumentWrapper extends FontMapper {
	/** The iText document*/
	private Document pdfDocument = null;
	/** The iText canvas*/
	private PdfContentByte contentByte = null;
	/** The iText canvas - drawn behind the canvas*/
	private PdfContentByte underContentByte = null;
	/** The iText writer*/
	private PdfWriter pdfWriter = null;
	/** Cache of already loaded images, key=iPicture, value=Image.*/
	private Map imageCache = new HashMap();
	/** error logger*/
	static private Logger logger = Logger.getLogger(PdfDocumentWrapper.class);
	/** Image formats requested first when converting a picture. */
	private static final int[] primaryFormats = {1, 4, 5, 2, 3, 6};
	/** Image formats requested when the first conversion gave an unusable result. */
	private static final int[] secondaryFormats = {1, 4, 5, 2, 3};

	/**
	 * @param document    report
	 * @param stream      stream to write PDF to.
	 * @param api         holds encryption settings for the PDF.
     * @param rgbTransparencyBlending passed on to the writer's RGB transparency blending setting
	 */
	public PdfDocumentWrapper(net.evsavo.document.Document document, OutputStream stream, ProcessPdfAPI api, boolean rgbTransparencyBlending) throws IOException {
		try {
			// Document.compress is a static field, so this setting applies to every iText document
			// in the JVM, not just this one.
			Document.compress = (api.getCompressionLevel() != 0);

			// PDF starts in lower left - not upper left
			Rectangle pageSize = new Rectangle(0, 0, document.getHeader().getSection().getPaperWidth().getValue() / 20f, document.getHeader().getSection().getPaperHeight().getValue() / 20f);
			if (document.getHeader().getBackground().isSet()) {
				pageSize.setBackgroundColor(document.getHeader().getBackground().getColorBackground().getJavaColor());
			}
			pdfDocument = new Document(pageSize,
				document.getHeader().getSection().getMarginLeft().getValue() / 20f, document.getHeader().getSection().getMarginRight().getValue() / 20f,
				document.getHeader().getSection().getMarginTop().getValue() / 20f, document.getHeader().getSection().getMarginBottom().getValue() / 20f);
			// Info, encryption and XMP metadata are all applied below before pdfDocument.open(),
			// because the writer takes them before the document is opened.
			pdfWriter = PdfWriter.getInstance(pdfDocument, new BufferedOutputStream(stream));
			mapFonts = api.isPdfA();
			if (mapFonts)
				pdfWriter.setPDFXConformance(PdfWriter.PDFA1B);

			// The caller keeps ownership of the stream; closing the document does not close it.
			pdfWriter.setCloseStream(false);
            pdfWriter.setRgbTransparencyBlending(rgbTransparencyBlending);

			embedProducerInfo();
			applyDocumentInfo(api);
			applyEncryption(api);

			if (mapFonts)
				pdfWriter.createXmpMetadata();

			pdfDocument.open();
			if (mapFonts) {
				LoadStream profileStream = loadSrgbProfile();
				Checks.breakpoint();
				pdfWriter.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1", ColorDecoder.readIccProfile(profileStream.getStream()));
			}
			contentByte = pdfWriter.getDirectContent();
			underContentByte = pdfWriter.getDirectContentUnder();
			regionalMapping = api.getFontLevel();
			// PDF/A output always uses regional mapping level 2, whatever font level the API asked
			// for.
			if (api.isPdfA())
				regionalMapping = 2;
			this.document = document;
		} catch (DocumentException pe) {
			throw new IOException("iTextDocumentWrapper constructor", pe);
		}
	}


	/**
	 * Encrypt or decrypt content depending on how the user set things up.
	 *
	 * @param api process info API object.
	 */
	private void applyEncryption(ProcessPdfAPI api) throws DocumentException {
		// Encryption is applied only if a password is given or the security mask is not 255; with
		// no passwords and 255, the PDF is left unencrypted.
		if (api.getOwnerPassword().length() > 0 || api.getUserPassword().length() > 0 || api.getSecurity() != 255) {

			// Each of the eight API security bits ORs one fixed value into the writer permission
			// mask.
			int secMask = 0;
			if ((api.getSecurity() & 1) != 0)
				secMask |= 0x400;
			if ((api.getSecurity() & 2) != 0)
				secMask |= 0x10;
			if ((api.getSecurity() & 4) != 0)
				secMask |= 4;
			if ((api.getSecurity() & 8) != 0)
				secMask |= 0x100;
			if ((api.getSecurity() & 16) != 0)
				secMask |= 0x20;
			if ((api.getSecurity() & 32) != 0)
				secMask |= 8;
			if ((api.getSecurity() & 64) != 0)
				secMask |= 0x804;
			if ((api.getSecurity() & 128) != 0)
				secMask |= 0x200;

			// Any key length other than 128 falls back to 40-bit encryption.
			boolean bit128 = (api.getKeyLength() == 128);
			// getBytes() uses the platform default charset for the passwords.
			pdfWriter.setEncryption(api.getUserPassword().getBytes(), api.getOwnerPassword().getBytes(), secMask, (bit128 ? PdfWriter.STANDARD_ENCRYPTION_128 : PdfWriter.STANDARD_ENCRYPTION_40));
		}
	}


	/**
	 * Setup the PDF attributes to contain the information from the ProcessPdfAPI.
	 *
	 * @param api process info API object.
	 */
	private void applyDocumentInfo(ProcessPdfAPI api) {
		if (api.getTitle().length() > 0)
			pdfDocument.addTitle(api.getTitle());

		if (api.getSubject().length() > 0)
			pdfDocument.addSubject(api.getSubject());

		if (api.getKeywords().length() > 0)
			pdfDocument.addKeywords(api.getKeywords());
	}


	/**
	 * Write Evsavo info into the PDF file.
	 */
	private void embedProducerInfo() {
		// write Evsavo info into the PDF file
		String embedInfo = EvsavoReports.getProperty("report.embed.info");
		// With no property set, author and system details are embedded; "off" embeds nothing; any
		// other value becomes the author.
		if (null == embedInfo) {
			pdfDocument.addAuthor("Evsavo Reports " + ProcessReport.getVersion() + (SystemWrapper.isJSharp() ? " (.net)" : " (java)") + " www.evsavo.net");
			pdfDocument.addHeader("EvsavoReports.system", "jvm: " + System.getProperty("java.specification.version") + ", OS: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version"));
		} else if (!embedInfo.equals("off"))
			pdfDocument.addAuthor(embedInfo);
	}


	/**
	 * @return sRGB color profile;
	 */
	private LoadStream loadSrgbProfile() throws IOException {
		return SystemWrapper.loadResource("sRGB.profile", 31);
	}


	/**
	 * Assign the report builder this class calls back into.
	 *
	 * @param callback report builder called when imported pages need a new page.
	 */
	public void setCallback(AbstractReportBuilder callback) {
		graphicsState = callback;
	}


	/** get the height of the page */
	public int getPageHeight() {
		// Converts the page height back to twips, truncated: 792 points gives 15840.
		return (int) (pdfDocument.getPageSize().getHeight() * 20f);
	}


	/**
	 * Set the size, margins and background of the page. All sizes are in twips.
	 *
	 * @param width        page width.
	 * @param height       page height.
	 * @param marginLeft   left margin.
	 * @param marginRight  right margin.
	 * @param marginTop    top margin.
	 * @param marginBottom bottom margin.
	 * @param background   page background color. Can be null.
	 */
	public void setPageSize(int width, int height, int marginLeft, int marginRight, int marginTop, int marginBottom, RgbColor background) {
		// Takes twips like the constructor; the new size and margins apply to pages iText starts
		// after this call.
		Rectangle pageSize = new Rectangle(width / 20f, height / 20f);
		if (background != null)
			pageSize.setBackgroundColor(background.getJavaColor());
		pdfDocument.setPageSize(pageSize);
		pdfDocument.setMargins(marginLeft / 20f, marginRight / 20f, marginTop / 20f, marginBottom / 20f);
	}


	/**
	 * @return a SimpleColumnText object
	 */
	public SimpleColumnText getCanvas() {
		return new SimpleColumnText(contentByte);
	}

	/**
	 * Draw text on a canvas with a given orientation, alignment, and leading space.
	 *
	 * @param x position to align pPhrase
	 * @param y position to align pPhrase
	 * @param phrase
	 * @param alignment
	 * @param runDirection
	 * @param rotation
	 */
	public void showAlignedText(float x, float y, TextPhrase phrase, int runDirection, float rotation, int alignment) {
		// ColumnText takes its arguments in a different order than this method; the trailing 0
		// passes no extra options.
		ColumnText.showTextAligned(contentByte, alignment, phrase,
			x, y, rotation, runDirection, 0);
	}

	/**
	 * Add the href to the chunk in the context of the Document (if any).
	 * @param chunk		chunk.
	 * @param link		 	link info for chunk.
	 */
	public void setLinkAction(ChunkWrapper chunk, ElementLink link) {
		PdfAction action;
		// Link type 1 is a go-to within the document; every other type is treated as a URL.
		if (link.getLinkType() != ElementLink.BOOKMARK)
			action = new PdfAction(link.getUrl().trim());
		else
			action = PdfAction.gotoLocalPage(link.getUrl().trim(), false);
		chunk.setAction(action);
	}

	/**
	 * Add destination.
	 *
	 * @param mark        mark to add
	 * @param x 		  position of mark
	 * @param y 		  position of mark
	 */
	public void addDestination(ElementMark mark, int x, int y, int titleIndex, String[] headerChunks) {
		// PDF y runs up from the bottom, so y is flipped: page height 15840 twips and y = 1440
		// gives (15840 - 1440) / 20 = 720 points.
		PdfDestination goto2 = new PdfDestination(0, x / 20f, (getPageHeight() - y) / 20f, 0);
		contentByte.localDestination(mark.getName(), goto2);
		// Only "_Toc" marks get an outline entry, and only if titleIndex is below the length of
		// headerChunks; a negative index would throw.
		if (mark.getName().startsWith("_Toc") && titleIndex < headerChunks.length) {
			PdfOutline root = contentByte.getRootOutline();
			new PdfOutline(root, goto2, headerChunks[titleIndex]);
		}
	}


	/**
	 * Draw a picture on the page
	 *
	 * @param pict		picture
	 * @param resolution  max resolution
	 * @param link      hyperlink. CAN BE NULL.
	 * @param zOrder zOrder of the picture - if -1, under everything
	 */
	public void drawPicture(ElementPict pict, int resolution, ElementLink link, int zOrder) throws IOException {
		// Must run before the link is set, because the link rectangle is taken from the position
		// and scaled size this call gives the image.
		Image image = loadPictureImage(pict, pict.getImageIndex(), resolution);

		if (link != null) {
			PdfAction action;
			if (link.getLinkType() != ElementLink.BOOKMARK)
				action = new PdfAction(link.getUrl());
			else
				action = PdfAction.gotoLocalPage(link.getUrl(), false);
			contentByte.setAction(action, image.getAbsoluteX(), image.getAbsoluteY(), image.getAbsoluteX() + image.getScaledWidth(), image.getAbsoluteY() + image.getScaledHeight());
		}

		try {
            // A zOrder of -1 draws on the canvas behind all page content.
            PdfContentByte cb = zOrder == -1 ? underContentByte : contentByte;
			// Without a high-res version the single image is drawn directly and no layers are
			// created.
			if (pict.getHighResImage() == -1) {
				cb.addImage(image);
				return;
			}

			// The low-res image goes in a layer that shows on screen but not in print; the
			// high-res one below is the reverse.
			PdfLayer layer = new PdfLayer("screen", pdfWriter);
			layer.setOnPanel(false);
			layer.setPrint("Print", false);
			layer.setView(true);
			cb.beginLayer(layer);
			cb.addImage(image);
			cb.endLayer();

			// Reloading resets scale and position, so the print image sits exactly over the screen
			// image.
			image = loadPictureImage(pict, pict.getHighResImage(), resolution);

			layer = new PdfLayer("print", pdfWriter);
			layer.setOnPanel(false);
			layer.setPrint("Print", true);
			layer.setView(false);
			cb.beginLayer(layer);
			cb.addImage(image);
			cb.endLayer();
		} catch (DocumentException de) {
			throw new IOException(de.getMessage());
		}
	}

	/**
	 * Create and scale the picture.
	 *
	 * @param pict			 	picture we are drawing.
	 * @param iPicture		 	entity to use.
	 * @param resolution  		max allowed resolution for image.
	 * @return the Image to draw.
	 * @throws java.io.IOException on any error
	 */
	private Image loadPictureImage(ElementPict pict, int iPicture, int resolution) throws IOException {
		Image image;
		// Images are cached per picture index, so one Image object is shared by every use of the
		// picture; scale and position are reset on each call.
		Integer key = new Integer(iPicture);
		if (imageCache.containsKey(key))
			image = (Image) imageCache.get(key);
		else {
			try {
				DocHeader.PictData dsPicture = document.getHeader().getPicture(iPicture);
				FullImage fi = ImageHandler.bitmapToBitmap(dsPicture.getData(), dsPicture.getBitmapType(), primaryFormats, resolution, resolution, pict.getWidth().getValue(), pict.getHeight().getValue());
				// A format-6 result whose first byte is not -41 is converted again using the list
				// without format 6.
				if (fi.getFormat() == 6 && fi.getData()[0] != -41)
					fi = ImageHandler.bitmapToBitmap(dsPicture.getData(), dsPicture.getBitmapType(), secondaryFormats, resolution, resolution, pict.getWidth().getValue(), pict.getHeight().getValue());

				try {
					image = Image.getInstance(fi.getData());
					// Only an image that iText accepted on the first try is cached.
					imageCache.put(key, image);
				} catch (RuntimeException re) {
					// retry with a single format; this result is not cached
					fi = ImageHandler.bitmapToBitmap(dsPicture.getData(), dsPicture.getBitmapType(), new int[]{1}, resolution, resolution, pict.getWidth().getValue(), pict.getHeight().getValue());
					image = Image.getInstance(fi.getData());
				}
			} catch (BadElementException bee) {
				throw new IOException(bee.getMessage());
			}
		}

		image.scaleAbsolute(pict.getWidth().getValue() / 20f, pict.getHeight().getValue() / 20f);

		float pageHeight = pdfDocument.getPageSize().getHeight();
		// The image's top edge sits at pict's y measured from the page top, so its bottom-left
		// corner is page height minus y minus scaled height.
		image.setAbsolutePosition(pict.getXPos() / 20f, pageHeight - (pict.getYPos() / 20f) - image.getScaledHeight());

		return image;
	}

	/**
	 * Merge in other PDF file(s).
	 *
	 * @param pzPdf			pzPdf to merge in after this page
	 * @param section           iSection describing what we merged in (page width)
	 * @param reuseFirst     true if first page should be in previous section (not can't re-use last page)
	 */
	public void importPdfPages(ElementPdf pzPdf, ElementSection section, boolean reuseFirst) throws IOException, OutputLimitationException {
		int curpageWidth = section.getPaperWidth().getValue(), curpageHeight = section.getPaperHeight().getValue();
		for (int pageNo = 1; pageNo <= pzPdf.getNumPages(); pageNo++) {
			PdfImportedPage page = pdfWriter.getImportedPage(pzPdf.getReader().reader, pageNo);
			// Rounds points to the nearest twip: 612.0 points gives 12240.
			int pageWidth = (int) (page.getWidth() * 20.0 + 0.5);
			int pageHeight = (int) (page.getHeight() * 20.0 + 0.5);
			int rotation = pzPdf.getReader().reader.getPageRotation(pageNo);
			// Pages rotated 90 or 270 degrees show with width and height swapped, so they are
			// compared and placed in their displayed orientation.
			boolean isSwap = (rotation == 90 || rotation == 270);
			if (isSwap) {
				int temp = pageWidth;
				pageWidth = pageHeight;
				pageHeight = temp;
			}

			// Page 1 starts a new section only when reuseFirst is true or its size differs; every
			// later page always starts one.
			boolean newSection = (pageNo != 1 || reuseFirst);
			if (curpageWidth != pageWidth || curpageHeight != pageHeight) {
				pdfDocument.setPageSize(new Rectangle(pageWidth / 20f, pageHeight / 20f));
				curpageWidth = pageWidth;
				curpageHeight = pageHeight;
				newSection = true;
			}

			// startSection is what starts the page the template is drawn on, so the page size must
			// be set before it.
			try {
				if (newSection)
					graphicsState.startNewPage(false, false);
			} catch (TinyException ex) {
				throw new IOException(ex.getMessage(), ex);
			}

			switch (rotation) {
				case 90:
					// Each matrix turns the imported page by its rotation, and the translation
					// brings it back onto the page area.
					contentByte.addTemplate(page, 0, -1f, 1f, 0, 0, pageHeight / 20f);
					break;
				case 180:
					contentByte.addTemplate(page, -1f, 0, 0, -1f, pageWidth / 20f, pageHeight / 20f);
					break;
				case 270:
					contentByte.addTemplate(page, 0, 1f, -1f, 0, pageWidth / 20f, 0f);
					break;
				default:
					contentByte.addTemplate(page, 0, 0);
					break;
			}
		}

		//restore pagesize to the section's
		if (curpageWidth != section.getPaperWidth().getValue() || curpageHeight != section.getPaperHeight().getValue())
			pdfDocument.setPageSize(new Rectangle(section.getPaperWidth().getValue() / 20f, section.getPaperHeight().getValue() / 20f));
	}


	/**
	 * Add a form element: text field.
	 *
	 * @param left left of the field in points.
	 * @param bottom bottom of the field in points.
	 * @param right right of the field in points.
	 * @param top top of the field in points.
	 * @param name name of field.
	 * @param value value of field.
	 * @param editable false makes the field read-only.
	 * @throws java.io.IOException a system error reading a resource.
	 */
	public void addTextField(float left, float bottom, float right, float top, String name, String value, boolean editable) throws IOException, OutputLimitationException {
		TextField field = new TextField(pdfWriter, new Rectangle(left, bottom, right, top), name);
		if (value != null && value.length() > 0) {
			// Both default and current text are set, so resetting the form restores the same
			// value.
			field.setDefaultText(value);
			field.setText(value);
		}
		if (!editable)
			field.setOptions(1);
		try {
			pdfWriter.addAnnotation(field.getTextField());
		} catch (DocumentException e) {
			throw new OutputLimitationException(3, e.getMessage(), e);
		}
	}


	/**
	 * Add a form element: combobox/listbox.
	 *
	 * @param left left of the field in points.
	 * @param bottom bottom of the field in points.
	 * @param right right of the field in points.
	 * @param top top of the field in points.
	 * @param name name of field.
	 * @param selected the one selected field. Zero based.
	 * @param options the list of options.
	 * @param editable false makes the field read-only.
	 * @throws java.io.IOException a system error reading a resource.
	 */
	public void addComboField(float left, float bottom, float right, float top, String name, int selected, String[] options, boolean editable) throws IOException, OutputLimitationException {
		TextField field = new TextField(pdfWriter, new Rectangle(left, bottom, right, top), name);
		field.setChoices(options);
		// An out-of-range selected index leaves the combo with no selection instead of throwing.
		if (0 <= selected && selected < options.length) {
			field.setDefaultText(options[selected]);
			field.setChoiceSelection(selected);
		}
		if (!editable)
			field.setOptions(1);
		try {
			pdfWriter.addAnnotation(field.getComboField());
		} catch (DocumentException e) {
			throw new OutputLimitationException(3, e.getMessage(), e);
		}
	}


	/**
	 * Add a form element: check box.
	 *
	 * @param left left of the field in points.
	 * @param bottom bottom of the field in points.
	 * @param right right of the field in points.
	 * @param top top of the field in points.
	 * @param name name of field.
	 * @param value true == checked, false == not.
	 * @param editable false makes the field read-only.
	 * @throws java.io.IOException a system error reading a resource.
	 */
	public void addCheckBox(float left, float bottom, float right, float top, String name, boolean value, boolean editable) throws IOException, OutputLimitationException {
		RadioCheckField field = new RadioCheckField(pdfWriter, new Rectangle(left, bottom, right, top), name, "checked");
		// A check type of 3 picks one of iText's check-mark styles.
		field.setCheckType(3);
		field.setChecked(value);
		if (!editable)
			field.setOptions(1);
		try {
			pdfWriter.addAnnotation(field.getCheckField());
		} catch (DocumentException e) {
			throw new OutputLimitationException(3, e.getMessage(), e);
		}
	}


	/** close the doc to finalize it. */
	public void close() {
		// Locks on the class, so closes are serialized across all instances.
		synchronized (PdfDocumentWrapper.class)
		{
			pdfDocument.close();
		}
	}


	/** Write a blank text run with the default font.
	 */
	public void initTextState() throws IOException, OutputLimitationException {
		contentByte.beginText();
		ElementChar elementChar = new ElementChar();
		// Size 24 is halved in createFont to 12 points, matching setFontAndSize.
		BaseFont bf = createFont(document.getHeader().getDefaultFont().getName(), elementChar, 24, true, true).getBaseFont();
		contentByte.setFontAndSize(bf, 12);
		// Writing one blank character fixes the font and size in the text state.
		contentByte.showTextAligned(PdfContentByte.ALIGN_LEFT, " ", 0, 0, 0);
		contentByte.endText();
	}

	/**  add a new page */
	public void newPage() {
		pdfDocument.newPage();
	}

	/**
	 * Lookup/create the correct font.
	 *
	 * @param fontName   name of font to create.
	 * @param elementChar   char info for font, which has the name (as the index in the font map), bold, italics.
	 * @param fontSize   font size in pdf coords, not displayed size
	 * @param strictBaseFont only accept a FontFactory font that has a BaseFont
	 * @param latin1Text true if the text is Latin-1; otherwise Identity-H encoding is tried first
	 * @return default font object
	 */
	public SpecificFont createFont(String fontName, ElementChar elementChar, float fontSize, boolean strictBaseFont, boolean latin1Text) throws IOException, OutputLimitationException {
		String fontLook = "";
		try {
			int style = Font.NORMAL;
			String regionalFontName = FontLoader.resolveAlias(fontName);
			FontAttributes font = document.getHeader().getFont(regionalFontName);
			if (font == null) {
				font = document.getHeader().getFont(fontName);
				if (font == null)
					font = new FontAttributes(fontName);

				// if it is remapping to different international version, switch name
				font.setName(regionalFontName);
			}

			fontLook = mapFontName(font, elementChar);
			String encoding = encodingForCodepage(font.getCodepage());
			if (elementChar.isBold())
				style |= Font.BOLD;
			if (elementChar.isItalic())
				style |= Font.ITALIC;

			// Font sizes arrive in half-points: 24 becomes 12 points.
			fontSize /= 2f;

			// At level 0 the font is created directly from the mapped name and is never embedded.
			if (regionalMapping == 0) {
				BaseFont bf;
				try {
					bf = BaseFont.createFont(fontLook, encoding, false);
				} catch (RuntimeException re) {
					logger.error(EvsavoReports.getResource("error.itextException", re.toString()), re);
					throw re;
				}
				if (bf == null) {
					Checks.breakpoint();
					fontLook = "No BaseFont returned for INTERNAL " + fontLook + ", " + encoding;
					logger.error(fontLook);
					throw new DocumentException(fontLook);
				}
				return new SpecificFont(bf, fontSize, style);
			}

			String baseName = FontAttributes.getBaseName(font.getName());
			// Builds names such as "Arial,BoldItalic" or "Arial,Italic" for applyPostscriptName.
			String postscriptName = baseName;
			if (elementChar.isBold()) {
				postscriptName += ",Bold";
				if (elementChar.isItalic())
					postscriptName += "Italic";
			} else if (elementChar.isItalic())
				postscriptName += ",Italic";

			try {
				// try Identity-H first for non Latin-1 text, or always at the full font level
				try {
					// Identity-H is tried first for non-Latin-1 text, or always at level 2, and
					// only for base names isSupportedEncoding accepts.
					if ((!latin1Text || regionalMapping == 2) && isSupportedEncoding(baseName)) {
						Font font2 = FontFactory.getFont(baseName, BaseFont.IDENTITY_H, true, fontSize, style);
						// With strictBaseFont set, a font without a BaseFont is rejected and the
						// next method is tried.
						if (font2.getBaseFont() != null || !strictBaseFont) {
							applyPostscriptName(postscriptName, font2);
							return new SpecificFont(font2);
						}
					}
				}
				catch (Exception e) {
					String eMsg = e.getMessage();
					if (eMsg != null && eMsg.indexOf("licensing restrictions") != -1)
						logger.warn("FontFactory - licensing restrictions disallow font: " + baseName + "; Error: " + e.toString());
					else
						logger.info("FontFactory - could not load font (using IDENTITY_H): " + baseName + "; Error: " + e.toString());
				}

				Font pdfFont = FontFactory.getFont(baseName, encoding, regionalMapping == 2, fontSize, style);
				Checks.breakpointIf(pdfFont == null);
				if (pdfFont != null && (pdfFont.getBaseFont() != null || !strictBaseFont)) {
					applyPostscriptName(postscriptName, pdfFont);
					return new SpecificFont(pdfFont);
				}
			} catch (Exception e) {
				logger.info("FontFactory - could not load font (CP" + encoding + "): " + baseName + "; Error: " + e.toString());
			}

			BaseFont bf;
			// Last resort: the mapped font file, embedded for PDF/A or level 2.
			bf = BaseFont.createFont(fontLook, encoding, mapFonts || regionalMapping == 2);

			if (bf == null) {
				Checks.breakpoint();
				fontLook = "No BaseFont returned for " + fontLook + ", " + encoding;
				logger.error(fontLook);
				throw new DocumentException(fontLook);
			}

			String key = baseName + ", " + encoding;
			// fontCache records substitutions so each base name and encoding pair is warned about
			// only once.
			if (!fontCache.containsKey(key)) {
				fontCache.put(key, key);
				logger.warn("font (" + key + ") not found, will substitute font (" + fontLook + ", " + encoding + ")");
			}
			return new SpecificFont(bf, fontSize, style);
		}
		catch (DocumentException ae) {
			// Any DocumentException is reported as output limitation 4, with the class path in the
			// message.
			String strEx = EvsavoReports.getResource("error.itextAsian.$", System.getProperty("java.class.path"));
			logger.warn(strEx);
			synchronized (getClass()) {
				System.err.println(strEx);
			}
			throw new OutputLimitationException(4, strEx, ae);
		} catch (UnsupportedEncodingException uee) {
			fontLook = "font: " + fontName + ", substitute: " + fontLook + ", error:" + uee.toString();
			logger.warn(fontLook);
			synchronized (getClass()) {
				System.err.println(fontLook);
			}
			throw new OutputLimitationException(4, fontLook, uee);
		}
	}

	/**
	 * Set the itext font up to use the mapped Postscript name, if it is available.
	 * Otherwise no change.
	 *
	 * @param postscriptName name to apply to font.
	 * @param f           font to apply name to.
	 */
	private void applyPostscriptName(String postscriptName, Font f) {
		// With no BaseFont there is no PostScript name to change.
		if (explicitMapping || f.getBaseFont() == null)
			return;
		if (autoMapping) {
			if (!postscriptName.equals(f.getBaseFont().getPostscriptFontName()))
				f.getBaseFont().setPostscriptFontName(postscriptName);
		} else {
			String newName = (String) explicitFontMap.get(f.getBaseFont().getPostscriptFontName());
			if (newName != null)
				f.getBaseFont().setPostscriptFontName(newName);
		}
	}


	/**
	 * Measure the width (in twips) of this text if output in its entirety (one run at
	 * a time if small caps and with the correct font).
	 *
	 * @param zeChar picture text
	 * @param text     text to measure
	 * @return the width of this text.
	 */
	public int measureTextWidth(ElementChar zeChar, String text) {
		try {
			BaseFont bf = createFont(zeChar.getFont().getAscii().getValue(), zeChar, zeChar.getDisplayedFontSize(), true, isLatin1Text(text)).getBaseFont();
			// Empty text also ends here, which keeps text.charAt(0) below from throwing.
			if (!zeChar.getSmallCaps().getValue() || text.length() == 0)
				return (int) (20 * bf.getWidthPoint(text, zeChar.getFontSize().getValue() / 2f));

			float total = 0;
			// The flag tracks whether the current run is lower case; "AbC" is measured as runs
			// "A", "b", "C".
			boolean lastUpper = Character.isLowerCase(text.charAt(0));
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < text.length(); i++) {
				// The font was created at the displayed size, but widths here use the font size,
				// halved to points.
				if (lastUpper == Character.isLowerCase(text.charAt(i)))
					sb.append(text.charAt(i));
				else {
					total += measureRun(zeChar, bf, sb);
					sb.append(text.charAt(i));
					lastUpper = Character.isLowerCase(text.charAt(i));
				}
			}
			if (sb.length() > 0) {
				total += measureRun(zeChar, bf, sb);
			} else {
				Checks.breakpoint();
			}
			return (int) (total * 20F);
		} catch (Exception e) {
			logger.warn("Could not get text width of bullet", e);
			return 0;
		}
	}

	/**
	 * Measure one run of same-case text within the text string and clear the buffer.
	 *
	 * @param zeChar picture text
	 * @param bf       base font
	 * @param sb       run to measure
	 * @return measure of the run.
	 */
	private float measureRun(ElementChar zeChar, BaseFont bf, StringBuffer sb) {
		float s = zeChar.getFontSize().getValue() / 2f;
		float total = bf.getWidthPoint(sb.toString(), s);
		// Clears the buffer so the caller can start the next run in it.
		sb.delete(0, sb.length());
		return total;
	}


	public void lineTo(float x1, float y1) {
		contentByte.lineTo(x1, y1);
	}


	public void stroke() {
		contentByte.stroke();
	}


	public void moveTo(float x1, float y1) {
		contentByte.moveTo(x1, y1);
	}


	public void closePath() {
		contentByte.closePath();
	}


	public void fillAndStroke() {
		contentByte.fillStroke();
	}


	public void setLineWidth(float lineWidth) {
		contentByte.setLineWidth(lineWidth);
	}


	public void setStrokeColor(int r, int g, int b) {
		contentByte.setRGBColorStroke(r, g, b);
	}


	public void setLineDash(float on, float off, float phase) {
		contentByte.setLineDash(on, off, phase);
	}

	public void clearLineDash() {
		contentByte.setLineDash(0);
	}

	public void setFillColor(int r, int g, int b) {
		contentByte.setRGBColorFill(r, g, b);
	}


	public void drawRectangle(float x1, float y1, float x2, float y2) {
		contentByte.rectangle(x1, y1, x2, y2);
	}

	/**
	 * Fill an area on the canvas behind the page content with the given color.
	 *
	 * @param x1 left.
	 * @param y1 bottom.
	 * @param x2 width.
	 * @param y2 height.
	 */
	public void fillRectangle(float x1, float y1, float x2, float y2, int r, int g, int b) {
		// A zero-width stroke in the fill color makes the edges line up exactly with the fill.
		underContentByte.setLineWidth(0.0F);

		underContentByte.setRGBColorFill(r, g, b);
		underContentByte.setRGBColorStroke(r, g, b);
		// x2 and y2 are width and height, not a second corner.
		underContentByte.rectangle(x1, y1, x2, y2);
		underContentByte.fillStroke();
	}
}
