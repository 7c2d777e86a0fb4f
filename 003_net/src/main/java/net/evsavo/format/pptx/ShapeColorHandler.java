/*
 * Inherits all its behaviour from ColorHandler and adds nothing of its own.
 */
package net.evsavo.format.pptx;

class ShapeColorHandler extends ColorHandler {
}
