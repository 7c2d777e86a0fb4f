/*
 * Joins the text that follows character properties into one text element, so the printer draws it
 * as a single string. groupRuns first splits the list wherever the base-font flag changes between
 * consecutive character properties. collectGroups then copies base-font groups unchanged and
 * passes every other group to appendGroup, which concatenates the texts found after the group's
 * first character properties.
 */
package net.evsavo.format.printer;

import java.util.ArrayList;
import java.util.List;

import net.evsavo.document.element.Element;
import net.evsavo.document.element.ElementChar;
import net.evsavo.document.element.ElementText;

/**
 * @exclude
 * Utility for the printer output. Uses the input Elements to build merged elements, joining the text elements
 * that follow character properties into a single text element.
 *
 */
class ElementMerger {

    /**
     * The first text element of each merged group is changed in place, so the caller's ElementText
     * objects see the new text and width. The groups are emptied afterwards, since only the
     * returned list is kept.
     */
    static List<Element> merge(final List<Element> elements) {
        List<Group> groups = groupRuns(elements);

        List<Element> list = collectGroups(groups);

        groups.clear();

        return list;
    }

    private static List<Element> collectGroups(List<Group> groups) {
        List<Element> mergedList = new ArrayList<>();

        for (Group group : groups) {
            if (group.newRun == false) {
                appendGroup(group, mergedList);
            } else {
                mergedList.addAll(group.elements);
            }
            group.elements.clear();
        }

        return mergedList;
    }

    /**
     * Character properties and other elements keep their order, while text seen after a
     * character-property element is held back and appended once, at the end. Example: [C, T "ab"
     * width 10, T "c" width 5] becomes [C, T "abc" width 15], and [C1, T1, C2, T2] becomes [C1,
     * C2, T1+T2]. Text before the first character properties stays where it was.
     */
    private static void appendGroup(Group group, List<Element> mergedList) {
        ElementChar previousChar = null;
        List<ElementText> pendingText = new ArrayList<>();

        // type 3 is character properties, type 9 is text
        for (Element element : group.elements) {
            if (element.getType() == 3) {
                previousChar = (ElementChar) element;
                mergedList.add(element);
            } else if (previousChar != null && element.getType() == 9) {
                pendingText.add((ElementText) element);
            } else {
                mergedList.add(element);
            }
        }

        if (pendingText.size() > 0) {
            StringBuilder builder = new StringBuilder();
            int width = 0;
            for (ElementText item : pendingText) {
                builder.append(item.getText());
                width = width + item.getTextWidth();
            }

            // Widths are summed rather than remeasured, and the joined text is stored on the first
            // pending element.
            pendingText.get(0).setText(builder.toString());
            pendingText.get(0).setTextWidth(width);
            mergedList.add(pendingText.get(0));
        }

        pendingText.clear();
    }

    static class Group {
        boolean newRun;
        List<Element> elements;

        Group() {
            this(true);
        }

        Group(boolean newRun) {
            this.newRun = newRun;
            elements = new ArrayList<>();
        }
    }

    /**
     * Split the elements into groups, starting a new group whenever the base font flag of the character
     * properties changes.
     *
     * @param elements The list of elements to group.
     * @return The list of groups.
     */
    private static List<Group> groupRuns(final List<Element> elements) {
        List<Group> elementGroups = new ArrayList<>();
        ElementChar previousChar = null;

        Group current = null;
        for (Element element : elements) {

            if (current == null) {
                current = new Group();
                elementGroups.add(current);
            }

            switch (element.getType()) {
                case 3: // character properties
                    ElementChar currentChar = (ElementChar) element;

                    // A change of base-font flag starts a new group carrying the new flag; a
                    // matching flag keeps adding to the current group.
                    if (previousChar != null && !sameFont(previousChar, currentChar)) {
                        current = new Group(currentChar.isBaseFont());
                        elementGroups.add(current);
                    }

                    // Only the very first character properties set the flag of the first group,
                    // which otherwise keeps the default true. Example: flags true, true, false
                    // give two groups, one with newRun true holding two elements and one with
                    // newRun false.
                    if (previousChar == null) {
                        current.newRun = currentChar.isBaseFont();
                    }

                    current.elements.add(currentChar);
                    previousChar = currentChar;
                    break;
                default:
                    current.elements.add(element);
                    break;
            }
        }

        return elementGroups;
    }

    private static boolean sameFont(ElementChar elementChar, ElementChar nextChar) {
        return elementChar.isBaseFont() == nextChar.isBaseFont();
    }

}
