/*
 * Reads named settings through EvsavoReports.getProperty and wraps each in a Property2 whose value
 * starts at its default. Each getter builds a fresh Property2, fetches the raw text with a string
 * default, and overrides the value only when the text matches a recognized non-default spelling,
 * so any other text leaves the default in place. Boolean and mode settings are lower-cased before
 * comparison, making their matches case-insensitive.
 */
package net.evsavo.util;

import net.evsavo.util.ExpandOutMode;
import net.evsavo.xmlreport.EvsavoReports;

import org.apache.log4j.Logger;

/**
 * Wrapper for accessing properties.
 */
public abstract class EvsavoProperties {
    private static Logger log = Logger.getLogger(EvsavoProperties.class);

    public static Property2<String> getImportFileClass() {
        Property2<String> prop = new Property2<>("ImportFileClass", "");
        // An empty result keeps the "" default; any other text is stored exactly as given, with no
        // case change.
        String val = EvsavoReports.getProperty(prop.getName(), "");
        if (!val.isEmpty()) {
            prop.setValue(val);
        }
        return prop;
    }

    public static Property2<Boolean> getCheckForOleImages() {
        Property2<Boolean> prop = new Property2<>("check.for.ole.images", true);
        // Only "false" in any case turns this off; text such as "no" or "0" leaves it true.
        String val = EvsavoReports.getProperty(prop.getName(), "true").toLowerCase();
        if (val.equals("false")) {
            prop.setValue(false);
        }
        return prop;
    }

    public static Property2<Integer> getDefaultImageDpi() {
        Property2<Integer> prop = new Property2<>("default.image.dpi", 96);
        String val = EvsavoReports.getProperty(prop.getName(), String.valueOf(96));
        try {
            // For example, "150" sets 150, while "abc" or " 150" throws, is logged, and leaves 96.
            int dpi = Integer.valueOf(val);
            if (dpi != 96) {
                prop.setValue(dpi);
            }
        } catch (NumberFormatException e) {
            log.warn("Cannot parse the DPI value [" + val + "]. Using default [" + prop.getValue() + "].");
        }
        return prop;
    }

    public static Property2<ExpandOutMode> getExpandOutText() {
        Property2<ExpandOutMode> prop = new Property2<>("expand.out.text", ExpandOutMode.PARAGRAPH);
        String val = EvsavoReports.getProperty(prop.getName(), "paragraph").toLowerCase();

        // "newline" selects LINEBREAK; "paragraph" and any unrecognized text keep PARAGRAPH.
        if (val.equals("newline")) {
            prop.setValue(ExpandOutMode.LINEBREAK);
        } else if (val.equals("ignore")) {
            prop.setValue(ExpandOutMode.IGNORE);
        } else if (val.equals("trim")) {
            prop.setValue(ExpandOutMode.TRIM);
        }

        return prop;
    }

    public static Property2<Boolean> getIgnoreImportHeader() {
        Property2<Boolean> prop = new Property2<>("ignore.import.header", true);
        // Same rule as the OLE image check: only "false" disables it.
        String val = EvsavoReports.getProperty(prop.getName(), "true").toLowerCase();
        if (val.equals("false")) {
            prop.setValue(false);
        }
        return prop;
    }

    public static Property2<Boolean> getSelectTestClassic() {
        Property2<Boolean> prop = new Property2<>("select.test-classic", false);
        // The polarity is the reverse of the true-default flags, so only "true" enables it.
        String val = EvsavoReports.getProperty(prop.getName(), "false").toLowerCase();
        if (val.equals("true")) {
            prop.setValue(true);
        }
        return prop;
    }

    @Deprecated
    public static Property2<Boolean> getUseParentFormat() {
        Property2<Boolean> prop = new Property2<>("use.parent.format", false);
        String val = EvsavoReports.getProperty(prop.getName(), "false").toLowerCase();
        if (val.equals("true")) {
            prop.setValue(true);
        }

        return prop;
    }

    /**
     * Pairs a setting name with its current value, which begins equal to the default and is
     * changed only by the enclosing getters through the private setValue.
     */
    public static class Property2<T> {
        private final String name;
        private final T defaultValue;
        private T value;

        public Property2(String name, T defaultValue) {
            this.name = name;
            this.defaultValue = defaultValue;
            this.value = defaultValue;
        }

        public T getValue() {
            return value;
        }

        private void setValue(T value) {
            this.value = value;
        }

        public String getName() {
            return name;
        }
    }
}
