package net.evsavo.document.element.field;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import net.evsavo.document.ElementList;
import net.evsavo.document.element.NamedElement;
import net.evsavo.document.element.ElementChar;
import net.evsavo.env.DebugTrace;
import net.evsavo.env.xml.XmlDocument;
import net.evsavo.env.xml.XmlElement2;
import net.evsavo.env.xml.XmlNode;
import net.evsavo.env.xml.TinyException;
import net.evsavo.format.wordml.WordMLException;

/**
 * Represents a &lt;w:ffData&gt; tag in WordML - generally used to store information about a form field.
 */
public class ElementFieldForm extends ElementField implements NamedElement
    {
    protected boolean enabled = true;
    protected String name;
    protected String ffData;
    protected boolean isPsuedoText;

    /**
     * Constructor that takes a fldChar with ffData
     *
     * @param ffData the raw XML stream from the ffData tag
     * @param ec     An ElementChar representing the character properties for the &lt;w:fldChar&gt; in which this field's
     *               identifier is found
     * @param body   the w:fldCharEnd element
     */
    protected ElementFieldForm(String ffData, ElementChar ec, String instrText, ElementList body)
        throws TinyException, WordMLException
        {
        // Form fields are always built as non-simple.
        super(false, ec, instrText, body);
        this.ffData = ffData;
        //just in case.
        isPsuedoText = false;
            
        // Without ffData the field stays enabled and has no name.
        if (ffData == null)
            return;
        // <w:enabled w:val="0"/><w:calcOnExit w:val="0"/><w:helpText w:type="text" w:val="Enter first number."/><w:textInput><w:default w:val="42"/></w:textInput>
        try
            {
            // The XML is read as UTF-8, and the encoding exception is rethrown as a
            // WordMLException.
            XmlDocument doc = XmlDocument.parse(new ByteArrayInputStream(ffData.getBytes("UTF8")));
            final String X_WORD_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
            enabled = readProperty(doc, "/w:ffData/w:enabled", enabled);
            DebugTrace.traceIf(!enabled);
            XmlNode attr = doc.selectNodeWithNamespaces("w", X_WORD_NS, "/w:ffData/w:name/@w:val");
            // A missing w:name leaves name null.
            if (attr != null)
                name = attr.getText();
            else
                DebugTrace.trace();
            }
        catch (UnsupportedEncodingException e)
            {
            throw new WordMLException(e, 2, ffData, 0);
            }
        }

    /**
     * Copy constructor
     *
     * @param field - what we are duplicating.
     */
    public ElementFieldForm(ElementFieldForm field, int countLevel)
        {
        super(field, countLevel);
        this.enabled = field.enabled;
        this.name = field.name;
        this.ffData = field.ffData;
        this.isPsuedoText = field.isPsuedoText;
        }

    @Override
    public ElementFieldForm duplicate(int countLevel, int chapterLevel)
        {
        return new ElementFieldForm(this, chapterLevel);
        }

   
    /**
     * Read an on/off property at the given path, or return the default if it is not set.
     */
    protected static boolean readProperty(XmlDocument doc, String path, boolean defaultValue)
        {
        final String X_WORD_NS = "http://schemas.openxmlformats.org/wordprocessingml/2006/main";
        XmlElement2 parentNode = (XmlElement2)doc.selectNodeWithNamespaces("w", X_WORD_NS, path);
        // A missing element or an empty w:val returns the default, so an absent enabled tag leaves
        // the field enabled.
        if (parentNode == null)
            {
            DebugTrace.trace();
            return defaultValue;
            }
        String val = parentNode.readAttributeNs("w:val", X_WORD_NS);
        if (val == null || val.length() == 0)
            {
            return defaultValue;
            }
        val = val.trim().toLowerCase();
        // Only 1, on and true count as set, after trimming and lowercasing. Any other value, such
        // as 0, off or yes, gives false.
        return (val.equals("1") || val.equals("on") || val.equals("true"));
        }

    /*
    * Constructor that sets all variables
    */
    protected ElementFieldForm(boolean isSimple, ElementChar charField, String instrText,
                               ElementList body, boolean isEnabled, String name, String ffData, boolean isPsuedoText)
        {
        // Values are stored as given. ffData is not parsed here, so enabled and name need not
        // match it.
        super(isSimple, charField, instrText, body);
        this.enabled = isEnabled;
        this.name = name;
        this.ffData = ffData;
        this.isPsuedoText = isPsuedoText;
        }

    @Override
    public boolean isEnabled()
        {
        return enabled;
        }

    @Override
    public String getName()
        {
        return name;
        }

    @Override
    public void setName(String name)
        {
        this.name = name;
        }

    /**
     * Return the raw XML stream from the FFData tag
     *
     * @return the raw ffData XML, or null if none
     */
    public String getFfData()
        {
        return ffData;
        }

    public boolean isPsuedoText()
        {
        return isPsuedoText;
        }

    }
