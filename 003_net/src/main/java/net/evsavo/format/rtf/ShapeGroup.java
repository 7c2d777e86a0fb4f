/*
 * Parses an RTF shape group into a picture, a textbox or, when neither is recognized, an element
 * holding the shape's rebuilt RTF. handleControl runs a small state machine over {\sn name}{\sv
 * value} pairs and applies each value to currentBlock. currentBlock starts as the picture and is
 * switched by createTextbox or setPict, so later values land on the new block. Until a pib
 * property's pict control word appears, every token is also rebuilt into rawText. finish emits the
 * result, and while a textbox exists this group collects child elements and text into it.
 */
package net.evsavo.format.rtf;

import net.evsavo.document.ElementList;
import net.evsavo.document.RgbColor;
import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementBlock;
import net.evsavo.document.element.ElementPict;
import net.evsavo.document.element.ElementText;
import net.evsavo.document.element.ElementUnknown;
import net.evsavo.document.element.word.ElementTextbox;
import net.evsavo.env.DebugTrace;
import net.evsavo.xmlreport.ProcessReport;

public class ShapeGroup extends DocumentBuilder {
    /**
     * Grows with each token written back as RTF; it is set to null once picture data begins, after
     * which nothing appends to it.
     */
    private StringBuffer rawText;

    private ElementPict pict;
    private boolean inPicture;
    private ElementTextbox textbox;
    /**
     * Text insets in twips; -1 means the property was not read, and createTextbox turns it into
     * null.
     */
    int insetLeft;
    int insetTop;
    int insetRight;
    int insetBottom;

    ElementBlock currentBlock;

    /**
     * 0 is idle, 1 follows \sn, 2 follows the property name, and 3 follows \sv while waiting for
     * the value.
     */
    private int parseState;
    private String propertyName;
    /**
     * Set by any fLine value, even 0, which keeps createTextbox from applying its default border
     * width.
     */
    private boolean hasLine;
    private boolean acceptingElements;
    /**
     * Static, so a single list and a single element are shared by every ShapeGroup and returned
     * whenever there is no textbox.
     */
    private static ElementList emptyList = new ElementList();
    private static ElementUnknown defaultElement = new ElementUnknown(ProcessReport.TEMPLATE_TYPE_RTF);

    public ShapeGroup(RtfReader rr) {
        super(rr);
        rawText = new StringBuffer("{\\shp");    // use this to reconstruct the elements
        inPicture = false;
        parseState = 0;
        propertyName = "";
        acceptingElements = true;

        // Both fields point to the same picture, so values applied through currentBlock fill in
        // that picture until another block replaces it.
        currentBlock = pict = new ElementPict();
        textbox = null;
        insetLeft = insetTop = insetRight = insetBottom = -1;
        hasLine = false;
    }

    /**
     * Replaces our picture with one found inside this shape, copying the settings read so far onto it.
     * @param newPict The new picture to replace our existing picture with.
     */
    public void setPict(ElementPict newPict) {
        // currentBlock has to follow, or later property values would still go to the replaced
        // picture.
        newPict.assign(pict);
        pict = newPict;
        currentBlock = pict;
    }

    public ElementBlock getCurrentBlock() {
        return (currentBlock);
    }

    @Override
    public void finish()
            throws RtfException {
        // Checked in order: a textbox wins, then a picture whose data began (inPicture), and
        // otherwise the rebuilt RTF.
        if (textbox != null)
            reader.addElement(textbox);

        else if (inPicture && pict != null)
            reader.addElement(pict);

        else if (!inPicture) {      // unrecognized shapes are kept as raw RTF
            ElementUnknown unknown = new ElementUnknown(ProcessReport.TEMPLATE_TYPE_RTF, rawText.toString());
            reader.addElement(unknown);
        }

    }

    public void createTextbox() {
        // The textbox is built from the picture read so far and pict is cleared, so
        // fBehindDocument values read later are dropped and finish adds only the textbox.
        currentBlock = textbox = new ElementTextbox(pict);
        pict = null;

        if (!hasLine && !textbox.getBorder().isSet())
            textbox.getBorder().setWidth(15);

        // Each -1 becomes null so unread insets stay unset; with only dxTextLeft 91440 read, this
        // passes (144, null, null, null).
        textbox.setInset(insetLeft != -1 ? insetLeft : null, insetTop != -1 ? insetTop : null,
                insetRight != -1 ? insetRight : null, insetBottom != -1 ? insetBottom : null);
    }

