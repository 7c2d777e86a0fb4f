package net.evsavo.format.pdf;

import com.itextpdf.text.FontFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import net.evsavo.document.Document;
import net.evsavo.document.FontAttributes;
import net.evsavo.env.Logger;
import net.evsavo.format.PageOutputBuilder;
import net.evsavo.xmlreport.SystemProperties;

public class PdfFontMapper
{


		  /** Font cache, shared by all instances. */
		  protected static Map fontCache = new HashMap();


		  /** Disable Transparency */
		  protected boolean transparencyDisabled;

		  /** the pdf page output builder */
		  protected PageOutputBuilder pageOutputBuilder;

		  /** The pdf document */
		  protected Document document;

		  /** Font mapping mode. When non-zero, font names are matched against the known aliases. */
		  protected int fontMappingMode = 0;

		  /** Flag indicating whether to use Cmaps that map to Unicode instead of
		   *  Asian font specific Cmaps */
		  private boolean useUnicodeCmaps = true;

		  /** True when the "pdf.font_mapping" property sets no mapping. That property is in the form
		   * "inFontName=outFontName" for each rule, delimited by a ";", or "auto", or "none".
		   * For example:
		   * "Times New Roman=Times-Roman;Arial=Helvetica;Fooga BoogaBold=Times-BoldItalic"
		   */
		  protected static boolean useDefaultMapping = true;

		  /** Flag indicating whether to use auto font mapping (use closest match) or just Arial Times Courier. */
		  protected static boolean autoFontMapping = false;

		  /** Explicit mapping of fonts. */
		  protected static Map explicitFontMap = new HashMap();

	  /**
	   * The possible aliases for the font Courier.
	   */
	  private static String[] courierAliases = {"Courier", "CourierNew", "Courier New", "Courier Old", "CourierPSMT" };

	  /**
	   * The possible aliases for the font Helvetica.
	   */
	  private static String[] helveticaAliases = { "Helvetica", "Arial", "ArialMT" };

	  /**
	   * The possible aliases for the font Times.
	   */
	  private static String[] timesAliases = {
		"Times-Roman", "Times Roman", "Times New Roman", "TimesNewRoman", "TimesNewRomanPS", "TimesNewRomanPSMT"
	  };

	  /**
	   * The possible aliases for the font Symbol.
	   */
	  private static String[] symbolAliases = { "Symbol" };

	  /**
	   * The possible aliases for the font ZapfDingbats.
	   */
	  private static String[] zapfDingbatsAliases = { "ZapfDingbats" };

	  /**
	   * A group of all the font aliases.
	   */
	  private static String[][] fontAliasGroups = {
		courierAliases, helveticaAliases, timesAliases, symbolAliases, zapfDingbatsAliases
	  };

	  /**
	   * The styles for the font Courier.
	   */
	  private static String[] courierStyles =
		{"Courier", "Courier-Bold", "Courier-Oblique", "Courier-BoldOblique"};

	  /**
	   * The styles for the font Helvetica.
	   */
	  private static String[] helveticaStyles =
		{"Helvetica", "Helvetica-Bold", "Helvetica-Oblique", "Helvetica-BoldOblique"};

	  /**
	   * The styles for the font Times.
	   */
	  private static String[] timesStyles =
		{"Times-Roman", "Times-Bold", "Times-Italic", "Times-BoldItalic"};

	  /**
	   * A group of all the font styles.
	   */
	  private static String[][] standardFontStyles = {courierStyles, helveticaStyles, timesStyles};

	  /**
	   * Returns true if and only if the specified font is registered with iText
	   * or is a known CJK font.
	   * @param fontName The name of the font to search for.
	   * @return true if and only if the specified font is known. */
	  protected boolean isKnownFont(String fontName)
	  {
		// A name in the CJK list counts as known even when FontFactory does not list it.
		if (FontFactory.contains(fontName))
		  return true;

		return isCjkFont(fontName);
	  }

