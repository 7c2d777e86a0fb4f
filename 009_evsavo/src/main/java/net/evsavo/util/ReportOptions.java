/*
 * Each static method builds a new Setting from its key and default, reads the property under that
 * key through EvsavoReports, and changes the value only when the text matches what that method
 * recognizes. Nothing is cached, so every call reads the property again. Setting.setValue is
 * private, but these methods can still call it because Setting is nested in this class.
 */
package net.evsavo.util;

import net.evsavo.util.whitespace.WhitespaceMode;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

public abstract class ReportOptions
{
    private static Logger logger = Logger.getLogger(ReportOptions.class);

    public static Setting<String> importFileClass()
    {
        Setting<String> importFileClass = new Setting<String>("ImportFileClass", "");
        String prop = EvsavoReports.getProperty(importFileClass.getKey(), "");
        // An empty or missing property leaves the value at the empty-string default.
        if (!prop.isEmpty())
            importFileClass.setValue(prop);
        return importFileClass;
    }

    public static Setting<Boolean> checkOleImages()
    {
        // Only "false", in any case, turns the check off; any other text keeps true.
        Setting<Boolean> check = new Setting<Boolean>("check.for.ole.images", true);
        // @formatter:off
        if (EvsavoReports.getProperty(check.getKey(), "true").toLowerCase().equals("false"))
            check.setValue(false);
        // @formatter:on

        return check;
    }

    public static Setting<Integer> defaultImageDpi()
    {
        Setting<Integer> imageDpi = new Setting<Integer>("default.image.dpi", 96);
        int defDpi = 96;
        String check = EvsavoReports.getProperty(imageDpi.getKey(), String.valueOf(defDpi));
        try
        {
            // Text that is not a plain integer, such as "96dpi", throws here, logs a warning and
            // keeps the 96 default.
            defDpi = Integer.valueOf(check);
            if (defDpi != 96)
                imageDpi.setValue(defDpi);
        } catch (NumberFormatException nfe)
        {
            logger.warn(
                    "Cannot parse the DPI value [" + check + "]. Using default [" + imageDpi.getValue() + "].");
        }

        return imageDpi;
    }

    public static Setting<WhitespaceMode> expandOutText()
    {
        Setting<WhitespaceMode> expandOutText = new Setting<WhitespaceMode>(
                "expand.out.text", WhitespaceMode.PARAGRAPH);
        String option = EvsavoReports
                .getProperty(expandOutText.getKey(), "paragraph").toLowerCase();
        // The text is lower-cased first, so "NewLine" gives LINEBREAK and "IGNORE" gives IGNORE;
        // any other text, including "paragraph", keeps PARAGRAPH.
        if (option.equals("newline"))
        {
            expandOutText.setValue(WhitespaceMode.LINEBREAK);
        }
        if (option.equals("ignore"))
        {
            expandOutText.setValue(WhitespaceMode.IGNORE);
        }
        return expandOutText;
    }

    public static Setting<Boolean> ignoreImportHeader()
    {
        // The default is true, so only "false", in any case, clears it.
        Setting<Boolean> ignore = new Setting<Boolean>("ignore.import.header", true);
        // @formatter:off
        if (EvsavoReports.getProperty(ignore.getKey(), ignore.getValue() + "").toLowerCase().equals("false"))
            ignore.setValue(false);
        // @formatter:on

        return ignore;
    }

    public static Setting<Boolean> selectTestClassic()
    {
        // The default is false, so only "true", in any case, sets it.
        Setting<Boolean> selectTestClassic = new Setting<Boolean>(
                "select.test-classic", false);
        // @formatter:off
        if (EvsavoReports.getProperty(selectTestClassic.getKey(), selectTestClassic.getValue() + "").toLowerCase().equals("true"))
            selectTestClassic.setValue(true);
        // @formatter:on

        return selectTestClassic;
    }

    /**
     * Reads the use.parent.format setting.
     */
    @Deprecated
    public static Setting<Boolean> useParentFormat()
    {
        Setting<Boolean> check = new Setting<Boolean>("use.parent.format", false);
        // @formatter:off
        if (EvsavoReports.getProperty(check.getKey(), "false").toLowerCase().equals("true"))
            check.setValue(true);
        // @formatter:on

        return check;
    }

    /**
     * Holds a property key, its default and the current value, which starts equal to the default;
     * code outside ReportOptions can only read it.
     */
    public static class Setting<T>
    {
        public Setting(String key, T defaultValue)
        {
            this.key = key;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T getValue()
        {
            return value;
        }

        private void setValue(T value)
        {
            this.value = value;
        }

        public String getKey()
        {
            return key;
        }

        private final String key;
        private final T defaultValue;
        private T value;
    }
}
