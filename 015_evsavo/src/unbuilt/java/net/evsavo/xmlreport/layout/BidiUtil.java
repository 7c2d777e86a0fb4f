package net.evsavo.xmlreport.layout;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.evsavo.document.DocIterator;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementEoln;
import net.evsavo.document.element.ElementPara;
import net.evsavo.document.element.ElementParaEnd;
import net.evsavo.document.element.ElementTab;
import net.evsavo.document.element.ToggleProp;
import net.evsavo.util.CharRegion;

/**
 * Utility for handling bidi text during layout.
 */
public class BidiUtil {

    // Private constructor - utility class with no instances
    private BidiUtil() {
    }

    /**
     * Lightweight pre-check used by needsBidi: matches text that mixes ASCII and non-ASCII
     * characters. Text for which needsBidi returns false skips the CharRegion.regionOf /
     * Character.getDirectionality loop.
     */
    private static final Pattern MIXED_SCRIPT_PATTERN = Pattern.compile("[\\x00-\\x7F].*[^\\x00-\\x7F]|[^\\x00-\\x7F].*[\\x00-\\x7F]");
    /**
     * Returns true only for text that holds a newline or tab, or both an ASCII and a non-ASCII
     * character. Null, empty, all-ASCII and all-non-ASCII text return false.
     */
    public static boolean needsBidi(String text) {
        if (text == null || text.length() == 0)
            return false;
        // Checked before the pattern because the pattern's '.' does not match across '\n'. Any tab
        // or newline also needs splitting, so the control character gets its own chunk.
        if (text.indexOf('\n') != -1 || text.indexOf('\t') != -1)
            return true;
        return MIXED_SCRIPT_PATTERN.matcher(text).find();
    }

    /**
     * Handler interface for the chunk-emitting loop.
     */
    public interface ChunkHandler {
        /**
         * Handle an internal element (ElementChar, ElementTab, etc.).
         * @param elem the element to emit
         * @param iter the iterator (current position)
         * @param inj true if elem is an injected element, false if replacing current
         * @return the modified iterator
         */
        DocIterator handleElement(Element elem, DocIterator iter, boolean inj) throws Exception;

        /**
         * Handle a run of text.
         * @param text the text to emit
         * @param iter the iterator (current position)
         * @return the modified iterator
         */
        DocIterator handleText(String text, DocIterator iter) throws Exception;
    }

    /**
     * A contiguous chunk of same-region text.
     */
    public static class TextChunk {
        public final String text;
        /**
         * Region 1 never appears here: splitByRegion and charForRegion both fold it into 0.
         */
        public final int region;      // 0=LTR, 2=RTL, 3=EastAsian
        public final boolean control; // true for \n and \t (special chunks)

        public TextChunk(String text, int region, boolean isControlChar) {
            this.text = text;
            this.region = region;
            this.control = isControlChar;
        }
    }

    /**
     * Split text into chunks by character region, treating \n and \t as individual chunks
     * so they can be expanded, ignored or trimmed by the caller.
     */
    public static List<TextChunk> splitByRegion(String text, int initialRegion, Locale locale) {
        List<TextChunk> chunks = new ArrayList<>();
        int startpos = 0;
        int curr_region = initialRegion;

        // region 1 is treated as LTR
        if (curr_region == 1)
            curr_region = 0;

        // Run logic to see if the block is RTL, if it is then set the region
        for (int i = 0; i < text.length(); i++) {
            // The first strong character picks the starting region: L gives 0, R or AL gives 2.
            // With no strong character, initialRegion stands, so leading spaces or digits take the
            // direction of the first strong text.
            byte c = Character.getDirectionality(text.charAt(i));
            if (c == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                curr_region = 0;
                break;
            }
            if (c == Character.DIRECTIONALITY_RIGHT_TO_LEFT || c == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                curr_region = 2;
                break;
            }
        }

        // text must not be null. Empty text gives an empty list.
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);

            // Detect control characters that need separate handling
            boolean isControl = (ch == '\n' || ch == '\t');

            // Detect region change via bidi classification
            int new_region = CharRegion.regionOf(ch, curr_region, curr_region != 2, locale);
            // Folding 1 into 0 means a switch between regions 1 and 0 never splits a chunk.
            if (new_region == 1)
                new_region = 0;

            // Only treat directional changes as region breaks,
            // not neutral characters (punctuation/space/separators).
            boolean regionChanged = false;
            // Neutrals, including '\n', never split, so a space between two runs stays at the end
            // of the earlier chunk. Digits and '\t' are not in the neutral list, so they can split
            // and switch curr_region.
            if (!isNeutralDirection(Character.getDirectionality(ch))) {
                boolean dirToLTR = (new_region == 0) && (curr_region != 0);
                boolean dirToRTL = (new_region == 2) && (curr_region != 2);
                boolean dirToEA = (new_region == 3) && (curr_region != 3);
                regionChanged = dirToLTR || dirToRTL || dirToEA;
            }

            // The flushed substring ends before ch, so ch starts the next chunk.
            if (isControl || regionChanged) {
                // Flush any accumulated text before this break point
                if (i > startpos) {
                    chunks.add(new TextChunk(text.substring(startpos, i), curr_region, false));
                    startpos = i;
                }

                if (regionChanged) {
                    // Updated only after the flush, so the flushed text keeps the old region.
                    curr_region = new_region;
                }
            }

