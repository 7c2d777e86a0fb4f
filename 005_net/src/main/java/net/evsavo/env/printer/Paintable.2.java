package net.evsavo.env.printer;

import java.awt.Graphics2D;

/**
 * Anything a PrintPage layer holds; it is painted in scaled page units.
 */
public interface Paintable
    {
    public void paint(Graphics2D g);
    }
