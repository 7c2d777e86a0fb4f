/*
 * Stores a horizontal alignment as a single char code, defaulting to left, and converts it to and
 * from the justification words of DOCX and XLSX. Each setter maps a known word to its code and
 * otherwise calls Checks.trap() and falls back to a default, left for DOCX and general for XLSX;
 * each getter maps back, with a default for codes that format has no word for. The two mappings
 * differ, so reading a value in one format and writing it in the other can change it.
 */
package net.evsavo.document;

import net.evsavo.env.Checks;

/** Everything you ever wanted to know (and probably more) about alignment.

 */
public class HorzAlignProperty extends AlignProperty
    {
    /**
     * These codes are used as case labels in the switches below, where Java rejects duplicate
     * labels, so every constant must keep a distinct char.
     */
    public static final char ALIGN_HORZ_GENERAL = '*';
    public static final char ALIGN_HORZ_BOTH = 'j'; // justified
    public static final char ALIGN_HORZ_CENTER = 'c';
    public static final char ALIGN_HORZ_CENTER_CONTINUOUS = 'o';
    public static final char ALIGN_HORZ_DISTRIBUTE = 'd';
    public static final char ALIGN_HORZ_FILL = 'f';
    public static final char ALIGN_HORZ_HIGH_KASHIDA = 'h';
    public static final char ALIGN_HORZ_LEFT = 'l';
    public static final char ALIGN_HORZ_LOW_KASHIDA = 'k';
    public static final char ALIGN_HORZ_MEDIUM_KASHIDA = 'm';
    public static final char ALIGN_HORZ_NUM_TAB = 'n';
    public static final char ALIGN_HORZ_RIGHT = 'r';
    public static final char ALIGN_HORZ_THAI_DISTRIBUTE = 'z';

    public HorzAlignProperty()
         {
         // A new property starts as left, the same value reset() restores.
         super(ALIGN_HORZ_LEFT);
         }
    public HorzAlignProperty(char val)
        {
        super(val);
        }
    public HorzAlignProperty(HorzAlignProperty hap)
        {
        super(hap);
        }

    /** Resets the object to its default settings. */
    @Override
    public void reset()
        {
        super.reset();
        // The default is written with setValueNoDirty, unlike the setters below, which all use
        // setValue.
        setValueNoDirty(ALIGN_HORZ_LEFT);
        }

    /**
     * @return true if the alignment is one of the justified kinds (both, distribute or a kashida); else false.
     */
    public boolean isAlignmentJustified()
        {
        // Fill and Thai distribute are not counted, yet getDocxJustify writes fill as
        // "distribute", which is counted. Example: setXlsxJustify("fill") gives false here, but
        // reading that back through setDocxJustify(getDocxJustify()) gives true.
        return ((getValue() == ALIGN_HORZ_BOTH) || (getValue() == ALIGN_HORZ_DISTRIBUTE) ||
                (getValue() == ALIGN_HORZ_HIGH_KASHIDA) || (getValue() == ALIGN_HORZ_LOW_KASHIDA) ||
                (getValue() == ALIGN_HORZ_MEDIUM_KASHIDA));
        }

    public void setDocxJustify(String s)
        {
        // s must not be null, since equals is called on it; matching is exact and case-sensitive,
        // so "Left" falls through to the trap and becomes left.
        if (s.equals("left"))
            setValue(HorzAlignProperty.ALIGN_HORZ_LEFT);
        else if (s.equals("center"))
            setValue(HorzAlignProperty.ALIGN_HORZ_CENTER);
        else if (s.equals("right"))
            setValue(HorzAlignProperty.ALIGN_HORZ_RIGHT);
        else if (s.equals("both"))
            setValue(HorzAlignProperty.ALIGN_HORZ_BOTH);
        else if (s.equals("absolute"))
            setValue('a');
        else if (s.equals("distribute"))
            setValue(HorzAlignProperty.ALIGN_HORZ_DISTRIBUTE);
        else if (s.equals("highKashida"))
            setValue(HorzAlignProperty.ALIGN_HORZ_HIGH_KASHIDA);
        else if (s.equals("lowKashida"))
            setValue(HorzAlignProperty.ALIGN_HORZ_LOW_KASHIDA);
        else if (s.equals("mediumKashida"))
            setValue(HorzAlignProperty.ALIGN_HORZ_MEDIUM_KASHIDA);
        else if (s.equals("numTab"))
            setValue(HorzAlignProperty.ALIGN_HORZ_NUM_TAB);
        else if (s.equals("thaiDistribute"))
            setValue(HorzAlignProperty.ALIGN_HORZ_THAI_DISTRIBUTE);
        else
            {
            Checks.trap();
            setValue(HorzAlignProperty.ALIGN_HORZ_LEFT);
            }
        }
    public String getDocxJustify()
        {
        // Several codes share one DOCX word: center continuous gives "center", fill gives
        // "distribute", and general or any unlisted code gives "left".
        switch (getValue())
            {
            case 'a':
                return "absolute";
            case ALIGN_HORZ_BOTH:
                return "both";
            case ALIGN_HORZ_CENTER:
            case ALIGN_HORZ_CENTER_CONTINUOUS:
                return "center";
            case ALIGN_HORZ_DISTRIBUTE:
            case ALIGN_HORZ_FILL:
                return "distribute";
            case ALIGN_HORZ_HIGH_KASHIDA:
                return "highKashida";
            case ALIGN_HORZ_LEFT:
                return "left";
            case ALIGN_HORZ_LOW_KASHIDA:
                return "lowKashida";
            case ALIGN_HORZ_MEDIUM_KASHIDA:
                return "mediumKashida";
            case ALIGN_HORZ_NUM_TAB:
                return "numTab";
            case ALIGN_HORZ_RIGHT:
                return "right";
            case ALIGN_HORZ_THAI_DISTRIBUTE:
                return "thaiDistribute";
            default:
                return "left";
            }
        }

    public void setXlsxJustify(String s)
        {
        // Only these eight XLSX words are recognised; the kashida kinds, numeric tab, Thai
        // distribute and "absolute" have no XLSX form here, and any other word traps and becomes
        // general.
        if (s.equals("general"))
            setValue(HorzAlignProperty.ALIGN_HORZ_GENERAL);
        else if (s.equals("left"))
            setValue(HorzAlignProperty.ALIGN_HORZ_LEFT);
        else if (s.equals("center"))
            setValue(HorzAlignProperty.ALIGN_HORZ_CENTER);
        else if (s.equals("right"))
            setValue(HorzAlignProperty.ALIGN_HORZ_RIGHT);
        else if (s.equals("centerContinuous"))
            setValue(HorzAlignProperty.ALIGN_HORZ_CENTER_CONTINUOUS);
        else if (s.equals("distributed"))
            setValue(HorzAlignProperty.ALIGN_HORZ_DISTRIBUTE);
        else if (s.equals("fill"))
            setValue(HorzAlignProperty.ALIGN_HORZ_FILL);
        else if (s.equals("justify"))
            setValue(HorzAlignProperty.ALIGN_HORZ_BOTH);
        else
            {
            Checks.trap();
            setValue(HorzAlignProperty.ALIGN_HORZ_GENERAL);
            }
        }
    public String getXlsxJustify()
        {
        // Codes that only DOCX sets come back as "general". Example: setDocxJustify("highKashida")
        // followed by getXlsxJustify() returns "general".
        switch (getValue())
            {
            case ALIGN_HORZ_GENERAL:
                return "general";
            case ALIGN_HORZ_LEFT:
                return "left";
            case ALIGN_HORZ_CENTER:
                return "center";
            case ALIGN_HORZ_CENTER_CONTINUOUS:
                return "centerContinuous";
            case ALIGN_HORZ_RIGHT:
                return "right";
            case ALIGN_HORZ_FILL:
                return "fill";
            case ALIGN_HORZ_BOTH:
                return "justify";
            case ALIGN_HORZ_DISTRIBUTE:
                return "distributed";
            default:
                return "general";
            }
        }
    }
