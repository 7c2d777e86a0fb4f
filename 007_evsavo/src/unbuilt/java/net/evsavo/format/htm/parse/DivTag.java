/*
 * Opening div tag with two flags set by HtmlTreeBuilder: whether it opened after stored text, and
 * whether the line break that then goes before its first text has been placed.
 */
package net.evsavo.format.htm.parse;

class DivTag extends ContainerTag {
    private boolean startsOnNewLine = false;
    private boolean lineBreakHandled = false;

    public DivTag(String tagAttrs) {
        super("div", tagAttrs);
    }

    public boolean isStartsOnNewLine() { return startsOnNewLine; }

    public void setStartsOnNewLine(boolean newLineBefore) {
        startsOnNewLine = newLineBefore;
    }

    public boolean isLineBreakHandled() { return lineBreakHandled; }

    public void setLineBreakHandled(boolean newLineBeforeAccountedFor) {
        lineBreakHandled = newLineBeforeAccountedFor;
    }
}
