package net.evsavo.format.pptx;

/**
 * Appends the text to the document subject.
 */
class SubjectTextHandler extends OfficeMLHandler {
    @Override
    public void onText (PptxImporter pptxImporter, String drawn, String txt) {
        // Text can arrive in several calls, and each one is appended to the subject built so far.
        pptxImporter.document.getHeader().setSubject(pptxImporter.document.getHeader().getSubject() + txt);
    }
}
