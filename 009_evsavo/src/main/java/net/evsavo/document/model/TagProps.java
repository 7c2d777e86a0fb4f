/*
 * Extends the name, alias, order and lock of NamedProps with one BaseTag reference.
 */
package net.evsavo.document.model;

import net.evsavo.tags.BaseTag;

public class TagProps extends NamedProps {
    public BaseTag tagHandler;
}