	  /**
	   * CJK font names.
	   */
	  private String[] cjkFontNames = {
		  "HeiseiMin-W3"			,
		  "HeiseiKakuGo-W5"		, // Japanese
		  "KozMinPro-Regular"		,
		  "STSong-Light",	// Simplified Chinese
		  "STSongStd-Light",
		  "MHei-Medium", // Traditional Chinese, Chinese Big 5
		  "MSung-Light",
		  "MSungStd-Light",
		  "HYGoThic-Medium", // Korean
		  "HYSMyeongJo-Medium" ,
		  "HYSMyeongJoStd-Medium" ,

		  // Windows TTF
		  "Yu Gothic",
		  "SimSun",
		  "MingLiU-ExtB",
		  "Malgun Gothic",
		  "Lucida Sans Unicode",
		  "Arial Unicode MS",
		  "MS Mincho",
		  "PMingLiU",
	  };

	  /**
	   * Returns true if and only if the specified font is in the list of known CJK fonts.
	   * @param fontName The name of the font to search for.
	   * @return true if and only if the specified font is a known CJK font.
	   */
	  protected boolean isCjkFont(String fontName)
	  {
		// search for any of the known ASIAN fonts
		for (int ind = 0; ind < cjkFontNames.length; ind++)
		{
		  // Exact, case-sensitive match, unlike the case-insensitive comparisons in mapFontName.
		  if (cjkFontNames[ind].equals(fontName))
			return true;
		}
		return false;
	  }

	  /**
	   * Gets the PDF name of the font. If unknown, Helvetica is used.
	   *
	   * @param fontAttributes the font attributes.
	   * @param isBold <code>true</code> if the font is bold.
	   * @param isItalic <code>true</code> if the font is italic.
	   * @return the PDF font name. If unknown, Helvetica is used.
	   */
	  protected String mapFontName(FontAttributes fontAttributes, boolean isBold, boolean isItalic)
	  {
		String font;
		String fontName = FontAttributes.normalizeFontName(fontAttributes.getFontName());

		// Pick the Courier, Times, or Helvetica equivalent from the font family.

		switch (fontAttributes.getFamily())
		{
		  // Family 3 gives Courier and 6 gives Times-Roman. Any other value, 4 included, falls to
		  // Helvetica.
		  case 3:
			font = "Courier";
			break;
		  case 6:
			font = "Times-Roman";
			break;
		  case 4:
		  default:
			font = "Helvetica";
			break;
		}

		// Charset 2 overrides the family choice. Only a name equal to "symbol" in any case gives
		// Symbol; every other name gives ZapfDingbats.
		if (fontAttributes.getCharset() == 2)
		{
		  if (fontName.compareToIgnoreCase("symbol") == 0)
			font = "Symbol";
		  else
			font = "ZapfDingbats";
		}

		// Overrides both the family choice and the charset-2 choice with the first entry of the
		// matching alias group. For example "arialmt" becomes "Helvetica". The break only leaves
		// the inner loop, but each alias appears in just one group, so at most one group matches.
		if (fontMappingMode != 0)	// if needed, map to the closest of the known aliases
		{
		  for (int ind = 0; ind < fontAliasGroups.length; ind++)
		  {
			for (int chk = 0; chk < fontAliasGroups[ind].length; chk++)
			{
			  if (fontAliasGroups[ind][chk].compareToIgnoreCase(fontName) == 0)
			  {
				font = fontAliasGroups[ind][0];
				break;
			  }
			}
		  }
		}


		// the font name is now one of the standard three font names (or Symbol/ZapfDingbats).
		//  Add any Bold/Italic variation if needed.
		for (int ind = 0; ind < standardFontStyles.length; ind++)
		{
		  // Style slots are 0 regular, 1 bold, 2 italic/oblique and 3 both. For example
		  // "Times-Roman" with bold and italic becomes "Times-BoldItalic". Symbol and ZapfDingbats
		  // have no row here, so they keep their plain name.
		  if (standardFontStyles[ind][0].compareToIgnoreCase(font) == 0)
		  {
			if (isBold && isItalic)
			  font = standardFontStyles[ind][3];
			else if (isBold)
			  font = standardFontStyles[ind][1];
			else if (isItalic)
			  font = standardFontStyles[ind][2];
		  }
		}

		// Runs last, so a CJK code page replaces every earlier choice, bold and italic included.
		// Other code pages keep the Latin font.
		if (useUnicodeCmaps)
		{
		  switch (fontAttributes.getCodePage())
		  {
			case 932:
			  font = "HeiseiKakuGo-W5";
			  break; // Japanese
			case 936:
			  font = "STSong-Light";
			  break; // Simplified Chinese
			case 949:
			  font = "HYGoThic-Medium";
			  break; // Korean, Korean Wansung
			case 950:
			  font = "MHei-Medium";
			  break; // Traditional Chinese, Chinese Big 5
		  }
		}

		return font;
	  }



