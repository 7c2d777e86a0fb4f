/*
 * Takes all its behavior from ColorHandler and adds nothing of its own.
 */
package net.evsavo.format.pptx;

class SchemeClrHandler extends ColorHandler {
}
