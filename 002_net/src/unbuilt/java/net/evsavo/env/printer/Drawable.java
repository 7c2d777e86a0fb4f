/*
 * Shapes implement this to paint themselves onto a Graphics2D.
 */
package net.evsavo.env.printer;

import java.awt.Graphics2D;

public interface Drawable
{
    void draw(Graphics2D e);
}
