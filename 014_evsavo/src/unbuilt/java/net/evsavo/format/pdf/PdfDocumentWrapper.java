package net.evsavo.format.pdf;

import com.itextpdf.text.BadElementException;
import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Font;
import com.itextpdf.text.FontFactory;
import com.itextpdf.text.Image;
import com.itextpdf.text.Phrase;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.BaseFont;
import com.itextpdf.text.pdf.ColumnText;
import com.itextpdf.text.pdf.ICC_Profile;
import com.itextpdf.text.pdf.PdfAConformanceLevel;
import com.itextpdf.text.pdf.PdfAWriter;
import com.itextpdf.text.pdf.PdfAction;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfDate;
import com.itextpdf.text.pdf.PdfDestination;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfImportedPage;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfOutline;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfString;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.RadioCheckField;
import com.itextpdf.text.pdf.TextField;

import java.awt.Color;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.evsavo.graphics.PdfGraphics;
import net.evsavo.document.DocHeader;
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
import net.evsavo.env.OutputLimitationException;
import net.evsavo.env.SystemWrapper;
import net.evsavo.env.EvsavoWrapper;
import net.evsavo.env.Logger;
import net.evsavo.env.image.ImageHandler;
import net.evsavo.env.Debug;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.format.TemplateParseException;
import net.evsavo.format.drawingml.shape.ShapeDrawer;
import net.evsavo.format.htm.HtmlImage;
import net.evsavo.util.FullImage;
import net.evsavo.util.PdfFormUtils;
import net.evsavo.util.Units;
import net.evsavo.xmlreport.LoadStream;
import net.evsavo.xmlreport.ProcessPdf;
import net.evsavo.xmlreport.ProcessPdfAPI;
import net.evsavo.xmlreport.ProcessReport;
import net.evsavo.xmlreport.SystemProperties;
import net.evsavo.xmlreport.EvsavoReports;
import net.evsavo.xmlreport.PropertyValue;
import net.evsavo.xmlreport.FontNameChecker;

/**
 * Writes a document to PDF using iText.
 */
public class PdfDocumentWrapper extends PdfFontMapper {
	public static final int SECURITY_PRINT = 2;

	public static final int ALIGN_CENTER_CODE = 0x0003;

	public static final int ALIGN_RIGHT_CODE = 0x0003;

	/** Regular style */
	public static final int STYLE_NONE = 0x00;

	/** Bold style */
	public static final int STYLE_BOLD = 0x01;

    /** Italic style */
	public static final int STYLE_ITALIC = 0x02;

	public static final int ENCRYPTION_AES_128 = 3;

	public static final int KEY_LENGTH_128 = 8;

	public static final float FONT_SCALE_LIMIT = 10000000.0f;

    public static final int DEFAULT_LEVEL = 0;

	// PDF information
	protected Document document2 = null;

	/** the graphics content for the current page */
	public PdfContentByte content = null;

	/** the graphics content for the current page, but below the text. */
	private PdfContentByte underContent = null;

	protected PdfWriter pdfWriter = null;

    /** The outline hierarchy level currently active. */
    private int currentTocLevel = -1;

    /** The outline list. */
    private List<PdfOutline> outlines = new ArrayList<>();

    private Map imageCache = new HashMap();

	/** If set, closing documents is serialized so only one runs at a time. */
	private static boolean synchronizedOutput = false;

    /** Map from font name to the style for which we already checked whether the "normal" version is installed. */
	private static Map<String, Integer> fontStyles = new HashMap<>();

	static {
		try {
			synchronizedOutput = SystemProperties.Props.getBoolean("synchronized");
		}
		catch (Exception e) {
		}
	}

	protected static Logger logger2 = Logger.getLogger(PdfDocumentWrapper.class);

	/**
	 * Create an PDF from the doc passed in.
	 * @param rtfDoc - the doc to parse
	 * @param file - the stream to write the output file to
	 * @param process - status of the process
	 * @param rgbTransparencyBlending - passed to the writer
	 * @throws IOException - on any error
	 */
	public PdfDocumentWrapper(net.evsavo.document.Document rtfDoc, OutputStream file, ProcessPdf process, boolean rgbTransparencyBlending)
			throws IOException {
		try {
			transparencyDisabled = process.isPdfA();
			setUseUnicodeCmaps(process.getProperties().getBoolean("asian.support"));

			// Both flags are static and apply to every iText document and reader in the JVM, not
			// only this one. Reading ignores owner-password restrictions so that protected PDFs
			// can be imported as pages.
			com.itextpdf.text.Document.compress = process.getCompressionLevel() != 0;
			PdfReader.unethicalreading = true;

			Rectangle page = new Rectangle(0, 0, rtfDoc.getDocHeader().getDefaultSection().getPageWidth().getValue() / 20f, rtfDoc.getDocHeader().getDefaultSection().getPageHeight()
					.getValue() / 20f);
			if ((rtfDoc.getDocHeader().getBackgroundColor() != null)) {
				BaseColor color = rtfDoc.getDocHeader().getBackgroundColor().getColor(rtfDoc.getDocHeader().getTheme()).getITextColor();
				page.setBackgroundColor(color);
			}
			document2 = new Document(page, rtfDoc.getDocHeader().getDefaultSection().getLeftMargin(1) / 20f, rtfDoc.getDocHeader().getDefaultSection().getRightMargin(1) / 20f, rtfDoc.getDocHeader().getDefaultSection().getTopMargin() / 20f, rtfDoc
					.getDocHeader().getDefaultSection().getBottomMargin() / 20f);

			String pdfVer = process.getPdfVersion();
			// The writer must exist before the metadata, security and XMP calls below, and all of
			// them run before document2.open(), because iText rejects encryption changes once the
			// document is open.
			createWriter(file);

			// Only a three-character version string such as "1.7" is honoured, and its last
			// character ('7') is passed on. Any other length keeps the writer's default version.
			if (pdfVer != null && pdfVer.length() == 3)
				pdfWriter.setPdfVersion(pdfVer.charAt(2));
			pdfWriter.setRgbTransparencyBlending(rgbTransparencyBlending);

			// The caller keeps ownership of the output stream. Closing the document flushes it but
			// leaves it open.
			pdfWriter.setCloseStream(false);
			setAuthorInfo(process);
			setDocumentInfo(process);
			applySecurity(process);

			if (transparencyDisabled) {
				pdfWriter.createXmpMetadata();
			}
			// getDirectContent and getRootOutline are read only after open. The root outline
			// becomes level 0 of the outline list.
			document2.open();

			if (transparencyDisabled) {
				LoadStream stream = loadSrgbProfile();
				ICC_Profile profile = ICC_Profile.getInstance(stream.getStream());
				pdfWriter.setOutputIntents("Custom", "", "http://www.color.org", "sRGB IEC61966-2.1", profile);
				stream.close();
				PdfDictionary parameters = new PdfDictionary();
				parameters.put(PdfName.MODDATE, new PdfDate());
			}
			content = pdfWriter.getDirectContent();
			outlines.add(content.getRootOutline());
			underContent = pdfWriter.getDirectContentUnder();

			fontMappingMode = process.getFontLevel();
			// PDF/A forces mapping mode 2, so fonts go through the embedding paths in getFont
			// regardless of the configured level.
			if (transparencyDisabled)
				fontMappingMode = 2;

			document = rtfDoc;
		}
		catch (DocumentException e) {
			throw new IOException("iTextDocumentWrapper constructor", e);
		}
	}

