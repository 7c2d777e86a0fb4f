package net.evsavo.format.pptx;

/**
 * NOOP call for text elsewhere (like color).
 */
class NoOpTextHandler extends ColorHandler
{
}
