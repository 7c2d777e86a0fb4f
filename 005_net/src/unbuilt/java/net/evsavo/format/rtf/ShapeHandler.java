/*
 * Parses a shape group as a small state machine over tokens. \sn then text records a property
 * name, and \sv then text applies that property (border, colours, padding, position, text insets)
 * to the current block. The current block is a picture, or a textbox once createTextbox runs. If a
 * pib property holds \pict, picture mode starts and raw collection stops. Otherwise every token is
 * echoed into shapeText, so the whole shape can be kept as an unknown element. At group end a
 * textbox, a picture or that unknown element is added to the parser. While a textbox exists, text
 * and elements go into its body.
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
import net.evsavo.env.Checks;

/**
 * Handles an RTF Shapes ("\*\shp...").
 */
public class ShapeHandler extends RtfDestination {

    /**
     * The raw RTF of the shape, used when it is kept as an unknown element.
     */
    private StringBuffer shapeText;

    /**
     * Set when \pict is the pib value. Raw text collection then stops, and group end adds the
     * picture instead of an unknown element.
     */
    private boolean inPict;

    /**
     * Property state: 0 idle, 1 after \sn, 2 after the name text, 3 after \sv while waiting for
     * the value.
     */
    private int pictState;

    /**
     * Last name read after \sn; starts empty so no value matches before a name is seen.
     */
    private String propName;

    /**
     * Null once createTextbox has run, which the fBehindDocument branch checks.
     */
    private ElementPict pict;

    private ElementTextbox textbox;

    /**
     * Text insets in twips, -1 meaning unset; they reach the textbox only when createTextbox runs.
     */
    int insetLeft, insetTop, insetRight, insetBottom;

    /** The block the shape properties are applied to. */
    ElementBlock currentBlock;

    public ShapeHandler(RtfParser sink) {
        super(sink);
        // Seeded with the shape opener; tokens are appended in onToken, and it becomes null once a
        // picture is found.
        shapeText = new StringBuffer("{\\shp");
        inPict = false;
        pictState = 0;
        propName = "";
        // Lets fields be added while there is no textbox; addElement clears it briefly while
        // forwarding.
        elementAllowed = true;
        currentBlock = pict = new ElementPict();
        textbox = null;

        insetLeft = insetTop = insetRight = insetBottom = -1;

        // Records whether fLine was seen, so createTextbox adds its default border width only when
        // it was not.
        lineSet = false;
    }

    /** Replaces the picture, copying the current picture's settings into the new one. */
    public void setPict(ElementPict pict) {
        // Called when the current block is still a picture. Settings parsed so far move into the
        // new picture, which then becomes the current block.
        pict.assign(this.pict);
        this.pict = pict;
        currentBlock = pict;
    }

    /**
     * The picture or textbox the shape properties are applied to.
     */
    public ElementBlock getCurrentBlock() {
        return currentBlock;
    }

    @Override
    public void onGroupEnd() throws RtfException {
        // A textbox wins. A picture is added only in picture mode. With neither, the raw RTF is
        // kept as an unknown element.
        if (textbox != null)
            sink.addElement(textbox);
        else if (inPict && pict != null)
            sink.addElement(pict);
        else if (!inPict) {
            ElementUnknown eleUnknown = new ElementUnknown(1, shapeText.toString());
            sink.addElement(eleUnknown);
        }
    }

    /**
     * If we end up being a textbox.
     */
    public void createTextbox() {
        // The textbox is built from the picture and replaces it as the current block. pict becomes
        // null, so later picture-only properties are ignored and group end adds the textbox.
        currentBlock = textbox = new ElementTextbox(pict);
        pict = null;

        // A width of 15 is applied only when fLine never appeared and the border is not otherwise
        // set.
        if (!lineSet && !textbox.getBorder().isSet()) {
            textbox.getBorder().setWidth(15);
        }

        if (insetLeft != -1)
            textbox.getInset().getLeft().setValue(insetLeft);
        if (insetTop != -1)
            textbox.getInset().getTop().setValue(insetTop);
        if (insetRight != -1)
            textbox.getInset().getRight().setValue(insetRight);
        if (insetBottom != -1)
            textbox.getInset().getBottom().setValue(insetBottom);
    }

