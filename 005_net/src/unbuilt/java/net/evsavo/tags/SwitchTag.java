package net.evsavo.tags;

import java.util.Map;

import net.evsavo.document.element.Element;

/**
 * Represents a switch tag in the template, e.g. the tag &lt;wr:switch ... &gt;.
 *
 */
public class SwitchTag extends BaseTag
{
    public static final String PROP_NOT_EMPTY     = "notEmpty";

    /**
     * Make a copy.
     */
    SwitchTag(SwitchTag copy)
    {
        super(copy);
    }

    /**
     * Create tag, checking for errors.
     */
    public SwitchTag(Map attributes, boolean ismulti, int tableDepth, boolean hasTexts) throws TagException
    {
        // Unlike out, query and set, a switch keeps the table depth it was given. The type 21 must
        // match toTagText and getXmlType.
        super(attributes, 21, tableDepth);

        // This is the reverse of the out, query and set rule. A multi switch must have texts, or
        // SELF_CONTAINED is thrown. A non-multi switch is always accepted.
        if (ismulti && !hasTexts)
            throw new TagException(TagException.SELF_CONTAINED, this);
    }

    /**
     * Make a copy.
     */
    @Override
    public SwitchTag duplicate(int startIndex, int tblDepth)
    {
        return new SwitchTag(this);
    }

    /**
     * Return just the first part of the name tag after the &lt;wr:&gt;,
     * e.g. &lt;wr:out ...&gt; would return "out". To distinguish bewteen sub-tags (e.g. if with
     * a nest tag or a link tag), overide this method in the tag and it's children..
     */
    @Override
    public String tagNodeName()
    {
        return "switch";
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
        return toTagText("<wr:switch", 21, false);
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
        return toDisplay(showAllInfo, "[switch:");
    }


    @Override
    public Element dup(boolean deep)
    {
        return new SwitchTag(this);
    }

    @Override
    public int getXmlType()
    {
        return 21;
    }

    /**
     * Returns the tag in a user debuggable format.
     */
    @Override
    public String toString()
    {
        // The level is included so that nested switches can be told apart when debugging.
        return "<wr:switch[" +this.level+"]>";
    }

}