            // The control chunk takes the region in force after any switch a tab caused. startpos
            // moves past it so it is not repeated in the next text chunk.
            if (isControl) {
                // Emit this control character as its own chunk
                chunks.add(new TextChunk(String.valueOf(ch), curr_region, true));
                startpos = i + 1;
            }
        }

        // Flush any remaining text
        if (startpos < text.length()) {
            chunks.add(new TextChunk(text.substring(startpos), curr_region, false));
        }

        return chunks;
    }

    /**
     * Get a ElementChar for the given text that accurately represents its bidi region.
     * Returns null if the text is null or empty or if we are in the correct mode
     * (thus no need to alter anything).
     * This does not modify the passed ElementChar.
     */
    public static ElementChar charForRegion(String text, ElementChar cursub) {
        // Only the first character decides the region. ASCII maps straight to 0 without consulting
        // CharRegion or the locale. cursub must be non-null whenever text is non-empty.
        int targetRegion;
        if ((text == null) || (text.length() == 0))
            return null;

        char ch = text.charAt(0);
        if (ch < 0x80)
            targetRegion = 0;
        else {
            targetRegion = CharRegion.regionOf(ch, 0, true, cursub.getLocale());
            if (targetRegion == 1)
                targetRegion = 0;
        }

        if (cursub.getRegion() == targetRegion)
            return null;

        // The copy leaves cursub untouched.
        ElementChar ret = new ElementChar(cursub);
        ret.setRegion(targetRegion);
        ret.ltr = (targetRegion != 2);
        // For RTL, bold and italic are mirrored into the complex-script toggles.
        if (targetRegion == 2) {
            if (ret.isBold())
                ret.setComplexBold(new ToggleProp(true));
            if (ret.isItalic())
                ret.setComplexItalic(new ToggleProp(true));
        }

        return ret;
    }

    /**
     * Check if a direction is neutral (punctuation, space, separators).
     * Neutral characters inherit direction from context and should not trigger region breaks.
     */
    private static boolean isNeutralDirection(byte dir) {
        return dir == Character.DIRECTIONALITY_OTHER_NEUTRALS
                || dir == Character.DIRECTIONALITY_WHITESPACE
                || dir == Character.DIRECTIONALITY_COMMON_NUMBER_SEPARATOR
                || dir == Character.DIRECTIONALITY_PARAGRAPH_SEPARATOR
                || dir == Character.DIRECTIONALITY_BOUNDARY_NEUTRAL;
    }

    /**
     * Emit chunks into the iterator at the current position.
     * Control characters (\n and \t) are expanded according to expandOutMode, and a
     * region-appropriate ElementChar is emitted before a text chunk whose region differs.
     */
    public static DocIterator emitChunks(List<TextChunk> chunks, DocIterator it,
                                         ElementChar charOn, ElementPara paraOn,
                                         net.evsavo.util.OutputSettings.ExpandOut expandOutMode,
                                         ChunkHandler handler) throws Exception {
        for (TextChunk chunk : chunks) {
            // Under IGNORE and TRIM, control chunks fall to the text branch, so handleText
            // receives "\n" or "\t" and decides what to do with it. Any mode other than those two
            // and LINEBREAK expands '\n' as a new paragraph.
            boolean isExpandOut = chunk.control
                                   && expandOutMode != net.evsavo.util.OutputSettings.ExpandOut.IGNORE
                                   && expandOutMode != net.evsavo.util.OutputSettings.ExpandOut.TRIM;

            if (isExpandOut) {
                char ch = chunk.text.charAt(0);
                if (ch == '\t') {
                    it = handler.handleElement(new ElementTab(), it, true);
                } else { // ch == '\n'
                    if (expandOutMode == net.evsavo.util.OutputSettings.ExpandOut.LINEBREAK) {
                        it = handler.handleElement(new ElementEoln(1), it, true);
                    } else { // PARAGRAPH
                        // Order matters: close the paragraph, open a copy of it, then restart the
                        // character run inside it. All three are injected, not replacing the
                        // current element.
                        it = handler.handleElement(new ElementParaEnd(paraOn), it, true);
                        it = handler.handleElement(paraOn.copy(1, 0), it, true);
                        // restart char after new paragraph
                        it = handler.handleElement(charOn.copy(1, 0), it, true);
                    }
                }
                // no charOn change needed (already treated as neutral)
            } else {
                // Emit a region-appropriate charOn if the chunk's region differs from charOn.
                if (chunk.region != charOn.getRegion()) {
                    // A copy is made so the caller's ElementChar is never changed. The local
                    // charOn now carries the new region, so later chunks of the same region emit
                    // no further element.
                    charOn = new ElementChar(charOn);
                    charOn.setRegion(chunk.region);
                    charOn.ltr = (chunk.region != 2);
                    if (chunk.region == 2) {
                        if (charOn.isBold())
                            charOn.setComplexBold(new ToggleProp(true));
                        if (charOn.isItalic())
                            charOn.setComplexItalic(new ToggleProp(true));
                    }
                    // Passed with inj false, so it replaces the current element instead of being
                    // inserted.
                    it = handler.handleElement(charOn, it, false);
                }

                // Emit the text
                it = handler.handleText(chunk.text, it);
            }
        }
        return it;
    }

}
