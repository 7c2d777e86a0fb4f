package net.evsavo.util;

import net.evsavo.document.RgbColor;
import net.evsavo.env.DebugTrace;

/**
 * Utility class to handle formatting.
 */
public class NumberFormatter
{
    /** private constructor for utility class. **/
    private NumberFormatter ()
    {
    }

    /**
     * Converts a pattern from our format to the OpenOffice format. We allow EEE/EEEE to be a day of the week.
     *     OpenOffice just uses Month/mm for both. Unfortunately, that means we really cannot tell if a
     *     mm is suppose to be a month or minutes.
     * @param pattern SimpleDateFormat format pattern.
     * @return XFormatPattern format pattern.
     */
    public static String convertToNativeOffice (String pattern)
    {
        // working in simpleDateFormat, this may be obsolete, but use for now.
        String temp = pattern;
        // EEEE must be replaced before EEE, or "EEEE" would become "dddE".
        temp = temp.replaceAll("EEEE", "dddd");
        temp = temp.replaceAll("EEE", "ddd");

        if (temp.indexOf('M') == -1)
            return temp;

        // we need to fix MMMM->mmmm, MMM->mmm, MM->mm, M->m only if it is surrounded by stuff that clearly
        //    indicates only month fits there.
        StringBuffer buff = new StringBuffer(temp); // allow me to mod it
        for (int i = 0; i < buff.length(); ++i)
            if (buff.charAt(i) == 'M')
            {
                // An M is treated as a month only if the character before it is the start, an
                // already converted 'm', or a non-letter. The character after it must be the end,
                // another M, or a non-letter. "MM/dd" becomes "mm/dd".
                boolean canBeMonth = ((i == 0) || buff.charAt(i - 1) == 'm' ||
                        !Character.isLetter(buff.charAt(i - 1)));
                boolean canBeMonth2 = ((i == buff.length() - 1) || buff.charAt(i + 1) == 'M' ||
                        !Character.isLetter(buff.charAt(i + 1)));
                if (!canBeMonth || !canBeMonth2)
                    continue;
                // Convert the whole run of M's, not just the first.
                for (; (i < buff.length()) && (buff.charAt(i) == 'M'); ++i)
                    buff.setCharAt(i, 'm');
            }

        return buff.toString();
    }

    /**
     * Converts a pattern from OpenOffice to our format. We allow EEE/EEEE to be a day of the week.
     *     Unfortunately, that means we really cannot tell if a mm is suppose to be a month or minutes.
     * @param pattern XFormatPattern format pattern.
     * @return SimpleDateFormat format pattern.
     */
    public static String convertFromNativeOffice (String pattern)
    {
        // working in simpleDateFormat, this may be obsolete, but use for now.
        String temp = pattern;
        // dddd must be replaced before ddd, for the same reason as in convertToNativeOffice.
        temp = temp.replaceAll("dddd", "EEEE");
        temp = temp.replaceAll("ddd", "EEE");

        DebugTrace.trapIf(temp.indexOf("nn") != -1);
        if (temp.indexOf("m") == -1)
            return temp;


        // A code element may only contain m, mm, h, hh, s, ss.
        int hours = 0;
        int minutes = 0;
        int seconds = 0;
        int firstMCoord = -1;
        StringBuffer buff = new StringBuffer(temp); // allow me to mod it

        // Count h, m and s in the current group. A run of m next to h or s means minutes. A run of
        // m followed later by another letter with no h or s means month: "dd.mm.yyyy" becomes
        // "dd.MM.yyyy", while "hh:mm" and "mm:ss" stay as they are.
        for (int i = 0; i < buff.length(); ++i)
        {
            char cc = buff.charAt(i);
            switch (cc)
            {
                case 'h' :
                    ++hours;
                    break;
                case 'm' :
                    ++minutes;
                    if (firstMCoord == -1)
                        firstMCoord = i;
                    break;
                case 's' :
                    ++seconds;
                    break;
                default :
                    if (minutes == 0)
                        continue;
                    // Once a group has an m plus an h or s, the first other character closes it as
                    // minutes and starts a new group.
                    if ((hours > 0) || (seconds > 0))
                    {
                        seconds = minutes = hours = 0;
                        firstMCoord = -1;
                        break;

                    }
                    // Punctuation does not decide. Keep scanning until a letter or the end.
                    if (!Character.isLetter(cc))
                        continue;
                    // tag this as month, wipe everything out. it goes to the end or another letter
                    for (int k = firstMCoord; k < firstMCoord + minutes; ++k)
                        buff.setCharAt(k, 'M');
                    seconds = minutes = hours = 0;
                    firstMCoord = -1;
                    break;
            }
        }
        // A trailing m run with no h or s is also a month: "yyyy-mm" becomes "yyyy-MM".
        if ((minutes > 0) && (hours == 0) && (seconds == 0))
        {
            DebugTrace.trap();
            // tag this as month, wipe everything out. it goes to the end or another letter
            for (int k = firstMCoord; k < firstMCoord + minutes; ++k)
                buff.setCharAt(k, 'M');
        }

        return buff.toString();
    }

    /** Colors for number format out put. **/
    public static String[]  colorNames  = { "Black", "Blue", "Cyan", "Green", "Magenta", "Red", "White", "Yellow" };
    /**
     * Index for index, this array matches colorNames, so both must keep the same order and length.
     */
    public static RgbColor[] colorValues = {
        RgbColor.black,
        RgbColor.blue,
        RgbColor.cyan,
        RgbColor.green,
        RgbColor.magenta,
        RgbColor.red,
        RgbColor.white,
        RgbColor.yellow
    };

    /** Text and color of a formatted value. **/
    public static class Display
    {
        private String text;
        private RgbColor color;

        public Display (String text, RgbColor color)
        {
            this.text = text;
            this.color = color;
        }

        public Display (String text) {
            this.text = text;
            // No color means the caller applies its own default.
            this.color = null;
        }

        public String getText ()
        {
            return this.text;
        }

        public RgbColor getColor ()
        {
            return this.color;
        }
    };
}
