/*
 * Declares an empty package-private class with no fields or methods.
 */
package net.evsavo.format.wordml;

class YS$1
{
}
