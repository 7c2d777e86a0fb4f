/*
 * Presents a TrueType font file, read through TtfReader, as a simple PDF font. Each constructor
 * copies the name, style, names and metrics from the reader into inherited and own fields, then
 * builds the FontDescriptor dictionary once. The width methods turn the reader's per-character
 * widths, in thousandths of the font size, into the requested unit. At output time getData narrows
 * the character range to the codes in use, fetches widths for that range, and fills the font
 * resource dictionary.
 */
package font.truetype;

import pdf2.PdfArray;
import pdf2.PdfDictionary;
import pdf2.PdfName;
import pdf2.PdfNumber;
import pdf2.UnitConverter;

import java.io.IOException;
import java.util.HashMap;

public class TrueTypeFont extends SimpleFont {
	private static final PdfName FLAGS = new PdfName("Flags");
	
	private static final PdfName FONT_BBOX = new PdfName("FontBBox");
	
	private static final PdfName ASCENT = new PdfName("Ascent");
	private static final PdfName DESCENT = new PdfName("Descent");
	private static final PdfName CAP_HEIGHT = new PdfName("CapHeight");
	
	private static final PdfName AVG_WIDTH = new PdfName("AvgWidth");
	private static final PdfName MAX_WIDTH = new PdfName("MaxWidth");
	
	private static final PdfName STEM_H = new PdfName("StemH");
	private static final PdfName STEM_V = new PdfName("StemV");
	
	private static final PdfName ITALIC_ANGLE = new PdfName("ItalicAngle");
	
	TtfReader reader;

    private int avgWidth; // average width

    private int capHeight;

    private int flags;

    private PdfArray fontBBox;

    private int italicAngle;

	private int maxWidth;

	protected int firstChar, lastChar;
	
	private PdfDictionary fontDescriptor;


	/**
	 * Reads the font whose tables start at byte offset 0 of the file.
	 */
	TrueTypeFont (String fileName, int firstChar, int lastChar) throws IOException {
		super(null, firstChar, lastChar);
		reader = TtfReader.open(fileName, 0L);
		
		fontType = 2;
        style = reader.getStyle();

        name = fontName = reader.getFontName();

        // Name IDs 4 and 1 are the TrueType name-table entries for the full name and the family
        // name.
        fullFontName = reader.getNames(4);
        familyFontName = reader.getNames(1);
        fontInfo = reader.getFontInfo();

        ascent = reader.getAscent();

        avgWidth = reader.getAvgWidth();
        capHeight = reader.getCapHeight();
        descent = reader.getDescent();
		
        flags = reader.getFlags();
        fontBBox = new PdfArray(reader.getFontBBox());
        // The cast drops any fraction toward zero, so an angle of -12.5 is stored as -12.
        italicAngle = (int) reader.getItalicAngle();
        
        maxWidth = reader.getMaxWidth();
		
        fontMetrics = reader.getFontMetrics();
		// Must come last, because the descriptor copies the metric fields as they stand at this
		// point.
		buildFontDescriptor();
	}
	
	/**
	 * Same as the other constructor, but reads the font whose tables begin at the given byte
	 * offset, so one font inside a larger file can be used.
	 */
	TrueTypeFont (String fileName, int firstChar, int lastChar, long offset) throws IOException {
		super(null, firstChar, lastChar);
		reader = TtfReader.open(fileName, offset);
		
		fontType = 2;
        style = reader.getStyle();

        name = fontName = reader.getFontName();

        fullFontName = reader.getNames(4);
        familyFontName = reader.getNames(1);
        fontInfo = reader.getFontInfo();

        ascent = reader.getAscent();

        avgWidth = reader.getAvgWidth();
        capHeight = reader.getCapHeight();
        descent = reader.getDescent();
		
        flags = reader.getFlags();
        fontBBox = new PdfArray(reader.getFontBBox());
        italicAngle = (int) reader.getItalicAngle();
        
        maxWidth = reader.getMaxWidth();
		
        fontMetrics = reader.getFontMetrics();
		buildFontDescriptor();
	}

	private void buildFontDescriptor () {
		// FontName is left out here; getData adds it together with the styled name.
		HashMap map = new HashMap();
		map.put(new PdfName("Type"), new PdfName("FontDescriptor"));

		map.put(FLAGS, new PdfNumber(flags));
		map.put(FONT_BBOX, fontBBox);

		map.put(ASCENT, new PdfNumber(ascent));
		map.put(DESCENT, new PdfNumber(descent));
		map.put(CAP_HEIGHT, new PdfNumber(capHeight));

		map.put(AVG_WIDTH, new PdfNumber(avgWidth));
		map.put(MAX_WIDTH, new PdfNumber(maxWidth));
		map.put(STEM_H, new PdfNumber(0116));
		map.put(STEM_V, new PdfNumber(0116));
		map.put(ITALIC_ANGLE, new PdfNumber(Math.round(italicAngle)));
		
		fontDescriptor = new PdfDictionary(map);
	}

