package net.evsavo.format.pptx;

/**
 * Handler that adds nothing to ColorHandler.
 */
class NoOpHandler extends ColorHandler {

}
