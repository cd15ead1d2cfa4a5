package indicators;

/**
 * Represents the axis a component is on.
 */
public class Axis {
  Axis() {}
}
