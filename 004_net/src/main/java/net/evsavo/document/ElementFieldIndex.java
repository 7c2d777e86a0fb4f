/*
 * Turns an INDEX field's command switches into layout settings, and rebuilds the field body from
 * the index entries gathered for it. The constructor reads the switches into the separator strings
 * and the column and same-line settings. buildBody takes a set of WordPair values, each one
 * headword with its XE entries. It sorts each headword's entries into main page numbers,
 * cross-references and sub-entries, and emits paragraph, character and text elements for each.
 * formatPageNums and appendText turn those numbers and strings into text elements, using the
 * separators read from the switches.
 */
package net.evsavo.document;

import java.util.LinkedList;
import java.util.Set;

import net.evsavo.env.DebugTrap;
import net.evsavo.util.AssertException;

/**
 * An INDEX field.
 */
public class ElementFieldIndex extends ElementField
{
    private static final long serialVersionUID = 1L;

  /**
   * Field initializers below run right after the super call, so the defaults are in place before
   * any switch overrides them.
   */
  public ElementFieldIndex(String cmd,  LinkedList body)
    {
        super(cmd, body);

        String[] opts = parseOptions(cmd);
        // Index 0 is the field name itself, so parsing starts at the first switch; any token not
        // matched below goes to the assertion.
        for (int ix = 1; ix < opts.length; ix++)
        {
            if (opts[ix].equals("\\y"))
            {
                DebugTrap.check();
            } else if (opts[ix].equals("\\b") || opts[ix].equals("\\d") || opts[ix].equals("\\f") ||
                    opts[ix].equals("\\h") || opts[ix].equals("\\p") || opts[ix].equals("\\s") ||
                    opts[ix].equals("\\z"))
            {
                // all ignored
                DebugTrap.checkIf(opts[ix].equals("\\b"));
                DebugTrap.checkIf(opts[ix].equals("\\d"));
                DebugTrap.checkIf(opts[ix].equals("\\f"));
                DebugTrap.checkIf(opts[ix].equals("\\p"));
                DebugTrap.checkIf(opts[ix].equals("\\s"));
                // These switches take a value, which is skipped by stepping past it here.
                ix++;
            } else if (opts[ix].equals("\\c"))
            {
                ix++;
                // The value is the next token, so ix is advanced first; a non-numeric value makes
                // parseInt throw NumberFormatException.
                numColumns = Integer.parseInt(opts[ix]);
            } else if (opts[ix].equals("\\e"))
            {
                DebugTrap.check();
                ix++;
                textPage = opts[ix];
            } else if (opts[ix].equals("\\g"))
            {
                DebugTrap.check();
                ix++;
                pageRange = opts[ix];
            } else if (opts[ix].equals("\\k"))
            {
                DebugTrap.check();
                ix++;
                textCross = opts[ix];
            } else if (opts[ix].equals("\\l"))
            {
                DebugTrap.check();
                ix++;
                pagePage = opts[ix];
            } else if (opts[ix].equals("\\r"))
            {
                DebugTrap.check();
                // The only switch without a value, so ix is not advanced.
                subentriesSameLine = true;
            } else
                AssertException._assert(false);
        }
    }

    
    /**
     * Return a copy of the field built from the same command.
     */
  public Element copy( boolean backlinks)
  {
      // we don't copy any body element - we will recreate them:
      return new ElementFieldIndex(cmd, null);
  }

    
    /**
     * Default separators, used by buildBody and formatPageNums unless a switch replaced them.
     */
    private int numColumns =  1;

    private String textPage = ", ";

    private String pageRange = " - ";

    private String textCross = ". ";

    private String pagePage = ", ";

    private boolean subentriesSameLine = false;


    public int getNumColumns()
    {
        return this.numColumns;
    }
    

    public String getTextPage()
    {
        return this.textPage;
    }
    

    public String getPageRange()
    {
        return this.pageRange;
    }
    

