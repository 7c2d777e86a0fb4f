package net.evsavo.format.pptx;

/**
 * Read a scheme color.
 */
class SchemeColorHandler extends ColorHandler {
}
