// Stand-in for com.google.code.appengine.awt (an AWT port that no registry serves): only what this program uses.
package com.google.code.appengine.awt;

/** A colour; it is a java.awt.Color, which is what the colour's users take. */
public class Color extends java.awt.Color {
    public Color(int r, int g, int b) {
        super(r, g, b);
    }

    public Color(int rgb) {
        super(rgb);
    }
}
