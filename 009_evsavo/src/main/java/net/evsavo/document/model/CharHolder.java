/*
 * Abstract base with one boxed Character, which stays null until assigned.
 */
package net.evsavo.document.model;

public abstract class CharHolder {
    public Character character;
}
