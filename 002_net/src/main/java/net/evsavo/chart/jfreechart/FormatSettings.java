package net.evsavo.chart.jfreechart;

import java.util.Locale;

import net.evsavo.xmlreport.ReportLocale;

/**
 * Internal format settings for a chart.
 *
 */
public class FormatSettings {
    /**
     * Settings for one axis.
     */
    static class AxisInfo {
        /**
         * 1,000  0r 1,000,000.
         */
        private int scale = 1;

        /**
         * In "en_US" format.
         */
        private String localeTag;

        /**
         * The y extra axis label if any.
         */
        private String label = "";

        /**
         * Captures the report locale at construction, so later changes to ReportLocale do not
         * reach existing instances.
         */
        public AxisInfo() {
            this.localeTag = ReportLocale.getLocale().getLanguage() + "_" + ReportLocale.getLocale().getCountry();
        }

        public int getScale() {
            return scale;
        }

        public void setScale(int scale) {
            this.scale = scale;
        }

        /**
         * Expects "ll_CC" form: the first two characters are the language and the rest from index
         * 3 is the country. "en_US" gives en and US; "en_" gives an empty country.
         */
        public Locale getLocale() {
            return new Locale(localeTag.substring(0, 2), localeTag.substring(3));
        }

        public void setLocaleTag(String locale) {
            this.localeTag = locale;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

    /**
     * Current locale of chart, in "en_US" format.
     */
    private String language;

    /**
     * Country of the chart.
     */
    private String country;

    /**
     * Default value.
     */
    private String defaultValue;

    /**
     * True if we should append values.
     */
    private boolean append;

    /**
     * Three axis slots are always present. getAxisInfos returns this same array, so callers edit
     * it directly.
     */
    private AxisInfo[] axisInfos = new AxisInfo[]{new AxisInfo(), new AxisInfo(), new AxisInfo()};

    public FormatSettings() {
        // Despite its name, this field holds a combined tag like "en_US" and follows the same
        // split rule as getLocale.
        this.language = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }


    public boolean isAppend() {
        return append;
    }

    public void setAppend(boolean append) {
        this.append = append;
    }

    /**
     * Country code.
     *
     * @return Country code.
     */
    public String getCountry2() {
        // Stays null until setCountry is called.
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getDefault() {
        return defaultValue;
    }

    public void setDefault(String value) {
        this.defaultValue = value;
    }

    /**
     * The current locale
     *
     * @return the current locale.
     */
    public Locale getLocale() {
        return new Locale(language.substring(0, 2), language.substring(3));
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public AxisInfo[] getAxisInfos() {
        return axisInfos;
    }
}