	/**
	 * Create the pdfWriter.
	 * @param file - the stream to write to
	 * @throws DocumentException on any error
	 */
	protected void createWriter(OutputStream file) throws DocumentException {
		if (transparencyDisabled)
			pdfWriter = PdfAWriter.getInstance(document2, new BufferedOutputStream(file), PdfAConformanceLevel.PDF_A_3B);
		else
			pdfWriter = PdfWriter.getInstance(document2, new BufferedOutputStream(file));
	}

	/**
	 * Set the PDF security based on the process settings.
	 * @param process - the settings
	 * @throws DocumentException
	 */
	private void applySecurity(ProcessPdf process) throws DocumentException {
		if (process.isSecured()) {
			int security = process.getSecurity();
			int permissions = 0;
			// Each set bit in the process security mask adds PDF permission bits. A mask of 0
			// grants no permissions, but encryption is still applied.
			if ((security & 0x2) != 0)
				permissions |= 0x400;
			if ((security & 0x4) != 0)
				permissions |= 0x10;
			if ((security & 0x8) != 0)
				permissions |= 0x4;
			if ((security & 0x10) != 0)
				permissions |= 0x100;
			if ((security & 0x20) != 0)
				permissions |= 0x20;
			if ((security & 0x40) != 0)
				permissions |= 0x8;
			if ((security & 0x80) != 0)
				permissions |= 0x804;
			if ((security & 0x100) != 0)
				permissions |= 0x200;

			int encryptionType;
			// The match ignores case. An unrecognised name falls back to the key length: exactly
			// 128 selects 128-bit RC4, and any other value selects 40-bit.
			switch (process.getEncryption().toUpperCase()) {
			case "RC4-40":
				encryptionType = PdfWriter.STANDARD_ENCRYPTION_40;
				break;
			case "RC4-128":
				encryptionType = PdfWriter.STANDARD_ENCRYPTION_128;
				break;
			case "AES-128":
				encryptionType = PdfWriter.ENCRYPTION_AES_128;
				break;
			default:
				if (process.getKeyLength() == 128)
					encryptionType = PdfWriter.STANDARD_ENCRYPTION_128;
				else
					encryptionType = PdfWriter.STANDARD_ENCRYPTION_40;
				break;
			}
			// The passwords are encoded with the platform default charset, so non-ASCII passwords
			// depend on the JVM's locale settings.
			pdfWriter.setEncryption(process.getUserPassword().getBytes(), process.getOwnerPassword().getBytes(),
					permissions, encryptionType);
		}
	}

	private void setDocumentInfo(ProcessPdfAPI process) {
		if (process.getTitle().length() > 0)
			document2.addTitle(process.getTitle());
		if (process.getSubject().length() > 0)
			document2.addSubject(process.getSubject());
		if (process.getKeywords().length() > 0)
			document2.addKeywords(process.getKeywords());
	}

	private void setAuthorInfo(ProcessReport process) {
		String info = EvsavoWrapper.getProperty("report.embed.info");
		// A per-run property overrides the global one. A null value embeds the engine name and
		// system details, the exact string "off" embeds nothing, and any other value becomes the
		// author.
		if (process.getProperties().getCurrent().containsKey("report.embed.info"))
			info = ((PropertyValue) process.getProperties().getCurrent().get("report.embed.info")).getValue();
		if (info == null) {
			document2.addAuthor(String.format("Fluent Engine %s%s www.reportengine.example", ProcessReport.getVersion(),
					(SystemWrapper.isDotNet() ? " (.net)" : " (java)")));
			document2.addHeader("Fluent.system", String.format("jvm: %s, os: %s, osver: %s",
					System.getProperty("java.specification.version"), System.getProperty("os.name"),
					System.getProperty("os.version")));
			document2.addHeader("Fluent.data.processor", process.getDataProcessorVersion());
		}
		else if (!info.equals("off"))
			document2.addAuthor(info);
	}

	private LoadStream loadSrgbProfile() throws IOException {
		return SystemWrapper.loadResource("sRGB.profile", 31);
	}

	public void setPageBuilder(PageOutputBuilder parent) {
		pageOutputBuilder = parent;
	}

	public int getPageHeightTwips() {
		return (int) (document2.getPageSize().getHeight() * 20);
	}