	  /** Map Windows Codepage numbers to iText encoding or CMap names. The CJK
	   * code pages use Unicode CMaps when those are enabled, otherwise Cp1252.
	   */
	  protected String codePageToEncoding(int intCodePage)
	  {
		// Code pages 0 and 2 give Cp1252. The four CJK pages give a UCS-2 CMap only while Unicode
		// CMaps are on, and Cp1252 otherwise. Any other number becomes "Cp" plus the number, for
		// example 1251 gives "Cp1251". Whether the result exists is not checked here.
		switch (intCodePage)
		{
		  case 0:
		  case 2:
			return "Cp1252";

		  case 932:
			if (useUnicodeCmaps)
			  return "UniJIS-UCS2-H";
			return "Cp1252";

		  case 936:
			if (useUnicodeCmaps)
			  return "UniGB-UCS2-H";
			return "Cp1252";

		  case 949:
			if (useUnicodeCmaps)
			  return "UniKS-UCS2-H";
			return "Cp1252";

		  case 950:
			if (useUnicodeCmaps)
			  return "UniCNS-UCS2-H";
			return "Cp1252";

		  default:
			return "Cp" + intCodePage;
		}
	  }


	  /**
	   * Turn on or off use of Unicode-specific CMaps in the case of CJK fonts.
	   * The default value is true, meaning that a Unicode-specific CMap will
	   * be used in favor of a language or font specific CMap.
	   *
	   * @param useUnicodeCmaps a boolean flag indicating whether to use Cmaps that map to
	   * Unicode instead of specific Cmaps
	   */
	  protected void setUseUnicodeCmaps(boolean useUnicodeCmaps)
	  {
		this.useUnicodeCmaps = useUnicodeCmaps;
	  }

	  protected boolean isLatin1(String text)
	  {
		for (int ind = 0; ind < text.length(); ind++)
		{
		  // Tests UTF-16 units, so any supplementary character fails. An empty string returns
		  // true.
		  if (text.charAt(ind) > 255)
			return false;
		}
		return true;
	  }

	/**
	 * Declared above the static block because static initializers run in source order, and that
	 * block logs through this logger.
	 */
	static private Logger logger = Logger.getLogger(PdfFontMapper.class);

	/**
	 * Runs once when the class loads, so later changes to "pdf.font_mapping" have no effect. Null,
	 * empty or "none" leaves the defaults in place.
	 */
	static
	{
		String fm = SystemProperties.Props.getString("pdf.font_mapping");
		if (fm == null || fm.length() <= 0 || fm.equals("none"))
			;
		else if (fm.equals("auto"))
		{
			PdfFontMapper.useDefaultMapping = false;
			PdfFontMapper.autoFontMapping = true;
			logger.info("PDF font mapping set to auto");
		}
		else
		{
			logger.info("PDF font mapping set to explicit values");
			StringTokenizer tok = new StringTokenizer(fm, ";");
			while (tok.hasMoreElements())
			{
				String elem = tok.nextToken();
				// Each rule splits at the first '=', so "A=B=C" maps "A" to "B=C". Names are not
				// trimmed, so in "Arial = Helvetica" the key is "Arial ".
				int pos = elem.indexOf('=');
				if (pos == -1)
					continue;
				String psName = elem.substring(0, pos);
				String newName = elem.substring(pos+1);
				// A token with no '=' or with an empty side is skipped. A repeated source name
				// keeps its first target.
				if (psName.length() <= 0 || newName.length() <= 0  || explicitFontMap.containsKey(psName))
					continue;
				if (logger.isInfoEnabled())
					logger.info(psName + " -> " + newName);
				explicitFontMap.put(psName, newName);
			}
			// If the property named rules but none were valid, the default mapping stays on.
			PdfFontMapper.useDefaultMapping = PdfFontMapper.explicitFontMap.size() == 0;
		}
	}

}
