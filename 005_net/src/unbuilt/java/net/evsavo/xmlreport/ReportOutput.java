package net.evsavo.xmlreport;

import java.io.IOException;

import net.evsavo.env.OutputLimitationException;

/**
 * Used to place text on a report.
 *
 */
public interface ReportOutput {

    /**
     * Both text methods can throw OutputLimitationException as well as IOException, so callers
     * must handle both.
     */
    OutputText createText(String text, String name, float size, int flags) throws IOException, OutputLimitationException;

    float placeText(String text, float pos, int start, int end, String name, boolean more) throws IOException, OutputLimitationException;

    ParaFormatter getContext();

    /**
     * Get a property.
     * @param key - the name of the property to be retrieved.
     * @param defaultValue - the default value.
     *
     * @return the value currently set for the property.
     */
    String getProperty(String key, String defaultValue);

    void flush();
}
