package net.evsavo.format.pdf;

import java.awt.Color;
import java.awt.color.ICC_Profile;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.evsavo.document.DocHeader;
import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.document.RectangleInt;
import net.evsavo.document.RgbColor;
import net.evsavo.document.Theme;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementLink;
import net.evsavo.document.element.ElementMark;
import net.evsavo.document.element.ElementParaProps;
import net.evsavo.document.element.ElementPdf;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementSection;
import net.evsavo.document.element.IElementFormCheckBox;
import net.evsavo.document.element.drawing.ElementShape;
import net.evsavo.drawing.PdfPageGraphics;
import net.evsavo.env.Assertions;
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Logger;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.shape.ShapeDrawer;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.format.pdf.output.PdfChunk;
import net.evsavo.format.pdf.output.PdfException;
import net.evsavo.format.pdf.output.PdfFont;
import net.evsavo.format.pdf.output.PdfPhrase;
import net.evsavo.format.pdf.output.PdfRectangle;
import net.evsavo.format.pdf.output.ImageFormatException;
import net.evsavo.format.pdf.output.column.PdfImportedPage;
import net.evsavo.format.pdf.output.column.PdfAction;
import net.evsavo.format.pdf.output.column.PdfAnnotation;
import net.evsavo.format.pdf.output.column.PdfContentByte;
import net.evsavo.format.pdf.output.column.PdfDestination;
import net.evsavo.format.pdf.output.column.PdfReader;
import net.evsavo.format.pdf.output.column.PdfWriter;
import net.evsavo.format.pdf.output.column.PdfOutline;
import net.evsavo.format.pdf.output.column.RadioCheckField;
import net.evsavo.format.pdf.output.column.TextField;
import net.evsavo.format.pdf.output.column.TrueTypeFont;
import net.evsavo.format.pdf.output.column.BaseFont;
import net.evsavo.format.pdf.output.column.PdfColumnText;
import net.evsavo.format.pdf.output.PdfDocument;
import net.evsavo.format.pdf.output.PdfImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.Units;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.EvsavoReports;
import net.evsavo.xmlreport.FontLookup;

