/*
 * Three plain constants with no fields; SKIP_TENTATIVE defers the skip decision.
 */
package net.evsavo.report.data.logic;

/**
 * What to do with an element met while a logic group is processed: keep it, skip it, or skip it until the group's result is known.
 */
public enum LogicAction {
    CONTINUE, SKIP, SKIP_TENTATIVE
}
