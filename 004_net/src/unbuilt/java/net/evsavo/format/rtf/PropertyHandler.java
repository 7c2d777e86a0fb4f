package net.evsavo.format.rtf;

/**
 * Handler for a property that we want to save as a custom field.<BR>
 * The first value is the key, the next value is the value.
 * <p/>
 */

public class PropertyHandler extends RtfHandler {
    /**
     * The key of the custom field.
     */
    private String key;

    /**
     * The value of the custom field.
     */
    private String value;

    /**
     * Creates the handler for a property.
     *
     * @param context   RTF document context.
     */
    public PropertyHandler(RtfDocumentReader context) {
        super(context);
    }

    public boolean collectsText() {
        return true;
    }

    /**
     * Called when a string value is encountered- the first is the key, later ones the value.
     *
     * @param token The value token from the RTF input.
     * @throws RtfException
     */
    public void onValue(RtfToken token) throws RtfException {
        // The first value is the key. Each later value replaces the previous one, so only the last
        // value is kept.
        if (key == null)
            key = token.text;
        else
            value = token.text;
    }

    /**
     * Called when the property is done- to save it off as a custom field.
     *
     * @throws RtfException
     */
    public void onPropertyEnd() throws RtfException {
            // A property that got a key but no value is not stored.
            if (value != null)
                    context.setDataField(key, value);
    }
}
