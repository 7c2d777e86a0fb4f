/*
 * Holds HTML tag names as shared static lists. allTags is an alphabetical list of 91 names, and
 * inlineTags is a subset of 36 names built from it. The static block fills allTags first, then
 * assembles inlineTags by mixing single names with index ranges read from allTags, so the order of
 * those two steps matters.
 */
package net.evsavo.format.htm;

import java.util.ArrayList;

/**
 * A set of lists of HTML tags.
 */

abstract class TagLists {
    public static final ArrayList allTags = new ArrayList();
    public static final ArrayList inlineTags;

    /**
     * Copies allTags entries from index from to index to, both inclusive, so tagRange(34, 39)
     * yields the six names h1 through h6. An index past the end makes ArrayList.get throw
     * IndexOutOfBoundsException.
     */
    public static ArrayList tagRange(int from, int to) {
        ArrayList list = new ArrayList();
        for (int i = from; i < to + 1; i++)
            list.add(allTags.get(i));
        return list;
    }

    static {
        // Position in this list is significant. The ranges below pick entries by index, so
        // inserting or removing a name shifts every later index, and those ranges must be
        // renumbered.
        allTags.add("a");
        allTags.add("abbr");
        allTags.add("acronym");
        allTags.add("address");
        allTags.add("applet");
        allTags.add("area");
        allTags.add("b");
        allTags.add("base");
        allTags.add("basefont");
        allTags.add("bdo");
        allTags.add("big");
        allTags.add("blockquote");
        allTags.add("body");
        allTags.add("br");
        allTags.add("button");
        allTags.add("caption");
        allTags.add("center");
        allTags.add("cite");
        allTags.add("code");
        allTags.add("col");
        allTags.add("colgroup");
        allTags.add("dd");
        allTags.add("del");
        allTags.add("dfn");
        allTags.add("dir");
        allTags.add("div");
        allTags.add("dl");
        allTags.add("dt");
        allTags.add("em");
        allTags.add("fieldset");
        allTags.add("font");
        allTags.add("form");
        allTags.add("frame");
        allTags.add("frameset");
        allTags.add("h1");
        allTags.add("h2");
        allTags.add("h3");
        allTags.add("h4");
        allTags.add("h5");
        allTags.add("h6");
        allTags.add("head");
        allTags.add("hr");
        allTags.add("html");
        allTags.add("i");
        allTags.add("iframe");
        allTags.add("img");
        allTags.add("input");
        allTags.add("ins");
        allTags.add("isindex");
        allTags.add("kbd");
        allTags.add("label");
        allTags.add("legend");
        allTags.add("li");
        allTags.add("link");
        allTags.add("map");
        allTags.add("menu");
        allTags.add("meta");
        allTags.add("noframes");
        allTags.add("noscript");
        allTags.add("object");
        allTags.add("ol");
        allTags.add("optgroup");
        allTags.add("option");
        allTags.add("p");
        allTags.add("param");
        allTags.add("pre");
        allTags.add("q");
        allTags.add("s");
        allTags.add("samp");
        allTags.add("script");
        allTags.add("select");
        allTags.add("small");
        allTags.add("span");
        allTags.add("strike");
        allTags.add("strong");
        allTags.add("style");
        allTags.add("sub");
        allTags.add("sup");
        allTags.add("table");
        allTags.add("tbody");
        allTags.add("td");
        allTags.add("textarea");
        allTags.add("tfoot");
        allTags.add("th");
        allTags.add("thead");
        allTags.add("title");
        allTags.add("tr");
        allTags.add("tt");
        allTags.add("u");
        allTags.add("ul");
        allTags.add("var");

        // This runs only after allTags is complete, because tagRange reads from it; calling it
        // earlier would find too few entries.
        inlineTags = new ArrayList();
        inlineTags.addAll(tagRange(0, 3)); //a, abbr, acronym, address
        inlineTags.add("b"); //bold
        inlineTags.add("big");
        inlineTags.addAll(tagRange(15, 18)); //caption, center, cite, code
        inlineTags.add("dfn");
        inlineTags.add("div");
        inlineTags.add("font");
        inlineTags.addAll(tagRange(34, 39)); //h1, h2, h3, h4, h5, h6
        inlineTags.add("i");
        inlineTags.add("kbd");
        inlineTags.add("li");
        inlineTags.add("p");
        // Indices 65 to 68 skip param at 64 and stop before script at 69.
        inlineTags.addAll(tagRange(65, 68)); //pre, q, s, samp
        inlineTags.addAll(tagRange(71, 74)); //small, span, strike, strong
        inlineTags.addAll(tagRange(76, 77)); //sub, sup
        // Indices 87 to 89 are the last range used; var at index 90 is left out.
        inlineTags.addAll(tagRange(87, 89)); //tt, u, ul
    }
}
