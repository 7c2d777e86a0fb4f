/*
 * Detects the language of a text with the optimaize language detector, maps language codes to
 * locale tags, and maps locale tags to font names. detectLanguage builds the detector and text
 * factory lazily on its first non-blank call and keeps them in static fields for later calls.
 * detectLocale chains detection into toLocale, and every failure or unmatched case falls back to
 * English ("en", "en-US") or "Calibri".
 */
package net.evsavo.util;

import com.google.common.base.Optional;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfile;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObject;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.util.List;

import org.apache.log4j.Logger;

public class LanguageDetection {
    private static Logger log = Logger.getLogger(LanguageDetection.class);

    private static final String DEFAULT_LANGUAGE = "en";
    private static final String DEFAULT_LOCALE = "en-US";
    /**
     * The detector and textObjectFactory are assigned together in detectLanguage, and a null
     * detector means they have not been built yet.
     */
    private static LanguageDetector detector;
    private static TextObjectFactory textObjectFactory;

    public static String detectLanguage(String text) {
        // Null, empty or whitespace-only text returns "en" at once and never triggers building the
        // detector.
        if (text == null || text.trim().isEmpty()) {
            return DEFAULT_LANGUAGE;
        }
        try {
            if (detector == null) {
                List<LanguageProfile> profiles = new LanguageProfileReader().readAllBuiltIn();
                detector = LanguageDetectorBuilder.create(NgramExtractors.standard()).withProfiles(profiles).build();
                LanguageDetection.textObjectFactory = CommonTextObjectFactories.forDetectingOnLargeText();
            }
            TextObject textObject = LanguageDetection.textObjectFactory.forText(text);
            Optional<LdLocale> result = detector.detect(textObject);
            // When the detector reports no locale, the answer is "en" rather than null.
            return result.isPresent() ? result.get().getLanguage() : DEFAULT_LANGUAGE;
        } catch (Exception e) {
            // Any exception, including one thrown while building the detector, is logged with the
            // whole text and answered with "en".
            log.error("Failed to detect language for text: " + text, e);
            return DEFAULT_LANGUAGE;
        }
    }

    public static String detectLocale(String text) {
        String language = detectLanguage(text);
        return toLocale(language);
    }

    public static String toLocale(String language) {
        // Two- and three-letter codes match case-insensitively, so "DEU" and "de" both give
        // "de-DE". Any other code, including a detected language not listed here, gives "en-US".
        switch (language.toLowerCase()) {
            case "fra" :
            case "fr" : return "fr-FR";
            case "deu" :
            case "de" : return "de-DE";
            case "spa" :
            case "es" : return "es-ES";
            case "zho" :
            case "zh" : return "zh-CN";
            case "kor" :
            case "ko" : return "ko-KR";
            case "ara" :
            case "ar" : return "ar-SA";
            case "ita" :
            case "it" : return "it-IT";
            case "jpn" :
            case "ja" : return "ja-JP";
            case "eng" :
            case "en" : return "en-US";
        }
        return DEFAULT_LOCALE;
    }

    public static String fontFor(String lang) {
        // Only full locale tags match, compared in lower case. So "ZH-tw" gives "Microsoft
        // JhengHei", while a bare "zh" or null falls to "Calibri". For example,
        // fontFor(toLocale("ja")) yields "Yu Gothic".
        String normalizedLang = (lang != null) ? lang.toLowerCase() : "";

        return switch (normalizedLang) {
            case "ko-kr" -> "Malgun Gothic";
            case "ja-jp" -> "Yu Gothic";
            case "zh-cn" -> "Microsoft YaHei";
            case "zh-tw" -> "Microsoft JhengHei";
            case "zh-hk" -> "Microsoft JhengHei";
            case "ar-sa" -> "Segoe UI Arabic";
            case "he-il" -> "Segoe UI Hebrew";
            case "hi-in" -> "Nirmala UI";
            case "th-th" -> "Leelawadee UI";
            default -> "Calibri";
        };
    }

}