	public void setPageLayout(int width, int height, int leftMargin, int rightMargin, int topMargin, int bottomMargin,
			RgbColor background) {
		Rectangle rect = new Rectangle(width / 20f, height / 20f);
		if (background != null) {
			BaseColor itextColor = background.getITextColor();
			rect.setBackgroundColor(itextColor);
		}
		document2.setPageSize(rect);
		document2.setMargins(leftMargin / 20f, rightMargin / 20f, topMargin / 20f, bottomMargin / 20f);
	}

	/**
	 * Return the font name to use for these attributes.
	 *
	 * @param fntAttr          The font attributes.
	 * @return The font name.
	 */
	public static String getFontName(FontAttributes fntAttr) {
		FontNameChecker fmt = new FontNameChecker(0, null);
		String fontName = fntAttr.getName();
		fontName = fmt.isAvailable(fontName) ? fontName : fntAttr.getMappedName();
		fontName = FontAttributes.cleanFontName(fontName);
		return fontName;
	}

	/**
	 * Create a font scaled and styled, and embed it in the PDF
	 *
	 * @param origFontName          The name we are looking for - it will be mapped, and looked for.
	 * @param isBold       Should it be bold
	 * @param isItalic     Should it be italic
	 * @param fontSize   The font size in half points
	 * @param needBaseFont       Whether we need a nontrivial base font.
	 * @param codePageOk       Whether we have the code page specified.
	 * @return The font just created.
	 */
	public Font getFont(String origFontName, boolean isBold, boolean isItalic, float fontSize, boolean needBaseFont, boolean codePageOk)
			throws IOException, OutputLimitationException {
		String internalName = "";
		try {
			String mappedName = FontNameMapper.map(origFontName);
			FontAttributes fntAttr = document.getDocHeader().getFontAttributes(mappedName);
			if (fntAttr == null) {
				fntAttr = document.getDocHeader().getFontAttributes(origFontName);
				if (fntAttr == null)
					fntAttr = new FontAttributes(origFontName);
				fntAttr.setMappedName(mappedName);
			}
			internalName = mapFontName(fntAttr, isBold, isItalic);
			String codePage = codePageToEncoding(fntAttr.getCodePage());

			BaseFont bf;
			int style = STYLE_NONE;
			if (isBold) {
				style |= STYLE_BOLD;
			}
			if (isItalic) {
				style |= STYLE_ITALIC;
			}
			// sizes arrive in half points
			fontSize /= 2f;

			// Mode 0 uses the internal mapped name directly and skips all FontFactory lookups.
			// Only PDF/A embeds the font here.
			if (fontMappingMode == 0) {
				try {
					if (transparencyDisabled) {
						bf = BaseFont.createFont(internalName, codePage, true);
					}
					else {
						bf = BaseFont.createFont(internalName, codePage, false);
					}
				}
				catch (RuntimeException re) {
					logger2.warnException(EvsavoReports.getResource("error.itextException", re.toString()), re);
					throw re;
				}
				if (bf == null) {
					Debug.trap();
					String msg = "No BaseFont returned for INTERNAL " + internalName + ", " + codePage;
					logger2.error(msg);
					throw new DocumentException(msg);
				}
				BaseFont baseFont = bf;
				float fontSizeValue = fontSize;
				int fontStyle = style;
				return new Font(baseFont, fontSizeValue, fontStyle);
			}

			String fontName = FontAttributes.cleanFontName(fntAttr.getName());
			// This is the style-suffixed name used when renaming the PostScript font, for example
			// "Arial,BoldItalic" or "Arial,Italic".
			String pdfFontName = fontName;
			if (isBold) {
				pdfFontName += ",Bold";
				if (isItalic) {
					pdfFontName += "Italic";
				}
			} else if (isItalic) {
				pdfFontName += ",Italic";
			}
			Font font;
			try {
				try {
					// Identity-H is tried first when the code page cannot represent the text or
					// mode 2 is active. A failure here is only logged, and the plain code-page
					// attempt follows.
					if ((!codePageOk || fontMappingMode == 2) && isKnownFont(fontName))
					{
						font = FontFactory.getFont(fontName, BaseFont.IDENTITY_H, true, fontSize, style);
						if ((font.getBaseFont() != null) || !needBaseFont) {
							registerFont(pdfFontName, font);
							Font font1 = font;
							return new Font(font1);
						}
					}
				}
				catch (Exception ex) {
					if (ex.getMessage().indexOf("licensing restrictions") != -1) {
						logger2.warn("FontFactory - licensing restrictions disallow font: " + fontName + "; Error: "
								+ ex.toString());
					}
					else {
						logger2.info("FontFactory - could not load font (using IDENTITY_H): " + fontName
								+ "; Error: " + ex.toString());
					}
				}

				font = FontFactory.getFont(fontName, codePage, transparencyDisabled ? true : (fontMappingMode == 2), fontSize, style);
				Debug.trapIf(font == null);
				if ((font != null) && ((font.getBaseFont() != null) || !needBaseFont)) {
					registerFont(pdfFontName, font);
					// Under PDF/A the Symbol font is refused, but this DocumentException is caught
					// by the handler around line 466 and only logged. The method then falls
					// through to the substitute-font path, which throws for PDF/A as well, so the
					// caller still gets an OutputLimitationException.
					if (transparencyDisabled && fontName.equals("Symbol")) {
						String msg = "Embedding font (" + fontName
								+ ") in this PDF/A compliant document is not supported.";
						throw new DocumentException(msg);
					}

					Font font1 = font;
					return new Font(font1);
				}
				else if ((font == null) || (font.getBaseFont() == null)) {
					// This is reached only when the factory font has no BaseFont and one was
					// required. Fonts embedded in the source document are keyed "name:style" (for
					// example "Arial:3" for bold italic), so a match needs the same style bits
					// that were built above.
					BaseFont embeddedBf = document.getDocHeader().embeddedFonts.get(fontName + ":" + style);
					if (embeddedBf != null)
						return new Font(embeddedBf, fontSize, style);
				}
				try {
					// This check runs at most once per font name for the life of the JVM, because
					// fontStyles is static and records the first styled miss. It only logs and
					// never changes the font that is returned.
					if ((font != null) && (font.getBaseFont() == null) && (style != STYLE_NONE)
							&& !fontStyles.containsKey(fontName)) {
						fontStyles.put(fontName, style);
						Font normalFont = FontFactory.getFont(fontName, codePage, transparencyDisabled ? true : (fontMappingMode == 2),
								fontSize, STYLE_NONE);
						if ((normalFont != null) && (normalFont.getBaseFont() != null)) {
							// It is installed, just not in this style - so report it.
							logger2.warn("The font " + fontName
									+ " is installed for normal, but not for bold, italic, and/or BoldItalic");
						}
					}
				}
				catch (Exception e) {
					// This is all an extra attempt at logging, so ignore errors.
					Debug.trap();
				}
			}
			catch (Exception ex) {
				logger2.info("FontFactory - could not load font (CP" + codePage + "): " + fontName
						+ "; Error: " + ex.toString());
			}

			// This is the last resort: the mapped internal name with the document's code page. It
			// is embedded under PDF/A or in mapping mode 2. The substitution warning below is
			// logged once per name and code page.
			bf = BaseFont.createFont(internalName, codePage, transparencyDisabled ? true : (fontMappingMode == 2));

			if (bf == null) {
				Debug.trap();
				String msg = "No BaseFont returned for " + internalName + ", " + codePage;
				logger2.error(msg);
				throw new DocumentException(msg);
			}
			String fullName = fontName + ", " + codePage;
			if (!fontCache.containsKey(fullName)) {
				fontCache.put(fullName, fullName);
				logger2.warn("font (" + fullName + ") not found, will substitute font (" + internalName
						+ ", " + codePage + ")");
			}

			BaseFont baseFont = bf;
			float fontSizeValue = fontSize;
			int fontStyle = style;
			// PDF/A output cannot use a substitute font, so an uninstalled font stops generation
			// here rather than producing non-compliant output.
			if (transparencyDisabled) {
				String msg = "Font not found, please ensure that (" + fullName
						+ ") is installed on your machine to generate PDF/A compliant output.";
				throw new DocumentException(msg);
			}
			return new Font(baseFont, fontSizeValue, fontStyle);
		}
		catch (DocumentException de) {
			String msg = de.getMessage();
			logger2.warn(msg);
			throw new OutputLimitationException(4, msg, de);
		}
		catch (UnsupportedEncodingException uee) {
			String msg = "font: " + origFontName + ", substitute: " + internalName + ", error:"
					+ uee.toString();
			logger2.warn(msg);
			throw new OutputLimitationException(4, msg, uee);
		}
	}

