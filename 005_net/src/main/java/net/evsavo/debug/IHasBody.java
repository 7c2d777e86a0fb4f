/*
 * Marks debug nodes whose child nodes getBody returns as a List.
 */
package net.evsavo.debug;

import java.util.List;

/**
 * A node of the debug document that holds a body of child nodes.
 */
public interface IHasBody
{
    List getBody();
}
