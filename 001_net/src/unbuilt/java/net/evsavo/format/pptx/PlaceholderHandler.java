/*
 * Takes all its behaviour from ElementHandlerBase and adds nothing of its own.
 */
package net.evsavo.format.pptx;

class PlaceholderHandler extends ElementHandlerBase {
}
