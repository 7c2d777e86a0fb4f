package net.evsavo.format.htm.parse;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;

/**
 * <P>
 * This is an HTML tokenizer.  This is used to tokenize all indivdual
 * elements found in HTML text. The results are stored in an ArrayList.  Each element
 * in the ArrayList is either an HTML tag or text.
 *
 */
class HtmlTokenizer
    {
    /**
     * The reader is read to the end by the constructor and is not closed here.
     */
    private BufferedReader reader;
    private ArrayList elements;

    /**
     * Constructs a new HtmlTokenizer with the given BufferedReader
     * construct which it tokenizes.
     *
     * @param reader The BufferedReader to tokenize.
     * @throws IOException If an error occurs reading from the
     *                     BufferedReader.
     */
    public HtmlTokenizer(BufferedReader reader)
            throws IOException
        {
        this.reader = reader;
        elements = new ArrayList();
        // All input is consumed before the constructor returns.
        tokenize();
        }

    public ArrayList getElements()
        {
        return elements;
        }

    @Override
    public String toString()
        {
        StringBuffer b = new StringBuffer();
        b.append("{");
        for (int i = 0; i < elements.size(); ++i)
            {
            String dbg;
            // This assumes every element is an HtmlTag or an HtmlTextElement, the only two kinds
            // addToken creates.
            HtmlElement tmp = (HtmlElement) elements.get(i);
            if (tmp instanceof HtmlTag)
                dbg = ((HtmlTag) tmp).getTagName();
            else
                dbg = ((HtmlTextElement) tmp).getText();
            b.append(dbg);
            b.append(", ");
            }
        b.append("}");
        return b.toString();
        }

    /**
     * Tokenizes the BufferedReader contained in the construct.
     */
    private void tokenize()
            throws IOException
        {
        final int TAG_TEST_MODE = 1;
        final int TEXT_TEST_MODE = 0;
        StringBuffer buffer = new StringBuffer();
        // Tokenizing starts in text mode, so anything before the first '<' becomes a text element.
        int testMode = TEXT_TEST_MODE;
        boolean eos = false;

        // Read through the text one character at a time.
        do
            {
            int c = reader.read();
            if (c != -1)
                {
                char ch = (char) c;
                // Every '<' or '>' ends the current token, wherever it appears. For example,
                // "a<b>c" yields text "a", tag "b", then text "c".
                if (ch == '<' || ch == '>')
                    {
                    // An empty buffer is skipped, so "<>" adds no element.
                    if (buffer.length() > 0)
                        {
                        addToken(buffer.toString(), testMode);
                        buffer = new StringBuffer();
                        }
                    if (ch == '<')
                        testMode = TAG_TEST_MODE;
                    else
                        testMode = TEXT_TEST_MODE;
                    }
                else
                    buffer.append(ch);
                }
            else
                {
                // Leftover text is kept at end of stream. An unclosed "<b" is still handed over in
                // tag mode.
                if (buffer.length() > 0)
                    addToken(buffer.toString(), testMode);
                eos = true;
                }
            } while (!eos);
        }

    /**
     * Adds the given HtmlTag or HtmlTextElement to the list of
     * elements.
     *
     * @param token The String token to attempt to tokenize and add.
     * @param mode  The mode to use in tokenizing the String token.
     */
    private void addToken(String token, int mode)
        {
        // 0 is TEXT_TEST_MODE in tokenize(), and the two values must stay in step.
        if (mode == 0)
            addElement(createTextElement(token));
        else
            {
            // A token that fails to parse as a tag is dropped, and no element is added for it.
            try
                {
                // CreateTag returns two slots, and the second may be null.
                HtmlTag[] elements = HtmlTag.CreateTag(token);
                addElement(elements[0]);
                if (elements[1] != null)
                    addElement(elements[1]);
                }
            catch (HtmlParseException hpe)
                {
                }
            }
        }

    /**
     * Creates a new HtmlTextElement with the given text and returns it.
     *
     * @param s The String to use in creating the HtmlTextElement.
     * @return A new HtmlTextElement with the given String as its text.
     */
    private HtmlTextElement createTextElement(String s)
        {
        return new HtmlTextElement(s);
        }

    /**
     * Adds the given HtmlElement (either an HtmlTag or HtmlTextElement)
     * to the list of elements which make up this HtmlTokenizer.
     *
     * @param e The HtmlTextElement to add.
     */
    private void addElement(HtmlElement e)
        {
        if (e == null)
            return;
        elements.add(e);
        }
    }
