/*
 * A plain enum with no fields or methods; the javadoc names each constant's meaning in order.
 */
package net.evsavo.report.data.foreach;

/**
 * What the table expansion does with a cell: copy it with its content, copy it without content, skip it, or skip until the next forEach tag.
 */
public enum ExpansionAction {
    ADD_ALL, ADD_NO_BODY, SKIP, SKIP_TILL_FOREACH
}
