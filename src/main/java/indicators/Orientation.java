/*
 * Stateless token type; the protected constructor limits creation to this package and subclasses.
 */
package indicators;

public class Orientation {
    protected Orientation() { }
}
