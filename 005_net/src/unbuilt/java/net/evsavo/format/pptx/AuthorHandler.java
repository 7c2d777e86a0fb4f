/*
 * Appends each text chunk of the element to the document header's author, so text delivered in
 * several pieces joins into one value.
 */
package net.evsavo.format.pptx;

class AuthorHandler extends OfficeMLHandler
{
    @Override
    public void onText(PptxImporter importer, String rawName, String value)
    {
        importer.document.getHeader().setAuthor(importer.document.getHeader().getAuthor() + value);
    }
}
