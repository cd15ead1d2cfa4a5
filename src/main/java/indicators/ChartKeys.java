package indicators;

/**
 * The state-map keys under the name part of the chart uses; the same keys as ConfigKeys.
 */
public interface ChartKeys extends ConfigKeys {
}