    // token types: 1 text, 2 group start, 3 group end, 4 token, 5 token with number
    @Override
    public void onToken(RtfToken xk) throws RtfException {
        // A pib value that is the \pict control word switches to picture mode; returning early
        // keeps this token out of the state machine and the raw text.
        if (pictState == 3 && xk.type == 4 && propName.equals("pib") &&
            xk.text.equals("pict")) {
            inPict = true;
            shapeText = null;
            return;
        } else if (pictState == 3 && xk.type == 1) {
            if (propName.equals("fLine")) {
                lineSet = true;
                // fLine 0 sets border type 12; any other value sets type 1.
                currentBlock.getBorder().setType(xk.text.equals("0") ? 12 : 1);
                if (currentBlock.getBorder().getType() != 12) {
                }
            } else if (propName.equals("lineWidth"))
                currentBlock.getBorder().setWidth(Integer.parseInt(xk.text) / 635);
            else if (propName.equals("lineColor")) {
                // The low byte goes to the first RgbColor component, the next byte to the second
                // and the third byte to the third, e.g. 65280 gives 0, 255, 0.
                int rgb = Integer.parseInt(xk.text);
                currentBlock.getBorder().getColor().setValue(
                    new RgbColor(rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF)
                );
            } else if (propName.equals("dxWrapDistLeft"))
                currentBlock.getPadding().getLeft().setValue(Integer.parseInt(xk.text) / 635);
            else if (propName.equals("dyWrapDistTop"))
                currentBlock.getPadding().getTop().setValue(Integer.parseInt(xk.text) / 635);
            else if (propName.equals("dxWrapDistRight"))
                currentBlock.getPadding().getRight().setValue(Integer.parseInt(xk.text) / 635);
            else if (propName.equals("dyWrapDistBottom"))
                currentBlock.getPadding().getBottom().setValue(Integer.parseInt(xk.text) / 635);
            else if (propName.equals("posrelh"))
                currentBlock.getPositionHorizontalRelative().setRtfPositionH(Integer.parseInt(xk.text));
            else if (propName.equals("posrelv"))
                currentBlock.getPositionVerticalRelative().setRtfPositionV(Integer.parseInt(xk.text));
            else if (propName.equals("fBehindDocument"))
            {
                // Only a picture carries the behind-document flag, so the value is ignored once a
                // textbox exists.
                if (pict != null)
                    pict.getBehindDoc().setValue(xk.text.equals("1"));
            }
            else if (propName.equals("posh")) {
                // posh 1, 2 and 3 map to left, centre and right; other values leave the position
                // unchanged.
                if (xk.text.equals("1"))
                    currentBlock.getPositionHorizontal().setValue('l');
                else if (xk.text.equals("2"))
                    currentBlock.getPositionHorizontal().setValue('c');
                else if (xk.text.equals("3"))
                    currentBlock.getPositionHorizontal().setValue('r');
            } else if (propName.equals("posv")) {
                // posv 1, 2 and 3 map to top, centre and bottom; other values leave it unchanged.
                if (xk.text.equals("1"))
                    currentBlock.getPositionVertical().setValue('t');
                else if (xk.text.equals("2"))
                    currentBlock.getPositionVertical().setValue('c');
                else if (xk.text.equals("3"))
                    currentBlock.getPositionVertical().setValue('b');
            } else if (propName.equals("dxTextLeft"))
                insetLeft = parseTwips(xk.text);
            else if (propName.equals("dyTextTop"))
                insetTop = parseTwips(xk.text);
            else if (propName.equals("dxTextRight"))
                insetRight = parseTwips(xk.text);
            else if (propName.equals("dyTextBottom"))
                insetBottom = parseTwips(xk.text);
            else if (propName.equals("fillColor")) {
                // Same byte order as the line colour.
                int rgb = Integer.parseInt(xk.text);
                currentBlock.getBackground().getColorBackground().setValue(
                    new RgbColor(rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF)
                );
            } else if (propName.equals("lineColor")) {
                int rgb = Integer.parseInt(xk.text);
                currentBlock.getBorder().getColor().setValue(
                    new RgbColor(rgb & 0xFF, (rgb >> 8) & 0xFF, (rgb >> 16) & 0xFF)
                );
            } else if (propName.equals("lineWidth"))
                currentBlock.getBorder().setWidth(parseTwips(xk.text));
        }

        // Once in state 3, a value text or any control word returns to idle before this token is
        // checked as a possible new \sn.
        if (pictState == 3 && (xk.type == 4 || xk.type == 5 || xk.type == 1))
            pictState = 0;

        // For example, \sn, text "posh", \sv, text "2" walks states 1, 2 and 3, and the fourth
        // token applies centre. Any other control word resets to idle.
        if (xk.type == 4) {
            if (xk.text.equals("sn")) {
                pictState = 1;
            } else if (pictState == 2 && xk.text.equals("sv"))
                pictState = 3;
            else
                pictState = 0;
        } else if (pictState == 1 && xk.type == 1) {
            pictState = 2;
            propName = xk.text;
        }

        // In picture mode nothing more is recorded; shapeText is null by now.
        if (inPict)
            return;

        // anything else is stuffed back into the raw shape text.
        switch (xk.type) {
            case 1:
                // Escaped so the kept RTF reads back as the same characters.
                shapeText.append(escapeRtf(xk.text));
                break;
            case 2:
                shapeText.append('{');
                break;
            case 3:
                shapeText.append('}');
                break;
            case 4:
                // Control words are rebuilt with their \* prefix when present and a space as
                // delimiter.
                if ( xk.hasStar )
                {
                    shapeText.append("\\*\\").append(xk.text).append(" ");
                } else {
                    shapeText.append("\\").append(xk.text).append(" ");
                }
                break;
            case 5:
                if ( xk.hasStar )
                {
                    // The number follows the word directly, e.g. word fs with param 24 gives \fs24
                    // and a space.
                    shapeText.append("\\*\\").append(xk.text).append(xk.param).append(" ");
                } else {
                    shapeText.append("\\").append(xk.text).append(xk.param).append(" ");
                }
                break;
            default:
                // No other token type is expected here.
                Checks.trap();
                break;
        }
    }

