/*
 * Anything that can paint itself onto a Graphics2D, replayed by PagePrinter.
 */
package app.print;

import java.awt.Graphics2D;

public interface Drawable {
    public void draw(Graphics2D g);
}
