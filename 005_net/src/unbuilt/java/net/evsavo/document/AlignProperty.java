/*
 * Abstract char-valued alignment property naming '*' and 'a' as default and absolute; constructors
 * pass straight to CharProperty.
 */
package net.evsavo.document;

public abstract class AlignProperty extends CharProperty
{
    public static final char ALIGN_DEFAULT = '*';
    public static final char ALIGN_ABSOLUTE = 'a';

    protected AlignProperty()
    {
    }

    protected AlignProperty(char value)
    {
        super(value);
    }

    protected AlignProperty(AlignProperty ap)
    {
        super(ap);
    }
}
