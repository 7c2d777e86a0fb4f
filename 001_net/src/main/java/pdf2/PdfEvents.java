/*
 * Holds a single empty nested event class with no members.
 */
package pdf2;

public final class PdfEvents {
    public static final class PdfEvent {

    }
}
