/*
 * Orders HtmlChar objects by the size of the tag that created each, smaller first. Any pair that
 * is not two HtmlChar objects throws ClassCastException.
 */
package net.evsavo.format.htm;

import java.util.Comparator;

class HtmlCharComparator implements Comparator {
    public int compare(Object o1, Object o2) {
        if (o1 instanceof HtmlChar && o2 instanceof HtmlChar) {
            HtmlChar lhs = (HtmlChar) o1;
            HtmlChar rhs = (HtmlChar) o2;
            return lhs.getCreatorTag().getSize() - rhs.getCreatorTag().getSize();
        }

        throw new ClassCastException("Cannot compare HtmlChar with non HtmlChar object.");
    }
}