    public String getTextCross()
    {
        return this.textCross;
    }
    

    public String getPagePage()
    {
        return this.pagePage;
    }
    

    public boolean isSubentriesSameLine()
    {
        return this.subentriesSameLine;
    }


    /**
     * Returns true if the field may be update after the initial display and the result field may change, false if
     * this field is constant.
     */
    public boolean isDynamic()
    {
        // Always dynamic, since the body depends on the page numbers of the document's XE entries.
        return true;
    }




    /**
     * One headword and every XE entry that shares it; buildBody reads these from the set it is
     * given.
     */
    public static class WordPair implements Comparable
    {
        private String word;
        private java.util.ArrayList entries;

        public WordPair(String w, ElementFieldIndexEntry fie)
        {
            word = w;
            entries = new java.util.ArrayList();
            entries.add(fie);
        }

        public String getWord()
        {
            return word;
        }

        public java.util.ArrayList getEntries()
        {
            return entries;
        }

        public void addEntry(ElementFieldIndexEntry fie)
        {
            entries.add(fie);
        }

        /**
         * Case-insensitive, so "Red" and "red" compare equal.
         */
        public int compareTo(Object rhs)
        {
            return word.compareToIgnoreCase(((WordPair)rhs).word);
        }
    }


    /**
     * One sub-entry under a headword, with its page numbers and whether any of its entries was
     * bold or italic.
     */
    private static class SubPair implements Comparable
    {
        private String word;
        private java.util.ArrayList pageNums;
        private boolean bold;
        private boolean italic;

        public SubPair(String w, ElementFieldIndexEntry fie)
        {
            word = w;
            pageNums = new java.util.ArrayList();
            pageNums.add(new Integer(fie.getPageNum()));
            if (fie.isBold())
                bold = true;
            if (fie.isItalic())
                italic = true;
        }

        public String getSubEntry()
        {
            return word;
        }

        public java.util.ArrayList getPageNums()
        {
            return pageNums;
        }

        public boolean isBold()
        {
            return bold;
        }

        public boolean isItalic()
        {
            return italic;
        }

        public int compareTo(Object rhs)
        {
            return word.compareToIgnoreCase(((SubPair)rhs).word);
        }

        public void addEntry(ElementFieldIndexEntry fie)
        {
            // Only a page that differs from the last one stored is added, so repeated entries on
            // the same page collapse; a page that repeats an earlier, non-adjacent one is still
            // added.
            if (((Integer)pageNums.get(pageNums.size() - 1)).intValue() != fie.getPageNum())
                pageNums.add(new Integer(fie.getPageNum()));
            if (fie.isBold())
                bold = true;
            if (fie.isItalic())
                italic = true;
        }
    }