    @Override
    public void handleControl(RtfToken token)
            throws RtfException {
        // The pict control word inside a pib value marks picture data, so rawText is dropped. The
        // early return skips the state updates below and leaves parseState at 3.
        if (parseState == 3 && token.type == 4
                && propertyName.equals("pib")) {

            if (token.text.equals("pict")) {
                // picture binary data next.
                inPicture = true;
                rawText = null;
                return;
            }
        }

        // property values; sizes are in EMUs (635 per twip)
        if (parseState == 3 && token.type == 1) {
            // Any fLine value sets hasLine; "0" gives border type 12 and any other value gives
            // type 1.
            if (propertyName.equals("fLine")) {
                hasLine = true;
                currentBlock.getBorder().setType( token.text.equals("0") ? 12 : 1);
                if (currentBlock.getBorder().getType() != 12) {
                }
            } else if (propertyName.equals("lineWidth"))
                currentBlock.getBorder().setWidth(
                        (Integer.parseInt(token.text) / 635));
            else if (propertyName.equals("lineColor")) {
                // The value packs red in the low byte, green in the next and blue in the third, so
                // 65280 (0x00FF00) gives RgbColor(0, 255, 0).
                int color = Integer.parseInt(token.text);
                currentBlock.getBorder().getColor().setValue(
                        new RgbColor(color & 255, (color >> 8) & 255,
                                (color >> 16) & 255)
                );
            } else if (propertyName.equals("dxWrapDistLeft"))
                currentBlock.setPadding(Integer.parseInt(token.text) / 635, null, null, null);
            else if (propertyName.equals("dyWrapDistTop"))
                currentBlock.setPadding(null, Integer.parseInt(token.text) / 635, null, null);
            else if (propertyName.equals("dxWrapDistRight"))
                currentBlock.setPadding(null, null, Integer.parseInt(token.text) / 635, null);
            else if (propertyName.equals("dyWrapDistBottom"))
                currentBlock.setPadding(null, null, null, Integer.parseInt(token.text) / 635);
            else if (propertyName.equals("posrelh")) {
                // The parsed integer is passed on unchanged, as it is for posrelv below.
                currentBlock.getPositionHorizontalRelative().setRtfPositionH(Integer.parseInt(token.text));
            } else if (propertyName.equals("posrelv")) {
                currentBlock.getPositionVerticalRelative().setRtfPositionV(Integer.parseInt(token.text));
            } else if (propertyName.equals("fBehindDocument")) {
                    // Takes effect only while the block is still the picture; after createTextbox
                    // pict is null and the value is ignored.
                    if (pict != null)
                        pict.getBehindDoc().setValue(token.text.equals("1"));
            } else if (propertyName.equals("posh")) {
                // 1, 2 and 3 map to 'l', 'c' and 'r'; any other value leaves the position as it
                // was, and posv below works the same way with 't', 'c' and 'b'.
                if (token.text.equals("1"))
                    currentBlock.getPositionHorizontal().setValue('l');
                else if (token.text.equals("2"))
                    currentBlock.getPositionHorizontal().setValue('c');
                else if (token.text.equals("3"))
                    currentBlock.getPositionHorizontal().setValue('r');
                } else if (propertyName.equals("posv")) {
                if (token.text.equals("1"))
                    currentBlock.getPositionVertical().setValue('t');
                else if (token.text.equals("2"))
                    currentBlock.getPositionVertical().setValue('c');
                else if (token.text.equals("3"))
                    currentBlock.getPositionVertical().setValue('b');
            } else if (propertyName.equals("dxTextLeft"))
                insetLeft = parseTwips(token.text);
            else if (propertyName.equals("dyTextTop"))
                insetTop = parseTwips(token.text);
            else if (propertyName.equals("dxTextRight"))
                insetRight = parseTwips(token.text);
            else if (propertyName.equals("dyTextBottom"))
                insetBottom = parseTwips(token.text);
            else if (propertyName.equals("fillColor")) {
                // Decoded like lineColor, so 255 gives RgbColor(255, 0, 0).
                int color = Integer.parseInt(token.text);
                currentBlock.getBackground().getColorBackground().setValue(
                        new RgbColor(color & 255, (color >> 8) & 255, (color >> 16) & 255)
                );
            } else if (propertyName.equals("lineColor")) {
                int color = Integer.parseInt(token.text);
                currentBlock.getBorder().getColor().setValue(
                        new RgbColor(color & 255, (color >> 8) & 255, (color >> 16) & 255)
                );
            } else if (propertyName.equals("lineWidth"))
                currentBlock.getBorder().setWidth(parseTwips(token.text));
        }

        // A value or any control word ends state 3, so only the first text token after \sv is
        // taken as the value.
        if (parseState == 3
                && (token.type == 4 || token.type == 5 || token.type == 1))
            parseState = 0;

        // Braces never change the state, so {\sn lineWidth}{\sv 12700} goes to 1 at \sn, to 2 with
        // propertyName set at the name, and to 3 at \sv. The value then sets the width to 12700 /
        // 635 = 20 and returns the state to 0. Any other control word without a parameter resets
        // the state to 0.
        if (token.type == 4) {
            if (token.text.equals("sn"))
                parseState = 1;
            else if (parseState == 2 && token.text.equals("sv"))
                parseState = 3;
            else
                parseState = 0;
        } else if (parseState == 1 && token.type == 1) {
            parseState = 2;
            propertyName = token.text;
        }

        // rawText is null from here on, so the rebuilding below has to be skipped.
        if (inPicture)
            return;

        // As used here, type 1 is text, 2 and 3 open and close a group, 4 is a control word and 5
        // is a control word with a param; spaced tokens get a \* prefix, and a space ends each
        // control word.
        switch (token.type) {
            case 1:
                rawText.append(escapeRtf(token.text));
                break;
            case 2:
                rawText.append('{');
                break;
            case 3:
                rawText.append('}');
                break;
            case 4:
                if (token.spaced)
                    rawText.append("\\*\\").append(token.text).append(" ");
                else
                    rawText.append("\\").append(token.text).append(" ");
                break;
            case 5:
                if (token.spaced)
                    rawText.append("\\*\\").append(token.text).append(token.param).append(" ");
                else
                    rawText.append("\\").append(token.text).append(token.param).append(" ");
                break;
            default:
                DebugTrace.trace();
                break;
        }
    }

