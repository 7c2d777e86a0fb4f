package net.evsavo.format.pptx;

/**
 * Declares no members of its own, so all behavior comes from ElementHandler.
 */
class PlaceholderHandler extends ElementHandler {
}