    /**
     * Rebuild the body from the entries found, keeping a leading section and the trailing
     * paragraphs, characters and sections of the old body.
     */
    public void buildBody(DocumentSettings dm, ElementPara pelCur,  Set words)
    {
        java.util.Iterator itWords;
        java.util.Iterator itEntries;
        ElementFieldIndexEntry entry;
        WordPair pair;
        SubPair pair2;
        java.util.Map parents;
        String label;
        boolean bld;
        boolean ital;
        StringBuffer sb;
        java.util.Iterator itSubs;
        boolean first;
        ElementPara para;
        ElementChar chl;


        Style stylePara;

        // leading section of the old body, if any
        ElementSection bitParent = null;
        java.util.LinkedList rest = new java.util.LinkedList();
        if (body.size() > 0)
        {
            // Skips leading paragraph and character elements; if the first other element is a
            // section it is kept as bitParent, else nothing is kept.
            for (java.util.ListIterator li = body.listIterator(); li.hasNext();)
            {
                Element elCur = (Element)li.next();
                if (elCur instanceof ElementPara || elCur instanceof ElementChar)
                    continue;
                if (elCur instanceof ElementSection)
                    bitParent = (ElementSection)elCur;
                break;
            }

            // Walks back from the end, collecting the unbroken run of trailing paragraph,
            // character and section elements; add(0, ...) keeps them in body order.
            for (java.util.ListIterator li = body.listIterator(body.size()); li.hasPrevious();)
            {
                Element elCur = (Element)li.previous();
                if (elCur != bitParent && (elCur instanceof ElementPara || elCur instanceof ElementChar ||
                        elCur instanceof ElementSection))
                    rest.add(0, elCur);
                else
                    break;
            }
        }
        // All generated content between the kept leading section and the trailing run is discarded
        // and rebuilt.
        body.clear();
        if (bitParent != null)
            body.add(bitParent);
        for (itWords = words.iterator(); itWords.hasNext();)
        {
            pair = (ElementFieldIndex.WordPair)itWords.next();

            stylePara = dm.findIndexStyle(1);
            para = new ElementPara(stylePara.getPara(), true);
            body.add(para);
            chl = new ElementChar(stylePara.getChr());
            body.add(chl);
            java.util.ArrayList pages = new java.util.ArrayList();
            java.util.ArrayList refs = new java.util.ArrayList();
            java.util.TreeSet subs = new java.util.TreeSet();
            // Sub-entries are grouped case-insensitively, so "Scarlet" and "scarlet" share one
            // SubPair.
            parents = new java.util.TreeMap(String.CASE_INSENSITIVE_ORDER);
            bld = false;
            ital = false;
            for (itEntries = pair.getEntries().iterator(); itEntries.hasNext();)
            {
                entry = (ElementFieldIndexEntry)itEntries.next();

                // for reference entries
                if (entry.getReferenceText() != null)
                {
                    // Cross-reference entries add no page number.
                    refs.add(entry);     // should only be one
                    continue;
                }

                if (entry.isSubEntry())
                {
                    // When subs is empty, parents is empty too, so this lookup could only return
                    // null.
                    pair2 = subs.size() == 0 ? null : (SubPair)parents.get(entry.getSubEntry());
                    if (pair2 == null)
                    {
                        pair2 = new SubPair(entry.getSubEntry(),  entry);
                        subs.add(pair2);
                        parents.put(entry.getSubEntry(),  pair2);
                    }
                    else
                        pair2.addEntry(entry);
                    continue;
                }

                if (entry.isBold())
                    bld = true;
                if (entry.isItalic())
                    ital = true;
                // A page is kept only if it is higher than the last one kept, so equal or lower
                // pages are dropped; entries given in order 3, 5, 4 keep 3 and 5.
                if (pages.size() == 0)
                    pages.add(new Integer(entry.getPageNum()));
                else if (((Integer)pages.get(pages.size() - 1)).intValue() < entry.getPageNum())
                    pages.add(new Integer(entry.getPageNum()));
            }

            if (pages.size() > 0)
            {
                label = formatPageNums(pages);
                // With defaults, word "quark" on pages 3 and 4 gives "quark, 3 - 4".
                appendText(bld, ital, chl, pair.getWord() + textPage, label);
            }

            if (refs.size() > 0)
            {
                DebugTrap.checkIf(refs.size() > 1);
                // The headword is printed here only if the page line did not already print it;
                // "quark" with reference "abc" and no pages gives "quark. abc", and with pages ".
                // abc" follows the page list.
                label = pages.size() == 0 ? pair.getWord() : "";
                for (itEntries = refs.iterator(); itEntries.hasNext();)
                {
                    entry = (ElementFieldIndexEntry)itEntries.next();

                    bld = entry.isBold();
                    ital = entry.isItalic();

                    label = label + textCross;
                    appendText(bld, ital, chl, label, entry.getReferenceText());
                    label = "";
                }
            }

            if (subs.size() > 0)
            {
                // first is true when nothing has printed the headword yet for this entry.
                first = pages.size() == 0 && refs.size() == 0;
                sb = new StringBuffer(first ? pair.getWord() + ": " : ": ");
                if (!subentriesSameLine)
                {
                    // The bare headword goes in the level-1 paragraph; each sub-entry then gets
                    // its own level-2 paragraph and character element.
                    if (first)
                        body.add(new ElementText(pair.getWord()));
                    for (itSubs = subs.iterator(); itSubs.hasNext();)
                    {
                        pair2 = (SubPair)itSubs.next();
                        label = formatPageNums(pair2.getPageNums());
                        stylePara = dm.findIndexStyle(2);
                        para = new ElementPara(stylePara.getPara(), true);
                        body.add(para);
                        chl = new ElementChar(stylePara.getChr());
                        body.add(chl);
                        appendText(pair2.isBold(), pair2.isItalic(), chl, pair2.getSubEntry() + textPage, label);
                    }
                }
                else
                {
                    for (itSubs = subs.iterator(); itSubs.hasNext();)
                    {
                        pair2 = (ElementFieldIndex.SubPair)itSubs.next();
                        label = formatPageNums(pair2.getPageNums());
                        DebugTrap.check();
                        // Same-line form: "red: scarlet 4; crimson 7 - 8", or ": scarlet 4; ..."
                        // after a page or reference line.
                        sb.append(pair2.getSubEntry()).append(" ").append(label).
                                append(itSubs.hasNext() ? "; " : "");
                    }
                    DebugTrap.check();
                    body.add(new ElementText(sb.toString()));
                }
            }
        }

        // put back all the trailing characters and sections
        body.addAll(rest);
    }


