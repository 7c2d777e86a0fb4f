/*
 * Adds no members, so it behaves exactly like ColorHandler.
 */
package net.evsavo.format.pptx;

class EmptyStyleHandler extends ColorHandler {
}
