package net.evsavo.format.pptx;

/**
 * NOOP call for text when we are inside of a p:ph element. We don't want to print the place holder text.
 */
class PlaceholderTextHandler extends ColorHandler
{
}
