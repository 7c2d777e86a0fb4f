/*
 * Adds a version pair, producer, page count, encrypted and protected flags, title, author and a
 * DocHeader to the inherited item list.
 */
package net.evsavo.document.model;

import net.evsavo.document.DocHeader;

public class DocHeaderProps extends ArrayListHolder {
    public Integer majorVersion;
    public Integer minorVersion;
    public String producer;
    public Integer pageCount;
    public Boolean encrypted;
    public Boolean protectedFlag;
    public String title;
    public String author;
    public DocHeader header;
}
