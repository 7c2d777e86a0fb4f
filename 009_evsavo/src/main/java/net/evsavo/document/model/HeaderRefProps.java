/*
 * Element properties pointing at one PageHeader, together with an integer index.
 */
package net.evsavo.document.model;

import net.evsavo.document.PageHeader;

public class HeaderRefProps extends BaseElementProps {
    public PageHeader header;
    public Integer headerIndex;
}
