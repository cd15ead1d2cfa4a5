/*
 * Declares an empty package-private class with no members.
 */
package indicators;

class EmptyMarker {
}
