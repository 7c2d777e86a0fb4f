package net.evsavo.format.pptx;

/**
 * Handler that adds nothing to ColorHandler.
 */
class HslClrHandler extends ColorHandler {

}
