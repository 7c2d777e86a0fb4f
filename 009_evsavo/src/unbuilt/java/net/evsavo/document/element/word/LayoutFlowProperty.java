package net.evsavo.document.element.word;

import net.evsavo.document.ByteProperty;
import net.evsavo.env.W_2;

/**
 * Also called vertical text property, but is used for fields, paragraphs, footnotes, headers, and footers that can contain
 * vertical text (text running from top to bottom with one character on top of another)
 */
public class LayoutFlowProperty extends ByteProperty
{

    /**
     * Byte codes held in the inherited value. Each one maps to exactly one DOCX string in the
     * methods below.
     */
    public static final byte   HORIZONTAL = 0, VERTICAL = 1, HORIZONTAL_IDEOGRAPHIC = 2, VERTICAL_IDEOGRAPHIC = 3;

    public LayoutFlowProperty()
    {
    }

    public LayoutFlowProperty(byte orig)
    {
        super(orig);
    }


    /**
     * Copy constructor.
     */
    public LayoutFlowProperty(ByteProperty orig)
    {
        super(orig);
    }

    public void setDocxLayoutFlow(String type) {
        // Unrecognised names fall back to HORIZONTAL. A null string throws NullPointerException.
        if (type.equals("horizontal"))
            setValue(HORIZONTAL);
        else if (type.equals("vertical"))
            setValue(VERTICAL);
        else if (type.equals("horizontal-ideographic"))
            setValue(HORIZONTAL_IDEOGRAPHIC);
        else if (type.equals("vertical-ideographic"))
            setValue(VERTICAL_IDEOGRAPHIC);
        else {
            W_2.I();
            setValue(HORIZONTAL);
        }
    }

    public String getDocxLayoutFlow() {
        // Any other stored byte also reads back as "horizontal".
        switch (getValue())
        {
            case HORIZONTAL:
                return "horizontal";
            case VERTICAL:
                return "vertical";
            case HORIZONTAL_IDEOGRAPHIC:
                return "horizontal-ideographic";
            case VERTICAL_IDEOGRAPHIC:
                return "vertical-ideographic";
            default:
            {
                W_2.I();
                return "horizontal";
            }
        }
    }
}
