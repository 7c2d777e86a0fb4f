/*
 * Wraps one raw ArrayList that DocHeaderProps and DocListProps inherit; it starts null.
 */
package net.evsavo.document.model;

import java.util.ArrayList;

public class ArrayListHolder {
    public ArrayList items;
}