	@Override
    public double getHeight() {
        double off = reader.getHeightScale();
        int dUnint = 0;
        return UnitConverter.fromPoints(dUnint, off == 0 ? fontSize : fontSize * off );
    }

    @Override
    public int[] getWidths() {
        return widths;
    }

    @Override
    public int getWidth(char ch) {
		// Whitespace that is not a Unicode space character, such as tab or newline, gets zero
		// width, while an ordinary space is still looked up in the reader.
		if(!Character.isSpaceChar(ch) && Character.isWhitespace(ch))
			return 0;
        return reader.getCharWidth(ch);
    }

    @Override
    public int getWidth(String s) {
        int width = 0, len = s.length();
        for (int i = 0; i < len; i++)
            width += getWidth(s.charAt(i));
        return width;
    }

    @Override
    public double getWidth(char ch, int unit) {
        // Widths are in thousandths of the font size, so a width of 600 at size 12 gives 7.2
        // points before conversion to the unit.
        return UnitConverter.fromPoints(unit, 0.001F * getWidth(ch) * fontSize);
    }

    @Override
    public double getWidth(String s, int unit) {
        double width = 0;
        int i = 0, len = s.length();
        while (i < len)
            width += getWidth(s.charAt(i++), unit);
        return width;
    }

    @Override
    public double getWidth(char ch, float fontSize, int unit) {
        // Uses the given size, so 500 at 10 gives 5 points before conversion.
        return UnitConverter.fromPoints(unit, 0.001F * getWidth(ch) * fontSize);
    }

    @Override
    public double getWidth(String s, float fontSize, int unit) {
        double width = 0;
        int i = 0, len = s.length();
        while (i < len)
            width += getWidth(s.charAt(i++), fontSize, unit);
        return width;
    }

    @Override
    public int getUnderlinePosition() {
        return 100;
    }
    
	public PdfDictionary getFontDescriptor () {
		return fontDescriptor;
	}
	
	@Override
	public void getData(HashMap resources) throws IOException {

		// Must run first, because it sets firstChar, lastChar and widths, which the entries below
		// read.
		computeCharRange();

		PdfDictionary fontDescriptor = getFontDescriptor();
		HashMap fontDescriptorEntries = fontDescriptor.getEntries();
		// Puts the same styled name as BaseFont under FontName, replacing any earlier value on
		// later calls.
		fontDescriptorEntries.put(new PdfName("FontName"), new PdfName(getStyledName()));

		resources.put(new PdfName("Subtype"), new PdfName("TrueType"));

		resources.put(new PdfName("BaseFont"), new PdfName(getStyledName()));

		resources.put(new PdfName("FirstChar"), new PdfNumber(getFirstChar()));
		resources.put(new PdfName("LastChar"), new PdfNumber(getLastChar()));

		resources.put(new PdfName("Encoding"), new PdfName("WinAnsiEncoding"));

		resources.put(new PdfName("FontDescriptor"), fontDescriptor);
		resources.put(new PdfName("Widths"), new PdfArray(getWidths()));
		System.out.println();
	}

	@Override
	public String[][] getFamilyFontName () {
		return familyFontName;
	}

    public synchronized byte getFontStyle () {
        return fontStyle;
    }

	public int getFirstChar () {
		return firstChar;
	}

	public int getLastChar () {
		return lastChar;
	}

	// Narrows the range to the character codes that are in use
	public void computeCharRange(){
		// Scans usedChars inward from both ends; for example, if only codes 65 and 90 are used,
		// the range becomes 65 to 90.
		firstChar = 0;
		while(firstChar<256)
			if(usedChars[firstChar] != 0)
				break;
			else
				firstChar ++;
		lastChar = 255;
		while(lastChar>=firstChar)
			if(usedChars[lastChar] != 0)
				break;
			else
				lastChar--;
		// When no code is used, the first scan stops at 256 and the second never runs, so both
		// bounds collapse to 255, giving a one-entry range.
		if(firstChar>255) {
			firstChar = 255;lastChar = 255;
		}
		// The bounds are inclusive, and the widths stored here are what getWidths returns for the
		// Widths array.
		widths = reader.getWidths(firstChar, lastChar);
	}

	public String getStyledName () {
        String styledName = fontName;
        // Only styles 2, 4 and 6 add a suffix, so style 6 turns "Foo" into "Foo,BoldItalic"; any
        // other value leaves the name unchanged.
        switch (style) {
            case 2:
                styledName += ",Bold";
                break;
            case 4:
                styledName += ",Italic";
                break;
            case 6:
                styledName += ",BoldItalic";
                break;
        }
        return styledName;
    }

	@Override
	public Object clone () {
		return (TrueTypeFont) super.clone();
	}

}
