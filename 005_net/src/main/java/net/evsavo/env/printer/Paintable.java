/*
 * Common contract for anything that renders itself onto a Graphics2D.
 */
package net.evsavo.env.printer;

import java.awt.Graphics2D;

public interface Paintable {

    public void paint( Graphics2D g2d );
}
