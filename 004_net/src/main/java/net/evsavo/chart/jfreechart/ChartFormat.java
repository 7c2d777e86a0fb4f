package net.evsavo.chart.jfreechart;

import java.util.Locale;

import net.evsavo.xmlreport.LocaleUtil;

/**
 * User formatting data.
 */
public class ChartFormat {
  /** Append mode flag. */
  private boolean appendMode;
  /** The country. */
  private String country;
  /** The default format. */
  private String defaultFormat;
  /** The spec of the locale in use, as language_country. */
  private String localeSpec;
  /** Axis info for the axis of the plot. */
  private AxisInfo[] axisInfos = { new AxisInfo(), new AxisInfo(), new AxisInfo()};

  public ChartFormat() {
    // Defaults to the JVM default locale, kept as language_country, for example "en_US".
    localeSpec = Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
  }

  public boolean getAppendMode() { return appendMode; }
  public void setAppendMode(final boolean appendMode) { this.appendMode = appendMode; }

  public String getCountry2() { return country; }
  public void setCountry(final String country) { this.country = country; }

  public String getDefaultFormat() { return defaultFormat; }
  public void setDefaultFormat(final String defaultFormat) { this.defaultFormat = defaultFormat; }

  /**
   * localeSpec must have the language at index 0-1 and the country from index 3. "en_US" gives
   * Locale("en", "US"). Each call builds a new Locale.
   */
  public Locale getLocale() { return new Locale(localeSpec.substring(0, 2), localeSpec.substring(3)); }
  public void setLocaleSpec(final String localeSpec) { this.localeSpec = localeSpec; }

  /**
   * Returns the live three-entry array, so callers edit axis info in place.
   */
  public AxisInfo[] getAxisInfos() { return axisInfos; }

  static class AxisInfo {
    private int tickStyle = 1;
    /** The spec of the locale for this axis, as language_country. */
    private String localeSpec;
    /** The text of the label for this axis. */
    private String label = "";

    public AxisInfo() {
      // The axis default comes from LocaleUtil, not the JVM default used by ChartFormat.
      localeSpec =  LocaleUtil.getLocale().getLanguage() + "_" + LocaleUtil.getLocale().getCountry();
    }

    public int getTickStyle() { return tickStyle; }
    public void setTickStyle(final int tickStyle) { this.tickStyle = tickStyle; }

    public Locale getLocale() { return new Locale(localeSpec.substring(0, 2), localeSpec.substring(3)); }
    public void setLocaleSpec(final String localeSpec) { this.localeSpec = localeSpec; }

    public String getLabel() { return label; }
    public void setLabel(final String label) { this.label = label; }
  }
}