	private void registerFont(String pdfFontName, Font font) {
		// Renaming changes the PostScript name on the shared BaseFont. It is skipped under default
		// mapping. With explicit mapping, an unmapped name is left as it is.
		if (useDefaultMapping || (font.getBaseFont() == null)) {
			return;
		}

		if (autoFontMapping) {
			if (!pdfFontName.equals(font.getBaseFont().getPostscriptFontName()))
				font.getBaseFont().setPostscriptFontName(pdfFontName);
		}
		else {
			pdfFontName = (String) explicitFontMap.get(font.getBaseFont().getPostscriptFontName());
			if (pdfFontName != null) {
				font.getBaseFont().setPostscriptFontName(pdfFontName);
			}
		}
	}

	public ColumnText newColumnText() {
		return new ColumnText(content);
	}

	/**
	 * Draw the phrase at the given location, aligned and rotated.
	 */
	public void showTextAligned(float x, float y, Phrase phrase, int runDirection, float rotation, int algn) {
		ColumnText.showTextAligned(content, algn, phrase, x, y, rotation, runDirection, 0);
	}

	/**
	 * Attach the link to the chunk.
	 * @param chnk - the chunk to add this link to.
	 * @param link - the link
	 */
	public void setChunkLink(Chunk chnk, ElementLink link) {
		PdfAction action;

		if (link.getType() != 1)
			action = new PdfAction(link.getUrl().trim());
		else
			action = PdfAction.gotoLocalPage(link.getUrl().trim(), false);
		chnk.setAction(action);
		chnk.setAccessibleAttribute(PdfName.ALT, new PdfString("A hyperlink to " + link.getUrl().trim()));
	}

	/**
	 * Add a linked mark in the current PDF page. If the mark's name starts with &quot;_Toc&quot; and tocOn
	 * is an index into tocText, add an outline to the list.
	 * @param elem - the element to place (has name and toc level)
	 * @param xMark - place the mark at this x location
	 * @param yMark - place the mark at this y location
	 * @param tocOn - index of the outline text in tocText
	 * @param tocText - the outline texts
	 */
	public void addDestination(ElementMark elem, int xMark, int yMark, int tocOn, String[] tocText) {
		// The y axis is flipped from top-down twips to bottom-up points. For example, on a
		// 792-point page a mark at 1440 twips lands at (15840 - 1440) / 20 = 720.
		PdfDestination destination = new PdfDestination(PdfDestination.XYZ, xMark / 20f, (getPageHeightTwips() - yMark) / 20f,
				0f);

		// Every mark becomes a named destination. Only "_Toc" marks that have outline text also
		// become outlines.
		content.localDestination(elem.getName(), destination);
		if (!elem.getName().startsWith("_Toc"))
			return;
		if (tocOn >= tocText.length)
			return;

		// Outline levels must be contiguous. If a mark skips levels (for example level 3 when only
		// the root is stored), fillOutlineGap first inserts untitled parents so that
		// outlines.get(level - 1) exists.
		if (elem.getTocLevel() > outlines.size()) {
			fillOutlineGap(elem.getTocLevel(), destination);
		}
		addOutline(elem, destination, tocText[tocOn]);
	}

