/*
 * Opening q tag; it holds the quoted content as children.
 */
package net.evsavo.format.htm.parse;

class QTag extends ContainerTag {
    public QTag(String tagAttrs) {
        super("q", tagAttrs);
    }
}
