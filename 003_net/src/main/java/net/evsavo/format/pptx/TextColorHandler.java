/*
 * Takes every behaviour from ColorHandler and defines nothing further.
 */
package net.evsavo.format.pptx;

class TextColorHandler extends ColorHandler {
}