	/** Add an outline to the PDF, a TOC entry. */
	private void addOutline(ElementMark mark, PdfDestination destination, String text)
	{
		// outlines.get(0) is the root outline, and index k holds the latest outline at level k. A
		// new level-k entry hangs under index k-1 and then replaces or appends index k. Levels of
		// 0 or below are ignored.
		int markTocLevel = (mark.getTocLevel() - 1);
		if (markTocLevel < 0)
			return;
		PdfOutline outline = createOutline(outlines.get(markTocLevel), destination, text);
		if (outlines.size() <= mark.getTocLevel()) {
			outlines.add(outline);
		}
		else {
			outlines.set(mark.getTocLevel(), outline);
		}
	}

	/**
	 * Create an outline under the parent outline.
	 */
	private PdfOutline createOutline(PdfOutline parentOutline, PdfDestination destination, String text) {
		return new PdfOutline(parentOutline, destination, text);
	}

	/**
	 * Fill any gaps in the Outline list with untitled outlines.
	 */
	private void fillOutlineGap(int tocLevel, PdfDestination destination) {
		// Example: with only the root stored (size 1) and tocLevel 3, gap is 2. Two untitled
		// outlines are chained below the last entry, leaving size 3 so that level 3 can attach to
		// index 2. All of them point at the same destination.
		int gap = tocLevel - outlines.size();
		PdfOutline parent = outlines.get(outlines.size() - 1);

		for (int i = 0; i < gap; ++i) {
			parent = createOutline(parent, destination, null);
			outlines.add(parent);
		}
	}

