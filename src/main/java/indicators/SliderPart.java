/*
 * Stateless token naming a region of a slider; instances are compared by identity.
 */
package indicators;

public class SliderPart {
    protected SliderPart() { }
}