    private static int parseTwips(String sNumber) {
        return toTwips(Float.parseFloat(sNumber));
    }

    private static int toTwips(float emu) {
        // 914400 EMU per inch against 1440 twips means dividing by 635, rounded half up for
        // positive values, e.g. 12700 gives 20.
        return (int) ((emu * 1440.0F / 914400.0F) + 0.5f);
    }

    /**
     * Escapes text read from the RTF: backslashes are doubled, characters below 256 are written as \'hex
     * and all others as \\u commands.
     */
    private String escapeRtf(String str) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            // ASCII: a brace gets a backslash before it and a backslash is doubled.
            if ((int) ch < 128) {
                if (ch == '{' || ch == '}')
                    result.append('\\');
                result.append(ch);
                if (ch == '\\')
                    result.append(ch);
            } else if ((int) ch < 256) {
                // Chars 128 to 255 become \' plus hex, e.g. 233 gives \'e9; always two digits,
                // since the value is at least 128.
                result.append("\\'").append(Integer.toHexString((int) ch));
            } else {
                // Higher chars are written as signed 16-bit decimals, so those above 32767 come
                // out negative, e.g. 65535 gives -1.
                result.append("\\u").append(Integer.toString((short) ch)).append(' ');
            }
        }

        return result.toString();
    }

    private boolean lineSet;

    private boolean elementAllowed;

    /**
     * If we are in a group of elements we are processing.
     */
    @Override
    public boolean isField() {
        // With a textbox, fields are always allowed; otherwise it depends on elementAllowed.
        if (textbox != null)
            return true;
        return elementAllowed;
    }

    /**
     * Adds to the textbox, or passes fields on to the parser.
     */
    @Override
    public void addElement(Element eleChar) {
        if (textbox != null)
            textbox.getElementBody().addLinked(eleChar);
        else if (eleChar.getType() == 7) {
            // Without a textbox only type 7 elements are passed on, with elementAllowed off during
            // the call; other elements are dropped.
            elementAllowed = false;
            sink.addElement(eleChar);
            elementAllowed = true;
        }
    }

    /**
     * If we should break up the text by special characters.
     */
    @Override
    public boolean acceptsText() {
        return true;
    }

    /**
     * Handle text we encounter in the body of the RTF.
     */
    @Override
    public void onText(RtfToken xk) {
        // Text is stored here only in a textbox.
        if (textbox != null)
            textbox.getElementBody().addLinked(new ElementText(xk.text));
    }

    /**
     * Need to find out if a para or blocks are allowed.
     */
    @Override
    public ElementList getElementGroup() {
        if (textbox != null)
            return textbox.getElementBody();
        return defaultGroup;
    }

    /**
     * One empty list shared by every shape handler, returned while there is no textbox.
     */
    private static ElementList defaultGroup = new ElementList();

    /**
     * The last element of the textbox, or a placeholder when there is no textbox.
     */
    @Override
    public Element getLastElement() {
        if (textbox != null)
            return textbox.getElementBody().getTail();
        return defaultElement;
    }

    /**
     * One shared placeholder, returned as the last element while there is no textbox.
     */
    private static ElementUnknown defaultElement = new ElementUnknown(1);
}
