package net.evsavo.format.pptx;

// a:ph
class PlaceholderTagHandler extends ColorHandler
{

}
