/*
 * A handler that only owns one ListCounter, created with the handler and exposed through
 * getDocInfo.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ListCounter;

/** 
 * Heler for document lists info.
 */
public class DocInfoHolder extends RtfHandler
{
    private ListCounter docInfo = new ListCounter();
    public DocInfoHolder(RtfDocumentReader context)
    { super(context); }
    public ListCounter getDocInfo()
    { return docInfo; }
}