public class PdfDocumentWrapper extends BasePdfWrapper
		{
		/**
		 * Some constants share values: IDENTITY and ENCODED are both 2, and FULL and SUBSET are
		 * both 3. A comparison against one of a pair also matches the other.
		 */
		public final static int FONT_LEVEL_IDENTITY = 2;
		public final static int ALIGN_JUSTIFY = 3;
		public final static int FONT_LEVEL_FULL = 3;

		/** Use Base 14 fonts (nothing to embedded as they are guarenteed installed) */
		public final static int FONT_LEVEL_BASE = 0;
		public final static int FONT_LEVEL_EMBEDDED = 1;
		public final static int FONT_LEVEL_ENCODED = 2;
		public final static int FONT_LEVEL_SUBSET = 3;

		public final static int ALIGN_RIGHT_MARGIN = 8;

		public final static float MAX_COORDINATE = 10000000;
		public final static int DEFAULT_ROTATION = 0;

		private PdfDocument document = null;
		public PdfContentByte content = null;
		private PdfContentByte underContent = null;
		private PdfWriter writer = null;
		private Map imageCache = new HashMap();

		private static boolean synchronizedOutput;
		/** fonts already reported as installed only for the normal style */
		private static Map<String, Integer> styleFallbacks;
		private static Logger log;
		private static final int[] primaryImageFilters;
		private static final int[] fallbackImageFilters;

		static
			{
			synchronizedOutput = false;
			styleFallbacks = new HashMap<>();
			log = Logger.getLogger(PdfDocumentWrapper.class);
			try
				{
				// If the property is missing or unreadable, output stays unsynchronised.
				synchronizedOutput = SystemProperties.Props.getBoolean("synchronized");
				}
			catch (Exception e)
				{
				// property is optional
				}
			primaryImageFilters = new int[]{1, 4, 5, 2, 3, 6, 7};
			fallbackImageFilters = new int[]{1, 4, 5, 2, 3};
			}

		/**
		 * Creates the PDF document and writer for the given document.
		 *
		 * @param rtfDoc    opened RTF document
		 * @param file	    open output stream for writing the PDF file to
		 * @param process   the process object holding information such as start page number to generate
		 *                  and the output type
		 * @param rgbTransparencyBlending true if we should do rgb mode blending
		 */
		public PdfDocumentWrapper(Document rtfDoc, OutputStream file, ProcessPdfAPI process, boolean rgbTransparencyBlending)
				throws IOException
			{
			try
				{
				// set whether Far East languages are supported.
				setSupportFarEast(process.getProperties().getBoolean("asian.support"));
				PdfDocument.compress = (process.getCompressionLevel() != 0);
				// Document sizes are in twips, 20 per point, so a 12240 twip width gives a 612
				// point page.
				PdfRectangle page = new PdfRectangle(0, 0, (float) rtfDoc.getHeader().getDefaultSection().getPageWidth().getValue() / 20.0f,
					(float) rtfDoc.getHeader().getDefaultSection().getPageHeight().getValue() / 20.0f);
				if (rtfDoc.getHeader().getPageBackground() != null)
					page.setBackgroundColor(rtfDoc.getHeader().getPageBackground().getColor(rtfDoc.getHeader().getTheme()).getJavaColor());
				document = new PdfDocument(page,
					rtfDoc.getHeader().getDefaultSection().getLeftMargin(1) / 20.0f, rtfDoc.getHeader().getDefaultSection().getRightMargin(1) / 20.0f,
					rtfDoc.getHeader().getDefaultSection().getTopMargin() / 20.0f, rtfDoc.getHeader().getDefaultSection().getBottomMargin() / 20.0f);

				writer = PdfWriter.getInstance(document, new BufferedOutputStream(file));
				String pdfVer = process.getPdfVersion();
				// Only a three-character version such as "1.7" is used, and its last character is
				// passed on. Other lengths keep the writer's default.
				if (pdfVer != null && pdfVer.length() == 3)
					writer.setPdfVersion(pdfVer.charAt(2));

				pdfA = process.isPdfA();
				if (pdfA)
					{
					writer.setConformance(4);
					}

				writer.setCloseStream(false);

				// rgb transparency blending as requested by the caller
				writer.setRgbTransparencyBlending(rgbTransparencyBlending);

				writeProducerInfo();

				setDocumentInfo(process);

				applySecurity(process);

				// The XMP metadata, document info and encryption are set up before
				// document.open(); the output intent and the two content layers are set up after
				// it.
				if (pdfA)
					writer.createXmpMetadata();
				document.open();

				if (pdfA)
					{
					LoadStream stream = loadSrgbProfile();
					writer.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1",
						ICC_Profile.getInstance(stream.getStream()));
					Assertions.trap();
					stream.close();
					}

				content = writer.getDirectContent();
				underContent = writer.getDirectContentUnder();

				fontLevel = process.getFontLevel();
				// PDF/A overrides the requested font level with the Identity level.
				if (pdfA)
					fontLevel = FONT_LEVEL_IDENTITY;

				rtfDocument = rtfDoc;
				}
			catch (PdfException e)
				{
				throw new IOException("iTextDocumentWrapper constructor", e);
				}
			}

		private void applySecurity(ProcessPdfAPI process)
				throws PdfException
			{
			// Encryption is applied only when a password is given or the security setting differs
			// from 511 (bits 0 to 8 all set). Each set bit of the setting adds its own permission
			// flag below.
			if (process.getOwnerPassword().length() > 0 || process.getUserPassword().length() > 0 ||
				process.getSecurity() != 511)
				{
				int permissions;
				permissions = 0;
				if ((process.getSecurity() & 2) != 0)
					permissions |= 1024;
				if ((process.getSecurity() & 4) != 0)
					permissions |= 16;
				if ((process.getSecurity() & 8) != 0)
					permissions |= 4;
				if ((process.getSecurity() & 16) != 0)
					permissions |= 256;
				if ((process.getSecurity() & 32) != 0)
					permissions |= 32;
				if ((process.getSecurity() & 64) != 0)
					permissions |= 8;
				if ((process.getSecurity() & 128) != 0)
					permissions |= 2048 + 4;
				if ((process.getSecurity() & 256) != 0)
					permissions |= 512;

				// The permission flags are passed with both passwords; a key length of 128 selects
				// mode 1, and any other length selects mode 0.
				writer.setEncryption(process.getUserPassword().getBytes(), process.getOwnerPassword().getBytes(), permissions,
					process.getKeyLength() == 128 ? 1 : 0);
				}
			}

		private void setDocumentInfo(ProcessPdfAPI process)
			{
			if (process.getTitle().length() > 0)
				document.setTitle(process.getTitle());
			if (process.getSubject().length() > 0)
				document.setSubject(process.getSubject());
			if (process.getKeywords().length() > 0)
				document.setKeywords(process.getKeywords());
			}

		private void writeProducerInfo()
			{
			// With no property set, a default creator and JVM/OS info are written. "off" writes
			// neither, and any other value becomes the creator.
			String info = EvsavoWrapper.getProperty("report.embed.info");
			if (info == null)
				{
				document.setCreator("Docforge Publisher " + ProcessReport.getVersion() + (SystemWrapper.isJSharp() ? " (.net)" :
					" (java)") + " www.docforge.example");
				document.addInfo("EvsavoReports.system", "jvm: " + System.getProperty("java.specification.version") +
					", OS: " + System.getProperty("os.name") + ", ver: " + System.getProperty("os.version"));
				}
			else if (!info.equals("off"))
				document.setCreator(info);
			}

		private LoadStream loadSrgbProfile()
				throws IOException
			{
			LoadStream ret = SystemWrapper.loadResource("sRGB.profile", 31);
			return ret;
			}


		public void setPageOutputBuilder(PageOutputBuilder parent)
			{
			pageBuilder = parent;
			}


		public int getPageHeight()
			{
			// The page height is converted from points back to twips, truncated to an int.
			return (int) (document.getPageSize().getHeight() * 20);
			}

		/**
		 * Create a new page in the output document of the given size.
		 *
		 * @param width  overall page width in TWIPS
		 * @param height overall page height in TWIPS
		 * @param left   left margin in TWIPS
		 * @param right  right margin in TWIPS
		 * @param top    top margin in TWIPS
		 * @param bottom bottom margin in TWIPS
		 */
		public void startPage(int width, int height, int left, int right, int top, int bottom, RgbColor background)
			{
			PdfRectangle rect = new PdfRectangle(width / 20.0f, height / 20.0f);
			if (background != null)
				rect.setBackgroundColor(background.getJavaColor());
			document.setPageSize(rect);
			document.setMargins(left / 20.0f, right / 20.0f, top / 20.0f, bottom / 20.0f);
			}

		/**
		 * Get the actual font name for this font: its own name if that font is available, otherwise
		 * its mapped name.
		 * @return the font name
		 */
		public static String getFontName(FontAttributes fntAttr)
			{
			FontLookup fmt = new FontLookup(0, null);
			String fontName = fntAttr.getName();
			// The font's own name is used if that font is available; otherwise its mapped name is
			// used. Either result is normalized.
			fontName = fmt.isAvailable(fontName).booleanValue() ? fontName : fntAttr.getMappedName();
			fontName = FontAttributes.normalizeName(fontName);
			return fontName;
			}

		/**
		 * Gets the actual font, mapping it from the given font according to the font mapping files.
		 *
		 * @param origFontName Name of the font.
		 * @param isBold       <CODE>true</CODE> if the font has to be bold.
		 * @param isItalic     <CODE>true</CODE> if the font has to be italic.
		 * @param size         the size of the font.
		 * @param needBaseFont true if needs a base font (and this is not one of the bullet fonts)
		 * @param codePageOk   true if can use the code page of this font
		 * @return instance of the font
		 */
		public PdfFont getFont(String origFontName, boolean isBold, boolean isItalic, float size, boolean needBaseFont, boolean codePageOk)
				throws IOException, OutputLimitationException
			{
			String internalName = "";
			try
				{
				// get the official font name
				String mappedName = PdfFontFactory.mapFontName(origFontName);

				FontAttributes fntAttr = rtfDocument.getHeader().findFont(mappedName);
				if (fntAttr == null)
					{
					fntAttr = rtfDocument.getHeader().findFont(origFontName);
					if (fntAttr == null)
						fntAttr = new FontAttributes(origFontName);
					fntAttr.setMappedName(mappedName);
					}

				internalName = getInternalFontName(fntAttr, isBold, isItalic);

				String codePage = getCodePage(fntAttr.getCharset());
				int style = 0;
				if (isBold)
					style |= 1;
				if (isItalic)
					style |= 2;
				// Sizes arrive in half-points, so 24 becomes a 12 point font. The style bits are 1
				// for bold and 2 for italic.
				size = size / 2.0f;

				// FONT_LEVEL_BASE - don't bother with lots of stuff as it is only needed for embedded fonts
				if (fontLevel == FONT_LEVEL_BASE)
					{
					BaseFont bf;
					try
						{
						bf = BaseFont.createFont(internalName, codePage, false);
						}
					catch (RuntimeException re)
						{
						log.warn(EvsavoReports.getResource("error.itextException", re.toString()), re);
						throw re;
						}

					if (bf == null)
						{
						Assertions.trap();
						String msg = "No BaseFont returned for INTERNAL " + internalName + ", " + codePage;
						log.error(msg);
						throw new PdfException(msg);
						}

					return new PdfFont(bf, size, style);
					}

				String fontName = getFontName(fntAttr);
				// The PDF font name gets a style suffix: "Name,Bold", "Name,BoldItalic" or
				// "Name,Italic".
				String pdfFontName = fontName;
				if (isBold)
					{
					pdfFontName += ",Bold";
					if (isItalic)
						pdfFontName += "Italic";
					}
				else if (isItalic)
					pdfFontName += ",Italic";

				try
					{
					// try an embedded Identity-H font first.
					try
						{
						// An embedded Identity-H font is tried first when the code page cannot
						// hold the text or the level is encoded. Any failure here is only logged,
						// and the code falls through to the code-page font.
						if ((!codePageOk || fontLevel == FONT_LEVEL_ENCODED) && isEmbeddable(fontName))
							{
							PdfFont fnt = net.evsavo.format.pdf.output.FontLoader.getFont(fontName, "Identity-H", true, size, style);
							if (fnt.getBaseFont() != null || !needBaseFont)
								{
								registerFont(pdfFontName, fnt);
								return new PdfFont(fnt);
								}
							}
						}
					catch (Exception ex)
						{
						if (ex.getMessage().indexOf("licensing restrictions") != -1)
							log.warn("FontFactory - licensing restrictions disallow font: " + fontName + "; Error: " +
								ex.toString());
						else
							log.info("FontFactory - could not load font (using IDENTITY_H): " + fontName + "; Error: " +
								ex.toString());
						}

					PdfFont fnt = net.evsavo.format.pdf.output.FontLoader.getFont(fontName, codePage, fontLevel == FONT_LEVEL_ENCODED, size, style);
					Assertions.trapIf(fnt == null);
					if (fnt != null && (fnt.getBaseFont() != null || !needBaseFont))
						{
						registerFont(pdfFontName, fnt);

						// For PDF/A, TrueType fonts are forced to be embedded.
						if (pdfA && fnt.getBaseFont() instanceof TrueTypeFont)
							((TrueTypeFont) fnt.getBaseFont()).forceEmbedding();
						return new PdfFont(fnt);
						}

					// warn once per font when only the normal style of it is installed.
					try
						{
						// The font name is recorded before the probe, so the normal-style check
						// and its warning happen at most once per font name for the life of this
						// class, across all documents.
						if (fnt != null && fnt.getBaseFont() == null && style != 0 && !styleFallbacks.containsKey(fontName))
							{
							styleFallbacks.put(fontName, style);
							PdfFont fnt2 = net.evsavo.format.pdf.output.FontLoader.getFont(fontName, codePage, fontLevel == FONT_LEVEL_ENCODED, size, 0);
							if (fnt2 != null && fnt2.getBaseFont() != null)
								log.warn("The font " + fontName + " is installed for normal, but not for bold, italic, " +
									"and/or BoldItalic");
							}
						}
					catch (Exception e1)
						{
						Assertions.trap();
						}
					}
				catch (Exception ex)
					{
					log.info("FontFactory - could not load font (CP" + codePage + "): " + fontName + "; Error: " +
						ex.toString());
					}

				// This is the last resort: the internal font name with the code page. It is
				// embedded for PDF/A or at the encoded level, and a font that still cannot be
				// created becomes an OutputLimitationException.
				BaseFont bf = BaseFont.createFont(internalName, codePage, pdfA ? true : fontLevel == FONT_LEVEL_ENCODED);
				if (pdfA && bf instanceof TrueTypeFont)
					((TrueTypeFont) bf).forceEmbedding();

				if (bf == null)
					{
					Assertions.trap();
					String msg = "No BaseFont returned for " + internalName + ", " + codePage;
					log.error(msg);
					throw new PdfException(msg);
					}

				String fullName = fontName + ", " + codePage;
				// The substitution warning is logged once per font name and code page pair for
				// this wrapper.
				if (!substitutedFonts.containsKey(fullName))
					{
					substitutedFonts.put(fullName, fullName);
					log.warn("font (" + fullName + ") not found, will substitute font (" + internalName + ", " +
						codePage + ")");
					}

				return new PdfFont(bf, size, style);
				}
			catch (PdfException de)
				{
				String msg = de.getMessage();
				log.warn(msg);
				throw new OutputLimitationException(4, msg, de);
				}
			catch (UnsupportedEncodingException uee)
				{
				String msg = "font: " + origFontName + ", substitute: " + internalName + ", error:" + uee.toString();
				log.warn(msg);
				throw new OutputLimitationException(4, msg, uee);
				}
			}

		/**
		 * Register the given font - a PdfFont - under the given name.
		 * @param fontName  the name by which we will know the font.
		 * @param fnt       the font file.
		 */
		private void registerFont(String fontName, PdfFont fnt)
			{
			// Fonts without a base font are never renamed.
			if (skipFontRegistration || fnt.getBaseFont() == null)
				return;

			// With requested names on, the base font takes the caller's styled name. Otherwise it
			// takes a registered alias, and keeps its own name when there is none.
			if (useRequestedFontNames)
				{
				// name the font as requested.
				if (!fontName.equals(fnt.getBaseFont().getFontName()))
					fnt.getBaseFont().setFontName(fontName);
				return;
				}

			// otherwise use the alias registered for the font's name, if any.
			String fontOn = (String) fontAliases.get(fnt.getBaseFont().getFontName());
			if (fontOn != null)
				fnt.getBaseFont().setFontName(fontOn);
			}

		public PdfColumnText getColumnText()
			{
			return new PdfColumnText(content);
			}

		/**
		 * Draw the output directly on the page.
		 *
		 * @param x         X position to draw text at.
		 * @param y         Y position to draw text at.
		 * @param align     alignment of the text.
		 * @param runDirection run direction of the text.
		 * @param rotation  rotation of the text.
		 * @param phrase    prebuilt set of chunks making up the phrase to be drawn (already in correct order).
		 */
		public void showText(float x, float y, PdfPhrase phrase, int runDirection, float rotation, int align)
			{
			PdfColumnText.showTextAligned(content, align, phrase, x, y, rotation, runDirection, 0);
			}

		/**
		 * Add a link to the given chunk.
		 *
		 * @param chnk  chunk to add link to.
		 * @param link  link to attach.
		 */
		public void applyLink(PdfChunk chnk, ElementLink link)
			{
			PdfAction action;
			// Type 1 links jump to a named destination in this document; every other type gets a
			// plain action on the target.
			if (link.getType() != 1)
				action = new PdfAction(link.getTarget().trim());
			else
				action = PdfAction.gotoLocal(link.getTarget().trim(), false);
			chnk.setAction(action);
			}

		/**
		 * Add a bookmark to the PDF file.
		 *
		 * @param elem       bookmark element.
		 * @param xMark      x position in TWIPS.
		 * @param yMark      y position in TWIPS.
		 * @param tocOn      index of the toc text for this bookmark.
		 * @param tocText    the text for tocs.
		 */
		public void addBookmark(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText)
			{
			// PDF y runs up from the bottom of the page, so the twip offset from the top is
			// flipped. Example: a 15840 twip page with yMark 1440 gives y = 720 points.
			PdfDestination destination = new PdfDestination(0, xMark / 20.0f,
					(getPageHeight() - yMark) / 20.0f, 0);
			content.addDestination(elem.getName(), destination);

			// Every bookmark becomes a named destination, but only "_Toc" bookmarks with a
			// matching tocText entry also get an outline entry.
			if (!elem.getName().startsWith("_Toc"))
				return;

			if (tocOn >= tocText.length)
				return;
			new PdfOutline(content.getRootOutline(), destination,
					tocText[tocOn]);
			}

		/**
		 * Draw the given picture on the page.
		 *
		 * @param elem    picture element.
		 * @param crop    cropping rectangle, if it is to be cropped
		 * @param defaultDPI  dpi at which to load pictures not specifically bit mapped (for example metafiles)
		 * @param linkOn     link if one applies.
		 * @param level      nested body count.
		 */
		public void drawPicture(ElementPict elem, RectangleInt crop, int defaultDPI, ElementLink linkOn, int level)
				throws IOException
			{
			if (elem.getPdfData() != null)
				{
				// the picture is a PDF page, import and draw it
				PdfReader reader = new PdfReader(new ByteArrayInputStream(elem.getPdfData()));
				// Only the first page of embedded PDF data is drawn. Its y position is the bottom
				// edge, computed as the page height minus (top + height).
				PdfImportedPage page = writer.getImportedPage(reader, 1);

				float height = document.getPageSize().getHeight();
				content.addTemplate(page, elem.getLeft() / 20.0f,
						height - (elem.getTop() + elem.getHeight()) / 20.0f);
				}
			else
				{
				PdfImage img = getPictureImage(elem, elem.getPictureIndex(), defaultDPI);

				if (linkOn != null)
					{
					PdfAction action;
					if (linkOn.getType() != 1)
						action = new PdfAction(linkOn.getTarget());
					else
						action = PdfAction.gotoLocal(linkOn.getTarget(), false);
					// The link rectangle is read from the image after getPictureImage has
					// positioned and scaled it, so the two steps must stay in this order.
					content.setAction(action, img.getX(), img.getY(), img.getX() + img.getScaledWidth(),
							img.getY() + img.getScaledHeight());
					}

				try
					{
					PdfContentByte cb = content;
					if (crop != null)
						{
						// The crop clip is bracketed by pushState and popState so it ends with
						// this image. newPath ends the clip path without painting it.
						cb.pushState();
						cb.rectangle(crop.x / 20.0f,
								document.getPageSize().getHeight() - crop.getBottom() / 20.0f, crop.width / 20.0f,
								crop.height / 20.0f);
						cb.clip();
						cb.newPath();
						}
					if (pdfA)
						img.setInterpolation(false);
					cb.addImage(img);
					if (crop != null)
						cb.popState();
					}
				catch (PdfException e1)
					{
					throw new IOException(e1.getMessage());
					}
				}
			}

		/**
		 * Returns the PdfImage for the picture, cached by image index, scaled and positioned for the element.
		 *
		 * @param elem        picture element.
		 * @param imageIndex  image block (the cache key).
		 * @param defaultDPI  dpi at which to load pictures not specifically bit mapped (for example metafiles)
		 */
		private PdfImage getPictureImage(ElementPict elem, int imageIndex, int defaultDPI)
				throws IOException
			{
			RectangleInt rectImage = elem.getImageRect();
			Integer key = imageIndex;
			PdfImage img;
			if (imageCache.containsKey(key))
				img = (PdfImage) imageCache.get(key);
			else
				{
				img = loadPictImage(rtfDocument.getHeader(), elem,
						rectImage.getWidth(), rectImage.getHeight(), defaultDPI);
				imageCache.put(key, img);
				}
			// The cached image is shared by every picture with the same index, so its scale and
			// position are reset on each call. The returned object holds the values for this
			// element only until the next call for that index. Example: a 2880 x 1440 twip
			// rectangle scales to 144 x 72 points.
			img.scaleAbsolute(rectImage.getWidth() / 20.0f, rectImage.getHeight() / 20.0f);
			float height = document.getPageSize().getHeight();
			img.setPosition((float) rectImage.getX() / 20.0f,
					height - rectImage.getY() / 20.0f - img.getScaledHeight());
			return img;
			}


		/**
		 * Draw an autoshape (drawn geometric shape).
		 *
		 * @param shape        shape element.
		 * @param theme        office theme in effect.
		 */
		void drawShape(ElementShape shape, Theme theme)
			{
			ShapeDrawer drawer = ShapeDrawer.select(shape, theme);
			int lw = shape.getLineWidth();
			// The line width is added to the shape size so the stroke fits in the template, and
			// the result is rounded up to whole points.
			int width = (int) Math.ceil((shape.getWidth() + Units.toDrawingUnits((float) lw)) / 20.0);
			int height = (int) Math.ceil((shape.getHeight() + Units.toDrawingUnits((float) lw)) / 20.0);

			PdfPageGraphics g = new PdfPageGraphics(width, height, content);
			double sx = (double) width / Units.toDrawingUnits(shape.getWidth());
			double sy = (double) height / Units.toDrawingUnits(shape.getHeight());
			g.scale(sx, sy);
			drawer.draw(g);
			g.dispose();

			// The template's bottom-left corner is placed at the page height minus the shape's top
			// and height.
			content.addTemplate(g.getTemplate(), shape.getLeft() / 20f,
				document.getPageSize().getHeight() - shape.getTop() / 20f - (float) shape.getHeight() / 20f);
			}


		/**
		 * Draw the given pdf pages (imported from another PDF file) on the page.
		 *
		 * @param elem       pdf item element.
		 * @param sectOn     section currently being written.
		 * @param insertNewPage   true if need new page for first pdf page
		 */
		public void drawPdfPages(ElementPdf elem, ElementSection sectOn, boolean insertNewPage)
				throws IOException, OutputLimitationException
			{
			int pageWidth = sectOn.getPageWidth().getValue();
			int pageHeight = sectOn.getPageHeight().getValue();
			for (int page = 1; page <= elem.getPageCount(); page++)
				{
				PdfImportedPage impPage = writer.getImportedPage(elem.getReader(), page);
				// Points are converted to twips, with +0.5 rounding to the nearest twip; for
				// example 612 points gives 12240.
				int w = (int) (impPage.getWidth() * 20 + 0.5);
				int h = (int) (impPage.getHeight() * 20 + 0.5);
				int rotate = elem.getReader().getPageRotation(page);

				// for a page rotated 90 or 270 the width and height are swapped.
				if ((rotate == 90) || (rotate == 270))
					{
					int t = w;
					w = h;
					h = t;
					}

				// The page size is changed only when the imported page differs, and it is set
				// before the new page is started below. At the end it is put back to the section's
				// size.
				if ((pageWidth != w) || (pageHeight != h))
					{
					document.setPageSize(new PdfRectangle(w / 20f, h / 20f));
					pageWidth = w;
					pageHeight = h;
					}
				try
					{
					// The first imported page goes on the current page unless insertNewPage is
					// set; every later page starts a new one.
					if (page != 1 || insertNewPage)
						pageBuilder.startNewPage(false, false, true);
					}
				catch (TinyException e1)
					{
					throw new IOException(e1.getMessage(), e1);
					}
				catch (TemplateParseException e1)
					{
					throw new IOException(e1.getMessage(), e1);
					}

				// Each matrix rotates the imported page and translates it back onto the w x h
				// page, whose sides were already swapped for 90 and 270. Any other rotation value
				// is drawn as-is.
				switch (rotate)
					{
					default:
						content.addTemplate(impPage, 0, 0);
						break;
					case 90:
						content.addTemplate(impPage, 0, -1, 1, 0, 0, h / 20f);
						break;
					case 180:
						content.addTemplate(impPage, -1, 0, 0, -1, w / 20f, h / 20f);
						break;
					case 270:
						content.addTemplate(impPage, 0, 1, -1, 0, w / 20f, 0);
						break;
					}
				}

			if ((pageWidth != sectOn.getPageWidth().getValue()) || (pageHeight != sectOn.getPageHeight().getValue()))
				document.setPageSize(new PdfRectangle(sectOn.getPageWidth().getValue() / 20f, sectOn.getPageHeight().getValue() / 20f));
			}


		public void addTextField(float llx, float lly, float urx, float ury, ElementParaProps paraProps,
		                         ElementChar charProps, String name, String value, boolean multiLine, boolean enabled)
				throws IOException, OutputLimitationException
			{
			TextField textField = new TextField(writer,
					new PdfRectangle(llx, lly, urx, ury), name);
			if (paraProps != null)
				{
				char horiz = paraProps.getAlignment().getCode();
				// 'c' maps to 1 and 'r' maps to 2; every other alignment code maps to 0.
				textField.setAlignment(horiz == 'c' ? 1 : horiz == 'r' ? 2 : 0);
				}
			if (charProps != null)
				textField.setFontSize(charProps.getFontSize() / 2f);
			// A non-empty value becomes both the current text and the default text.
			if (value != null && value.length() > 0)
				{
				textField.setText(value);
				textField.setDefaultText(value);
				}
			if (multiLine)
				textField.setOptions(4096);
			if (!enabled)
				textField.setOptions(multiLine ? 4096 | 1 : 1);
			try
				{
				writer.addAnnotation((PdfAnnotation) textField.getTextField());
				}
			catch (PdfException e)
				{
				throw new OutputLimitationException(3,
						e.getMessage(), e);
				}
			}

		public void addChoiceField(float llx, float lly, float urx, float ury, String name,
		                           int selectedEntry, String[] choices, boolean enabled, ElementChar formatting)
				throws IOException, OutputLimitationException
			{
			TextField textField = new TextField(writer,
					new PdfRectangle(llx, lly, urx, ury), name);
			textField.setChoices(choices);
			// A selection is made only for an index inside choices; a negative or too large index
			// leaves the field unselected.
			if (0 <= selectedEntry && selectedEntry < choices.length)
				{
				textField.setText(choices[selectedEntry]);
				textField.setChoiceSelection(selectedEntry);
				}
			if (!enabled)
				textField.setOptions(1);
			try
				{
				if (formatting != null)
					textField.setFontSize(formatting.getFontSize() / 2f);
				writer.addAnnotation((PdfAnnotation) textField.getComboField());
				}
			catch (PdfException e)
				{
				throw new OutputLimitationException(3,
						e.getMessage(), e);
				}
			}

		public void addCheckBox(float llx, float lly, float urx, float ury, IElementFormCheckBox form)
				throws IOException, OutputLimitationException
			{
			RadioCheckField checkbox = new RadioCheckField(writer,
					new PdfRectangle(llx, lly, urx, ury), form.getName(), "checked");
			checkbox.setCheckType(3);
			checkbox.setBorderWidth(1);
			checkbox.setBorderColor(Color.black);
			checkbox.setBackgroundColor(Color.white);
			checkbox.setChecked(form.isChecked());
			if (!form.isEnabled())
				checkbox.setOptions(1);
			try
				{
				writer.addAnnotation((PdfAnnotation) checkbox.getCheckField(pdfA));
				}
			catch (PdfException e)
				{
				throw new OutputLimitationException(3, e.getMessage(), e);
				}
			}

		public void newPage()
			{
			// When the "synchronized" property is true, page breaks from all instances are
			// serialised on the class lock.
			if (synchronizedOutput)
				{
				synchronized (PdfDocumentWrapper.class)
					{
					document.newPage();
					}
				}
			else
				document.newPage();
			}

		public void writeEmptyText()
				throws IOException, OutputLimitationException
			{
			content.beginText();
			// Size 24 is in half-points and gives the 12 point font set below.
			BaseFont bf = getFont(rtfDocument.getHeader().getDefaultFont().getName(), false, false,
					24, true, true).getBaseFont();
			content.setFontAndSize(bf, 12);
			content.showTextAligned(0, " ", 0, 0, 0);
			content.endText();
			}

		public void closeDocument()
			{
			document.close();
			}

		public void createTextLayer()
				throws IOException
			{
			return;
			}

		public void drawBackgroundImage(int defaultDpi, ElementSection sectOn)
				throws IOException
			{
			PdfImage img = loadHeaderImage(rtfDocument.getHeader(), sectOn.getBackground().getPictureIndex().intValue(),
					sectOn.getPageWidth().getValue(), sectOn.getPageHeight().getValue(), defaultDpi);
			// Landscape images are scaled to the page height and others to the page width, keeping
			// the aspect ratio. Example: a 1000 x 500 image on a 612 x 792 page scales by 158.4%
			// to 1584 x 792 points.
			if (img.getPlainHeight() < img.getPlainWidth())
				{
				float pctH = (document.getPageSize().getHeight() / img.getPlainHeight()) * 100f;
				img.scalePercent(pctH);
				}
			else
				{
				float pctW = (document.getPageSize().getWidth() / img.getPlainWidth()) * 100f;
				img.scalePercent(pctW);
				}

			// The image is centred on the page, so any overflow falls off both sides equally. In
			// the example above dW = 972 and x = -486.
			float dW = img.getScaledWidth() - document.getPageSize().getWidth();
			float imgX = 0 - (dW / 2);
			float dH = img.getScaledHeight() - document.getPageSize().getHeight();
			float imgY = 0 - (dH / 2);

			img.setPosition(imgX, imgY);

			try
				{
				// Drawing goes on the under-content so the background sits beneath the page
				// content.
				underContent.addImage(img);
				}
			catch (PdfException e)
				{
				throw new RuntimeException(e);
				}
			}


		private static PdfImage loadHeaderImage(DocHeader docHeader, int docHeaderPicInd, int w, int h, int defaultDpi)
				throws IOException
			{
			DocHeader.PictData pict = docHeader.getPicture(docHeaderPicInd);
			FullImage fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getFormat(), primaryImageFilters, defaultDpi, defaultDpi, w, h);
			// a format 6 result not starting with 0xd7 is converted again with the fallback format list.
			if (fi.getFormat() == 6 && fi.getData()[0] != (byte) 0xd7)
				fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getFormat(), fallbackImageFilters, defaultDpi,
						defaultDpi, w, h);
			return toPdfImage(w, h, defaultDpi, fi);
			}

		private static PdfImage loadPictImage(DocHeader docHeader, ElementPict elem, int w, int h, int defaultDpi)
				throws IOException
			{
			DocHeader.PictData pict = docHeader.getPicture(elem.getPictureIndex());
			// Metafiles go through the header-image conversion at defaultDpi; other pictures use
			// the element's own full image.
			if (HtmlImage.isMetafile(pict.getFormat()))
				return loadHeaderImage(docHeader, elem.getPictureIndex(), w, h, defaultDpi);

			FullImage fi = elem.getFullImage(docHeader);
			RectangleInt rectImage = elem.getImageRect();

			return toPdfImage(rectImage.getWidth(), rectImage.getHeight(), defaultDpi, fi);
			}

		private static PdfImage toPdfImage(int w, int h, int defaultDpi, FullImage fi)
				throws IOException
			{
			try
				{
				PdfImage img = null;
				try
					{
					// If the raw data is rejected with a RuntimeException, it is converted with
					// filter list {1} and tried once more. A second failure propagates, and
					// ImageFormatException becomes an IOException.
					img = PdfImage.getInstance(fi.getData());
					}
				catch (RuntimeException ex)
					{
					// convert the bitmap and try again
					fi = ImageHandler.bitmapToBitmap(fi.getData(), fi.getFormat(),
							new int[]{1}, defaultDpi, defaultDpi, w, h);
					img = PdfImage.getInstance(fi.getData());
					}
				return img;
				}
			catch (ImageFormatException e)
				{
				throw new IOException(e.getMessage());
				}
			}


		/**
		 * Return the length of the given string in this font.
		 *
		 * @param bulletChar    bullet character to get text width of.
		 * @param str     text to get text width for.
		 */
		public int getTextWidth(ElementChar bulletChar, String str)
			{
			try
				{
				BaseFont bf = getFont(bulletChar.getFontRef().getFontName(), bulletChar.isBold(), bulletChar.isItalic(), bulletChar.getRenderSize(), true, fitsCodePage(str)).getBaseFont();
				// Empty strings and text that is not small caps are measured in one pass. The
				// result is in twips, so a 36 point width returns 720.
				if (!bulletChar.isSmallCaps() || str.length() == 0)
					return (int) (bf.getTextWidth(str, bulletChar.getFontSize() / 2.0f) * 20);

				// measure each run of lower case and of upper case characters separately.
				float length = 0;
				boolean isLowerCase = Character.isLowerCase(str.charAt(0));
				StringBuffer buf = new StringBuffer();
				for (int index = 0; index < str.length(); index++)
					{
					if (isLowerCase == Character.isLowerCase(str.charAt(index)))
						buf.append(str.charAt(index));
					else
						{
						// measureSegment empties buf, so the current character then starts the
						// next run.
						length += measureSegment(bulletChar, bf, buf);
						buf.append(str.charAt(index));
						isLowerCase = Character.isLowerCase(str.charAt(index));
						}
					}
				if (buf.length() > 0)
					length += measureSegment(bulletChar, bf, buf);
				else
					Assertions.trap();
				return (int) (length * 20.0f);
				}
			catch (Exception e)
				{
				// Any failure, including a font error, makes the width 0 rather than stopping the
				// output.
				log.info("Could not get text width of bullet", e);
				return 0;
				}
			}

		private float measureSegment(ElementChar bulletChar, BaseFont bf, StringBuffer buf)
			{
			float fontSize = bulletChar.getFontSize() / 2.0f;
			String str = buf.toString();
			float length = bf.getTextWidth(str, fontSize);
			// The caller relies on the buffer being cleared here.
			buf.delete(0, buf.length());
			return length;
			}

		public void moveTo(float x, float y)
			{
			content.moveTo(x, y);
			}

		public void closePathStroke()
			{
			content.closePathStroke();
			}

		public void lineTo(float x, float y)
			{
			content.lineTo(x, y);
			}

		public void saveState()
			{
			content.saveState();
			}

		public void strokePath()
			{
			content.stroke();
			}

		public void setLineWidth(float st)
			{
			content.setLineWidth(st);

			}

		public void setStrokeColor(int rm, int gr, int bl)
			{
			content.setStrokeColor(rm, gr, bl);
			}

		public void setLineDash(float unitsOn, float unitsOff, float phase)
			{
			content.setLineDash(unitsOn, unitsOff, phase);
			}

		public void setHairlineWidth()
			{
			// The hairline is a line of width 0.
			content.setHairlineWidth(0);
			}

		public void setFillColor(int rm, int gr, int bl)
			{
			content.setFillColor(rm, gr, bl);
			}

		public void addRectangle(float x, float y, float w, float h)
			{
			content.rectangle(x, y, w, h);
			}

		public void drawOutlinedRect(float x, float y, float w, float h, int red, int green, int blue)
			{
			// A line width of 0 draws the thinnest line the device can show. The rectangle is
			// filled with and stroked in the same colour on the under-content.
			float border = 0;
			underContent.setLineWidth(border);
			underContent.setFillColor(red, green, blue);
			underContent.setStrokeColor(red, green, blue);
			underContent.rectangle(x, y, w, h);
			underContent.stroke();
			}

		}
