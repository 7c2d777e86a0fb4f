/*
 * Declares an empty package-private class that has no fields, constructors or methods.
 */
package net.evsavo.format.pptx;

class FG$1
{
}
