package indicators;

/**
 * Represents the side to which a component is pinned.
 */
public class Side {
  Side() {}
}
