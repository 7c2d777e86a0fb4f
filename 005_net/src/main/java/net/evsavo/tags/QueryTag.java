package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * Represents a query tag in the template, e.g. the tag &lt;wr:query ... &gt;. The type 11 passed
 * to the base constructor, toTagText and getXmlType must stay the same.
 */
public class QueryTag extends BaseTag
{

    /**
     * Create tag, checking for errors.
     */
    public QueryTag(Map attributes, boolean ismulti, boolean hasTexts) throws TagException
    {
        // The table depth is always 0 for this tag.
        super(attributes, BaseTag.QUERY, 0);

        // A multi tag is accepted as it is. Otherwise hasTexts must be true, or NOT_SELF_CONTAINED
        // is thrown.
        if (ismulti)
            return;

        if (!hasTexts)
            throw new TagException(TagException.NOT_SELF_CONTAINED, this);

    }

    /**
     * Make a copy.
     */
    QueryTag(QueryTag copy)
    {
        super(copy);
    }

    /**
     * Make a copy.
     */
    @Override
    public QueryTag duplicate(int startIndex, int tbldpth)
    {
        return new QueryTag(this);
    }
    /**
     * Return just the first part of the name tag after the &lt;wr:&gt;,
     * e.g. &lt;wr:out ...&gt; would return "out". To distinguish bewteen sub-tags (e.g. if with
     * a nest tag or a link tag), overide this method in the tag and it's children..
     */
    @Override
    public String tagNodeName()
    {
        return "query";
    }


    /**
     * Dump the command back>"*.txt" file formatted for one line
     * per command.
     *
     * @return command as it exists in the *.txt file.
     */
    @Override
    public String toText() throws TagException
    {
        return toTagText("<wr:query", 11, true);
    }


    /**
     * A short phrase describing the table entry.
     *
     * @param showAllInfo how much info to show, such as the tag ID or properties.
     * @return The text to display for this table entry.
     */
    @Override
    public String toDisplay(int showAllInfo)
    {
        return toDisplay(showAllInfo, "[query]");
    }


    public Element dup(boolean deep)
    {
        return new QueryTag(this);
    }

    @Override
    public int getXmlType()
    {
        return BaseTag.QUERY;
    }

    /**
     * Returns the tag in a user debuggable format.
     */
    @Override
    public String toString()
    {
        return "<wr:query ... />";
    }

}
