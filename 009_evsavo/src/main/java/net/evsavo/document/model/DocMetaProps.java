/*
 * Stands alone, extending nothing, and groups metadata strings and counts with read-only, hidden
 * and template flags, paragraph and character property elements, and a DocHeader.
 */
package net.evsavo.document.model;

import net.evsavo.document.DocHeader;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementParaProps;

public class DocMetaProps {
    public String keywords;
    public String subject;
    public Integer revision;
    public Integer pages;
    public String creator;
    public String modifier;
    public ElementParaProps paraProps;
    public ElementChar charProps;
    public Boolean readOnly;
    public Boolean hidden;
    public Boolean template;
    public DocHeader docHeader;
}
