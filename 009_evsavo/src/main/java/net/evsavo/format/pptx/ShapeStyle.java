/*
 * Empty subclass of ColorHandler that declares no members of its own.
 */
package net.evsavo.format.pptx;

class ShapeStyle extends ColorHandler {
}
