package net.evsavo.format.htm.markup;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

import net.evsavo.format.TemplateParseException;

/**
 * parses document into tags and text elements.
 */
class TagParser
{
    /**
     * constants for element types
     */
    public static final int TEXT_TYPE = 0;
    public static final int TAG_TYPE = 1;


    /**
     * buffered reader of document
     */
    private BufferedReader reader;

    /**
     * array of document elements (tags and text)
     */
    private ArrayList elements = new ArrayList<>();


    /**
     * constructor that parses document.
     *
     * @param reader BufferedReader of document
     * @throws IOException
     */
    public TagParser(BufferedReader reader) throws IOException
    {
        // The whole document is read and split here, so getElements is complete as soon as the
        // constructor returns.
        this.reader = reader;
        parse();
    }


    /**
     * getter for array.
     *
     * @return document elements
     */
    public ArrayList getElements()
    {
        return elements;
    }


    /* (non-Javadoc)
    * @see java.lang.Object#toString()
    */
    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("{");
        for (int i = 0; i < elements.size(); i++)
        {
            // Every element is an HtmlTag or an HtmlText; tags print their tag text.
            HtmlNode elem = (HtmlNode) elements.get(i);
            String s;
            if (elem instanceof HtmlTag)
                s = ((HtmlTag) elem).getTagText();
            else
                s = ((HtmlText) elem).getText();
            buf.append(s);
            buf.append(", ");
        }
        buf.append("}");
        String retVal = buf.toString();
        return retVal;
    }


    /**
     * parses document.
     *
     * @throws IOException
     */
    private void parse() throws IOException
    {
        int elemType = TEXT_TYPE;
        StringBuffer sb = new StringBuffer();
        int i = 0;
        do
        {
            // A read of -1 marks the end of input; the last pass through the loop still flushes
            // whatever is buffered.
            i = reader.read();
            if (i == -1)
            {
                // Text left at the end keeps the current type, so an unclosed "<abc" still becomes
                // a tag element.
                if (sb.length() > 0)
                    handleElement(sb.toString(), elemType);
            }
            else
            {
                char ch = (char) i;
                // Both delimiters close the current element and are never buffered; for example
                // "a<b>c" yields text "a", tag "b" and text "c".
                if ((ch == '<') || (ch == '>'))
                {
                    // Empty buffers add nothing, so "<>" and "><" produce no element.
                    if (sb.length() > 0)
                    {
                        handleElement(sb.toString(), elemType);
                        sb = new StringBuffer();
                    }
                    if (ch == '<')
                        elemType = TAG_TYPE;
                    else
                        elemType = TEXT_TYPE;
                }
                else
                    sb.append(ch);
            }
        }
        while (i != (-1));
    }


    /**
     * parses single element.
     *
     * @param elemText
     * @param elemType
     */
    private void handleElement(String elemText, int elemType)
    {
        if (elemType == TEXT_TYPE)
        {
            HtmlText textElem = createTextElement(elemText);
            addElement(textElem);
        }
        else
        {
            // A tag that HtmlTag.parse rejects is dropped, and parsing carries on with the next
            // element.
            try
            {
                HtmlTag[] tagElem = HtmlTag.parse(elemText);
                // might return two elems (if auto closing)

                addElement(tagElem[0]);
                if (tagElem[1] != null)
                    addElement(tagElem[1]);
            }
            catch (TemplateParseException e)
            {
                // ignore
            }
        }
    }


    /**
     * creates HtmlText.
     *
     * @param text
     * @return
     */
    private HtmlText createTextElement(String text)
    {
        return new HtmlText(text);
    }


    /**
     * adds element to array.
     *
     * @param elem
     */
    private void addElement(HtmlNode elem)
    {
        // Null nodes are skipped, so the list never holds null.
        if (elem != null)
        {
            elements.add(elem);
        }
    }
}