	/**
	 * Draw the picture, making it a link if linkOn is set.
	 *
	 * @param elem     - the Picture to draw
	 * @param crop - the crop rectangle to use - crop anything outside this
	 * @param defaultDPI      - dpi to use for bitmaps
	 * @param linkOn   - is this over a link
	 * @param level    - the fixed level in the output
	 */
	public void drawPict(ElementPict elem, RectangleInt crop, int defaultDPI, ElementLink linkOn, int level)
			throws IOException {
		// Embedded PDF data contributes only its first page, placed so that its bottom edge sits
		// at top + height. For example, top 1440 and height 2880 on a 792-point page gives y = 792
		// - 216 = 576.
		if (elem.getPdfData() != null) {
			PdfReader reader = new PdfReader(new ByteArrayInputStream(elem.getPdfData()));
			PdfImportedPage page = null;
			page = pdfWriter.getImportedPage(reader, 1);
			float height = document2.getPageSize().getHeight();
			content.addTemplate(page, elem.getLeft() / 20f, height - (elem.getTop() + elem.getHeight()) / 20f);
			return;
		}

		Image img = getPictImage(elem, elem.getPictureIndex(), defaultDPI);

		if (linkOn != null) {
			PdfAction action;
			if (linkOn.getType() != 1)
				action = new PdfAction(linkOn.getUrl());
			else
				action = PdfAction.gotoLocalPage(linkOn.getUrl(), false);
			// The link rectangle uses the absolute position and scaled size that getPictImage has
			// just set, so it must follow that call.
			content.setAction(action, img.getAbsoluteX(), img.getAbsoluteY(),
					img.getAbsoluteX() + img.getScaledWidth(), img.getAbsoluteY() + img.getScaledHeight());
		}

		try
		{
			PdfContentByte cb = content;
			// The clip is wrapped in save and restore so that it applies only to this image.
			// newPath ends the clipping path without painting it.
			if (crop != null) {
				cb.saveState();
				cb.rectangle(
						crop.x / 20f,
						document2.getPageSize().getHeight() - crop.getBottom() / 20f,
						crop.width / 20f,
						crop.height / 20f);
				cb.clip();
				cb.newPath();
			}
			if (transparencyDisabled) {
				img.setSmask(false);
			}
			cb.addImage(img);

			if (crop != null) {
				cb.restoreState();
			}
		}
		catch (DocumentException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Return the Image object corresponding to this Picture.
	 * @param elem - the picture element
	 * @param imageIndex - the image index to cache it under
	 * @param defaultDPI      - dpi to use for bitmaps
	 * @return the Image object
	 */
	private Image getPictImage(ElementPict elem, int imageIndex, int defaultDPI) throws IOException {
		RectangleInt rectImage = elem.getImageRect();

		Image img;
		Integer key = imageIndex;
		// The cache key is the picture index alone. The first call's size and DPI decide the
		// bitmap used for every later draw of that index. The shared Image is re-scaled and
		// re-positioned on each call.
		if (imageCache.containsKey(key))
			img = (Image) imageCache.get(key);
		else {
			img = getImage(document.getDocHeader(), elem, rectImage.getWidth(), rectImage.getHeight(), defaultDPI);
			imageCache.put(key, img);
		}

		img.scaleAbsolute(rectImage.getWidth() / 20f, rectImage.getHeight() / 20f);
		float height = document2.getPageSize().getHeight();
		// The image is positioned by its bottom-left corner in bottom-up points, hence the
		// subtraction of the scaled height.
		img.setAbsolutePosition(rectImage.getX() / 20f, height - rectImage.getY() / 20f - img.getScaledHeight());
		return img;
	}

	void drawShape(ElementShape shape, Theme theme) {
		ShapeDrawer drawer = ShapeDrawer.select(shape, theme);
		int lw = shape.getLineWidth();
		int lwTwips = Units.toTwips((float) lw);
		// Line width, and the larger head and tail arrow sizes, are added to the template size.
		// This keeps strokes and arrows inside the template bounds.
		int total_width_twips = shape.getWidth() + lwTwips;
		int total_height_twips = shape.getHeight() + lwTwips;
		int maxArrowHeight = 0;
		if (shape.hasArrows()) {
			maxArrowHeight = Units.toTwips((float)Math.max(shape.getHeadArrow().getHeight(), shape.getTailArrow().getHeight()));
			int maxArrowWidth = Units.toTwips((float)Math.max(shape.getHeadArrow().getWidth(), shape.getTailArrow().getWidth()));
			total_height_twips += maxArrowHeight;
			total_width_twips += maxArrowWidth;
		}

		// size in points, rounded up
		int width = (int) Math.ceil(total_width_twips  / 20.);
		int height = (int) Math.ceil(total_height_twips / 20.);

		PdfGraphics graphics = new PdfGraphics(width, height, content);
		double sx = (double)width / (Units.fromTwips(total_width_twips) + (double)lw*2);
		double sy = (double)height / (Units.fromTwips(total_height_twips) + (double)lw*2);
        graphics.scale(sx, sy);
		drawer.draw(graphics);
		graphics.dispose();
		// Vertical placement uses the larger of the shape height and half the arrow height.
		content.addTemplate(graphics.getTemplate(), shape.getLeft() / 20f,
				document2.getPageSize().getHeight() - shape.getTop() / 20f - Math.max(shape.getHeight(), maxArrowHeight/2) / 20f);
	}

	/**
	 * Add the pages of another PDF to the output stream.
	 * @param elem - the element defining the other pdf to insert.
	 * @param sectOn - the current section (its page size is restored afterwards)
	 * @param insertNewPage - if false, the first page is broken with the alternate page break.
	 * @param handleHeaderAndFooter - method in Document to draw header and footer
     */
	public void addPdfPages(ElementPdf elem, ElementSection sectOn, boolean insertNewPage, Runnable handleHeaderAndFooter) throws IOException, OutputLimitationException {
		int pageWidth = sectOn.getPageWidth().getValue();
		int pageHeight = sectOn.getPageHeight().getValue();

		for (int pageNum = 1; pageNum <= elem.getPageCount(); ++pageNum) {
			PdfImportedPage page = pdfWriter.getImportedPage(elem.getReader(), pageNum);
			// Points are converted to twips and rounded, so 612 points becomes 12240. At 90 or 270
			// degrees the sides are swapped, so the comparison uses the displayed orientation.
			int width = (int) ((page.getWidth()) * 20.0 + 0.5);
			int height = (int) ((page.getHeight()) * 20.0 + 0.5);
			int rotation = elem.getReader().getPageRotation(pageNum);
			boolean landscape = ((rotation == 90) || (rotation == 270));
			if (landscape) {
				int tmp = width;
				width = height;
				height = tmp;
			}

			if ((pageWidth != width) || (pageHeight != height)) {
				// The new size must be set before the page break, since iText applies a page size
				// at the next new page.
				document2.setPageSize(new Rectangle(width / 20f, height / 20f));
                pageWidth = width;
                pageHeight = height;
			}

			try {
				if ((pageNum == 1) && !insertNewPage) {
					if (!insertNewPage) {
						pageOutputBuilder.breakFirstPage(false, false, true, false);
					}
				}
				else {
					pageOutputBuilder.breakPage(false, false, true);
				}
			}
			catch (TinyException | TemplateParseException e) {
				throw new IOException(e.getMessage(), e);
			}

            // Header and footer are drawn after the break so that they land on the imported page,
            // beneath the imported content.
            handleHeaderAndFooter.run();

			// Each matrix rotates the imported page back to upright within the swapped width and
			// height. Other rotation values are placed untransformed.
			switch (rotation) {
			case 90:
				content.addTemplate(page, 0, -1, 1, 0, 0, height / 20f);
				break;

			case 180:
				content.addTemplate(page, -1, 0, 0, -1, width / 20f, height / 20f);
				break;

			case 270:
				content.addTemplate(page, 0, 1, -1, 0, width / 20f, 0);
				break;

			default:
				content.addTemplate(page, 0, 0);
				break;
			}
		}

		// The section's own size is restored for the pages that follow, taking effect at the next
		// new page.
		if ((pageWidth != sectOn.getPageWidth().getValue()) || (pageHeight != sectOn.getPageHeight().getValue())) {
			document2.setPageSize(new Rectangle(sectOn.getPageWidth().getValue() / 20f, sectOn.getPageHeight().getValue() / 20f));
		}
	}

	public void addTextField(float llx, float lly, float urx, float ury, ElementParaProps paraProps, ElementChar charProps, String name, String text, boolean multiLine,
							 boolean enabled) throws IOException, OutputLimitationException {
		TextField textField = new TextField(pdfWriter, new Rectangle(llx, lly, urx, ury), name);
		if (paraProps != null) {
			// Alignment codes 'c' and 'r' map to centre and right. Any other code is treated as
			// left.
			char horiz = paraProps.getAlignment().getCode();
			textField.setAlignment((horiz == 'c') ? Element.ALIGN_CENTER : ((horiz == 'r') ? Element.ALIGN_RIGHT : Element.ALIGN_LEFT));
		}
		if (charProps != null) {
			// Font sizes are stored in half points, so 20 becomes 10 points.
			textField.setFontSize(charProps.getFontSize() / 2f);
		}
		if ((text != null) && (text.length() > 0)) {
			textField.setDefaultText(text);
			textField.setText(text);
		}
		if (multiLine) {
			textField.setOptions(TextField.MULTILINE);
		}
		if (!enabled) {
			textField.setOptions(multiLine ? TextField.MULTILINE | TextField.READ_ONLY : TextField.READ_ONLY);
		}
		try {
			pdfWriter.addAnnotation(textField.getTextField());
		}
		catch (DocumentException e) {
			throw new OutputLimitationException(3, e.getMessage(), e);
		}
	}

	public void addComboField(float llx, float lly, float urx, float ury, String name, int indexSelected, String[] choices,
			boolean enabled, ElementChar formatting) throws IOException, OutputLimitationException {
		TextField textField = new TextField(pdfWriter, new Rectangle(llx, lly, urx, ury), name);
		textField.setChoices(choices);
		// An index outside the choices leaves the combo box with no selection or default text.
		if ((0 <= indexSelected) && (indexSelected < choices.length)) {
			textField.setDefaultText(choices[indexSelected]);
			textField.setChoiceSelection(indexSelected);
		}
		if (!enabled) {
			textField.setOptions(TextField.READ_ONLY);
		}
		try {
			if (formatting != null)
				textField.setFontSize(formatting.getFontSize() / 2f);
			pdfWriter.addAnnotation(textField.getComboField());
		}
		catch (DocumentException e) {
			throw new OutputLimitationException(3, e.getMessage(), e);
		}
	}

	/**
     * Add the checkbox to the document.
	 * @param llx lower left x
	 * @param lly lower left y
	 * @param urx upper right x
	 * @param ury upper right y
	 * @param form the checkbox element
     */
    public void addCheckBox(float llx, float lly, float urx, float ury, IElementFormCheckBox form) throws IOException, OutputLimitationException {
        RadioCheckField checkbox = new RadioCheckField(pdfWriter, new Rectangle(llx, lly, urx, ury), form.getName(), "checked");

		CheckBoxText checkBoxText = PdfFormUtils.getCheckBoxText(form);

		// Without check-box text, a cross mark is drawn. Otherwise the supplied text and font are
		// used as the check glyph.
		if (checkBoxText == null) {
			checkbox.setCheckType(RadioCheckField.TYPE_CROSS);
		}
		else {
			checkbox.setText(checkBoxText.getText());
			checkbox.setFont(checkBoxText.getFont());
		}

        checkbox.setBorderWidth(1.0f);

		// Border and mark share the font colour, defaulting to black when none is set.
		Color javaColor = (form.getFormatting().getFontColor() != null) ? new Color(form.getFormatting().getFontColor().getColor().getRgb()) : Color.black;
		BaseColor itextColor = PdfFormUtils.toBaseColor(javaColor);
		checkbox.setBorderColor(itextColor);
		checkbox.setTextColor(itextColor);

		checkbox.setBackgroundColor(BaseColor.WHITE);
		checkbox.setChecked(form.isChecked());
        if (!form.isEnabled()) {
			checkbox.setOptions(TextField.READ_ONLY);
        }

		try {
			pdfWriter.addAnnotation(checkbox.getCheckField());
		}
		catch (DocumentException e) {
			throw new OutputLimitationException(3, e.getMessage(), e);
		}
	}

	/**
	 * Close the file.
	 */
	public void close() {
		// The flag is read once when the class loads. A missing or unreadable property leaves it
		// false. When it is set, closes from all instances are serialised on the class lock.
		if (synchronizedOutput) {
			synchronized (PdfDocumentWrapper.class) {
				document2.close();
			}
		}
		else
			document2.close();
	}

	public void writeBlankText() throws IOException, OutputLimitationException {
		content.beginText();
		// 24 half points asks for the same 12 points that is set on the content just below.
		BaseFont bf = getFont(document.getDocHeader().getDefaultFont().getName(), false, false, 24, true, true).getBaseFont();
		content.setFontAndSize(bf, 12);
		content.showTextAligned(0, " ", 0, 0, 0);
		content.endText();
	}

	public void newPage() {
		document2.newPage();
    }

    /**
     * Draw the background image centered on the page, scaled to cover it.
     * @param defaultDPI - the dpi to render at
     * @param sectOn - the current section (size of image)
     */
    public void drawBackgroundImage(int defaultDPI, ElementSection sectOn) throws IOException {
		Image img = loadBitmapImage(document.getDocHeader(), sectOn.getBackgroundImage().getPictureIndex(), sectOn.getPageWidth().getValue(), sectOn.getPageHeight().getValue(), defaultDPI);
        // A landscape image is scaled to the page height, and a portrait or square one to the page
        // width. It is then centred with negative offsets. For example, a 1000x500 image on a
        // 612x792 page scales by 158.4% to 1584 wide, so x = -486.
        if (img.getPlainHeight() < img.getPlainWidth()) {
            float pctH = document2.getPageSize().getHeight() / img.getPlainHeight() * 100;
            img.scalePercent(pctH);
        }
        else {
            float pctW = document2.getPageSize().getWidth() / img.getPlainWidth() * 100;
            img.scalePercent(pctW);
        }

        float dW = img.getScaledWidth() - document2.getPageSize().getWidth();
        float imgX = 0 - (dW / 2);
        float dH = img.getScaledHeight() - document2.getPageSize().getHeight();
        float imgY = 0 - (dH / 2);
        img.setAbsolutePosition(imgX, imgY);

        try {
            // The background goes on the under layer, so all other page content draws over it.
            underContent.addImage(img);
        }
        catch (DocumentException e) {
            throw new RuntimeException(e);
        }
    }

	/** Type list for bitmap to bitmap. */
	private static final int[] bitmapFormatsPrimary = new int[] {1, 4, 5, 2, 3, 6, 7};

	/**
	 * Alternate list to try if first translation fails for the image types.
	 */
	private static final int[] bitmapFormatsFallback = new int[] {1, 4, 5, 2, 3};

	/**
	 * Load a bitmap image.
	 *
	 * @param docHeader        header file
	 * @param docHeaderPicInd     the picture to add
	 * @param imageWidthTwips  the display width in twips (the picture will be scaled to this width)
	 * @param imageHeightTwips the display height in twips (the picture will be scaled to this height)
	 * @param dpi              the dpi
	 * @return an image that is scaled to the sizes passed in
	 */
	protected static Image loadBitmapImage(DocHeader docHeader, int docHeaderPicInd, int imageWidthTwips, int imageHeightTwips,
			int dpi) throws IOException {
		DocHeader.PictData pict = docHeader.getPicture(docHeaderPicInd);

		FullImage fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getFormat(), bitmapFormatsPrimary,
				dpi, dpi, imageWidthTwips, imageHeightTwips);

		// format 6 must start with this marker byte, else retry with the fallback list
		if (fi.getFormat() == 6) {
			// When the first byte of a format-6 result does not match, the conversion is repeated
			// with the fallback list, which excludes formats 6 and 7.
			if (fi.getData()[0] != -41) {
				fi = ImageHandler.bitmapToBitmap(pict.getData(), pict.getFormat(), bitmapFormatsFallback,
						dpi, dpi, imageWidthTwips, imageHeightTwips);
			}
		}
		return toItextImage(imageWidthTwips, imageHeightTwips, dpi, fi);
	}

	/**
	 * Load an image.
	 *
	 * @param docHeader        header file
	 * @param elem  the picture to add
	 * @param imageWidthTwips  the display width in twips (the picture will be scaled to this width)
	 * @param imageHeightTwips the display height in twips (the picture will be scaled to this height)
	 * @param dpi              the dpi
	 * @return an image that is scaled to the sizes passed in
	 */
	private static Image getImage(DocHeader docHeader, ElementPict elem, int imageWidthTwips, int imageHeightTwips,
			int dpi) throws IOException {
		DocHeader.PictData pict = docHeader.getPicture(elem.getPictureIndex());
		FullImage fi;

		// Metafiles are rasterised at the display size. All other formats use the element's own
		// full image at its image rectangle.
		if (HtmlImage.isMetafile(pict.getFormat()))
			return loadBitmapImage(docHeader, elem.getPictureIndex(), imageWidthTwips, imageHeightTwips, dpi);

		fi = elem.getFullImage(docHeader);
		RectangleInt rectImage = elem.getImageRect();
		return toItextImage(rectImage.getWidth(), rectImage.getHeight(), dpi, fi);
	}

	private static Image toItextImage(int imageWidthTwips, int imageHeightTwips, int dpi, FullImage fi)
			throws IOException {
		try {
			try {
				// The retry converts to format 1 once. A second failure propagates, and a
				// BadElementException surfaces as an IOException without its cause.
				return Image.getInstance(fi.getData());
			}
			catch (RuntimeException ex) {
				// iText could not read it, so convert it and try again.
				fi = ImageHandler.bitmapToBitmap(fi.getData(), fi.getFormat(), new int[]{1},
						dpi, dpi, imageWidthTwips, imageHeightTwips);
				return Image.getInstance(fi.getData());
			}
		}
		catch (BadElementException e) {
			throw new IOException(e.getMessage());
		}
	}

	/**
	 * Return the width in twips of the specified text.
	 * @param bulletChar - points to the default character (so we can change fonts)
	 * @param text - the text
	 * @return - the width in twips of the text in the specified font
	 */
	public int getTextWidth(ElementChar bulletChar, String text) {
		float length;

		try {
			BaseFont bf = getFont(bulletChar.getFontInfo().getFontName(), bulletChar.isBold(), bulletChar.isItalic(), bulletChar.getScaledFontSize(),
					true, containsChar(text)).getBaseFont();
			// Width is measured at the unscaled size in half points, converted to points, and
			// returned in twips (points × 20, truncated).
			if (!bulletChar.isSmallCaps() || (text.length() == 0))
				return (int) (bf.getWidthPoint(text, bulletChar.getFontSize() / 2f) * 20);

      // Measure each run of same-case characters separately and sum the widths.
      boolean isLowerCase = Character.isLowerCase(text.charAt(0));
      StringBuffer buf = new StringBuffer();
      length = 0f;
      for (int index = 0; index < text.length(); index++) {
          if (isLowerCase == Character.isLowerCase(text.charAt(index)))
              buf.append(text.charAt(index));
          else {
              length += measureSegment(bulletChar, bf, buf);
              buf.append(text.charAt(index));
              isLowerCase = Character.isLowerCase(text.charAt(index));
          }
      }
      if (buf.length() > 0)
          length += measureSegment(bulletChar, bf, buf);
      else
          Debug.trap();

        }
        catch (Exception e) {
            logger2.infoException("Could not get text width of bullet", e);
            return 0;
        }

		return (int) (length * 20);
    }

    /**
     * Calculate the width of a section of text, and reset the buffer.
     */
    private float measureSegment(ElementChar bulletChar, BaseFont bf, StringBuffer buf) {
      float fontSize = bulletChar.getFontSize() / 2f;
		String subText = buf.toString();
        float length = bf.getWidthPoint(subText, fontSize);
		buf.delete(0, buf.length());
        return length;
    }

	public void lineTo(float x, float y) {
		content.lineTo(x, y);
	}

	public void beginPath() throws IOException {
	}

	public void strokePath() {
		content.stroke();
	}

	public void moveTo(float x, float y) {
		content.moveTo(x, y);
	}

	public void closePath() {
		content.closePath();
	}

	public void fillAndStrokePath() {
		content.fillStroke();
	}

	public void setLineWidth(float width) {
		content.setLineWidth(width);
	}

	public void setStrokeColor(int red, int green, int blue) {
		content.setRGBColorStroke(red, green, blue);
	}

	public void setLineDash(float unitsOn, float unitsOff, float phase) {
		content.setLineDash(unitsOn, unitsOff, phase);
	}

	public void clearLineDash() {
		// A zero phase with no dash array restores solid lines.
		content.setLineDash(0f);
	}

	public void setFillColor(int red, int green, int blue) {
		content.setRGBColorFill(red, green, blue);
	}

	public void drawRect(float x, float y, float w, float h) {
		content.rectangle(x, y, w, h);
	}

	public void fillRect(float x, float y, float w, float h, int red, int green, int blue) {
		// The stroke is drawn at width 0 in the fill colour, on the under layer, so the
		// rectangle's outline matches its fill.
		underContent.setLineWidth(0f);
		underContent.setRGBColorFill(red, green, blue);
		underContent.setRGBColorStroke(red, green, blue);
		underContent.rectangle(x, y, w, h);
		underContent.fillStroke();
	}
}