    /**
     * Add the text and value to the body, the value in bold and/or italic if asked for.
     */
    private void appendText(boolean isBold, boolean isItalic, ElementChar chl, String s, String value)
    {
        // Only the value is formatted: s is added under the current character settings, then a
        // copy of chl with bold and italic set comes before the value.
        if (isBold || isItalic)
        {
            // A copy is made so the element passed in, already in the body, keeps its own
            // settings.
            chl = new ElementChar(chl);
            body.add(new ElementText( s));
            chl.getBold(0).setValue(isBold);
            chl.getItalic(0).setValue(isItalic);
            body.add(chl);
            body.add(new ElementText( value));
        }
        else
            body.add(new ElementText( s + value));
    }


    /**
     * Format the page numbers, joining consecutive pages into ranges.
     */
    private String formatPageNums(java.util.ArrayList pages)
    {
        StringBuffer s = new StringBuffer();
        int num = -1;
        int prev = -1;

        // Example with default separators: 3, 4, 5, 8, 10, 11 gives "3 - 5, 8, 10 - 11"; num is
        // the start of the open run and prev its last page. An empty list gives "".
        for (java.util.Iterator iter = pages.iterator(); iter.hasNext();)
        {
            int newNum =((Integer) iter.next()).intValue();
            // A page equal to the one just read adds nothing.
            if (newNum == prev)
                continue;
            if (num == -1)
            {
                prev = newNum;
                num = newNum;
                s.append(Integer.toString(newNum));
            }
            else if (newNum == prev + 1)
            {
                // Continue the numbers.
                prev = newNum;
            }
            else
            {
                // A gap closes the open run, adding the range end only when the run held more than
                // one page.
                if (prev != num)
                    s.append(pageRange).append(Integer.toString(prev));
                s.append(pagePage).append(Integer.toString(newNum));
                prev = newNum;
                num = newNum;
            }
        }

        // Closes the last run; a single page, such as 8 alone, stays as "8".
        if (prev != num)
        {
            s.append(pageRange).append(Integer.toString(prev));
        }

        return s.toString();
    }


  /**
   * Returns the a string representation of the object. In general, the <code>toString</code>
   * method returns a string that "textually represents" this object.
   *
   * @return a string representation of the object.
   */
  public String toString()
  {
    // Wraps the base form, which lists the command and each body element.
    return "field-index{"+ super.toString() +"}";
  }

}
