/*
 * Contract for records that expose one signed 16-bit value.
 */
package indicators;

public interface ShortValued {

    short getValue();

}