    /**
     * Unlike the divisions by 635 above, which truncate, this rounds, so 1000 EMUs gives 2 here
     * while 1000 / 635 gives 1.
     */
    private static int parseTwips(String s) {
        return (emuToTwips(Float.parseFloat(s)));
    }

    // 1440 twips and 914400 EMUs per inch
    private static int emuToTwips(float emu) {
        // 914400 / 1440 = 635 EMUs per twip. Adding 0.5 before the cast rounds non-negative values
        // to the nearest twip, so 12700 gives 20, while -1000 gives -1.
        return ((int) (emu * 1440.0f / 914400.0f + 0.5f));
    }

    private String escapeRtf(String s) {
        StringBuffer buf = new StringBuffer();

        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A brace gets a backslash written before it, and a backslash is doubled by a second
            // one written after it.
            if (c < 128) {
                if (c == '{' || c == '}')
                    buf.append('\\');
                buf.append(c);
                if (c == '\\')
                    buf.append('\\');
            } else if (c < 256)
                buf.append("\\'").append(Integer.toHexString(c));
            else
                buf.append("\\u").append(Integer.toString((short) c)).append(' ');
        }
        return (buf.toString());
    }

    /**
     * True if we allow adding child elements.
     *
     * @return true if it accepts elements.
     */
    @Override
    public boolean acceptsElements() {
        // A textbox always accepts children; otherwise acceptingElements decides, and addElement
        // clears it only while it hands a picture to the reader.
        if (textbox != null)
            return true;
        return acceptingElements;
    }

    /**
     * Adds the element to the textbox body if there is one; otherwise an unknown element is passed up to the
     * reader and anything else is dropped.
     *
     * @param en Element to add.
     */
    @Override
    public void addElement(Element en) {
        if (textbox != null)
            textbox.getElementBody().addLinked(en);

        else if (en.getType() == Element.TYPE_PICT) {
            // stop accepting elements while the reader adds it.
            acceptingElements = false;
            reader.addElement(en);
            acceptingElements = true;
        }
    }

    @Override
    public boolean isCapturing() {
        return (true);
    }

    @Override
    public void handleText(RtfToken token) {
        // Text that arrives before any textbox exists is discarded.
        if (textbox != null)
            textbox.getElementBody().addLinked(new ElementText(token.text));
    }

    @Override
    public ElementList getElementList() {
        // While a textbox exists, the list handed out is its body, so elements placed there become
        // part of the textbox.
        if (textbox != null)
            return (textbox.getElementBody());
        return(emptyList);     // don't let this choke
    }

    @Override
    public Element getLastElement() {
        if (textbox != null)
            return (textbox.getElementBody().getLastElement());

        return(defaultElement);      // don't let this choke
    }
}
